/*
 * Wraps one float. asJson gives a JsonObject whose single key is "ipd", the field's name.
 */
package com.prilevik.tobservice.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * The interpupillary distance for set_ipd.
 */
public class IPDModel {

    public float ipd;

    public IPDModel(float ipd) {
        this.ipd = ipd;
    }

    public JsonObject asJson() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
