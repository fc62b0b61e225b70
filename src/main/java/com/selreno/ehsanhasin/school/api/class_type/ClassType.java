/*
 * Gson holder for one class type, read from the c_type JSON key.
 */
package com.selreno.ehsanhasin.school.api.class_type;

import com.google.gson.annotations.SerializedName;

public class ClassType {
    @SerializedName("c_type")
    String type;

    public String getType() {
        return type;
    }
}
