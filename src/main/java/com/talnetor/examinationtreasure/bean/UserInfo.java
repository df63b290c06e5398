/*
 * Holds a status, a newDate string, a MenuListBean with account and profile fields, and a VIPInfo
 * carrying only member_date. It shares its simple name with Model.UserInfo, which is a separate
 * Parcelable type.
 */
package com.talnetor.examinationtreasure.bean;

/**
* 将用户信息Java化。
*/

public class UserInfo {

    public int status;
    public String newDate;
    public MenuListBean menuList;
    public VIPInfo usermember;

    public static class MenuListBean {

        public String userAccount;
        public int role;
        public int model;
        public String phone;
        public String nickName;
        public String createDate;
        public String faceImg;
        public int id;
        public int status;
    }

    public static class VIPInfo {

        public String member_date;
    }
}
