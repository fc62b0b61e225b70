package com.selreno.ehsanhasin.school.api.report;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit endpoints for reporting students and answers.
 */
public interface ReportApi {

    /**
     * Inserts the report in the database.
     */
    @GET("Profile_api/report/{reporterId}/{reportedId}/{reportType}")
    Call<Void> reportStudent(@Path("reporterId") Integer reporterId,
                             @Path("reportedId") Integer reportedId,
                             @Path("reportType") Integer reportType);

    /**
     * Returns all the reported users of a student.
     */
    @GET("Profile_api/get_reports/{reporterId}")
    Call<List<Report>> getAllReportedStudents(@Path("reporterId") Integer reporterId);

    /**
     * Deletes a report from the database.
     * @param reportId Report id to delete.
     */
    @GET("Profile_api/delete_report/{reportId}")
    Call<Void> deleteReportedStudent(@Path("reportId") Integer reportId);

    /**
     * Reports an answer.
     * @param studentId The user id of the student reporting the answer. This is the currently logged in user.
     * @param answerId The id of the answer to be reported.
     * @param reportType The type of the report.
     */
    @FormUrlEncoded
    @POST("Report_answer_api")
    Call<Void> reportAnswer(@Field("students_st_id") Integer studentId,
                            @Field("re_answer_id") Integer answerId,
                            @Field("re_type") Integer reportType);

}
