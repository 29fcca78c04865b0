/*
 * Robolectric tests for AdhanReceiver's prayer reminders. Each test stores a JSON list, either
 * through the static save or straight into the "adhan" preferences. It then checks the single
 * alarm armed in the shadow AlarmManager, or sends FIRE or a boot broadcast to onReceive and
 * inspects the shadow NotificationManager. Item times are offsets from one clock reading taken per
 * test, so due, stale and future items share one reference point.
 */
package net.synenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AdhanReceiverTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    private ShadowAlarmManager alarms() { return shadowOf(context.getSystemService(AlarmManager.class)); }

    private List<Notification> posted() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Builds one item: t is the epoch time in milliseconds, ti the title, b the title plus "
     * body", and p the path to open. Values are inserted unescaped, so titles and paths must not
     * contain quotes or backslashes.
     */
    private static String item(long t, String title, String path) {
        return "{\"t\":" + t + ",\"ti\":\"" + title + "\",\"b\":\"" + title + " body\",\"p\":\"" + path + "\"}";
    }

    @Test public void armsOneExactAlarmAtTheEarliestItemMoreThanASecondAhead() {
        // The list is out of order and holds one item only 500 ms ahead, an object without t and a
        // bare number. The one alarm must be exact at now + 30000, the earliest item more than a
        // second ahead, with the malformed entries skipped instead of failing the save.
        AdhanReceiver.save(context, "[" + item(now + 500, "soon", "/prayer") + "," + item(now + 60_000, "b", "/prayer")
            + "," + item(now + 30_000, "a", "/prayer") + ",{\"ti\":\"no time\"},7]");
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(now + 30_000, alarm.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

        // Text that is not a JSON array must leave no alarm behind from the previous save.
        AdhanReceiver.save(context, "not json");
        assertNull(alarms().peekNextScheduledAlarm());
    }

    /** An alarm service that refuses exact alarms, as Android does without the permission. */
    @Implements(AlarmManager.class)
    public static class RefusingExact extends ShadowAlarmManager {
        @Implementation @Override
        protected void setExactAndAllowWhileIdle(int type, long at, PendingIntent operation) {
            throw new SecurityException("exact alarms refused");
        }
    }

    @Config(shadows = RefusingExact.class)
    @Test public void fallsBackToAnInexactAlarmWhenExactIsRefused() {
        AdhanReceiver.save(context, "[" + item(now + 30_000, "a", "/prayer") + "]");
        // With exact alarms refused, the alarm keeps its trigger time but becomes allow-while-idle
        // with the heuristic window instead of WINDOW_EXACT.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(now + 30_000, alarm.triggerAtTime);
        assertTrue(alarm.isAllowWhileIdle());
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
    }

    @Test public void firedAlarmPostsTheNewestDueItemOnceAndArmsTheNext() {
        // An item 25 minutes old is too stale to announce when it is the only one.
        AdhanReceiver.save(context, "[" + item(now - 25 * 60_000, "stale", "/prayer") + "]");
        new AdhanReceiver().onReceive(context, new Intent(AdhanReceiver.FIRE));
        assertEquals(0, posted().size());

        // Of the three due items (25 min, 10 min and 30 s old), only the newest, fajr, must post,
        // under id 4242; dhuhr, an hour ahead, becomes the next alarm.
        AdhanReceiver.save(context, "[" + item(now - 25 * 60_000, "stale", "/prayer") + ","
            + item(now - 10 * 60_000, "earlier", "/prayer") + "," + item(now - 30_000, "fajr", "/prayer/fajr") + ","
            + item(now + 3_600_000, "dhuhr", "/prayer") + "]");
        new AdhanReceiver().onReceive(context, new Intent(AdhanReceiver.FIRE));
        Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(4242);
        assertEquals("fajr", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("fajr body", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.OPEN, open.getAction());
        assertEquals("/prayer/fajr", open.getStringExtra("path"));
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(now + 3_600_000, alarms().peekNextScheduledAlarm().triggerAtTime);

        // Firing again with the same list posts nothing even after the notification is gone, so an
        // item once announced is remembered by the receiver, not detected from the shade.
        context.getSystemService(NotificationManager.class).cancelAll();
        new AdhanReceiver().onReceive(context, new Intent(AdhanReceiver.FIRE));
        assertEquals(0, posted().size());
    }

    @Test public void otherBroadcastsOnlyRearmAndForeignPathsOpenThePrayerPage() {
        // The manifest must deliver boot broadcasts to this receiver.
        assertTrue(context.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0)
            .stream().anyMatch(r -> r.activityInfo.name.equals(AdhanReceiver.class.getName())));
        // After a reboot the list is still stored, but no alarm is armed.
        context.getSharedPreferences("adhan", 0).edit().putString("items", "[" + item(now - 1000, "asr",
            "https://evil.example/") + "," + item(now + 3_600_000, "maghrib", "/prayer") + "]").commit();
        // Boot only re-arms the next future item; asr, already due, is not posted until a FIRE
        // arrives.
        new AdhanReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, posted().size());
        assertEquals(now + 3_600_000, alarms().peekNextScheduledAlarm().triggerAtTime);

        new AdhanReceiver().onReceive(context, new Intent(AdhanReceiver.FIRE));
        // asr's path is a full URL to another host, so the tap opens /prayer instead.
        assertEquals("/prayer", shadowOf(posted().get(0).contentIntent).getSavedIntent().getStringExtra("path"));
    }
}
