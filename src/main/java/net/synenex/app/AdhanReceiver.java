/*
 * Stores a JSON list of timed items, each with an epoch-millisecond "t" plus "ti", "b" and "p"
 * fields, and keeps one wake-up alarm aimed at the earliest future item. When that alarm fires, it
 * posts a notification for the newest item now due and arms the next one. Both save() and
 * onReceive() finish with schedule(), so every list change or delivery recomputes the alarm. The
 * "shown" preference holds the time of the last posted item, so repeated deliveries do not notify
 * twice.
 */
package net.synenex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

// Native adhan reminders. Receives the prayer times from the page as JSON,
// keeps them in storage, arms an alarm for the next one and shows a
// high-importance notification when it fires.
public class AdhanReceiver extends BroadcastReceiver {

    private static final String PREFS = "adhan";
    private static final String CHANNEL = "adhan";
    /**
     * Only intents carrying this action post a notification; any other intent delivered here just
     * recomputes the alarm.
     */
    static final String FIRE = "net.synenex.app.ADHAN";

    @Override
    public void onReceive(Context context, Intent intent) {
        // show() runs before schedule(), and schedule() only arms items more than a second ahead,
        // so the item that just fired is not armed again.
        if (FIRE.equals(intent.getAction())) show(context);
        schedule(context);
    }

    static void save(Context context, String json) {
        String clean;
        try {
            // Parsing and re-serialising stores only well-formed arrays; null or malformed input
            // becomes "[]", and schedule() then leaves no alarm because nothing qualifies.
            clean = new JSONArray(json == null ? "[]" : json).toString();
        } catch (Exception e) {
            clean = "[]";
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
               .edit().putString("items", clean).apply();
        schedule(context);
    }

    private static JSONArray items(Context context) {
        try {
            return new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("items", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * The same component, action and request code 0 give the same PendingIntent identity on every
     * call, which is what lets schedule() cancel the previously armed alarm.
     */
    private static PendingIntent alarm(Context context) {
        Intent intent = new Intent(context, AdhanReceiver.class).setAction(FIRE);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // Only the NEXT prayer is ever armed.
    static void schedule(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        PendingIntent alarm = alarm(context);
        // Cancelling first means an empty list, or one holding only past items, leaves no stale
        // alarm behind.
        manager.cancel(alarm);

        JSONArray items = items(context);
        long now = System.currentTimeMillis(), next = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            long t = item == null ? 0 : item.optLong("t");
            // For example, with now = 1,000,000 and items at 1,000,500, 1,060,000 and 1,030,000,
            // the first fails t > 1,001,000, so next becomes 1,030,000; items without "t" read as
            // 0 and are skipped.
            if (t > now + 1000 && (next == 0 || t < next)) next = t;
        }
        if (next == 0) return;
        try {
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm);
        } catch (SecurityException e) {
            // An exact alarm can be refused with SecurityException, in which case this inexact
            // variant is used for the same time.
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarm);
        }
    }

    private static void show(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSONArray items = items(context);
        long now = System.currentTimeMillis();
        long lastShown = prefs.getLong("shown", 0);

        JSONObject chosen = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            long t = item.optLong("t");
            // Skip prayers more than a minute ahead.
            if (t > now + 60000) continue;
            // Skip prayers already shown or more than 20 minutes old.
            if (t <= lastShown || now - t >= 20 * 60000) continue;
            // Of the remaining prayers, the newest wins.
            if (chosen == null || t > chosen.optLong("t")) chosen = item;
        }
        // For example, at 10:00 with unshown items at 9:50 and 9:59:30, the later one is chosen;
        // 9:50 is then at or below "shown" and is never posted.
        if (chosen == null) return;
        // "shown" is written before anything is posted, so if a later step returns early, this
        // item is not retried.
        prefs.edit().putLong("shown", chosen.optLong("t")).apply();

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // The channel API (API 26+) is reached by reflection; older versions
        // use the plain builder with high priority and default sound/vibration.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // Any failure in these reflective calls returns without posting, although "shown"
                // is already updated.
                Class<?> channelClass = Class.forName("android.app.NotificationChannel");
                Object channel = channelClass
                        .getConstructor(String.class, CharSequence.class, int.class)
                        .newInstance(CHANNEL, "\u062A\u0646\u0628\u064A\u0647\u0627\u062A \u0627\u0644\u0623\u0630\u0627\u0646",
                                NotificationManager.IMPORTANCE_HIGH);
                channelClass.getMethod("setDescription", String.class)
                        .invoke(channel, "\u0625\u0634\u0639\u0627\u0631 \u0641\u064A \u0648\u0642\u062A \u0643\u0644 \u0635\u0644\u0627\u0629 \u062A\u062E\u062A\u0627\u0631\u0647\u0627");
                NotificationManager.class.getMethod("createNotificationChannel", channelClass)
                        .invoke(manager, channel);
                builder = Notification.Builder.class
                        .getConstructor(Context.class, String.class).newInstance(context, CHANNEL);
            } catch (Exception e) {
                return;
            }
        } else {
            builder = new Notification.Builder(context)
                    .setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
        }

        // Open the prayer page of the prayer that fired; anything else falls
        // back to the prayer page itself.
        String path = chosen.optString("p", "/prayer");
        // Only paths beginning with "/prayer" pass through; a missing "p" already defaults to it.
        if (!path.startsWith("/prayer")) path = "/prayer";
        Intent open = new Intent(context, MainActivity.class)
                .setAction(MainActivity.OPEN).putExtra("path", path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 1 keeps this PendingIntent distinct from the alarm's, and
        // FLAG_UPDATE_CURRENT makes it carry the newest path extra.
        PendingIntent content = PendingIntent.getActivity(context, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Fall back to the app icon if the dedicated drawable is missing.
        int small = context.getResources().getIdentifier("ic_stat_adhan", "drawable",
                context.getPackageName());
        // getIdentifier returns 0 when no such drawable exists.
        if (small == 0) small = context.getApplicationInfo().icon;

        builder.setSmallIcon(small).setColor(0xFFD0102B)
               .setContentTitle(chosen.optString("ti")).setContentText(chosen.optString("b"))
               .setWhen(chosen.optLong("t")).setShowWhen(true).setAutoCancel(true)
               .setContentIntent(content);
        // The fixed id 4242 means each new notification replaces the previous one instead of
        // stacking.
        manager.notify(4242, builder.build());
    }
}
