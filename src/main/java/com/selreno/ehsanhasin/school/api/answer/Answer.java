/*
 * Gson data holder for an answer record returned by the answer endpoints. Each field is filled by
 * reflection from the JSON key named in its SerializedName annotation, and there are no setters,
 * so values come only from deserialization. Every numeric field is a boxed Integer, so a key
 * missing from a response stays null instead of becoming zero. The same class receives responses
 * from several endpoints, so each response fills only the fields whose keys it contains. It
 * implements Serializable, so it can be carried through Java serialization, for example in an
 * Android Bundle.
 */
package com.selreno.ehsanhasin.school.api.answer;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Answer implements Serializable {
    @SerializedName("p_q_id")
    private Integer id;

    @SerializedName("q_title")
    private String title;

    @SerializedName("p_q_text")
    private String text;

    @SerializedName("sections_s_id")
    private Integer sectionId;

    @SerializedName("pages_p_id")
    private Integer pageId;

    @SerializedName("p_q_media")
    private String audio;

    @SerializedName("p_q_picture")
    private String picture;

    @SerializedName("q_date")
    private String date;

    @SerializedName("q_book_b_id")
    private Integer bookId;

    @SerializedName("q_class_c_id")
    private Integer classId;

    @SerializedName("no_likes")
    private Integer numberOfLikes;

    /**
     * Uses the same key that likeAnswer sends as the answer id, so a like response carrying that
     * key lands here.
     */
    @SerializedName("p_page_question")
    private Integer answerLikedId;

    @SerializedName("is_liked_by")
    private String isLiked;

    /**
     * Same key as the student field sent by likeAnswer; no getter reads it, so it is only
     * reachable through reflection or serialization.
     */
    @SerializedName("students_st_id")
    private Integer likerId;


    /**
     * The short keys below are separate from the q_ and p_q_ keys above, so a response that has
     * both sets fills both sets of fields independently.
     */
    @SerializedName("p_id")
    private Integer pageidForProfile;

    @SerializedName("b_id")
    private Integer bookIdForProfile;

    @SerializedName("b_name")
    private String bookNameForProfile;

    @SerializedName("s_id")
    private Integer sectionIdForProfile;

    @SerializedName("s_name")
    private String sectionNameForProfile;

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

    public String getIsLiked() {
        return isLiked;
    }

    public Integer getAnswerLikedId() {
        return answerLikedId;
    }

    public Integer getNumberOfLikes() {
        return numberOfLikes;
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
