package com.prilevik.tobservice.model;

import com.google.gson.JsonObject;

/**
 * On or off, sent as the "switch" field of a request.
 */
public enum Switch {
    ON,
    OFF;

    public JsonObject asJson() {
        JsonObject json = new JsonObject();
        json.addProperty("switch", name());
        return json;
    }
}
