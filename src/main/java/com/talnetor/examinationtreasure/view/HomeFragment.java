/*
 * Hosts the app's tabbed main screen: a home page of practice shortcuts, a past-papers page with
 * three lists, a user page and a video page, all stacked in one FrameLayout and switched by a
 * RadioGroup. initWidget builds the pages and the user and video controllers, and initData runs a
 * timed splash that ends in initAllData. initAllData wires the home buttons, loads past-paper rows
 * from the local SQLite database on a background thread and fetches banner, community and
 * video-access replies over HTTP. Background work hands results back through
 * MyApplication.postToMainThread, and every opened page shares this fragment's own arguments
 * Bundle.
 */
package com.talnetor.examinationtreasure.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.PermissionQueryModel;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.common.SpaceItemDecoration;
import com.talnetor.examinationtreasure.common.YearLinearProgress;
import com.talnetor.examinationtreasure.extra.LinkTouchMovement;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.Http;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.invitation.LoadWeb;
import com.talnetor.examinationtreasure.view.invitation.WebFragment;
import com.talnetor.examinationtreasure.view.simulation.ExamQuestionsAnalysisViewImpl;
import com.talnetor.libbielibrary.BaseFragment;
import com.talnetor.libbielibrary.DoubleSelectionDialog;
import com.talnetor.libbielibrary.ItemAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each tab page stays in the view tree, and only its visibility changes, so page state survives
 * tab switches.
 */
public class HomeFragment extends BaseFragment {
    /**
     * Both models come from this fragment's arguments in initArgs, so initArgs must run before
     * initWidget and initData read them.
     */
    private Model.AppInfo appInfo;
    private Model.UserInfo userInfo;

    /**
     * beforeVisibleView always points at the page now shown, so a tab switch hides just that one
     * page and shows the new one.
     */
    private View homeView, beforeVisibleView;
    private RadioGroup radioGroup;

    private UserViewCtrl userViewCtrl;
    private NewVideoCtrl videoViewCtrl;

    private View yearView, communityView;
    private ImageView announcementImg;
    private ItemAdapter<MorningPaperModel> morningAdapter;
    private ItemAdapter<AfternoonPaperModel> caseAnalysisAdapter, essayAdapter;
    AlertDialog dialog;
    private View splashView, videoPage;
    private ImageView splashImage;
    private int countingTime;
    private TextView jumpOver;
    /**
     * Index 0 turns true once the 3-second splash delay has run and index 1 once the user taps the
     * skip label; whichever happens first hides the splash and loads data, and the other then
     * returns early.
     */
    private final boolean[] splash = {false, false};
    private String groupUri;

    /**
     * Counts check changes modulo 10 so the radio listener can tell a user tap (odd) from its own
     * corrective re-check (even).
     */
    private byte checkCount;

    /**
     * Drives the once-per-second countdown on the skip label while the splash is shown; it is
     * cancelled in its own task.
     */
    private Timer timer = new Timer();
    private TimerTask splashTimerTask;

    /**
     * Created lazily on the first clear tap and then reused; only its callbacks are swapped for
     * each item.
     */
    private DoubleSelectionDialog choiceDialog;

    @Override
    protected void initArgs(@NonNull Bundle arguments) {
        appInfo = arguments.getParcelable("key_app_info");
        userInfo = arguments.getParcelable("key_user");
    }

    @Override
    protected int layoutId() {
        return R.layout.home_;
    }

