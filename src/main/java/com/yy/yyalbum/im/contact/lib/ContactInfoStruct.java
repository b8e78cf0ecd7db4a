/*
 * Holds a chat contact: the base uid, name and head icon plus other name, phone, remark and email.
 * It can be built from a protocol user record or by hand. It is Parcelable, so it can travel in an
 * intent, and it is written field by field in a fixed order.
 */
package com.yy.yyalbum.im.contact.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.yy.yyalbum.proto.cmn.PUserInfo;

/**
 * A chat contact; passed to ChatSessionActivity in its intent and kept in the contact_info table.
 */
public class ContactInfoStruct extends SimpleContactStruct implements Parcelable {
	public String othername;
	public String phone;
	public String remark;
	public String email;

	public ContactInfoStruct() {
	}

	/**
	 * The protocol record supplies no other name or remark, so those two stay null.
	 */
	public ContactInfoStruct(PUserInfo info) {
		uid = info.f0uid;
		name = info.f2name;
		headIconUrl = info.f1head_icon_url;
		phone = info.f8phone;
		email = info.f7mail_addr;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel exactly: uid, name, head
		// icon, other name, phone, remark, email.
		dest.writeInt(uid);
		dest.writeString(name);
		dest.writeString(headIconUrl);
		dest.writeString(othername);
		dest.writeString(phone);
		dest.writeString(remark);
		dest.writeString(email);
	}

	public static final Parcelable.Creator<ContactInfoStruct> CREATOR = new Parcelable.Creator<ContactInfoStruct>() {
		@Override
		public ContactInfoStruct createFromParcel(Parcel in) {
			// Starts from the no-argument constructor and fills the fields in the same order that
			// writeToParcel wrote them.
			ContactInfoStruct c = new ContactInfoStruct();
			c.uid = in.readInt();
			c.name = in.readString();
			c.headIconUrl = in.readString();
			c.othername = in.readString();
			c.phone = in.readString();
			c.remark = in.readString();
			c.email = in.readString();
			return c;
		}

		@Override
		public ContactInfoStruct[] newArray(int size) {
			return new ContactInfoStruct[size];
		}
	};
}
