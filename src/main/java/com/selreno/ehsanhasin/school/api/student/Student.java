/*
 * Holds one student record as exchanged with the server. Gson fills each field from the JSON key
 * named in its @SerializedName annotation, so a key like st_name lands in firstName whatever the
 * Java name is. The nine-argument constructor sets only the sign-up fields, while id, score and
 * the province, school and class names come only from parsed responses. The getters are the only
 * read path, and there are no setters, so this class never changes an instance after construction
 * or parsing. It is Serializable, so instances can also be written with Java serialization.
 */
package com.selreno.ehsanhasin.school.api.student;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Student implements Serializable {
    @SerializedName("st_id")
    private Integer id;

    @SerializedName("st_name")
    private String firstName;

    @SerializedName("st_lastname")
    private String lastName;

    @SerializedName("st_father_name")
    private String fatherName;

    @SerializedName("st_gender")
    private String gender;

    @SerializedName("st_phone_number")
    private String phoneNumber;

    @SerializedName("st_password")
    private String password;

    @SerializedName("st_score")
    private Float score;

    @SerializedName("classes_c_id")
    private Integer classId;

    @SerializedName("c_type")
    private String classType;

    @SerializedName("provinces_p_id")
    private Integer provinceId;

    @SerializedName("fk_school")
    private Integer schoolId;

    @SerializedName("picture")
    private String picture;

    @SerializedName("st_privacy")
    private String privacy;

    @SerializedName("p_name")
    private String provinceName;

    @SerializedName("sch_name")
    private String schoolName;

    @SerializedName("c_name")
    private String className;

    /**
     * is_exist and isexist are separate JSON keys that differ by one underscore; each fills its
     * own field, so the response key must match exactly.
     */
    @SerializedName("is_exist")
    private String userExist;

    @SerializedName("isexist")
    private String phoneExist;

    @SerializedName("istaged")
    private String taged;

    @SerializedName("q_date")
    private String akingDate;

    @SerializedName("newPass")
    private String newPass;

    public Student() { }

    /**
     * Sets only the fields a new account needs; id, score, classType, picture, privacy and the
     * name fields stay null.
     */
    public Student(String firstName, String lastName, String fatherName, String gender, String phoneNumber, String password,
                   Integer provinceId, Integer schoolId, Integer classId) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.fatherName = fatherName;
        this.gender = gender;
        this.phoneNumber = phoneNumber;
        this.password = password;
        this.provinceId = provinceId;
        this.schoolId = schoolId;
        this.classId = classId;

    }

    public Integer getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFatherName() {
        return fatherName;
    }

    public String getGender() {
        return gender;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public float getScore() {
        // Unboxing a null Float would throw NullPointerException, so a response with no st_score
        // reads as 0; for example a missing score gives 0.0f, and storeStudentPersonalInformation
        // then stores that value.
        return score == null ? 0 : score;
    }

    public String getPassword() {
        return password;
    }

    public Integer getProvinceId() {
        return provinceId;
    }

    public Integer getSchoolId() {
        return schoolId;
    }

    public Integer getClassId() {
        return classId;
    }

    public String getClassType() {
        return classType;
    }

    public String getPicture() {
        return picture;
    }

    public String getPrivacy() {
        return privacy;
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

    public String getUserExist() {
        return userExist;
    }

    public String getPhoneExist() {
        return phoneExist;
    }

    public String getTaged() {
        return taged;
    }

    public String getAskingDate() {
        return akingDate;
    }

    public String getNewPass() {
        return newPass;
    }
}
