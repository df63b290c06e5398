/*
 * Asks HttpUtil for the membership packages at "user/106" asynchronously; HttpUtil parses the
 * reply into Request and hands it to the caller's callback.
 */
package com.talnetor.examinationtreasure.view;

import com.talnetor.examinationtreasure.tools.HttpUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 拿到的会员包
 */
public class VIPModel {
    public void getData(HttpUtil.Callback<Request> callback) {
        HttpUtil.asyncRequest(new HashMap<>(), "user/106", Request.class, callback);
    }

    /**
     * The reply holds a status and one entry per package, with its name, price, type and term.
     */
    public class Request {
        public int status;
        public List<ResultListBean> resultList;

        public class ResultListBean {
            public int id;
            public String member_name;
            public double money;
            public int type;
            public String member_date;
        }
    }
}
