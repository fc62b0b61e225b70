/*
 * Gson-mapped page of a book section, naming its file and number and linking it to class, book and
 * section ids. The counts of descriptions, questions and tags and the two tag strings have getters
 * only, so they come from JSON or the longer constructor. Setters cover the identity and link
 * fields. Absent keys leave the Integer and String fields null and the int fields zero.
 */
package com.selreno.ehsanhasin.school.api.page;

import com.google.gson.annotations.SerializedName;

public class Page{

    @SerializedName("p_id")
    private Integer id;

    @SerializedName("p_file")
    private String pageFile;

    /**
     * Primitive int, so a missing p_number parses as 0 rather than null.
     */
    @SerializedName("p_number")
    private int pageNumber;

    @SerializedName("fk_class")
    private Integer fkClass;

    @SerializedName("fk_book")
    private Integer fkBook;

    @SerializedName("section_s_id")
    private Integer fkSection;

    /**
     * Like the other two counts, a missing key reads as 0, so zero cannot tell an empty page from
     * an unreported count.
     */
    @SerializedName("no_comments")
    private int numberOfDescriptions;

    @SerializedName("no_questions")
    private int numberOfQuestions;

    @SerializedName("no_tags")
    private int numberOfTags;

    /**
     * Tag state arrives as strings, not booleans; this class does not interpret their values.
     */
    @SerializedName("istagged")
    private String isTagged;

    @SerializedName("tagDeleted")
    private String tagDeleted;


    public Page() {
    }

    /**
     * Leaves the three counts at 0 and both tag strings null.
     */
    public Page(Integer id, String pageFile, int pageNumber, Integer fkClass, Integer fkBook, Integer fkSection) {
        this.id = id;
        this.pageFile = pageFile;
        this.pageNumber = pageNumber;
        this.fkClass = fkClass;
        this.fkBook = fkBook;
        this.fkSection = fkSection;
    }

    /**
     * Same as the shorter constructor but also sets the three counts; the tag strings stay null.
     */
    public Page(Integer id, String pageFile, int pageNumber, Integer fkClass, Integer fkBook, Integer fkSection, int numberOfDescriptions, int numberOfQuestions, int numberOfTags) {
        this.id = id;
        this.pageFile = pageFile;
        this.pageNumber = pageNumber;
        this.fkClass = fkClass;
        this.fkBook = fkBook;
        this.fkSection = fkSection;
        this.numberOfDescriptions = numberOfDescriptions;
        this.numberOfQuestions = numberOfQuestions;
        this.numberOfTags = numberOfTags;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getPageFile() {
        return pageFile;
    }

    public void setPageFile(String pageFile) {
        this.pageFile = pageFile;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getFkClass() {
        return fkClass;
    }

    public void setFkClass(Integer fkClass) {
        this.fkClass = fkClass;
    }

    public Integer getFkBook() {
        return fkBook;
    }

    public void setFkBook(Integer fkBook) {
        this.fkBook = fkBook;
    }

    public Integer getFkSection() {
        return fkSection;
    }

    public void setFkSection(Integer fkSection) {
        this.fkSection = fkSection;
    }

    public int getNumberOfDescriptions() {
        return numberOfDescriptions;
    }

    public int getNumberOfQuestions() {
        return numberOfQuestions;
    }

    public int getNumberOfTags() {
        return numberOfTags;
    }

    public String getIsTagged() {
        return isTagged;
    }

    public String getTagDeleted() {
        return tagDeleted;
    }



}
