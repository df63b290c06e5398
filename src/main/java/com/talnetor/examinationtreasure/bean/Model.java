/*
 * Groups the app's data shapes as static nested classes: permission state constants, a generic
 * success-and-value envelope, Parcelable carriers for exam, app and user information, exam and
 * question models, and plain shapes for server results. Each of the three Parcelable types writes
 * its fields in writeToParcel and reads them back in a Parcel constructor, so the two sequences
 * must keep the same order and the same types. The byte constants PERMISSION_NONE,
 * PERMISSION_DENIED and PERMISSION_GRANTED are the start values of the permission bytes in
 * UserInfo.
 */
package com.talnetor.examinationtreasure.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.List;

/**
 * The suppression applies to the outer class and to every nested type declared inside it.
 */
@SuppressWarnings("unused")
public class Model {

    /**
     * The unchecked state is 0, so any of these byte fields left at its Java default already
     * equals PERMISSION_NONE.
     */
    public static final byte PERMISSION_NONE = 0;//未检查权限
    public static final byte PERMISSION_DENIED = 1;//检查过并没有拿到权限
    public static final byte PERMISSION_GRANTED = 2;//已获取权限

    /*
     * 服务器数据结构
     * */
    public static class Package<T> {

        /**
         * success flags the outcome and value carries a payload of type T; nothing in this class
         * ties the two together, so a reader checks success before relying on value.
         */
        public boolean success;
        public T value;

    }

    /**
     * Parcelable carrier for one exam session's settings, written and read in the order
     * explainPermission, titleText, recordId, queryType, isCountdown, someId, which is also the
     * argument order of the public constructor.
     */
    public static class ExamInfo implements Parcelable {

        public boolean isCountdown;
        public byte explainPermission;
        public String recordId, someId, titleText, queryType;

        public ExamInfo(byte explainPermission, String titleText, String recordId, String queryType, boolean isCountdown, String someId) {
            this.explainPermission = explainPermission;
            this.titleText = titleText;
            this.recordId = recordId;
            this.queryType = queryType;
            this.isCountdown = isCountdown;
            this.someId = someId;
        }

        /**
         * Package-private, so outside code rebuilds instances only through CREATOR; isCountdown
         * comes back true only for byte 1, which matches writeToParcel writing 1 or 0.
         */
        ExamInfo(Parcel in) {
            this.explainPermission = in.readByte();
            this.titleText = in.readString();
            this.recordId = in.readString();
            this.queryType = in.readString();
            this.isCountdown = in.readByte() == 1;
            this.someId = in.readString();
        }

        /**
         * Required by the Parcelable contract; newArray returns an array of the requested size
         * filled with nulls.
         */
        public static final Creator<ExamInfo> CREATOR = new Creator<ExamInfo>() {
            @Override
            public ExamInfo createFromParcel(Parcel in) {
                return new ExamInfo(in);
            }

            @Override
            public ExamInfo[] newArray(int size) {
                return new ExamInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte(this.explainPermission);
            dest.writeString(this.titleText);
            dest.writeString(this.recordId);
            dest.writeString(this.queryType);
            dest.writeByte((byte) (this.isCountdown ? 1 : 0));
            dest.writeString(this.someId);
        }
    }

    /**
     * Also implements the library's AppInfo interface, whose getHeight is answered with
     * windowHeight; parcel order is windowWidth, windowHeight, aboveVersion23 as one byte, then
     * statusBarHeight.
     */
    public static class AppInfo implements Parcelable, com.talnetor.libbielibrary.AppInfo {

        public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
            @Override
            public AppInfo createFromParcel(Parcel in) {
                return new AppInfo(in);
            }

            @Override
            public AppInfo[] newArray(int size) {
                return new AppInfo[size];
            }
        };

        public int windowWidth, windowHeight;
        public boolean aboveVersion23;
        public int statusBarHeight;

        public AppInfo(int windowWidth, int windowHeight, boolean aboveVersion23, int statusBarHeight) {
            this.windowWidth = windowWidth;
            this.windowHeight = windowHeight;
            this.aboveVersion23 = aboveVersion23;
            this.statusBarHeight = statusBarHeight;
        }

