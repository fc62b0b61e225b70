/*
 * Retrofit calls for voice descriptions: upload one as multipart form data, list them page by page
 * for a page or for a student, and remove one by id.
 */
package com.selreno.ehsanhasin.school.api.description;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface DescriptionApi {

    /**
     * Uploads the voice as a file part plus each id and the duration as a named text part; the
     * caller builds every RequestBody, and the raw ResponseBody is returned unparsed.
     */
    @Multipart
    @POST("Description_api")
    Call<ResponseBody> sendDescription(@Part MultipartBody.Part voice,
                                       @Part("pages_p_id") RequestBody pageNo ,
                                       @Part("dc_duration")RequestBody duration,
                                       @Part("dc_stu_id")RequestBody studentNo,
                                       @Part("dc_fk_section")RequestBody sectionNo,
                                       @Part("dc_fk_class")RequestBody classNo,
                                       @Part("dc_fk_book")RequestBody bookNo);

    /**
     * current and offset are sent as path segments; how the server turns them into a window of
     * results is not set by this interface.
     */
    @GET("Description_api/{pageId}/{current}/{offset}")
    Call<List<Description>> getDescriptions(@Path("pageId") Integer pageId , @Path("current") Integer currentPage , @Path("offset") Integer offset);

    @GET("Profile_api/get_student_description/{studentId}/{current}/{offset}")
    Call<List<Description>> getDescriptionsProfile(@Path("studentId") Integer studentId , @Path("current") Integer currentPage , @Path("offset") Integer offset);

    /**
     * Removal uses PUT rather than DELETE and expects an empty body, mapped to Void.
     */
    @PUT("Questions_api/delete_description/{descriptionId}")
    Call<Void> deleteDescription(@Path("descriptionId") int descriptionId);

}
