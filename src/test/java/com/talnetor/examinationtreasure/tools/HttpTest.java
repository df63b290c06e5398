package com.talnetor.examinationtreasure.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.talnetor.examinationtreasure.AppHost;
import com.talnetor.examinationtreasure.bean.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    @Test
    public void bothClientsReachTheServerThroughTheBaseUrlSetting() {
        AppHost.server();
        String viaHttp = Http.getJson("", "113");
        Model.ServerSubjectList subjects = new Gson().fromJson(viaHttp, Model.ServerSubjectList.class);
        assertFalse(subjects.resultList.isEmpty());
        assertEquals(viaHttp, HttpUtil.syncRequest(new HashMap<>(), "android/113"));
    }

    @Test
    public void getJsonIsNullWhenNothingListens() {
        AppHost.server().stop();
        try {
            assertNull(Http.getJson("", "113"));
        } finally {
            AppHost.server();
        }
    }
}
