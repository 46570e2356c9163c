/*
 * Tracks a player's daily streak reward, three daily quests, session and monetisation counters,
 * and the hours at which reminder notifications fire, persisting all of it in the supplied
 * SharedPreferences under "ret_" keys. The constructor loads state once; claim, quest, session, ad
 * and purchase methods then change the in-memory fields, write them back and post a telemetry
 * event through AgsApiClient. Days are compared as local "yyyy-MM-dd" strings from localDayKey, so
 * streak and quest resets follow the device time zone. Preferred hours come either from a local
 * play-hour histogram or from a server response, and changes to them or to the streak are followed
 * by a call to RetentionNotificationReceiver.scheduleAll.
 */
package com.zentavel.pawshield;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retention engine for PawShield.
 * Features: 
 * 1. Daily Streak Reward track (7-day coin cycle).
 * 2. Daily Quest Cards (progress tracking & claiming).
 * 3. Push Notification Scheduler (hours learned from local play history or recommended by the server).
 * 4. Anonymous backend telemetry.
 */
public class RetentionEngine {

    /**
     * Sent as "gameSlug" in both the event and the habits-sync bodies.
     */
    public static final String GAME_SLUG = "paw-shield";
    private final Context ctx;
    private final SharedPreferences prefs;
    private final AgsApiClient api;

    /**
     * Loaded or generated once in load(), then included in every telemetry body.
     */
    private String deviceId;
    private int currentStreak;
    private int bestStreak;
    /**
     * lastStreakDay and dailyClaimedDay are both set to today in claimDailyReward, but they are
     * stored under separate keys and read separately: one drives streak continuation, the other
     * the once-per-day guard.
     */
    private String lastStreakDay;
    private String dailyClaimedDay;
    /**
     * Takes the values 3, 2 or 0 through cycleNotifFrequency, defaulting to 3 when nothing is
     * stored.
     */
    private int notifPerDay;

    // Daily Quests progress
    public static final String[] QUEST_TITLES = {
            "Win 3 Stages with 3 Stars",
            "Complete 5 Rescue Stages",
            "Use Freeze Swarm Power-Up 2x"
    };
    /**
     * Parallel to QUEST_TITLES by index 0..2; progress is capped at the target and the reward is
     * paid once per day per quest.
     */
    public static final int[] QUEST_TARGETS = {3, 5, 2};
    public static final int[] QUEST_REWARDS = {35, 30, 25};
    private final int[] questProgress = new int[3];
    private final boolean[] questClaimed = new boolean[3];
    private String questDay;

    // Session/Engagement tracker runtime
    private final int[] preferredHours = new int[]{9, 13, 20}; // default fallback
    /**
     * Zero means no open session, so a second onSessionEnded without a new start returns early and
     * play time is not counted twice.
     */
    private long sessionStartMs = 0;

    /**
     * Indexed by (streak - 1) % 7: day 1 pays 25, day 7 pays 220, and day 8 wraps back to 25.
     */
    public static final int[] STREAK_REWARDS = {25, 40, 60, 85, 115, 150, 220};

    /**
     * Only the application context is kept, so the engine never holds an Activity; load() runs
     * here, so all state is ready once construction returns.
     */
    public RetentionEngine(Context context, SharedPreferences prefs, AgsApiClient api) {
        this.ctx = context.getApplicationContext();
        this.prefs = prefs;
        this.api = api;
        load();
    }

