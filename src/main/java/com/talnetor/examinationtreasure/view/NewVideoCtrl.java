/*
 * Builds a view, hidden at first, holding a banner and a list of video courses for the user's
 * subject. initWidget finds the banner and sets up the RecyclerView with an ItemAdapter bound
 * through onBind plus a divider decoration. initData then fetches JSON off the main thread, parses
 * it with Gson and stores the server time in newDate. It posts the banner and list to the main
 * thread, which needs initWidget to have run first. Tapping a row either calls toLogin or builds a
 * VideoFragment.VideoModel with prices and the seconds left before the item's price date, then
 * hands it to openPage.
 */
package com.talnetor.examinationtreasure.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Http;
import com.talnetor.libbielibrary.BaseFragment;
import com.talnetor.libbielibrary.ItemAdapter;
import com.talnetor.libbielibrary.TipsDialog;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NewVideoCtrl {
    private View view;
    private Model.UserInfo userInfo;
    private Model.AppInfo appInfo;
    private int itemImageDimension;
    private ItemAdapter<NewVideoListMenuModel> adapter;
    private TipsDialog tipsDialog;
    private ImageView bannerImage;
    private String newDate;

    NewVideoCtrl(ViewGroup providedViewGroup, Model.UserInfo userInfo, Model.AppInfo appInfo) {
        this.view = LayoutInflater.from(providedViewGroup.getContext()).inflate(
                R.layout.new_video_view, providedViewGroup, false
        );
        this.userInfo = userInfo;
        this.appInfo = appInfo;
        // Inflated without attaching to the parent; the owner must add it and make it visible.
        view.setVisibility(View.GONE);
        // Icons are square at about a quarter of the window width: 1080 * 0.2533 gives 273 pixels.
        itemImageDimension = (int) (appInfo.windowWidth * .2533f);
    }

    private void onBind(ItemAdapter.ViewHolder holder, NewVideoListMenuModel data, int index) {
        final ImageView icon = holder.findView(R.id.icon);
        TextView title = holder.findView(R.id.title);
        TextView subtitle = holder.findView(R.id.subtitle);
        {
            ViewGroup.LayoutParams layoutParams = icon.getLayoutParams();
            layoutParams.width =
                    layoutParams.height = itemImageDimension;
            icon.setLayoutParams(layoutParams);
            // a recycled row takes only the image of the item it shows now
            icon.setTag(data);
            // Each bind starts its own background download of data.img. A failed download shows
            // the image_loading drawable instead.
            MyApplication.runInBackground(() -> {
                try {
                    URL url = new URL(data.img);
                    Bitmap bitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                    MyApplication.postToMainThread(() -> {
                        if (icon.getTag() == data) icon.setImageBitmap(bitmap);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    MyApplication.postToMainThread(() -> {
                        if (icon.getTag() == data) icon.setImageResource(R.drawable.image_loading);
                    });
                }
            });
        }
        {
            // The leading "-" is a placeholder character that the span below draws as the TV icon,
            // so only the name shows as text.
            SpannableString spannableString = new SpannableString("-" + data.name);
            Drawable d = ContextCompat.getDrawable(view.getContext(), R.drawable.icon_tv);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            CenterAlignImageSpan span = new CenterAlignImageSpan(d, ImageSpan.ALIGN_BASELINE);
            spannableString.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            title.setText(spannableString);
        }
        {
            SpannableString spannableString = new SpannableString("-" + data.classHour);
            Drawable d = ContextCompat.getDrawable(view.getContext(), R.drawable.icon_clock);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // CenterAlignImageSpan.draw does not read the alignment, so both icons end up centred
            // on the text.
            CenterAlignImageSpan span = new CenterAlignImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            spannableString.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            subtitle.setText(spannableString);
        }
        holder.itemView.setOnClickListener(v -> {
            // Logged-out users go to toLogin and no page opens.
            if (!userInfo.isLogin) {
                toLogin();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("key_app_info", appInfo);
            bundle.putParcelable("key_user", userInfo);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long now = 0, expire = 0;
            try {
                // Any parse failure leaves remainingSeconds at 0. If newDate fails, both times
                // stay 0. If moneyDate fails, the difference is negative.
                now = format.parse(newDate).getTime();
                expire = format.parse(data.moneyDate).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            long diff = expire - now;
            int remainingSeconds = 0;
            if (diff > 0)
                remainingSeconds = (int) (diff / 1000);
            // Price to pay is money minus couponMoney. With zMoney 199, money 99 and couponMoney
            // 20, the price is 79, the event text shows a 120 discount and the plain text shows
            // 100.
            bundle.putParcelable("VideoModel", new VideoFragment.VideoModel(
                    data.subjectId, data.subjectImg, data.contentImg, data.money, data.zMoney, data.money - data.couponMoney,
                    String.format("原价￥%s，活动优惠-%s元", data.zMoney, data.zMoney - data.money + data.couponMoney),
                    String.format("原价￥%s，优惠-%s元", data.zMoney, data.zMoney - data.money),
                    remainingSeconds, data.id, newDate
            ));
            VideoFragment videoFragment = new VideoFragment();
            videoFragment.setArguments(bundle);
            openPage(videoFragment, 22020096);
        });
    }

    public View getView() {
        return view;
    }

    public void initData() {
        MyApplication.runInBackground(() -> {
            // Only a null response is checked here; parse errors are caught and printed below.
            String json = Http.getJson(String.format("{\"userId\":\"%s\", \"subjectId\":%s}", userInfo.userId, userInfo.subjectId), "143");
            if (json == null) return;
            try {
                final NewVideoListModel model = new Gson().fromJson(json, NewVideoListModel.class);
                // newDate is stored even when the list is empty and nothing else changes.
                newDate = model.newDate;
                if (model.SubejctVideoMenuList == null || model.SubejctVideoMenuList.isEmpty()) return;
                MyApplication.postToMainThread(() -> {
                    // The banner always uses the first item's titleImg.
                    Glide.with(bannerImage).load(model.SubejctVideoMenuList.get(0).titleImg)
                            .into(bannerImage);
                    // The adapter list is replaced as a whole, then the RecyclerView is redrawn.
                    adapter.items.clear();
                    adapter.items.addAll(model.SubejctVideoMenuList);
                    adapter.notifyDataSetChanged();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void initWidget() {
        bannerImage = view.findViewById(R.id.banner);

        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setHasFixedSize(true);
        adapter = new ItemAdapter<>(new ArrayList<>(), this::onBind, R.layout.new_video_item);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividingItemDecoration(view.getResources().getDimension(R.dimen.dp15)));

    }

    public void notifySpec(int val) {
    }

    public void openPage(BaseFragment fragment, int type) {
    }

    public void toLogin() {
    }

    private static class CenterAlignImageSpan extends ImageSpan {
        public CenterAlignImageSpan(@NonNull Drawable d, int verticalAlignment) {
            super(d, verticalAlignment);
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            Drawable drawable = getDrawable();
            canvas.save();

            Paint.FontMetrics fm = paint.getFontMetrics();
            float fontHeight = fm.descent - fm.ascent;
            // Places the icon's centre midway between ascent and descent around baseline y. For
            // example, y 100, ascent -30, descent 10 and an icon 24 pixels tall give a centre of
            // 90 and a top of 78.
            float centerY = y + fm.descent - fontHeight / 2;
            float transY = centerY - (drawable.getBounds().bottom) / 2f;
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }

    private static class DividingItemDecoration extends RecyclerView.ItemDecoration {
        private float padding;
        private Paint paint;

        DividingItemDecoration(float padding) {
            this.padding = padding;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.parseColor("#DFDFDF"));
        }

        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            final int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = parent.getChildAt(i);
                // Draws a line under each visible child, the last one included, inset by padding
                // at both ends. A 1080-pixel row with padding 45 gets a line from 45 to 1035.
                c.drawLine(padding, child.getBottom(), child.getMeasuredWidth() - padding, child.getBottom(), paint);
            }
        }
    }

    /**
     * Gson fills these fields by their exact names, so renaming one changes the JSON key it reads.
     */
    private static class NewVideoListModel {
        List<NewVideoListMenuModel> SubejctVideoMenuList;
        String newDate;
    }

    private static class NewVideoListMenuModel {
        int id;
        float money;
        float zMoney;
        int subjectId;
        int couponMoney;
        String name;
        String classHour;
        /**
         * Parsed with the pattern yyyy-MM-dd HH:mm:ss, like newDate.
         */
        String moneyDate;

        /**
         * 列表展示
         */
        String img;

        /**
         * 置顶提示
         */
        String titleImg;

        /**
         * 单个展示
         */
        String subjectImg;
        String contentImg;
    }
}
