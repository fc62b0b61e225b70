/*
 * Retrofit endpoints that list a class's books for a category and fetch one book's section count
 * as a Book, each id substituted into the URL path.
 */
package com.selreno.ehsanhasin.school.api.book;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface BookApi {

    @GET("Book_api/{classNumber}/{category}")
    Call<List<Book>> getBooks(
            @Path("classNumber") Integer classNumber,
            @Path("category") String category);

    @GET("Maktab_api/get_no_book_section/{bookId}")
    Call<Book> getNoSections(
            @Path("bookId") Integer bookId);

}
