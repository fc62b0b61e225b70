package com.selreno.ehsanhasin.school.api.question;

import com.selreno.ehsanhasin.school.api.student.Student;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Retrofit endpoints for questions, likes and question updates.
 */
public interface QuestionApi {

    /**
     * Returns questions belonging to a specific page
     * @param pageId Id of the page for which questions must be fetched.
     * @param current Number of items which have been already fetched.
     * @param offset Max number of items to fetch.
     */
    @GET("Questions_api/questions/{pageId}/{current}/{offset}")
    Call<List<Question>> getQuestions(@Path("pageId") Integer pageId,
                                      @Path("current") Integer current,
                                      @Path("offset") Integer offset);

    /**
     * Uploads a new question with text and image to the server.
     */
    @Multipart
    @POST("Ask_question_with_image_api")
    Call<ResponseBody> uploadNewQuestionWithImage(@Part("q_title") RequestBody title,
                                          @Part("p_q_text") RequestBody text,
                                          @Part("sections_s_id") RequestBody sectionId,
                                          @Part("pages_p_id") RequestBody pageId,
                                          @Part("students_st_id") RequestBody studentId,
                                          @Part MultipartBody.Part image,
                                          @Part("p_q_privacy") RequestBody privacy,
                                          @Part("q_book_b_id") RequestBody bookId,
                                          @Part("q_class_c_id") RequestBody classId);

    /**
     * Uploads a new question with text and audio to the server.
     */
    @Multipart
    @POST("Ask_question_with_voice_api")
    Call<ResponseBody> uploadNewQuestionWithVoice(@Part("q_title") RequestBody title,
                                                  @Part("p_q_text") RequestBody text,
                                                  @Part("sections_s_id") RequestBody sectionId,
                                                  @Part("pages_p_id") RequestBody pageId,
                                                  @Part("students_st_id") RequestBody studentId,
                                                  @Part MultipartBody.Part voice,
                                                  @Part("p_q_privacy") RequestBody privacy,
                                                  @Part("q_book_b_id") RequestBody bookId,
                                                  @Part("q_class_c_id") RequestBody classId);

    /**
     * Returns the number of likes and answers of a specific question
     * @param questionId Id of question to be returned
     * @param pageId Id of page where question is asked
     */
    @GET("Questions_api/no_likes_and_answers/{pageId}/{questionId}")
    Call<Question> getNoLikesAndAnswers(@Path("pageId") Integer pageId,
                                        @Path("questionId") Integer questionId);

    /**
     * Returns a question
     * @param questionId Id of question to be returned
     */
    @GET("Questions_api/question/{questionId}")
    Call<Question> getQuestion(@Path("questionId") Integer questionId);


    /**
     * Inserts the currently logged in user as a like for the current question
     */
    @FormUrlEncoded
    @POST("Like_question_api")
    Call<Question> likeQuestion(@Field("students_st_id") Integer studentId,
                      @Field("p_page_question") Integer questionId);

    /**
     * Removes previously inserted like.
     * @param studentId The id of currently logged in user.
     * @param questionId The id of liked question.
     */
    @DELETE("Like_question_api/{students_st_id}/{p_page_question}/")
    Call<Question> dislikeQuestion(@Path("students_st_id") Integer studentId, @Path("p_page_question") Integer questionId);

    /**
     * Determins whether a question is liked by a user before.
     * @param studentId Student id
     * @param questionId Question id
     */
    @GET("Questions_api/is_liked/{studentId}/{questionId}")
    Call<Question> isQuestionliked(@Path("studentId") Integer studentId,
                                   @Path("questionId") Integer questionId);

    /**
     * Receives a question's asker details.
     * @param questionId id of the question.
     */
    @GET("Questions_api/question_asker/{questionId}")
    Call<Student> getQuestionAskerDetails(@Path("questionId") Integer questionId);

    /**
     * Returns all the questions belonging to specific student.
     */
    @GET("Profile_api/get_student_questions/{studentId}/{current}/{offset}")
    Call<List<Question>> getQuestionsProfile(@Path("studentId") Integer studentId,
                                               @Path("current") Integer current,
                                               @Path("offset") Integer offset);

    /**
     * Updates question with specified id, including a new image.
     */
    @Multipart
    @POST("Update_question_with_image/{q_id}")
    Call<ResponseBody> updateQuestionWithImage(@Path("q_id") int questionId,
                                               @Part("q_title") RequestBody title,
                                          @Part("p_q_text") RequestBody text,
                                          @Part MultipartBody.Part image);

    /**
     * Updates question with specified id without any new media.
     */
    @Multipart
    @POST("Update_question_without_media/{q_id}")
    Call<ResponseBody> updateQuestionWithoutMedia(@Path("q_id") int questionId,
                                                  @Part("q_title") RequestBody title,
                                                  @Part("p_q_text") RequestBody text);

    /**
     * Updates title, text and voice of the specified question.
     */
    @Multipart
    @POST("Update_question_with_voice/{q_id}")
    Call<ResponseBody> updateQuestionWithVoice(@Path("q_id") int questionId,
                                               @Part("q_title") RequestBody title,
                                               @Part("p_q_text") RequestBody text,
                                               @Part MultipartBody.Part voice);

    /**
     * Deletes the specified question.
     */
    @PUT("Questions_api/delete_question/{questionId}")
    Call<Void> deleteQuestion(@Path("questionId") int questionId);

}
