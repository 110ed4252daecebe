/*
 * Holds year, month and day as ints. asJson keys each one by its field name, and
 * BundleUtils.zipJson stores each of them as an int entry.
 */
package com.prilevik.tobservice.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A calendar date for setSystemDate.
 */
public class Date {

    public int year;
    public int month;
    public int day;

    public Date(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public JsonObject asJson() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
