/*
 * Checks the settings screen, the daily streak, quests and sound through GameDriver, reading
 * prefs, alarm counts and button rectangles. The alarm count comes from the shadow AlarmManager,
 * so it shows how many reminder alarms the reminder-rate setting has armed. In one test a second
 * GameDriver is opened after closing the first, with prefs moved back a day, to play a later day.
 */
package com.zentavel.pawshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.RectF;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** Settings, the daily streak and quests, and sound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class SettingsDailyTest {
    private static int alarms() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The number of alarms currently scheduled, as seen by the shadow AlarmManager.
        return shadowOf(am).getScheduledAlarms().size();
    }

    @Test
    public void togglesAreSavedAndSoundEffectsFallSilentWhenMuted() throws Exception {
        GameDriver g = GameDriver.home();
        SoundEngine sound = (SoundEngine) g.get("sound");
        // The SoundPool is private, so it is read by reflection to check which sounds have played.
        java.lang.reflect.Field pool = SoundEngine.class.getDeclaredField("pool");
        pool.setAccessible(true);
        ShadowSoundPool shadowPool = shadowOf((SoundPool) pool.get(sound));
        g.tap("btnHomeSettings");
        // Opening settings already plays the click sound, which proves that sound is on before
        // muting.
        assertTrue(shadowPool.wasResourcePlayed(R.raw.sfx_click));

        g.tap("btnSetSound");
        g.tap("btnSetMusic");
        g.tap("btnSetHaptics");
        assertTrue(GameDriver.prefs().getBoolean("sound_muted", false));
        assertTrue(GameDriver.prefs().getBoolean("music_muted", false));
        assertFalse(GameDriver.prefs().getBoolean("haptics_enabled", true));
        assertTrue(sound.isMuted());
        // Only sounds played after muting count for the check below.
        shadowPool.clearPlayed();
        g.tap("btnBack");
        g.tap("btnHomeLevels");
        assertFalse(shadowPool.wasResourcePlayed(R.raw.sfx_click));
    }

    @Test
    public void welcomeGuideReplaysAndPushFrequencyCyclesAndReArmsAlarms() {
        GameDriver g = GameDriver.home();
        // Launch arms three reminder alarms at the default rate.
        assertEquals(3, alarms());
        g.tap("btnHomeSettings");
        g.tap("btnSetNotif");
        assertEquals("SMART PUSH: 2x / DAY (LOCAL TZ)", ShadowToast.getTextOfLatestToast());
        assertEquals(2, GameDriver.prefs().getInt("ret_notif_per_day", 0));
        // Each tap cycles the rate and re-arms the alarms at the new count: 3, then 2, then muted
        // with 0, then 3 again.
        assertEquals(2, alarms());
        g.tap("btnSetNotif");
        assertEquals("SMART PUSH: MUTED", ShadowToast.getTextOfLatestToast());
        assertEquals(0, alarms());
        g.tap("btnSetNotif");
        assertEquals(3, alarms());

        // Sync has no button here, since this test is not signed in.
        assertTrue(((RectF) g.get("btnSetSync")).isEmpty());
        g.tap("btnSetIntro");
        assertEquals(0, g.screen());
        // Replaying the guide starts it again at step 0 on screen 0.
        assertEquals(0, g.get("onboardingStep"));
        g.tap("btnOnboardGo");
        assertEquals(1, g.get("onboardingStep"));
        g.tap("btnOnboardSkip");
        // Skip leaves the guide for home at once.
        assertEquals(1, g.screen());
    }

    @Test
    public void dailyStreakClaimsOnceADayAndDoublesThroughTheAd() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomeDaily");
        g.tap("btnDailyClaim1x");
        assertEquals("STREAK DAY 1: +25 AGS!", ShadowToast.getTextOfLatestToast());
        // Day 1 pays 25, added to the starting 100.
        assertEquals(125, g.coins());
        g.draw();
        // After a claim the button is gone until the next day.
        assertTrue(((RectF) g.get("btnDailyClaim1x")).isEmpty());
        g.close();

        // The next day, through the ad: day 2 pays 40, doubled.
        GameDriver.prefs().edit().putString("ret_daily_claimed_day", RetentionEngine.localDayKey(-1))
                .putString("ret_last_streak_day", RetentionEngine.localDayKey(-1)).commit();
        // A fresh game over the same prefs, now set as if the last claim and streak day were
        // yesterday.
        GameDriver next = GameDriver.home();
        next.tap("btnHomeDaily");
        next.tap("btnDailyClaim2x");
        assertEquals(7, next.screen());
        next.seconds(3.6f);
        next.tap("btnAdContinue");
        // Screen 8 is where the ad returns after a doubled daily claim.
        assertEquals(8, next.screen());
        // 125 + 2 x 40 = 205.
        assertEquals(205, next.coins());
        assertEquals(2, GameDriver.prefs().getInt("ret_streak_cur", 0));
    }

    @Test
    public void aQuestIsClaimedOnceWhenReady() {
        // Presets today's quest day with quest 1's progress at 5.
        GameDriver.prefs().edit().putString("ret_quest_day", RetentionEngine.localDayKey(0)).putInt("ret_q_prog_1", 5).commit();
        GameDriver g = GameDriver.home();
        g.tap("btnHomeDaily");
        g.tap("btnDailyQuests", 0);
        // Quest 0 has no progress, so its tap pays nothing.
        assertEquals(100, g.coins());
        g.tap("btnDailyQuests", 1);
        assertEquals("MISSION CLEARED: +30 AGS!", ShadowToast.getTextOfLatestToast());
        assertEquals(130, g.coins());
        g.tap("btnDailyQuests", 1);
        // A second tap on a claimed quest pays nothing more; the claim is stored as ret_q_claim_1.
        assertEquals(130, g.coins());
        assertTrue(GameDriver.prefs().getBoolean("ret_q_claim_1", false));
    }
}
