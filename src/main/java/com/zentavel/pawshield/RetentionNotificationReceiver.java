/*
 * Posts reminder notifications from daily repeating alarms and re-arms those alarms after a
 * reboot, a clock or time-zone change, or an app update. scheduleAll arms up to three alarms, one
 * per slot, each a PendingIntent with request code BASE_REQ_CODE plus the slot number. onReceive
 * reads frequency, hours, streak and stage from the "ags_paw_shield_v1" preferences under the keys
 * RetentionEngine uses, skips muted, recent-play and quiet-hour cases, then picks a title and
 * message by the intent's slot extra.
 */
package com.zentavel.pawshield;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

/**
 * Receives AlarmManager scheduled push notifications and repeats them daily.
 * Follows timezone preferences and sets alarms in local device time.
 */
public class RetentionNotificationReceiver extends BroadcastReceiver {

    public static final String CHANNEL_ID = "ags_paw_shield_retention";
    /**
     * Slots 0..2 use codes 3200..3202, both as alarm request codes and as notification IDs, so
     * each slot replaces only its own earlier notification.
     */
    private static final int BASE_REQ_CODE = 3200;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is tolerated and treated as slot 0 with no action.
        String action = intent != null ? intent.getAction() : null;
        SharedPreferences prefs = context.getSharedPreferences("ags_paw_shield_v1", Context.MODE_PRIVATE);
        int notifPerDay = prefs.getInt("ret_notif_per_day", 3);
        int h0 = prefs.getInt("ret_pref_h0", 9);
        int h1 = prefs.getInt("ret_pref_h1", 13);
        int h2 = prefs.getInt("ret_pref_h2", 20);
        int[] hours = new int[]{h0, h1, h2};
        // Clamped to at least 1 so messages never name stage 0.
        int stageNum = Math.max(1, prefs.getInt("highest_unlocked", 1));
        int streak = prefs.getInt("ret_streak_cur", 0);
        
        String dailyClaimed = prefs.getString("ret_daily_claimed_day", "");
        // Computed from stored prefs at delivery time, since the extras set in scheduleAll may be
        // a day old.
        boolean isDailyAvailable = !RetentionEngine.localDayKey(0).equals(dailyClaimed);

