/*
 * Holds a marker position as three doubles and carries it through a Parcel: writeToParcel writes
 * x, y, z in turn, and CREATOR reads them back into a new instance.
 */
package com.prilevik.tobservice.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tracked marker's position, as the marker-info callback delivers it.
 */
public class MarkerInfo implements Parcelable {

    public double x;
    public double y;
    public double z;

    public MarkerInfo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeDouble(z);
    }

    public static final Creator<MarkerInfo> CREATOR = new Creator<MarkerInfo>() {
        @Override
        public MarkerInfo createFromParcel(Parcel in) {
            // Reads the doubles in the same x, y, z order that writeToParcel writes them. Java
            // evaluates arguments left to right, so reordering the fields on either side alone
            // would swap coordinates.
            return new MarkerInfo(in.readDouble(), in.readDouble(), in.readDouble());
        }

        @Override
        public MarkerInfo[] newArray(int size) {
            return new MarkerInfo[size];
        }
    };
}
