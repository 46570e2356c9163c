/*
 * Drives RetentionNotificationReceiver directly inside a Robolectric application. A boot broadcast
 * arms the reminder alarms, and fireSlot0 hands the saved intent of each slot-0 alarm straight to
 * a new receiver, so no alarm time has to pass. Before each step the tests set the local hour by
 * swapping the JVM default time zone and seed the retention prefs. They then check whether a
 * notification was posted under id 3200. The default zone is shared by the whole process, so
 * restoreZone puts it back after every test.
 */
package com.zentavel.pawshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Retention notifications, posted by RetentionNotificationReceiver from its alarms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class NotificationTest {
    /**
     * Captured when JUnit builds the test instance, before any localHour call, so it holds the
     * zone the run started with.
     */
    private final TimeZone saved = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Without this reset, the zone set by localHour would carry over into later tests in the same
     * JVM.
     */
    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    /** Makes the device's local hour the given one, whatever the time of the run. */
    private static void localHour(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The +36 keeps the dividend positive, since hour - utcHour lies in -23..23, and the
        // result is an offset in -12..11. Example: wanted 12 at 03 UTC gives (12 - 3 + 36) % 24 -
        // 12 = 21 - 12 = 9, and 03 + 9 = 12.
        int offset = ((hour - utcHour + 36) % 24) - 12;
        // The offset is in hours, while SimpleTimeZone takes milliseconds.
        TimeZone.setDefault(new SimpleTimeZone(offset * 3600_000, "test"));
    }

    private Notification slot0() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing has been posted under this id, which the tests use as "no
        // reminder shown".
        return shadowOf(nm).getNotification(3200);
    }

    /** Fires slot 0's alarm the way AlarmManager would. */
    private void fireSlot0() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Alarms without the notif_slot extra read -1 and are skipped. Every alarm whose extra
            // is 0 is fired, so several slot-0 alarms would each post.
            if (i.getIntExtra("notif_slot", -1) == 0) new RetentionNotificationReceiver().onReceive(app, i);
        }
    }

    @Test
    public void bootReArmsThenSlot0PostsAndItsTapOpensTheGame() {
        localHour(12);
        // Last play four hours back clears the 3-hour hold. With today's daily reward already
        // claimed and a 4-day streak, the expected title becomes the streak reminder.
        GameDriver.prefs().edit().putLong("ret_last_played_ms", System.currentTimeMillis() - 4 * 3600_000L)
                .putString("ret_daily_claimed_day", RetentionEngine.localDayKey(0)).putInt("ret_streak_cur", 4).commit();
        new RetentionNotificationReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Three alarms are armed at the default rate of three reminders a day.
        assertEquals(3, shadowOf(am).getScheduledAlarms().size());
        GameDriver.prefs().edit().putInt("ret_notif_per_day", 1).commit();
        new RetentionNotificationReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A second boot re-arms the alarms at the new rate, and the three earlier alarms are gone,
        // so the count drops to 1.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        // Arming alarms posts nothing; only firing one does.
        assertNull(slot0());

        fireSlot0();
        Notification n = slot0();
        assertEquals("Paw Shield: Keep Your 4-Day Streak!", n.extras.getString(Notification.EXTRA_TITLE));

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Launching with the tap intent is what counts the open in ret_notif_opens. No
        // AgsServerStub is started in this test.
        GameDriver.launch("http://127.0.0.1:9", tap);
        assertEquals(1, GameDriver.prefs().getInt("ret_notif_opens", 0));
    }

    @Test
    public void nothingIsPostedWhenMutedInQuietHoursOrWithin3HoursOfPlay() {
        // The alarms are armed at whatever hour the run happens at. The firing below ignores alarm
        // times, so only the hour set before each fire matters.
        new RetentionNotificationReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        long fourHoursAgo = System.currentTimeMillis() - 4 * 3600_000L;

        localHour(12);
        // One hour since play is inside the 3-hour hold.
        GameDriver.prefs().edit().putLong("ret_last_played_ms", System.currentTimeMillis() - 3600_000L).commit();
        fireSlot0();
        assertNull(slot0());

        // Play four hours back would be allowed, but a rate of 0 per day mutes reminders.
        GameDriver.prefs().edit().putLong("ret_last_played_ms", fourHoursAgo).putInt("ret_notif_per_day", 0).commit();
        fireSlot0();
        assertNull(slot0());

        // Prefs persist across these steps, so only the hour differs between this step and the
        // last one. 23:00 falls in quiet hours.
        localHour(23);
        GameDriver.prefs().edit().putInt("ret_notif_per_day", 3).commit();
        fireSlot0();
        assertNull(slot0());

        // With rate 3 and play four hours back left over from the earlier steps, noon is the only
        // condition still changed, and it posts.
        localHour(12);
        fireSlot0();
        assertTrue(slot0() != null);
    }
}
