/*
 * Static helpers that wrap intents, toasts, logging and the notification service. Each call works
 * on the Context it is given and keeps nothing between calls.
 */
package android.chathider.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * Small helpers shared by the screens and HideService.
 */
public class AppUtils {

    /**
     * Offers the text to other apps through the system share chooser.
     */
    public static void shareText(Context context, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Wrapping the plain-text ACTION_SEND in a chooser makes the system ask every time which
        // app should receive it.
        context.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    public static void openLink(Context context, String link) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void log(String tag, String message) {
        // Every message is logged at error level, whatever it says.
        Log.e(tag, message);
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id must match the one the notification was posted with.
        notificationManager.cancel(notificationId);
    }
}
