/*
 * Declares the student endpoints for Retrofit. Each method builds a Call that the caller must
 * execute or enqueue, and the response body is converted into a Student or a List<Student>.
 * @FormUrlEncoded methods send their @Field values as a form body, while the paged list lookups
 * put every argument into the URL path.
 */
package com.selreno.ehsanhasin.school.api.student;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface StudentApi {
    @FormUrlEncoded
    @POST("Signin_api/login")
    Call<Student> signIn(
            @Field("st_phone_number") String phone,
            @Field("st_password") String password
    );

    @GET("Profile_api/my_profile/{studentId}")
    Call<Student> getStudentDetails(@Path("studentId") Integer studentId);

    @POST("Students_api")
    @FormUrlEncoded
    Call<Student> signUpStudent(
            @Field("st_name") String firstName,
            @Field("st_lastname") String lastName,
            @Field("st_father_name") String fatherName,
            @Field("st_gender") String gender,
            @Field("st_phone_number") String phoneNumber,
            @Field("st_password") String password,
            @Field("classes_c_id") Integer classId,
            @Field("provinces_p_id") Integer provinceId,
            @Field("fk_school") Integer schoolId
    );

    @POST("Students_api")
    Call<Student> signUpStudent(
            @Body Student student
    );


    /**
     * Parameter order matters: the new password comes before the phone number.
     */
    @FormUrlEncoded
    @POST("Profile_api/forget_password")
    Call<Student> forgetPassword(
            @Field("st_password") String password,
            @Field("st_phone_number") String phoneNo
    );

    @GET("Student_type_three/{c_id}/{st_id}/{offset}")
    Call<List<Student>> getAllStudents(
            @Path("c_id") Integer classId,
            @Path("st_id") Integer studentId,
            @Path("offset") Integer offset
    );

    @GET("Student_type_two/{provinceId}/{schoolId}/{classId}/{current}/{offset}")
    Call<List<Student>> getSameCourceStudents(
            @Path("provinceId") Integer provinceId,
            @Path("schoolId") Integer schoolId,
            @Path("classId") Integer classId,
            @Path("current") Integer current,
            @Path("offset") Integer offset
    );

    @GET("Student_type_one/{provinceId}/{schoolId}/{classId}/{classType}/{current}/{offset}")
    Call<List<Student>> getSameClassStudents(
            @Path("provinceId") Integer provinceId,
            @Path("schoolId") Integer schoolId,
            @Path("classId") Integer classId,
            @Path("classType") String classType,
            @Path("current") Integer current,
            @Path("offset") Integer offset
    );


    @GET("Maktab_api/phone_exits/{phoneNo}")
    Call<Student> isPhoneNumberExist(
            @Path("phoneNo") String phoneNo
    );

}
