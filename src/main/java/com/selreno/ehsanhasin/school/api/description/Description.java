/*
 * Gson-mapped record of one recorded voice description, carrying the author's name and picture
 * alongside it. The dc_* foreign keys for section, class and book sit beside a second group read
 * from b_id, b_name, s_id, s_name and p_id, which hold book, section and page data for profile
 * use. Keys absent from a response leave their fields null. Setters let callers fill or change the
 * student details, voice, duration and date locally.
 */
package com.selreno.ehsanhasin.school.api.description;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("ALL")
public class Description {

    @SerializedName("dc_id")
    private Integer id;

    @SerializedName("dc_voice")
    private String voice;

    @SerializedName("dc_stu_id")
    private Integer studentId;

    @SerializedName("dc_duration")
    private Integer duration;

    @SerializedName("st_name")
    private String studentName;

    @SerializedName("st_lastname")
    private String studentLastName;

    @SerializedName("picture")
    private String studentPicture;

    /**
     * Kept as the raw dc_created_at string; no parsing to a date type happens here.
     */
    @SerializedName("dc_created_at")
    private String date;

    @SerializedName("pages_p_id")
    private Integer pageId;

    @SerializedName("dc_fk_section")
    private Integer sectionId;

    @SerializedName("dc_fk_class")
    private Integer classId;

    @SerializedName("dc_fk_book")
    private Integer bookId;

    /**
     * Profile counterparts of the dc_fk_* ids, read from separate keys so both shapes parse into
     * this one class.
     */
    @SerializedName("b_id")
    private Integer bookIdForProfile;

    @SerializedName("b_name")
    private String bookNameForProfile;

    @SerializedName("s_id")
    private Integer sectionIdForProfile;

    @SerializedName("s_name")
    private String sectionNameForProfile;

    @SerializedName("p_id")
    private Integer pageidForProfile;

    /**
     * No-argument constructor that Gson can use when building instances from JSON.
     */
    public Description() {
    }

    /**
     * Builds a description locally with only the identity, voice and student fields; date,
     * duration, page, section, class, book and all profile fields stay null.
     */
    public Description(Integer id, String voice, Integer studentId, String studentName, String studentLastName, String studentPicture) {
        this.id = id;
        this.voice = voice;
        this.studentId = studentId;
        this.studentName = studentName;
        this.studentLastName = studentLastName;
        this.studentPicture = studentPicture;
    }

    public Integer getId() {
        return id;
    }

    public String getVoice() {
        return voice;
    }

    public Integer getStudentId() {
        return studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getStudentLastName() {
        return studentLastName;
    }

    public String getStudentPicture() {
        return studentPicture;
    }

    public void setStudentId(Integer studentId) {
        this.studentId = studentId;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public void setStudentLastName(String studentLastName) {
        this.studentLastName = studentLastName;
    }

    public void setStudentPicture(String studentPicture) {
        this.studentPicture = studentPicture;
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

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