    /**
     * Inflates the home and year pages into the shared parent, then adds the video and user
     * controllers' views, so the parent holds four pages with home visible first.
     */
    @Override
    protected void initWidget(View root) {
        FrameLayout parent = root.findViewById(R.id.parent);
        radioGroup = root.findViewById(R.id.radioGroup);
        videoPage = root.findViewById(R.id.video);

        splashView = root.findViewById(R.id.splash);
        splashImage = splashView.findViewById(R.id.splash_img);
        jumpOver = splashView.findViewById(R.id.jump_over);

        // Inflated with attachToRoot false and added by hand, so the page can be hidden and shown
        // without being re-inflated.
        homeView = getLayoutInflater().inflate(R.layout.page_1, parent, false);
        parent.addView(homeView);
        beforeVisibleView = homeView;

        // Starts GONE so only the home page is visible until a tab is chosen.
        yearView = getLayoutInflater().inflate(R.layout.year_page, parent, false);
        yearView.setVisibility(View.GONE);
        yearView.findViewById(R.id.announcement_parent);
        announcementImg = yearView.findViewById(R.id.announcement_img);
        communityView = yearView.findViewById(R.id.community);
        parent.addView(yearView);

        // The video controller reports back through notifySpec: radio-group bits resize the tab
        // bar, and any other value is forwarded to notifyBeforeView.
        videoViewCtrl = new NewVideoCtrl((ViewGroup) root, userInfo, appInfo) {
            @Override
            public void openPage(BaseFragment baseFragment, int type) {
                HomeFragment.this.openNewPage(baseFragment, type, this::notifySpec);
            }

            // Hiding the tab bar moves its layout weight of 1 onto the page parent, and showing it
            // moves the weight back, so hide and show calls must alternate for the weights to stay
            // balanced; for example, parent weight 5 becomes 6 on hide and 5 again on show.
            @Override
            public void notifySpec(int val) {
                if ((val & Tools.NOTIFY_SPEC_RADIO_GROUP_MASK) != 0) {
                    final boolean invisibleRadioGroup = (val & Tools.NOTIFY_SPEC_INVISIBLE_RADIO_GROUP) != 0;
                    LinearLayout.LayoutParams llLp = (LinearLayout.LayoutParams) HomeFragment.this.radioGroup.getLayoutParams();
                    llLp.weight = invisibleRadioGroup ? 0 : 1;
                    HomeFragment.this.radioGroup.setLayoutParams(llLp);

                    llLp = (LinearLayout.LayoutParams) parent.getLayoutParams();
                    llLp.weight = invisibleRadioGroup ? llLp.weight + 1 : llLp.weight - 1;
                    parent.setLayoutParams(llLp);

                } else
                    HomeFragment.this.notifyBeforeView(val);
            }

            // Opens login with a back button and routes its result to notifyBeforeView so the
            // current page can refresh after a login.
            @Override
            public void toLogin() {
                final LoginFragment loginFragment = new LoginFragment();
                Bundle bundle = getArguments();
                bundle.putBoolean("showBackView", true);
                loginFragment.setArguments(bundle);
                loginFragment.setNotifyObserver(HomeFragment.this::notifyBeforeView);
                openNewPage(loginFragment, 69206016);
            }
        };
        videoViewCtrl.initWidget();
        parent.addView(videoViewCtrl.getView());

        // The user controller gets callbacks for toasts, loading, login, opening pages and
        // reaching the favorites or wrong-answer practice; both practices use ExamInfo with the
        // same mode byte 2 and differ only in title and keys.
        userViewCtrl = new UserViewCtrl(userInfo, parent, appInfo, getArguments()) {
            @Override
            public void showToast(String s) {
                makeToast(s);
            }

            @Override
            public void toLogin() {
                final LoginFragment loginFragment = new LoginFragment();
                Bundle bundle = getArguments();
                bundle.putBoolean("showBackView", true);
                loginFragment.setArguments(bundle);
                loginFragment.setNotifyObserver(HomeFragment.this::notifyBeforeView);
                openNewPage(loginFragment, 69206016);
            }

            // Switches straight to the home page, then checks the first radio button a moment
            // later so the tab bar matches the page shown.
            @Override
            public void toHomePage() {
                HomeFragment.this.beforeVisibleView.setVisibility(View.GONE);
                HomeFragment.this.beforeVisibleView = HomeFragment.this.homeView;
                HomeFragment.this.homeView.setVisibility(View.VISIBLE);

                // Checking button 0 fires the radio listener, which for a logged-in user shows
                // homeView again and sends a permission refresh.
                root.postDelayed(() -> ((RadioButton) radioGroup.getChildAt(0)).setChecked(true), 250);
            }

            @Override
            public void openPage(BaseFragment baseFragment, int type, NotifyObserver notifyObserver) {
                HomeFragment.this.openNewPage(baseFragment, type, notifyObserver);
            }

            @Override
            public void toFavoritesExam() {
                final ExamPractice examPractice = new ExamPractice();
                final Bundle bundle = getArguments();
                bundle.putParcelable("key_exam_info", new Model.ExamInfo((byte) 2, "我的收藏", "favorites", "favorites", false, ""));
                examPractice.setArguments(bundle);
                openNewPage(examPractice, 22020096);
            }

            @Override
            public void toWrongExam() {
                final ExamPractice examPractice = new ExamPractice();
                final Bundle bundle = getArguments();
                bundle.putParcelable("key_exam_info", new Model.ExamInfo((byte) 2, "我的错题", "wrong", "wrong", false, ""));
                examPractice.setArguments(bundle);
                openNewPage(examPractice, 22020096);
            }

            // Restarts the data load first and then zeroes the three permission fields on the
            // shared UserInfo, so screens built afterwards see no year-explain, video or VIP
            // rights.
            @Override
            public void refreshData() {
                HomeFragment.this.initData();

                HomeFragment.this.userInfo.yearExplainPermission = 0;
                HomeFragment.this.userInfo.videoPermission = 0;
                HomeFragment.this.userInfo.veryImportantPerson = 0;
            }

            @Override
            public void startActivity(Intent intent) {
                HomeFragment.this.startActivity(intent);
            }

            @Override
            public void hideLoading() {
                HomeFragment.this.hideLoading();
            }

            @Override
            public void showLoading() {
                HomeFragment.this.showLoading("请稍等");
            }
        };
        userViewCtrl.initWidget();
        parent.addView(userViewCtrl.getView());

        // On newer platforms the toolbar is drawn under the status bar, so adaptToolbar grows it
        // by the status-bar height.
        if (appInfo.aboveVersion23) adaptToolbar(homeView, appInfo.statusBarHeight);

        // Handles every tab change; page switching and the permission refresh only happen for a
        // logged-in user.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            ++checkCount;
            // Wrapping at 10, an even number, keeps the odd/even pattern unchanged across the
            // reset.
            if (checkCount == 10) checkCount = 0;// 0 / 2 = 0; 0 % 2 = 0
            // A logged-out user's tap (odd count) opens login and checks the home button again;
            // that re-check fires this listener once more, raising the count to even, so a second
            // login page is not opened. Example: tap year → count 1 → login opens → home is
            // re-checked → count 2 → skipped.
            if (! userInfo.isLogin && (checkCount % 2) == 1) {
                final LoginFragment loginFragment = new LoginFragment();
                Bundle bundle = getArguments();
                bundle.putBoolean("showBackView", true);
                loginFragment.setArguments(bundle);
                loginFragment.setNotifyObserver(this::notifyBeforeView);
                openNewPage(loginFragment, 69206016);

                ((RadioButton) group.getChildAt(0)).setChecked(true);
            }
            // The user-page data is loaded here only when bit 0 of underReview is set and the user
            // controller reports that VIP data is not loaded yet.
            if (userInfo.isLogin) {
                if ((userInfo.underReview & 1) != 0) if (! userViewCtrl.vipLoaded) userViewCtrl.initData();

                // Each case hides the page that was visible, records the new one in
                // beforeVisibleView and shows it; an unmatched id leaves the current page as it
                // is.
                switch (checkedId) {
                    case R.id.home:
                        beforeVisibleView.setVisibility(View.GONE);
                        beforeVisibleView = homeView;
                        homeView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.year:
                        beforeVisibleView.setVisibility(View.GONE);
                        beforeVisibleView = yearView;
                        yearView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.user:
                        beforeVisibleView.setVisibility(View.GONE);
                        beforeVisibleView = userViewCtrl.getView();
                        beforeVisibleView.setVisibility(View.VISIBLE);
                        break;
                    case R.id.video:
                        beforeVisibleView.setVisibility(View.GONE);
                        beforeVisibleView = videoViewCtrl.getView();
                        beforeVisibleView.setVisibility(View.VISIBLE);
                        break;
                }

                // Sent after every logged-in tab change so the newly shown page can re-read the
                // user's permissions.
                notifyBeforeView(Tools.NOTIFY_SPEC_REFRESH_USER_PERMISSION);
            }
        });
    }

    /**
     * Runs the splash sequence: a countdown timer, a 3-second auto-dismiss and, for logged-in
     * users, an optional downloaded splash image with a skip label; data is loaded only once the
     * splash ends.
     */
    @Override
    public void initData() {
        // Once the preference flag is set, the splash starts fading at once, but the timer and the
        // delayed data load below still run.
        if (MyApplication.getConfigPreferences().getBoolean("agree_private_first", false)) hideSplashView();
        // When the splash has already ended, as on a later call through refreshData, data is
        // reloaded right away with no new timer.
        if (splash[0]) initAllData();
        else {
            // The task stops the timer once countingTime reaches 5 or either splash flag is set,
            // and each tick posts the label update to the main thread because TimerTask runs on
            // the Timer's own thread.
            splashTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The cancelling tick still falls through to update the label and increment
                    // the count once more.
                    if (countingTime == 5 || splash[0] || splash[1]) {
                        splashTimerTask.cancel();
                        splashTimerTask = null;
                        timer.purge();
                        timer.cancel();
                    }
                    // Shows the seconds left until countingTime passes 5: tick 0 reads 5s, tick 2
                    // reads 3s, and after that the plain text without a number.
                    MyApplication.postToMainThread(() -> jumpOver.setText(countingTime <= 5 ? String.format("跳过 %ss", 5 - countingTime) : "跳过"));
                    ++countingTime;
                }
            };
            // Zero delay makes the first label update happen at once, then once per second.
            timer.schedule(splashTimerTask, 0, 1000);

            // After 3 seconds the splash is marked done; if the skip label was already tapped,
            // that handler has hidden the splash and loaded data, so this returns to avoid loading
            // twice.
            mRoot.postDelayed(() -> {
                splash[0] = true;
                if (splash[1]) return;
                hideSplashView();
                initAllData();
            }, 3000);

            // Only logged-in users ask the server for a custom splash image, on a background
            // thread because it does network I/O.
            if(userInfo.isLogin) MyApplication.runInBackground(() -> {
                final String json = HttpUtil.getJson(String.format("{\"subjectId\": %s, \"versionName\": \"%s\"}", userInfo.subjectId, "40"), "android/145");
                // The reply is ignored if the splash has already ended or been skipped by the time
                // it arrives.
                if(! TextUtils.isEmpty(json)) if(! splash[0] && ! splash[1]) {
                    try {
                        // The TypeToken subclass keeps the generic Map<String, String> type so
                        // Gson can build a string map from the reply.
                        final Map<String, String> splash = new Gson().fromJson(json, new SplashReplyType(this).getType());
                        String border = splash.get("imgStr"), status = splash.get("imgStatus");
                        // A missing status is read as 1, and status 1 means no custom image; a
                        // non-numeric status makes parseInt throw into the catch below.
                        final int intStatus = Integer.parseInt(status == null ? "1" : status);
                        // Thrown on purpose to jump into the catch, keeping the default splash
                        // when there is no image URL or the status is 1.
                        if(TextUtils.isEmpty(border) || intStatus == 1) throw new NullPointerException();

                        // The image is fetched and decoded on this background thread; only the
                        // finished Bitmap goes to the main thread.
                        final URL url = new URL(border);
                        final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.connect();
                        final InputStream inputStream = conn.getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                        conn.disconnect();

                        // The skip label appears only once a custom image has loaded, so it cannot
                        // be tapped on the default splash.
                        MyApplication.postToMainThread(() -> {
                            jumpOver.setVisibility(View.VISIBLE);
                            // Setting splash[1] before hiding makes the 3-second callback and the
                            // timer task both stop, so data loads only once.
                            jumpOver.setOnClickListener(v -> {
                                this.splash[1] = true;
                                hideSplashView();
                                initAllData();
                            });

                            // Tapping the image opens a web page built from BASE_URL with the user
                            // and subject ids as query parameters.
                            splashImage.setOnClickListener(v -> {
                                final WebFragment webFragment = new WebFragment();
                                final Bundle bundle = getArguments();
                                bundle.putParcelable("webInfo", new WebFragment.WebInfo("", String.format("%sandroid/146?userId=%s&subjectId=%s", Constants.BASE_URL, userInfo.userId, userInfo.subjectId), 0, -1, 0));
                                webFragment.setArguments(bundle);
                                openNewPage(webFragment, 22020096);
                            });

                            splashImage.setImageBitmap(bitmap);
                        });

                    } catch (Exception ignored) { ignored.printStackTrace(); }
                }
            });
        }
    }

    /**
     * Makes room for the status bar: the toolbar grows by height and its top padding pushes the
     * content down, e.g. a 56 px bar with a 24 px status bar becomes 80 px with 24 px of top
     * padding.
     */
    private void adaptToolbar(View root, int height) {
        View view = root.findViewById(R.id.toolbar);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height += height;
        view.setLayoutParams(params);
        view.setPadding(0, height, 0, 0);
    }

    /**
     * Loads everything shown after the splash; initYear must run before any year data arrives,
     * because loadYearData's main-thread callback notifies the adapters that initYear creates.
     */
    private void initAllData() {
        initHome();
        initYear();

        userViewCtrl.initData();

        // The video tab starts hidden, with three tab weights; checkVideoExists can later show it
        // and raise the sum to 4.
        radioGroup.setWeightSum(3);
        videoPage.setVisibility(View.GONE);
        // The video tab is only checked for when bit 0 of underReview is set.
        if ((userInfo.underReview & 1) != 0) checkVideoExists();

        // Two requests run one after the other on one background thread: endpoint "142" supplies
        // the announcement image and endpoint "116" the community link.
        if(userInfo.isLogin) MyApplication.runInBackground(() -> {
            String json = Http.getJson(String.format("{\"userId\":\"%s\", \"subjectId\":%s}", userInfo.userId,
                    userInfo.subjectId), "142");
            if (!TextUtils.isEmpty(json)) try {
                final Map<String, String> map = new Gson().fromJson(json, new BannerReplyType(this).getType());
                String bannerStatus = map.get("bannerStatus");
                // The banner image is loaded only when bit 0 of underReview is clear, the opposite
                // of the video check above.
                if ((userInfo.underReview & 1) == 0) {
                    String url = map.get("bannerImg");
                    if (!TextUtils.isEmpty(url)) MyApplication.postToMainThread(() -> Glide.with(announcementImg).load(url).into(announcementImg));
                }
            } catch (Exception ignored) {
            }

            // Only the banner entry with id 6 and a non-empty invite URL is used; it makes the
            // community entry visible and stores the URL in groupUri for the click handler.
            String json_ = Http.getJson("", "116");
            if(! TextUtils.isEmpty(json_)) try { for (final com.talnetor.examinationtreasure.base.Model.Banner banner: new Gson().fromJson(json_, com.talnetor.examinationtreasure.base.Model.BannerList.class).getBannerInviteBean()) {
                // groupUri is assigned on the background thread and read later in the click
                // handler, so the last matching banner's URL is the one opened.
                if(banner.getId() == 6) if(! TextUtils.isEmpty(groupUri = banner.getInviteUrl())) MyApplication.postToMainThread(() -> {
                    communityView.setVisibility(View.VISIBLE);

                    // The intent carries only the URI, with NEW_TASK set; if starting it throws, a
                    // toast is shown instead of crashing.
                    communityView.setOnClickListener(v -> {
                        final Intent intent = new Intent();
                        intent.setData(Uri.parse(groupUri));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            makeToast("需要安装QQ");
                        }
                    });
                });
            } } catch (Exception ignored) { ignored.printStackTrace(); }
        });
    }

    /**
     * Pages are the views passed in, not fragments; titles are indexed by position, so a two-view
     * array shows only the first two of the three titles.
     */
    private static class MyPagerAdapter extends PagerAdapter {
        MyPagerAdapter(View[] views) {
            this.views = views;
        }

        private View[] views;

        private String[] title = new String[]{"综合知识", "案例分析", "论文写作"};

        /**
         * instantiateItem returns the page view itself as its key object, so identity comparison
         * is enough.
         */
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return title[position];
        }

        /**
         * Adds the already-inflated view for this position; destroyItem removes the same view, so
         * each view is attached at most once at a time.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View v = views[position];
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return views != null ? views.length : 0;
        }
    }

    /**
     * One shared listener serves all six home buttons and picks the action from the clicked view's
     * id.
     */
    private void initHome() {
        // A logged-out user always gets the login page, whatever button was tapped.
        View.OnClickListener listener = v -> {
            if(!userInfo.isLogin) {
                LoginFragment loginFragment = new LoginFragment();
                Bundle bundle = getArguments();
                bundle.putBoolean("showBackView", true);
                loginFragment.setArguments(bundle);
                loginFragment.setNotifyObserver(this::notifyBeforeView);
                openNewPage(loginFragment, 69206016);
                return;
            }

            // The local question database decides whether wrong-answer and sequential practice
            // have anything to show before a page opens.
            final SQLiteDatabase readableDatabase = Tools.getReadableDatabase();
            // Wrong-answer practice opens only if at least one wrong-answer row joins a question
            // of this user and subject; otherwise a toast is shown.
            if(v.getId() == R.id.wrongTest) {
                final Cursor cursor = readableDatabase.rawQuery(String.format("SELECT b.id FROM t_question a INNER JOIN t_wrong b ON b.title_id = a.id WHERE b.user_id = %s AND a.subject_id = %s;", userInfo.userId, userInfo.subjectId), null);
                if(cursor.moveToFirst()) {
                        final ExamPractice examPractice = new ExamPractice();
                        final Bundle bundle = getArguments();
                        bundle.putParcelable("key_exam_info", new Model.ExamInfo((byte) 2, "我的错题", "wrong", "wrong", false, ""));
                        examPractice.setArguments(bundle);
                        openNewPage(examPractice, 22020096);
                } else Toast.makeText(mRoot.getContext(), "暂无错题", Toast.LENGTH_SHORT).show();
                cursor.close();
                return;
            }

            // getArguments returns this fragment's own Bundle, so a key put here stays on it and
            // reaches every later page given that Bundle.
            final BaseFragment newPage;
            final Bundle bundle = getArguments();
            switch (v.getId()) {
                case R.id.mockExam: {
                    newPage = new MockExamFragment();
                    newPage.setArguments(getArguments());
                } break;

                case R.id.highFrequencyTest: {
                    newPage = new HighFrequencyFragment();
                    newPage.setArguments(getArguments());
                } break;

                case R.id.dailyExercises: {
                    newPage = new ShareFragment();
                    newPage.setArguments(bundle);
                } break;

                // Sequential practice needs at least one question of this subject with section_id
                // above 0 and section_type 0.
                case R.id.sequentialTest: {
                    final Cursor cursor = readableDatabase.rawQuery(String.format("SELECT id FROM t_question WHERE subject_id = %s AND section_id > 0 AND section_type = 0;", userInfo.subjectId), null);
                    if (! cursor.moveToFirst()) {
                        Toast.makeText(mRoot.getContext(), "暂无顺序练习", Toast.LENGTH_SHORT).show();
                        cursor.close();
                        return;
                    }
                    cursor.close();

                    newPage = new ExamPractice();
                    // The record key joins a prefix with the subject and user ids, e.g. subject 3
                    // and user 42 give "sequential342", so each user and subject keeps separate
                    // progress.
                    bundle.putParcelable("key_exam_info", new Model.ExamInfo((byte) 2, "顺序练习", "sequential" + userInfo.subjectId + userInfo.userId, "sequential", false, ""));
                    newPage.setArguments(bundle);
                } break;

                default: {
                    newPage = new ChapterFragment();
                    newPage.setArguments(getArguments());
                } break;
            }
            // ExamPractice pages are opened with one mode value and all other pages with another;
            // the default case covers the chapter button.
            openNewPage(newPage, newPage instanceof ExamPractice ? 22020096 : 16777216);
        };

        homeView.findViewById(R.id.highFrequencyTest).setOnClickListener(listener);
        homeView.findViewById(R.id.chapterTest).setOnClickListener(listener);
        homeView.findViewById(R.id.dailyExercises).setOnClickListener(listener);
        homeView.findViewById(R.id.mockExam).setOnClickListener(listener);
        homeView.findViewById(R.id.wrongTest).setOnClickListener(listener);
        homeView.findViewById(R.id.sequentialTest).setOnClickListener(listener);
    }

    /**
     * Builds the past-paper page: morning papers in a vertical list, case analysis and essay
     * papers in two-column grids, then starts loadYearData to fill the three shared lists.
     */
    private void initYear() {
        final TabLayout tabLayout = yearView.findViewById(R.id.tabLayout);
        final ViewPager viewPager = yearView.findViewById(R.id.viewPager);

        final View morningPage = getLayoutInflater().inflate(R.layout.comprehensive, viewPager, false);
        final View caseAnalysisPage = getLayoutInflater().inflate(R.layout.case_analysis, viewPager, false);
        // Essay and case-analysis pages share one layout, because both list only titles.
        final View essayPage = getLayoutInflater().inflate(R.layout.case_analysis, viewPager, false);

        tabLayout.setupWithViewPager(viewPager);

        final ArrayList<MorningPaperModel> morningModels = new ArrayList<>();
        final ArrayList<AfternoonPaperModel> caseAnalysisModels = new ArrayList<>(), essayModels = new ArrayList<>();
        // Binds one morning paper: counts and correct rate with colored numbers, a progress bar of
        // done against total, a clear button and a tap to practice.
        morningAdapter = new ItemAdapter<>(morningModels, (holder, item, position) -> {
            final TextView title = holder.findView(R.id.title),
                    totalQuestion = holder.findView(R.id.totalQuestion),
                    doneCount = holder.findView(R.id.doneCount),
                    correctRate = holder.findView(R.id.correctRate);
            final YearLinearProgress bar = holder.findView(R.id.linearProgress);

            // Rate = correctCount / doneCount as a whole percent, e.g. 7 of 10 gives 70; with
            // doneCount 0 the float division gives NaN, and casting NaN to int gives 0.
            int currentIndex = (int) ((item.correctCount * 1f / item.doneCount) * 100);

            String t1 = String.format("考题数：%s", item.total);
            String t2 = String.format("已完成：%s", item.doneCount);
            String t3 = String.format("正确率%s%%", currentIndex);

            title.setText(item.title);
            SpannableString s1 = new SpannableString(t1);
            // Offset 0 colors the number at the end of the text; the rate passes offset 1 so the
            // trailing percent sign stays uncolored.
            setSpanColor(s1, item.total, 0);

            SpannableString s2 = new SpannableString(t2);
            setSpanColor(s2, item.doneCount, 0);

            SpannableString s3 = new SpannableString(t3);
            setSpanColor(s3, currentIndex, 1);

            totalQuestion.setText(s1);
            doneCount.setText(s2);
            correctRate.setText(s3);

            bar.setMax(item.total);
            bar.setProgress(item.doneCount);

            // Nothing to clear when no question has been done, so no dialog is shown.
            holder.findView(R.id.clear).setOnClickListener(v -> {
                if(item.doneCount == 0) return;

                // The dialog is built once with no-op callbacks; setCallbacks below installs the
                // real ones for the item tapped.
                if(choiceDialog == null) choiceDialog = new DoubleSelectionDialog(mRoot.getContext(), (ViewGroup) mRoot, appInfo.windowWidth, "确认", "取消",
                        () -> {return null;}, () -> {return null;}, "确认清除记录吗？", 2);
                // Callbacks are replaced on each tap so confirming always clears the item whose
                // button was pressed last.
                choiceDialog.setCallbacks(() -> {
                    return null;
                }, () -> {
                    // 删除数据, 并刷新ui
                    final SQLiteDatabase writableDatabase = Tools.getWritableDatabase();
                    // table_cache_menu rows are keyed by the id of the table_cache row, so the
                    // cache id is looked up first and the menu rows are deleted before the cache
                    // row.
                    final Cursor cursor = writableDatabase.rawQuery("SELECT id FROM table_cache WHERE record_id = ?;", new String[]{String.valueOf(item.recordId)});
                    if(cursor.moveToFirst()) {
                        final String id = cursor.getString(0);
                        // Menu rows are removed first, while the cache id that links them is still
                        // known.
                        writableDatabase.execSQL("DELETE FROM table_cache_menu WHERE record_id = ?;", new Object[]{id});// 删目录
                        writableDatabase.execSQL("DELETE FROM table_cache WHERE id = ?;", new Object[]{id});// 删record
                    }
                    cursor.close();

                    item.doneCount = 0;
                    item.correctCount = 0;
                    morningAdapter.notifyItemChanged(position);
                    return null;
                });
                choiceDialog.show();
            });

            // Opens practice for this year's morning paper, keyed by the item's recordId, and
            // recounts progress when the exam page reports it has closed.
            holder.itemView.setOnClickListener(v -> {
                final ExamPractice examPractice = new ExamPractice();
                // Paid papers pass the user's year-explain permission and free papers pass the
                // fixed value 2; the year id goes in as text.
                final Model.ExamInfo examInfo = new Model.ExamInfo(item.chargeItem ? userInfo.yearExplainPermission : 2, item.title, item.recordId, "year", false, String.valueOf(item.yearId));
                final Bundle bundle = getArguments();
                bundle.putParcelable("key_exam_info", examInfo);
                examPractice.setArguments(bundle);
                // On the closed flag, counts are rebuilt from table_cache_menu the same way
                // loadYearData builds them, and only this row is rebound.
                openNewPage(examPractice, 22020096, (NotifyObserver) val -> {
                    if((val & Tools.NOTIFY_SPEC_EXAM_CLOSED) != 0) {
                        final SQLiteDatabase readableDatabase = Tools.getReadableDatabase();
                        final Cursor cursor = readableDatabase.rawQuery("SELECT id FROM table_cache WHERE record_id = ?;", new String[]{String.valueOf(item.recordId)});
                        if(cursor.moveToFirst()) {
                            final String cacheId = cursor.getString(0);
                            // doneCount becomes the number of menu rows, and correctCount counts
                            // only rows whose flag has IS_ANSWERED set and whose is_correct is 1.
                            final Cursor cursor1 = readableDatabase.rawQuery("SELECT flag, is_correct FROM table_cache_menu WHERE record_id = ?;", new String[]{String.valueOf(cacheId)});
                            if(cursor1.moveToFirst()) {
                                int count = 0, correctCount = 0;
                                do {
                                    final boolean isAnswered, correct;

                                    final int flag = cursor1.getInt(cursor1.getColumnIndex("flag"));
                                    final int isCorrect = cursor1.getInt(cursor1.getColumnIndex("is_correct"));
                                    correct = isCorrect == 1;
                                    isAnswered = (flag & Tools.IS_ANSWERED) != 0;
                                    if(isAnswered && correct) ++ correctCount;

                                    ++ count;
                                } while (cursor1.moveToNext());

                                item.correctCount = correctCount;
                                item.doneCount = count;
                                morningAdapter.notifyItemChanged(position);
                            }
                            cursor1.close();
                        }
                        cursor.close();
                    }
                });
            });
        }, R.layout.comprehensive_item);

        // Case-analysis cells open the analysis screen with type 1; the access flag is true for
        // free papers or when bit 2 of yearExplainPermission is set.
        caseAnalysisAdapter = new ItemAdapter<>(caseAnalysisModels, (holder, item, position) -> {
            TextView title = holder.findView(R.id.title);
            title.setText(item.title);
            title.setBackgroundResource(item.isChecked ? R.drawable.year_item_pressed : R.drawable.radius_white_5dp);
            // The title passed to the screen is the year title followed by a fixed afternoon
            // case-analysis suffix.
            holder.itemView.setOnClickListener(v -> ExamQuestionsAnalysisViewImpl.startActivity(v.getContext(), 1, item.id, String.format("%s下午案例分析", item.title), (! item.chargeItem) || ((userInfo.yearExplainPermission & 2) != 0), true));
        }, R.layout.case_analysis_item);


        essayAdapter = new ItemAdapter<>(essayModels, (holder, item, position) -> {
            TextView title = holder.findView(R.id.title);
            title.setText(item.title);
            title.setBackgroundResource(item.isChecked ? R.drawable.year_item_pressed : R.drawable.radius_white_5dp);
            holder.itemView.setOnClickListener(v -> ExamQuestionsAnalysisViewImpl.startActivity(v.getContext(), 2, item.id, String.format("%s下午论文", item.title), (! item.chargeItem) || ((userInfo.yearExplainPermission & 2) != 0), false));
        }, R.layout.case_analysis_item);

        // The subject's grade decides whether the essay tab exists; a missing row is treated as an
        // empty grade.
        String grade = null;
        Cursor cursor = Tools.getReadableDatabase().rawQuery(String.format("SELECT grade FROM t_subject WHERE id = %s;", userInfo.subjectId), null);
        if (cursor.moveToFirst()) grade = cursor.getString(0);
        cursor.close();
        grade = grade == null ? "" : grade;
        // Only the senior grade value gets the essay page; other grades see two tabs, although
        // essayAdapter is still created and filled.
        boolean isSenior = grade.equals("高级");

        // setupWithViewPager was called before the adapter was set, and it takes its tabs from the
        // adapter's titles and count.
        viewPager.setAdapter(new MyPagerAdapter(isSenior ? new View[]{morningPage, caseAnalysisPage, essayPage} : new View[]{morningPage, caseAnalysisPage}));

        // Any of the inflated pages gives the same context for the layout managers.
        final Context context = essayPage.getContext();

        final RecyclerView morningList = morningPage.findViewById(R.id.recycler);
        morningList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        morningList.setAdapter(morningAdapter);

        final RecyclerView caseAnalysisList = caseAnalysisPage.findViewById(R.id.recycler);
        caseAnalysisList.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));
        caseAnalysisList.setAdapter(caseAnalysisAdapter);
        // Two-column spacing matches the two-column grid span count.
        caseAnalysisList.addItemDecoration(new SpaceItemDecoration(2, 30, true));

        final RecyclerView essayList = essayPage.findViewById(R.id.recycler);
        essayList.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));
        essayList.setAdapter(essayAdapter);
        essayList.addItemDecoration(new SpaceItemDecoration(2, 30, true));

        loadYearData(morningModels, caseAnalysisModels, essayModels);
    }

    /**
     * Gson targets for the endpoint "119" reply, filled by field name; only resultList and each
     * entry's yearName are read here.
     */
    private static class ChargeItemMenuModel {
        String yearName;
    }

    private static class ChargeItemModel {
        int memberStatus;
        List<ChargeItemMenuModel> resultList;
    }

    /**
     * Builds all three lists on a background thread from the local database, marks paid papers
     * from the server reply, then swaps the results into the adapters' lists on the main thread.
     */
    private void loadYearData(final List<MorningPaperModel> shown1, final List<AfternoonPaperModel> shown2, final List<AfternoonPaperModel> shown3) {
        final SQLiteDatabase readableDatabase = Tools.getReadableDatabase();
        MyApplication.runInBackground(() -> {
            final List<MorningPaperModel> morningModels = new ArrayList<>();
            final List<AfternoonPaperModel> caseAnalysisModels = new ArrayList<>(), essayModels = new ArrayList<>();
            // Lists each year that has questions for this subject once, newest id first; every
            // year gives one morning row and at most one case and one essay row.
            Cursor cursor = readableDatabase.rawQuery(String.format("SELECT a.* FROM %s a INNER JOIN %s b ON b.year_id = a.id WHERE b.subject_id = %s AND b.year_id > 0 GROUP BY a.id ORDER BY a.id DESC;", "t_year", "t_question", userInfo.subjectId), null);
            if(cursor.moveToFirst()) {
                int id;
                do {
                    id = cursor.getInt(cursor.getColumnIndex("id"));
                    String yearName = cursor.getString(cursor.getColumnIndex("year_name"));
                    Cursor c;
                    // The subject name is queried again for every year; if it is missing the title
                    // and yearName stay null.
                    c = readableDatabase.rawQuery("SELECT subject_name FROM t_subject WHERE id = " + userInfo.subjectId + ";", null);
                    MorningPaperModel m = new MorningPaperModel();
                    m.yearId = id;
                    if (c.moveToFirst()) {
                        m.title = String.format("%s%s上午真题", yearName, c.getString(c.getColumnIndex("subject_name")));
                        m.yearName = String.format("%s上午", yearName);
                    }
                    c.close();
                    // The record key joins year, subject and user ids, e.g. year 12, subject 3,
                    // user 42 give "12342"; practice and clearing use the same key.
                    String recordId = String.format("%s%s%s", id, userInfo.subjectId, userInfo.userId);
                    // A cache row, if any, gives the saved question index and the cache id that
                    // links this paper's answer rows.
                    c = readableDatabase.rawQuery("SELECT * FROM table_cache WHERE record_id = ?;", new String[]{recordId});
                    if (c.moveToFirst()) {
                        String cacheId = c.getString(c.getColumnIndex("id"));
                        int currentIndex = c.getInt(c.getColumnIndex("current_index"));
                        m.currentIndex = currentIndex;
                        m.cacheId = cacheId;
                    }
                    m.recordId = recordId;
                    c.close();
                    // With no cache row, cacheId stays null and String.valueOf turns it into the
                    // text "null", so the query finds no rows and both counts stay 0.
                    c = readableDatabase.rawQuery("SELECT flag, is_correct FROM table_cache_menu WHERE record_id = ?;", new String[]{String.valueOf(m.cacheId)});
                    if (c.moveToFirst()) {
                        int count = 0, correctCount = 0;
                        do {
                            final boolean isAnswered, correct;
                            final int flag = c.getInt(c.getColumnIndex("flag"));
                            final int isCorrect = c.getInt(c.getColumnIndex("is_correct"));
                            correct = isCorrect == 1;
                            isAnswered = (flag & Tools.IS_ANSWERED) != 0;
                            if(isAnswered && correct) ++ correctCount;

                            ++ count;
                        } while (c.moveToNext());
                        m.doneCount = count;
                        m.correctCount = correctCount;
                    }
                    c.close();
                    // total counts every question of this subject in this year and is the progress
                    // bar's maximum.
                    c = readableDatabase.rawQuery("SELECT COUNT(a.id) AS total FROM t_question a INNER JOIN t_year b ON b.id = a.year_id WHERE a.subject_id = " + userInfo.subjectId + " AND b.id = " + id + ";", null);
                    if (c.moveToFirst()) {
                        m.total = c.getInt(c.getColumnIndex("total"));
                    }
                    c.close();
                    // type 1 rows of t_short give the case-analysis entry and type 2 rows the
                    // essay entry; each afternoon yearName has a suffix distinct from the morning
                    // one.
                    c = readableDatabase.rawQuery("SELECT a.id, a.year_name FROM t_year a INNER JOIN t_short b ON b.year_id = a.id WHERE b.year_id = " + id + " AND b.type = 1;", null);
                    AfternoonPaperModel m2;
                    if (c.moveToFirst()) {
                        m2 = new AfternoonPaperModel();
                        m2.title = c.getString(c.getColumnIndex("year_name"));
                        m2.id = c.getInt(c.getColumnIndex("id"));
                        m2.yearName = String.format("%s下午", m2.title);
                        caseAnalysisModels.add(m2);
                    }
                    c.close();
                    c = readableDatabase.rawQuery("SELECT a.id, a.year_name FROM t_year a INNER JOIN t_short b ON b.year_id = a.id WHERE b.year_id = " + id + " AND b.type = 2;", null);
                    if (c.moveToFirst()) {
                        m2 = new AfternoonPaperModel();
                        m2.title = c.getString(c.getColumnIndex("year_name"));
                        m2.id = c.getInt(c.getColumnIndex("id"));
                        m2.yearName = String.format("%s下午", m2.title);
                        essayModels.add(m2);
                    }
                    c.close();
                    morningModels.add(m);
                } while (cursor.moveToNext());

                // The paid-paper request runs only when at least one year was found.
                String json = Http.getJson(String.format("{\"userId\":\"%s\", \"subjectId\":%s}", userInfo.userId,
                        userInfo.subjectId), "119");
                if(! TextUtils.isEmpty(json)) {
                    // Maps each morning yearName to its list index so a server entry can be found
                    // without scanning the list.
                    final HashMap<String, Integer> map = new HashMap<>();
                    for (int i = 0, size = morningModels.size(); i < size; i++)
                        map.put(morningModels.get(i).yearName, i);

                    try {
                        // A server entry marks a morning paper when it matches the morning
                        // yearName and afternoon papers when it matches their yearName; a null
                        // resultList throws into the catch and leaves every paper free.
                        for (ChargeItemMenuModel m : new Gson().fromJson(json, ChargeItemModel.class).resultList) {
                            if(map.containsKey(m.yearName)) {
                                Integer integer = map.get(m.yearName);
                                if(integer != null) morningModels.get(integer).chargeItem = true;
                            }
                            for (AfternoonPaperModel m2 : caseAnalysisModels) if (m2.yearName.equals(m.yearName)) m2.chargeItem = true;
                            for (AfternoonPaperModel m2 : essayModels) if (m2.yearName.equals(m.yearName)) m2.chargeItem = true;
                        }
                    } catch (Exception ignored) { ignored.printStackTrace(); }
                }
            }

            cursor.close();
            // The shared lists are changed only on the main thread, right before notifying, so the
            // adapters never see them half-filled.
            MyApplication.postToMainThread(() -> {
                shown1.clear();
                shown1.addAll(morningModels);
                shown2.clear();
                shown2.addAll(caseAnalysisModels);
                shown3.clear();
                shown3.addAll(essayModels);
                morningAdapter.notifyDataSetChanged();
                caseAnalysisAdapter.notifyDataSetChanged();
                essayAdapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Row model for one year's morning paper; recordId and cacheId tie it to the local progress
     * tables, and chargeItem marks a paid paper.
     */
    public static class MorningPaperModel {
        String title, recordId, cacheId, yearName;
        int currentIndex, total, doneCount, yearId, correctCount;
        boolean chargeItem;
    }

    /**
     * Cell model shared by the case-analysis and essay grids; id is the t_year id passed to the
     * analysis screen.
     */
    public static class AfternoonPaperModel {
        String title, yearName;
        int id;
        boolean isChecked, chargeItem;
    }

    /**
     * Colors the last width characters before offset with the highlight color, where width comes
     * from Tools.checkNumWidth; for "正确率70%" with offset 1 and width 2 the span covers indices 3
     * to 5, the digits.
     */
    private void setSpanColor(SpannableString spannableString, int num, int offset) {
        int width = Tools.checkNumWidth(num);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#F16F42")), spannableString.length() - width - offset, spannableString.length() - offset, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * Empty override: back presses that reach this fragment do nothing here.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Shows a non-cancelable consent dialog with two colored tappable ranges; agreeing stores
     * agree_private and loads data, declining finishes the activity.
     */
    private void showPrivateDialog(Activity context) {
        new TextView(context);
        String tip = getString(R.string.string_private_tip);
        SpannableString builder = new SpannableString(tip);

        TextView tv = new TextView(context);

        tv.setTextSize(15);
        tv.setPadding(50, 20, 50, 20);

        // The ranges 153–159 and 160–166 are fixed character offsets into the tip string, so they
        // must change whenever that text changes.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                LoadWeb.startActivity(context, "隐私政策", "http://www.app.example/appStatement.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#00ce88"));
            }
        }, 153, 159, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                LoadWeb.startActivity(context, "用户协议", "http://www.app.example/userTreaty.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(Color.parseColor("#00ce88"));
            }
        }, 160, 166, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        tv.setMovementMethod(LinkTouchMovement.getInstance());
        tv.setText(builder);
        
        // Back and outside touches cannot dismiss the dialog, so one of the two buttons has to be
        // chosen.
        dialog = new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("温馨提示")
                .setView(tv)
                .setPositiveButton(R.string.string_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyApplication.getConfigPreferences().edit().putBoolean("agree_private", true).apply();
                        dialog.dismiss();
                        initAllData();
                    }
                })
                .setNegativeButton(R.string.string_un_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.finish();
                    }
                })
                .create();
        dialog.show();
        Window dialogWindow = dialog.getWindow();
        dialog.setCanceledOnTouchOutside(false);
        dialogWindow.setWindowAnimations(android.R.style.Animation_Activity);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        DisplayMetrics d = getResources().getDisplayMetrics();
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width is 80% of the screen, e.g. 864 px on a 1080 px display; integer math multiplies
        // before dividing so no fraction is lost.
        lp.width = d.widthPixels * 8/10;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Fades the splash over 750 ms; each call starts a new animation.
     */
    private void hideSplashView() {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(splashView, "alpha", 1f, 0f);
        fadeOut.setDuration(750);
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Going GONE after the fade means the transparent splash no longer takes up layout
                // space or catches touches.
                splashView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        fadeOut.start();
    }

    /**
     * Asks endpoint "134" whether the user has video access; an empty reply, a parse failure or
     * status 1 keeps the video tab hidden with three tab weights.
     */
    public void checkVideoExists() {
        MyApplication.runInBackground(() -> {
            String json = Http.getJson(String.format("{\"userId\":\"%s\", \"subjectId\":%s}", userInfo.userId,
                    userInfo.subjectId), "134");
            // Every outcome posts to the main thread, because the RadioGroup and tab views may
            // only be changed there.
            if (TextUtils.isEmpty(json)) MyApplication.postToMainThread(() -> {
                radioGroup.setWeightSum(3);
                videoPage.setVisibility(View.GONE);
            });
            else {
                try {
                    final PermissionQueryModel model = new Gson().fromJson(json, PermissionQueryModel.class);
                    final int status = model.getUserVideoMember().getVideoStatus();
                    MyApplication.postToMainThread(() -> {
                        // Any status other than 1 shows the fourth tab, raises the weight sum to 4
                        // and starts the video controller's data load.
                        if (status == 1) {
                            radioGroup.setWeightSum(3);
                            videoPage.setVisibility(View.GONE);
                        } else {
                            radioGroup.setWeightSum(4);
                            videoPage.setVisibility(View.VISIBLE);
                            videoViewCtrl.initData();
                        }
                    });
                } catch (Exception ignored) {
                    // A malformed reply or missing member data leaves the video tab hidden.
                    MyApplication.postToMainThread(() -> {
                        radioGroup.setWeightSum(3);
                        videoPage.setVisibility(View.GONE);
                    });
                }
            }
        });
    }

    /**
     * Subclass of TypeToken so Gson keeps the Map<String, String> type of the splash reply; it
     * holds a reference to the fragment that made it.
     */
    static class SplashReplyType extends TypeToken<Map<String, String>> {
        final HomeFragment homeFragment;

        SplashReplyType(HomeFragment homeFragment) {
            super();
            this.homeFragment = homeFragment;
        }
    }

    /**
     * Same form as SplashReplyType, used to parse the banner reply from endpoint "142" into a
     * string map.
     */
    static class BannerReplyType extends TypeToken<Map<String, String>> {
        final HomeFragment homeFragment;

        BannerReplyType(HomeFragment homeFragment) {
            super();
            this.homeFragment = homeFragment;
        }
    }
}
