/*
 * Retrofit calls for pages: list them by section and book or by section alone, fetch one page's
 * properties, and add, check or remove a tag linking a student to a page.
 */
package com.selreno.ehsanhasin.school.api.page;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PageApi {

    @GET("Pages_api/{section_id}/{bookId}/")
    Call<List<Page>> getPages(@Path("section_id") Integer sectionId , @Path("bookId") Integer bookId);

    /**
     * Tagging posts url-encoded form fields for page, student, book and class, and parses the
     * reply as a Page.
     */
    @FormUrlEncoded
    @POST("Tag_page_api")
    Call<Page> tagPage(@Field("pages_p_id") Integer pageId, @Field("students_st_id") Integer studentId, @Field("s_t_p_fk_book") Integer bookId, @Field("s_t_p_fk_class") Integer classId);

    @GET("Profile_api/is_page_tagged/{studentId}/{pageId}/")
    Call<Page> isTagged(@Path("studentId") Integer studentId , @Path("pageId") Integer pageId);

    /**
     * Removes the tag with an HTTP DELETE keyed by student id first, then page id.
     */
    @DELETE("Tag_page_api/{students_st_id}/{pages_p_id}")
    Call<Page> distagPage(@Path("students_st_id") Integer studentId , @Path("pages_p_id") Integer pageId);

    @GET("Page_property_api/{pageId}/")
    Call<Page> getPageInfo(@Path("pageId") Integer pageId);

    @GET("Maktab_api/section_pages/{sectionId}/")
    Call<List<Page>> getPagesFiles(@Path("sectionId") Integer sectionId);


}
