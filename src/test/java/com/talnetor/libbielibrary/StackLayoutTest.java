package com.talnetor.libbielibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnetor.examinationtreasure.AppHost;
import com.talnetor.examinationtreasure.MainActivity;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.view.AboutView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StackLayoutTest {

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    @Test
    public void pagesArePushedOverHomeAndPoppedByBack() {
        AppHost host = AppHost.home(1);
        MainActivity main = (MainActivity) host.top();
        StackLayout stack = main.findViewById(R.id.stack);
        assertEquals(1, stack.getChildCount());

        AboutView about = open(host, main, 1000);
        assertEquals(2, stack.getChildCount());
        assertTrue(host.screen(), host.screen().contains("版本"));

        host.back();
        host.settle(1000);
        assertEquals(1, stack.getChildCount());
        assertFalse(about.isAdded());
        assertFalse(host.screen(), host.screen().contains("版本"));
    }

    private static AboutView open(AppHost host, MainActivity main, long settle) {
        AboutView about = new AboutView();
        about.setArguments(main.getSupportFragmentManager().getFragments().get(0).getArguments());
        main.openPage(about, 0x1000000);
        host.settle(settle);
        return about;
    }

    @Test
    public void backDuringAPushAfterAPopWaitsForThePush() {
        AppHost host = AppHost.home(1);
        MainActivity main = (MainActivity) host.top();
        StackLayout stack = main.findViewById(R.id.stack);
        open(host, main, 1000);
        host.back();
        host.settle(1000);

        // back while the next page still slides in is queued until the slide ends
        AboutView about = open(host, main, 20);
        assertEquals(0x8000000, stack.pop());
        // both slides run on a real-time timer: wait until the queued pop has ended
        AppHost.await(() -> stack.getChildCount() == 1 && !stack.isAnimating());
        host.settle(100);
        assertEquals(1, stack.getChildCount());
        assertFalse(about.isAdded());
    }

    @Test
    public void clearStackLeavesTheFirstPage() {
        AppHost host = AppHost.home(1);
        MainActivity main = (MainActivity) host.top();
        StackLayout stack = main.findViewById(R.id.stack);
        AboutView first = open(host, main, 1000);
        AboutView second = open(host, main, 1000);
        AboutView top = open(host, main, 1000);
        assertEquals(4, stack.getChildCount());

        stack.clearStack();
        host.settle(1000);
        assertEquals(1, stack.getChildCount());
        assertFalse(first.isAdded() || second.isAdded() || top.isAdded());
        assertTrue(host.screen(), host.screen().contains("顺序练习") && !host.screen().contains("版本"));
    }

    @Test
    public void backDuringClearStackKeepsTheFirstPage() {
        AppHost host = AppHost.home(1);
        MainActivity main = (MainActivity) host.top();
        StackLayout stack = main.findViewById(R.id.stack);
        open(host, main, 1000);

        stack.clearStack();
        host.back();
        host.settle(1000);
        assertEquals(1, stack.getChildCount());
        assertTrue(host.screen(), host.screen().contains("顺序练习"));
    }
}
