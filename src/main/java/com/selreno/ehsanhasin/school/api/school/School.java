/*
 * Holds one school parsed from JSON; id and name stay null when absent, but provinceId is an int
 * and defaults to 0.
 */
package com.selreno.ehsanhasin.school.api.school;

import com.google.gson.annotations.SerializedName;

public class School {
    @SerializedName("sch_id")
    Integer id;
    @SerializedName("sch_name")
    String name;
    @SerializedName("provinces_p_id")
    int provinceId;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getProvinceId() {
        return provinceId;
    }
}
