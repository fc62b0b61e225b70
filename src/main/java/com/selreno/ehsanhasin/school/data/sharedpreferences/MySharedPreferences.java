/*
 * Keeps the signed-in student's session in one private SharedPreferences file: flags for sign-in,
 * splash, remember-me and three screen update markers, the student, province, school and class
 * ids, profile text, score and the latest notification id. getInstance must run before any other
 * method, because every accessor reads the static preferences field that it sets. Each setter
 * opens an editor, writes one or more keys and calls apply(), which updates memory at once and
 * writes to disk in the background. storeStudentDetails and the single id setters write the same
 * id keys, and storeStudentPersonalInformation also writes classTypeId, so these calls overwrite
 * each other's values.
 */
package com.selreno.ehsanhasin.school.data.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.selreno.ehsanhasin.school.api.student.Student;

public class MySharedPreferences {

    /**
     * Both fields are static, so every caller shares one instance and one preferences file while
     * the class stays loaded.
     */
    private static MySharedPreferences mySharedPreferences = null;
    private static SharedPreferences preferences = null;

    private MySharedPreferences() { }

    public static MySharedPreferences getInstance(Context context, String prefName) {
        // The file is opened only when no instance exists yet; after that prefName is ignored, so
        // a later call with a different name still returns the first file.
        if(mySharedPreferences == null || preferences == null) {
            mySharedPreferences = new MySharedPreferences();
            preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }

        return mySharedPreferences;
    }

