/*
 * Wraps one shared Gson instance for turning objects into JSON and back. A null object becomes an
 * empty string, and a parse that throws is logged and yields null.
 */
package com.rennemex.bmoji.utils;

import com.rennemex.bmoji.util.Logger;
import com.google.gson.Gson;

public class JsonUtils {

    private static Gson gson = new Gson();

    public static String toJson(Object src) {
        if (src == null) {
            return "";
        }
        return gson.toJson(src);
    }

    public static <T> T fromJson(String json, Class<T> classOfT) {
        T t = null;
        try {
            t = gson.fromJson(json, classOfT);
        } catch (Exception e) {
            Logger.info(e.getMessage());
        }
        return t;
    }
}
