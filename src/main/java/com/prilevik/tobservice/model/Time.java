/*
 * Holds hour, minute and second as ints. asJson keys each one by its field name, and
 * BundleUtils.zipJson stores each of them as an int entry.
 */
package com.prilevik.tobservice.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A time of day for setSystemTime.
 */
public class Time {

    public int hour;
    public int minute;
    public int second;

    public Time(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public JsonObject asJson() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
