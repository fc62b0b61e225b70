/*
 * A mutable holder for one book row, with a getter and setter for every field. Its int fields read
 * as 0 until set, unlike the boxed fields of the Gson book model, which stay null.
 */
package com.selreno.ehsanhasin.school.data.sqlite.model;

/**
 * A row of the local book table.
 */
public class Book {
    /**
     * The local b_id; Section.fkBook holds this same value for the book's sections.
     */
    private int id;
    private String name;
    private String category;
    private String picture;
    private int numberOfSections;

    public Book() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getNumberOfSections() {
        return numberOfSections;
    }

    public void setNumberOfSections(int numberOfSections) {
        this.numberOfSections = numberOfSections;
    }
}
