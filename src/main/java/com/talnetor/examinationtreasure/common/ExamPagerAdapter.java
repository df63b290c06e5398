/*
 * Backs a ViewPager with one page per exam question, each holding the question text, an optional
 * image, one OptionView per option and an explanation area. Answer state lives in each question's
 * flag bits. A tap goes through selectOption, which reports result bits to the OnUpgradeState
 * listener, rewrites the flag, redraws marks through displayExplain and stores a copy in
 * recordModel keyed by titleId. Images are fetched on a background thread and applied on the main
 * thread. getRecord hands out the collected answers, and setShowAnswer and addAll change what
 * later pages show.
 */
package com.talnetor.examinationtreasure.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Group;
import androidx.viewpager.widget.PagerAdapter;

import com.talnetor.examinationtreasure.MyApplication;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.OptionView;
import com.talnetor.examinationtreasure.view.invitation.WebFragment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ExamPagerAdapter extends PagerAdapter {
    /**
     * One bit per option position, stored in a question's flag: index 0 maps to 0x10 and index 3
     * to 0x80, and an option index above 3 has no entry here.
     */
    private final int[] ABCD = {0x10, 0x20, 0x40, 0x80};
    private List<Model.ExamPagerModel> list;
    private boolean showAnswer;
    private String recordId;
    /**
     * Picks how displayExplain draws the explanation: 1 shows the membership hint, 2 the
     * explanation text and image, and any other value the network-not-found string.
     */
    private byte explainDisplayStrategy;
    /**
     * Collects answered questions for getRecord. It is created per adapter with only cacheId set,
     * and addToRecord fills its menu lazily.
     */
    private Model.ExamRecordModel recordModel;
    private LayoutInflater inflater;
    private int windowWidth;
    private OnUpgradeState upgradeState;
    /**
     * When true, an answered question stays answerable so the choice can be changed; when false,
     * the first pick locks the question.
     */
    private boolean isChangeable;

    public ExamPagerAdapter(Model.ExamModel examModel, byte explainDisplayStrategy, int windowWidth, boolean isChangeable) {
        this.list = examModel.dataList;
        this.showAnswer = examModel.showAnswer;
        this.recordId = examModel.recordId;
        this.explainDisplayStrategy = explainDisplayStrategy;
        this.recordModel = new Model.ExamRecordModel();
        this.recordModel.cacheId = examModel.cacheId;
        this.windowWidth = windowWidth;
        this.isChangeable = isChangeable;
    }

    public ExamPagerAdapter(Model.ExamModel examModel, int windowWidth, boolean isChangeable) {
        // Defaults to strategy 2, the full explanation.
        this(examModel, (byte) 2, windowWidth, isChangeable);
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returning POSITION_NONE makes notifyDataSetChanged rebuild every page, so changes to
        // showAnswer or the list reach pages already on screen.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The inflater is created from the first container and reused for later pages.
        if (inflater == null)
            inflater = LayoutInflater.from(container.getContext());
        View view = inflater.inflate(R.layout.exam_pager, container, false);
        TextView question = view.findViewById(R.id.question);
        ImageView questionImage = view.findViewById(R.id.questionImage);
        LinearLayout optionsParent = view.findViewById(R.id.optionsParent);
        Group explainGroup = view.findViewById(R.id.explainGroup);
        TextView explain = view.findViewById(R.id.explain);
        ImageView explainImage = view.findViewById(R.id.explainImage);
        TextView answerOption = view.findViewById(R.id.answerOption);
        Model.ExamPagerModel pagerM = list.get(position);
        question.setText(pagerM.question);
        if (!TextUtils.isEmpty(pagerM.questionImage)) {
            questionImage.setVisibility(View.VISIBLE);
            MyApplication.runInBackground(() -> setupImages(questionImage, pagerM.questionImage));
        } else {
            questionImage.setVisibility(View.GONE);
        }
        // Each option view gets its list position as its index; selectOption reads it back to set
        // the flag bit, and displayExplain uses it to find the view again.
        for (int i = 0; i < pagerM.options.size(); i++) {
            Model.Option option = pagerM.options.get(i);
            OptionView optionView = new OptionView(container.getContext());
            optionView.setData(i, option.title);
            //选择
            optionView.setOnClickListener(v -> selectOption(pagerM, optionView, option, explainGroup, explain, explainImage, v));
            optionsParent.addView(optionView);
        }
        // 0x41 is 'A' in ASCII, so a correctOptionIndex of 2 prints C.
        answerOption.setText(String.format("答案是：%s", (char) (0x41 + pagerM.correctOptionIndex)));
        boolean answered = false, answerable = false;
        if ((pagerM.flag & Tools.IS_ANSWERED) != 0)
            answered = true;
        if ((Tools.IS_ANSWERABLE & pagerM.flag) != 0)
            answerable = true;
        // An answered question shows its explanation unless it is still answerable in a
        // fixed-choice adapter: answered and locked, or answered in a changeable adapter, both
        // show it. An unanswered question starts hidden.
        if (answered && (!answerable || isChangeable))
            displayExplain(pagerM, explainGroup, optionsParent, explain, explainImage);
        else {
            explainGroup.setVisibility(View.GONE);
            optionsParent.setOnTouchListener((v, event) -> false);
        }
        container.addView(view);
        return view;
    }

    private void displayExplain(Model.ExamPagerModel examPagerModel, Group explainGroup, LinearLayout optionsParent, TextView explain, ImageView explainImage) {
        // The selected index is recovered from the flag; below, -1 is treated as no selection when
        // the answer is shown.
        int index = Tools.decodeOption(examPagerModel.flag);
        if (showAnswer) {
            explainGroup.setVisibility(View.VISIBLE);
            switch (explainDisplayStrategy) {
                case 1:
                    String hint = "需要开通会员才能查看解析";
                    // Offsets are counted back from the end of the hint, so with its 12 characters
                    // the clickable span covers indices 2 to 5.
                    int pos1 = hint.length() - 10;
                    int pos2 = hint.length() - 6;
                    SpannableString str = new SpannableString(hint);
                    str.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            WebFragment fragment = new WebFragment();
                        }
                    }, pos1, pos2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    explain.setText(str);
                    explainImage.setVisibility(View.GONE);
                    break;
                case 2:
                    explain.setText(examPagerModel.explain);
                    if (!TextUtils.isEmpty(examPagerModel.explainImage)) {
                        explainImage.setVisibility(View.VISIBLE);
                        MyApplication.runInBackground(() -> setupImages(explainImage, examPagerModel.explainImage));
                    }
                    break;
                default:
                    explain.setText(R.string.networkNotFound);
                    explainImage.setVisibility(View.GONE);
                    break;
            }
            optionsParent.setOnTouchListener((v, event) -> true);
            // In a changeable adapter an earlier pick may still be marked, so every option is
            // reset before the new marks are drawn.
            if (isChangeable) {
                int count = optionsParent.getChildCount();
                for (int i = 0; i < count; i++)
                    ((OptionView) optionsParent.getChildAt(i)).colorReset();
            }
            // A correct pick marks only that option. A wrong pick marks the pick as wrong and the
            // correct option as right; e.g. picking index 1 when 3 is correct marks B wrong and D
            // right.
            if (index == examPagerModel.correctOptionIndex)//选idx = ok
                ((OptionView) optionsParent.getChildAt(index)).setCorrect(1);//正确
            else {//选idx = no + (answer)
                /*不含-1*/
                if (index != -1)
                    ((OptionView) optionsParent.getChildAt(index)).setCorrect(0);//选择——<错误
                ((OptionView) optionsParent.getChildAt(examPagerModel.correctOptionIndex))
                        .setCorrect(1);//正确答案——<正确
            }
        } else {
            //not to show answer——/该面板清除遗留下来的对勾/叉
            if (isChangeable) {
                int count = optionsParent.getChildCount();
                for (int i = 0; i < count; i++)
                    ((OptionView) optionsParent.getChildAt(i)).colorReset();
            }
            // With answers hidden, the pick is only marked as done through setCorrect(-1), with no
            // right or wrong shown.
            explainGroup.setVisibility(View.GONE);
            //仅标识为已做
            ((OptionView) optionsParent.getChildAt(index)).setCorrect(-1);
        }
    }

    public void selectOption(Model.ExamPagerModel examPagerModel, OptionView optionView, Model.Option option, Group explainGroup, TextView explain, ImageView explainImage, View v) {
        /*不能选择则中断*/
        if ((examPagerModel.flag & Tools.IS_ANSWERABLE) == 0) {
            // A question that can no longer be answered drops this option's listener, so further
            // taps on it do nothing.
            optionView.setOnClickListener(null);
            return;
        }
        // The result bits describe the tap for the listener: IS_ANSWERED if the question was
        // answered before, 2 if this option is correct, and 4 if the previous answer was correct.
        // E.g. changing a wrong answer to the right one sends IS_ANSWERED | 2.
        int result = 0;
        if ((examPagerModel.flag & Tools.IS_ANSWERED) != 0)
            result |= Tools.IS_ANSWERED;
        if (option.isCorrect)
            result |= 2;
        if (examPagerModel.isCorrect/*isAnswerCorrect_cache*/)
            result |= 4;
        // setOnUpgradeState must be called before the first tap, since the listener is used
        // without a null check.
        upgradeState.onUpgrade(result);
        //更新已选择
        examPagerModel.flag |= Tools.IS_ANSWERED;
        //设置选选择项
        OptionView view = (OptionView) v;
        int index = view.getIndex();
        //更改已选择选项
        if (!isChangeable)
            examPagerModel.flag &= ~Tools.IS_ANSWERABLE;
        // Clearing the selection bits first keeps exactly one option bit set when a changeable
        // question is answered again.
        examPagerModel.flag &= ~Tools.SELECTION_MASK;
        examPagerModel.flag |= ABCD[index];//If changeable, will override.
        examPagerModel.isCorrect = option.isCorrect;
        // The option's parent is the page's optionsParent, so the redraw works on the same views
        // instantiateItem built.
        displayExplain(examPagerModel, explainGroup, (LinearLayout) view.getParent(), explain, explainImage);
        addToRecord(examPagerModel);
    }

    private void addToRecord(Model.ExamPagerModel examPagerModel) {
        // The first recorded answer creates the menu and stamps the record id.
        if (recordModel.menu == null) {
            recordModel.menu = new SparseArray<>();
            recordModel.recordId = recordId;
        }
        /**
         * 如果未出现过更新全部，如果出现过更新状态
         * */
        Model.ExamRecordMenuModel menuModel = recordModel.menu.get(examPagerModel.titleId);
        // A titleId seen before keeps its ids and only takes the new flag and correctness, so a
        // changed answer overwrites the entry instead of adding a second one.
        if (menuModel == null) {
            menuModel = new Model.ExamRecordMenuModel();
            menuModel.titleId = examPagerModel.titleId;
            menuModel.recordMenuId = examPagerModel.recordMenuId;
            menuModel.errorId = examPagerModel.errorId;
            menuModel.flag = examPagerModel.flag;
            menuModel.isCorrect = examPagerModel.isCorrect;
            recordModel.menu.put(menuModel.titleId, menuModel);
        } else {
            menuModel.flag = examPagerModel.flag;
            menuModel.isCorrect = examPagerModel.isCorrect;
        }
    }

    public Model.ExamRecordModel getRecord() {
        // With no answers recorded, menu stays null but the record still carries the id.
        if (recordModel.menu == null)
            recordModel.recordId = recordId;
        return recordModel;
    }

    public void setOnUpgradeState(OnUpgradeState upgradeState) {
        this.upgradeState = upgradeState;
    }

    public void setShowAnswer(boolean showAnswer) {
        // Affects pages drawn or answered afterwards; pages already on screen change only when
        // they are rebuilt.
        this.showAnswer = showAnswer;
    }

    /**
     * Runs on a background thread; the parameter named questionImage is also given explanation
     * images.
     */
    private void setupImages(ImageView questionImage, String imageName) {
        try {
            URL imageUrl = new URL("http://img.example:8083/adminImg/answer/" + imageName);
            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            InputStream in = connection.getInputStream();
            Bitmap rawBitmap = BitmapFactory.decodeStream(in);
            int height = rawBitmap.getHeight();
            int width = rawBitmap.getWidth();
            int max = Math.max(height, width);
            // Scales the longer side to the window width; e.g. an image 540 wide and 270 tall in a
            // 1080-wide window gets scale 2.0 and a view height of 540.
            float scale = 1.0f * windowWidth / max;
            // View changes must happen on the main thread, so the new height and the scaled bitmap
            // are applied there.
            MyApplication.postToMainThread(() -> {
                ViewGroup.LayoutParams params = questionImage.getLayoutParams();
                params.height = (int) (height * scale);
                questionImage.setLayoutParams(params);
                Matrix m = new Matrix();
                m.postScale(scale, scale);
                Bitmap bitmap = Bitmap.createBitmap(rawBitmap, 0, 0, width, height, m, true);
                questionImage.setImageBitmap(bitmap);
            });
        } catch (Exception e) {
            // Any failure, from a bad name to a network error or an undecodable stream, hides the
            // image view.
            MyApplication.postToMainThread(() -> questionImage.setVisibility(View.GONE));
        }
    }

    public void addAll(List<Model.ExamPagerModel> dataList) {
        // Appends to the same list taken from examModel.dataList, so the caller's list grows too;
        // the pager shows the new pages after notifyDataSetChanged.
        list.addAll(dataList);
    }

    /**
     * Receives the result bits built in selectOption.
     */
    public interface OnUpgradeState {
        void onUpgrade(int result);
    }
}
