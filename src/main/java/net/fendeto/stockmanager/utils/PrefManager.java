/*
 * Static store for login details, flags and the trial end. init must run first, as
 * StockApplication does in onCreate, because every other method uses the two SharedPreferences
 * handles it assigns. Writes use apply, so they show in memory at once and reach disk later.
 */
package net.fendeto.stockmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import net.fendeto.stockmanager.data.model.responses.LoginResponse;

/**
 * Login details and flags in SharedPreferences. The trial end lives in its own file, set once at
 * first run, so clearPrefs() never moves it.
 */
public class PrefManager {
    /**
     * 30 days in milliseconds is 2,592,000,000. The 30L keeps the product in long, since that
     * number exceeds the int maximum.
     */
    private static final long TRIAL_LENGTH_MS = 30L * 24 * 60 * 60 * 1000;
    private static final String KEY_USER = "user_details";
    private static final String KEY_PURCHASED = "purchased";
    private static final String KEY_NEW_TOKEN = "new_token";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_TRIAL_END = "trial_end";

    private static SharedPreferences prefs;
    private static SharedPreferences trialPrefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("stock_manager", Context.MODE_PRIVATE);
        trialPrefs = context.getSharedPreferences("stock_manager_trial", Context.MODE_PRIVATE);
        // Written only when absent, so later launches keep the first run's end.
        if (!trialPrefs.contains(KEY_TRIAL_END)) {
            trialPrefs.edit().putLong(KEY_TRIAL_END, System.currentTimeMillis() + TRIAL_LENGTH_MS).apply();
        }
    }

    public static void saveLoginDetails(LoginResponse loginResponse) {
        // The whole LoginResponse is kept as one JSON string.
        prefs.edit().putString(KEY_USER, new Gson().toJson(loginResponse)).apply();
    }

    public static LoginResponse fetchUserDetails() {
        String json = prefs.getString(KEY_USER, null);
        // Null when nothing was saved, or after clearPrefs.
        return json == null ? null : new Gson().fromJson(json, LoginResponse.class);
    }

    public static void clearPrefs() {
        // Removes the login details, the purchase flag and both token values; the trial end lives
        // in the other file and stays.
        prefs.edit().clear().apply();
    }

    public static boolean isPurchase() {
        return prefs.getBoolean(KEY_PURCHASED, false);
    }

    public static void setPurchased(boolean purchased) {
        prefs.edit().putBoolean(KEY_PURCHASED, purchased).apply();
    }

    public static boolean isNewToken() {
        return prefs.getBoolean(KEY_NEW_TOKEN, false);
    }

    public static void setNewToken(boolean newToken) {
        prefs.edit().putBoolean(KEY_NEW_TOKEN, newToken).apply();
    }

    public static String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public static void setToken(String token) {
        prefs.edit().putString(KEY_TOKEN, token).apply();
    }

    public static boolean isTrial() {
        // A missing trial end reads as 0, which makes this false.
        return System.currentTimeMillis() < getTrialDays();
    }

    /** The trial's end as epoch milliseconds. */
    public static long getTrialDays() {
        return trialPrefs.getLong(KEY_TRIAL_END, 0L);
    }
}
