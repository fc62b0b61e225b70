package com.selreno.ehsanhasin.school.api.section;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit endpoints for sections of a book.
 */
public interface SectionApi {


    /**
     * Receives all sections belonging to the specified book.
     *
     * @param bookId Id of book which is being checked.
     */
    @GET("Section_api/{bookId}/")
    Call<List<Section>> getSections(@Path("bookId") Integer bookId);

    /**
     * Returns a section with its number of questions, descriptions and pages.
     */
    @GET("Maktab_api/number_of_questions_and_descriptions_and_pages_of_section/{sectionId}/")
    Call<Section> getSectionDetails(@Path("sectionId") Integer sectionId);

}