    private void load() {
        this.deviceId = prefs.getString("ret_device_id", "");
        // An empty stored ID means none was ever saved; the new one is "PAW-" plus the first 8
        // characters of a random UUID in upper case, written back so it stays stable across
        // launches.
        if (deviceId.isEmpty()) {
            deviceId = "PAW-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US);
            prefs.edit().putString("ret_device_id", deviceId).apply();
        }

        currentStreak = prefs.getInt("ret_streak_cur", 0);
        bestStreak = prefs.getInt("ret_streak_best", 0);
        lastStreakDay = prefs.getString("ret_last_streak_day", "");
        dailyClaimedDay = prefs.getString("ret_daily_claimed_day", "");
        notifPerDay = prefs.getInt("ret_notif_per_day", 3);

        preferredHours[0] = prefs.getInt("ret_pref_h0", 9);
        preferredHours[1] = prefs.getInt("ret_pref_h1", 13);
        preferredHours[2] = prefs.getInt("ret_pref_h2", 20);

        String today = localDayKey(0);
        questDay = prefs.getString("ret_quest_day", "");
        // A stored quest day other than today discards old progress and claims, then saves the
        // reset so later reads agree.
        if (!today.equals(questDay)) {
            // Reset daily quests for a fresh day
            questDay = today;
            for (int i = 0; i < 3; i++) {
                questProgress[i] = 0;
                questClaimed[i] = false;
            }
            saveQuests();
        } else {
            for (int i = 0; i < 3; i++) {
                questProgress[i] = prefs.getInt("ret_q_prog_" + i, 0);
                questClaimed[i] = prefs.getBoolean("ret_q_claim_" + i, false);
            }
        }
    }

    /**
     * Calendar.add rolls across month and year boundaries, so offset -1 is always the previous
     * calendar day; the fixed pattern and Locale.US keep keys comparable as plain strings.
     */
    public static String localDayKey(int offsetDays) {
        Calendar cal = Calendar.getInstance();
        if (offsetDays != 0) cal.add(Calendar.DAY_OF_YEAR, offsetDays);
        long ms = cal.getTimeInMillis();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(new Date(ms));
    }

    /**
     * Writes the quest day and all three slots in one editor so the stored day never pairs with
     * another day's progress.
     */
    private void saveQuests() {
        SharedPreferences.Editor ed = prefs.edit().putString("ret_quest_day", questDay);
        for (int i = 0; i < 3; i++) {
            ed.putInt("ret_q_prog_" + i, questProgress[i]);
            ed.putBoolean("ret_q_claim_" + i, questClaimed[i]);
        }
        ed.apply();
    }

    // ── Getters / Accessors ──
    public int getCurrentStreak() { return currentStreak; }
    public int getBestStreak() { return bestStreak; }
    public int getNotifPerDay() { return notifPerDay; }
    /**
     * Returns a copy, so callers cannot change the hours used for scheduling.
     */
    public int[] getPreferredHours() { return preferredHours.clone(); }

    /**
     * Gives the reward slot to show: after today's claim the streak already counts today, so
     * streak 3 gives index 2 (60 coins); if yesterday was claimed the next claim will be streak +
     * 1, so streak 3 gives index 3 (85 coins); otherwise the streak will reset to day 1.
     */
    public int getNextStreakRewardDayIndex() {
        String today = localDayKey(0);
        // Math.max guards the streak-0 case, where (0 - 1) % 7 would be -1.
        if (today.equals(dailyClaimedDay)) {
            // already claimed today
            return Math.max(0, (currentStreak - 1) % 7);
        }
        String yesterday = localDayKey(-1);
        if (yesterday.equals(lastStreakDay)) {
            return currentStreak % 7;
        }
        return 0; // streak reset -> Day 1
    }

    public boolean isDailyRewardAvailable() {
        return !localDayKey(0).equals(dailyClaimedDay);
    }

    public int getDailyRewardCoins() {
        int idx = getNextStreakRewardDayIndex();
        return STREAK_REWARDS[idx];
    }

