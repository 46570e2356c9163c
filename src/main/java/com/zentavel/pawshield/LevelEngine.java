/*
 * Turns a level number into a new LevelDef that holds terrain rectangles, anchor pegs, pup spawns,
 * hive spawns and tuning numbers, all placed in a 1000 by 1600 world. getLevel sends numbers up to
 * 30 to fixed layouts: a switch covers stages 1–8, and a formula-driven table covers stages 9–30.
 * Higher numbers go to a generator whose java.util.Random is seeded only from the level number, so
 * each number always yields the same layout. Each call allocates fresh objects, so a caller may
 * mutate its LevelDef without affecting later calls. The generator ends by scaling hive sizes down
 * when their total exceeds 44.
 */
package com.zentavel.pawshield;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * LevelEngine builds 30 handcrafted gauntlet stages and an infinite deterministic procedural branch.
 * <p>
 * Each level defines terrain blocks, anchor pegs, pup spawns, and bee hives.
 * All geometry is grounded in the 1000×1600 world space.
 */
public class LevelEngine {

    /**
     * Many positions below are written relative to these, such as WORLD_H - 580f for a block that
     * ends at the bottom edge. Plenty of x values are literals like 355f, though, so changing
     * WORLD_W moves only the pieces expressed in terms of it.
     */
    public static final float WORLD_W = 1000f;
    public static final float WORLD_H = 1600f;

    /**
     * getLevel treats numbers up to this as fixed stages. The table for stages 9–30 holds exactly
     * 22 titles, so a larger count would reuse its last title.
     */
    public static final int HANDCRAFTED_COUNT = 30;

    /**
     * Biome ids must stay 0–5 and contiguous. The generator uses n % 6 directly as the biome, and
     * the stage 9–30 table indexes a six-entry wheel with n % 6.
     */
    public static final int BIOME_MEADOW = 0;
    public static final int BIOME_CANYON = 1;
    public static final int BIOME_SKY = 2;
    public static final int BIOME_VOLCANO = 3;
    public static final int BIOME_TEMPLE = 4;
    public static final int BIOME_CAVERN = 5;

    /**
     * Stored in TerrainBlock.kind. The builders pick grass, temple, earth or stone as a biome's
     * platform kind, and spikes or lava as hazard kinds.
     */
    public static final int TERRAIN_GRASS = 0;
    public static final int TERRAIN_STONE = 1;
    public static final int TERRAIN_SPIKES = 2;
    public static final int TERRAIN_LAVA = 3;
    public static final int TERRAIN_TEMPLE = 4;
    public static final int TERRAIN_EARTH = 5;
    public static final int TERRAIN_BONE = 6;
    public static final int TERRAIN_ROPE = 7;

    /**
     * Scalars are fixed by the constructor, while the four lists start empty. The builders fill
     * the lists after construction, and capTotalBees later overwrites hive entries in place.
     */
    public static class LevelDef {
        public final int levelNum;
        public final String title;
        public final String subtitle;
        public final int biome;
        public final boolean procedural;

        /**
         * Stages 1–8 pass literal values here. Later stages compute each value from the level
         * number inside their builder.
         */
        public final float inkBudget;
        public final float surviveSeconds;
        public final float beeSpeed;
        public final float beePushForce;
        public final float beeLiftFactor;

        /**
         * Only the references are final. Builders append to these lists, so a LevelDef is complete
         * only once its builder returns.
         */
        public final List<TerrainBlock> blocks = new ArrayList<>();
        public final List<AnchorPeg> pegs = new ArrayList<>();
        public final List<PupSpawn> pups = new ArrayList<>();
        public final List<HiveSpawn> hives = new ArrayList<>();

        /**
         * Flat x, y pairs in world coordinates. Stages 1–3 pass five points. Stages 4 and 5 pass
         * six points, ending on the starting point to close a loop. Stage 6 onward and every
         * generated level pass null, so readers must check for null.
         */
        public final float[] hintPolyline;

        public LevelDef(int levelNum, String title, String subtitle, int biome, boolean procedural,
                        float inkBudget, float surviveSeconds, float beeSpeed, float beePushForce, float beeLiftFactor,
                        float[] hintPolyline) {
            this.levelNum = levelNum;
            this.title = title;
            this.subtitle = subtitle;
            this.biome = biome;
            this.procedural = procedural;
            this.inkBudget = inkBudget;
            this.surviveSeconds = surviveSeconds;
            this.beeSpeed = beeSpeed;
            this.beePushForce = beePushForce;
            this.beeLiftFactor = beeLiftFactor;
            this.hintPolyline = hintPolyline;
        }
    }

    /**
     * (x, y) is the upper-left corner. Floors are built with y = WORLD_H - h, so y + h lands on
     * the world's lower edge at 1600.
     */
    public static class TerrainBlock {
        public final float x, y, w, h;
        public final int kind;

