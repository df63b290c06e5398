/*
 * Plain public-field holder: results is a list of ResultsBean entries, and each entry carries its
 * own nested list of RootReply entries in imgs, next to a separate Iconimgs string.
 */
package com.talnetor.examinationtreasure.bean;

import java.util.List;

public class BFeedback {

    public List<ResultsBean> results;

    public static class ResultsBean {

        public int parent_cid;
        public int bugId;
        public String createDate;
        public int from_uid;
        public String content;
        public int status;
        public int sumCount;
        public String Iconimgs;
        public List<RootReply> imgs;

        public static class RootReply {

            public int bugId;
            public String createDate;
            public int from_uid;
            public String content;
            public int status;
        }
    }
}
