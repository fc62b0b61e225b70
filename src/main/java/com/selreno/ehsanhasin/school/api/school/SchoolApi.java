/*
 * Retrofit endpoint that fetches the list of schools for the province id in the path.
 */
package com.selreno.ehsanhasin.school.api.school;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface SchoolApi {
    @GET("Maktab_api/schools/{provinceId}")
    Call<List<School>> getSchool(@Path("provinceId") Integer provinceId);
}