        public TerrainBlock(float x, float y, float w, float h, int kind) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.kind = kind;
        }
    }

    /**
     * Every peg in this file has a radius between 20 and 24.
     */
    public static class AnchorPeg {
        public final float x, y, r;

        public AnchorPeg(float x, float y, float r) {
            this.x = x;
            this.y = y;
            this.r = r;
        }
    }

    /**
     * Spawn y values sit about r plus 4 above the block beneath. In stage 1, for example, y is
     * 1215 and r is 56, so y + r = 1271, four units above the floor top at 1275.
     */
    public static class PupSpawn {
        public final float x, y, r;

        public PupSpawn(float x, float y, float r) {
            this.x = x;
            this.y = y;
            this.r = r;
        }
    }

    /**
     * Immutable. capTotalBees changes a count by swapping in a new HiveSpawn.
     */
    public static class HiveSpawn {
        public final float x, y;
        public final int beeCount;
        public final boolean boxHive;

        /**
         * Defaults boxHive to false. Every hive in stages 1–8 and every generated hive use this
         * form.
         */
        public HiveSpawn(float x, float y, int beeCount) {
            this(x, y, beeCount, false);
        }

        public HiveSpawn(float x, float y, int beeCount, boolean boxHive) {
            this.x = x;
            this.y = y;
            this.beeCount = beeCount;
            this.boxHive = boxHive;
        }
    }

    /**
     * Returns a newly built level each time. Numbers 1–30 come from fixed layouts, and anything
     * higher comes from the seeded generator.
     */
    public static LevelDef getLevel(int levelNum) {
        // Zero or negative input yields stage 1.
        if (levelNum < 1) levelNum = 1;
        if (levelNum <= HANDCRAFTED_COUNT) return buildHandcraftedLevel(levelNum);
        return generateProceduralLevel(levelNum);
    }

    /**
     * Cases 1–8 return from inside the switch. Any other n falls through to the stage 9–30 table,
     * and getLevel only passes 1–30 here.
     */
    private static LevelDef buildHandcraftedLevel(int n) {
        LevelDef l;

        switch (n) {

            // ---------------------------------------------------------
            // STAGE 1 — MEADOW POCKET
            // ---------------------------------------------------------
            case 1: {
                l = new LevelDef(1, "MEADOW POCKET",
                        "Draw ONE dome over the pit before lifting your finger!", BIOME_MEADOW, false,
                        1400f, 6.0f, 355f, 1.05f, 0.0f,
                        new float[]{280f,1020f, 310f,830f, 500f,760f, 690f,830f, 720f,1020f});
                // The pillars span x 0–355 and 645–1000 with tops at 1020. The floor between them
                // starts lower, at 1275, which makes the pit; the hint's end points at y 1020 sit
                // on the pillar tops.
                l.blocks.add(new TerrainBlock(0f, WORLD_H - 580f, 355f, 580f, TERRAIN_GRASS));
                l.blocks.add(new TerrainBlock(WORLD_W - 355f, WORLD_H - 580f, 355f, 580f, TERRAIN_GRASS));
                l.blocks.add(new TerrainBlock(355f, WORLD_H - 325f, WORLD_W - 710f, 325f, TERRAIN_GRASS));
                l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 385f, 56f));
                // A single hive at the upper left, 8 bees.
                l.hives.add(new HiveSpawn(230f, 430f, 8));
                return l;
            }

            // ---------------------------------------------------------
            // STAGE 2 — TWIN HIVE SIEGE (2 hives)
            // ---------------------------------------------------------
            case 2: {
                l = new LevelDef(2, "TWIN HIVE SIEGE",
                        "Two swarms! Anchor both ends firmly onto the grass ledges.", BIOME_MEADOW, false,
                        1500f, 6.0f, 385f, 1.25f, 0.25f,
                        new float[]{270f,1000f, 320f,820f, 500f,770f, 680f,820f, 730f,1000f});
                // Same pit shape as stage 1, but the pillars are 340 wide with tops at 1000. The
                // hives mirror each other at x 195 and 805.
                l.blocks.add(new TerrainBlock(0f, WORLD_H - 600f, 340f, 600f, TERRAIN_GRASS));
                l.blocks.add(new TerrainBlock(WORLD_W - 340f, WORLD_H - 600f, 340f, 600f, TERRAIN_GRASS));
                l.blocks.add(new TerrainBlock(340f, WORLD_H - 320f, WORLD_W - 680f, 320f, TERRAIN_GRASS));
                l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 380f, 56f));
                l.hives.add(new HiveSpawn(195f, 420f, 6));
                l.hives.add(new HiveSpawn(WORLD_W - 195f, 420f, 6));
                return l;
            }

            // ---------------------------------------------------------
            // STAGE 3 — CLIFFHANGER LEDGE (spikes + peg)
            // ---------------------------------------------------------
            case 3: {
                l = new LevelDef(3, "CLIFFHANGER LEDGE",
                        "Spikes below! Loop over the stone peg so your bar won't tip!", BIOME_MEADOW, false,
                        1600f, 6.5f, 405f, 1.45f, 0.45f,
                        new float[]{690f,940f, 460f,940f, 440f,770f, 690f,770f, 700f,940f});
                // The grass ledge covers x 440–1000 from y 1090 down. Spikes fill the open left
                // side from y 1420.
                l.blocks.add(new TerrainBlock(440f, WORLD_H - 510f, 560f, 510f, TERRAIN_GRASS));
                l.blocks.add(new TerrainBlock(0f, WORLD_H - 180f, 440f, 180f, TERRAIN_SPIKES));
                // The stone post starts at y 810 and is 280 tall, so its bottom at 1090 rests
                // exactly on the ledge top.
                l.blocks.add(new TerrainBlock(710f, WORLD_H - 790f, 75f, 280f, TERRAIN_STONE));
                l.pegs.add(new AnchorPeg(470f, 820f, 22f));
                // The pup's y plus r is 1030 + 54 = 1084, six units above the ledge.
                l.pups.add(new PupSpawn(595f, WORLD_H - 570f, 54f));
                l.hives.add(new HiveSpawn(210f, 440f, 8));
                l.hives.add(new HiveSpawn(WORLD_W - 210f, 440f, 6));
                return l;
            }

            // ---------------------------------------------------------
            // STAGE 4 — UPLIFT HORNETS (lower pegs at 880)
            // ---------------------------------------------------------
            case 4: {
                l = new LevelDef(4, "UPLIFT HORNETS",
                        "UPLIFT SWARM! Strong bees try to lift loose lines. Hook under!", BIOME_CANYON, false,
                        1650f, 6.5f, 425f, 1.75f, 0.85f,
                        new float[]{315f,845f, 315f,1140f, 685f,1140f, 685f,845f, 500f,800f, 315f,845f});
                // A full-width stone floor with its top at 1180. The pegs at y 880 sit at x 340
                // and 660, either side of the pup at x 500, whose bottom is 1122 + 54 = 1176.
                l.blocks.add(new TerrainBlock(0f, WORLD_H - 420f, WORLD_W, 420f, TERRAIN_STONE));
                l.pegs.add(new AnchorPeg(340f, WORLD_H - 720f, 22f));
                l.pegs.add(new AnchorPeg(WORLD_W - 340f, WORLD_H - 720f, 22f));
                l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 478f, 54f));
                l.hives.add(new HiveSpawn(190f, 430f, 7));
                l.hives.add(new HiveSpawn(WORLD_W - 190f, 430f, 7));
                return l;
            }

            // ---------------------------------------------------------
            // STAGE 5 — VOLCANO ANCHOR (pegs at 860)
            // ---------------------------------------------------------
            case 5: {
                l = new LevelDef(5, "VOLCANO ANCHOR",
                        "Lava below! Hook over both pegs so swarms can't tip your shield.", BIOME_VOLCANO, false,
                        1680f, 6.5f, 430f, 1.65f, 0.75f,
                        new float[]{310f,820f, 310f,1080f, 690f,1080f, 690f,820f, 500f,780f, 310f,820f});
                // The floating slab at x 340–660, y 1130–1220, is the only support. Lava covers y
                // 1410 to the bottom.
                l.blocks.add(new TerrainBlock(340f, WORLD_H - 470f, 320f, 90f, TERRAIN_STONE));
                l.blocks.add(new TerrainBlock(0f, WORLD_H - 190f, WORLD_W, 190f, TERRAIN_LAVA));
                l.pegs.add(new AnchorPeg(330f, WORLD_H - 740f, 24f));
                l.pegs.add(new AnchorPeg(WORLD_W - 330f, WORLD_H - 740f, 24f));
                l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 528f, 54f));
                l.hives.add(new HiveSpawn(190f, 420f, 8));
                l.hives.add(new HiveSpawn(WORLD_W - 190f, 420f, 8));
                return l;
            }

            // ---------------------------------------------------------
            // STAGE 6 — TWIN PUPS RESCUE (2 pups, central peg)
            // ---------------------------------------------------------
            case 6: {
                l = new LevelDef(6, "TWIN PUPS RESCUE",
                        "Two pups & fierce uplift bees! Wrap a heavy bridge around both!", BIOME_MEADOW, false,
                        1750f, 7.0f, 435f, 1.7f, 0.8f, null);
                l.blocks.add(new TerrainBlock(0f, WORLD_H - 450f, WORLD_W, 450f, TERRAIN_GRASS));
                // This stone block spans x 445–555 and y 1020–1150, standing on the floor between
                // the two pups at x 290 and 710. The central peg at y 845 sits above it.
                l.blocks.add(new TerrainBlock(445f, WORLD_H - 580f, 110f, 130f, TERRAIN_STONE));
                l.pegs.add(new AnchorPeg(WORLD_W / 2f, 845f, 24f));
                l.pups.add(new PupSpawn(290f, WORLD_H - 510f, 52f));
                l.pups.add(new PupSpawn(WORLD_W - 290f, WORLD_H - 510f, 52f));
                l.hives.add(new HiveSpawn(190f, 410f, 6));
                l.hives.add(new HiveSpawn(WORLD_W - 190f, 410f, 6));
                l.hives.add(new HiveSpawn(WORLD_W / 2f, 360f, 5));
                return l;
            }

            // ---------------------------------------------------------
            // STAGE 7 — INSIDE THE DEN (hive beside the pup)
            // ---------------------------------------------------------
            case 7: {
                l = new LevelDef(7, "INSIDE THE DEN",
                        "Danger! One hive sits beside the pup. Wall off & anchor!", BIOME_CANYON, false,
                        1550f, 7.0f, 430f, 1.6f, 0.65f, null);
                l.blocks.add(new TerrainBlock(0f, WORLD_H - 400f, WORLD_W, 400f, TERRAIN_STONE));
                l.pegs.add(new AnchorPeg(220f, 940f, 22f));
                l.pups.add(new PupSpawn(340f, WORLD_H - 458f, 54f));
                // This hive at (750, 1080) shares the pup's height band near the floor, unlike the
                // second hive high up at y 420.
                l.hives.add(new HiveSpawn(750f, WORLD_H - 520f, 8));
                l.hives.add(new HiveSpawn(340f, 420f, 7));
                return l;
            }

            // ---------------------------------------------------------
            // STAGE 8 — TRIPLE SWARM SKY (3 hives, spikes below)
            // ---------------------------------------------------------
            case 8: {
                l = new LevelDef(8, "TRIPLE SWARM SKY",
                        "UPLIFT WARNING! Heavy hornets dive & lift weak rooftops!", BIOME_SKY, false,
                        1650f, 7.0f, 445f, 1.85f, 0.95f, null);
                // A grass slab at x 260–740, y 1120–1210, sits over a spike floor starting at
                // 1430. The pup's bottom is 1062 + 54 = 1116.
                l.blocks.add(new TerrainBlock(260f, WORLD_H - 480f, 480f, 90f, TERRAIN_GRASS));
                l.blocks.add(new TerrainBlock(0f, WORLD_H - 170f, WORLD_W, 170f, TERRAIN_SPIKES));
                l.pegs.add(new AnchorPeg(300f, 910f, 22f));
                l.pegs.add(new AnchorPeg(WORLD_W - 300f, 910f, 22f));
                l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 538f, 54f));
                l.hives.add(new HiveSpawn(165f, 430f, 6));
                l.hives.add(new HiveSpawn(WORLD_W / 2f, 355f, 7));
                l.hives.add(new HiveSpawn(WORLD_W - 165f, 430f, 6));
                return l;
            }
        }

        // Stages 9–30 — campaign backbone + extreme gauntlet
        return buildExtendedHandcrafted(n);
    }

    // =========================================================
    // STAGES 9–30 HANDCRAFTED BACKBONE
    // =========================================================
    private static LevelDef buildExtendedHandcrafted(int n) {

        // Rotates biomes by n % 6. Stage 9 lands on index 3 (canyon), stage 12 on index 0
        // (volcano), and stage 30 on index 0 again.
        final int[] BIOME_WHEEL = new int[] { BIOME_VOLCANO, BIOME_TEMPLE, BIOME_CAVERN, BIOME_CANYON, BIOME_SKY, BIOME_MEADOW };
        int biome = BIOME_WHEEL[n % 6];

        final String[] TITLES = new String[] {
                "VOLCANIC ARCH", "MOSSY TEMPLE VASE", "HORNET LIFT TRAP", "SUBTERRANEAN BONE PIT",
                "SPIKE CANYON", "CLOUD CITADEL", "CRATER BUNKER", "LAVA FULCRUM",
                "ROPE TEMPLE RUINS", "EARTH CAVERN DEN", "ROYAL NEST",
                "CO-OP SWARM LIFT", "SKYHOOK LABYRINTH", "QUEEN UPLIFT SIEGE",
                "OBSIDIAN CHIMNEY", "THUNDER PEAK", "SWARM VORTEX",
                "SOLAR ISLAND", "STEEL HANGAR", "EMBER CROSSFIRE", "TEMPLE GAUNTLET", "EMPEROR HIVE"
        };
        // Maps stage 9 to index 0 and stage 30 to index 21. The 22 titles cover 9–30 exactly, and
        // the clamp keeps other inputs inside the array.
        String title = TITLES[Math.min(TITLES.length - 1, Math.max(0, n - 9))];

        // Ink falls by 23 per stage: 1340 at stage 9 and 1340 - 21 * 23 = 857 at stage 30, so the
        // 840 floor is not reached within this range.
        float inkBudget = Math.max(840f, 1340f - (n - 9) * 23f);
        // Survival time is 7.0 s for stages 9–13, 7.5 s for 14–23 and 8.5 s for 24–30.
        float surviveSec = n >= 24 ? 8.5f : (n >= 14 ? 7.5f : 7.0f);
        // Speed rises by 9.5 per stage, from 470 at stage 9 to 669.5 at stage 30.
        float beeSpeed = Math.min(690f, 470f + (n - 9) * 9.5f);

        // Push rises by 0.045 per stage, from 1.85 at stage 9 to 2.795 at stage 30.
        float beePush = Math.min(2.8f, 1.85f + (n - 9) * 0.045f);

        // Lift follows three regimes. Even stages below 14 get a flat 0.62 (for example 10 and
        // 12). Other stages below 20 follow 0.72 + 0.035 per stage, giving 0.72 at 9, 0.86 at 13
        // and 1.07 at 19. From stage 20 it restarts at 1.05 and climbs by 0.045, reaching 1.5 at
        // 30.
        float lift = n >= 20 ? Math.min(1.75f, 1.05f + (n - 20) * 0.045f) : ((n < 14 && n % 2 != 1) ? 0.62f : Math.min(1.15f, 0.72f + (n - 9) * 0.035f));

        // Checked in order: stage 30, then stages 20 and up, then multiples of 3. The
        // multiple-of-3 branch is reached only by stages 9, 12, 15 and 18.
        String subtitle;
        if (n == 30) {
            subtitle = "STAGE 30 FINALE · Swarm Co-op Lift & Multi-Angle Siege! Stages 31+ unlock ∞!";
        } else if (n >= 20) {
            subtitle = "SWARM LIFT ALERT · Bees team up to lift loose barriers! Hook tightly!";
        } else if (n % 3 == 0) {
            subtitle = "FLANK AMBUSH · Tight ink! Guard top, side & under-ledge gaps!";
        } else {
            subtitle = "HEAVY UPLIFT SWARM · Wedge or anchor around pegs!";
        }

        LevelDef l = new LevelDef(n, title, subtitle, biome, false,
                inkBudget, surviveSec, beeSpeed, beePush, lift, null);

        // Platform kind for the biome. Only modes 0–3 use it; modes 4–7 hard-code their terrain
        // kinds.
        int prop = TERRAIN_GRASS;
        if (biome == BIOME_TEMPLE) prop = TERRAIN_TEMPLE;
        else if (biome == BIOME_CAVERN) prop = TERRAIN_EARTH;
        else if (biome == BIOME_VOLCANO || biome == BIOME_CANYON) prop = TERRAIN_STONE;

        // The layout is chosen by n % 8: stage 9 gives mode 1, stage 16 gives mode 0 and stage 30
        // gives mode 6. Across stages 9–30, each mode appears two or three times.
        int mode = n % 8;
        if (mode == 0) {
            // The left tower tops out at 1020 and the right at 1180, with lava between them from x
            // 310 to 690. The spike column at x 470–530 starts at 1030 and, being 330 tall,
            // reaches down to the lava top at 1360.
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 580f, 310f, 580f, prop));
            l.blocks.add(new TerrainBlock(WORLD_W - 310f, WORLD_H - 420f, 310f, 420f, prop));
            l.blocks.add(new TerrainBlock(310f, WORLD_H - 240f, WORLD_W - 620f, 240f, TERRAIN_LAVA));
            l.blocks.add(new TerrainBlock(WORLD_W / 2f - 30f, WORLD_H - 570f, 60f, 330f, TERRAIN_SPIKES));
            l.pegs.add(new AnchorPeg(365f, WORLD_H - 765f, 22f));
            l.pegs.add(new AnchorPeg(635f, WORLD_H - 645f, 22f));
            // Each pup sits six units above its tower: 964 + 50 = 1014 on the left, 1124 + 50 =
            // 1174 on the right.
            l.pups.add(new PupSpawn(165f, WORLD_H - 636f, 50f));
            l.pups.add(new PupSpawn(WORLD_W - 165f, WORLD_H - 476f, 50f));
            // The central hive grows with n / 5 (integer division), giving 11 bees at stage 16 and
            // 12 at stage 24.
            l.hives.add(new HiveSpawn(WORLD_W / 2f, 345f, 8 + (n / 5), false));
            l.hives.add(new HiveSpawn(140f, 460f, 7, false));
            l.hives.add(new HiveSpawn(WORLD_W - 140f, 760f, 7, false));
        } else if (mode == 1) {
            // A 210-wide platform centred at x 395–605 with its top at 1090. The pup's bottom is
            // 1034 + 52 = 1086, and lava runs from 1390.
            l.blocks.add(new TerrainBlock((WORLD_W - 210f) / 2f, WORLD_H - 510f, 210f, 90f, prop));
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 210f, WORLD_W, 210f, TERRAIN_LAVA));
            l.pegs.add(new AnchorPeg(WORLD_W / 2f, WORLD_H - 735f, 24f));
            l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 566f, 52f));
            l.hives.add(new HiveSpawn(155f, 420f, 8));
            l.hives.add(new HiveSpawn(WORLD_W - 155f, 420f, 8));
            // These two low hives at y 1140 flank the platform from the sides, in addition to the
            // pair at y 420.
            l.hives.add(new HiveSpawn(140f, WORLD_H - 460f, 6));
            l.hives.add(new HiveSpawn(WORLD_W - 140f, WORLD_H - 460f, 6));
        } else if (mode == 2) {
            // A bar at x 260–740, y 740–835, sits above an earth column at x 290–710 whose top is
            // 1130. Spike pits lie on both sides of the column.
            l.blocks.add(new TerrainBlock(260f, WORLD_H - 860f, 480f, 95f, prop));
            l.blocks.add(new TerrainBlock(290f, WORLD_H - 470f, WORLD_W - 580f, 470f, TERRAIN_EARTH));
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 200f, 290f, 200f, TERRAIN_SPIKES));
            l.blocks.add(new TerrainBlock(WORLD_W - 290f, WORLD_H - 200f, 290f, 200f, TERRAIN_SPIKES));
            l.pegs.add(new AnchorPeg(335f, WORLD_H - 680f, 21f));
            l.pegs.add(new AnchorPeg(WORLD_W - 335f, WORLD_H - 680f, 21f));
            l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 528f, 52f));
            // Box hives at y 885, level with the gap between the bar and the column.
            l.hives.add(new HiveSpawn(115f, WORLD_H - 715f, 8, true));
            l.hives.add(new HiveSpawn(WORLD_W - 115f, WORLD_H - 715f, 8, true));
            l.hives.add(new HiveSpawn(WORLD_W / 2f, 360f, 8, false));
        } else if (mode == 3) {
            // A left ledge at x 0–330, y 1030–1130, above a spike floor from 1400, plus a floating
            // spike block at x 420–550, y 690–810. The pup's bottom is 974 + 52 = 1026. Every hive
            // sits on the right or low in the centre.
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 570f, 330f, 100f, prop));
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 200f, WORLD_W, 200f, TERRAIN_SPIKES));
            l.blocks.add(new TerrainBlock(420f, WORLD_H - 910f, 130f, 120f, TERRAIN_SPIKES));
            l.pegs.add(new AnchorPeg(165f, WORLD_H - 775f, 22f));
            l.pegs.add(new AnchorPeg(355f, WORLD_H - 695f, 20f));
            l.pups.add(new PupSpawn(195f, WORLD_H - 626f, 52f));
            l.hives.add(new HiveSpawn(WORLD_W - 215f, 420f, 8));
            l.hives.add(new HiveSpawn(WORLD_W - 180f, WORLD_H - 650f, 7));
            l.hives.add(new HiveSpawn(WORLD_W / 2f - 10f, WORLD_H - 335f, 6));
        } else if (mode == 4) {
            // The outer towers span x 0–240 with tops at 855. The inner towers span 240–385 with
            // tops at 960. Both pairs are mirrored to 615–1000.
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 745f, 240f, 745f, TERRAIN_TEMPLE));
            l.blocks.add(new TerrainBlock(WORLD_W - 240f, WORLD_H - 745f, 240f, 745f, TERRAIN_TEMPLE));
            l.blocks.add(new TerrainBlock(240f, WORLD_H - 640f, 145f, 640f, TERRAIN_TEMPLE));
            l.blocks.add(new TerrainBlock(WORLD_W - 240f - 145f, WORLD_H - 640f, 145f, 640f, TERRAIN_TEMPLE));
            // This pedestal runs from x 385 to 615, exactly filling the gap between the inner
            // towers. The pup's bottom is 1225 + 52 = 1277, against the pedestal top at 1285.
            l.blocks.add(new TerrainBlock(WORLD_W / 2f - 115f, WORLD_H - 315f, 230f, 315f, TERRAIN_TEMPLE));
            // A thin full-width rope strip at y 635–663, above the peg row at y 825.
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 965f, WORLD_W, 28f, TERRAIN_ROPE));
            l.pegs.add(new AnchorPeg(350f, WORLD_H - 775f, 21f));
            l.pegs.add(new AnchorPeg(WORLD_W - 350f, WORLD_H - 775f, 21f));
            l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 375f, 52f));
            // 9 + n / 5 gives 11 bees at stage 12, 13 at stage 20 and 14 at stage 28.
            l.hives.add(new HiveSpawn(WORLD_W / 2f, 360f, 9 + (n / 5), false));
            l.hives.add(new HiveSpawn(195f, 445f, 7, false));
            l.hives.add(new HiveSpawn(WORLD_W - 195f, 445f, 7, false));
        } else if (mode == 5) {
            // Earth towers span x 0–330 and 670–1000 with tops at 860. The floor at x 330–670
            // fills the gap between them with its top at 1285. The bone bar at x 320–680, y
            // 560–642, overhangs each tower by 10.
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 740f, 330f, 740f, TERRAIN_EARTH));
            l.blocks.add(new TerrainBlock(WORLD_W - 330f, WORLD_H - 740f, 330f, 740f, TERRAIN_EARTH));
            l.blocks.add(new TerrainBlock(330f, WORLD_H - 315f, 340f, 315f, TERRAIN_EARTH));
            l.blocks.add(new TerrainBlock(320f, WORLD_H - 1040f, 360f, 82f, TERRAIN_BONE));
            l.pegs.add(new AnchorPeg(370f, WORLD_H - 645f, 21f));
            l.pegs.add(new AnchorPeg(WORLD_W - 370f, WORLD_H - 645f, 21f));
            l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 374f, 52f));
            // The central hive at y 455 sits above the bone bar. 9 + n / 6 gives 11 bees at stage
            // 13, 12 at stage 21 and 13 at stage 29.
            l.hives.add(new HiveSpawn(WORLD_W / 2f, WORLD_H - 1145f, 9 + (n / 6), false));
            l.hives.add(new HiveSpawn(140f, WORLD_H - 1205f, 7, true));
            l.hives.add(new HiveSpawn(WORLD_W - 140f, WORLD_H - 1205f, 7, true));
        } else if (mode == 6) {
            // Spike columns at x 115–205 and 795–885 span y 760–1240 on both sides of the temple
            // slab at x 340–660, whose top is 1140. Lava runs from 1420.
            l.blocks.add(new TerrainBlock(115f, WORLD_H - 840f, 90f, 480f, TERRAIN_SPIKES));
            l.blocks.add(new TerrainBlock(WORLD_W - 205f, WORLD_H - 840f, 90f, 480f, TERRAIN_SPIKES));
            l.blocks.add(new TerrainBlock(340f, WORLD_H - 460f, 320f, 95f, TERRAIN_TEMPLE));
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 180f, WORLD_W, 180f, TERRAIN_LAVA));
            l.pegs.add(new AnchorPeg(WORLD_W / 2f, WORLD_H - 725f, 23f));
            l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 516f, 52f));
            l.hives.add(new HiveSpawn(WORLD_W / 2f, 355f, 9, false));
            l.hives.add(new HiveSpawn(300f, 515f, 7, true));
            l.hives.add(new HiveSpawn(700f, 515f, 7, true));
        } else {
            // Mode 7 covers stages 15 and 23. The earth shelves at x 0–395, y 870–1015, rest on
            // towers at x 0–225 whose tops are at 1015. The floor at x 225–775 fills the space
            // between the towers, and the pup's bottom is 1278 + 52 = 1330.
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 730f, 395f, 145f, TERRAIN_EARTH));
            l.blocks.add(new TerrainBlock(WORLD_W - 395f, WORLD_H - 730f, 395f, 145f, TERRAIN_EARTH));
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 585f, 225f, 585f, TERRAIN_EARTH));
            l.blocks.add(new TerrainBlock(WORLD_W - 225f, WORLD_H - 585f, 225f, 585f, TERRAIN_EARTH));
            l.blocks.add(new TerrainBlock(225f, WORLD_H - 260f, 550f, 260f, TERRAIN_EARTH));
            l.pegs.add(new AnchorPeg(WORLD_W / 2f, WORLD_H - 665f, 21f));
            l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 322f, 52f));
            l.hives.add(new HiveSpawn(150f, 410f, 8, true));
            l.hives.add(new HiveSpawn(WORLD_W - 150f, 410f, 8, true));
            // 8 + n / 6 gives 10 bees at stage 15 and 11 at stage 23.
            l.hives.add(new HiveSpawn(WORLD_W / 2f, 465f, 8 + (n / 6), false));
        }

        return l;
    }

    /**
     * Shrinks hive counts in place so their sum equals cap, keeping each hive's position and box
     * flag. Each count is scaled by cap / total and rounded. Every hive before the last may take
     * no more than what is left after reserving one bee per later hive, and the last hive takes
     * the remainder. For example, with counts 20, 20 and 10 and a cap of 44, the scale is 0.88,
     * giving 18, then 18, then the remaining 8.
     */
    private static void capTotalBees(LevelDef level, int cap) {
        // A null level or a level with no hives is left as is.
        if (level == null || level.hives.isEmpty()) return;
        int total = 0;
        for (HiveSpawn hs : level.hives) total += hs.beeCount;
        // Totals at or below the cap are left untouched.
        if (total <= cap) return;

        float scale = cap / (float) total;
        int remaining = cap;
        for (int i = 0; i < level.hives.size(); i++) {
            HiveSpawn hs = level.hives.get(i);
            int newCount;
            if (i == level.hives.size() - 1) newCount = Math.max(1, remaining);
            else {
                // Each hive keeps at least one bee. If cap is smaller than the hive count, every
                // hive still ends with one, so the total becomes the hive count rather than cap.
                newCount = Math.max(1, Math.min(remaining - (level.hives.size() - 1 - i), Math.round(hs.beeCount * scale)));
            }
            remaining -= newCount;
            // HiveSpawn fields are final, so a replacement object is stored at the same index.
            level.hives.set(i, new HiveSpawn(hs.x, hs.y, newCount, hs.boxHive));
        }
    }

    // =========================================================
    // PROCEDURAL BRANCH — deterministic per-level RNG; every fifth stage is a boss stage
    // =========================================================
    public static LevelDef generateProceduralLevel(int n) {
        // The seed depends only on n, so java.util.Random replays the same draws for a given
        // level. Every later nextInt or nextBoolean consumes from this one sequence, so adding,
        // removing or reordering a draw changes the layout of every generated level.
        Random rnd = new Random(n * 2654435761L + 7919L);
        // The tier is 4 for levels 31–40 and 5 for 41–50. Beyond that it keeps rising, but the
        // value used for bee counts is clamped to 6.
        int difficultyTier = (n - 1) / 10 + 1;
        // This is the first draw, which shifts n by 0–2: level 31 yields mode 1, 2 or 3.
        int structureMode = (n + rnd.nextInt(3)) % 6;
        // n % 6 is used directly as a biome id (0 is meadow through 5 is cavern), unlike the wheel
        // in the stage 9–30 table.
        int biome = n % 6;
        boolean isBossLevel = n % 5 == 0;

        String[] prefixes = {"OMEGA", "APEX", "CRIMSON", "VENOM", "CYBER", "RAZOR", "INFERNO", "TITAN", "THUNDER", "TEMPEST", "OBSIDIAN", "QUANTUM"};
        String[] names = {"GAUNTLET", "SPIRE", "BUNKER", "CHIMNEY", "CITADEL", "SIEGE", "CRATER", "BRIDGE", "PINCER", "NEXUS"};

        String title, subtitle;
        float surviveSec;
        // The parity of bossIdx picks the title letter: level 35 gives 7 and "A", level 40 gives 8
        // and "B".
        int bossIdx = n / 5;

        // Ink drops by 65 for each step of n % 5 and by 2.5 per level past 30, with the second
        // drop capped at 140. Level 31 gets 1220 - 65 - 2.5 = 1152.5. The lowest reachable value
        // is 1220 - 260 - 140 = 820, which equals the floor. Boss levels have n % 5 == 0, so they
        // skip the first drop.
        float inkBudget = Math.max(820f, 1220f - (n % 5 * 65f) - Math.min(140f, (n - 30) * 2.5f));
        // Added after the floor, so mode 2 levels range up to 1500.
        if (structureMode == 2) inkBudget += 280f;
        // Speed starts at 513.8 for level 31 and gains 3.8 per level, plus 35 on boss levels,
        // until the 760 cap.
        float beeSpeed = Math.min(760f, 510f + (n - 30) * 3.8f + (isBossLevel ? 35f : 0f));
        // Push starts at 2.068 for level 31. Bosses add 0.2, and the cap of 3.15 bounds growth.
        float beePush = Math.min(3.15f, 2.05f + (n - 30) * 0.018f + (isBossLevel ? 0.2f : 0f));
        // Lift reaches its 1.75 cap at level 100, where 0.92 + 70 * 0.012 = 1.76.
        float beeLift = Math.min(1.75f, 0.92f + (n - 30) * 0.012f);

        if (isBossLevel) {
            // For example, level 35 is tier 4 with an odd boss index, so its title is "HORNET BOSS
            // ZONE 4.A".
            title = "HORNET BOSS ZONE " + difficultyTier + "." + ((bossIdx % 2 == 0) ? "B" : "A");
            surviveSec = 9.0f;
            // The cast turns 9.0 into "9".
            subtitle = "BOSS SIEGE #" + n + " · " + (int) surviveSec + "s Survival + Multi-Angle Swarms!";
        } else {
            // These two draws happen only on non-boss levels. Boss levels therefore start their
            // structure draws one position earlier in the sequence.
            String gimmick = prefixes[rnd.nextInt(prefixes.length)];
            String structureName = names[rnd.nextInt(names.length)];
            title = "GAUNTLET · " + gimmick + " " + structureName;
            // Regular levels get 7.5 s before level 45 and 8.5 s from then on.
            surviveSec = n >= 45 ? 8.5f : 7.5f;
            subtitle = "Stage #" + n + " (∞) · Tight Ink & Asymmetric Uplift Hornets!";
        }

        LevelDef l = new LevelDef(n, title, subtitle, biome, true,
                inkBudget, surviveSec, beeSpeed, beePush, beeLift, null);

        int prop = TERRAIN_GRASS;
        if (biome == BIOME_TEMPLE) prop = TERRAIN_TEMPLE;
        else if (biome == BIOME_CAVERN) prop = TERRAIN_EARTH;
        else if (biome == BIOME_VOLCANO || biome == BIOME_CANYON) prop = TERRAIN_STONE;

        // Volcano and sky biomes use lava hazards; every other biome uses spikes.
        int hazardProp = TERRAIN_SPIKES;
        if (biome == BIOME_VOLCANO || biome == BIOME_SKY) hazardProp = TERRAIN_LAVA;

        // t stays between 4 and 6 for all generated levels, since n is at least 31.
        int t = Math.min(6, difficultyTier);

        /* Structure kernels — vary anchor placement, chimneys, and tri-ledges */
        if (structureMode == 0) {
            /* TWISTED CHIMNEY */
            boolean inset = rnd.nextBoolean();
            // The ledge is 285–339 wide and its top falls between 1015 and 1084. The inset flag
            // decides whether the ledge hugs the left or the right wall.
            float ledgeWidth = rnd.nextInt(55) + 285f;
            float ledgeY = rnd.nextInt(70) + 1015f;
            float ledgeX = inset ? 0f : WORLD_W - ledgeWidth;
            // The pup stands 56% of the ledge width in from the wall. With a 300-wide inset ledge,
            // pupX is 168 and the peg lies 85 further toward the open side, at 253.
            float pupX = inset ? ledgeWidth * 0.56f : WORLD_W - (ledgeWidth * 0.56f);
            l.blocks.add(new TerrainBlock(ledgeX, ledgeY, ledgeWidth, 95f, prop));
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 190f, WORLD_W, 190f, hazardProp));
            l.blocks.add(new TerrainBlock(inset ? ledgeWidth + 95f : 40f, 690f, 110f, 120f, hazardProp));
            l.pegs.add(new AnchorPeg(pupX + (inset ? 85f : -85f), ledgeY - 190f, 22f));
            // The pup's bottom is ledgeY - 56 + 52, four units above the ledge top.
            l.pups.add(new PupSpawn(pupX, ledgeY - 56f, 52f));
            // The first two hives go on the side opposite the ledge.
            l.hives.add(new HiveSpawn(inset ? WORLD_W - 175f : 175f, 430f, Math.min(16, 7 + t)));
            l.hives.add(new HiveSpawn(inset ? WORLD_W - 170f : 170f, ledgeY - 60f, Math.min(15, 6 + t)));
            l.hives.add(new HiveSpawn(WORLD_W / 2f, WORLD_H - 335f, Math.min(13, 5 + (t / 2))));
        } else if (structureMode == 1) {
            /* DUAL PIER — bees encourage line lifts */
            float pierWidth = rnd.nextInt(45) + 195f;
            // The pier is 195–239 wide, centred, then shifted by -90 to 89. The ledge top falls
            // between 1070 and 1144.
            float pierX = (WORLD_W / 2f - pierWidth / 2f) + (rnd.nextInt(180) - 90);
            float ledgeY = rnd.nextInt(75) + 1070f;
            l.blocks.add(new TerrainBlock(pierX, ledgeY, pierWidth, 88f, TERRAIN_STONE));
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 205f, WORLD_W, 205f, hazardProp));
            // The peg sits 220 above the pier top, centred on the pier and on the pup.
            l.pegs.add(new AnchorPeg(pierX + pierWidth / 2f, ledgeY - 220f, 23f));
            l.pups.add(new PupSpawn(pierX + pierWidth / 2f, ledgeY - 56f, 52f));
            l.hives.add(new HiveSpawn(150f, 420f, Math.min(15, 7 + t)));
            l.hives.add(new HiveSpawn(WORLD_W - 150f, 420f, Math.min(15, 7 + t)));
            l.hives.add(new HiveSpawn(140f, WORLD_H - 480f, 6));
            l.hives.add(new HiveSpawn(WORLD_W - 140f, WORLD_H - 480f, 6));
        } else if (structureMode == 2) {
            /* TRI-LEDGE ASYMMETRY */
            float leftLedgeY = rnd.nextInt(70) + 980f;
            // The left ledge top falls between 980 and 1049, and the right between 1135 and 1199.
            // At the smallest draws, 980 + 620 and 1135 + 465 both reach exactly 1600; larger
            // draws push the bottoms below that.
            float rightLedgeY = rnd.nextInt(65) + 1135f;
            l.blocks.add(new TerrainBlock(0f, leftLedgeY, 305f, 620f, prop));
            l.blocks.add(new TerrainBlock(WORLD_W - 305f, rightLedgeY, 305f, 465f, prop));
            l.blocks.add(new TerrainBlock(305f, WORLD_H - 225f, 390f, 225f, hazardProp));
            l.blocks.add(new TerrainBlock(WORLD_W / 2f - 30f, WORLD_H - 590f, 60f, 365f, hazardProp));
            l.pegs.add(new AnchorPeg(365f, WORLD_H - 780f, 22f));
            l.pegs.add(new AnchorPeg(WORLD_W - 365f, WORLD_H - 655f, 22f));
            // Both pups sit 56 above their own ledge top, so each follows its ledge's random
            // height.
            l.pups.add(new PupSpawn(175f, leftLedgeY - 56f, 50f));
            l.pups.add(new PupSpawn(WORLD_W - 175f, rightLedgeY - 56f, 50f));
            l.hives.add(new HiveSpawn(WORLD_W / 2f, 355f, Math.min(16, 8 + t)));
            l.hives.add(new HiveSpawn(155f, 450f, 7));
            l.hives.add(new HiveSpawn(WORLD_W - 155f, 740f, 7));
        } else if (structureMode == 3) {
            /* CENTRAL FULCRUM SPLIT */
            l.blocks.add(new TerrainBlock(255f, 735f, 490f, 92f, TERRAIN_STONE));
            // Mode 3 is fully fixed and makes no further draws: a column at x 290–710 with its top
            // at 1130, a bar above it at y 735–827 and hazard pits on both sides.
            l.blocks.add(new TerrainBlock(290f, WORLD_H - 470f, WORLD_W - 580f, 470f, prop));
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 195f, 290f, 195f, hazardProp));
            l.blocks.add(new TerrainBlock(WORLD_W - 290f, WORLD_H - 195f, 290f, 195f, hazardProp));
            l.pegs.add(new AnchorPeg(335f, WORLD_H - 680f, 21f));
            l.pegs.add(new AnchorPeg(WORLD_W - 335f, WORLD_H - 680f, 21f));
            l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 528f, 52f));
            l.hives.add(new HiveSpawn(115f, WORLD_H - 705f, Math.min(16, 8 + t)));
            l.hives.add(new HiveSpawn(WORLD_W - 115f, WORLD_H - 705f, Math.min(16, 8 + t)));
            l.hives.add(new HiveSpawn(WORLD_W / 2f, 355f, 8));
        } else if (structureMode == 4) {
            /* WALL WINCH — twin hazard walls */
            float wallX = rnd.nextInt(35) + 115f;
            // The right wall starts at WORLD_W - wallX - 85, so both walls keep the same distance
            // from their edge. For example, wallX 115 places the right wall at x 800–885.
            l.blocks.add(new TerrainBlock(wallX, WORLD_H - 840f, 85f, 490f, hazardProp));
            l.blocks.add(new TerrainBlock(WORLD_W - wallX - 85f, WORLD_H - 840f, 85f, 490f, hazardProp));
            l.blocks.add(new TerrainBlock(345f, WORLD_H - 445f, 310f, 90f, prop));
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 180f, WORLD_W, 180f, hazardProp));
            l.pegs.add(new AnchorPeg(WORLD_W / 2f, WORLD_H - 725f, 23f));
            l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 502f, 52f));
            l.hives.add(new HiveSpawn(WORLD_W / 2f, 345f, Math.min(16, 9 + t)));
            l.hives.add(new HiveSpawn(285f, 520f, 7));
            l.hives.add(new HiveSpawn(715f, 520f, 7));
        } else {
            /* CASCADE GATE — pegs + bipartite ledges */
            l.blocks.add(new TerrainBlock(0f, WORLD_H - 690f, 240f, 690f, TERRAIN_STONE));
            l.blocks.add(new TerrainBlock(WORLD_W - 240f, WORLD_H - 690f, 240f, 690f, TERRAIN_STONE));
            l.blocks.add(new TerrainBlock(305f, WORLD_H - 325f, 390f, 325f, prop));
            l.blocks.add(new TerrainBlock(240f, WORLD_H - 195f, 65f, 195f, hazardProp));
            l.blocks.add(new TerrainBlock(WORLD_W - 240f - 65f, WORLD_H - 195f, 65f, 195f, hazardProp));
            l.pegs.add(new AnchorPeg(395f, WORLD_H - 750f, 21f));
            l.pegs.add(new AnchorPeg(WORLD_W - 395f, WORLD_H - 750f, 21f));
            l.pups.add(new PupSpawn(WORLD_W / 2f, WORLD_H - 382f, 52f));
            // With t at 4–6, these two hives hold 11–13 bees each and the centre hive 12, joined
            // by a fixed hive of 6 at y 645.
            l.hives.add(new HiveSpawn(155f, WORLD_H - 1195f, Math.min(13, 7 + t)));
            l.hives.add(new HiveSpawn(WORLD_W - 155f, WORLD_H - 1195f, Math.min(13, 7 + t)));
            l.hives.add(new HiveSpawn(WORLD_W / 2f, 345f, Math.min(12, 9 + t)));
            l.hives.add(new HiveSpawn(WORLD_W / 2f, WORLD_H - 955f, 6));
        }

        // Applied after every structure mode, so no generated level exceeds 44 bees in total, as
        // long as it has no more than 44 hives.
        capTotalBees(l, 44);
        return l;
    }
}
