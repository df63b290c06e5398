/*
 * Stores one user's profile, current subject and answer statistics in private fields that are
 * reached only through getters and setters. The no-argument constructor fills userId from
 * MyApplication's config preferences and leaves every other field at its Java default. The full
 * constructor sets all twelve fields from its arguments.
 */
package com.talnetor.examinationtreasure.bean;

import com.talnetor.examinationtreasure.MyApplication;

public class TableUser {


    private String userId;//用户id

    private String nickname;//昵称

    private String phone;//手机号码

    private String faceImg;//头像路径

    private int role;//用户角色

    private String subjectName;//试题名称

    private int subjectId;//试题id

    /**
     * Setters assign without any range check, so nothing in this class keeps a correct count at or
     * below its total or stops negative values.
     */
    private int answerCount;//当前试题做题数量

    private int answerCorrectCount;//当前试题做对数量

    private String macAddress;//物理地址

    private int simulationCount;//当前试题模拟做题数量

    private int simulationCorrectCount;//当前试题模拟做对数量

    /**
     * Needs MyApplication.getConfigPreferences() to be usable when it is called; the empty string
     * passed as getString's second argument is the fallback value handed to that call.
     */
    public TableUser() {
        this.userId = MyApplication.getConfigPreferences().getString("userId", "");

    }

    /**
     * Arguments follow the field declaration order, and several ints sit side by side (role,
     * subjectId, answerCount, answerCorrectCount, and later simulationCount,
     * simulationCorrectCount), so a swapped pair still compiles without error.
     */
    public TableUser(String userId, String nickname, String phone, String faceImg, int role, String subjectName, int subjectId, int answerCount, int answerCorrectCount, String macAddress, int simulationCount, int simulationCorrectCount) {
        this.userId = userId;
        this.nickname = nickname;
        this.phone = phone;
        this.faceImg = faceImg;
        this.role = role;
        this.subjectName = subjectName;
        this.subjectId = subjectId;
        this.answerCount = answerCount;
        this.answerCorrectCount = answerCorrectCount;
        this.macAddress = macAddress;
        this.simulationCount = simulationCount;
        this.simulationCorrectCount = simulationCorrectCount;
    }

    public int getAnswerCorrectCount() {
        return answerCorrectCount;
    }

    public int getAnswerCount() {
        return answerCount;
    }

    public String getFaceImg() {
        return faceImg;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhone() {
        return phone;
    }

    public int getRole() {
        return role;
    }

    public int getSimulationCorrectCount() {
        return simulationCorrectCount;
    }

    public int getSimulationCount() {
        return simulationCount;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getUserId() {
        return userId;
    }

    public void setAnswerCorrectCount(int answerCorrectCount) {
        this.answerCorrectCount = answerCorrectCount;
    }

    public void setAnswerCount(int answerCount) {
        this.answerCount = answerCount;
    }

    public void setFaceImg(String faceImg) {
        this.faceImg = faceImg;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public void setSimulationCorrectCount(int simulationCorrectCount) {
        this.simulationCorrectCount = simulationCorrectCount;
    }

    public void setSimulationCount(int simulationCount) {
        this.simulationCount = simulationCount;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    /**
     * Replaces the userId that the no-argument constructor read from preferences; only this object
     * changes, and nothing here writes back to the preferences.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }
}