        // check rescheduling intents
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Alarms are cleared by a reboot, and clock or zone changes shift local-time targets,
            // so these broadcasts only re-arm and never show a notification.
            scheduleAll(context, notifPerDay, hours, stageNum, streak, isDailyAvailable);
            return;
        }

        // A muted frequency still lets the re-arm path above run, which cancels all three alarms.
        if (notifPerDay <= 0) return;

        // Verify user hasn't just played in last 3 hours (avoid redundant pushes)
        long lastPlayedMs = prefs.getLong("ret_last_played_ms", 0);
        long sinceLastPlayMs = System.currentTimeMillis() - lastPlayedMs;
        // Three hours is 10,800,000 ms; a player who never played has a stored time of 0, so the
        // gap is large and the notification proceeds.
        if (sinceLastPlayMs < (3 * 60 * 60 * 1000)) return; // played within last 3 hrs

        // Quiet hours: no notifications from 10 PM to 7 AM
        Calendar cal = Calendar.getInstance();
        int hr = cal.get(Calendar.HOUR_OF_DAY);
        // Inexact repeating alarms can drift past the 7..21 scheduled window, so delivery time is
        // checked again here.
        if (hr >= 22 || hr < 7) return;

        int slot = intent != null ? intent.getIntExtra("notif_slot", 0) : 0;
        String title;
        String msg;
        if (slot == 0) {
            // Slot 0 -> daily treat ready or streak reminder
            title = isDailyAvailable ? "Sunny Pup's Daily Treat is Ready!" : "Paw Shield: Keep Your " + Math.max(1, streak) + "-Day Streak!";
            msg = "Claim up to +220 AGS & protect the pups on Stage " + stageNum + ".";
        } else if (slot == 1) {
            // Slot 1 -> daily missions reset
            title = "3 Rescue Missions Reset!";
            msg = "3-star Stage " + stageNum + " or try Freeze Swarm for bonus AGS coins.";
        } else {
            // Slot 2 -> current stage challenge
            title = "Angry Bees Are Swarming Stage " + stageNum + "!";
            msg = "Draw a clever 1-stroke dome to save the puppy before tonight's reset.";
        }

        // The notification ID equals the slot's alarm request code.
        showNotification(context, BASE_REQ_CODE + slot, slot, title, msg);
    }

    /**
     * Maps the per-day count to hours: 0 arms none, 1 the first hour, 2 the first and third, 3 or
     * more all three.
     */
    public static void scheduleAll(Context ctx, int maxPerDay, int[] preferredHours, int stageNum, int streak, boolean dailyAvailable) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        int[] activeHoursToSchedule;
        if (maxPerDay <= 0) {
            activeHoursToSchedule = new int[0];
        } else if (maxPerDay == 1) {
            activeHoursToSchedule = new int[]{preferredHours[0]}; // Morning
        } else if (maxPerDay == 2) {
            // Values above 2 schedule all three hours.
            activeHoursToSchedule = new int[]{preferredHours[0], preferredHours[2]}; // Morning & Evening
        } else {
            activeHoursToSchedule = new int[]{preferredHours[0], preferredHours[1], preferredHours[2]}; // up to 3 peaks
        }

        for (int slot = 0; slot < 3; slot++) {
            Intent intent = new Intent(ctx, RetentionNotificationReceiver.class);
            intent.putExtra("notif_slot", slot);
            intent.putExtra("stage", stageNum);
            intent.putExtra("streak", streak);
            intent.putExtra("dailyReady", dailyAvailable);
            
            // The same component, request code and flags match any earlier PendingIntent for this
            // slot, so setting the alarm replaces it and FLAG_UPDATE_CURRENT refreshes the extras.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, BASE_REQ_CODE + slot, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Slots beyond the active count have their alarm cancelled, so lowering the frequency
            // removes stale reminders.
            if (slot >= activeHoursToSchedule.length) {
                am.cancel(pi);
                continue;
            }

            Calendar cal = Calendar.getInstance();
            // Hours outside 7..21, such as server-supplied values, are clamped; 23 becomes 21.
            int targetHour = Math.max(7, Math.min(21, activeHoursToSchedule[slot]));
            cal.set(Calendar.HOUR_OF_DAY, targetHour);
            // spread the minutes per slot (5, 24, 43)
            int offsetMins = (slot * 19 + 5) % 60;
            cal.set(Calendar.MINUTE, offsetMins);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // Schedule for tomorrow if we missed today's clock time
            if (cal.getTimeInMillis() <= System.currentTimeMillis() + 60000L) {
                // A target less than a minute away is moved to tomorrow as well, so an alarm is
                // not set for a moment that is about to pass.
                cal.add(Calendar.DAY_OF_YEAR, 1);
            }

            // Repeat daily in local-tz
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
        }
    }

    /**
     * Creates the channel on Android O and later before each post, builds a tap intent that opens
     * MainActivity with the slot, then posts.
     */
    private static void showNotification(Context ctx, int notifId, int slot, String title, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Creating a channel that already exists with this ID updates its name and description
        // instead of adding a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    "Paw Shield Daily Missions & Treats",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("Daily streak treats, puzzle alerts & mission reminders in your timezone.");
            nm.createNotificationChannel(ch);
        }

        Intent launch = new Intent(ctx, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extras tell MainActivity that the launch came from a notification and from which
        // slot.
        launch.putExtra("ags_from_notif", true);
        launch.putExtra("notif_slot", slot);

        // Using notifId as the request code keeps each slot's tap intent separate, so one slot's
        // extras do not overwrite another's.
        PendingIntent contentPi = PendingIntent.getActivity(ctx, notifId, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(ctx);
        }

        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(contentPi);

        try {
            // A SecurityException from posting is caught and the notification is dropped.
            nm.notify(notifId, builder.build());
        } catch (SecurityException ignored) { }
    }
}
