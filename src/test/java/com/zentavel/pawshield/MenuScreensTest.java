/*
 * Robolectric tests for the menu screens: the stage picker on home, each home button and the
 * screen or dialog it opens, level select paging, the pup and ink armory, and the coin store.
 * Shared preferences seed the unlocks and the wallet before launch, and the results are checked
 * against view fields read by reflection and against saved preferences. The wallet starts at 100
 * coins unless it is seeded. Screens are numbered as follows: 1 home, 2 play, 3 levels, 4 armory,
 * 5 shop, 6 settings, 8 daily, 9 leaderboard.
 */
package com.zentavel.pawshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, level select, the pup & ink armory and the coin store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class MenuScreensTest {
    /**
     * Gets the title of the newest AlertDialog through its Robolectric shadow.
     */
    private static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void homeStagePickerStaysWithinUnlockedStagesAndButtonsOpenTheirScreens() {
        // With stages up to 3 unlocked, two NEXT taps go from 1 to 3. A third is refused with a
        // toast, and PREV saves stage 2 as the current level.
        GameDriver.prefs().edit().putInt("highest_unlocked", 3).commit();
        GameDriver g = GameDriver.home();
        g.tap("btnHomeStageNext");
        g.tap("btnHomeStageNext");
        assertEquals(3, g.get("currentLevel"));
        g.tap("btnHomeStageNext");
        assertEquals("Clear Stage 3 to unlock Stage 4!", ShadowToast.getTextOfLatestToast());
        assertEquals(3, g.get("currentLevel"));
        g.tap("btnHomeStagePrev");
        assertEquals(2, GameDriver.prefs().getInt("current_level", 0));

        // The shop button and the wallet pill both open the shop, screen 5, and every screen here
        // returns to home through BACK.
        String[] buttons = {"btnHomeLevels", "btnHomeSkins", "btnHomeShop", "btnHomeWalletPill", "btnHomeSettings", "btnHomeDaily", "btnHomeChampFlash"};
        int[] screens = {3, 4, 5, 5, 6, 8, 9};
        for (int i = 0; i < buttons.length; i++) {
            g.tap(buttons[i]);
            assertEquals(buttons[i], screens[i], g.screen());
            g.tap("btnBack");
            assertEquals(1, g.screen());
        }
        g.tap("btnHomeAccount");
        assertEquals("CONNECT AGS ACCOUNT", latestDialogTitle());
        g.tap("btnHomeAdNoAds");
        assertEquals("REMOVE ADS FOREVER", latestDialogTitle());
        g.tap("btnHomePlay");
        assertEquals(2, g.screen());
        // PLAY opens the stage chosen last in the picker, stage 2.
        assertEquals(2, ((LevelEngine.LevelDef) g.get("activeDef")).levelNum);
    }

    @Test
    public void levelSelectPagesLockedCellsAndPlay() {
        GameDriver.prefs().edit().putInt("highest_unlocked", 3).commit();
        GameDriver g = GameDriver.home();
        g.tap("btnHomeLevels");
        // Cell 5 on page 0 is stage 6, and cell 0 on page 1 is stage 21, which puts 20 stages on a
        // page.
        g.tap("levelCellRects", 5);
        assertEquals("Stage 6 locked! Clear Stage 3 first.", ShadowToast.getTextOfLatestToast());
        g.tap("btnPageNext");
        assertEquals(1, g.get("levelPage"));
        g.tap("levelCellRects", 0);
        assertEquals("Stage 21 locked! Clear Stage 3 first.", ShadowToast.getTextOfLatestToast());
        g.tap("btnPagePrev");
        // PREV from page 0 stays on page 0.
        g.tap("btnPagePrev");
        assertEquals(0, g.get("levelPage"));
        // Cell 2 is stage 3, which is unlocked, so tapping it starts play.
        g.tap("levelCellRects", 2);
        assertEquals(2, g.screen());
        assertEquals(3, g.get("currentLevel"));
    }

    @Test
    public void armoryBuysEquipsAndRefusesWhenTooPoor() {
        GameDriver.prefs().edit().putInt("wallet_coins", 200).commit();
        GameDriver g = GameDriver.home();
        g.tap("btnHomeSkins");
        g.tap("skinCardRects", 1);
        // Buying skin 1 costs 180 coins, 200 → 20, and equips it at once.
        assertEquals(20, g.coins());
        assertEquals(1, g.get("selectedSkin"));
        assertTrue(GameDriver.prefs().getBoolean("skin_unl_1", false));
        g.tap("inkCardRects", 2);
        // Ink 2 costs 220, which is more than 20, so only a toast appears and nothing is unlocked.
        assertEquals("Need 220 AGS!", ShadowToast.getTextOfLatestToast());
        assertFalse(GameDriver.prefs().getBoolean("ink_unl_2", false));
        g.tap("skinCardRects", 0);
        g.tap("skinCardRects", 1);
        // Tapping skins that are already owned switches between them at no charge, and the
        // selection is saved.
        assertEquals(20, g.coins());
        assertEquals(1, GameDriver.prefs().getInt("selected_skin", 0));
    }

    @Test
    public void inkSetsTheShieldsMass() {
        GameDriver.prefs().edit().putBoolean("ink_unl_2", true).putInt("selected_ink", 2).commit();
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        g.lid();
        // The shield body exists only once the lid stroke is finished.
        Object body = g.get("shieldBody");
        float invMass = 0;
        try {
            java.lang.reflect.Field f = body.getClass().getDeclaredField("invMass");
            f.setAccessible(true);
            invMass = f.getFloat(body);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // 400 units of titanium ink: 400 / 220 x 1.55.
        assertEquals(1f / (400f / 220f * 1.55f), invMass, 1e-4f);
    }

    @Test
    public void storePacksCreditCoinsAndNoAdsCanBeBoughtWithCoins() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomeShop");
        g.tap("btnShopPacks", 1);
        g.clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Pack 1 adds 480 coins, 100 → 580, and the starter offer adds 400, giving 980. Together
        // the two purchases record 698 cents.
        assertEquals(580, g.coins());
        g.tap("btnShopStarter");
        g.clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(980, g.coins());
        assertEquals(698, GameDriver.prefs().getInt("ret_iap_cents", 0));

        g.tap("btnShopNoAds");
        g.clickDialog(AlertDialog.BUTTON_NEUTRAL);
        // No-ads paid with coins, the NEUTRAL button, costs 1200 and is refused 220 short at 980.
        assertEquals("Need 220 more AGS!", ShadowToast.getTextOfLatestToast());
        assertEquals(980, g.coins());
        g.tap("btnShopPacks", 0);
        g.clickDialog(AlertDialog.BUTTON_POSITIVE);
        g.tap("btnShopPacks", 0);
        g.clickDialog(AlertDialog.BUTTON_POSITIVE);
        g.tap("btnShopPacks", 0);
        g.clickDialog(AlertDialog.BUTTON_POSITIVE);
        g.tap("btnShopNoAds");
        g.clickDialog(AlertDialog.BUTTON_NEUTRAL);
        // Three pack-0 purchases bring the total to 1250, and 1250 − 1200 = 50 after the removal,
        // so pack 0 adds 90.
        assertEquals(50, g.coins());
        g.tap("btnBack");
        g.draw();
        // Once ads are removed, home no longer lays out its no-ads button.
        assertTrue(((RectF) g.get("btnHomeAdNoAds")).isEmpty());
    }

    @Test
    public void rewardedAdsForCoinsStopAtTheDailyCap() {
        // Four of the default cap of five rewarded ads are already recorded for the day key
        // RetentionEngine.localDayKey(0) returns.
        GameDriver.prefs().edit().putInt("ads_rewarded_today", 4).putString("ads_reward_day", RetentionEngine.localDayKey(0)).commit();
        GameDriver g = GameDriver.home();
        g.tap("btnHomeShop");
        g.tap("btnShopRewarded");
        g.seconds(3.6f);
        g.tap("btnAdContinue");
        // The fifth ad still pays 25, 100 → 125.
        assertEquals(125, g.coins());
        g.tap("btnShopRewarded");
        // At the cap, REWARDED opens no ad and the shop stays up.
        assertEquals(5, g.screen());
    }
}
