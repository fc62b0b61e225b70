/*
 * Gson-mapped activity summary for a student: counts of answers, questions and descriptions, plus
 * likes received on questions and on answers. It has getters only, no setters.
 */
package com.selreno.ehsanhasin.school.api.profile;

import com.google.gson.annotations.SerializedName;

public class StudentActivities {

    /**
     * Counts are stored as float, so a JSON 3 parses to 3.0f and a missing key reads as 0.
     */
    @SerializedName("no_answers")
    private float AnswersNo;

    @SerializedName("no_questions")
    private float QuestionsNo;

    @SerializedName("no_descriptions")
    private float DescriptionsNo;

    @SerializedName("no_of_questions_likes")
    private float QuestionsLikesNo;

    @SerializedName("no_of_answers_likes")
    private float AnswersLikesNo;


    /**
     * No-argument constructor for Gson; the five-argument one fills every count for local use.
     */
    public StudentActivities() {
    }

    public StudentActivities(float answersNo, float questionsNo, float descriptionsNo, float questionsLikesNo, float answersLikesNo) {
        AnswersNo = answersNo;
        QuestionsNo = questionsNo;
        DescriptionsNo = descriptionsNo;
        QuestionsLikesNo = questionsLikesNo;
        AnswersLikesNo = answersLikesNo;
    }

    public float getAnswersNo() {
        return AnswersNo;
    }

    public float getQuestionsNo() {
        return QuestionsNo;
    }

    public float getDescriptionsNo() {
        return DescriptionsNo;
    }

    public float getQuestionsLikesNo() {
        return QuestionsLikesNo;
    }

    public float getAnswersLikesNo() {
        return AnswersLikesNo;
    }
}
