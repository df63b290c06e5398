/*
 * Wraps a top-level status and one UpdateMessage, whose own status field is separate from the
 * outer one.
 */
package com.talnetor.examinationtreasure.bean;

public class BUpdate {

    public int status;
    public UpdateMessage userBean;

    public static class UpdateMessage {

        public int inspectStatus;
        public String versionName;
        public int id;
        public String msg;
        public int status;
    }
}
