/*
 * Gson maps each JSON object of a class listing onto these package-private fields by their
 * serialized keys, and the getters expose them read-only; nothing in the class sets them after
 * parsing.
 */
package com.selreno.ehsanhasin.school.api.classes;

import com.google.gson.annotations.SerializedName;

public class Classes {

    @SerializedName("c_id")
    Integer id;
    @SerializedName("c_name")
    String name;
    @SerializedName("c_type")
    String classType;
    @SerializedName("c_province_p_id")
    Integer provinceId;
    @SerializedName("schools_sch_id")
    Integer schoolId;


    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getClassType() {
        return classType;
    }

    public Integer getProvinceId() {
        return provinceId;
    }

    public Integer getSchoolId() {
        return schoolId;
    }

}
