/*
 * Retrofit declarations for the answer endpoints, resolved against the client's base URL through a
 * create call like the one the adapter uses for ReportApi. Each method only builds a Call, and
 * nothing is sent until the caller enqueues or executes it. Path arguments are substituted into
 * the URL. Uploads and updates send multipart bodies, with each text value wrapped as a
 * RequestBody part and any media sent as a self-named MultipartBody.Part. Responses are mapped
 * with Gson into Answer or Student, and Void or ResponseBody is used where the body is not parsed.
 */
package com.selreno.ehsanhasin.school.api.answer;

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

public interface AnswerApi {

    /**
     * Two overloads share this name; Java picks one by argument count, so leaving out sort
     * switches to the other endpoint path ("answerss").
     */
    @GET("Questions_api/answers/{questionId}/{current}/{offset}/{sort}")
    Call<List<Answer>> getAnswers(
            @Path("questionId") Integer questionId,
            @Path("current") Integer current,
            @Path("offset") Integer offset,
            @Path("sort") Integer sort);

    @GET("Questions_api/answerss/{questionId}/{current}/{offset}")
    Call<List<Answer>> getAnswers(
            @Path("questionId") Integer questionId,
            @Path("current") Integer current,
            @Path("offset") Integer offset);

    /**
     * Paging is passed as the current and offset path segments; Retrofit throws
     * IllegalArgumentException if a path value is null.
     */
    @GET("Profile_api/get_student_answers/{studentId}/{current}/{offset}")
    Call<List<Answer>> getAnswersProfile(
            @Path("studentId") Integer studentId,
            @Path("current") Integer current,
            @Path("offset") Integer offset);

    @GET("Questions_api/answer/{answerId}")
    Call<Answer> getAnswer(
            @Path("answerId") Integer answerId);

    /**
     * The reply is mapped into Answer, so only keys that match Answer's fields are kept, the
     * is_liked_by key among them.
     */
    @GET("Questions_api/is_liked_by/{studentId}/{answerId}")
    Call<Answer> isAnswerliked(
            @Path("studentId") Integer studentId,
            @Path("answerId") Integer answerId);

    @GET("Questions_api/details_of_answerer/{answerId}")
    Call<Student> getAnswererDetails(
            @Path("answerId") Integer answerId);

    /**
     * The form field keys match those on Answer's answerLikedId and likerId fields.
     */
    @FormUrlEncoded
    @POST("Like_question_api")
    Call<Answer> likeAnswer(
            @Field("students_st_id") Integer studentId,
            @Field("p_page_question") Integer answerId);

    /**
     * The trailing slash is part of the request path; both ids are sent in the URL because the
     * DELETE has no body.
     */
    @DELETE("Like_question_api/{students_st_id}/{p_page_question}/")
    Call<Answer> dislikeAnswer(
            @Path("students_st_id") Integer studentId,
            @Path("p_page_question") Integer answerId);

    /**
     * Deletion is sent as a PUT; the primitive int parameter cannot be null.
     */
    @PUT("Questions_api/delete_question/{answerId}")
    Call<Void> deleteAnswer(
            @Path("answerId") int answerId);

    @Multipart
    @POST("Answer_question_with_voice_api/{questionId}")
    Call<ResponseBody> uploadNewAnswerVoice(
            @Path("questionId") Integer questionId,
            @Part("p_q_text") RequestBody questionText,
            @Part("sections_s_id") RequestBody sectionNumber,
            @Part("pages_p_id") RequestBody pageId,
            @Part("students_st_id") RequestBody studentId,
            @Part MultipartBody.Part file,
            @Part("p_q_privacy") RequestBody privacy,
            @Part("q_book_b_id") RequestBody bookId,
            @Part("q_class_c_id") RequestBody classId
    );

    /**
     * Takes the same parts as the voice upload; only the endpoint path differs.
     */
    @Multipart
    @POST("Answer_question_with_image_api/{questionId}")
    Call<ResponseBody> uploadNewAnswerPicture(
            @Path("questionId") Integer questionId,
            @Part("p_q_text") RequestBody questionText,
            @Part("sections_s_id") RequestBody sectionNumber,
            @Part("pages_p_id") RequestBody pageId,
            @Part("students_st_id") RequestBody studentId,
            @Part MultipartBody.Part file,
            @Part("p_q_privacy") RequestBody privacy,
            @Part("q_book_b_id") RequestBody bookId,
            @Part("q_class_c_id") RequestBody classId
    );

    /**
     * Declared multipart even though it sends only the text part.
     */
    @Multipart
    @POST("Update_answer_without_media/{answerId}")
    Call<ResponseBody> updateAnswerWithoutMedia(
            @Path("answerId") Integer answerId,
            @Part("p_q_text") RequestBody questionText
    );

    /**
     * Replaces the text and sends a new image file; the voice variant below takes the same
     * parameters at a different path.
     */
    @Multipart
    @POST("Update_answer_with_image/{answerId}")
    Call<ResponseBody> updateAnswerWithImage(
            @Path("answerId") Integer answerId,
            @Part("p_q_text") RequestBody questionText,
            @Part MultipartBody.Part file
    );

    @Multipart
    @POST("Update_answer_with_voice/{answerId}")
    Call<ResponseBody> updateAnswerWithVoice(
            @Path("answerId") Integer answerId,
            @Part("p_q_text") RequestBody questionText,
            @Part MultipartBody.Part file
    );
}
