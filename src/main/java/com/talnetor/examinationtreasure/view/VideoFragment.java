/*
 * Plays a course's video lessons inside a collapsing app bar and sells access to users who lack
 * it. initArgs supplies the user, app and VideoModel. initWidget wires the views, the speed and
 * quality menus and a two-page pager. initData fetches the membership check, the lesson list and
 * the purchase status on a background thread, then posts one runnable back to the main thread. Row
 * taps in onBind either offer payment or call switchVideo, which feeds a ProgressiveMediaSource
 * into a SimpleExoPlayer whose listener drives the loading, failure and playing overlays; the
 * player is released on hide and destroy with its position parked in the PlayerView tag, and
 * rebuilt in onStart or on show.
 */
package com.talnetor.examinationtreasure.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.base.VideoLocalModel;
import com.talnetor.examinationtreasure.base.VideosMenuModel;
import com.talnetor.examinationtreasure.base.VideosModel;
import com.talnetor.examinationtreasure.base.VideosTagsModel;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Http;
import com.talnetor.examinationtreasure.tools.HttpUtil;
import com.talnetor.libbielibrary.DoubleSelectionDialog;
import com.talnetor.libbielibrary.ItemAdapter;
import com.talnetor.libbielibrary.LoadingDialog;
import com.talnetor.libbielibrary.TipsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class VideoFragment extends PaymentFragment {

    /**
     * Read from the arguments bundle; its userId and subjectId go into every request, and its
     * subjectId decides in onBind whether a row may play at all.
     */
    private Model.UserInfo userInfo;
    /**
     * Its window width and height drive the fullscreen geometry, the details image scaling and the
     * width of every dialog.
     */
    private Model.AppInfo appInfo;
    VideoModel model;
    private TextView emptyList;
    private PlayerView playerView;
    private ImageView exoFullIcon, expectImage;
    private View loadingProgress, loadingFailed, playerViewParent;
    private View footerParent;
    private TextView priceView, originPriceView, exoSpeed, exoSrc;
    /**
     * Set by the first switchVideo call; until then the fullscreen button does nothing.
     */
    private boolean videoPrepared;
    private RecyclerView recyclerView;
    private ItemAdapter<VideoLocalModel> adapter;
    /**
     * Adapter position of the row last chosen for playback, or -1 when none; used to clear that
     * row's playing mark and to reload its video when the player is rebuilt.
     */
    private int beforePlayingIndex = -1;
    TextView countdownView;
    private LinearLayout exoSpeedParent;
    /**
     * Amount passed to onPay; setPriceView sets it from the purchase status.
     */
    private float buyPrice;
    private View exoSpeedMenuMask;
    private boolean isFullscreen, speedMenuDisplaying;
    private Toolbar toolbar;
    private View bottomParent;
    /**
     * videoFlag is written by checkPermission on a background thread and read by click handlers on
     * the main thread. playerViewDefHeight is captured in initWidget, while the parent's margin
     * and height are saved on entering fullscreen and restored on leaving.
     */
    private int playerViewDefHeight, playerViewParentTopMargin, playerViewParentHeight, videoFlag;
    /**
     * Set when a release is requested while a video is still loading and no player exists; the
     * next READY state then releases instead of showing playback.
     */
    private boolean releaseFailed;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AppBarLayout appBarLayout;
    private SimpleExoPlayer player;
    private ProgressiveMediaSource.Factory progressiveMediaSourceFactory;
    /**
     * Playback position captured by changeSrc so the READY callback can seek the new source back
     * to it.
     */
    private long beforePosition;

    /**
     * Runs off the main thread (initData and the retry dialog call it through runInBackground)
     * because the request blocks; its only UI change is posted to the main thread.
     */
    @SuppressLint("SimpleDateFormat")
    final void checkPermission() {
        Gson gson = new Gson();
        String json = Http.getJson(String.format("{\"subjectId\": %s, \"userId\": %s, \"videoId\": %s}",
                userInfo.subjectId, userInfo.userId, model.videoId), "144");
        // videoFlag: 0 = lookup failed, 1 = no usable membership, 2 = membership covers this video
        try {
            // Any failure here, such as an unparsable response, a null date or a date that does
            // not match the pattern, lands in the catch and sets videoFlag to 0.
            ServerModel userVideoMember = gson.fromJson(json, ServerModel.class);

            if (null == userVideoMember.userVideoMember || userVideoMember.userVideoMember.isEmpty())
                videoFlag = 1;
            else {
                String member_date = userVideoMember.userVideoMember.get(0).member_date;
                SimpleDateFormat tempSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long timeMember = tempSDF.parse(member_date).getTime();
                long timeModel = tempSDF.parse(model.newDate).getTime();
                // Both strings use the same pattern; a video whose newDate is strictly earlier
                // than member_date gets 2, an equal or later one gets 1. Only the first membership
                // entry is compared.
                videoFlag = timeModel < timeMember ? 2 : 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            videoFlag = 0;
        } finally {
            // The footer holding the price and pay button is shown for flags 0 and 1, including
            // after a failed lookup, and left untouched for 2.
            if (2 != videoFlag)
                MyApplication.postToMainThread(() -> footerParent.setVisibility(View.VISIBLE));
        }
    }

    /**
     * Slides the menu right by its own measured width over 350 ms, the reverse of
     * displaySpeedMenu, and hides the mask that catches taps outside it.
     */
    private void dismissSpeedMenu() {
        int width = exoSpeedParent.getMeasuredWidth();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(exoSpeedParent, "translationX", 0f, width);
        objectAnimator.setDuration(350);
        objectAnimator.start();
        exoSpeedMenuMask.setVisibility(View.GONE);
        speedMenuDisplaying = false;
    }

    /**
     * One container serves both menus, so its rows are swapped on each call: the speed rows when
     * isSpeed is true, the quality rows otherwise. The controller is hidden so it does not sit
     * over the sliding menu.
     */
    private void displaySpeedMenu(boolean isSpeed) {
        if (exoSpeedParent.getChildCount() != 0)
            exoSpeedParent.removeAllViews();
        if (isSpeed) {
            for (TextView t : speedTextViews) exoSpeedParent.addView(t);
        } else {
            for (TextView t : srcTextViews) exoSpeedParent.addView(t);
        }

        playerView.hideController();
        int width = exoSpeedParent.getMeasuredWidth();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(exoSpeedParent, "translationX", width, 0f);
        objectAnimator.setDuration(350);
        objectAnimator.start();
        exoSpeedMenuMask.setVisibility(View.VISIBLE);
        speedMenuDisplaying = true;
    }

    /**
     * Tag rows get view type 0 and video rows 1; ItemAdapter receives this as its type function
     * next to the two row layouts in initWidget.
     */
    private int getTyped(VideoLocalModel model) {
        return model.isTag() ? 0 : 1;
    }

    /**
     * Flattens the server tree into one list of header rows, each followed by its video rows,
     * which is the shape the adapter and TagItemDecoration index into. The capacity of four times
     * the tag count is only an initial size.
     */
    private List<VideoLocalModel> initListData(List<VideosTagsModel> list) {
        List<VideoLocalModel> result = new ArrayList<>(list.size() << 2);

        for (VideosTagsModel vtm : list) {
            String subjectName = vtm.getSubject_name(), videoUrl = vtm.getVideo_url();
            List<VideosMenuModel> menus = vtm.getSubjectVideoParentList();
            // A tag with an empty name is dropped together with all of its menus.
            if (TextUtils.isEmpty(subjectName)) continue;
            // The last argument marks a tag without child videos; onBind makes only such tags
            // clickable and shows their play icon.
            VideoLocalModel tagVideoLocalModel = new VideoLocalModel(true,
                    subjectName, "", videoUrl, null,
                    menus == null || menus.isEmpty());
            result.add(tagVideoLocalModel);

            if (menus == null) continue;
            String big, longV, video, title, videoSD, menuName;
            for (VideosMenuModel m : menus) {
                menuName = m.getSubject_name();
                video = m.getVideo_url();
                videoSD = m.getSd_video_url();
                big = m.getVideo_big();
                longV = m.getVideo_long();
                // Turns newlines into spaces, trims both fields and joins them with four tabs; big
                // "Unit 1\nBasics" and long "12:30" give "Unit 1 Basics", four tabs, then "12:30".
                // A null field becomes empty.
                title = String.format("%s\t\t\t\t%s",
                        big == null ? "" : big.replace('\n', ' ').trim(),
                        longV == null ? "" : longV.replace('\n', ' ').trim());
                VideoLocalModel menu = new VideoLocalModel(false, menuName, title, video, videoSD, true, m.getPlayStatus());
                result.add(menu);
            }
        }

        return result;
    }

    /**
     * Builds a new player and data source factory and attaches a new listener on every call, so
     * callers check player or the factory for null first. It returns early before the root view
     * exists.
     */
    private void initializePlayer() {
        if (null == mRoot) return;
        player = new SimpleExoPlayer.Builder(mRoot.getContext()).setTrackSelector(new DefaultTrackSelector()).build();

        playerView.setPlayer(player);

        DefaultHttpDataSourceFactory dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(mRoot.getContext(),
                "examination-exo-player"));
        progressiveMediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        // When a row was playing before a release, its HD URL is prepared and started again; the
        // saved position is applied later in onTimelineChanged.
        if (-1 != beforePlayingIndex && !adapter.items.isEmpty()) {
            String videoUrl = adapter.items.get(beforePlayingIndex).getVideoUrlHD();
            ProgressiveMediaSource mediaSource = progressiveMediaSourceFactory.createMediaSource(
                    Uri.parse(videoUrl));
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
        }
        player.addListener(new Player.EventListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Only the spinner changes here; the cover and failure overlays are reset by
                // startPlay, stopPlay and videoLoadingFailed.
                if (isLoading)
                    videoLoading();
                else
                    loadingProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                videoLoadingFailed();
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    // At the end of playback the cover image returns and the app bar may collapse
                    // again.
                    case Player.STATE_ENDED: {
                        stopPlay();
                    }
                    break;
                    case Player.STATE_READY: {
                        // Clearing this makes releasePlayerControl stop deferring a release into
                        // releaseFailed.
                        isLoadingVideo = false;
                        // A release requested during loading is carried out now, and the flag is
                        // consumed so that later READY states behave normally.
                        if (!releaseFailed)
                            startPlay();
                        else {
                            releasePlayerControl();
                            releaseFailed = false;
                        }
                        // After a quality switch the new source starts at 0, so it seeks to the
                        // position captured in changeSrc; the flag is cleared first so the READY
                        // state caused by that seek does not repeat it.
                        if (isChangeSource) {
                            isChangeSource = false;
                            player.seekTo(beforePosition);
                        }
                    }
                    break;
                }

                // While the player wants to play, the app bar is pinned; when paused or stopped it
                // may collapse.
                setCollapsible(!playWhenReady);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
                // The duration is positive only once a source of known length is loaded. Then, if
                // a row is selected, playback jumps to the position releasePlayerControl stored in
                // the PlayerView tag, or to 0 when the tag is null or not a Long.
                long position = player.getDuration();
                if (position > 0) {
                    if (-1 != beforePlayingIndex) {
                        long currentPlayerViewPosition = 0;
                        try {
                            currentPlayerViewPosition = (Long) playerView.getTag();
                        } catch (Exception ignored) {
                        }
                        player.seekTo(currentPlayerViewPosition);
                    }
                }
            }
        });
    }

    @SuppressWarnings("all")
    private void logcat(String data) {
        String logTag = "LOGCAT";
        if (data.length() > 2000) {
            Log.d(logTag, data.substring(0, 2000));
            logcat(data.substring(2000));
        } else Log.d(logTag, data);
    }

    /**
     * Saves the current position in the PlayerView tag before releasing, so initializePlayer and
     * onTimelineChanged can resume there; player is nulled so that onStart and changeSrc know to
     * rebuild it.
     */
    private void releasePlayerControl() {
        if (null != player && null != playerView) {
            playerView.setTag(player.getCurrentPosition());
            playerView.setPlayer(null);
            player.release();
            player = null;
        } else if (isLoadingVideo) releaseFailed = true;
    }

    /**
     * The collapsing layout scrolls away only when scroll flags are set; flags of 0 keep the
     * player fully visible.
     */
    private void setCollapsible(boolean collapsible) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
        int flags;
        if (collapsible)
            flags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP;
        else flags = 0;
        params.setScrollFlags(flags);
    }

    /**
     * A videoStatus of 0 shows the regular price and the normal introduction; any other value
     * shows the discount price, and only 1 uses the other introduction text.
     */
    final void setPriceView(int videoStatus) {
        float priceNum = videoStatus == 0 ? model.mPrice : model.discountPrice;
        // For 99.5 the text is "￥99.5"; only the first character, the currency sign, gets the 18dp
        // size.
        String price = "￥" + priceNum;
        SpannableString spannableString = new SpannableString(price);
        spannableString.setSpan(new AbsoluteSizeSpan(18, true),
                0, 1, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        priceView.setText(spannableString);

        // The strikethrough starts at index 2 and covers the printed original price plus one
        // character, so the introduction must hold that price from index 2. For originalPrice
        // 199.0, "199.0" has length 5, len is 6 and the span covers indexes 2 to 8; a text shorter
        // than len + 2 makes setSpan throw.
        int len = ("" + model.originalPrice).length() + 1;
        spannableString = new SpannableString(videoStatus == 1 ?
                model.introduction : model.normalIntroduction);
        spannableString.setSpan(new StrikethroughSpan(),
                2, len + 2, SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        originPriceView.setText(spannableString);

        buyPrice = priceNum;
    }

    /**
     * Clears every overlay and forces the app bar open and pinned so the player stays in view.
     */
    private void startPlay() {
        expectImage.setVisibility(View.INVISIBLE);
        loadingProgress.setVisibility(View.INVISIBLE);
        loadingFailed.setVisibility(View.INVISIBLE);
        appBarLayout.setExpanded(true);
        setCollapsible(false);
    }

    /**
     * Shows the cover image again and allows collapsing.
     */
    private void stopPlay() {
        expectImage.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.INVISIBLE);
        loadingFailed.setVisibility(View.INVISIBLE);
        setCollapsible(true);
    }

    /**
     * The row whose two URLs the quality menu switches between; null until the first switchVideo.
     */
    private VideoLocalModel currentPlayingVideo;

    /**
     * isLoadingVideo lasts from switchVideo to the first READY state; isChangeSource lasts from
     * changeSrc to the READY state that restores the position.
     */
    private boolean isLoadingVideo, isChangeSource;

    /**
     * Starts with the SD URL, matching the quality menu's default selection at index 1, and
     * cancels any pending position restore from an earlier quality switch. The player is created
     * here on first use.
     */
    private void switchVideo(VideoLocalModel item) {
        if (!videoPrepared) videoPrepared = true;

        isLoadingVideo = true;
        isChangeSource = false;
        beforePosition = 0L;

        item.setPlaying(true);
        String videoUrl = item.getVideoUrlSD();
        if (null == progressiveMediaSourceFactory)
            initializePlayer();

        ProgressiveMediaSource mediaSource = progressiveMediaSourceFactory.createMediaSource(
                Uri.parse(videoUrl));
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        currentPlayingVideo = item;
    }

    /**
     * Shows landscape by rotating the PlayerView 90 degrees rather than changing the screen
     * orientation. Entering saves the parent's top margin and height before overwriting them and
     * leaving restores them, so the two branches must alternate, which isFullscreen enforces.
     */
    private void toggleFullscreen() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) playerView.getLayoutParams();

        if (isFullscreen) {
            toolbar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            exoFullIcon.setImageResource(R.drawable.ic_fullscreen_expand);

            exoSpeed.setVisibility(View.GONE);
            exoSrc.setVisibility(View.GONE);

            layoutParams.height = playerViewDefHeight;
            layoutParams.width = appInfo.windowWidth;
            playerView.setLayoutParams(layoutParams);

            ObjectAnimator objectAnimator = ObjectAnimator
                    .ofFloat(playerView, "rotation", 90f, 0f);
            playerView.setPivotX(appInfo.windowWidth >> 1);
            playerView.setPivotY(appInfo.windowWidth >> 1);
            objectAnimator.setDuration(250);
            objectAnimator.start();

            CollapsingToolbarLayout.LayoutParams toolbarLayoutParams = (CollapsingToolbarLayout.LayoutParams) playerViewParent.getLayoutParams();
            toolbarLayoutParams.topMargin = playerViewParentTopMargin;
            toolbarLayoutParams.height = playerViewParentHeight;
            playerViewParent.setLayoutParams(toolbarLayoutParams);
            bottomParent.setVisibility(View.VISIBLE);
            // The footer is touched only when videoFlag is not 2, the same rule checkPermission
            // follows.
            if (2 != videoFlag) footerParent.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            exoFullIcon.setImageResource(R.drawable.ic_fullscreen_skrink);

            exoSpeed.setVisibility(View.VISIBLE);
            exoSrc.setVisibility(View.VISIBLE);

            // Width and height are swapped so the rotated view fills the screen: in a 1080 by 2340
            // window the view becomes 2340 wide and 1080 tall, and turning it 90 degrees clockwise
            // about (540, 540) maps its corners onto x 0 to 1080 and y 0 to 2340.
            layoutParams.height = appInfo.windowWidth;
            layoutParams.width = appInfo.windowHeight;
            playerView.setLayoutParams(layoutParams);

            ObjectAnimator objectAnimator = ObjectAnimator
                    .ofFloat(playerView, "rotation", 0f, 90f);
            playerView.setPivotX(appInfo.windowWidth >> 1);
            playerView.setPivotY(appInfo.windowWidth >> 1);
            objectAnimator.setDuration(250);
            objectAnimator.start();

            CollapsingToolbarLayout.LayoutParams toolbarLayoutParams = (CollapsingToolbarLayout.LayoutParams) playerViewParent.getLayoutParams();
            playerViewParentTopMargin = toolbarLayoutParams.topMargin;
            toolbarLayoutParams.topMargin = 0;
            playerViewParentHeight = toolbarLayoutParams.height;
            toolbarLayoutParams.height = appInfo.windowHeight;
            playerViewParent.setLayoutParams(toolbarLayoutParams);

            bottomParent.setVisibility(View.GONE);
            if (2 != videoFlag) footerParent.setVisibility(View.GONE);
        }
        isFullscreen = !isFullscreen;
    }

    private void videoLoading() {
        expectImage.setVisibility(View.INVISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        loadingFailed.setVisibility(View.INVISIBLE);
    }

    private void videoLoadingFailed() {
        expectImage.setVisibility(View.INVISIBLE);
        loadingProgress.setVisibility(View.INVISIBLE);
        loadingFailed.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the three parcelables by key; a key that is absent leaves its field null.
     */
    @Override
    protected void initArgs(@NonNull Bundle bundle) {
        userInfo = bundle.getParcelable("key_user");
        appInfo = bundle.getParcelable("key_app_info");
        model = bundle.getParcelable("VideoModel");
    }

    /**
     * Shows a loading dialog, then does all network work on a background thread; every path ends
     * by posting one runnable that dismisses the dialog. Tapping the empty-list view calls it
     * again as a retry.
     */
    @Override
    public void initData() {
        LoadingDialog loading = new LoadingDialog(mRoot.getContext(), (ViewGroup) mRoot, appInfo.windowWidth, "请稍等");
        loading.show();

        if (!TextUtils.isEmpty(model.subjectImg))
            Glide.with(expectImage).load(model.subjectImg).into(expectImage);

        MyApplication.runInBackground(() -> {
            Gson gson = new Gson();
            // Membership is checked before the list is posted, so videoFlag already holds its
            // result when rows become tappable.
            checkPermission();
            String json = HttpUtil.getJson("{\"subjectId\":" + model.requestSubjectId + ", \"userId\":\""
                    + userInfo.userId + "\", \"videoMenuId\": \"" + model.videoId + "\"}", "android/133");
            VideosModel tempModel = null;
            try {
                tempModel = gson.fromJson(json, VideosModel.class);
            } catch (Exception ignored) {
            }

            Runnable runnable;

            // An empty or unparsable response and an empty list both show the failure overlay and
            // the tappable empty view.
            if (TextUtils.isEmpty(json) || tempModel == null) {
                runnable = () -> {
                    videoLoadingFailed();
                    emptyList.setVisibility(View.VISIBLE);
                    loading.dismiss();
                };
            } else {
                List<VideosTagsModel> lists = tempModel.getSubjectVideoList();
                if (lists == null || lists.isEmpty()) {
                    runnable = () -> {
                        videoLoadingFailed();
                        emptyList.setVisibility(View.VISIBLE);
                        loading.dismiss();
                    };
                } else {
                    List<VideoLocalModel> localModelList = initListData(lists);
                    // Purchase status is fetched only when a list exists; a missing or empty
                    // userVideoStatus counts as 0.
                    json = Http.getJson(String.format("{\"userId\": %s, \"videoId\": %s}",
                            userInfo.userId, model.videoId), "148");
                    Map<String, String> cont = gson.fromJson(json, new TypeToken<Map<String, String>>() {
                    }.getType());
                    String status = cont == null ? null : cont.get("userVideoStatus");
                    int flag = !TextUtils.isEmpty(status) ? Integer.parseInt(status) : 0;
                    runnable = () -> {
                        loading.dismiss();
                        emptyList.setVisibility(View.GONE);
                        // The list is cleared and refilled in place because TagItemDecoration
                        // holds the same list object.
                        adapter.items.clear();
                        adapter.items.addAll(localModelList);
                        adapter.notifyDataSetChanged();

                        setPriceView(flag);

                        // Status 1 starts a countdown task right away on a one-second period, with
                        // 86400 as its argument; any other status hides the countdown view.
                        if (flag == 1) {
                            timer = new Timer();
                            timer.schedule(countdownTask = new DiscountCountdownTask(this, 86400), 0L, 1000L);
                        } else {
                            countdownView.setVisibility(View.GONE);
                        }
                    };
                }
            }
            MyApplication.postToMainThread(runnable);
        });
    }

    /**
     * The speed labels and values are parallel arrays, as are srcValue and srcTitle. Index 3
     * (1.0x) and index 1 (540p) are the defaults that selectedSpeedIndex and selectedSrcIndex
     * start at and that initWidget highlights.
     */
    private final String[] speedArray = new String[]{"2.0x", "1.5x", "1.25x", "1.0x", "0.75x", "0.5x"};
    private final float[] speedValue = new float[]{2, 1.5f, 1.25f, 1, 0.75f, 0.5f};
    private final String[] srcValue = new String[]{"1080p", "540p"};
    private final String[] srcTitle = new String[]{"1080p 高清", "540p  标清"};
    private final TextView[] speedTextViews = new TextView[speedArray.length];
    private final TextView[] srcTextViews = new TextView[srcValue.length];

    private int selectedSpeedIndex = 3;
    private int selectedSrcIndex = 1;

    /**
     * Needs a live player; the value is applied unchanged, so 0.5 halves the rate and 2 doubles
     * it.
     */
    private void changeExoSpeed(float speed) {
        PlaybackParameters playbackParameters = new PlaybackParameters(speed);
        player.setPlaybackParameters(playbackParameters);
    }

    /**
     * Restarts the player on another URL for the same row: the position is captured and
     * isChangeSource is set, so the READY listener seeks back once the new source is ready.
     */
    private void changeSrc(String url) {
        if (null == player) initializePlayer();
        isChangeSource = true;
        beforePosition = player.getCurrentPosition();
        player.stop();
        ProgressiveMediaSource mediaSource = progressiveMediaSourceFactory.createMediaSource(
                Uri.parse(url));
        player.prepare(mediaSource);
    }

    /**
     * Builds one menu row; every row starts white and the caller recolours the selected one.
     */
    private TextView buildTextView(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(19);
        textView.setPadding(15, 10, 15, 10);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * Binds views, builds both menus and the two pager pages, and creates the adapter that
     * initData later fills. playerViewDefHeight is read here, before any fullscreen change can
     * alter the layout.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void initWidget(@NotNull View root) {
        enableHardware(root);

        playerView = root.findViewById(R.id._player_view);
        emptyList = root.findViewById(R.id._empty_list);
        toolbar = root.findViewById(R.id._toolbar);
        PlayerControlView controlView = playerView.findViewById(R.id.exo_controller);
        exoFullIcon = controlView.findViewById(R.id.exo_full);
        exoSrc = controlView.findViewById(R.id.exo_src);
        exoSpeed = controlView.findViewById(R.id.exo_speed);
        exoSpeedParent = root.findViewById(R.id.exo_speed_parent);
        exoSpeedMenuMask = root.findViewById(R.id.exo_speed_menu_mask);
        exoSpeedMenuMask.setOnClickListener(v -> dismissSpeedMenu());

        exoSrc.setOnClickListener(v -> displaySpeedMenu(false));
        exoSpeed.setOnClickListener(v -> displaySpeedMenu(true));
        // Posted so the width has been measured; the menu starts slid fully off to the right, and
        // displaySpeedMenu brings it back.
        exoSpeedParent.post(() -> {
            int width = exoSpeedParent.getMeasuredWidth();
            ObjectAnimator
                    .ofFloat(exoSpeedParent, "translationX", 0f, width)
                    .start();
        });

        // Each speed row keeps its index. Tapping the current row does nothing; any other row
        // changes the label, speed and highlight and closes the menu. These rows are also added to
        // the container now, so it has content before its first measurement.
        for (int i = 0, speedArrayLength = speedArray.length; i < speedArrayLength; i++) {
            String it = speedArray[i];
            TextView textView = buildTextView(root.getContext(), it);
            speedTextViews[i] = textView;
            if (i == 3)
                textView.setTextColor(ContextCompat.getColor(root.getContext(), R.color.colorPrimary));
            int finalI = i;
            textView.setOnClickListener(v -> {
                if (selectedSpeedIndex == finalI) return;
                // The 1.0x row puts the fixed default label back on the button instead of its own
                // text.
                String name = finalI == 3 ? "倍速" : it;
                exoSpeed.setText(name);

                changeExoSpeed(speedValue[finalI]);

                TextView previousTextView = speedTextViews[selectedSpeedIndex];
                textView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.colorPrimary));
                previousTextView.setTextColor(Color.WHITE);
                selectedSpeedIndex = finalI;
                dismissSpeedMenu();
            });
            exoSpeedParent.addView(textView);
        }

        // Quality rows are not added to the container here; displaySpeedMenu adds them when the
        // quality button is tapped. A tap is ignored until some row has played.
        for (int i = 0, srcValueLength = srcValue.length; i < srcValueLength; i++) {
            String value = srcValue[i];
            String it = srcTitle[i];
            TextView textView = buildTextView(root.getContext(), it);
            srcTextViews[i] = textView;
            if (i == 1)
                textView.setTextColor(ContextCompat.getColor(root.getContext(), R.color.colorPrimary));
            int finalI = i;
            textView.setOnClickListener(v -> {
                if (finalI == selectedSrcIndex || currentPlayingVideo == null) return;
                exoSrc.setText(value);

                VideoLocalModel videoLocalModel = currentPlayingVideo;
                // Index 0 picks the HD URL and index 1 the SD URL that switchVideo starts with.
                changeSrc(finalI == 0 ? videoLocalModel.getVideoUrlHD() : videoLocalModel.getVideoUrlSD());

                TextView previousTextView = srcTextViews[selectedSrcIndex];
                textView.setTextColor(ContextCompat.getColor(v.getContext(), R.color.colorPrimary));
                previousTextView.setTextColor(Color.WHITE);
                selectedSrcIndex = finalI;
                dismissSpeedMenu();
            });
        }

        expectImage = root.findViewById(R.id._expect_image);
        loadingProgress = root.findViewById(R.id._loading_progress);
        loadingFailed = root.findViewById(R.id._load_failed);

        recyclerView = new RecyclerView(root.getContext());

        ViewPager viewPager = root.findViewById(R.id.view_pager);
        TabLayout tabLayout = root.findViewById(R.id.tab_layout);
        footerParent = root.findViewById(R.id.footer_parent);
        priceView = root.findViewById(R.id.price);
        originPriceView = root.findViewById(R.id.origin_price);
        countdownView = root.findViewById(R.id.remaining_days);
        appBarLayout = root.findViewById(R.id.app_bar);
        collapsingToolbarLayout = root.findViewById(R.id.collapsing);
        bottomParent = root.findViewById(R.id.bottom_parent);
        playerViewParent = root.findViewById(R.id.player_view_parent);

        root.findViewById(R.id.pay_not_btn).setOnClickListener(
                v -> {
                    LoadingDialog loading = new LoadingDialog(v.getContext(),
                            (ViewGroup) root, appInfo.windowWidth, "请稍等");
                    loading.show();
                    // The pay button charges buyPrice as set by setPriceView; the callback
                    // receives the loading dialog so it can close it.
                    onPay(userInfo, new VideoPayCall(this, loading), buyPrice, model.videoId);
                });

        tabLayout.setupWithViewPager(viewPager);

        // On these versions the toolbar is drawn under the status bar, so it grows by the bar's
        // height and pads its content down by the same amount.
        if (appInfo.aboveVersion23) {
            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            layoutParams.height += appInfo.statusBarHeight;
            toolbar.setLayoutParams(layoutParams);
            toolbar.setPadding(0, appInfo.statusBarHeight, 0, 0);
        }

        emptyList.setOnClickListener(v -> initData());

        root.findViewById(R.id.back).setOnClickListener(v -> finishSelf());
        recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext(),
                RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter = new ItemAdapter<>(new ArrayList<>(), this::onBind, this::getTyped,
                new int[]{R.layout.item_video_tag, R.layout.item_video_menu}));
        // The decoration reads adapter.items directly, so the list has to be filled in place, as
        // initData does.
        recyclerView.addItemDecoration(new TagItemDecoration(adapter.items));

        exoFullIcon.setOnClickListener(v -> {
            if (videoPrepared)
                toggleFullscreen();
        });

        // Captured before any fullscreen toggle so that leaving fullscreen can restore this
        // height.
        playerViewDefHeight = playerView.getLayoutParams().height;

        NestedScrollView detailsContainer = new NestedScrollView(root.getContext());
        detailsContainer.setLayoutParams(new ViewPager.LayoutParams());

        ImageView detailsImageView = new ImageView(detailsContainer.getContext());
        detailsImageView.setScaleType(ImageView.ScaleType.FIT_START);

        detailsContainer.addView(detailsImageView);
        RequestBuilder<Drawable> builder = Glide.with(detailsImageView).load(model.mContentImg);

        builder.listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                int h = resource.getIntrinsicHeight(), w = resource.getIntrinsicWidth();
                // Scales the image height to the window width so FIT_START shows it full width
                // without cropping; a 750 by 3000 image in a 1080-wide window gives a ratio of
                // 1.44 and a height of 4320. Returning false lets Glide still set the drawable.
                float ratio = 1f * appInfo.windowWidth / w;
                ViewGroup.LayoutParams layoutParams = detailsImageView.getLayoutParams();
                layoutParams.height = (int) (ratio * h);
                detailsImageView.setLayoutParams(layoutParams);
                return false;
            }
        });

        builder.into(detailsImageView);

        // Page 0 is the lesson list and page 1 the scrolling details image, in the same order as
        // MyPagerAdapter's titles.
        viewPager.setAdapter(new MyPagerAdapter(new View[]{
                recyclerView,
                detailsContainer
        }));
    }

    @Override
    protected int layoutId() {
        return R.layout.videos_fragment;
    }

    /**
     * Binds one row, sets its click action and resets its colour and icon on every call, since
     * rows are recycled.
     */
    @SuppressLint("RestrictedApi")
    @SuppressWarnings({"ConstantConditions", "unused"})
    public void onBind(ItemAdapter.ViewHolder viewHolder, VideoLocalModel videoLocalModel, int index) {
        TextView textView = viewHolder.findView(R.id._item_title);
        ImageView imageView = viewHolder.findView(R.id._play_icon);
        String value = videoLocalModel.getTitle();
        if (!TextUtils.isEmpty(value))
            textView.setText(value.replace("<br>", "\n"));
        // Only video rows and tags without children react to taps; other tag rows have their
        // listener cleared.
        if ((videoLocalModel.isTag() && videoLocalModel.getDoesNotHaveChildren()) || !videoLocalModel.isTag()) {
            viewHolder.itemView.setOnClickListener(clicked -> {
                // A course for a different subject is refused with a tip dialog.
                if (model.requestSubjectId != userInfo.subjectId) {
                    TipsDialog dialog = new TipsDialog(mRoot.getContext(),
                            (ViewGroup) mRoot, appInfo.windowWidth, () -> null, "");
                    dialog.setTitle("该课程不适合你的备考科目");
                    dialog.setHideCallback(() -> null);
                    dialog.show();
                    return;
                }
                // Copied once so every check below sees one value, even if checkPermission
                // rewrites the field on another thread.
                int videoFlag1 = videoFlag;
                if (videoFlag1 == 0) {
                    TipsDialog dialog = new TipsDialog(mRoot.getContext(),
                            (ViewGroup) mRoot, appInfo.windowWidth, () -> null, "");
                    dialog.setTitle("您的用户信息获取失败\n请您稍后重试");
                    // Closing the failure tip reruns the membership check in the background; the
                    // user has to tap the row again afterwards.
                    dialog.setHideCallback(() -> {
                        MyApplication.runInBackground(this::checkPermission);
                        return null;
                    });
                    dialog.show();
                    return;
                }
                // When videoFlag is not 2, bit 0x2 of underReview is clear and the row's
                // playStatus is not 1, the pay dialog is offered; if any one of these fails, the
                // row plays at once.
                if ((videoFlag1 & 0x2) == 0 && (userInfo.underReview & 0x2) == 0 && videoLocalModel.getPlayStatus() != 1) {
                    if ((videoFlag1 & 0x1) != 0) {
                        DoubleSelectionDialog dialog = new DoubleSelectionDialog(mRoot.getContext(),
                                (ViewGroup) mRoot, appInfo.windowWidth, "", "");
                        dialog.setTitle("开通视频课程服务");
                        dialog.setButtonTexts("立即开通", "下次再说");
                        dialog.setCallbacks(() -> null,
                                () -> {
                                    LoadingDialog loading = new LoadingDialog(clicked.getContext(),
                                            (ViewGroup) mRoot, appInfo.windowWidth, "请稍等");
                                    loading.show();
                                    // This overload passes an extra argument of 2 before the
                                    // price; otherwise the call matches the footer's pay button.
                                    onPay(userInfo, new VideoPayCall(VideoFragment.this, loading), 2, buyPrice, model.videoId);
                                    return null;
                                });
                        dialog.show();
                        return;
                    }
                } else {
                    // The previous row's playing mark is cleared and rebound through the adapter,
                    // while this row's icon is set directly on its holder.
                    if (-1 != beforePlayingIndex) {
                        adapter.items.get(beforePlayingIndex).setPlaying(false);
                        adapter.notifyItemChanged(beforePlayingIndex);
                    }
                    imageView.setImageResource(R.drawable.play_checked);
                    // index is the position at bind time, captured by this listener.
                    beforePlayingIndex = index;
                    switchVideo(videoLocalModel);
                    return;
                }
                if (-1 != beforePlayingIndex) {
                    adapter.items.get(beforePlayingIndex).setPlaying(false);
                    adapter.notifyItemChanged(beforePlayingIndex);
                }
                textView.setTextColor(Color.parseColor("#87CA4A"));
                imageView.setImageResource(R.drawable.play_checked);
                beforePlayingIndex = index;
                switchVideo(videoLocalModel);
            });
        } else {
            viewHolder.itemView.setOnClickListener(null);
        }

        String colorValue;
        if (!videoLocalModel.isTag())
            ((TextView) viewHolder.findView(R.id._subtitle))
                    .setText(videoLocalModel.getSubtitle());
        // Tags without children show the play icon and tags with children hide it; video rows keep
        // theirs visible.
        if (videoLocalModel.isTag() && videoLocalModel.getDoesNotHaveChildren())
            imageView.setVisibility(View.VISIBLE);
        else if (videoLocalModel.isTag()) imageView.setVisibility(View.INVISIBLE);
        if (videoLocalModel.isPlaying()) {
            imageView.setImageResource(R.drawable.play_checked);
            colorValue = "#87CA4A";
        } else {
            imageView.setImageResource(R.drawable.play_normal);
            colorValue = "#333333";
        }
        textView.setTextColor(Color.parseColor(colorValue));
    }

    @Override
    public void onDestroy() {
        // Releases the player after the base class runs, so it does not outlive the fragment.
        super.onDestroy();
        releasePlayerControl();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden)
            releasePlayerControl();
        else {
            initializePlayer();
        }
    }

    /**
     * Shared by initData, which replaces the timer when a countdown starts, and interceptDestroy,
     * which cancels both.
     */
    Timer timer = new Timer();
    TimerTask countdownTask = null;

    @Override
    public boolean interceptDestroy() {
        if (null != countdownTask) {
            countdownTask.cancel();
            countdownTask = null;
        }

        if (null != timer) {
            timer.purge();
            timer.cancel();
            timer = null;
        }

        if (isFullscreen) {
            if (speedMenuDisplaying) dismissSpeedMenu();
            toggleFullscreen();
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null == player)
            initializePlayer();
    }

    // Draws a divider above every item whose preceding entry is not a tag.
    private static class TagItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Holds the same list object as adapter.items, so it always matches the adapter's
         * contents.
         */
        private final List<VideoLocalModel> data;
        private final Paint paint;

        TagItemDecoration(List<VideoLocalModel> data) {
            this.data = data;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#9C9C9C"));
        }

        @Override
        public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childView = parent.getChildAt(i);
                int childAdapterPosition = parent.getChildAdapterPosition(childView);
                // The first row has no row above it to check.
                if (0 == childAdapterPosition) continue;
                childAdapterPosition--;
                if (!data.get(childAdapterPosition).isTag()) {
                    float right = childView.getRight();
                    float y = childView.getTop();
                    // The line runs along the child's top edge, from halfway into its left padding
                    // to its right edge.
                    float x = childView.getLeft() + (childView.getPaddingLeft() >> 1);
                    c.drawLine(x, y, right, y, paint);
                }
            }
        }

    }

    /**
     * Parcelable arguments for the fragment, read in initArgs under the "VideoModel" key. The
     * Parcel constructor must read fields in exactly the order writeToParcel writes them, or
     * values land in the wrong fields.
     */
    public static class VideoModel implements Parcelable {
        private final String subjectImg;
        private final int requestSubjectId;
        private final String mContentImg;
        private final float mPrice;
        private final float originalPrice;
        private final float discountPrice;
        private final String introduction;
        private final String normalIntroduction;
        /**
         * The only field that is not final.
         */
        int remainingSeconds;
        private final int videoId;
        private final String newDate;

        public VideoModel(int requestSubjectId, String subjectImg, String contentImg,
                          float price, float originalPrice, float discountPrice,
                          String introduction, String normalIntroduction, int remainingSeconds,
                          int videoId, String newDate) {
            this.requestSubjectId = requestSubjectId;
            this.subjectImg = subjectImg;
            mContentImg = contentImg;
            mPrice = price;
            this.originalPrice = originalPrice;
            this.discountPrice = discountPrice;
            this.introduction = introduction;
            this.normalIntroduction = normalIntroduction;
            this.remainingSeconds = remainingSeconds;
            this.videoId = videoId;
            this.newDate = newDate;
        }

        protected VideoModel(Parcel in) {
            requestSubjectId = in.readInt();
            subjectImg = in.readString();
            mContentImg = in.readString();
            mPrice = in.readFloat();
            originalPrice = in.readFloat();
            discountPrice = in.readFloat();
            introduction = in.readString();
            normalIntroduction = in.readString();
            remainingSeconds = in.readInt();
            videoId = in.readInt();
            newDate = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(requestSubjectId);
            dest.writeString(subjectImg);
            dest.writeString(mContentImg);
            dest.writeFloat(mPrice);
            dest.writeFloat(originalPrice);
            dest.writeFloat(discountPrice);
            dest.writeString(introduction);
            dest.writeString(normalIntroduction);
            dest.writeInt(remainingSeconds);
            dest.writeInt(videoId);
            dest.writeString(newDate);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<VideoModel> CREATOR = new Creator<VideoModel>() {
            @Override
            public VideoModel createFromParcel(Parcel in) {
                return new VideoModel(in);
            }

            @Override
            public VideoModel[] newArray(int size) {
                return new VideoModel[size];
            }
        };
    }

    /**
     * Serves a fixed set of prebuilt views. instantiateItem adds the same instance back each time,
     * so destroyItem has to remove it before the page can be added again.
     */
    private static class MyPagerAdapter extends PagerAdapter {
        /**
         * Titles by page index; only two are defined, so views may hold at most two pages.
         */
        private final String[] titleArr = new String[]{"课程目录", "课程介绍"};
        private final View[] views;

        MyPagerAdapter(View[] views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object resObject) {
            return view == resObject;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        @Nullable
        public CharSequence getPageTitle(int position) {
            return titleArr[position];
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            container.addView(views[position]);
            return views[position];
        }
    }

    /**
     * Gson target for one membership entry; member_date has to match the yyyy-MM-dd HH:mm:ss
     * pattern that checkPermission parses.
     */
    private static class ServerMenuModel {
        String member_date;
    }

    /**
     * Top-level Gson target for the membership response. Gson fills the list field from the
     * userVideoMember key, and a missing key leaves it null, which checkPermission treats as no
     * membership.
     */
    private static class ServerModel {

        private final List<ServerMenuModel> userVideoMember;

        private ServerModel(List<ServerMenuModel> userVideoMember) {
            this.userVideoMember = userVideoMember;
        }
    }
}