    /** Claims daily reward. Returns coins earned (doubled if requested), or 0 if already claimed today. */
    public int claimDailyReward(boolean doubleCoinsActive) {
        // The today check makes a second claim on the same day return 0 without changing any
        // state.
        String today = localDayKey(0);
        if (today.equals(dailyClaimedDay)) return 0; // already claimed

        String yesterday = localDayKey(-1);
        // The streak continues only when the last claim was exactly yesterday; a missed day or a
        // first claim restarts it at 1.
        if (yesterday.equals(lastStreakDay)) {
            currentStreak++;
        } else {
            currentStreak = 1; // streak reset
        }
        if (currentStreak > bestStreak) bestStreak = currentStreak;

        lastStreakDay = today;
        dailyClaimedDay = today;

        // Example: streak 9 gives (9 - 1) % 7 = 1, paying 40 coins, or 80 when doubled.
        int slot = (currentStreak - 1) % 7;
        int earned = STREAK_REWARDS[slot];
        if (doubleCoinsActive) earned *= 2;

        prefs.edit()
                .putInt("ret_streak_cur", currentStreak)
                .putInt("ret_streak_best", bestStreak)
                .putString("ret_last_streak_day", lastStreakDay)
                .putString("ret_daily_claimed_day", dailyClaimedDay)
                .apply();

        // Sent after the prefs write, so the event carries the updated streak fields.
        sendEvent("DAILY_STREAK_CLAIM", 0, earned, 0, 0);
        // Reschedule notifications because streak state changed
        rescheduleNotifications(prefs.getInt("highest_unlocked", 1));
        return earned;
    }

    // ── Daily Quests handling ──
    public void addQuestProgress(int questIdx, int delta) {
        // Repeats load()'s day-change reset so progress made after midnight is not added to
        // yesterday's counts; the reset is saved only when the index is valid.
        String today = localDayKey(0);
        if (!today.equals(questDay)) {
            questDay = today;
            for (int i = 0; i < 3; i++) {
                questProgress[i] = 0;
                questClaimed[i] = false;
            }
        }
        if (questIdx >= 0 && questIdx < 3) {
            // Negative deltas count as 0, and progress stops at the target; for target 5, progress
            // 4 plus delta 3 gives 5.
            questProgress[questIdx] = Math.min(QUEST_TARGETS[questIdx], questProgress[questIdx] + Math.max(0, delta));
            saveQuests();
        }
    }

    public int getQuestProgress(int questIdx) {
        if (questIdx < 0 || questIdx >= 3) return 0;
        return questProgress[questIdx];
    }

    public boolean isQuestReadyToClaim(int questIdx) {
        if (questIdx < 0 || questIdx >= 3) return false;
        return !questClaimed[questIdx] && questProgress[questIdx] >= QUEST_TARGETS[questIdx];
    }

    public boolean isQuestClaimed(int questIdx) {
        if (questIdx < 0 || questIdx >= 3) return false;
        return questClaimed[questIdx];
    }

    /**
     * Ranges from 0 to 4: one for the unclaimed daily reward plus one for each quest that is
     * complete but unclaimed.
     */
    public int getUnclaimedBadgeCount() {
        int b = 0;
        if (isDailyRewardAvailable()) b++;
        for (int i = 0; i < 3; i++) {
            if (isQuestReadyToClaim(i)) b++;
        }
        return b;
    }

    /** Returns coins rewarded when claiming quest successfully, else 0. */
    public int claimQuest(int questIdx) {
        // isQuestReadyToClaim rejects bad indexes, unfinished quests and quests already claimed
        // today, so repeated calls pay only once.
        if (!isQuestReadyToClaim(questIdx)) return 0;
        questClaimed[questIdx] = true;
        saveQuests();
        
        // Lifetime count that is never reset by day changes; it is reported as "questsCompleted"
        // in the habits sync.
        int total = prefs.getInt("ret_total_quests", 0) + 1;
        prefs.edit().putInt("ret_total_quests", total).apply();
        
        int rewardCoins = QUEST_REWARDS[questIdx];
        sendEvent("QUEST_CLAIM", 0, rewardCoins, 0, 0);
        return rewardCoins;
    }

    // ── Smart Push Notifications scheduling ──
    public void cycleNotifFrequency(int maxStageUnlocked) {
        if (notifPerDay == 3) notifPerDay = 2;
        else if (notifPerDay == 2) notifPerDay = 0;
        else notifPerDay = 3; // cycle: 3 -> 2 -> 0 -> 3
        prefs.edit().putInt("ret_notif_per_day", notifPerDay).apply();
        // Reschedules before syncing so the alarms match the new frequency even if the network
        // call fails.
        rescheduleNotifications(maxStageUnlocked);
        syncFullHabits(maxStageUnlocked);
    }

