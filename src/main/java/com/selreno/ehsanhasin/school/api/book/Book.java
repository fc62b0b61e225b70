/*
 * Gson fills these fields from the server's JSON keys b_id, b_name, category, picture and
 * no_sections through the SerializedName annotations. Field names can change freely, but an
 * annotation change breaks parsing. Boxed Integer fields stay null when a key is missing instead
 * of becoming 0.
 */
package com.selreno.ehsanhasin.school.api.book;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model for a book of Book_api; Serializable for passing between screens. The keys match the
 * local book table.
 */
public class Book implements Serializable {
    @SerializedName("b_id")
    private Integer id;
    @SerializedName("b_name")
    private String name;
    @SerializedName("category")
    private String category;
    @SerializedName("picture")
    private String picture;
    @SerializedName("no_sections")
    private Integer numberOfSections;

    /**
     * Gson can build an instance through this no-argument constructor and then set the fields
     * directly.
     */
    public Book() {
    }

    /**
     * Null when the JSON lacked b_id; unboxing it into an int then throws NullPointerException.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPicture() {
        return picture;
    }

    public Integer getNumberOfSections() {
        return numberOfSections;
    }
}
