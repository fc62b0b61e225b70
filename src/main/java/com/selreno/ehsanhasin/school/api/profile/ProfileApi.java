/*
 * Retrofit calls for a student's profile: reading activity counts and updating phone, gender,
 * school, picture, name and password, each addressed by student id. Most updates expect an empty
 * body mapped to Void; the two password calls parse a Student, and the picture upload returns the
 * raw body.
 */
package com.selreno.ehsanhasin.school.api.profile;

import com.selreno.ehsanhasin.school.api.student.Student;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface ProfileApi {

    @GET("Profile_api/student_activities/{studentId}")
    Call<StudentActivities> getStudentActivities(@Path("studentId") Integer studentId);

    /**
     * Hits the same path as getStudentActivities, so both return the same StudentActivities data.
     */
    @GET("Profile_api/student_activities/{studentId}")
    Call<StudentActivities> getStudentAchievements(@Path("studentId") Integer studentId);

    /**
     * The phone update is a GET with the number itself as a path segment, so the number appears in
     * the request URL.
     */
    @GET("Profile_api/update_profile_phone_section/{studentId}/{studentPhoneNo}")
    Call<Void> updateStudentPhoneNo(@Path("studentId") Integer studentId, @Path("studentPhoneNo") String studentPhoneNo);

    @PUT("Profile_api/update_profile_gender_section/{studentId}/{studentGender}")
    Call<Void> updateStudentGender(@Path("studentId") Integer studentId, @Path("studentGender") String studentGender);

    /**
     * Province, school and class ids change together in one request, all as path segments.
     */
    @PUT("Profile_api/update_profile_school_section/{studentId}/{provinceId}/{schoolId}/{classId}")
    Call<Void> updateStudentSchool(@Path("studentId") Integer studentId, @Path("provinceId") Integer provinceId, @Path("schoolId") Integer schoolId, @Path("classId") Integer classId);

    /**
     * Takes an int id and a ready-built file part; the path lacks the Profile_api prefix used by
     * the calls above.
     */
    @Multipart
    @POST("Update_profile_picture_section/{studentId}")
    Call<ResponseBody> update_profile_picture_section(@Path("studentId") int studentId,
                                       @Part MultipartBody.Part picture);

    @FormUrlEncoded
    @PUT("Update_profile_name_section/{studentId}")
    Call<Void> updateStudentName(@Path("studentId") Integer studentId,
                                 @Field("st_name") String studentName,
                                 @Field("st_lastname") String studentLast,
                                 @Field("st_father_name") String studentFatherName);

    /**
     * Sends the password as the st_password form field in the POST body, not in the URL.
     */
    @FormUrlEncoded
    @POST("Profile_api/update_password/{studentId}")
    Call<Student> updatePassword(@Path("studentId") int studentId,
                                 @Field("st_password") String password);

    @FormUrlEncoded
    @POST("Profile_api/is_current_password_exists/{studentId}")
    Call<Student> isCurrentPasswordExist(@Path("studentId") int studentId,
                                         @Field("st_password") String password);
}
