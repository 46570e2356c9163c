/*
 * Plays the first stage, and two variants of it, through the GameDriver on a Robolectric activity.
 * Each test taps Play and draws strokes in screen pixels. It then runs the stage to its end and
 * reads the phase, the rewards and the saved prefs. Across these tests, phase 0 means no shield is
 * drawn yet, 1 means a shield is in place, 2 is a win and 3 is a failure. A fresh home screen
 * starts with 100 coins.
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

/** Playing a stage, and the ink and scoring rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class PlayTest {
    @Test
    public void lidOverThePupHoldsUntilTheCountdownEndsAndWins() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        // Screen 2 is the play screen.
        assertEquals(2, g.screen());
        g.lid();
        assertEquals(1, g.phase());
        g.finishStage();
        assertEquals(2, g.phase());
        // 400 of 1400 ink used: 71% left gives 3 stars; 10 + 3 x 5 + 5 perfect-ink bonus.
        assertEquals(3, g.get("earnedStars"));
        assertEquals(30, g.get("earnedCoins"));
        // The earned 30 coins are added to the 100 the home screen starts with.
        assertEquals(130, g.coins());
        assertEquals(2, GameDriver.prefs().getInt("highest_unlocked", 0));
        assertEquals(3, GameDriver.prefs().getInt("stars_lvl_1", 0));
        // One win advances both of the first two daily quests by one.
        assertEquals(1, GameDriver.prefs().getInt("ret_q_prog_0", 0));
        assertEquals(1, GameDriver.prefs().getInt("ret_q_prog_1", 0));
        assertEquals(3100, GameDriver.prefs().getInt("best_lb_score", 0));
    }

    @Test
    public void moreInkGivesFewerStarsAndNoBonus() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        // The level's own hint dome, about 790 of 1400 ink: 44% left gives 2 stars.
        g.stroke(280, 1020, 310, 830, 500, 760, 690, 830, 720, 1020);
        g.finishStage();
        assertEquals(2, g.phase());
        assertEquals(2, g.get("earnedStars"));
        // The coins follow the rule above without the perfect-ink bonus: 10 + 2 x 5 = 20.
        assertEquals(20, g.get("earnedCoins"));
    }

    @Test
    public void strokeThatLeavesThePupOpenIsStung() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        g.openStroke();
        g.finishStage();
        assertEquals(3, g.phase());
        assertEquals("STUNG BY ANGRY BEES!", g.get("failReason"));
        // A failure pays nothing and unlocks nothing.
        assertEquals(100, g.coins());
        assertEquals(1, (int) (Integer) g.get("highestUnlocked"));
    }

    @Test
    public void lidPushedDeepIntoTheLedgesRisesBackOut() throws Exception {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        g.lid();
        Object body = g.get("shieldBody");
        java.lang.reflect.Field cmY = body.getClass().getDeclaredField("cmY");
        cmY.setAccessible(true);
        // The lid's ends now lie 50 units inside the ledges (top at y 1020), past the 14-unit radius.
        float sunk = cmY.getFloat(body) + 60f;
        cmY.setFloat(body, sunk);
        g.frames(10);
        // Screen y grows downward, so a smaller cmY after ten frames means the lid has risen back
        // out of the ledges.
        assertTrue(cmY.getFloat(body) < sunk);
    }

    @Test
    public void inkIsRefusedWhenTooShortNearPupsAndHivesInsideBlocksAndPastTheBudget() {
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        // Taken once; the later checks read this same list object.
        List<?> pts = (List<?>) g.get("drawPts");

        // The stroke is only 20 units long.
        g.stroke(300, 1010, 320, 1010);
        assertEquals("Draw a longer shield to protect the pup!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, g.phase());
        assertTrue(pts.isEmpty());

        // A stroke may not start on the pup (500, 1215), the hive (230, 430) or inside a ledge.
        g.stroke(500, 1215, 500, 900);
        g.stroke(230, 430, 230, 700);
        g.stroke(100, 1300, 100, 1100);
        assertTrue(pts.isEmpty());
        assertFalse((Boolean) g.get("isDrawingPointer"));

        // A stroke that runs into the pup stops growing before it.
        g.stroke(380, 1215, 620, 1215);
        // The stroke stops just short of the pup, leaving at most its start point.
        assertTrue(pts.size() <= 1);

        // Long zigzags stop at the 1400-unit ink budget.
        g.stroke(100, 400, 900, 400, 100, 500, 900, 500, 100, 600);
        float ink = (Float) g.get("inkUsed");
        // The ink ends between 1300 and 1400, and the clipped stroke still counts as a shield.
        assertTrue(ink <= 1400f && ink > 1300f);
        assertEquals(1, g.phase());
    }

    @Test
    public void proceduralStageBuildsAndPlays() {
        // Level 31 is the one these asserts expect to be built procedurally.
        GameDriver.prefs().edit().putInt("highest_unlocked", 31).putInt("current_level", 31).commit();
        GameDriver g = GameDriver.home();
        g.tap("btnHomePlay");
        LevelEngine.LevelDef def = (LevelEngine.LevelDef) g.get("activeDef");
        assertEquals(31, def.levelNum);
        assertTrue(def.procedural);
        assertFalse(def.pups.isEmpty());
        assertFalse(((List<?>) g.get("simBees")).isEmpty());
        // Draws horizontal strokes 60 px apart from y 250 down until one is accepted, leaving
        // phase 0, or y reaches 1500.
        for (int y = 250; y < 1500 && g.phase() == 0; y += 60) g.stroke(80, y, 420, y);
        assertEquals(1, g.phase());
        g.finishStage();
        // Either ending passes; the test only requires that a procedural stage runs to a result.
        assertTrue(g.phase() == 2 || g.phase() == 3);
    }
}