    public String notifFrequencyLabel() {
        if (notifPerDay == 3) return "SMART PUSH: 3x / DAY (LOCAL TZ)";
        if (notifPerDay == 2) return "SMART PUSH: 2x / DAY (LOCAL TZ)";
        return "SMART PUSH: MUTED";
    }

    /** Track gameplay session hours for telemetry & habit learning. */
    public void onSessionStarted(int maxStageUnlocked, boolean fromNotifTap) {
        // Marks the open session that onSessionEnded measures; a second start simply moves the
        // start time.
        sessionStartMs = System.currentTimeMillis();
        
        // Record local hour play occurrence
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // One counter per local hour 0..23, the histogram that recomputeLocalPreferredHours and
        // syncFullHabits read.
        String histKey = "ret_hist_" + hour;
        int histVal = prefs.getInt(histKey, 0) + 1;

        int totalSess = prefs.getInt("ret_total_sessions", 0) + 1;
        // Counts a notification open only when the session was started from a notification tap.
        int notifOpens = prefs.getInt("ret_notif_opens", 0) + (fromNotifTap ? 1 : 0);

        prefs.edit()
                .putLong("ret_last_played_ms", sessionStartMs)
                .putInt(histKey, histVal)
                .putInt("ret_total_sessions", totalSess)
                .putInt("ret_notif_opens", notifOpens)
                .apply();

        // Compute preferred hours from the local play histogram
        recomputeLocalPreferredHours();
        // Update notifications cycle
        rescheduleNotifications(maxStageUnlocked);

        // The NOTIF_OPENED event is sent before SESSION_START for the same session.
        if (fromNotifTap) {
            sendEvent("NOTIF_OPENED", maxStageUnlocked, 0, 0, 0);
        }
        sendEvent("SESSION_START", maxStageUnlocked, 0, 0, 0);
    }

    public void onSessionEnded(int maxStageUnlocked) {
        // Ignores an end with no recorded start.
        if (sessionStartMs <= 0) return;
        long endMs = System.currentTimeMillis();
        long durMs = endMs - sessionStartMs;
        sessionStartMs = 0;
        // Duration is clamped to 1 s through 14400 s (4 h); 90500 ms gives 90 s, and a negative
        // span after a clock change gives 1 s.
        int durSec = (int) Math.max(1, Math.min(14400, durMs / 1000));

        int totalPlaySec = prefs.getInt("ret_total_play_sec", 0) + durSec;
        prefs.edit()
                .putLong("ret_last_played_ms", endMs)
                .putInt("ret_total_play_sec", totalPlaySec)
                .apply();

        sendEvent("SESSION_END", maxStageUnlocked, 0, durSec, 0);
        syncFullHabits(maxStageUnlocked);
    }

    /**
     * The stage result goes out as STAGE_WIN or STAGE_FAIL; the score fills the event's score
     * field and is omitted when not positive.
     */
    public void onStageFinished(int stageNum, boolean won, int score, int durSec) {
        String type = won ? "STAGE_WIN" : "STAGE_FAIL";
        sendEvent(type, stageNum, score, durSec, 0);
    }

    public void onRewardedAdWatched() {
        int ads = prefs.getInt("ret_rewarded_ads", 0) + 1;
        prefs.edit().putInt("ret_rewarded_ads", ads).apply();
        sendEvent("AD_REWARDED", 0, 0, 0, 0);
    }

    public void onInterstitialShown() {
        int ints = prefs.getInt("ret_interstitials", 0) + 1;
        prefs.edit().putInt("ret_interstitials", ints).apply();
        sendEvent("AD_INTERSTITIAL", 0, 0, 0, 0);
    }

