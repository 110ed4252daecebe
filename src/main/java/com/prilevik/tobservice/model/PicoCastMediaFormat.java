/*
 * Carries no fields. writeToParcel writes nothing and CREATOR builds a fresh instance without
 * reading, so a parcelled copy holds no state.
 */
package com.prilevik.tobservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The media format of a PICO cast, sent as a Parcelable.
 */
public class PicoCastMediaFormat implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<PicoCastMediaFormat> CREATOR = new Creator<PicoCastMediaFormat>() {
        @Override
        public PicoCastMediaFormat createFromParcel(Parcel in) {
            // Reads nothing from the parcel, which matches the zero bytes written, so the parcel's
            // position stays in step for anything written after it.
            return new PicoCastMediaFormat();
        }

        @Override
        public PicoCastMediaFormat[] newArray(int size) {
            return new PicoCastMediaFormat[size];
        }
    };
}
