package com.prilevik.tobservice.message;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Turns model JSON into request Bundles and replies back into values.
 */
public final class BundleUtils {

    private static final Gson GSON = new Gson();

    private BundleUtils() {
    }

    /**
     * Puts every field of the objects into one Bundle under the field's own name. Whole numbers
     * go in as int (long past its range), other numbers as float or double, nested values as
     * their JSON text.
     */
    public static Bundle zipJson(JsonObject... objects) {
        Bundle bundle = new Bundle();
        for (JsonObject object : objects) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                put(bundle, entry.getKey(), entry.getValue());
            }
        }
        return bundle;
    }

    private static void put(Bundle bundle, String key, JsonElement element) {
        if (!element.isJsonPrimitive()) {
            bundle.putString(key, element.toString());
            return;
        }
        JsonPrimitive value = element.getAsJsonPrimitive();
        if (value.isBoolean()) {
            bundle.putBoolean(key, value.getAsBoolean());
        } else if (value.isString()) {
            bundle.putString(key, value.getAsString());
        } else if (value.getAsNumber() instanceof Float) {
            bundle.putFloat(key, value.getAsFloat());
        } else if (value.getAsNumber() instanceof Double) {
            bundle.putDouble(key, value.getAsDouble());
        } else if (value.getAsLong() == value.getAsInt()) {
            bundle.putInt(key, value.getAsInt());
        } else {
            bundle.putLong(key, value.getAsLong());
        }
    }

    /**
     * Rebuilds an object of the type from the Bundle entries named like its fields. Null when
     * the Bundle is null, holds none of them, or they do not fit the fields.
     */
    public static <T> T findIn(Bundle bundle, Class<T> type) {
        if (bundle == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        for (Field field : type.getDeclaredFields()) {
            Object value = bundle.get(field.getName());
            if (value != null && !Modifier.isStatic(field.getModifiers())) {
                json.add(field.getName(), GSON.toJsonTree(value));
            }
        }
        if (json.size() == 0) {
            return null;
        }
        try {
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The reply's result, "key_result_code", as the type. Null when it is missing or does not
     * parse as that type.
     */
    public static <T> T simpleValue(Bundle bundle, Class<T> type) {
        Object value = bundle == null ? null : bundle.get("key_result_code");
        if (value == null) {
            return null;
        }
        try {
            return GSON.fromJson(String.valueOf(value), type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
