/*
 * Robolectric tests for the buttons and back key during a stage: pause, resume, exit, retry, hint,
 * skip and freeze. Each test starts as a returning player on home and taps PLAY. Drawing the lid
 * stroke is what moves the stage into its running phase. The wallet starts at 100 coins, and each
 * test checks both the charge and what the tapped control did to the view's state.
 */
package com.zentavel.pawshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The in-stage controls. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class InStageTest {
    @Test
    public void pauseResumeExitAndTheBackKey() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        // While drawing, the back key leaves the stage.
        g.activity.onBackPressed();
        // Before any stroke is drawn, the back key returns to home, screen 1.
        assertEquals(1, g.screen());

        g.tap("btnHomePlay");
        g.lid();
        g.tap("btnPlayPause");
        float countdown = (Float) g.get("countdown");
        g.seconds(1f);
        // While paused, the countdown does not move at all over 1 s of frames, so the delta is 0.
        assertEquals(countdown, (Float) g.get("countdown"), 0f);
        // Primary on the pause modal resumes play, and the countdown falls again.
        g.tap("btnModalPrimary");
        assertFalse((Boolean) g.get("isPaused"));
        g.seconds(0.5f);
        assertTrue((Float) g.get("countdown") < countdown);

        // During play, the back key pauses and resumes.
        g.activity.onBackPressed();
        assertTrue((Boolean) g.get("isPaused"));
        g.activity.onBackPressed();
        assertFalse((Boolean) g.get("isPaused"));

        g.tap("btnPlayPause");
        // Secondary on the pause modal exits to home.
        g.tap("btnModalSecondary");
        assertEquals(1, g.screen());
    }

    @Test
    public void retryClearsTheStroke() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        g.lid();
        g.seconds(0.5f);
        g.tap("btnPlayRetry");
        // Retry goes back to the drawing phase 0, empties the stroke points and resets the
        // countdown to 6 s.
        assertEquals(0, g.phase());
        assertTrue(((List<?>) g.get("drawPts")).isEmpty());
        assertEquals(6f, (Float) g.get("countdown"), 0f);
    }

    @Test
    public void hintIsChargedOnce() {
        // Stage 3 is unlocked and made current before launch, so PLAY opens stage 3.
        GameDriver.prefs().edit().putInt("highest_unlocked", 3).putInt("current_level", 3).commit();
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        g.tap("btnPlayHint");
        assertTrue((Boolean) g.get("showBlueprintHint"));
        // The hint costs 25 coins, 100 → 75. The second tap only shows it again, and the saved
        // wallet matches the in-memory one.
        assertEquals(75, g.coins());
        g.tap("btnPlayHint");
        assertEquals(75, g.coins());
        assertEquals(75, GameDriver.prefs().getInt("wallet_coins", 0));
    }

    @Test
    public void skipChargesAndUnlocksTheNextStageUntilCoinsRunShort() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        g.tap("btnPlaySkip");
        // Skip costs 75, 100 → 25, unlocks stage 2 and opens it in the drawing phase.
        assertEquals(25, g.coins());
        assertEquals(2, GameDriver.prefs().getInt("highest_unlocked", 0));
        assertEquals(2, g.get("currentLevel"));
        assertEquals(0, g.phase());
        g.tap("btnPlaySkip");
        // With 25 coins, which is under 75, skip only shows a toast and the stage does not change.
        assertEquals("Need 75 AGS to Skip Stage!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, g.get("currentLevel"));
    }

    @Test
    public void freezeCostsFifteenCoinsOrStartsARewardedAdWhenShort() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        g.lid();
        g.tap("btnPlayFreeze");
        // Freeze costs 15 coins, 100 → 85, sets a timer of about 2.6 s and adds 1 to quest
        // progress key ret_q_prog_2.
        assertEquals(85, g.coins());
        assertEquals(2.6f, (Float) g.get("freezeTimer"), 0.05f);
        assertEquals(1, GameDriver.prefs().getInt("ret_q_prog_2", 0));
        // The first activity is closed before the second launch so that the two do not share the
        // preferences at the same time.
        g.close();

        GameDriver.prefs().edit().putInt("wallet_coins", 10).commit();
        GameDriver poor = GameDriver.home();
        poor.tap("btnHomePlay");
        poor.lid();
        poor.tap("btnPlayFreeze");
        // At 10 coins, which is under 15, freeze opens a rewarded ad instead of charging.
        assertEquals(7, poor.screen());
        assertTrue((Boolean) poor.get("adRewardedMode"));
        poor.seconds(3.6f);
        poor.tap("btnAdContinue");
        assertEquals(2, poor.screen());
        assertEquals(10, poor.coins());
        // After the ad, the freeze is applied with no coins spent.
        assertTrue((Float) poor.get("freezeTimer") > 2.5f);
    }
}
