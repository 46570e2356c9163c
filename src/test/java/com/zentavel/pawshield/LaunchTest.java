/*
 * Robolectric test of what happens at launch. On the first run the splash plays, then the three
 * onboarding steps lead to home and set onboarding_done. A later launch skips onboarding and
 * arrives on home once the 2 s splash is over.
 */
package com.zentavel.pawshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class LaunchTest {
    @Test
    public void firstLaunchOnboardsThenLaterLaunchGoesStraightHome() {
        GameDriver g = GameDriver.launch();
        g.seconds(1.0f);
        // At 1 s the splash logo is still showing; by 2 s it has gone and onboarding, screen 0, is
        // up.
        assertTrue((Boolean) g.get("splashLogoPhase"));
        g.seconds(1.0f);
        assertFalse((Boolean) g.get("splashLogoPhase"));
        assertEquals(0, g.screen());
        g.tap("btnOnboardGo");
        // Each GO advances one onboarding step, and the third GO leaves for home.
        g.tap("btnOnboardGo");
        assertEquals(2, g.get("onboardingStep"));
        g.tap("btnOnboardGo");
        assertEquals(1, g.screen());
        assertTrue(GameDriver.prefs().getBoolean("onboarding_done", false));
        // More than 40 distinct sampled colours shows that home actually drew its art.
        assertTrue(GameDriver.colours(g.draw()) > 40);
        g.close();

        GameDriver again = GameDriver.launch();
        again.seconds(2.0f);
        assertEquals(1, again.screen());
    }
}
