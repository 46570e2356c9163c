/*
 * Runs a stage to its result card with GameDriver.finish and checks where each card button leads.
 * The primary and secondary buttons act differently after a win and after a failure. Screen
 * numbers match those used elsewhere: 1 is home, 2 is play, and 7 is the ad screen.
 */
package com.zentavel.pawshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The result card after a stage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class ResultTest {
    @Test
    public void replayAndNextAfterAWinTryAgainAndHomeAfterAFailure() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        assertTrue(g.finish(true));
        // After a win the secondary button replays the same level from phase 0.
        g.tap("btnModalSecondary");
        assertEquals(1, g.get("currentLevel"));
        assertEquals(0, g.phase());
        assertTrue(g.finish(true));
        // After a win the primary button moves on to level 2.
        g.tap("btnModalPrimary");
        assertEquals(2, g.get("currentLevel"));
        assertEquals(0, g.phase());

        g.tap("btnPlayBack");
        // Stage-prev on home steps back to level 1 before the failing run.
        g.tap("btnHomeStagePrev");
        g.tap("btnHomePlay");
        assertTrue(g.finish(false));
        // After a failure the primary button retries the same level.
        g.tap("btnModalPrimary");
        assertEquals(1, g.get("currentLevel"));
        assertEquals(0, g.phase());
        assertTrue(g.finish(false));
        // After a failure the secondary button returns home.
        g.tap("btnModalSecondary");
        assertEquals(1, g.screen());
    }

    @Test
    public void doubleCoinsThroughTheRewardedAdOncePerWin() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        assertTrue(g.finish(true));
        g.tap("btnModalDouble");
        assertEquals(7, g.screen());
        assertTrue((Boolean) g.get("adRewardedMode"));
        g.tap("btnAdContinue");
        // A tap before the ad has run 3.6 seconds is ignored.
        assertEquals(7, g.screen());
        g.seconds(3.6f);
        g.tap("btnAdContinue");
        assertEquals(2, g.screen());
        // The 30 coins from the win are doubled to 60 and added to the 100 the game starts with.
        assertEquals(160, g.coins());
        assertEquals(60, g.get("earnedCoins"));
        g.draw();
        // The double button disappears from the card after one use.
        assertTrue(((android.graphics.RectF) g.get("btnModalDouble")).isEmpty());
        assertFalse(GameDriver.prefs().getInt("ads_rewarded_today", 0) != 1);
    }
}
