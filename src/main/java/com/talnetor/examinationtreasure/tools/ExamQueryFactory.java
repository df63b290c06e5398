/*
 * Maps a practice type name to the query object for an exam session, passing the same user, id and
 * record id to each. Each known name builds one BaseQuery subclass and returns it as
 * ExamPractice.IQuery. An unknown name returns null, and a null name throws from the string
 * switch.
 */
package com.talnetor.examinationtreasure.tools;

import com.talnetor.examinationtreasure.bean.Model;
import com.talnetor.examinationtreasure.view.ExamPractice;
import com.talnetor.examinationtreasure.view.model.exam.BaseQuery;
import com.talnetor.examinationtreasure.view.model.exam.ChapterQuery;
import com.talnetor.examinationtreasure.view.model.exam.DailyExercises;
import com.talnetor.examinationtreasure.view.model.exam.FavoritesQuery;
import com.talnetor.examinationtreasure.view.model.exam.FreeCombination;
import com.talnetor.examinationtreasure.view.model.exam.HighQuery;
import com.talnetor.examinationtreasure.view.model.exam.PriorityQuery;
import com.talnetor.examinationtreasure.view.model.exam.SequentialQuery;
import com.talnetor.examinationtreasure.view.model.exam.ViewAnswerQuery;
import com.talnetor.examinationtreasure.view.model.exam.WrongQuery;
import com.talnetor.examinationtreasure.view.model.exam.YearQuery;

public class ExamQueryFactory {
    /**
     * Names are matched exactly and case-sensitively. Most start lower-case, but "HighFrequency"
     * and "FreeCombination" start upper-case, so "highFrequency" returns null.
     */
    public static ExamPractice.IQuery get(Model.UserInfo userInfo, String someId, String type, String recordId) {
        // someId and recordId are passed through unchanged; how they are used depends on each
        // query class.
        BaseQuery query = null;
        switch (type) {
            // 历年
            case "year":
                query = new YearQuery(userInfo, someId, recordId);
                break;
            // 顺序
            case "sequential":
                query = new SequentialQuery(userInfo, someId, recordId);
                break;
            // 分章
            case "chapter":
                query = new ChapterQuery(userInfo, someId, recordId);
                break;
            // 错题
            case "wrong":
                query = new WrongQuery(userInfo, someId, recordId);
                break;
            // 收藏
            case "favorites":
                query = new FavoritesQuery(userInfo, someId, recordId);
                break;
            // 每日练习
            case "daily":
                query = new DailyExercises(userInfo, someId, recordId);
                break;
            // 浏览模式
            case "viewAnswer":
                query = new ViewAnswerQuery(userInfo, someId, recordId);
                break;
            // 优先
            case "priority":
                query = new PriorityQuery(userInfo, someId, recordId);
                break;
            // 高频
            case "HighFrequency":
                query = new HighQuery(userInfo, someId, recordId);
                break;
            // 自由组合
            case "FreeCombination":
                query = new FreeCombination(userInfo, someId, recordId);
                break;
        }
        // Null here means the type matched no case, since the switch has no default.
        return query;
    }

}
