/*
 * Parcelable carrier for one practice button: display text, an int button type, an id and three
 * flags. The six-argument constructor delegates to the full one with id "-1", and writeToParcel
 * and the Parcel constructor move the fields in one shared order: ControlType, title, buttonType,
 * id, then the three flags as single bytes.
 */
package com.talnetor.examinationtreasure.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PracticeData implements Parcelable {

	//显示
	public String ControlType;
	public String title;
	//按钮类型
	public int buttonType;
	//该按钮的ID，好区分哪个是制定区间的题目。
	public String id;
	//是否做过题
	public boolean Shield;
	//是否做对
	public boolean shieldTag;
	//是否是游客模式
	public boolean isTourist;

	public PracticeData(String controlType, String title, int buttonType, String id, boolean Shield, boolean shieldTag, boolean isTourist) {
		ControlType = controlType;
		this.title = title;
		this.buttonType = buttonType;
		this.id = id;
		this.Shield = Shield;
		this.shieldTag = shieldTag;
		this.isTourist = isTourist;
	}

	/**
	 * Fills id with the string "-1" instead of leaving it null, so this path never produces a null
	 * id.
	 */
	public PracticeData(String controlType, String title, int buttonType, boolean Shield, boolean shieldTag, boolean isTourist) {
		this(controlType, title, buttonType, "-1", Shield, shieldTag, isTourist);
	}


	protected PracticeData(Parcel in) {
		ControlType = in.readString();
		title = in.readString();
		buttonType = in.readInt();
		id = in.readString();
		// Each flag reads true for any nonzero byte, matching the 1 or 0 written in writeToParcel.
		Shield = in.readByte() != 0;
		shieldTag = in.readByte() != 0;
		isTourist = in.readByte() != 0;
	}

	public static final Creator<PracticeData> CREATOR = new Creator<PracticeData>() {
		@Override
		public PracticeData createFromParcel(Parcel in) {
			return new PracticeData(in);
		}

		@Override
		public PracticeData[] newArray(int size) {
			return new PracticeData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ControlType);
		dest.writeString(title);
		dest.writeInt(buttonType);
		dest.writeString(id);
		dest.writeByte((byte) (Shield ? 1 : 0));
		dest.writeByte((byte) (shieldTag ? 1 : 0));
		dest.writeByte((byte) (isTourist ? 1 : 0));
	}
}
