package com.talnetor.examinationtreasure;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    @Test
    public void signedInUserReachesHome() {
        AppHost.signIn(1);
        AppHost host = AppHost.launch();
        host.settle(4500);
        String screen = host.screen();
        System.out.println(screen);
        assertTrue(screen, host.top() instanceof MainActivity);
        assertTrue(screen, screen.contains("章节练习"));
    }
}
