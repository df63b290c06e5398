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

        AboutView about = new AboutView();
        about.setArguments(main.getSupportFragmentManager().getFragments().get(0).getArguments());
        main.openPage(about, 0x1000000);
        host.settle(1000);
        assertEquals(2, stack.getChildCount());
        assertTrue(host.screen(), host.screen().contains("版本"));

        host.back();
        host.settle(1000);
        assertEquals(1, stack.getChildCount());
        assertFalse(about.isAdded());
        assertFalse(host.screen(), host.screen().contains("版本"));
    }
}
