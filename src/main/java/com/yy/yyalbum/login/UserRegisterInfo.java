/*
 * Carries registration and login details between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must keep exactly the same field order, because a Parcel is read back
 * sequentially. The temporary cookie is framed by a leading length int, where 0 means no cookie.
 */
package com.yy.yyalbum.login;

import android.os.Parcel;
import android.os.Parcelable;

public class UserRegisterInfo implements Parcelable {
	public static final int REG_MODE_PIN = 1; // 通过PIN码注册
	public static final int REG_MODE_PIN_AUTO = 2; // 通过PIN码自动注册
	public static final int REG_3RDPARTY = 3; // 第三方登录

	public static final int REG_LOGIN = 4;
	public static final String KEY_REGISTER_INFO = "yymeet_register_info";

	public int regMode;
	public String pinCode; // pin码
	public long phoneNo; // 手机号
	public byte[] tempCookie; // 临时cookie
	public String nickName; // 昵称
	public String iconUrl; // 头像url
	public String iconUrlBig; // 头像url-大图
	public int gender;
	public String inviteCode;

	public int forceRegister;

	public UserRegisterInfo() {
	}

	@Override
	public String toString() {
		// tempCookie is printed as the array's identity string, not its bytes.
		return "[regMode:" + regMode + ",pin:" + pinCode + ",phone:" + phoneNo
				+ ",name:" + nickName + ",icon:" + iconUrl + ",gender:"
				+ gender + ",force:" + forceRegister + ",cookie:" + tempCookie
				+ ",inviteCode:"+inviteCode+"]";
	}

	public UserRegisterInfo(Parcel in) {
		regMode = in.readInt();
		pinCode = in.readString();
		phoneNo = in.readLong();
		nickName = in.readString();
		iconUrl = in.readString();
		iconUrlBig = in.readString();
		gender = in.readInt();
		forceRegister = in.readInt();
		// A length of 0 leaves tempCookie null, so a zero-length cookie written out comes back as
		// null.
		int len = in.readInt();
		if (len > 0) {
			tempCookie = new byte[len];
			// readByteArray checks the length stored by writeByteArray against this array's size,
			// so the two must match.
			in.readByteArray(tempCookie);
		}
		inviteCode = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeInt(regMode);
		parcel.writeString(pinCode);
		parcel.writeLong(phoneNo);
		parcel.writeString(nickName);
		parcel.writeString(iconUrl);
		parcel.writeString(iconUrlBig);
		parcel.writeInt(gender);
		parcel.writeInt(forceRegister);

		if (tempCookie != null && tempCookie.length > 0) {
			parcel.writeInt(tempCookie.length);
			parcel.writeByteArray(tempCookie);
		} else {
			// the reader always expects a length field
			parcel.writeInt(0);
		}
		parcel.writeString(inviteCode);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild instances through the Parcel
	 * constructor.
	 */
	public static final Creator<UserRegisterInfo> CREATOR = new Creator<UserRegisterInfo>() {
		@Override
		public UserRegisterInfo[] newArray(int size) {
			return new UserRegisterInfo[size];
		}

		@Override
		public UserRegisterInfo createFromParcel(Parcel in) {
			return new UserRegisterInfo(in);
		}
	};
}
