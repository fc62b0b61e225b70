/*
 * Retrofit endpoint that returns the class types for a province, school and class, with each id
 * substituted as a path segment and Retrofit rejecting a null id.
 */
package com.selreno.ehsanhasin.school.api.class_type;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ClassTypeApi {

    @GET("Class_type/{provinceId}/{schoolId}/{classId}")
    Call<List<ClassType>> getClasstypes(
            @Path("provinceId") Integer provinceId,
            @Path("schoolId") Integer schoolId,
            @Path("classId") Integer classId);

}
