package com.prilevik.tobservice.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Where the OTA package of an offline system update lies.
 */
public class OffLineSystemUpdateConfig {

    public String otaFilePath;

    public JsonObject asJson() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
