/*
 * Holds one question as the server's JSON describes it. Each field takes its value from the key in
 * its SerializedName. The class has no setters and declares no constructor, so fields are filled
 * only through deserialization and are then read back through the getters. Some responses send
 * book, section and page ids under the ForProfile keys instead of the question's own foreign-key
 * names.
 */
package com.selreno.ehsanhasin.school.api.question;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Implements Serializable so a whole instance can go through Java serialization; every field is an
 * Integer or a String, and both types are serializable.
 */
public class Question implements Serializable{
    @SerializedName("p_q_id")
    private Integer id;
    @SerializedName("sections_s_id")
    private Integer sectionId;
    @SerializedName("pages_p_id")
    private Integer pageId;
    @SerializedName("students_st_id")
    private Integer studentId;
    @SerializedName("q_class_c_id")
    private Integer classId;
    @SerializedName("q_book_b_id")
    private Integer bookId;
    @SerializedName("p_q_picture")
    private String picture;
    @SerializedName("p_q_media")
    private String audio;
    @SerializedName("q_date")
    private String date;
    @SerializedName("no_likes")
    private Integer numberOfLikes;
    /**
     * Read from key "istaged" as a String, not a boolean, so it holds whatever text the server
     * sends.
     */
    @SerializedName("istaged")
    private String isLiked;
    @SerializedName("q_title")
    private String title;
    @SerializedName("b_name")
    private String bookNameForProfile;
    @SerializedName("s_name")
    private String sectionNameForProfile;
    @SerializedName("no_answers")
    private Integer numberOfAnswers;
    @SerializedName("st_name")
    private String askerName;
    @SerializedName("st_lastname")
    private String askerLastName;
    @SerializedName("p_q_text")
    private String text;
    /**
     * Mapped from "p_page_question", the same name the like and dislike requests use for the
     * question id.
     */
    @SerializedName("p_page_question")
    private Integer questionLikedId;
    /**
     * The ForProfile fields read from b_id, b_name, s_id, s_name and p_id, which are separate from
     * q_book_b_id, sections_s_id and pages_p_id, so which set is filled depends on the response.
     */
    @SerializedName("b_id")
    private Integer bookIdForProfile;
    @SerializedName("s_id")
    private Integer sectionIdForProfile;
    @SerializedName("p_id")
    private Integer pageidForProfile;

    /**
     * Every field is a boxed type, so a getter returns null when its key is missing from the JSON.
     */
    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Integer getSectionId() {
        return sectionId;
    }

    public Integer getPageId() {
        return pageId;
    }

    public Integer getStudentId() {
        return studentId;
    }

    public String getAudio() {
        return audio;
    }

    public String getPicture() {
        return picture;
    }

    public String getDate() {
        return date;
    }

    public Integer getBookId() {
        return bookId;
    }

    public Integer getClassId() {
        return classId;
    }

    public String getAskerName() {
        return askerName;
    }

    public String getAskerLastName() {
        return askerLastName;
    }

    public Integer getNumberOfLikes() {
        return numberOfLikes;
    }

    public Integer getNumberOfAnswers() {
        return numberOfAnswers;
    }

    public String getIsLiked() {
        return isLiked;
    }

    public Integer getQuestionLikedId() {
        return questionLikedId;
    }


    public Integer getBookIdForProfile() {
        return bookIdForProfile;
    }

    public String getBookNameForProfile() {
        return bookNameForProfile;
    }

    public Integer getSectionIdForProfile() {
        return sectionIdForProfile;
    }

    public String getSectionNameForProfile() {
        return sectionNameForProfile;
    }

    public Integer getPageidForProfile() {
        return pageidForProfile;
    }

}
