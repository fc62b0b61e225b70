/*
 * Holds one section of a book: its name, the book and class it belongs to, and its counts of
 * pages, questions and descriptions. Instances come either from deserialization through the
 * SerializedName keys or from the full constructor. After that, only the id, name and page count
 * can be changed.
 */
package com.selreno.ehsanhasin.school.api.section;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Section implements Serializable {
    @SerializedName("s_id")
    private Integer id;
    @SerializedName("s_name")
    private String name;
    @SerializedName("no_pages")
    private Integer numberOfPages;
    @SerializedName("book_b_id")
    private Integer bookId;
    @SerializedName("class_c_id")
    private Integer classid;
    @SerializedName("no_questions")
    private Integer numberOfQuestions;
    @SerializedName("no_descriptions")
    private Integer numberOfDescriptions;

    /**
     * Leaves every field null until deserialization or the setters fill them.
     */
    public Section() {
    }

    /**
     * numberOfQuestions and numberOfDescriptions are int parameters, so passing a null Integer
     * throws NullPointerException on unboxing; both values are stored boxed.
     */
    public Section(Integer id, String name, Integer numberOfPages, Integer bookId, Integer classid, int numberOfQuestions, int numberOfDescriptions) {
        this.id = id;
        this.name = name;
        this.numberOfPages = numberOfPages;
        this.bookId = bookId;
        this.classid = classid;
        this.numberOfQuestions = numberOfQuestions;
        this.numberOfDescriptions = numberOfDescriptions;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getNumberOfPages() {
        return numberOfPages;
    }

    public Integer getBookId() {
        return bookId;
    }

    public Integer getClassId() {
        return classid;
    }

    public Integer getNumberOfQuestions() {
        return numberOfQuestions;
    }

    public Integer getNumberOfDescriptions() {
        return numberOfDescriptions;
    }

    /**
     * Setters exist only for id, name and numberOfPages; the book, class and question and
     * description counts are fixed once set.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumberOfPages(Integer numberOfPages) {
        this.numberOfPages = numberOfPages;
    }
}
