package com.aldenia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.aldenia.app.model.User;
import com.google.gson.Gson;

/**
 * The login token and the last known user, kept in the "aldenia" preferences.
 */
public class PrefUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("aldenia", Context.MODE_PRIVATE);
    }

    public static void setToken(Context context, String token) {
        prefs(context).edit().putString("token", token).apply();
    }

    /** Null when no one is logged in. */
    public static String getToken(Context context) {
        return prefs(context).getString("token", null);
    }

    public static void setUser(Context context, User user) {
        prefs(context).edit().putString("user", new Gson().toJson(user)).apply();
    }

    /** Null when no user is stored. */
    public static User getUser(Context context) {
        String json = prefs(context).getString("user", null);
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
