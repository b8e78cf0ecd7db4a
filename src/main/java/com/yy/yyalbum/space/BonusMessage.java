/*
 * Holds the description, number and unit texts of one bonus and carries them between components as
 * a Parcelable. Fields are written and read in the fixed order description, number, unit. Equality
 * and hash use all three texts, so two separately built messages with equal texts count as the
 * same.
 */
package com.yy.yyalbum.space;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class BonusMessage implements Parcelable {
    String mDescrption;
    String mNumber;
    String mUnit;

    public BonusMessage(String description, String number, String unit) {
        this.mDescrption = description;
        this.mNumber = number;
        this.mUnit = unit;
    }

    /**
     * Read order must match writeToParcel exactly or the fields come back swapped.
     */
    public BonusMessage(Parcel in) {
        mDescrption = in.readString();
        mNumber = in.readString();
        mUnit = in.readString();
    }

    private int textHash(String text) {
        // Null hashes to 0, matching TextUtils.equals treating two nulls as equal.
        return text == null ? 0 : text.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (this == o) {
            ret = true;
        } else if (o instanceof BonusMessage) {
            BonusMessage msg = (BonusMessage) o;
            ret = TextUtils.equals(this.mDescrption, msg.mDescrption) && TextUtils.equals(this.mNumber, msg.mNumber)
                    && TextUtils.equals(this.mUnit, msg.mUnit);
        } else {
            ret = super.equals(o);
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Sum of per-field hashes, so objects equal by equals always share a hash.
        return textHash(mDescrption) + textHash(mNumber) + textHash(mUnit);
    }

    public static final Creator<BonusMessage> CREATOR = new Creator<BonusMessage>() {
        @Override
        public BonusMessage[] newArray(int size) {
            return new BonusMessage[size];
        }

        @Override
        public BonusMessage createFromParcel(Parcel in) {
            return new BonusMessage(in);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDescrption);
        dest.writeString(mNumber);
        dest.writeString(mUnit);
    }
}
