package com.talnetor.examinationtreasure.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talnetor.examinationtreasure.AppHost;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.view.invitation.WebFragment;
import com.talnetor.examinationtreasure.view.login.LoginViewImpl;
import com.talnetor.examinationtreasure.view.simulation.ExamQuestionsAnalysisViewImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: the year tab's afternoon papers with their analysis flag, the banner and community entry, the home ad. */
@RunWith(RobolectricTestRunner.class)
public class YearTabTest {
    private AppHost host;

    @Before
    public void setUp() {
        AppHost.resetStatics();
    }

    @After
    public void tearDown() {
        MyApplication.isFirstLaunch = null;
    }

    private void launch() {
        host = AppHost.home(1);
    }

    private boolean shows(String text) {
        return host.find(v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text)) != null;
    }

    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    @Test
    public void afternoonPapersOpenWithTheAnalysisOfUnpaidYearsOnly() {
        launch();
        host.tap("真题");
        host.tap("案例分析");
        host.tap("2025下半年");
        assertTrue(host.top() instanceof ExamQuestionsAnalysisViewImpl);
        assertTrue(host.top().getIntent().getBooleanExtra("showExplain", false));
        String paper = host.screen();
        assertTrue(paper, paper.contains("2025下半年下午案例分析") && paper.contains("试题一") && paper.contains("解析 【问题1】"));
        host.back();

        host.tap("论文写作");
        host.tap("2026上半年");
        assertEquals("2026上半年下午论文", ((TextView) host.top().findViewById(R.id._item_title)).getText().toString());
        // 2026上半年 is a paid year (119) and the user no member
        assertFalse(host.top().getIntent().getBooleanExtra("showExplain", true));
        assertTrue(host.screen().contains("论信息系统项目的风险管理"));
    }

    /** The page HTML ExamQuestionsAnalysisViewImpl shows for a case-analysis paper of year 21 (subject 2). */
    private String analysis(boolean showExplain, boolean tourist, Boolean member) {
        MyApplication.getConfigPreferences().edit().putBoolean("isTourist", tourist).apply();
        MyApplication.isFirstLaunch = member;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamQuestionsAnalysisViewImpl.class)
                .putExtra("type", 1).putExtra("yearId", 21).putExtra("title", "t")
                .putExtra("showExplain", showExplain).putExtra("notExists", true);
        ExamQuestionsAnalysisViewImpl activity = Robolectric.buildActivity(ExamQuestionsAnalysisViewImpl.class, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        web = activity.findViewById(R.id._web);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private WebView web;

    @Test
    public void analysisFlagBranchesForTheStoredSubject() {
        AppHost.signIn(2);
        String all = "【问题1】外部实体";
        assertTrue(analysis(true, true, null).contains(all));
        assertTrue(analysis(false, false, true).contains(all));

        String login = analysis(false, true, false);
        assertTrue(login, login.contains("点击登陆") && !login.contains(all));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://user.login.go/");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginViewImpl.class.getName(), started.getComponent().getClassName());

        String network = analysis(false, false, null);
        assertTrue(network, network.contains("网络连接失败") && !network.contains(all));

        String none = analysis(false, false, false);
        assertTrue(none, none.contains("试题一") && !none.contains("解析") && !none.contains(all));
        MyApplication.getConfigPreferences().edit().putBoolean("isTourist", false).apply();
    }

    @Test
    public void bannerShowsOnlyOutOfLiveReviewAndTheCommunityEntryOpensItsGroup() {
        launch();
        Model.UserInfo user = page(HomeFragment.class).getArguments().getParcelable("key_user");
        HomeFragment home = page(HomeFragment.class);
        host.tap("真题");
        ImageView banner = host.top().findViewById(R.id.announcement_img);
        assertEquals(1, user.underReview);
        assertNull(banner.getDrawable());

        user.underReview = 2;
        home.initData();
        AppHost.await(() -> banner.getDrawable() != null);

        host.tap("加入交流群");
        assertEquals(Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=612345789&card_type=group&source=qrcode"),
                host.externalIntents.get(host.externalIntents.size() - 1).getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host.tap("加入交流群");
        assertEquals("需要安装QQ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSplashAdShowsWithItsSkipAndOpensItsPageOnTheStandIn() {
        AppHost.signIn(1);
        host = AppHost.launch();
        View skip = host.top().findViewById(R.id.jump_over);
        AppHost.await(() -> skip.getVisibility() == View.VISIBLE && skip.hasOnClickListeners());
        ImageView ad = host.top().findViewById(R.id.splash_img);
        assertEquals(720, ((android.graphics.drawable.BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());

        ad.performClick();
        AppHost.await(() -> page(WebFragment.class) != null && page(WebFragment.class).getView() != null);
        Model.UserInfo user = page(HomeFragment.class).getArguments().getParcelable("key_user");
        WebView page = page(WebFragment.class).getView().findViewById(R.id._web);
        AppHost.await(() -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(Constants.BASE_URL + "android/146?userId=" + user.userId + "&subjectId=1", shadowOf(page).getLastLoadedUrl());
        assertTrue(Constants.BASE_URL.startsWith("http://localhost:" + AppHost.PORT));
    }
}
