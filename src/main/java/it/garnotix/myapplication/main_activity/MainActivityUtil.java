package it.garnotix.myapplication.main_activity;

import android.content.SharedPreferences;

import java.util.UUID;

public class MainActivityUtil {

    /**
     * Gives this installation its app instance id and mobile id the first time; existing ids are
     * kept.
     */
    public static void initAppInstanceId(SharedPreferences sharedPreferences, SharedPreferences.Editor editor) {
        // Only a missing id is generated, so each id keeps its value across launches.
        if (sharedPreferences.getString("PREF_UNIQUE_ID", null) == null) {
            editor.putString("PREF_UNIQUE_ID", UUID.randomUUID().toString());
        }
        if (sharedPreferences.getString("PREF_MOBILE_ID", null) == null) {
            editor.putString("PREF_MOBILE_ID", UUID.randomUUID().toString());
        }
        // A single apply covers both puts. When both ids already exist, it applies an empty edit.
        editor.apply();
    }
}
