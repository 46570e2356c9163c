/*
 * Robolectric tests, driven through GameDriver, for the interstitial that follows every fifth
 * finished stage, for buying ad removal from that break, and for rewarded ads opened from the
 * shop. As these tests use them, screen 1 is home, 2 is play, 5 is shop and 7 is the ad screen.
 * Each test plays stage 1 and loses it on purpose so that stages finish quickly.
 */
package com.zentavel.pawshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The ad screen, its rewarded ads and the sponsored break every five stages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class AdsTest {
    /** Fails stage 1 and taps TRY AGAIN (or HOME): the fifth finished stage brings the break. */
    private static void loseAndTap(GameDriver g, String button) {
        // Checks that the stage really ended in a loss before the modal button is tapped.
        assertTrue(g.finish(false));
        g.tap(button);
    }

    @Test
    public void sponsoredBreakEveryFifthStageThenContinueGoesOn() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        for (int i = 0; i < 4; i++) {
            // The first four finished stages return straight to play with no break.
            loseAndTap(g, "btnModalPrimary");
            assertEquals(2, g.screen());
        }
        loseAndTap(g, "btnModalPrimary");
        assertEquals(7, g.screen());
        assertFalse((Boolean) g.get("adRewardedMode"));
        // The countdown starts above 3 s, in line with the 3.5 s default
        // interstitialDurationSeconds.
        assertTrue((Float) g.get("adCountdown") > 3f);
        // Neither CONTINUE nor the back key leaves the ad while its countdown is still running.
        g.tap("btnAdContinue");
        assertEquals(7, g.screen());
        g.activity.onBackPressed();
        assertEquals(7, g.screen());
        // 3.6 s is 225 frames, enough to run out a 3.5 s countdown.
        g.seconds(3.6f);
        g.tap("btnAdContinue");
        assertEquals(2, g.screen());
        assertEquals(0, g.phase());
        assertEquals(1, GameDriver.prefs().getInt("ret_interstitials", 0));

        // The counter restarts after a break, so five more losses bring the next one. The last
        // loss taps HOME, which makes CONTINUE land on home.
        for (int i = 0; i < 5; i++) loseAndTap(g, i < 4 ? "btnModalPrimary" : "btnModalSecondary");
        g.seconds(3.6f);
        g.tap("btnAdContinue");
        assertEquals(1, g.screen());
        assertEquals(2, GameDriver.prefs().getInt("ret_interstitials", 0));
    }

    @Test
    public void removingAdsFromTheBreakGoesOnAndNoBreakShowsAfter() {
        // A preset counter of 4 makes the very next finished stage show the break, and 1300 coins
        // covers the 1200-coin removal cost.
        GameDriver.prefs().edit().putInt("ads_stages_counter", 4).putInt("wallet_coins", 1300).commit();
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        loseAndTap(g, "btnModalPrimary");
        assertEquals(7, g.screen());
        g.tap("btnAdRemoveAds");
        g.clickDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(2, g.screen());
        // 1300 − 1200 = 100 coins are left.
        assertEquals(100, g.coins());
        assertTrue(GameDriver.prefs().getBoolean("iap_ads_removed", false));

        // With ads removed, even a fifth finished stage stays on play.
        for (int i = 0; i < 5; i++) {
            loseAndTap(g, "btnModalPrimary");
            assertEquals(2, g.screen());
        }
    }

    @Test
    public void rewardedAdGrantsOnceAndTheBackKeyReturnsWithoutAGrant() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomeShop");
        g.tap("btnShopRewarded");
        assertEquals(7, g.screen());
        // Backing out of a rewarded ad returns to the shop and grants nothing.
        g.activity.onBackPressed();
        assertEquals(5, g.screen());
        assertEquals(100, g.coins());

        g.tap("btnShopRewarded");
        g.seconds(3.6f);
        g.tap("btnAdContinue");
        assertEquals(5, g.screen());
        // Watching to the end credits rewardedAdCoins, 100 + 25 = 125, and counts one rewarded ad
        // for today.
        assertEquals(125, g.coins());
        assertEquals(1, GameDriver.prefs().getInt("ret_rewarded_ads", 0));
        assertEquals(1, GameDriver.prefs().getInt("ads_rewarded_today", 0));
    }
}
