/*
 * Robolectric test of the leaderboard while the server is unreachable, with the URL set to port 9.
 * The board shows ten simulated rows whose top score depends on the chosen tab. It offers sign-in
 * and hides message editing. A manual SYNC is turned down if it comes within 15 s of the last one.
 * GameDriver.until waits out the API client's thread by watching for the toast it posts.
 */
package com.zentavel.pawshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The leaderboard with no server: the simulated table, its tabs and the SYNC limit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class LeaderboardOfflineTest {
    /**
     * Reads the score field of the first row by reflection, because the row type is not visible to
     * the test.
     */
    private static int topScore(GameDriver g) throws Exception {
        Object row = ((List<?>) g.get("lbTop10")).get(0);
        java.lang.reflect.Field f = row.getClass().getDeclaredField("score");
        f.setAccessible(true);
        return f.getInt(row);
    }

    @Test
    public void simulatedTableWithTabsAndSyncAtMostOncePer15Seconds() throws Exception {
        GameDriver g = GameDriver.home();
        g.tap("btnHomeChampFlash");
        assertEquals(9, g.screen());
        assertEquals(10, ((List<?>) g.get("lbTop10")).size());
        assertFalse((Boolean) g.get("lbFromServer"));
        // The simulated top scores are 4800 on the default tab, 9600 on MONTHLY and 18500 on the
        // third tab.
        assertEquals(4800, topScore(g));
        g.draw();
        // With nobody signed in, the sign-in button is laid out and the edit-message button rect
        // stays empty.
        assertFalse(((RectF) g.get("btnLbSignIn")).isEmpty());
        assertTrue(((RectF) g.get("btnLbEditMsg")).isEmpty());

        g.tap("btnLbTabs", 1);
        assertEquals("MONTHLY", g.get("lbPeriod"));
        assertEquals(9600, topScore(g));
        g.tap("btnLbTabs", 2);
        assertEquals(18500, topScore(g));

        // The first SYNC tries the server and, when it fails, keeps the offline table of ten rows.
        g.tap("btnLbRefresh");
        g.until(() -> "Offline preview shown (server unreachable)".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, ((List<?>) g.get("lbTop10")).size());
        g.tap("btnLbRefresh");
        // A second tap right away is refused by the rate limit, without another network attempt.
        assertEquals("Already up to date \u2014 try again in a few seconds", ShadowToast.getTextOfLatestToast());
        // The limit counts wall-clock time: 15 s pass.
        g.set("lastManualLbRefreshMs", (Long) g.get("lastManualLbRefreshMs") - 15_000L);
        // Clearing the toasts makes until wait for a new toast rather than match the old one.
        ShadowToast.reset();
        g.tap("btnLbRefresh");
        g.until(() -> "Offline preview shown (server unreachable)".equals(ShadowToast.getTextOfLatestToast()));
    }
}
