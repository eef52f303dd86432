/*
 * Static helpers convert between JSON text, readers, JSON trees and Java objects through the
 * shared Gson from GsonFactory. Each helper catches any exception, prints its stack trace and
 * returns null, so callers must treat null as failure.
 */
package cn.obnomex.gcf.util.gson;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.util.List;

public class GsonUtil {

    public static <T> T gson2Obj(String gsonStr, Class<T> clazz) {
        try {
            Gson gson = GsonFactory.getGsonInstance();
            // Gson returns null for a null or empty string without throwing, so null here does not
            // always mean a parse error.
            return gson.fromJson(gsonStr, clazz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static <T> List<T> gson2Obj(String obj, TypeToken<List<T>> token) {
        try {
            Gson gson = GsonFactory.getGsonInstance();
            // Passing the token's full generic type lets Gson build elements of T instead of
            // generic maps.
            return gson.fromJson(obj, token.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String obj2gson(Object obj) {
        try {
            Gson gson = GsonFactory.getGsonInstance();
            return gson.toJson(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JsonObject obj2json(Object obj) {
        try {
            Gson gson = GsonFactory.getGsonInstance();
            // A null or non-object input, such as a string, number or array, makes getAsJsonObject
            // throw, yielding null.
            return gson.toJsonTree(obj).getAsJsonObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *  gson将io.Reader转换成cls对应的实体类
     *
     * @param reader   需要转换的输入
     * @param cls  实体类
     * @param <T>  泛型类
     * @return  cls对应的实体类
     */
    public static <T> T reader2Object(Reader reader, Class<T> cls) {
        try {
            Gson gson = GsonFactory.getGsonInstance();
            return gson.fromJson(reader, cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