    public void onIapPurchase(int cents, String productId) {
        int count = prefs.getInt("ret_iap_count", 0) + 1;
        // A negative amount adds nothing to the stored total, and sendEvent omits revenueCents
        // when it is not positive.
        int totalCents = prefs.getInt("ret_iap_cents", 0) + Math.max(0, cents);
        prefs.edit()
                .putInt("ret_iap_count", count)
                .putInt("ret_iap_cents", totalCents)
                .apply();
        sendEvent("IAP_PURCHASE", 0, 0, 0, cents);
    }

    /**
     * Picks three hours between 8 and 21, at least 3 hours apart, that score highest on a weighted
     * histogram, then stores them in ascending order.
     */
    private void recomputeLocalPreferredHours() {
        int[] hist = new int[24];
        int total = 0;
        for (int h = 0; h < 24; h++) {
            hist[h] = prefs.getInt("ret_hist_" + h, 0);
            total += hist[h];
        }
        // With fewer than 3 recorded sessions the defaults are used in memory only; the stored
        // hours are left unchanged.
        if (total < 3) {
            // Default standard habit hours
            preferredHours[0] = 9;
            preferredHours[1] = 13;
            preferredHours[2] = 20;
            return;
        }
        // Compute peak windows with padding
        boolean[] claimed = new boolean[24];
        int[] newPref = new int[]{-1, -1, -1};
        for (int k = 0; k < 3; k++) {
            int bestStart = -1;
            double bestScore = -1;
            // Candidate starts run from 8 to 21, matching the 7..21 clamp in scheduleAll.
            for (int hWin = 8; hWin <= 21; hWin++) {
                boolean overlaps = false;
                for (int chosen = 0; chosen < k; chosen++) {
                    // Rejects a candidate within 2 hours of any hour already chosen, which also
                    // excludes the chosen hours themselves.
                    if (newPref[chosen] >= 0 && Math.abs(newPref[chosen] - hWin) < 3) {
                        overlaps = true; break;
                    }
                }
                if (overlaps || claimed[hWin]) continue;
                // Weights the hour before by 0.25 and the hour after by 0.65; with counts 1, 4, 2
                // at hours 18, 19, 20, hour 19 scores 0.25 + 4 + 1.3 = 5.55.
                double density = hist[(hWin + 23) % 24] * 0.25 + hist[hWin] + hist[(hWin + 1) % 24] * 0.65;
                // The strict comparison keeps the earliest hour when scores tie.
                if (density > bestScore) {
                    bestScore = density;
                    bestStart = hWin;
                }
            }
            // Reached only when every candidate is excluded; the fixed default for that pick is
            // used.
            if (bestStart < 0) {
                bestStart = k == 0 ? 9 : (k == 1 ? 13 : 20);
            }
            newPref[k] = bestStart;
            claimed[bestStart] = true;
        }
        // Sorting makes index 0 the earliest and index 2 the latest, which scheduleAll's
        // two-per-day case relies on.
        Arrays.sort(newPref);
        System.arraycopy(newPref, 0, preferredHours, 0, 3);
        prefs.edit()
                .putInt("ret_pref_h0", preferredHours[0])
                .putInt("ret_pref_h1", preferredHours[1])
                .putInt("ret_pref_h2", preferredHours[2])
                .apply();
    }

    public void rescheduleNotifications(int maxStageUnlocked) {
        RetentionNotificationReceiver.scheduleAll(ctx, notifPerDay, preferredHours, maxStageUnlocked,
                currentStreak, isDailyRewardAvailable());
    }