        protected AppInfo(Parcel in) {
            windowWidth = in.readInt();
            windowHeight = in.readInt();
            // Any nonzero byte reads back as true, so the 1 or 0 written by writeToParcel
            // round-trips.
            aboveVersion23 = in.readByte() != 0;
            statusBarHeight = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(windowWidth);
            dest.writeInt(windowHeight);
            dest.writeByte((byte) (aboveVersion23 ? 1 : 0));
            dest.writeInt(statusBarHeight);
        }

        @Override
        public int getHeight() {
            return windowHeight;
        }
    }

    //用户信息
    public static class UserInfo implements Parcelable {

        /**
         * Holds the user's identity strings plus four permission bytes that start at
         * PERMISSION_NONE; underReview has no initializer, but its Java default 0 is the same
         * value.
         */
        public String userId, uuid, nickname, phone, avatarUrl;
        public boolean isLogin;
        //是否有权限观看视频
        public byte videoPermission = PERMISSION_NONE;
        public byte yearExplainPermission = PERMISSION_NONE;
        public byte underReview;
        public byte veryImportantPerson = PERMISSION_NONE;
        public byte tryoutPermission = PERMISSION_NONE;
        public int subjectId;

        /**
         * Logged-out state: every string stays null, subjectId is 0, and every byte field is 0.
         */
        public UserInfo() {
            this.isLogin = false;
        }

        /**
         * Marks the user as logged in but sets no permission byte, so videoPermission,
         * yearExplainPermission, veryImportantPerson and tryoutPermission stay PERMISSION_NONE
         * until they are assigned directly.
         */
        public UserInfo(String userId, String uuid, String nickname, String phone, String avatarUrl, int subjectId, byte underReview) {
            this.isLogin = true;
            this.userId = userId;
            this.uuid = uuid;
            this.nickname = nickname;
            this.phone = phone;
            this.avatarUrl = avatarUrl;
            this.subjectId = subjectId;
            this.underReview = underReview;
        }

        /**
         * Leaves out underReview and tryoutPermission, so two objects that differ only in those
         * fields print the same.
         */
        @Override
        public String toString() {
            return "UserInfo{" +
                    "isLogin=" + isLogin +
                    ", userId='" + userId + '\'' +
                    ", uuid='" + uuid + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", phone='" + phone + '\'' +
                    ", avatarUrl='" + avatarUrl + '\'' +
                    ", subjectId=" + subjectId +
                    ", videoPermission=" + videoPermission +
                    ", yearExplainPermission=" + yearExplainPermission +
                    ", veryImportantPerson=" + veryImportantPerson +
                    '}';
        }

        /**
         * Reads in writeToParcel's order, with underReview last after the three permission bytes;
         * tryoutPermission is not part of the parcel, so a rebuilt copy holds its initializer
         * value PERMISSION_NONE whatever the sender had.
         */
        protected UserInfo(Parcel in) {
            isLogin = in.readByte() != 0;
            userId = in.readString();
            uuid = in.readString();
            nickname = in.readString();
            phone = in.readString();
            avatarUrl = in.readString();
            subjectId = in.readInt();
            videoPermission = in.readByte();
            yearExplainPermission = in.readByte();
            veryImportantPerson = in.readByte();
            underReview = in.readByte();

        }

        public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
            @Override
            public UserInfo createFromParcel(Parcel in) {
                return new UserInfo(in);
            }

