/*
 * Gson-mapped notification entry for a student, holding its type and creation date together with
 * text from a related page question, book, section and student name. It implements Serializable,
 * so an instance can go through Java serialization, and it exposes getters only.
 */
package com.selreno.ehsanhasin.school.api.notification;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MyNotification implements Serializable {

    @SerializedName("not_id")
    private Integer id;

    @SerializedName("not_type")
    private String type;

    /**
     * The student id is held as a String here, unlike the Integer ids in the other models.
     */
    @SerializedName("not_st_id")
    private String studentID;

        @SerializedName("not_created_at")
    private String date;

    @SerializedName("p_q_text")
    private String pageQuestionText;

    @SerializedName("b_name")
    private String bookName;

    @SerializedName("st_name")
    private String studentName;

    @SerializedName("st_lastname")
    private String studentLast;

    @SerializedName("q_title")
    private String pageQuestionTitle;

    @SerializedName("s_name")
    private String sectionName;

    /**
     * Sets only id and type; every other field stays null on an instance built this way.
     */
    public MyNotification(Integer id, String type) {
        this.id = id;
        this.type = type;
    }

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getStudentID() {
        return studentID;
    }

    public String getDate() {
        return date;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getStudentLast() {
        return studentLast;
    }

    public String getPageQuestionTitle() {
        return pageQuestionTitle;
    }

    public String getPageQuestionText() {
        return pageQuestionText;
    }

    public String getBookName() {
        return bookName;
    }

    public String getSectionName() {
        return sectionName;
    }
}