    // ── Backend telemetry syncing ──
    private void sendEvent(String eventType, int stageNum, int score, int durationSec, int revenueCents) {
        // Any failure while building or posting the event is swallowed, so telemetry never
        // interrupts gameplay calls.
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            // The offset includes daylight saving in force at the current instant, converted from
            // milliseconds to minutes.
            int offMin = tz.getOffset(cal.getTimeInMillis()) / 60000;
            int localHour = cal.get(Calendar.HOUR_OF_DAY);
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            dayOfWeek = (dayOfWeek + 6) % 7; // Sunday = 0

            JSONObject body = new JSONObject();
            body.put("deviceId", deviceId);
            body.put("gameSlug", GAME_SLUG);
            body.put("eventType", eventType);
            body.put("timezone", tz.getID());
            body.put("utcOffsetMinutes", offMin);
            body.put("localHour", localHour);
            body.put("dayOfWeek", dayOfWeek);
            // Non-positive optional values are left out of the body instead of being sent as 0.
            if (stageNum > 0) body.put("stageNumber", stageNum);
            if (score > 0) body.put("score", score);
            if (durationSec > 0) body.put("durationSec", durationSec);
            if (revenueCents > 0) body.put("revenueCents", revenueCents);
            body.put("currentStreak", currentStreak);
            body.put("bestStreak", bestStreak);
            body.put("notificationsPerDay", notifPerDay);

            // A successful response may carry recommended hours, which then replace the local
            // ones.
            api.postTelemetry("/telemetry/event", body, new AgsApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    applyServerRecommendedHours(response);
                }
                @Override
                public void onError(String err) { /* ignored */ }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Sends a full snapshot of lifetime counters and the 24-hour histogram, unlike sendEvent's
     * single event.
     */
    private void syncFullHabits(int maxStageUnlocked) {
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            JSONArray hourlyHist = new JSONArray();
            for (int h = 0; h < 24; h++) {
                hourlyHist.put(prefs.getInt("ret_hist_" + h, 0));
            }

            JSONObject body = new JSONObject();
            body.put("deviceId", deviceId);
            body.put("gameSlug", GAME_SLUG);
            body.put("timezone", tz.getID());
            body.put("utcOffsetMinutes", tz.getOffset(cal.getTimeInMillis()) / 60000);
            body.put("hourlyHistogram", hourlyHist);
            body.put("notificationsPerDay", notifPerDay);
            body.put("totalSessions", prefs.getInt("ret_total_sessions", 0));
            body.put("totalPlaySeconds", prefs.getInt("ret_total_play_sec", 0));
            body.put("currentStreak", currentStreak);
            body.put("bestStreak", bestStreak);
            body.put("lastStreakDay", lastStreakDay);
            body.put("questsCompleted", prefs.getInt("ret_total_quests", 0));
            body.put("rewardedAdsWatched", prefs.getInt("ret_rewarded_ads", 0));
            body.put("interstitialsShown", prefs.getInt("ret_interstitials", 0));
            body.put("iapPurchasesCount", prefs.getInt("ret_iap_count", 0));
            body.put("estimatedRevenueCents", prefs.getInt("ret_iap_cents", 0));
            body.put("notifOpenedCount", prefs.getInt("ret_notif_opens", 0));

            api.postTelemetry("/telemetry/habits/sync", body, new AgsApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    applyServerRecommendedHours(response);
                }
                @Override
                public void onError(String err) { }
            });
        } catch (Exception ignored) { }
    }

    private void applyServerRecommendedHours(JSONObject response) {
        // Hours are applied only when the response has a non-empty "recommendedNotifHours" array;
        // missing or non-numeric entries keep the current value at that index.
        if (response == null) return;
        JSONArray arr = response.optJSONArray("recommendedNotifHours");
        if (arr != null && arr.length() > 0) {
            int h0 = arr.optInt(0, preferredHours[0]);
            int h1 = arr.length() > 1 ? arr.optInt(1, preferredHours[1]) : preferredHours[1];
            int h2 = arr.length() > 2 ? arr.optInt(2, preferredHours[2]) : preferredHours[2];
            // Server hours are not range-checked or sorted here; scheduleAll clamps each to 7..21
            // when arming alarms.
            preferredHours[0] = h0;
            preferredHours[1] = h1;
            preferredHours[2] = h2;
            prefs.edit()
                    .putInt("ret_pref_h0", h0)
                    .putInt("ret_pref_h1", h1)
                    .putInt("ret_pref_h2", h2)
                    .apply();
            rescheduleNotifications(prefs.getInt("highest_unlocked", 1));
        }
    }
}
