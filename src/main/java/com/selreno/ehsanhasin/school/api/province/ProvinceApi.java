package com.selreno.ehsanhasin.school.api.province;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Retrofit endpoints for provinces; paths are resolved against the client's base URL.
 */
public interface ProvinceApi {

    /**
     * Returns all the provinces of the database.
     */
    @GET("Maktab_api/provinces/")
    Call<List<Province>> getProvinces();


    /**
     * Creates a new entry on the database. Returns the created province.
     */
    @FormUrlEncoded
    @POST("Api")
    Call<Province> createProvice(@Field("id") Integer id, @Field("p_name") String name);


    /**
     * Overloads the form version but sends the whole Province as a serialized JSON body to a
     * different path.
     */
    @POST("Maktab_api")
    Call<Province> createProvice(@Body Province province);


}
