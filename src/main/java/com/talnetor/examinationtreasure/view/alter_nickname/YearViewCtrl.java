/*
 * Controls a year page that is inflated from year_page and kept hidden until the caller shows it.
 * initData reads the user's subject grade, then the year rows that have questions for that
 * subject, from the local SQLite database. initWidget links the page's TabLayout to its ViewPager.
 * MyPagerAdapter pages through an array of prebuilt views under three preset titles.
 */
package com.talnetor.examinationtreasure.view.alter_nickname;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.talnetor.examinationtreasure.R;
import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.tools.Tools;

public class YearViewCtrl {

    private View yearView;
    //tab view
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private Model.UserInfo userInfo;

    public YearViewCtrl(ViewGroup parent, Model.UserInfo userInfo) {
        // attachToRoot is false, so the caller must add getView() to a parent itself.
        yearView = LayoutInflater.from(parent.getContext()).inflate(R.layout.year_page, parent, false);
        yearView.setVisibility(View.GONE);
        this.userInfo = userInfo;
    }

    public View getView() {
        return yearView;
    }

    public void initData() {
        SQLiteDatabase db = Tools.getReadableDatabase();
        String sql = String.format("SELECT grade FROM t_subject WHERE id = %s;", userInfo.subjectId);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            // The inner join yields one row per matching question, so a year with several
            // questions appears several times, newest id first. subjectId is concatenated into the
            // SQL text.
            String yearSql = "SELECT a.* FROM t_year a " +
                    "INNER JOIN t_question b ON b.year_id = a.id " +
                    "WHERE b.year_id > 0 " +
                    "AND b.subject_id = " + userInfo.subjectId +
                    " ORDER BY a.id DESC;";
            Cursor yearCursor = db.rawQuery(yearSql, null);
            if (yearCursor.moveToFirst()) {
                do {
                    yearCursor.getString(yearCursor.getColumnIndex("year_name"));
                } while (yearCursor.moveToNext());
            }
            yearCursor.close();

            cursor.getString(0).equals("高级");
        }
        cursor.close();
    }

    public void initWidget() {
        viewPager = yearView.findViewById(R.id.viewPager);
        tabLayout = yearView.findViewById(R.id.tabLayout);
        // The tabs mirror whatever adapter the pager holds and take their labels from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    private class MyPagerAdapter extends PagerAdapter {

        private String[] title = {"综合知识", "案例分析", "论文写作"};

        /**
         * These are the prebuilt pages; while the array is null, the adapter reports zero pages.
         */
        private View[] views;

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return views != null ? views.length : 0;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are indexed by position, and there are three in all.
            return title[position];
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Pages are the views themselves, so the returned object is the View. isViewFromObject
            // compares it by identity and destroyItem removes it.
            View page = views[position];
            container.addView(page);
            return page;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return o == view;
        }
    }

}