            @Override
            public UserInfo[] newArray(int size) {
                return new UserInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * A new field must go here and into the Parcel constructor at the same position, otherwise
         * every later read shifts onto the wrong field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (isLogin ? 1 : 0));
            dest.writeString(userId);
            dest.writeString(uuid);
            dest.writeString(nickname);
            dest.writeString(phone);
            dest.writeString(avatarUrl);
            dest.writeInt(subjectId);
            dest.writeByte(videoPermission);
            dest.writeByte(yearExplainPermission);
            dest.writeByte(veryImportantPerson);
            dest.writeByte(underReview);

        }
    }


    //收藏记录
    public static class FavoritesRecordModel {
        public String id, userId;
        public int titleId;

        /**
         * Arguments run id, titleId, userId, which differs from the order of the field
         * declarations.
         */
        public FavoritesRecordModel(String id, int titleId, String userId) {
            this.id = id;
            this.titleId = titleId;
            this.userId = userId;
        }
    }

    //作答记录的菜单历史数据
    public static class ExamRecordMenuModel {
        public boolean isCorrect;
        public int flag;
        public int titleId;
        public String recordMenuId, errorId;
    }

    public static class ExamRecordModel {

        public String recordId, cacheId;

        public long submitTime;
        public int currentIndex, countdownTime;
        public boolean showAnswer, submitted;

        //做题过程中历史记录
        public SparseArray<ExamRecordMenuModel> menu;


    }

    /*
     * 题库相关数据
     * */
    public static class ExamPagerModel {
        //错题id，收藏id，作答菜单id
        public String errorId, favoritesId, recordMenuId;
        public boolean isCorrect;
        //正确选项的下标
        public int correctOptionIndex;
        public String tag;
        public int flag;

        public int titleId;
        public String question, explain;
        public String questionImage, explainImage;
        public List<Option> options;
        public String gridTitle;
    }

    public static class Option {

        public String title;
        public boolean isCorrect;

        /**
         * Pairs an option's text with whether it is a right answer; both fields stay public and
         * can be changed after construction.
         */
        public Option(String title, boolean isCorrect) {
            this.title = title;
            this.isCorrect = isCorrect;
        }

    }

    /**
     * Live state of an exam in progress, with questions in dataList; none of the counts or
     * currentIndex is updated by this class, so whoever changes dataList must keep them in step.
     */
    public static class ExamModel {

        public String recordId, cacheId;
        public boolean showAnswer, submitted, isReadyOnly;
        //答对数,错误数,总数
        public int correctCount, errorCount, total, currentIndex, countdownTime;
        public List<ExamPagerModel> dataList;
        //倒计时: onAlarm(当前时间) 到时交卷, endTime(当前时间) 剩余秒数, onTick(剩余秒数) 显示
        public Countdown onAlarm, onTick, endTime;

        /**
         * One method from long to long, so a lambda or method reference can fill each of onAlarm,
         * onTick and endTime; a field left unset stays null.
         */
        public interface Countdown {
            long run(long time);
        }

    }

    /*
     *
     * 后台的模型
     *
     * */
    public static class ServerSubjectList {
        /**
         * List of subjects, each a ServerSubjectListMenu.
         */
        public List<ServerSubjectListMenu> resultList;
    }

    /**
     * Pairs memberStatus with three separate lists of PermissionMenu, named for year, video and
     * wrong membership, each entry holding only an end-date string.
     */
    public static class ServerPermissionResult {
        //会员开通状态
        public int memberStatus;
        public List<PermissionMenu> userYearMember, userVideoMember, userWrongMember;
    }

    public static class PermissionMenu {
        public String member_date;//会员 到期时间
    }

    public static class ServerSubjectListMenu {
        public int id;
        public String grade;
        public String subject_name;
        /**
         * Three int status fields sit beside the subject's id, grade and name; this file does not
         * interpret their values.
         */
        public int wrongStatus;
        public int videoStatus;
        public int yearStatus;
        public String videoImg;
    }

    /**
     * Nests the user's profile fields (ServerUserMenu) and membership dates (ServerUserMember)
     * under one object, with a newDate string beside them.
     */
    public static class ServerUserInfo {
        public ServerUserMenu menuList;
        public String newDate;
        public ServerUserMember usermember;
    }

    public static class ServerUserMember {
        public String member_date;
        //开通日期
        public String createDate;
    }

    public static class ServerUserMenu {
        public String faceImg;
        public String userName;
        public String mac;
        public String nickName;
    }
}
