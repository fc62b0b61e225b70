/*
 * Describes one report as the server returns it: the report's own id and type, then details about
 * the reported student. Those details are the student's name parts, score and picture, plus
 * province, school and class names. Each field is set by deserialization from its SerializedName
 * key and is read only through the getters.
 */
package com.selreno.ehsanhasin.school.api.report;

import com.google.gson.annotations.SerializedName;

public class Report {
    @SerializedName("re_id")
    private Integer id;
    @SerializedName("re_type")
    private Integer reportType;
    /**
     * The reported student's id comes from key "st_id", not from a report-specific key.
     */
    @SerializedName("st_id")
    private Integer reportedId;
    @SerializedName("st_name")
    private String reportedFirstName;
    @SerializedName("st_lastname")
    private String reportedLastName;
    @SerializedName("st_father_name")
    private String reportedFatherName;
    /**
     * The score is a Float, not an int, and is null when "st_score" is absent.
     */
    @SerializedName("st_score")
    private Float reportedScore;
    @SerializedName("picture")
    private String reportedPicture;
    @SerializedName("p_name")
    private String provinceName;
    @SerializedName("sch_name")
    private String schoolName;
    @SerializedName("c_name")
    private String className;

    public Integer getId() {
        return id;
    }

    public Integer getReportType() {
        return reportType;
    }

    public Integer getReportedId() {
        return reportedId;
    }

    public String getReportedFirstName() {
        return reportedFirstName;
    }

    public String getReportedLastName() {
        return reportedLastName;
    }

    public String getReportedFatherName() {
        return reportedFatherName;
    }

    public Float getReportedScore() {
        return reportedScore;
    }

    public String getReportedPicture() {
        return reportedPicture;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getClassName() {
        return className;
    }
}
