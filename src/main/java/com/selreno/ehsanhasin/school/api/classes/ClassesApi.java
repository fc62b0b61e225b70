/*
 * Retrofit interface that fetches the list of classes for one school, selected by province id and
 * school id in the path.
 */
package com.selreno.ehsanhasin.school.api.classes;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ClassesApi {

    @GET("Maktab_api/classes/{provinceId}/{schoolId}")
    Call<List<Classes>> getClasses(@Path("provinceId") Integer provinceId, @Path("schoolId") Integer schoolId);

}
