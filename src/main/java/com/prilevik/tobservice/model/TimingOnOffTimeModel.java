package com.prilevik.tobservice.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A timed startup or shutdown: hour, minute, power, then the second hour and minute.
 */
public class TimingOnOffTimeModel {

    public int hour;
    public int minute;
    public int power;
    public int hour2;
    public int minute2;

    public TimingOnOffTimeModel(int hour, int minute, int power, int hour2, int minute2) {
        this.hour = hour;
        this.minute = minute;
        this.power = power;
        this.hour2 = hour2;
        this.minute2 = minute2;
    }

    public JsonObject asJson() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
