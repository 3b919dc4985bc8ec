package com.calnerel.main;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.minyue.minnanyu100.R;

/** The app's broadcast actions, keys and constants, and its plain dialogs. */
public class Notifier {
    public static final String PLAY_STATE_ACTION = "com.minyue.minnanyu100.PLAY_STATE";
    public static final String PREPARE_BUFF_ACTION = "com.minyue.minnanyu100.PREPARE_BUFF";
    /** Sent by AppService when a song cannot be fetched while offline. */
    public static final String OFFLINE_ACTION = "com.minyue.minnanyu100.OFFLINE";
    /** The asset holding the app config (plain JSON). */
    public static final String CONFIG_KEY = "appconfig.json";
    public static final int BASE_REWARD_DAYS = 3;
    public static final Integer FLOWER_INTERVAL = 300;
    /** Singers left out of today's music. */
    public static final String DEFAULT_NOT_GOOD_STAR = "Unknown|佚名";
    public static final String REWARD_DATE_KEY = "RewardDate";
    public static final String REWARD_DAYS_KEY = "RewardDays";

    public static void showAlert(String message, Context context) {
        showAlertWithButton(message, context, context.getString(R.string.ok));
    }

    public static void showAlertWithButton(String message, Context context, String button) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(button, null).show();
    }

    public static void showDialog(String title, int messageRes, Context context) {
        showTitledAlert(title, context.getString(messageRes), context);
    }

    public static void showMessage(int res, Context context) {
        Toast.makeText(context, res, Toast.LENGTH_LONG).show();
    }

    public static void showTitledAlert(String title, String message, Context context) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(R.string.ok, null).show();
    }
}