    /**
     * apply() reports no failure; isLogin sees the new value immediately, even before the disk
     * write finishes.
     */
    public void setSignInState(boolean login) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("signin", login);
        editor.apply();
    }

    public boolean isLogin() {
        return preferences.getBoolean("signin", false);
    }

    public void setShowSplash(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("splash", state);
        editor.apply();
    }

    public boolean isSplashShown() {
        return preferences.getBoolean("splash", false);
    }

    public void setRememberMe(boolean state) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("rememberMe", state);
        editor.apply();
    }

    public boolean isRememberedMe() {
        return preferences.getBoolean("rememberMe", false);
    }

    public void setFrgAllSubjectsNewUpdateState(boolean update) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("allSubjects", update);
        editor.apply();
    }

    public boolean isFrgAllSubjectsUpdated() {
        return preferences.getBoolean("allSubjects", false);
    }

    public void setFrgDownloadedNewUpdateState(boolean update) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("downloaded", update);
        editor.apply();
    }

    public boolean isFrgDownloadedUpdated() {
        return preferences.getBoolean("downloaded", false);
    }

    /**
     * All three update flags default to false, so a screen reads as not updated until its setter
     * stores true.
     */
    public void setFrgStudentsNewUpdateState(boolean update) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("students", update);
        editor.apply();
    }

    public boolean isFrgStudentsUpdated() {
        return preferences.getBoolean("students", false);
    }

    /**
     * Leaves any stored studentId in place; only the five-argument overload below writes that key.
     */
    public void storeStudentDetails(int provinceId, int schoolId, int classId,String classType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("provinceId", provinceId);
        editor.putInt("schoolId", schoolId);
        editor.putInt("classId", classId);
        editor.putString("classTypeId", classType);
        editor.apply();
    }

    /**
     * Writing all five keys through one editor commits them together, so a reader never sees new
     * ids mixed with old ones.
     */
    public void storeStudentDetails(int studentId, int provinceId, int schoolId, int classId, String classType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("studentId", studentId);
        editor.putInt("provinceId", provinceId);
        editor.putInt("schoolId", schoolId);
        editor.putInt("classId", classId);
        editor.putString("classTypeId",classType);
        editor.apply();
    }

    public void clearAllStudentDetails() {
        SharedPreferences.Editor editor = preferences.edit();
        // clear() drops every key in the file, not only student details, so afterwards isLogin and
        // isRememberedMe return false and getNotificationLatestId returns 1.
        editor.clear();
        editor.apply();
    }


    /**
     * *************************** Student's ID Detail's Keys *******************************************
     */

    public int getStudentId() {
        // Returns -1 when no studentId was stored, for example after clearAllStudentDetails; the
        // other id getters use the same sentinel.
        return preferences.getInt("studentId", -1);
    }


    public void setStudentProvinceId(int provinceId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("provinceId", provinceId);
        editor.apply();
    }

    public int getStudentProvinceId() {
        return preferences.getInt("provinceId", -1);
    }

    public void setStudentSchoolId(int schoolId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("schoolId", schoolId );
        editor.apply();
    }

    public int getStudentSchoolId() {
        return preferences.getInt("schoolId", -1);
    }

    public void setStudentClassId(int classId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("classId", classId);
        editor.apply();
    }

    public int getStudentClassId() {
        return preferences.getInt("classId", -1);
    }

    public void setStudentClassType(String classType) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("classTypeId", classType);
        editor.apply();
    }

    public String getStudentClassType() {
        return preferences.getString("classTypeId", null);
    }

    /**
     * ************************* Student's Personal Information Keys ****************************************************************
     */


    public void storeStudentPersonalInformation(Student student) {
        // Copies the profile fields of a parsed Student in one batch. putString with a null value
        // removes the key, so a Student with no st_privacy clears the stored privacy, and
        // getStudentPrivacy then returns its null default. Ids are not written here, and the score
        // comes through getScore, so a missing score is stored as 0.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("st_name", student.getFirstName());
        editor.putString("st_lastname", student.getLastName());
        editor.putString("st_father_name", student.getFatherName());
        editor.putString("st_gender", student.getGender());
        editor.putString("st_phone_number", student.getPhoneNumber());
        editor.putString("st_privacy", student.getPrivacy());
        editor.putString("st_password", student.getPassword());
        editor.putString("picture", student.getPicture());
        editor.putFloat("st_score", student.getScore());
        editor.putString("p_name", student.getProvinceName());
        editor.putString("sch_name", student.getSchoolName());
        editor.putString("c_name", student.getClassName());
        // Shares the classTypeId key with storeStudentDetails and setStudentClassType, so a null
        // class type here erases the value those methods stored.
        editor.putString("classTypeId", student.getClassType());
        editor.apply();
    }

    public void setStudentFirstName(String firstName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("st_name", firstName);
        editor.apply();
    }

    public String getStudentFirstName() {
        // The literal is returned only when st_name is absent, for example when it was never
        // stored or was removed by a null first name in storeStudentPersonalInformation.
        return preferences.getString("st_name", "First Name");
    }

    public void setStudentLastName(String lastName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("st_lastname", lastName);
        editor.apply();
    }

    public String getStudentLastName() {
        // Like the first name, this falls back to a placeholder when the key is absent.
        return preferences.getString("st_lastname", "Last Name");
    }

    public void setStudentFatherName(String fatherName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("st_father_name", fatherName);
        editor.apply();
    }

    public String getStudentFatherName() {
        return preferences.getString("st_father_name", null);
    }

    public void setStudentGender(String gender) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("st_gender", gender);
        editor.apply();
    }

    public String getStudentGender() {
        return preferences.getString("st_gender", null);
    }

    public void setStudentPhoneNo(String phoneNo) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("st_phone_number", phoneNo);
        editor.apply();
    }

    public String getStudentPhoneNo() {
        return preferences.getString("st_phone_number", null);
    }

    public String getStudentPrivacy() {
        return preferences.getString("st_privacy", null);
    }

    public String getStudentPassword() {
        return preferences.getString("st_password", null);
    }

    public void setStudentPicture(String picture) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("picture", picture);
        editor.apply();
    }

    public String getStudentPicture() {
        return preferences.getString("picture", null);
    }

    public float getStudentScore() {
        // Returns 0f when no score was stored, matching getScore's null fallback.
        return preferences.getFloat("st_score", 0f);
    }

    /**
     * *********************** Extra Student Information ****************************************************************
     */

    public void setStudentProvinceName(String provinceName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("p_name", provinceName);
        editor.apply();
    }

    public String getStudentProvinceName() {
        return preferences.getString("p_name", null);
    }

    public void setStudentSchoolName(String schoolName) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sch_name", schoolName);
        editor.apply();
    }

    public String getStudentSchoolName() {
        return preferences.getString("sch_name", null);
    }

    public void setStudentClassName(String className) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("c_name", className);
        editor.apply();
    }

    public String getStudentClassName() {
        return preferences.getString("c_name", null);
    }


    /**
     * ********************** Notifications Key Information **********************************************
     */
    public void setNotificationLatestId(int notificationLatestId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("notificationId", notificationLatestId);
        editor.apply();
    }

    public int getNotificationLatestId() {
        // Defaults to 1, not -1 like the id getters, when no notification id was stored.
        return preferences.getInt("notificationId", 1);
    }

}
