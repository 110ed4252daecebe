/*
 * Holds one permission string. asJson puts it under "permission" and leaves the key out when it is
 * null.
 */
package com.prilevik.tobservice.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * A system permission to request.
 */
public class SystemPermission {

    public String permission;

    public JsonObject asJson() {
        return new Gson().toJsonTree(this).getAsJsonObject();
    }
}
