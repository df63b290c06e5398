/*
 * Builds and fills the "me" tab screen. The constructor inflates a hidden layout, and initWidget
 * binds its widgets, list adapter and dialogs. initData must run after initWidget: it runs network
 * and SQLite work on a background thread and then posts a single update to the main thread. That
 * work combines server stats (countdown, online rank, invite banner) with local answer counts into
 * a correct-answer percentage, and it builds the menu rows whose handlers open further pages.
 * onBind routes every row click, so a logged-out user gets the login dialog instead of the row's
 * handler. Nested types hold parsed JSON replies and a Parcelable section list handed to the next
 * page.
 */
package com.talnetor.examinationtreasure.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Constants;
import com.talnetor.examinationtreasure.tools.Http;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.invitation.WebFragment;
import com.talnetor.libbielibrary.BaseFragment;
import com.talnetor.libbielibrary.DoubleSelectionDialog;
import com.talnetor.libbielibrary.ItemAdapter;
import com.talnetor.libbielibrary.TipsDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserViewCtrl {
    private final View userView;
    private final Model.UserInfo userInfo;
    private final ViewGroup container;
    private final Model.AppInfo appInfo;
    private final Bundle bundle;

    /**
     * Login prompt that onBind shows instead of a row's handler while the user is logged out; it
     * is created in initWidget.
     */
    private DoubleSelectionDialog choiceDialog;
    private TextView mOnlineRank, mRemainingDaysView, mCorrectRate, nickname;
    private ImageView avatarImage;
    /**
     * Backs the menu list. initData replaces its items in one step on the main thread, and the
     * subject-switch callback edits one item in place by index.
     */
    private ItemAdapter<RecyclerListModel> adapter;
    /**
     * Created on the first share tap and reused by later taps.
     */
    private IWXAPI wxAPI;
    /**
     * Shared by rows; the favorites row changes its title before showing it, so the title set in
     * initWidget is only the starting value.
     */
    private TipsDialog tipsDialog;

    private final Gson jsonFormat = new Gson();

    /**
     * Becomes true only when initData adds the membership row, which requires a login and bit 0 of
     * underReview; nothing here resets it.
     */
    public boolean vipLoaded = false;

    /**
     * Blocking network call, so it is only called from initData's background thread. It posts
     * userId and subjectId as JSON and reads rownum. If parsing fails for any reason, the failure
     * text is kept and success is left unset. For example, rownum 42 gives "42\n全网排名", whose last
     * 4 characters are the label that initData styles with length 4.
     */
    @SuppressLint("DefaultLocale")
    private Model.Package<String> getOnlineRank() {
        Map<String, String> map = new HashMap<>();
        map.put("userId", userInfo.userId);
        map.put("subjectId", String.valueOf(userInfo.subjectId));
        final String responseData = Http.getJson(jsonFormat.toJson(map), "136");
        Model.Package<String> item = new Model.Package<>();
        // The failure text starts with a newline so the message lands on the second line, where
        // the label sits in the success text.
        item.value = "\n获取失败⚠️";
        try {
            OnlineRankStruct onlineRankStruct = jsonFormat.fromJson(responseData, OnlineRankStruct.class);
            item.value = String.format("%d\n全网排名", onlineRankStruct.rownum);
            item.success = true;
        } catch (Exception e) {
        }
        return item;
    }

    /**
     * Blocking network call made from initData's background thread. It reads the server's current
     * time (newDate) and a target time (countdown), both in "yyyy-MM-dd HH:mm:ss", and formats the
     * gap. The text before the first '-' in countdown is the four-digit year, so the "<year>年倒计时"
     * suffix is 8 characters, matching the length 8 that initData passes to setUserInfoSpan. If
     * the target is not later than newDate, or any parse fails, the default text stays and success
     * is not set.
     */
    @SuppressLint("DefaultLocale")
    private Model.Package<String> getRemainingDays() {
        String info = Http.getJson("{\"userId\":\"" + userInfo.userId + "\"}", "103");
        Model.Package<String> item = new Model.Package<>();
        item.value = "\n暂无信息";
        try {
            ServerUserInfo serverUserInfo = new Gson().fromJson(info, ServerUserInfo.class);
            // Both server strings must match this pattern. Otherwise parse throws, the catch
            // swallows it, and the default text is returned.
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String name = serverUserInfo.countdown.split("-")[0];
            final long today = simpleDateFormat.parse(serverUserInfo.newDate).getTime(),
                    target = simpleDateFormat.parse(serverUserInfo.countdown).getTime();
            long margin = target - today;
            if (margin > 0) {
                // Whole days come from integer division, so anything under 24 hours shows as hours
                // instead. For example, a margin of 5,400,000 ms gives 0 days and "1.5小时", while
                // 36 hours gives "1天".
                long days = margin / 1000 / 60 / 60 / 24;
                item.value = days == 0 ? String.format("%.1f小时\n%s年倒计时", (float) margin / 1000 / 60 / 60, name) : String.format("%d天\n%s年倒计时", days, name);
                item.success = true;
            }
        } catch (Exception e) {
        }
        return item;
    }

    public void showLoading() {
    }

    public void hideLoading() {
    }

    /**
     * The layout is inflated with the container only for layout parameters and is not attached to
     * it. It starts GONE and is handed out by getView.
     */
    public UserViewCtrl(Model.UserInfo userInfo, ViewGroup container, Model.AppInfo appInfo, Bundle bundle) {
        userView = LayoutInflater.from(container.getContext()).inflate(R.layout.navigation_me, container, false);
        this.userInfo = userInfo;
        this.container = container;
        this.appInfo = appInfo;
        this.bundle = bundle;
        userView.setVisibility(View.GONE);
    }

    /**
     * Applies grey 16dp styling. When complete is true, only the trailing label of `length`
     * characters is styled: for "42\n全网排名" (length 7) with length 4, the span covers indices 3 to
     * 7. When complete is false, the whole text is styled, since it is just the fallback message.
     */
    private void setUserInfoSpan(boolean complete, @NonNull SpannableString spannable, int length) {
        if (complete) {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), spannable.length() - length, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan(16, true), spannable.length() - length, spannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan(16, true), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * Reads the widgets and adapter created in initWidget, so initWidget must have run first. Name
     * and avatar are set right away on the calling thread. Everything else runs in the background
     * and reaches the UI through one posted block at the end. The row handlers created here keep
     * the db handle and the shared bundle captured from this call.
     */
    public void initData() {
        nickname.setText(userInfo.nickname);
        Glide.with(avatarImage).load(userInfo.avatarUrl).into(avatarImage);

        MyApplication.runInBackground(() -> {
            String invite_url = null, invite_content = null;

            // Looks for the banner with id 6; if several match, the last one wins. If the reply is
            // empty or fails to parse, invite_url stays null and the group row is left out.
            final String banner_json = Http.getJson("", "116");
            if (!TextUtils.isEmpty(banner_json)) {
                try {
                    final com.talnetor.examinationtreasure.base.Model.BannerList bannerList = new Gson().fromJson(banner_json, com.talnetor.examinationtreasure.base.Model.BannerList.class);
                    for (com.talnetor.examinationtreasure.base.Model.Banner banner : bannerList.getBannerInviteBean()) {
                        if (banner.getId() == 6) {
                            invite_url = banner.getInviteUrl();
                            invite_content = banner.getContent();
                        }
                    }
                } catch (Exception e) {
                }
            }

            SQLiteDatabase db = Tools.getReadableDatabase();

            // For each cache record of this user, every menu row counts toward total_cache. A row
            // counts toward total_right only when its IS_ANSWERED flag bit is set and is_correct
            // equals 1.
            final Cursor cursor = db.rawQuery("SELECT * FROM table_cache WHERE user_id = " + userInfo.userId + ";", null);
            long total_cache = 0, total_right = 0;
            if (cursor.moveToFirst()) {
                do {
                    @SuppressLint("Recycle") Cursor cursor1 = db.rawQuery("SELECT * FROM table_cache_menu WHERE record_id = '" + cursor.getString(cursor.getColumnIndex("id")) + "';", null);
                    if (cursor1.moveToFirst()) {
                        total_cache += cursor1.getCount();
                        do {
                            if ((cursor1.getInt(cursor1.getColumnIndex("flag")) & Tools.IS_ANSWERED) != 0 && cursor1.getInt(cursor1.getColumnIndex("is_correct")) == 1) total_right++;
                        } while (cursor1.moveToNext());
                    }
                    cursor1.close();
                } while (cursor.moveToNext());
            }
            cursor.close();

            StringBuilder builder = new StringBuilder();
            // Builds a quoted, comma-separated list of year ids for questions in the current
            // subject. The join yields one row per question, so an id can repeat, which is
            // harmless inside IN. For example, ids 3 and 5 give "'3', '5', ", which is trimmed to
            // "'3', '5'".
            Cursor cursor2 = db.rawQuery("SELECT a.id FROM t_year a INNER JOIN t_question b ON b.year_id = a.id WHERE b.subject_id = " + userInfo.subjectId + ";", null);
            if (cursor2.moveToFirst()) {
                do {
                    int yearId = cursor2.getInt(cursor2.getColumnIndex("id"));
                    builder.append("'").append(yearId).append("', ");
                } while (cursor2.moveToNext());
            }
            // Strips the trailing ", " only when at least one id was appended.
            if (builder.length() != 0) {
                builder.setLength(builder.length() - 2);
            }
            cursor2.close();

            SpannableString onlineSpannable = null, remainingSpannable = null;

            // Server stats are only requested when logged in. Otherwise both spannables stay null,
            // and the main-thread step shows empty text for them.
            if (userInfo.isLogin) {
                Model.Package<String> remainingDays = getRemainingDays();
                remainingSpannable = new SpannableString(remainingDays.value);
                setUserInfoSpan(remainingDays.success, remainingSpannable, 8);

                Model.Package<String> onlineRank = getOnlineRank();
                onlineSpannable = new SpannableString(onlineRank.value);
                setUserInfoSpan(onlineRank.success, onlineSpannable, 4);
            }

            long total_cuo = 0;
            Cursor cursor3 = db.rawQuery("SELECT * FROM table_cache_menu WHERE record_id IN (" + builder.toString() + ");", null);
            if (cursor3.moveToFirst()) {
                total_cuo = cursor3.getCount();
            }
            cursor3.close();

            total_cache -= total_cuo;

            // Integer percentage that truncates; for example, 37 right out of 120 gives 3700 / 120
            // = 30. The zero check avoids dividing by zero when nothing is cached.
            final long total = total_cache == 0 ? 0 : total_right * 100 / total_cache;

            // Final copies so the posted lambda can capture the possibly-null spannables.
            final SpannableString onlineRank2 = onlineSpannable, days2 = remainingSpannable;

            final ArrayList<RecyclerListModel> items = new ArrayList<>();

            // When the profile page reports -1 the user is sent home; any other result re-reads
            // nickname from userInfo, which the profile page shares.
            items.add(new RecyclerListModel(R.drawable.user_mine, "个人资料", "", v -> {
                final UserInfoFragment nextFrame = new UserInfoFragment();
                nextFrame.setArguments(bundle);
                openPage(nextFrame, 16777216, what -> {
                    if (what == -1) {
                        toHomePage();
                    } else {
                        nickname.setText(userInfo.nickname);
                    }
                });
            }));

            items.add(new RecyclerListModel(R.drawable.user_favorite, "我的收藏", "", v -> {
                // Runs its query on the click thread when tapped. With no favorites for this user
                // and subject, the shared tips dialog is retitled and shown; otherwise the
                // favorites page opens.
                final Cursor cursor1 = db.rawQuery(String.format("SELECT a.id FROM t_collect a INNER JOIN t_question b ON b.id = a.title_id WHERE a.user_id = %s AND b.subject_id = %s;", userInfo.userId, userInfo.subjectId), null);
                if (cursor1.getCount() == 0) {
                    tipsDialog.setTitle("暂无收藏");
                    tipsDialog.show();
                } else {
                    toFavoritesExam();
                }
                cursor1.close();
            }));

            if (userInfo.isLogin && (userInfo.underReview & 1) != 0) {
                items.add(new RecyclerListModel(R.drawable.icon_cloud, "考点总结", "", v -> {
                    showLoading();
                    // The fetch runs off the main thread, and every exit path posts hideLoading.
                    // An empty reply or a subjectCount of 0 ends in a toast. Otherwise the
                    // sections are stored under "list-key" in the bundle that every row passes to
                    // its page, so later pages receive that entry too.
                    MyApplication.runInBackground(() -> {
                        final String data = String.format("{\"subjectId\":%s, \"userId\":%s}", userInfo.subjectId, userInfo.userId);
                        final String responseData = Http.getJson(data, "152");
                        if (TextUtils.isEmpty(responseData)) {
                            MyApplication.postToMainThread(() -> {
                                showToast("获取数据失败，请稍后重试");
                                hideLoading();
                            });
                            return;
                        }
                        final EmphasisSectionList sections = jsonFormat.fromJson(responseData, EmphasisSectionList.class);
                        if (sections.subjectCount == 0) {
                            MyApplication.postToMainThread(() -> {
                                showToast("当前科目暂无数据，敬请期待！");
                                hideLoading();
                            });
                            return;
                        }
                        MyApplication.postToMainThread(() -> {
                            hideLoading();
                            final EmphasisList nextFrame = new EmphasisList();
                            bundle.putParcelable("list-key", sections);
                            nextFrame.setArguments(bundle);
                            openPage(nextFrame, 22020096, null);
                        });
                    });
                }));
            }

            // Same condition as the key-point row; vipLoaded records that this row was added.
            if (userInfo.isLogin && (userInfo.underReview & 1) != 0) {
                vipLoaded = true;
                items.add(new RecyclerListModel(R.drawable.user_vip, "会员中心", "", v -> {
                    final WebFragment nextFrame = new WebFragment();
                    WebFragment.WebInfo webInfo = new WebFragment.WebInfo("开通会员", Constants.BASE_URL + "user/newIOS5", 1);
                    webInfo.color = Color.parseColor("#DF5D53");
                    bundle.putParcelable("webInfo", webInfo);
                    nextFrame.setArguments(bundle);
                    openPage(nextFrame, 18874368, null);
                }));
            }

            String subject_name = "";
            // The subject name becomes the mark of the switch row; it stays empty when logged out,
            // so onBind hides the mark.
            if (userInfo.isLogin) {
                final Cursor cursor1 = db.rawQuery(String.format("SELECT subject_name FROM t_subject WHERE id = %s", userInfo.subjectId), null);
                if (cursor1.moveToFirst()) {
                    subject_name = cursor1.getString(0);
                }
                cursor1.close();
            }
            items.add(new RecyclerListModel(R.drawable.icon_cloud, "网盘资料", "", v -> {
                final CloudFragment nextFrame = new CloudFragment();
                nextFrame.setArguments(bundle);
                openPage(nextFrame, 22020096, null);
            }));
            // Records the switch row's index before adding it, so the callback can find the row in
            // adapter.items. This relies on the final block copying this list into the adapter in
            // the same order.
            final int switchRow = items.size();
            items.add(new RecyclerListModel(R.drawable.user_subject, "切换科目", subject_name, v -> {
                // Applies the picked subject to the row mark and to userInfo, then calls
                // refreshData.
                SwitchAccountActivity.startActivity(container.getContext(), userInfo.subjectId, r -> {
                    RecyclerListModel model = adapter.items.get(switchRow);
                    // result has the form "subjectName|subjectId"
                    String[] strings = r.split("\\|");
                    model.mark = strings[0];
                    userInfo.subjectId = Integer.parseInt(strings[1]);
                    refreshData();
                }, userInfo, appInfo);
            }));

            // The row exists only when the banner supplied a URL; the value is copied into a final
            // local so the click lambda can capture it. If no app can handle the URI, the catch
            // shows a toast.
            if (!TextUtils.isEmpty(invite_url)) {
                final String url = invite_url;
                items.add(new RecyclerListModel(R.drawable.group, String.format("交流群号:%s(点击加群)", invite_content), "", v -> {
                    final Intent intent = new Intent();
                    intent.setData(Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(v.getContext(), "需要安装QQ", Toast.LENGTH_SHORT).show();
                    }
                }));
            }

            items.add(new RecyclerListModel(R.drawable.user_grade, "成绩查询", "", v -> {
                final WebFragment nextFrame = new WebFragment();
                WebFragment.WebInfo webInfo = new WebFragment.WebInfo("成绩查询", "https://query.ruankao.org.cn/score/main", 1, -1, 1, "https://query.ruankao.org.cn/score/main");
                bundle.putParcelable("webInfo", webInfo);
                nextFrame.setArguments(bundle);
                openPage(nextFrame, 38797312, null);
            }));

            // Shares a mini-program card to a chat session through the WeChat SDK. The thumbnail
            // is the share icon scaled to 200x200 and PNG-encoded into thumbData. The full-size
            // decode is recycled once the scaled copy exists.
            items.add(new RecyclerListModel(R.drawable.mini_program, "推荐给好友", "", v -> {
                WXMiniProgramObject miniProgram = new WXMiniProgramObject();
                miniProgram.webpageUrl = "http://www.qq.com";
                miniProgram.userName = "MINI_PROGRAM_ID";
                miniProgram.path = "pages/home/home";

                WXMediaMessage msg = new WXMediaMessage(miniProgram);
                msg.title = "软考轻松过";

                Resources resources = userView.getContext().getResources();
                Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.miniprogramme_shareicon);
                Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
                bitmap.recycle();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                msg.thumbData = baos.toByteArray();

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = "";
                req.scene = SendMessageToWX.Req.WXSceneSession;
                req.message = msg;

                if (wxAPI == null) {
                    wxAPI = WXAPIFactory.createWXAPI(v.getContext(), "WECHAT_APP_ID");
                }
                wxAPI.sendReq(req);

            }));
            items.add(new RecyclerListModel(R.drawable.user_version, "关于", "", v -> {
                final AboutView nextFrame = new AboutView();
                nextFrame.setArguments(bundle);
                openPage(nextFrame, 33554432, null);
            }));

            // Builds "<total>%\n正 确 率"; the label "正 确 率" is 5 characters, so length marks where
            // it starts. For example, total 30 gives "30%\n正 确 率" of length 9, and the label is
            // styled from index 4 to 9.
            MyApplication.postToMainThread(() -> {
                SpannableString string = new SpannableString(String.format("%s%%\n正 确 率", total));
                int length = string.length() - 5;
                string.setSpan(new AbsoluteSizeSpan(17, true), length, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                string.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), length, string.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mCorrectRate.setText(string);
                // The spannables are null when logged out, so the fields are cleared rather than
                // left showing old text.
                if (onlineRank2 == null) {
                    mOnlineRank.setText(new SpannableString(""));
                } else {
                    mOnlineRank.setText(onlineRank2);
                }
                if (days2 == null) {
                    mRemainingDaysView.setText(new SpannableString(""));
                } else {
                    mRemainingDaysView.setText(days2);
                }
                // Swaps in the new rows in one step, so the index kept in switchRow matches
                // adapter.items.
                adapter.items.clear();
                adapter.items.addAll(items);
                adapter.notifyDataSetChanged();
            });
        });
    }

    public View getView() {
        return userView;
    }

    /**
     * Fills one row from its model and hides the mark view when the mark is empty. The click gate
     * checks the login state at click time, not at bind time, so logging in later takes effect
     * without rebinding.
     */
    private void onBind(ItemAdapter.ViewHolder holder, final RecyclerListModel model, int position) {
        final ImageView icon = holder.findView(R.id.item_icon);
        final TextView tag = holder.findView(R.id.item_tag), mark = holder.findView(R.id.item_mark);
        icon.setImageResource(model.iconRes);
        tag.setText(model.title);
        if (TextUtils.isEmpty(model.mark)) {
            mark.setVisibility(View.GONE);
        } else {
            mark.setVisibility(View.VISIBLE);
            mark.setText(model.mark);
        }

        holder.itemView.setOnClickListener(v -> {
            if (userInfo.isLogin) {
                model.onClickListener.onClick(v);
            } else {
                choiceDialog.show();
            }
        });
    }

    /**
     * Must run before initData. It finds the widgets, creates the adapter with an empty list, and
     * builds both dialogs at appInfo.windowWidth. The login dialog's confirm action calls toLogin.
     * The customer-service button launches a chat URI and shows a toast if no app can handle it.
     */
    public void initWidget() {
        avatarImage = userView.findViewById(R.id.circle);
        nickname = userView.findViewById(R.id._nick);
        RecyclerView recyclerView = userView.findViewById(R.id._recycler);

        mCorrectRate = userView.findViewById(R.id.correct_rate);
        mOnlineRank = userView.findViewById(R.id.online_rank);
        mRemainingDaysView = userView.findViewById(R.id.remaining_days);

        recyclerView.setLayoutManager(new LinearLayoutManager(userView.getContext(), RecyclerView.VERTICAL, false));
        adapter = new ItemAdapter<>(new ArrayList<>(), this::onBind, R.layout.item_me);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new MyItemDecoration(userView.getResources().getDimensionPixelOffset(R.dimen.dp10)));

        choiceDialog = new DoubleSelectionDialog(container.getContext(), container, appInfo.windowWidth, "现在登录", "下次再说", () -> {
            toLogin();
            return null;
        }, () -> null, "需要登录", 1);
        tipsDialog = new TipsDialog(container.getContext(), container, appInfo.windowWidth, () -> null, "暂无错题");

        userView.findViewById(R.id.customer_service).setOnClickListener(v -> {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789&version=1"));
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(v.getContext(), "需要安装QQ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void openPage(BaseFragment nextFrame, int anim, BaseFragment.NotifyObserver notifyObserver) {
    }

    public void startActivity(Intent intent) {
    }

    public void refreshData() {
    }

    public void toHomePage() {
    }

    public void showToast(String message) {
    }

    public void toFavoritesExam() {
    }

    public void toLogin() {
    }

    public void toWrongExam() {
    }

    /**
     * Adds a top margin above rows 0, 3, 6 and so on, so every third row starts a new group. Views
     * with NO_POSITION, such as rows being removed, get no offset.
     */
    private static class MyItemDecoration extends RecyclerView.ItemDecoration {
        private final int margin;

        MyItemDecoration(int margin) {
            this.margin = margin;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) return;
            if (position % 3 == 0) {
                outRect.top = margin;
            }
        }
    }

    /**
     * One menu row; mark is mutable because the subject-switch callback rewrites it after a new
     * subject is picked.
     */
    private static class RecyclerListModel {
        int iconRes;
        String title, mark;
        View.OnClickListener onClickListener;

        RecyclerListModel(int iconRes, String title, String mark, View.OnClickListener onClickListener) {
            this.iconRes = iconRes;
            this.title = title;
            this.mark = mark;
            this.onClickListener = onClickListener;
        }
    }

    /**
     * Gson fills rownum by field name from the rank reply.
     */
    private static class OnlineRankStruct {
        private int rownum;
    }

    /**
     * Gson maps the countdown reply by field name; getRemainingDays reads countdown and newDate.
     */
    private static class ServerUserInfo {
        String countdown, countdownName, newDate;
    }

    /**
     * Parsed by Gson from the key-point reply, then passed to the next page through the bundle as
     * a Parcelable. The parcel layout is a section count, five fields per section in a fixed
     * order, then subjectCount and wrongMemberStatus. The constructor must read in exactly the
     * order writeToParcel writes. writeToParcel needs meansSectionList to be non-null.
     */
    public static class EmphasisSectionList implements Parcelable {
        public List<EmphasisSection> meansSectionList;
        public int subjectCount, wrongMemberStatus;

        protected EmphasisSectionList(Parcel in) {
            meansSectionList = new ArrayList<>();
            // Counts down from the stored size, reading one section per pass in the order
            // writeToParcel wrote them.
            for (int i = in.readInt(); i > 0; i--) {
                EmphasisSection item = new EmphasisSection();
                item.id = in.readInt();
                item.section_name = in.readString();
                item.sectionCount = in.readInt();
                item.pos = in.readInt();
                item.record_id = in.readInt();
                meansSectionList.add(item);
            }
            subjectCount = in.readInt();
            wrongMemberStatus = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(meansSectionList.size());
            for (EmphasisSection item : meansSectionList) {
                dest.writeInt(item.id);
                dest.writeString(item.section_name);
                dest.writeInt(item.sectionCount);
                dest.writeInt(item.pos);
                dest.writeInt(item.record_id);
            }
            dest.writeInt(subjectCount);
            dest.writeInt(wrongMemberStatus);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<EmphasisSectionList> CREATOR = new Parcelable.Creator<EmphasisSectionList>() {
            @Override
            public EmphasisSectionList createFromParcel(Parcel in) {
                return new EmphasisSectionList(in);
            }

            @Override
            public EmphasisSectionList[] newArray(int size) {
                return new EmphasisSectionList[size];
            }
        };
    }

    /**
     * Gson uses the implicit no-arg constructor, so when a key is missing from the JSON, pos keeps
     * 1 and record_id keeps -1.
     */
    public static class EmphasisSection {
        public int id;
        public String section_name;
        public int sectionCount;
        public int pos = 1;
        public int record_id = -1;
    }
}
