package com.selreno.ehsanhasin.school.data.sqlite.model;

import java.io.Serializable;

/**
 * A favourite page: the saved PDF's path with its book, section and page number. Serializable
 * because it travels as an Intent extra.
 */
public class FavoritePage implements Serializable {
    /**
     * Primitive ints: an id or page number that was never set reads as 0.
     */
    private int id;
    private String filePath;
    private int pageNumber;
    private String bookName;
    private String sectionName;

    /**
     * Every field is a primitive or a String, so the whole object can be serialised into an Intent
     * extra.
     */
    public FavoritePage() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }
}
