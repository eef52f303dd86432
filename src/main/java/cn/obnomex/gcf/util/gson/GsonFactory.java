/*
 * Lazily builds one default-configured Gson on first request and returns that same instance on
 * later calls.
 */
package cn.obnomex.gcf.util.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonFactory {

    private static Gson gson;

    private GsonFactory() {
    }

    public static Gson getGsonInstance() {
        if (gson == null)
            gson = new GsonBuilder().create();
        return gson;
    }
}
