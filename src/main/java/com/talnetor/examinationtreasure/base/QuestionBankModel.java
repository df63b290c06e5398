/*
 * Plain data holders for a question bank: nested public classes with public fields and no logic.
 * Control groups a practice session's counters with its Page and Grid lists. Each Page holds
 * PracticeList items that carry Options and a Reply, while AnswerChange and CollectChange pair a
 * Page with a boolean flag. The Subject classes hold subject-list and version-check results, and
 * DatabaseData gathers six menu lists, all but TitleImageMenu exposing their id through
 * ModelGetTool.
 */
package com.talnetor.examinationtreasure.base;

import java.util.List;

/*
 * 定义一下数据结构
 *
 *
 * */
@SuppressWarnings({"unused"})
public class QuestionBankModel {

	// Lets code read the integer id of any implementing menu type without knowing its concrete
	// class.
	public interface ModelGetTool {
		int getId();
	}

	//问题
	public static class Control {
		/**
		 * Plain counters with no checks: nothing here keeps errorCount plus correctCount within
		 * total, or currentIndex within pageData.
		 */
		public int total, currentIndex, errorCount, correctCount;
		public String record_id;
		public List<Page> pageData;
		public List<Grid> gridData;
	}

	public static class Page {
		/**
		 * A new Page starts not collected and not answered, with no_comment already true.
		 */
		public boolean collected = false, answered = false, negativeAnswered = false, no_comment = true;
		public List<PracticeList> itemData;
		//题目图片
		public String titleImagePath;
		public String id, title, collect_id, wrong_id;
		public int correct_count;
	}

	public static class PracticeList {
		public Reply replies;
		public char type;
		public String explain, explain_image_path;
		public Options options;
	}

	public static class Options {
		public char type;
		public boolean correct, selected;
		public String option, prefix;
	}

	public static class Grid {
		public String id, qNumber, tag;
		public boolean error;
	}

	public static class Reply {
		public String id, comment, avatar, nickname;
		public int like_count;
		public boolean liked;
	}

	public static class AnswerChange {
		public boolean positive;
		public Page page;
		public Grid grid;
	}

	public static class CollectChange {
		public boolean positive;
		public String collect_id;
		public String title_id;
		public Page page;
	}

	public static class SubjectVersionData {
		public int id, subject_id;
		public String version_name;
	}

	public static class SubjectList {
		public List<SubjectListMenu> resultList;
		public int status;
	}

	public static class SubjectListMenu {

		/**
		 * Sets all three fields, while the no-argument constructor leaves id at 0 and both strings
		 * null.
		 */
		public SubjectListMenu(int id, String grade, String subject_name) {
			this.id = id;
			this.grade = grade;
			this.subject_name = subject_name;
		}

		public SubjectListMenu() {

		}

		public int id;
		public String grade, subject_name;
	}

	//检查是否更新
	public static class SubjectNewVersionData {
		public SubjectNewVersionMenu userBean;
		public int status;
	}

	/*
	 *
	 * 如果需要更新 id 就是需要更新到的题库
	 *
	 * */
	public static class SubjectNewVersionMenu {
		/**
		 * subjectId is a String, while SubjectMenu.id is an int, so matching the two needs a
		 * conversion.
		 */
		public String subjectId, msg;
		public int status;
	}

	public static class DatabaseData {
		public List<SubjectMenu> subjectList;
		public List<ShortAnswerMenu> shortAnswerList;
		public List<SectionMenu> sectionList;
		public List<TitleImageMenu> titleImgList;
		public List<TitleMenu> titleList;
		public List<YearMenu> yearList;
	}

	// Each getId here returns the public id field directly, so a later change to id is seen at
	// once.
	public static class YearMenu implements ModelGetTool {
		public int id;
		public String year_name;

		@Override
		public int getId() {
			return id;
		}
	}

	public static class TitleMenu implements ModelGetTool {
		public int id, section_id, section_type, subject_id, year_id, special_id, title_sum, title_type, chooseStatus;
		public String tname, answerA1, answerB1, answerC1, answerD1, answerExplain;
		public int answerA2, answerB2, answerC2, answerD2;
		public String explain_img, answer_img;

		@Override
		public int getId() {
			return id;
		}
	}


	// Has no id and does not implement ModelGetTool, so code that takes ModelGetTool cannot accept
	// it.
	public static class TitleImageMenu {
		public String answer_img, explain_img;
	}

	public static class SectionMenu implements ModelGetTool {
		public String name, section_name;
		public int id, subjectId;

		@Override
		public int getId() {
			return id;
		}
	}

	public static class ShortAnswerMenu implements ModelGetTool {
		public String titleName, titleContent;
		public int id, subject_id, year_id, type;

		@Override
		public int getId() {
			return id;
		}
	}

	public static class SubjectMenu implements ModelGetTool {
		public int id;
		public String subject_name, grade;
		public int status;

		@Override
		public int getId() {
			return id;
		}
	}
}
