/*
 * Data holder that Gson fills from JSON keys "id" and "p_name"; the constructor sets only the name
 * and leaves id null.
 */
package com.selreno.ehsanhasin.school.api.province;

import com.google.gson.annotations.SerializedName;

public class Province {
    @SerializedName("id")
    Integer id;
    @SerializedName("p_name")
    String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Province(String name) {
        this.name = name;
    }
}
