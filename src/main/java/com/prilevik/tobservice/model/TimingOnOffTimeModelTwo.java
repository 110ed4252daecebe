/*
 * Holds hour, minute and repeat as ints. asJson names each key after its field, so renaming a
 * field changes the key the request carries.
 */
package com.prilevik.tobservice.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A timed startup or shutdown with a repeat setting.
 */
public class TimingOnOffTimeModelTwo {

    public int hour;
    public int minute;
    public int repeat;

    public TimingOnOffTimeModelTwo(int hour, int minute, int repeat) {
        this.hour = hour;
        this.minute = minute;
        this.repeat = repeat;
    }

    public JsonObject asJson() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
