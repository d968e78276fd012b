package com.dalteria.core.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalteria.R;

/**
 * Answers to API errors shared by every screen.
 */
public class ApiErrorUtils {

    /**
     * Handles an HTTP 412 (AppManager.PreconFailedException): the server wants a newer app. On an
     * activity this is the upgrade dialog that opens the store page; on any other context, where
     * no dialog can be shown, a toast with the same message.
     */
    public static void showPreconFailedExceptionDialog(Context context) {
        if (context == null) {
            return;
        }
        // A finishing activity is handled like a plain context, because its window may already be
        // going away. It gets the toast instead of a dialog.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            final Context appContext = context.getApplicationContext();
            // The toast is posted to the main looper, so this also works when called from a
            // background thread. The application context outlives the caller.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(appContext, R.string.upgrade_app_message, Toast.LENGTH_LONG).show());
            return;
        }
        final Activity activity = (Activity) context;
        // The dialog is not cancelable: back and outside taps do nothing, and only the two buttons
        // close it.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.upgrade_app_message)
                .setCancelable(false)
                .setPositiveButton(R.string.positive_alert_dialog, (dialog, which) -> {
                    dialog.dismiss();
                    openStorePage(activity);
                })
                .setNegativeButton(R.string.negative_notification_button, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * The store app when there is one, else the store web page.
     */
    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market scheme is handled by the store app. Without one, startActivity throws
            // ActivityNotFoundException.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // This web fallback can itself throw ActivityNotFoundException when nothing handles
            // https links.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
