/*
 * Runs the whole game as one custom View. Choreographer frame callbacks advance a shared clock,
 * the particles and the active screen, then call invalidate so that onDraw hands off to the draw
 * routine for currentScreen. A stage starts in PHASE_DRAW, where touch moves record a world-space
 * stroke within the level's ink budget. On release it moves to PHASE_SIM: the stroke becomes one
 * rigid body that collides with walls, pegs, terrain and pups, while bees chase the nearest pup.
 * The stage ends in PHASE_WIN when the countdown runs out, or in PHASE_FAIL on a sting, a hazard
 * or a fall. onTouchEvent tests button rectangles that the draw routines lay out on every frame,
 * so a button only becomes tappable after its screen has been drawn. Progress lives in fields that
 * saveProgressInternal mirrors to SharedPreferences and sends to the API client as a JSON
 * snapshot; cloud and ranking replies are merged back by applyCloudProgress and
 * applySpotlightJson.
 */
package com.zentavel.pawshield;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import org.json.JSONObject;

/**
 * Implements FrameCallback so the view can post itself to Choreographer. resume starts the loop,
 * pause removes it, and doFrame re-posts itself only while running is true, so there is at most
 * one pending callback.
 */
public class PawShieldView extends View implements Choreographer.FrameCallback {

    // Drawn ink stroke simulated as a single rigid body (points stored relative to its centre of mass).
    private static class InkRigidBody {
        /**
         * World position of the body's centre. getWorldVertX and getWorldVertY add each rotated
         * local offset to it to find where a point of the stroke is now.
         */
        float cmX, cmY;
        /**
         * Stored as reciprocals so impulses multiply instead of divide. buildRigidShieldFromDraw
         * floors mass at 1.2 and the moment at 9000, so neither reciprocal can be infinite.
         */
        float invInertia, invMass;
        /**
         * One entry per drawn point, sized to count. A new pair of arrays is allocated each time a
         * stroke is committed.
         */
        float[] localX, localY;
        /**
         * Angular velocity in radians per second and accumulated rotation in radians. theta starts
         * at 0, so at first the offsets reproduce the drawn stroke exactly.
         */
        float omega, theta;
        float vx, vy;
        /**
         * False until a committed stroke has at least two points. The physics step, bee contact
         * and stroke drawing all check it before touching the arrays.
         */
        boolean active = false;
        int count = 0;
        /**
         * Collision half-thickness of the stroke in world units. It is the point radius for wall,
         * peg, terrain and pup contacts, and it is added to a bee's radius when a bee is tested
         * against a stroke segment.
         */
        float radius = 14f;
    }

    /**
     * One leaderboard line. It is filled either from the server's top10 array or by
     * buildLocalSimulatedSpotlight, and drawLeaderboardScreen renders up to ten of them.
     */
    private static class RankRow {
        boolean isBot;
        /**
         * Only ever set true when the session is online, so offline rows never get the YOU
         * highlight.
         */
        boolean isCurrentUser;
        int rank;
        int score;
        String username;
    }

    /**
     * Physics state of one pup: a circle of radius r that falls under gravity, is pushed out of
     * terrain and the shield, and fails the stage on contact with hazards or bees.
     */
    private static class SimPup {
        float r;
        float vx, vy;
        float x, y;
        /**
         * Rotation for drawing, in degrees. It advances with horizontal velocity, so a sliding pup
         * rolls as it moves.
         */
        float rot = 0f;
        /**
         * Set by triggerFail on the pup that caused the failure. It switches that pup's sprite to
         * the stung bitmap.
         */
        boolean stung = false;
        /**
         * Set to 1 by the sting loop whenever a bee centre comes within 140 units of the pup's
         * edge.
         */
        float scared = 0f;
    }

    /**
     * A bee spawned at a hive. It stays inactive until spawnDelay runs out, then steers toward the
     * nearest pup every frame of the simulation.
     */
    private static class SimBee {
        boolean active;
        float r;
        /**
         * Simulation seconds until the bee wakes. It is set per hive as 0.08 + 0.14·i, so the
         * sixth bee (i = 5) wakes after 0.78 s.
         */
        float spawnDelay;
        float vx, vy;
        /**
         * Phase of the sideways weave, advanced at 11 rad/s. The sprite's tilt is also derived
         * from it.
         */
        float wobblePhase;
        float x, y;
        /**
         * Seconds before this bee may play another bounce sound and spark burst. This keeps a bee
         * that grinds along the shield from firing effects on every frame.
         */
        float hitCooldown = 0f;
        /**
         * Heavy bees use radius 27 instead of 22 and push and lift the shield harder. startStage
         * chooses them from the level's beeLiftFactor.
         */
        boolean heavy = false;
        /**
         * Counts down from 0.48 s after an underneath contact. When it reaches 0, lifting is
         * cleared and the bee stops counting toward the swarm lift.
         */
        float swarmHoldTimer = 0f;
        /**
         * True while the bee is counted toward the cooperative swarm lift. It also switches the
         * bee's aura to the orange ring.
         */
        boolean lifting = false;
    }

    /**
     * Short-lived spark. It moves by its velocity, falls at 420 units/s², fades as life approaches
     * maxLife and is removed once life reaches maxLife.
     */
    private static class Particle {
        int color;
        float life, maxLife;
        float size;
        float vx, vy;
        float x, y;
    }

    /**
     * Screen ids. doFrame, onDraw, onTouchEvent and handleBackPressed all branch on currentScreen
     * using these values.
     */
    private static final int SCREEN_SPLASH=0, SCREEN_HOME=1, SCREEN_PLAY=2, SCREEN_LEVELS=3, SCREEN_SKINS=4;
    private static final int SCREEN_SHOP=5, SCREEN_SETTINGS=6, SCREEN_INTERSTITIAL=7;
    private static final int SCREEN_DAILY=8, SCREEN_LEADERBOARD=9;

    /**
     * Kinds of rewarded ad. When CONTINUE is tapped on the ad screen, the reward matching
     * adRewardKind is granted.
     */
    private static final int AD_MODE_INTERSTITIAL=0, AD_MODE_SHOP_COINS=1, AD_MODE_WIN_DOUBLE=2;
    private static final int AD_MODE_FREEZE_SWARM=3, AD_MODE_DAILY_2X=4;

    /**
     * Stage phases. DRAW takes touch input, SIM runs physics, and WIN and FAIL show the result
     * modal. triggerVictory and triggerFail act only while the phase is SIM, so each run records
     * exactly one outcome.
     */
    private static final int PHASE_DRAW=0, PHASE_SIM=1, PHASE_WIN=2, PHASE_FAIL=3;

    /**
     * Reference width for UI sizing. onDraw divides the smaller screen side by it, so a
     * 1080-pixel-wide portrait screen gives a scale of 1080/412 ≈ 2.62.
     */
    private static final float DESIGN_W = 412f;
    /**
     * Fixed world size for gameplay. updateWorldTransform fits it inside the view while keeping
     * its aspect ratio, and every physics coordinate uses these units.
     */
    private static final float WORLD_W = 1000f;
    private static final float WORLD_H = 1600f;

    /**
     * Created once in loadProgress as PAW- followed by the first six hex characters of a random
     * UUID in upper case, then kept in preferences.
     */
    private String playerId;

    private int currentScreen = SCREEN_SPLASH;
    /**
     * True while the logo and loading bar show. It turns false after 1.9 s or an early tap, after
     * which the splash screen draws the onboarding cards instead.
     */
    private boolean splashLogoPhase = true; 
    private float splashTimer = 0f;
    private boolean onboardingDone = false;
    /**
     * Onboarding card index 0–2. It picks the image and the text arrays in
     * drawSplashAndOnboarding, and the GO button advances it.
     */
    private int onboardingStep = 0;
    private int playPhase = PHASE_DRAW; 
    /**
     * Stops doFrame from running the simulation and shows the pause modal. pause() also sets it
     * when the app stops in the middle of a simulation.
     */
    private boolean isPaused = false;

    /**
     * Guards doFrame. pause clears it, so a callback that is already queued returns without
     * posting another.
     */
    private boolean running = false;
    /**
     * Choreographer timestamp of the last frame. resume resets it to System.nanoTime, so the first
     * dt after a pause is small instead of spanning the whole pause.
     */
    private long lastFrameNanos = 0;
    /**
     * Seconds accumulated in doFrame. It drives clouds, bee wobble, glows and other time-based
     * animation.
     */
    private float totalTime = 0f;
    /**
     * Wall-clock start of the current run. It is reset again when the stroke is committed, so
     * reported durations measure the simulation, not the drawing.
     */
    private long stageStartTimeMs = 0L;

    /**
     * Mapping from world units to screen pixels, recomputed on every onDraw. The touch handler
     * uses the last drawn values through toWorldX and toWorldY.
     */
    private float worldScale=1f, worldOffX=0f, worldOffY=0f;
    private final Random rng = new Random();
    private boolean hapticsEnabled = true;

    /**
     * Player progress that saveProgressInternal mirrors to preferences. The 80 is only the initial
     * field value; loadProgress replaces it, defaulting to 100.
     */
    private int walletCoins=80, currentLevel=1, highestUnlocked=1, totalStars=0, bestLeaderboardScore=0;
    /**
     * Level-select page. Page p shows stages 20p+1 to 20p+20, and it has no upper bound.
     */
    private int levelPage=0; 

    /**
     * True while a spotlight fetch is in flight. The leaderboard's SYNC button shows an ellipsis
     * in grey until the callback clears it.
     */
    private boolean lbLoading = false;
    /**
     * Selected ranking period: DAILY, MONTHLY or YEARLY. It is the key for cached spotlights and
     * for stored champion slogans.
     */
    private String lbPeriod = "DAILY"; 
    private final List<RankRow> lbTop10 = new ArrayList<>();
    /**
     * The player's own ranking summary. It comes from the server's myRank, from
     * computeLocalMyRank, or is zeroed when offline.
     */
    private int lbMyRank=0, lbMyScore=0, lbPointsToTop10=100, lbTotalPlayers=10;
    private boolean lbMyInTop10=false;
    private String lbChampName="Amina_K";
    private int lbChampScore=4800;
    private String lbChampMsg="Save every pup to claim the Crown today!";
    /**
     * Whether the slogan edit button is offered. It is only true while online and when the server
     * or local table marks the champion as editable by this player.
     */
    private boolean lbChampCanEdit=false;
    private boolean lbChampIsBot=true;
    /**
     * Set true when a reply passes through applySpotlightJson and cleared by
     * buildLocalSimulatedSpotlight. triggerVictory rebuilds the local daily table only while it is
     * false.
     */
    private boolean lbFromServer=false;
    /**
     * Time of the last manual SYNC tap, used to enforce a 15-second cooldown.
     */
    private long lastManualLbRefreshMs = 0;
    /**
     * Player-of-the-day banner on the home screen. It is filled only from daily data, whichever
     * tab the leaderboard shows.
     */
    private String potdName="Amina_K";
    private int potdScore=4800;
    private String potdMsg="Save every pup to claim the Crown today!";

    /**
     * Index into the four skin arrays. applyCloudProgress only accepts cloud values from 0 to 3
     * that are already unlocked.
     */
    private int selectedSkin = 0;
    /**
     * Parallel arrays indexed by skin: unlock flag, price, name, description and tint. Index 0 is
     * free and unlocked by default.
     */
    private final boolean[] unlockedSkins = {true, false, false, false};
    private final int[] skinCosts = {0, 180, 320, 450};
    private final String[] skinNames = {"SUNNY SHIBA", "CYBER HUSKY", "GOLDEN LION", "EMERALD PUP"};
    private final String[] skinDescs = {"Classic Mascot · Golden Smile", "Neon Blue Collar & Holo Tint", "Royal Golden Aura", "Emerald Agility Variant"};
    /**
     * An entry of 0 means no tint. The other entries drive the colour matrix in drawTintedPup.
     */
    private final int[] skinTintColors = {0, Color.rgb(56, 189, 248), Color.rgb(250, 204, 21), Color.rgb(52, 211, 153)};

    /**
     * Index into the ink arrays below. It sets the stroke colour and the shield's mass, and index
     * 1 also raises contact friction.
     */
    private int selectedInk = 0;
    private final boolean[] unlockedInks = {true, false, false, false};
    private final int[] inkCosts = {0, 140, 220, 300};
    private final String[] inkNames = {"CLASSIC GRAPHITE", "HONEYCOMB INK", "TITANIUM STEEL", "PLASMA COBALT"};
    private final String[] inkDescs = {"Standard Balanced Barrier", "+15% Friction on Ledges", "+45% Mass vs Heavy Swarms", "+60% Stability & Glow"};
    private final int[] inkColors = {Color.rgb(24, 24, 27), Color.rgb(217, 119, 6), Color.rgb(71, 85, 105), Color.rgb(37, 99, 235)};
    /**
     * Multiplies the ink-based mass in buildRigidShieldFromDraw. A heavier shield is moved less by
     * the same bee impulse.
     */
    private final float[] inkMassMult = {1.0f, 1.15f, 1.55f, 1.75f};

    /**
     * Bitmaps are decoded on the first onDraw rather than in the constructor, and only once.
     */
    private boolean bitmapsReady = false;
    /**
     * Shows the dashed blueprint path. It starts true on stages 1–2; on later stages it must be
     * bought with the HINT button.
     */
    private boolean showBlueprintHint = false;
    private String failReason = "STUNG BY ANGRY BEES!";
    /**
     * Seconds left to survive. Reaching 0 during PHASE_SIM wins the stage.
     */
    private float countdown = 7f; 
    /**
     * Last whole second announced, so the tick sound plays once per change.
     */
    private int lastWholeSecond = -1;
    /**
     * Results of the last win, shown in the result modal. earnedCoins grows further if the double
     * reward is claimed.
     */
    private int earnedStars = 0, earnedCoins = 0, perfectInkBonus = 0;
    /**
     * Per-run guards. The double reward and the freeze booster can each be used once per attempt,
     * and startStage clears both.
     */
    private boolean victoryDoubleClaimed=false, freezeUsedThisRun=false;

    /**
     * Seconds of frozen bees remaining. While it is positive, bees skip movement, contact and
     * stings, and the swarm lift is off.
     */
    private float freezeTimer = 0f;
    /**
     * Shake amplitude in pixels, decaying at 28 px/s. A fail sets 22, so the screen shakes for
     * about 0.8 s.
     */
    private float screenShake=0f;
    /**
     * Clock for the hint dash animation and the travelling guide dot.
     */
    private float hintPulseTimer = 0f;

    /**
     * Stroke points in world units as {x, y} pairs. They are recorded while drawing and turned
     * into the rigid body on release.
     */
    private final List<float[]> drawPts = new ArrayList<>();
    /**
     * Total stroke length in world units. It is compared against the level's inkBudget and decides
     * both the stars and the shield's mass.
     */
    private float inkUsed=0f;
    private boolean isDrawingPointer=false;
    /**
     * Last accepted stroke point. New points are measured from here, so jitter shorter than 18
     * units never adds a point.
     */
    private float lastRawWorldX = 0f, lastRawWorldY = 0f;

    private final InkRigidBody shieldBody = new InkRigidBody();
    /**
     * The stage in play, set by startStage. The physics step and the gameplay draw read it, so
     * neither may run before a stage has started.
     */
    private LevelEngine.LevelDef activeDef;

    private final List<SimPup> simPups = new ArrayList<>();
    /**
     * Number of bees currently lifting. It is stored for the banner text and its three-bee check.
     */
    private int activeSwarmLifters = 0;
    /**
     * Average contact point of lifting bees. It is kept between frames, so the lift can still be
     * applied on a frame where no bee touched the shield.
     */
    private float swarmClusterX = 500f, swarmClusterY = 900f, swarmLiftBannerTimer = 0f;
    private final List<SimBee> simBees = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();

    /**
     * Seconds before the ad screen's main button becomes active.
     */
    private float adCountdown=3.5f;
    /**
     * adRewardedMode separates the rewarded path from the sponsored break after a stage.
     * adRewardGranted stops the same rewarded ad from paying twice.
     */
    private boolean adRewardedMode=false, adRewardGranted=false;
    private int adRewardKind=AD_MODE_INTERSTITIAL;
    private int adRewardReturnScreen=SCREEN_HOME;
    private String adRewardSubtitle="";
    /**
     * Set when monetization reports that an interstitial is due after a stage. navigateAfterStage
     * consumes it, and a no-ads purchase clears it.
     */
    private boolean pendingInterstitialAd=false;
    /**
     * Where the sponsored break's CONTINUE leads. SCREEN_PLAY starts stage postAdLevel; any other
     * value just switches to that screen.
     */
    private int postAdScreen=SCREEN_HOME;
    private int postAdLevel=1;

    /**
     * Hit rectangles. Draw routines fill them on each frame and onTouchEvent tests them. Most
     * buttons that are not shown are set to zero or emptied so a tap cannot land on a stale area.
     */
    private final RectF btnHomePlay=new RectF(), btnHomeLevels=new RectF(), btnHomeSkins=new RectF(), btnHomeShop=new RectF(), btnHomeWalletPill=new RectF(), btnHomeSettings=new RectF();
    private final RectF btnHomeStagePrev=new RectF(), btnHomeStageNext=new RectF(), btnHomeAccount=new RectF(), btnHomeAdNoAds=new RectF(), btnHomeDaily=new RectF(), btnHomeChampFlash=new RectF();
    private final RectF btnOnboardGo=new RectF(), btnOnboardSkip=new RectF();
    private final RectF btnPlayBack=new RectF(), btnPlayRetry=new RectF(), btnPlayHint=new RectF(), btnPlaySkip=new RectF(), btnPlayFreeze=new RectF(), btnPlayPause=new RectF();
    private final RectF btnModalPrimary=new RectF(), btnModalSecondary=new RectF(), btnModalDouble=new RectF(), btnBack=new RectF(), btnPagePrev=new RectF(), btnPageNext=new RectF();

    /**
     * One rectangle per cell of the 4×5 level grid. The constructor creates them and
     * drawLevelsScreen positions them.
     */
    private final RectF[] levelCellRects=new RectF[20];
    private final RectF[] skinCardRects=new RectF[4], inkCardRects=new RectF[4];
    private final RectF btnShopStarter=new RectF(), btnShopNoAds=new RectF(), btnShopRewarded=new RectF();
    private final RectF[] btnShopPacks={new RectF(), new RectF(), new RectF(), new RectF()};
    private final RectF btnAdContinue=new RectF(), btnAdRemoveAds=new RectF();
    private final RectF btnSetSound=new RectF(), btnSetMusic=new RectF(), btnSetHaptics=new RectF(), btnSetIntro=new RectF(), btnSetNotif=new RectF(), btnSetAccount=new RectF(), btnSetSync=new RectF(), btnSetInvite=new RectF(), btnSetSignOut=new RectF();
    private final RectF btnDailyClaim1x=new RectF(), btnDailyClaim2x=new RectF();
    private final RectF[] btnDailyQuests={new RectF(), new RectF(), new RectF()};
    private final RectF btnLbRefresh=new RectF();
    private final RectF[] btnLbTabs={new RectF(), new RectF(), new RectF()};
    private final RectF btnLbSignIn=new RectF(), btnLbEditMsg=new RectF(), btnLbReportMsg=new RectF(), btnLbAdBanner=new RectF();

    /**
     * Shared paints. Draw routines set style, colour and shader before each use and reset the
     * shader to null afterwards, so every routine depends on the one before it cleaning up.
     */
    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG), bmpPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG), textPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for the ink stroke so no new Path is allocated on each frame.
     */
    private final Path strokePath=new Path();
    private Bitmap bmpBee, bmpBrandLogo, bmpGameLogo, bmpHive, bmpPupHappy, bmpPupStung;
    /**
     * Private preferences file holding progress, per-stage stars and stored champion slogans.
     */
    private final SharedPreferences prefs;
    private final Vibrator vibrator;
    private final SoundEngine sound;
    private final AgsApiClient api;
    private final RetentionEngine retention;
    private final GameConfig gameConfig;
    private final MonetizationManager monetization;

    /**
     * Builds the helpers in dependency order. The API client takes prefs, retention takes prefs
     * and the client, and monetization takes prefs and the loaded config; all of them exist before
     * loadProgress uses them.
     */
    public PawShieldView(Context context) {
        super(context);
        // Object arrays start filled with nulls. Every rectangle must exist before any draw or
        // touch code calls set or contains on it.
        for (int i=0;i<levelCellRects.length;i++) levelCellRects[i]=new RectF();
        for (int i=0;i<4;i++) { skinCardRects[i]=new RectF(); inkCardRects[i]=new RectF(); }
        prefs=context.getSharedPreferences("ags_paw_shield_v1", Context.MODE_PRIVATE);
        vibrator=(Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        sound=new SoundEngine(context);
        api=new AgsApiClient(prefs);
        retention=new RetentionEngine(context, prefs, api);
        gameConfig=GameConfig.load(context);
        monetization=new MonetizationManager(prefs, gameConfig);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        // Runs last because it reads the sound engine, API client and monetization created above.
        loadProgress();
    }

    /**
     * Decodes the six sprites once. Each draw routine checks its bitmap for null, so a failed
     * decode only hides that sprite.
     */
    private void initBitmaps(){
    if(bitmapsReady)return;
    // Set before decoding, so later frames never repeat the work even if a decode returns null.
    bitmapsReady=true;
    bmpBrandLogo=BitmapFactory.decodeResource(getResources(),R.drawable.ags_brand_logo);
    bmpGameLogo=BitmapFactory.decodeResource(getResources(),R.drawable.paw_shield_logo);
    bmpPupHappy=BitmapFactory.decodeResource(getResources(),R.drawable.pup_happy);
    bmpPupStung=BitmapFactory.decodeResource(getResources(),R.drawable.pup_stung);
    bmpBee=BitmapFactory.decodeResource(getResources(),R.drawable.bee);
    bmpHive=BitmapFactory.decodeResource(getResources(),R.drawable.hive);
}

    /**
     * Restores saved state into the fields, using defaults on a first launch. It may start a cloud
     * sync and always fills the daily spotlight from cache or from the local table.
     */
    private void loadProgress(){
    playerId=prefs.getString("player_id",null);
    // First launch: create and store the player id so that later launches reuse it.
    if(playerId==null){
        playerId="PAW-"+UUID.randomUUID().toString().substring(0,6).
        toUpperCase(Locale.US);
        prefs.edit().putString("player_id",playerId).apply();
    }
    walletCoins=prefs.getInt("wallet_coins",100);
    // Levels are clamped: currentLevel to at least 1, and highestUnlocked to at least
    // currentLevel, so the stored current stage is always within the unlocked range.
    currentLevel=Math.max(1,prefs.getInt("current_level",1));
    highestUnlocked=Math.max(currentLevel,prefs.getInt("highest_unlocked",1));
    onboardingDone=prefs.getBoolean("onboarding_done",false);
    sound.setMuted(prefs.getBoolean("sound_muted",false));
    sound.setMusicMuted(prefs.getBoolean("music_muted",false));
    hapticsEnabled=prefs.getBoolean("haptics_enabled",true);
    selectedSkin=prefs.getInt("selected_skin",0);
    selectedInk=prefs.getInt("selected_ink",0);
    // Index 0 of skins and inks defaults to unlocked; the other items default to locked.
    for(int i=0;i<4;i++){
        unlockedSkins[i]=prefs.getBoolean("skin_unl_"+i,i==0);
        unlockedInks[i]=prefs.getBoolean("ink_unl_"+i,i==0);
    }
    // Must run after highestUnlocked is loaded, because the star sum only covers stages 1 to
    // highestUnlocked.
    recalcTotalStars();
    // The leaderboard score never falls below 100 per star; for example, 14 stars give at least
    // 1400.
    bestLeaderboardScore=Math.max(prefs.getInt("best_lb_score",0),totalStars*100);
    // A launch sync starts only when the client reports an online session and says a launch sync
    // is due.
    if(api.isOnlineSession()&&api.shouldAutoSyncOnLaunch()){
        syncCloudProgress(false,false);
    }
    // Fills the home banner from cache or simulated data without forcing a network call.
    loadSpotlight("DAILY",false,false);
}


    /**
     * Score used for reporting and ranking: the better of the best stage score and 100 per star.
     */
    private int getLeaderboardScore(){
    return Math.max(bestLeaderboardScore,totalStars*100);
}


    /**
     * Builds the JSON sent to the cloud. Its keys match the ones applyCloudProgress reads back
     * inside saveData.
     */
    private JSONObject buildProgressSnapshot(){
    JSONObject local=new JSONObject();
    try{
        local.put("unlockedStage",highestUnlocked);
        local.put("currentLevel",currentLevel);
        local.put("highScore",getLeaderboardScore());
        local.put("localCoins",walletCoins);
        local.put("selectedSkin",selectedSkin);
        local.put("selectedInk",selectedInk);
        // Bit 0 (the default skin/ink) is always set.
        int skinsMask=1,inksMask=1;
        // Each unlocked item sets its bit. For example, skins 0 and 2 unlocked give the mask 1|4 =
        // 5.
        for(int i=0;i<4;i++){
            if(unlockedSkins[i])skinsMask|=(1<<i);
            if(unlockedInks[i])inksMask|=(1<<i);
        }
        local.put("unlockedSkinsMask",skinsMask);
        local.put("unlockedInksMask",inksMask);
        // Writes the same flag under both key names, and applyCloudProgress accepts either name
        // when reading it back.
        boolean noAds=monetization!=null&&monetization.areAdsRemoved();
        local.put("adsRemoved",noAds);
        local.put("noAdsForever",noAds);
        JSONObject stageStars=new JSONObject();
        // Only stages with at least one star are included, keyed by the stage number as a string.
        for(int i=1;i<=highestUnlocked;i++){
            int stars=prefs.getInt("stars_lvl_"+i,0);
            if(stars>0)stageStars.put(String.valueOf(i),stars);
        }
        local.put("stageStars",stageStars);
    }catch(Throwable ignored){}
    return local;
}


    // Merges cloud progress into local state; values are only ever raised, never lowered.
    private void applyCloudProgress(JSONObject cloud){
    // A null reply changes nothing. With a saveData object, its fields are merged into the local
    // state. Without one, only the top-level gameCoins is considered.
    if(cloud==null)return;
    JSONObject saveData=cloud.optJSONObject("saveData");
    // Top-level coin count. It falls back to the local wallet, so a missing key changes nothing.
    int cloudCoins=cloud.optInt("gameCoins",walletCoins);

    boolean cloudNoAds=cloud.optBoolean("noAdsForever",false)||cloud.optBoolean("adsRemoved",false);
    boolean saveNoAds=saveData!=null&&(saveData.optBoolean("adsRemoved",false)||saveData.optBoolean("noAdsForever",false));
    // No-ads is granted if either level carries either flag. This method never revokes it.
    if((cloudNoAds||saveNoAds)&&monetization!=null)monetization.unlockNoAds();

    if(saveData!=null){
        highestUnlocked=Math.max(highestUnlocked,saveData.optInt("unlockedStage",highestUnlocked));
        // currentLevel is clamped into 1 to highestUnlocked after the merge. For example, a cloud
        // value of 12 with highestUnlocked 9 becomes 9.
        currentLevel=Math.max(1,Math.min(highestUnlocked,saveData.optInt("currentLevel",currentLevel)));
        bestLeaderboardScore=Math.max(bestLeaderboardScore,saveData.optInt("highScore",bestLeaderboardScore));
        int cloudSaveCoins=saveData.optInt("localCoins",cloudCoins);
        // The wallet takes the largest of the local, top-level and save-data coin counts.
        walletCoins=Math.max(walletCoins,Math.max(cloudCoins,cloudSaveCoins));

        int skinsMask=saveData.optInt("unlockedSkinsMask",1);
        int inksMask=saveData.optInt("unlockedInksMask",1);
        // Unlock bits are only ORed in, so a cleared bit in the cloud data never locks an owned
        // item.
        for(int i=0;i<4;i++){
            int bit=(1<<i);
            if((skinsMask&bit)!=0)unlockedSkins[i]=true;
            if((inksMask&bit)!=0)unlockedInks[i]=true;
        }
        int cloudSkin=saveData.optInt("selectedSkin",selectedSkin);
        // A cloud selection is taken only if it is in range and unlocked after the merge above.
        if(cloudSkin>=0&&cloudSkin<4&&unlockedSkins[cloudSkin])selectedSkin=cloudSkin;
        int cloudInk=saveData.optInt("selectedInk",selectedInk);
        if(cloudInk>=0&&cloudInk<4&&unlockedInks[cloudInk])selectedInk=cloudInk;

        // Per-stage stars go straight to preferences with the higher value winning; the total is
        // then recalculated.
        JSONObject stageStars=saveData.optJSONObject("stageStars");
        if(stageStars!=null){
            SharedPreferences.Editor ed=prefs.edit();
            Iterator<String> it=stageStars.keys();
            while(it.hasNext()){
                String k=it.next();
                int stars=stageStars.optInt(k,0);
                int local=prefs.getInt("stars_lvl_"+k,0);
                if(stars>local)ed.putInt("stars_lvl_"+k,stars);
            }
            ed.apply();
            recalcTotalStars();
        }
    }else{
        walletCoins=Math.max(walletCoins,cloudCoins);
    }
    // Persists the merged state and queues a snapshot, passing false as the flush flag where
    // saveProgress passes true.
    saveProgressInternal(false);

}

    // ══════════════════════════════════════════════════════════════
    //   AGS LIVE CLOUD SYNC
    // ══════════════════════════════════════════════════════════════

    public void syncCloudProgress(boolean force, boolean showFeedback) {
        // force bypasses the client's timing checks, and showFeedback adds toasts and a sound. The
        // local snapshot is stored as pending before the upload, and a successful reply is merged
        // back into local state.
        if (!api.isOnlineSession()) {
            if (showFeedback) Toast.makeText(getContext(), "Connect online to sync cloud save", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without force, the sync runs only when the client reports that a launch sync or a stop
        // flush is due.
        if (!force && !api.shouldAutoSyncOnLaunch() && !api.shouldFlushOnStop()) return;

        JSONObject payload = buildProgressSnapshot();
        api.savePendingSnapshot(payload, false);
        api.syncGameProgress("paw-shield", payload, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The reply is merged before the toast, so the toast reports the merged coins and
                // stage.
                applyCloudProgress(response);
                if (showFeedback) {
                    sound.playVictory();
                    Toast.makeText(getContext(), "Cloud synced: " + walletCoins + " AGS · Stage " + highestUnlocked, Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onError(String message) {
                if (showFeedback) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Switches to the rankings screen and shows the selected period, fetching only if the client
     * says a refresh is due.
     */
    private void openLeaderboard() {
        sound.playClick();
        currentScreen = SCREEN_LEADERBOARD;
        loadSpotlight(lbPeriod, false, false);
    }

    /**
     * Shows something at once, from cache or simulated data, and then may fetch fresh rankings.
     * force skips the client's refresh schedule, and showFeedback adds a sound and a toast.
     */
    private void loadSpotlight(String period, boolean force, boolean showFeedback) {
        // Set first, because applySpotlightJson ignores any period other than the selected one.
        lbPeriod = period;
        
        // Show the cached spotlight or a local simulated one right away
        JSONObject cached = api.getCachedSpotlight(period);
        if (cached != null) {
            applySpotlightJson(cached, period);
        } else {
            buildLocalSimulatedSpotlight(period);
        }

        // Without force, the network is skipped while the client considers the period fresh.
        if (!force && !api.shouldAutoRefreshSpotlight(period)) return;

        lbLoading = true;
        api.fetchChampionSpotlight(period, getLeaderboardScore(), force, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject spotlight) {
                lbLoading = false;
                // A reply is applied if its period is still selected, or if it is daily because
                // daily also feeds the home banner. A daily reply for a tab that is no longer open
                // only updates the banner.
                if (period.equals(lbPeriod) || "DAILY".equals(period)) {
                    applySpotlightJson(spotlight, period);
                }
                if (showFeedback) {
                    sound.playCoinJingle();
                    Toast.makeText(getContext(), "Rankings refreshed!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String message) {
                lbLoading = false;
                // Keeps whatever is already shown, and fills the table only if it is still empty.
                if (lbTop10.isEmpty()) {
                    buildLocalSimulatedSpotlight(period);
                }
                if (showFeedback) Toast.makeText(getContext(), "Offline preview shown (server unreachable)", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Updates the player-of-the-day fields for any period. Only when period is the selected one
     * does it also update the champion card, the top-10 list and the player's own rank.
     */
    private void applySpotlightJson(JSONObject s, String period) {
        if (s == null) return;
        JSONObject champ = s.optJSONObject("champion");
        JSONObject champs = s.optJSONObject("champions");
        // A champions object carries the daily champion directly. Without one, the main champion
        // counts as player of the day only for a daily reply.
        if (champs != null) {
            JSONObject day = champs.optJSONObject("daily");
            if (day != null) {
                potdName = day.optString("username", potdName);
                potdScore = day.optInt("score", potdScore);
                potdMsg = day.optString("message", potdMsg);
            }
        } else if ("DAILY".equals(period)) {
            if (champ != null) {
                potdName = champ.optString("username", potdName);
                potdScore = champ.optInt("score", potdScore);
                potdMsg = champ.optString("message", potdMsg);
            }
        }

        // Replies for a tab that is no longer selected stop here.
        if (!period.equals(lbPeriod)) return;
        
        // Set before the list is checked. An empty list below falls back to
        // buildLocalSimulatedSpotlight, which clears it again.
        lbFromServer = true;
        boolean isOnline = api.isOnlineSession();
        
        if (champ != null) {
            // Missing champion fields fall back to fixed defaults rather than keeping the previous
            // values.
            lbChampName = champ.optString("username", "Amina_K");
            lbChampScore = champ.optInt("score", 4800);
            lbChampMsg = champ.optString("message", "Save every pup to claim the Crown today!");
            // Editing is only offered while online, even when the server sends canEdit.
            lbChampCanEdit = isOnline && champ.optBoolean("canEdit", false);
            lbChampIsBot = champ.optBoolean("isBot", false);
        }

        lbTop10.clear();
        org.json.JSONArray list = s.optJSONArray("top10");
        if (list != null) {
            // At most ten rows are taken, null entries are skipped, and a missing rank defaults to
            // the row's position plus one.
            for (int i = 0; i < Math.min(10, list.length()); i++) {
                JSONObject obj = list.optJSONObject(i);
                if (obj == null) continue;
                RankRow row = new RankRow();
                row.rank = obj.optInt("rank", i + 1);
                row.username = obj.optString("username", "Player");
                row.score = obj.optInt("score", 0);
                row.isCurrentUser = isOnline && obj.optBoolean("isCurrentUser", false);
                row.isBot = obj.optBoolean("isBot", false);
                lbTop10.add(row);
            }
        }
        if (lbTop10.isEmpty()) {
            buildLocalSimulatedSpotlight(period);
            return;
        }

        // Never fewer than the number of rows actually shown.
        lbTotalPlayers = Math.max(lbTop10.size(), s.optInt("totalPlayers", lbTop10.size()));

        if (isOnline) {
            JSONObject my = s.optJSONObject("myRank");
            // A rank from the server wins; without one, the rank is estimated locally from the
            // table.
            if (my != null) {
                lbMyRank = my.optInt("rank", lbTotalPlayers + 1);
                lbMyScore = my.optInt("score", getLeaderboardScore());
                // When the flag is absent, inTop10 defaults to whether the rank is 10 or better.
                lbMyInTop10 = my.optBoolean("inTop10", lbMyRank <= 10);
                lbPointsToTop10 = my.optInt("pointsToTop10", 0);
            } else {
                computeLocalMyRank();
            }
        } else {
            // Offline players get no rank and no edit rights.
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
            lbChampCanEdit = false;
        }
    }

    /** Simulated daily/monthly/all-time ranking tables */
    private void buildLocalSimulatedSpotlight(String period) {
        // Fixed names and one fixed descending score table per period stand in for rankings when
        // no server data exists. Keeping each table sorted lets the player be inserted below
        // without a sort.
        String[] names = {"Amina_K", "Kofi_Blaze", "Yasmine99", "Mateo_Pro", "Sora_Zen", "Nadia_Star", "Darius_X", "Chloe_M", "Tarek_88", "Lina_Pop"};
        int[] baseScores;

        if ("DAILY".equals(period)) {
            baseScores = new int[] {4800, 4400, 4100, 3800, 3600, 3400, 3200, 2900, 2600, 2300};
        } else if ("MONTHLY".equals(period)) {
            baseScores = new int[] {9600, 8800, 8100, 7400, 6900, 6300, 5800, 5200, 4600, 4100};
        } else {
            baseScores = new int[] {18500, 16900, 15200, 13800, 12400, 11200, 9900, 8700, 7600, 6500};
        }

        // The hash of today's key plus the period, modulo 10, rotates which name gets which score.
        // The same day and period therefore always give the same order; an offset of 3 puts
        // names[3] first.
        int daySeed = Math.abs((RetentionEngine.localDayKey(0) + period).hashCode()) % 10;
        boolean onlineSession = api.isOnlineSession();
        int stableScore = getLeaderboardScore();
        String meName = onlineSession ? api.getUsername() : "";

        List<RankRow> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            RankRow r = new RankRow();
            r.username = names[(daySeed + i) % 10];
            r.score = baseScores[i];
            r.isBot = true;
            r.isCurrentUser = false;
            rows.add(r);
        }

        // An online player with a score is inserted before the first row they match or beat. For
        // example, 4100 on the daily table goes to index 2, ahead of the 4100 bot.
        if (onlineSession && stableScore > 0) {
            RankRow me = new RankRow();
            me.username = meName;
            me.score = stableScore;
            me.isBot = false;
            me.isCurrentUser = true;
            
            int insertIdx = rows.size();
            for (int i = 0; i < rows.size(); i++) {
                if (stableScore >= rows.get(i).score) {
                    insertIdx = i;
                    break;
                }
            }
            // After an insert there are eleven rows; only the first ten are kept below, so the
            // lowest bot drops off.
            rows.add(insertIdx, me);
        }

        lbFromServer = false;
        lbTop10.clear();
        for (int i = 0; i < Math.min(10, rows.size()); i++) {
            rows.get(i).rank = i + 1;
            lbTop10.add(rows.get(i));
        }
        // The total is 10, or 11 when the player was inserted.
        lbTotalPlayers = Math.max(10, rows.size());

        RankRow champ = lbTop10.get(0);
        lbChampName = champ.username;
        lbChampScore = champ.score;
        // A slogan saved with the edit dialog is shown only while the player holds first place in
        // an online session.
        String storedMsg = prefs.getString("local_champ_msg_" + period, "");
        lbChampCanEdit = onlineSession && champ.isCurrentUser;
        lbChampIsBot = champ.isBot;
        lbChampMsg = (onlineSession && champ.isCurrentUser && !storedMsg.isEmpty())
                ? storedMsg
                : (onlineSession && champ.isCurrentUser ? "Reigning #1 Champion! Tap Edit to set your quote!" : "Save every pup to claim the Crown today!");

        // Daily tables also update the home banner.
        if ("DAILY".equals(period)) {
            potdName = lbChampName;
            potdScore = lbChampScore;
            potdMsg = lbChampMsg;
        }

        if (onlineSession) {
            computeLocalMyRank();
        } else {
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
        }
    }

    /**
     * Estimates the player's rank against the current rows when the server supplied none. It also
     * sets the points needed to reach the top ten.
     */
    private void computeLocalMyRank() {
        int stableScore = getLeaderboardScore();
        lbMyScore = stableScore;
        lbMyInTop10 = false;
        
        // Score of the last shown row; with an empty table, the lowest daily base score is used.
        int tenthScore = lbTop10.isEmpty() ? 2300 : lbTop10.get(lbTop10.size() - 1).score;
        
        // A row already marked as the current user settles the rank directly.
        for (int i = 0; i < lbTop10.size(); i++) {
            if (lbTop10.get(i).isCurrentUser) {
                lbMyRank = lbTop10.get(i).rank;
                lbMyInTop10 = true;
                lbPointsToTop10 = 0;
                return;
            }
        }

        // Otherwise the rank counts rows with a strictly higher score. For example, 3000 against
        // the daily table has seven higher rows, giving rank 8.
        int rank = 0;
        for (RankRow r : lbTop10) {
            if (r.score > stableScore) rank++;
        }
        if (rank < 10 && stableScore > 0) {
            lbMyRank = rank + 1;
            lbMyInTop10 = true;
            lbPointsToTop10 = 0;
        } else {
            // Below the table, the rank is 11 plus one place per 120 points short. For example, a
            // tenth score of 2300 and a score of 1000 give pts 1300, rank 11+10 = 21, and 1301
            // points needed.
            int pts = tenthScore - stableScore;
            lbMyRank = Math.max(11, pts / 120 + 11);
            lbPointsToTop10 = Math.max(1, pts + 1);
            lbTotalPlayers = Math.max(lbTotalPlayers, lbMyRank);
        }
    }

    /**
     * Lets the reigning player set a slogan for the selected period. The text is checked, stored
     * locally per period and, when online, sent to the server, followed by a forced reload.
     */
    private void openEditChampionMessageDialog() {
        Context ctx = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("Champion Slogan (" + lbPeriod + ")");
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 12);

        TextView hint = new TextView(ctx);
        hint.setText("Displayed to all Paw Shield players while you hold #1!\nMax 60 characters · No links or URLs.");
        hint.setTextColor(Color.rgb(253, 224, 71));
        hint.setPadding(0, 0, 0, 18);
        layout.addView(hint);

        final EditText et = new EditText(ctx);
        et.setHint("e.g. Zero bees get past my dome!");
        // Bot champions start with an empty field instead of the bot's slogan.
        et.setText(lbChampIsBot ? "" : lbChampMsg);
        et.setTextColor(Color.WHITE);
        et.setHintTextColor(Color.GRAY);
        et.setSingleLine(true);
        layout.addView(et);

        builder.setView(layout);
        builder.setPositiveButton("PUBLISH", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                String msg = et.getText().toString().trim();
                // The trimmed text must be 1 to 60 characters. The dialog still closes when it is
                // rejected, because an AlertDialog's positive button dismisses it.
                if (msg.isEmpty() || msg.length() > 60) {
                    Toast.makeText(ctx, "Enter 1 to 60 characters.", Toast.LENGTH_SHORT).show();
                    return;
                }
                String lower = msg.toLowerCase(Locale.US);
                if (lower.contains("http") || lower.contains("www.") || lower.contains(".com") || lower.contains(".fr") ||
                    lower.contains(".net") || lower.contains(".io")) {
                    Toast.makeText(ctx, "Links/URLs are not allowed in Champion slogans.", Toast.LENGTH_LONG).show();
                    return;
                }

                // Stored before any upload, so the local table shows the slogan even if the server
                // call fails.
                prefs.edit().putString("local_champ_msg_" + lbPeriod, msg).apply();
                lbChampMsg = msg;
                if ("DAILY".equals(lbPeriod)) potdMsg = msg;

                if (api.isOnlineSession()) {
                    api.updateChampionMessage(lbPeriod, msg, new AgsApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            sound.playVictory();
                            Toast.makeText(ctx, "Champion message published live!", Toast.LENGTH_SHORT).show();
                            // Forced reload so the card shows what the server now holds.
                            loadSpotlight(lbPeriod, true, false);
                        }
                        @Override
                        public void onError(String error) {
                            Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    sound.playVictory();
                    Toast.makeText(ctx, "Sign in online to broadcast globally.", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    // ──────────────────────────────────────────────────────────────
    //   UTILITY & HELPERS
    // ──────────────────────────────────────────────────────────────
    private static String truncate(String s, int max) {
        // Returns an empty string for null. Longer text keeps max−1 characters plus an ellipsis;
        // for example, max 11 turns a 15-character name into 10 characters and '…'. A max below 2
        // still keeps one character.
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, Math.max(1, max - 1)) + "…";
    }

    /**
     * Sums the stored stars of stages 1 to highestUnlocked only; stars of stages beyond that range
     * are not counted.
     */
    private void recalcTotalStars() {
        int sum = 0;
        for (int k = 1; k <= highestUnlocked; k++) {
            sum += prefs.getInt("stars_lvl_" + k, 0);
        }
        totalStars = sum;
    }

    /**
     * Normal save path. It passes true so the pending snapshot is also marked for flushing to the
     * cloud.
     */
    private void saveProgress() {
        saveProgressInternal(true);
    }

    /**
     * Writes every persisted field in one editor and applies it asynchronously. Per-stage stars
     * are not written here; they are stored where they change.
     */
    private void saveProgressInternal(boolean flushToCloud) {
        SharedPreferences.Editor editor = prefs.edit()
                .putInt("wallet_coins", walletCoins)
                .putInt("current_level", currentLevel)
                .putInt("highest_unlocked", highestUnlocked)
                .putInt("best_lb_score", bestLeaderboardScore)
                .putBoolean("onboarding_done", onboardingDone)
                .putBoolean("sound_muted", sound.isMuted())
                .putBoolean("music_muted", sound.isMusicMuted())
                .putBoolean("haptics_enabled", hapticsEnabled)
                .putInt("selected_skin", selectedSkin)
                .putInt("selected_ink", selectedInk);
        for (int i = 0; i < 4; i++) {
            editor.putBoolean("skin_unl_" + i, unlockedSkins[i]);
            editor.putBoolean("ink_unl_" + i, unlockedInks[i]);
        }
        editor.apply();
        // After the local write, a fresh snapshot goes to the client as the pending cloud save.
        if (api != null) {
            api.savePendingSnapshot(buildProgressSnapshot(), flushToCloud);
        }
    }

    /**
     * Forwards session start to retention together with the current highest stage.
     */
    public void onAppSessionStarted(boolean freshLaunch) {
        retention.onSessionStarted(highestUnlocked, freshLaunch);
    }

    /**
     * Forwards session end to retention together with the current highest stage.
     */
    public void onAppSessionEnded() {
        retention.onSessionEnded(highestUnlocked);
    }

    /**
     * Restarts music and the frame loop. The running check keeps a second resume from posting a
     * duplicate callback.
     */
    public void resume() {
        sound.startMusic();
        sound.setMusicPaused(false);
        if (!running) {
            running = true;
            // Reset here so the first dt does not span the whole time the view was paused.
            lastFrameNanos = System.nanoTime();
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Stops the frame loop and pauses a running simulation, so the player returns to the pause
     * modal. It then saves, and syncs if the client wants a flush on stop.
     */
    public void pause() {
        sound.setMusicPaused(true);
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        if (currentScreen == SCREEN_PLAY && playPhase == PHASE_SIM) {
            isPaused = true;
        }
        saveProgress();
        if (api != null && api.shouldFlushOnStop()) {
            syncCloudProgress(false, false);
        }
    }

    public void stopAudio() {
        sound.stopMusic();
    }

    /**
     * Returns true when back was consumed. During simulation, back toggles pause. In other play
     * phases and on menu screens it returns home and saves. Splash and home return false, leaving
     * back to the caller.
     */
    public boolean handleBackPressed() {
        if (currentScreen == SCREEN_PLAY) {
            if (playPhase == PHASE_SIM) {
                isPaused = !isPaused;
            } else {
                currentScreen = SCREEN_HOME;
                saveProgress();
            }
            return true;
        }
        if (currentScreen == SCREEN_INTERSTITIAL) {
            // Back is always consumed on the ad screen. It returns to the saved screen only in
            // rewarded-ad mode.
            if (adRewardedMode) {
                currentScreen = adRewardReturnScreen;
            }
            return true;
        }
        if (currentScreen == SCREEN_LEVELS || currentScreen == SCREEN_SKINS || currentScreen == SCREEN_SHOP ||
            currentScreen == SCREEN_SETTINGS || currentScreen == SCREEN_DAILY || currentScreen == SCREEN_LEADERBOARD) {
            currentScreen = SCREEN_HOME;
            saveProgress();
            return true;
        }
        return false;
    }

    /**
     * Uses a one-shot effect with amplitude on API 26 and later, and the duration-only call before
     * that, where amplitude has no effect. Failures are swallowed.
     */
    private void vibrate(int ms, int amplitude) {
        if (!hapticsEnabled || vibrator == null || !vibrator.hasVibrator()) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(ms, amplitude));
            } else {
                vibrator.vibrate(ms);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Resets everything for a fresh attempt at levelNum and shows the play screen in the draw
     * phase. Pups and bees come from the level definition; bees start inactive and wake one by one
     * once the simulation runs.
     */
    private void startStage(int levelNum) {
        currentLevel = Math.max(1, levelNum);
        activeDef = LevelEngine.getLevel(currentLevel);
        playPhase = PHASE_DRAW;
        isPaused = false;
        drawPts.clear();
        inkUsed = 0f;
        isDrawingPointer = false;
        shieldBody.active = false;
        // Stages 1 and 2 show the blueprint hint for free.
        showBlueprintHint = currentLevel <= 2;
        countdown = activeDef.surviveSeconds;
        // Seeded with the starting whole seconds, so the first tick plays only when the count
        // drops by a full second.
        lastWholeSecond = (int) Math.ceil(countdown);
        particles.clear();
        screenShake = 0f;
        activeSwarmLifters = 0;
        swarmLiftBannerTimer = 0f;
        freezeTimer = 0f;
        freezeUsedThisRun = false;
        victoryDoubleClaimed = false;
        perfectInkBonus = 0;
        stageStartTimeMs = System.currentTimeMillis();

        // Spawn initial simulation pups
        simPups.clear();
        for (LevelEngine.PupSpawn spp : activeDef.pups) {
            SimPup p = new SimPup();
            p.x = spp.x; p.y = spp.y; p.r = spp.r;
            simPups.add(p);
        }

        simBees.clear();
        for (LevelEngine.HiveSpawn h : activeDef.hives) {
            for (int i = 0; i < h.beeCount; i++) {
                SimBee b = new SimBee();
                // Bees start scattered ±16 units around the hive and 18 units below it.
                b.x = h.x + (rng.nextFloat() - 0.5f) * 32f;
                b.y = h.y + 18f;
                // Heavy bees need a beeLiftFactor of at least 0.45. Then every third bee (i = 0,
                // 3, 6…) is heavy, and at 0.9 or more every even one too, so with six bees indexes
                // 0, 2, 3 and 4 are heavy.
                b.heavy = activeDef.beeLiftFactor >= 0.45f
                        && (i % 3 == 0 || (activeDef.beeLiftFactor >= 0.9f && i % 2 == 0));
                b.r = b.heavy ? 27f : 22f;
                // Staggered wake-up: bee i activates after 0.08 + 0.14·i seconds of simulation
                // time.
                b.spawnDelay = i * 0.14f + 0.08f;
                b.active = false;
                b.wobblePhase = rng.nextFloat() * 6.28f;
                simBees.add(b);
            }
        }
        currentScreen = SCREEN_PLAY;
        // Saves currentLevel, so the home screen offers this stage next time.
        saveProgress();
    }

    /**
     * One frame: compute dt, advance shared timers and particles, run the update for the active
     * screen, then request a redraw and post the next callback.
     */
    @Override
    public void doFrame(long nanos) {
        if (!running) return;
        // Seconds since the last frame. The next two lines keep it in 0.001 to 0.04, using 0.008
        // for too-small values; a 100 ms stall is therefore simulated as 40 ms.
        float dt = (nanos - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = nanos;
        if (dt > 0.04f) dt = 0.04f;   // clamp spikes
        if (dt < 0.001f) dt = 0.008f;  // guard against zero or tiny steps

        // Boss music intensity is on only in the last three seconds of an unpaused simulation.
        sound.setBossIntensity(currentScreen == SCREEN_PLAY && !isPaused && playPhase == PHASE_SIM && countdown <= 3.0f);

        totalTime      += dt;
        hintPulseTimer += dt;
        if (screenShake > 0f) screenShake = Math.max(0f, screenShake - 28f * dt);

        // Update particles (all screens)
        for (int i = particles.size()-1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.life += dt;
            // Iterating backward lets an expired particle be removed by index without skipping the
            // one after it.
            if (p.life >= p.maxLife) { particles.remove(i); continue; }
            p.x  += p.vx * dt;
            p.y  += p.vy * dt;
            // Gravity is added after moving, so each particle arcs downward.
            p.vy += 420f * dt;
        }

        // Only the splash, play and ad screens need per-frame logic; the other screens only
        // redraw.
        switch (currentScreen) {
            case SCREEN_SPLASH:
                if (splashLogoPhase) {
                    splashTimer += dt;
                    if (splashTimer >= 1.9f) {
                        splashLogoPhase = false;
                        // Without onboarding done, the splash screen stays with the logo phase over.
                        if (onboardingDone) {
                            currentScreen  = SCREEN_HOME;
                        }
                    }
                }
                break;
            case SCREEN_PLAY:
                if (!isPaused) {
                    if (playPhase == PHASE_SIM) updatePhysicsSimulation(dt);
                    // Draw phase waits for player input — no auto-advance
                }
                break;
            case SCREEN_HOME:
                break;
            case SCREEN_INTERSTITIAL:
                // Tick the ad countdown
                if (adCountdown > 0f) adCountdown = Math.max(0f, adCountdown - dt);
                break;
        }

        // Redraws and re-posts on every frame, even on static screens, so time-based animations
        // keep running.
        invalidate();
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Turns the drawn stroke into the rigid body. The centre is the mean of the points, each
     * point's offset is stored, mass comes from ink length and ink type, and the moment of inertia
     * comes from how far the points spread.
     */
    private void buildRigidShieldFromDraw() {
        int n = drawPts.size();
        // A single point cannot form a shield. The release handler already requires two points, so
        // this is a second guard.
        if (n < 2) { shieldBody.active = false; return; }

        float sx = 0f, sy = 0f;
        for (int i = 0; i < n; i++) { sx += drawPts.get(i)[0]; sy += drawPts.get(i)[1]; }
        // The centre is a plain average of the points, not weighted by segment length, so densely
        // sampled parts pull it toward them.
        float cx = sx / n, cy = sy / n;

        shieldBody.cmX   = cx;
        shieldBody.cmY   = cy;
        // Seeds the swarm contact point 12 units below the new centre.
        swarmClusterX = cx;
        swarmClusterY = cy + 12f;
        shieldBody.vx    = 0f;
        shieldBody.vy    = 0f;
        shieldBody.theta = 0f;
        shieldBody.omega = 0f;
        shieldBody.count = n;
        shieldBody.localX = new float[n];
        shieldBody.localY = new float[n];

        float inertia = 0f;
        // Ink used for mass is floored at 40 units.
        float usedInk = Math.max(40f, inkUsed);
        for (int i = 0; i < n; i++) {
            float lx = drawPts.get(i)[0] - cx;
            float ly = drawPts.get(i)[1] - cy;
            shieldBody.localX[i] = lx;
            shieldBody.localY[i] = ly;
            // Each point adds its squared distance plus 180, so even a tight stroke has some
            // rotational inertia.
            inertia += (lx * lx + ly * ly + 180f);
        }

        // Mass scales with the ink used and the selected ink's mass multiplier.
        float effectiveMass = Math.max(1.2f, (usedInk / 220f) * inkMassMult[selectedInk]);
        // Inertia scales with mass per point. The 9000 floor limits how fast an impulse can spin a
        // short stroke.
        float inertiaMoment = Math.max(9000f, inertia * (effectiveMass / n) * 1.35f);
        shieldBody.invMass    = 1f / effectiveMass;
        shieldBody.invInertia = 1f / inertiaMoment;
        shieldBody.active = true;
    }

    /**
     * Rotates the stored offset by theta and adds the centre. cos and sin are recomputed on each
     * call, so a loop over vertices pays four trig calls per point.
     */
    private float getWorldVertX(int i) {
        float ct = (float)Math.cos(shieldBody.theta);
        float st = (float)Math.sin(shieldBody.theta);
        return shieldBody.cmX + shieldBody.localX[i] * ct - shieldBody.localY[i] * st;
    }
    private float getWorldVertY(int i) {
        float ct = (float)Math.cos(shieldBody.theta);
        float st = (float)Math.sin(shieldBody.theta);
        return shieldBody.cmY + shieldBody.localX[i] * st + shieldBody.localY[i] * ct;
    }

    /**
     * Applies impulse (jx, jy) at world point (px, py). Linear velocity changes by invMass·J, and
     * spin changes by the 2D cross product of the lever arm and J times invInertia. For example,
     * an upward impulse to the right of the centre makes torque negative, lifting that side.
     */
    private void applyImpulseToShield(float jx, float jy, float px, float py) {
        shieldBody.vx    += shieldBody.invMass * jx;
        shieldBody.vy    += shieldBody.invMass * jy;
        float rx = px - shieldBody.cmX, ry = py - shieldBody.cmY;
        float torque = rx * jy - ry * jx;
        shieldBody.omega += torque * shieldBody.invInertia;
    }

    /**
     * Only PHASE_SIM can finish, into PHASE_WIN or PHASE_FAIL.
     */

    private void updatePhysicsSimulation(float dt) {
        // Advances one frame of simulation. Pups and the shield are integrated in five sub-steps
        // for steadier contacts. Bees, timers, the swarm lift and the countdown then run once with
        // the full dt. A fail returns at once and skips the rest of the frame.
        final int subSteps = 5;
        // For example, a dt of 0.016 gives sub-steps of 0.0032 s.
        float sdt = dt / subSteps;
        // Sub-stepped pup and shield physics.
        for (int s = 0; s < subSteps; s++) {
            // 1. pups with terrain & cliff collision
            for (SimPup p : simPups) {
                // Gravity of 1250 units/s² on pups, followed by an explicit Euler step.
                p.vy += 1250f * sdt;
                p.x += p.vx * sdt;
                p.y += p.vy * sdt;
                // Horizontal drag of 0.8% per sub-step.
                p.vx *= 0.992f;
                p.rot += p.vx * 0.08f * sdt;

                // Side walls clamp the pup inside the world and reflect its x speed at 40%.
                if (p.x - p.r < 0) { p.x = p.r; p.vx = Math.abs(p.vx) * 0.4f; }
                if (p.x + p.r > WORLD_W) { p.x = WORLD_W - p.r; p.vx = -Math.abs(p.vx) * 0.4f; }

                for (LevelEngine.TerrainBlock bl : activeDef.blocks) {
                    // Closest point of the block rectangle to the pup's centre. If it lies inside
                    // the circle, the two are in contact.
                    float cX = Math.max(bl.x, Math.min(p.x, bl.x + bl.w));
                    float cY = Math.max(bl.y, Math.min(p.y, bl.y + bl.h));
                    float dx = p.x - cX;
                    float dy = p.y - cY;
                    float dist2 = dx * dx + dy * dy;
                    if (dist2 < p.r * p.r) {
                        // Touching lava or spikes fails immediately. The return stops the sub-step
                        // loop, because triggerFail has already moved the phase out of SIM.
                        if (bl.kind == LevelEngine.TERRAIN_LAVA || bl.kind == LevelEngine.TERRAIN_SPIKES) {
                            triggerFail(p, bl.kind == LevelEngine.TERRAIN_LAVA ? "FELL INTO LAVA!" : "HIT SHARP SPIKES!");
                            return;
                        } else {
                            // The pup is pushed out along the contact normal by exactly the
                            // overlap; the distance is floored to avoid division by zero.
                            float dist = (float)Math.sqrt(Math.max(0.0001f, dist2));
                            float nx = dx / dist;
                            float ny = dy / dist;
                            float overlap = p.r - dist;
                            p.x += nx * overlap;
                            p.y += ny * overlap;

                            // Only an approaching pup is bounced. The factor 1.15 cancels the
                            // inward speed and sends 15% of it back outward, and 0.94 damps the x
                            // speed on every bounce.
                            float dVel = p.vx * nx + p.vy * ny;
                            if (dVel < 0f) {
                                float bounce = 1.15f;
                                p.vx -= nx * dVel * bounce;
                                p.vy -= dVel * ny * bounce;
                                p.vx *= 0.94f;
                            }
                        }
                    }
                }

                // Falling below y = 1660, which is 60 below the world's bottom, counts as falling
                // off the cliff.
                if (p.y > 1660) {
                    triggerFail(p, "FELL OFF THE CLIFF!");
                    return;
                }
            }

            // 2. hand-baked rigid body physics with vertex shape persistence
            if (shieldBody.active) {
                // The shield falls slightly faster than pups: 1350 units/s² against 1250.
                shieldBody.vy += 1350f * sdt;
                // Light damping of linear and angular motion.
                shieldBody.vx *= 0.996f;
                shieldBody.vy *= 0.998f;
                shieldBody.omega *= 0.986f;

                shieldBody.cmX += shieldBody.vx * sdt;
                shieldBody.cmY += shieldBody.vy * sdt;
                // Position and angle are integrated first; the contacts below then correct them.
                shieldBody.theta += shieldBody.omega * sdt;

                // Every vertex is treated as a circle of this radius in each contact test.
                float rad = shieldBody.radius;
                for (int i = 0; i < shieldBody.count; i++) {
                    float wx = getWorldVertX(i);
                    float wy = getWorldVertY(i);

                    // Wall contact moves the centre by 65% of the penetration and then resolves
                    // the vertex velocity with restitution 0.25. Only one wall is tested per
                    // vertex.
                    if (wx - rad < 0f) {
                        float penLeft = rad - wx;
                        shieldBody.cmX += penLeft * 0.65f;
                        resolveShieldPointContact(wx, wy, 1f, 0f, penLeft, 0.25f);
                    } else if (wx + rad > WORLD_W) {
                        float penRight = (wx + rad) - WORLD_W;
                        shieldBody.cmX -= penRight * 0.65f;
                        resolveShieldPointContact(wx, wy, -1f, 0f, penRight, 0.25f);
                    }

                    // Pegs, terrain and pups follow the same pattern: move the centre out by a
                    // share of the penetration (65%, 58% or 45%), then resolve velocity at the
                    // vertex. Every test uses the vertex position computed before any of these
                    // corrections.
                    for (LevelEngine.AnchorPeg peg : activeDef.pegs) {
                        float dx = wx - peg.x;
                        float dy = wy - peg.y;
                        float minDist = peg.r + rad;
                        float currentDist2 = dx * dx + dy * dy;
                        if (currentDist2 < minDist * minDist) {
                            float dist = (float)Math.sqrt(Math.max(0.0001f, currentDist2));
                            float nx = dx / dist;
                            float ny = dy / dist;
                            float penetration = minDist - dist;
                            shieldBody.cmX += nx * penetration * 0.65f;
                            shieldBody.cmY += ny * penetration * 0.65f;
                            resolveShieldPointContact(wx, wy, nx, ny, penetration, 0.20f);
                        }
                    }

                    for (LevelEngine.TerrainBlock bl : activeDef.blocks) {
                        float cX = Math.max(bl.x, Math.min(wx, bl.x + bl.w));
                        float cY = Math.max(bl.y, Math.min(wy, bl.y + bl.h));
                        float dx = wx - cX;
                        float dy = wy - cY;
                        float dist2 = dx * dx + dy * dy;
                        if (dist2 < rad * rad) {
                            float dist = (float)Math.sqrt(Math.max(0.0001f, dist2));
                            // When the vertex sits on or inside the block and dist is only the
                            // floor value, the normal defaults to straight up (0, −1).
                            float nx = dist > 0.01f ? dx / dist : 0f;
                            float ny = dist > 0.01f ? dy / dist : -1f;
                            float penetration = rad - dist;
                            shieldBody.cmX += nx * penetration * 0.58f;
                            shieldBody.cmY += ny * penetration * 0.58f;
                            resolveShieldPointContact(wx, wy, nx, ny, penetration, 0.18f);
                        }
                    }

                    // The shield and the pup push apart: the shield moves 45% of the overlap and
                    // the pup 25%. The pup also gets a 45 units/s kick away from the vertex.
                    for (SimPup pup : simPups) {
                        float dx = wx - pup.x;
                        float dy = wy - pup.y;
                        float minDist = pup.r + rad;
                        float currentDist2 = dx * dx + dy * dy;
                        if (currentDist2 < minDist * minDist) {
                            float dist = (float)Math.sqrt(Math.max(0.0001f, currentDist2));
                            float nx = dx / dist;
                            float ny = dy / dist;
                            float penetration = minDist - dist;

                            shieldBody.cmX += nx * penetration * 0.45f;
                            shieldBody.cmY += ny * penetration * 0.45f;

                            pup.x -= nx * penetration * 0.25f;
                            pup.y -= ny * penetration * 0.25f;
                            resolveShieldPointContact(wx, wy, nx, ny, penetration, 0.25f);

                            pup.vx -= nx * 45f;
                            pup.vy -= ny * 45f;
                        }
                    }
                }
            }
        } // end sub-step loop

        // These timers tick with the full frame dt, outside the sub-steps.
        if (freezeTimer > 0f) {
            freezeTimer = Math.max(0f, freezeTimer - dt);
        }
        if (swarmLiftBannerTimer > 0f) {
            swarmLiftBannerTimer = Math.max(0f, swarmLiftBannerTimer - dt);
        }

        // 4. Bee Swarm System
        int spotBees = 0;
        // spotBees counts underneath contacts made this frame, and clusterX and clusterY sum their
        // contact points so they can be averaged.
        float clusterX = 0f;
        float clusterY = 0f;
        for (SimBee b : simBees) {
            // Lift timers count down even for bees that are frozen or not yet active.
            if (b.swarmHoldTimer > 0f) {
                b.swarmHoldTimer = Math.max(0f, b.swarmHoldTimer - dt);
                if (b.swarmHoldTimer <= 0f) b.lifting = false;
            }
            // An inactive bee only counts down its spawn delay. It then launches downward at
            // 140–280 units/s with a sideways speed of up to ±130.
            if (!b.active) {
                b.spawnDelay -= dt;
                if (b.spawnDelay <= 0f) {
                    b.active = true;
                    b.vx = (rng.nextFloat() - 0.5f) * 260f;
                    b.vy = rng.nextFloat() * 140f + 140f;
                }
                continue;
            }
            // Frozen bees keep their position and velocity and skip shield contact and stings, so
            // a bee touching a pup cannot sting while the freeze lasts.
            if (freezeTimer > 0f) {
                continue;
            }
            if (b.hitCooldown > 0f) b.hitCooldown -= dt;

            // Find closest pup to chase
            SimPup target = simPups.get(0);
            // Squared distances are enough to find the nearest pup. target starts at the first
            // pup, so it is set even before the loop runs.
            float closestDist2 = Float.MAX_VALUE;
            for (SimPup p : simPups) {
                float d2 = (p.x - b.x) * (p.x - b.x) + (p.y - b.y) * (p.y - b.y);
                if (d2 < closestDist2) {
                    closestDist2 = d2;
                    target = p;
                }
            }

            float dx = target.x - b.x;
            float dy = target.y - b.y;
            // Distance is floored at 1 so the direction stays finite when a bee sits on top of the
            // pup.
            float dist = (float)Math.sqrt(Math.max(1f, dx * dx + dy * dy));
            float dirX = dx / dist;
            float dirY = dy / dist;

            // Sinusoidal tracking wobble
            b.wobblePhase += 11.0f * dt;
            // The wobble acts perpendicular to the chase direction with amplitude 165, so bees
            // weave as they approach.
            float wobX = -dirY * (float)Math.sin(b.wobblePhase) * 165f;
            float wobY = (float)Math.sin(b.wobblePhase) * dirX * 165f;

            // Bees accelerate toward the target at 4.2 × beeSpeed and are capped at 1.18 ×
            // beeSpeed. For example, a beeSpeed of 200 gives 840 units/s² up to 236 units/s.
            float trackSpeed = activeDef.beeSpeed * 4.2f;
            b.vx += (dirX * trackSpeed + wobX) * dt;
            b.vy += (dirY * trackSpeed + wobY) * dt;

            float spd = (float)Math.sqrt(b.vx * b.vx + b.vy * b.vy);
            float maxSpd = activeDef.beeSpeed * 1.18f;
            if (spd > maxSpd) {
                b.vx = (b.vx / spd) * maxSpd;
                b.vy = (b.vy / spd) * maxSpd;
            }

            b.x += b.vx * dt;
            b.y += b.vy * dt;

            // Contained tracking bounds
            if (b.x < b.r) { b.x = b.r; b.vx = Math.abs(b.vx); }
            if (b.x > WORLD_W - b.r) { b.x = WORLD_W - b.r; b.vx = -Math.abs(b.vx); }
            // The ceiling is the fixed line y = 140 rather than the bee's radius, unlike the other
            // three bounds.
            if (b.y < 140) { b.y = 140; b.vy = Math.abs(b.vy); }
            if (b.y > WORLD_H - b.r) { b.y = WORLD_H - b.r; b.vy = -Math.abs(b.vy); }

            // Bees bounce off solid terrain; lava, spike and rope blocks are skipped.
            for (LevelEngine.TerrainBlock bl : activeDef.blocks) {
                if (bl.kind == LevelEngine.TERRAIN_LAVA || bl.kind == LevelEngine.TERRAIN_SPIKES || bl.kind == LevelEngine.TERRAIN_ROPE) continue;
                float cX = Math.max(bl.x, Math.min(b.x, bl.x + bl.w));
                float cY = Math.max(bl.y, Math.min(b.y, bl.y + bl.h));
                float dx2 = b.x - cX;
                float dy2 = b.y - cY;
                float dist2 = dx2 * dx2 + dy2 * dy2;
                if (dist2 < b.r * b.r) {
                    float blockDist = (float)Math.sqrt(Math.max(0.0001f, dist2));
                    float nx = dx2 / blockDist;
                    float ny = dy2 / blockDist;
                    float pen = b.r - blockDist;
                    b.x += pen * nx;
                    b.y += pen * ny;

                    // Bounce velocity
                    float dot = b.vx * nx + b.vy * ny;
                    // Inward speed is reflected with factor 1.6, leaving 60% of it pointing
                    // outward.
                    if (dot < 0f) {
                        b.vx -= nx * (dot * 1.6f);
                        b.vy -= (dot * 1.6f) * ny;
                    }
                }
            }

            // Bee contact against the shield's stroke segments; only the first touching
            // segment is handled.
            if (shieldBody.active && shieldBody.count >= 2) {
                float touchR = b.r + shieldBody.radius;
                // For each segment, the bee's centre is projected onto it with t clamped to 0–1 to
                // get the nearest point. Contact means that point is closer than the bee radius
                // plus the stroke half-width.
                for (int vi = 0; vi < shieldBody.count - 1; vi++) {
                    float ax = getWorldVertX(vi), ay = getWorldVertY(vi);
                    float bx = getWorldVertX(vi + 1), by = getWorldVertY(vi + 1);
                    float sx = bx - ax, sy = by - ay;
                    float len2 = Math.max(0.0001f, sx * sx + sy * sy);
                    float t = Math.max(0f, Math.min(1f, ((b.x - ax) * sx + (b.y - ay) * sy) / len2));
                    float nearX = ax + sx * t, nearY = ay + sy * t;
                    float ox = b.x - nearX, oy = b.y - nearY;
                    float dist2 = ox * ox + oy * oy;
                    if (dist2 >= touchR * touchR) continue;
                    float segDist = (float)Math.sqrt(Math.max(0.0001f, dist2));
                    float nx = ox / segDist, ny = oy / segDist;
                    // Pushed 2 units past contact so the bee starts the next frame clear of the
                    // stroke.
                    float pushOut = (touchR - segDist) + 2f;
                    b.x += nx * pushOut;
                    b.y += pushOut * ny;

                    // The bee leaves along the normal at 88–133% of beeSpeed with random sideways
                    // scatter, and it gets an extra 45 units/s upward.
                    b.vx = activeDef.beeSpeed * nx * (rng.nextFloat() * 0.45f + 0.88f)
                            + (rng.nextFloat() - 0.5f) * 95f;
                    b.vy = activeDef.beeSpeed * ny * (rng.nextFloat() * 0.45f + 0.88f) - 45f;
                    float liftFactor = activeDef.beeLiftFactor;
                    // Reaction on the shield is beePushForce·240, times 1.55 + lift for heavy bees
                    // or 1 + 0.35·lift otherwise. For example, a push of 1 and a lift of 0.5 give
                    // 492 for a heavy bee and 282 for a normal one.
                    float contactForce = activeDef.beePushForce * 240f
                            * (b.heavy ? 1.55f + liftFactor : 0.35f * liftFactor + 1.0f);
                    // The shield is pushed opposite to the bee's bounce normal.
                    float appliedFx = -nx * contactForce;
                    float appliedFy = -ny * contactForce;

                    // Lifting bees push the shield upward; heavy bees add extra lift.
                    if (liftFactor > 0f && (b.heavy || activeDef.levelNum >= 15)) {
                        // A contact counts as underneath when the normal does not point strongly
                        // upward, or when the contact is no more than 35 units above the centre.
                        boolean underneath = ny > -0.25f || nearY >= shieldBody.cmY - 35f;
                        // From stage 15 on, any bee can become a lifter; before that, only heavy
                        // bees can.
                        if (underneath && (activeDef.levelNum >= 15 || b.heavy)) {
                            b.swarmHoldTimer = 0.48f;
                            b.lifting = true;
                            spotBees++;
                            clusterX += nearX;
                            clusterY += nearY;
                        }
                        if (b.heavy) {
                            // Heavy bees add the configured upward impulse, at 1.15× from below or
                            // 0.45× otherwise. They also add a 145·lift sideways push toward the
                            // shield's centre.
                            appliedFy -= gameConfig.heavyBeeLiftImpulse * liftFactor * (ny > -0.25f ? 1.15f : 0.45f);
                            appliedFx += (nearX < shieldBody.cmX ? 1f : -1f) * 145f * liftFactor;
                        }
                    }
                    // Applied once per contacting bee per frame as an impulse, not scaled by dt.
                    applyImpulseToShield(appliedFx, appliedFy, nearX, nearY);
                    // Sound and sparks are throttled per bee to one burst every 0.25 s.
                    if (b.hitCooldown <= 0f) {
                        b.hitCooldown = 0.25f;
                        sound.playBeeBounce();
                        spawnSparks(nearX, nearY, b.heavy ? Color.rgb(249, 115, 22) : Color.rgb(250, 204, 21), b.heavy ? 6 : 4);
                    }
                    break;
                }
            }

            // Sting check circle detection
            for (SimPup p : simPups) {
                float dxB = b.x - p.x;
                float dyB = b.y - p.y;
                // A sting needs 12 units of overlap beyond touching. For example, a pup of radius
                // 40 and a bee of radius 22 sting below 50 units.
                float stingR = p.r + b.r - 12f;
                float dist2 = dxB * dxB + dyB * dyB;
                if (dist2 < stingR * stingR) {
                    triggerFail(p, "STUNG BY ANGRY BEES!");
                    // The first sting ends the frame.
                    return;
                }

                // Scared curl zone (if proximity is near)
                float scareR = p.r + 140f;
                if (dist2 < scareR * scareR) {
                    p.scared = 1.0f;
                }
            }
        }

        // Count bees currently lifting the shield.
        int swarmLiftingNow = 0;
        // Counts lifters across all bees, including those whose hold timer is still running from
        // earlier frames.
        for (SimBee b : simBees) {
            if (b.active && b.lifting) swarmLiftingNow++;
        }
        activeSwarmLifters = swarmLiftingNow;
        // The cooperative lift needs an active shield, no freeze, at least three lifters and a
        // beeLiftFactor of at least 0.65. From stage 20 on the scale is 1.38 instead of 0.85.
        if (shieldBody.active && freezeTimer <= 0f && swarmLiftingNow >= 3 && activeDef.beeLiftFactor >= 0.65f) {
            float swarmScale = activeDef.levelNum >= 20 ? 1.38f : 0.85f;
            if (spotBees > 0) {
                // Averages this frame's contact points. With none this frame, the previous cluster
                // point is reused.
                swarmClusterX = clusterX / spotBees;
                swarmClusterY = clusterY / spotBees;
            }
            float contactX = swarmClusterX;
            float contactY = swarmClusterY;
            swarmLiftBannerTimer = 0.85f;
            // Example: five lifters give 3·0.34 + 0.85 = 1.87, within the 2.6 cap. Times 0.85 and
            // a lift factor of 0.8, that is about 1.27.
            float strength = Math.min(2.6f, (swarmLiftingNow - 2) * 0.34f + 0.85f) * swarmScale * activeDef.beeLiftFactor;
            // Scaled by dt, so this acts as a steady force: 2450·strength per second upward, plus
            // 420·strength sideways toward the side the cluster is on.
            applyImpulseToShield(
                    (contactX < shieldBody.cmX ? -1f : 1f) * 420f * strength * dt,
                    strength * -2450f * dt,
                    contactX,
                    contactY
            );
            // Sparks appear on about 35% of the frames that lift.
            if (rng.nextFloat() < 0.35f) {
                spawnSparks(contactX, contactY, Color.rgb(251, 146, 60), 2);
            }
        }

        // 5. Countdown progression
        countdown -= dt;
        // A tick plays on each change of the whole-second count while above zero; for example,
        // 2.97 rounds up to 3.
        int sec = (int)Math.ceil(Math.max(0f, countdown));
        if (sec != lastWholeSecond && sec > 0) {
            lastWholeSecond = sec;
            sound.playCountdownTick(sec);
        }

        // A fail earlier in this frame has already returned, so only a run still in SIM reaches
        // here; triggerVictory checks the phase again.
        if (countdown <= 0f) {
            triggerVictory();
        }
    }

    /**
     * Impulse response for one shield vertex against a surface with normal (nx, ny). It acts only
     * while the point moves into the surface, uses an effective mass built from invMass and the
     * lever arm, and adds tangential friction with the same denominator. Callers have already
     * moved the body out; this method only changes velocity.
     */
    private void resolveShieldPointContact(float wx, float wy, float nx, float ny,
                                           float penetration, float restitution) {
        float rx = wx - shieldBody.cmX;
        float ry = wy - shieldBody.cmY;
        // Velocity of the vertex: the centre's velocity plus ω × r, which in 2D is (−ω·ry, ω·rx).
        float pointVx = shieldBody.vx - shieldBody.omega * ry;
        float pointVy = shieldBody.vy + shieldBody.omega * rx;
        float velAlong = pointVx * nx + pointVy * ny;
        // Points that are separating or resting get no impulse, so a contact never pulls the
        // shield back in.
        if (velAlong >= 0f) return;

        // rn is the cross product of the lever arm and the normal. A vertex far from the centre
        // has a larger rn, a larger denominator and so a smaller impulse, because rotation absorbs
        // part of the motion.
        float rn = rx * ny - ry * nx;
        float denominator = shieldBody.invMass + rn * rn * shieldBody.invInertia;
        // Example: restitution 0.25, velAlong −200 and a denominator of 0.5 give an impulse of
        // 1.25·200/0.5 = 500.
        float normalImpulse = -(restitution + 1f) * velAlong / Math.max(0.00001f, denominator);
        float ix = normalImpulse * nx;
        float iy = normalImpulse * ny;

        // Tangential friction depends on the selected ink.
        float tx = -ny;
        float ty = nx;
        float tangentVel = pointVx * tx + pointVy * ty;
        // Ink 1 grips with 0.52 and every other ink with 0.36. The friction impulse is that
        // fraction of the impulse that would stop all sliding at this point.
        float friction = selectedInk == 1 ? 0.52f : 0.36f;
        float frictionImpulse = -tangentVel * friction / Math.max(0.00001f, denominator);
        ix += tx * frictionImpulse;
        iy += frictionImpulse * ty;
        applyImpulseToShield(ix, iy, wx, wy);
    }

    /**
     * Ends the run as a failure. It marks the pup, shakes the screen, plays sound and vibration,
     * reports a zero-score finish to retention and asks monetization whether an interstitial is
     * due.
     */
    private void triggerFail(SimPup failingPup, String reason) {
        if (playPhase != PHASE_SIM) return; // already finalized
        failingPup.stung = true;
        failReason = reason;
        playPhase = PHASE_FAIL;
        screenShake = 22f;
        sound.playStungFail();
        vibrate(140, 240);
        spawnSparks(failingPup.x, failingPup.y, Color.rgb(239, 68, 68), 18);

        // Seconds since the stroke was committed, at least 1.
        int durSecs = (int)Math.max(1L, (System.currentTimeMillis() - stageStartTimeMs) / 1000L);
        retention.onStageFinished(currentLevel, false, 0, durSecs);
        // The ad is only flagged here; navigateAfterStage shows it when the player leaves the
        // result modal.
        if (monetization.recordStageAndCheckInterstitial()) {
            pendingInterstitialAd = true;
        }
    }

    /**
     * Scores the win, pays coins, stores stars and unlock progress, advances quests, refreshes the
     * local ranking and reports the clear.
     */
    private void triggerVictory() {
        if (playPhase != PHASE_SIM) return;
        playPhase = PHASE_WIN;

        // Determine star score
        float inkLeftRatio = Math.max(0f, 1.0f - (inkUsed / activeDef.inkBudget));
        // Stars come from the ink left: 45% or more gives 3, 20% or more gives 2, otherwise 1. For
        // example, a budget of 1000 with 600 used leaves 40%, which gives 2 stars.
        int stars = 1;
        if (inkLeftRatio >= 0.45f) stars = 3;
        else if (inkLeftRatio >= 0.20f) stars = 2;
        earnedStars = stars;
        perfectInkBonus = stars == 3 ? 5 : 0;
        // A milestone falls on every milestoneIntervalLevels-th stage; the max keeps an interval
        // of 0 from dividing by zero.
        boolean milestone = currentLevel % Math.max(1, gameConfig.milestoneIntervalLevels) == 0;
        // Coins = base + per-star bonus × stars + milestone bonus + 5 for a three-star run. With a
        // base of 20 and 5 per star, three stars and no milestone would pay 20 + 15 + 5 = 40.
        earnedCoins = gameConfig.baseCoinsPerWin + earnedStars * gameConfig.bonusCoinsPerStar
                + (milestone ? gameConfig.milestoneBonusCoins : 0) + perfectInkBonus;
        // Coins are added at once; a later double reward adds the same amount again.
        walletCoins += earnedCoins;
        // Reset the rewarded double-coins claim for this victory.
        victoryDoubleClaimed = false;

        // The best star count per stage is kept; a lower result never overwrites it.
        int oldStars = prefs.getInt("stars_lvl_" + currentLevel, 0);
        if (stars > oldStars) {
            prefs.edit().putInt("stars_lvl_" + currentLevel, stars).apply();
        }

        // Clearing the highest unlocked stage opens the next one. Replaying an older stage leaves
        // it unchanged.
        if (currentLevel >= highestUnlocked) {
            highestUnlocked = currentLevel + 1;
        }
        // Runs after highestUnlocked changes, so the new range is summed.
        recalcTotalStars();

        // Quest progress: quest 1 for every clear, quest 0 for three-star clears.
        retention.addQuestProgress(1, 1);
        if (stars == 3) retention.addQuestProgress(0, 1);

        saveProgress();
        sound.playVictory();
        vibrate(55, 200);

        // Celebratory bursts on each pup
        for (SimPup p : simPups) {
            spawnSparks(p.x, p.y - 30f, Color.rgb(250, 204, 21), 22);
            spawnSparks(p.x, p.y - 30f, Color.rgb(56, 189, 248), 16);
        }

        // Leaderboard score for this clear
        long totalCompTimeMs = Math.max(6000L, System.currentTimeMillis() - stageStartTimeMs);
        // Duration is floored at 6 seconds before it is reported. The score depends only on stars
        // and stage: three stars on stage 12 give 3000 + 1200 = 4200, and it replaces the best
        // only if higher.
        int simulatedScore = (stars * 1000) + (currentLevel * 100);
        if (simulatedScore > bestLeaderboardScore) {
            bestLeaderboardScore = simulatedScore;
            saveProgress();
        }

        // Local tables are rebuilt so the new best shows. Server tables only get a fresh local
        // rank estimate, and only when online.
        if (!lbFromServer) {
            buildLocalSimulatedSpotlight("DAILY");
        } else {
            if (api.isOnlineSession()) {
                computeLocalMyRank();
            }
        }

        // Report the result
        int durationSecs = (int)(totalCompTimeMs / 1000L);
        retention.onStageFinished(currentLevel, true, simulatedScore, durationSecs);

        if (api.isOnlineSession()) {
            api.reportStageClear(simulatedScore, totalCompTimeMs, currentLevel, stars, null);
        }
        if (monetization.recordStageAndCheckInterstitial()) {
            pendingInterstitialAd = true;
        }
    }

    /**
     * Opens the in-game ad screen in rewarded mode. The kind decides the reward on CONTINUE, and
     * the return screen is where the player lands afterward. At the daily cap it only shows a
     * toast.
     */
    private void launchRewardedAd(int adRewardKind, int adRewardReturnScreen, String subtitle)
    {
        if (!monetization.canWatchRewardedAd())
        {
            Toast.makeText(getContext(), "Daily Rewarded Ad cap reached!", Toast.LENGTH_SHORT).show();
            return;
        }
        adRewardedMode = true;
        this.adRewardKind = adRewardKind;
        this.adRewardReturnScreen = adRewardReturnScreen;
        // A null subtitle becomes empty, so the ad screen falls back to the coin reward text.
        adRewardSubtitle = subtitle == null ? "" : subtitle;
        // Cleared so this new ad can pay once.
        adRewardGranted = false;
        adCountdown = monetization.getInterstitialDuration();
        currentScreen = SCREEN_INTERSTITIAL;
    }

    /**
     * Leaves the result modal. If an interstitial is due and ads are still on, the network ad runs
     * first and then the in-game break. Otherwise it goes straight to the next stage or screen.
     */
    private void navigateAfterStage(int nextScreen, int nextLevel)
    {
        if (pendingInterstitialAd && !monetization.areAdsRemoved())
        {
            // Cleared first, so the same stage never triggers the ad twice.
            pendingInterstitialAd = false;
            // Once the network's interstitial has closed, the game's own sponsored break shows;
            // its CONTINUE carries the navigation on, so the next stage does not start behind it.
            AgsAdMobHelper.showInterstitial(null, () ->
            {
                postAdScreen = nextScreen;
                postAdLevel = nextLevel;
                adRewardedMode = false;
                adCountdown = monetization.getInterstitialDuration();
                currentScreen = SCREEN_INTERSTITIAL;
            });
        }
        else if (nextScreen == SCREEN_PLAY)
        {
            // SCREEN_PLAY means starting or restarting a stage, not just switching screens.
            startStage(nextLevel);
        }
        else
        {
            currentScreen = nextScreen;
        }
    }

    /**
     * Picks the draw routine for the current screen. Each routine also lays out the hit rectangles
     * that onTouchEvent tests.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Decodes the sprites on the first frame.
        initBitmaps();

        // Sizes are floored at 1, so the scales are never zero before layout.
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        // UI scale from the smaller side; a 720-pixel-wide portrait view gives 720/412 ≈ 1.75.
        float scale = Math.min(width, height) / DESIGN_W;
        // Recomputed every frame, so touch conversion always matches the last drawn layout.
        updateWorldTransform(width, height);
        
        switch (currentScreen)
        {
            case SCREEN_SPLASH:
                drawSplashAndOnboarding(canvas, width, height, scale);
                break;
            case SCREEN_HOME:
                drawHomeScreen(canvas, width, height, scale);
                break;
            case SCREEN_PLAY:
                drawGameplayScreen(canvas, width, height, scale);
                break;
            case SCREEN_LEVELS:
                drawLevelsScreen(canvas, width, height, scale);
                break;
            case SCREEN_SKINS:
                drawSkinsShopScreen(canvas, width, height, scale);
                break;
            case SCREEN_SHOP:
                drawCoinsStoreScreen(canvas, width, height, scale);
                break;
            case SCREEN_SETTINGS:
                drawSettingsScreen(canvas, width, height, scale);
                break;
            case SCREEN_DAILY:
                drawDailyScreen(canvas, width, height, scale);
                break;
            case SCREEN_LEADERBOARD:
                drawLeaderboardScreen(canvas, width, height, scale);
                break;
            case SCREEN_INTERSTITIAL:
                drawInterstitialAdScreen(canvas, width, height, scale);
                break;
        }
    }

    // --- PARTICLE SPAWNERS ---
    private void spawnSparks(float cx, float cy, int color, int count)
    {
        // Adds count particles in random directions at 90–430 units/s with a 90 upward bias,
        // living 0.45–0.9 s and sized 6–14.
        for (int i = 0; i < count; i++)
        {
            Particle p = new Particle();
            p.x = cx;
            p.y = cy;
            float angle = rng.nextFloat() * 6.283f;
            float spd = 90f + rng.nextFloat() * 340f;
            p.vx = (float) Math.cos(angle) * spd;
            p.vy = (float) Math.sin(angle) * spd - 90f;
            p.maxLife = 0.45f + rng.nextFloat() * 0.45f;
            p.size = 6f + rng.nextFloat() * 8f;
            p.color = color;
            particles.add(p);
        }
    }

    /**
     * Fits the 1000×1600 world inside the view with one uniform scale and centres it. For example,
     * 1080×1920 gives min(1.08, 1.2) = 1.08, filling the width, with 1920 − 1728 = 192 pixels
     * split 96 above and 96 below.
     */
    private void updateWorldTransform(int width, int height)
    {
        float scale = Math.min(width / WORLD_W, height / WORLD_H);
        worldScale = scale;
        worldOffX = (width - WORLD_W * scale) * 0.5f;
        worldOffY = (height - WORLD_H * scale) * 0.5f;
    }

    /**
     * Inverse of the world transform for touch points. The scale is floored to avoid dividing by
     * zero before the first draw.
     */
    private float toWorldX(float screenX)
    {
        float safeScale = Math.max(0.001f, worldScale);
        return (screenX - worldOffX) / safeScale;
    }

    private float toWorldY(float screenY)
    {
        float safeScale = Math.max(0.001f, worldScale);
        return (screenY - worldOffY) / safeScale;
    }

    /**
     * Every biome but the meadow has its own sky colours; any other value uses the default blue.
     */
    private void drawSunnySkyBackdrop(Canvas canvas, int width, int height, int biome)
    {
        int topCol;
        int bottomCol;

        if (biome == LevelEngine.BIOME_TEMPLE)
        {
            topCol = Color.rgb(14, 116, 144);
            bottomCol = Color.rgb(167, 243, 208);
        }
        else if (biome == LevelEngine.BIOME_CAVERN)
        {
            topCol = Color.rgb(56, 189, 248);
            bottomCol = Color.rgb(254, 243, 199);
        }
        else if (biome == LevelEngine.BIOME_CANYON)
        {
            topCol = Color.rgb(30, 58, 138);
            bottomCol = Color.rgb(251, 146, 60);
        }
        else if (biome == LevelEngine.BIOME_SKY)
        {
            topCol = Color.rgb(2, 132, 199);
            bottomCol = Color.rgb(186, 230, 253);
        }
        else if (biome == LevelEngine.BIOME_VOLCANO)
        {
            topCol = Color.rgb(67, 20, 7);
            bottomCol = Color.rgb(234, 88, 12);
        }
        else
        {
            topCol = Color.rgb(14, 165, 233);
            bottomCol = Color.rgb(186, 230, 253);
        }

        paint.setStyle(Paint.Style.FILL);
        // A new gradient spanning the full height is created on every call.
        paint.setShader(new LinearGradient(0, 0, 0, height, topCol, bottomCol, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        // Clouds are much fainter in the volcano biome.
        paint.setColor(biome == LevelEngine.BIOME_VOLCANO ? Color.argb(45, 255, 255, 255) : Color.argb(120, 255, 255, 255));
        for (int i = 0; i < 4; i++)
        {
            float speed = 12f + i * 3f;
            // Each cloud moves at 12–21 px/s and wraps across the width plus 260, starting 130
            // off-screen so it enters and leaves smoothly.
            float cloudX = (totalTime * speed + i * 290f) % (width + 260f) - 130f;
            float cloudY = height * (0.14f + (i % 3) * 0.08f);
            canvas.drawCircle(cloudX, cloudY, width * 0.08f, paint);
            canvas.drawCircle(cloudX + width * 0.06f, cloudY - width * 0.015f, width * 0.09f, paint);
            canvas.drawCircle(cloudX + width * 0.12f, cloudY, width * 0.07f, paint);
        }

        if (biome == LevelEngine.BIOME_TEMPLE)
        {
            paint.setColor(Color.argb(38, 20, 83, 45));
            canvas.drawRect(width * 0.05f, height * 0.44f, width * 0.14f, height, paint);
            canvas.drawRect(width * 0.86f, height * 0.44f, width * 0.95f, height, paint);
        }
        else if (biome == LevelEngine.BIOME_CAVERN)
        {
            paint.setColor(Color.argb(30, 146, 64, 14));
            canvas.drawRect(0, height * 0.56f, width, height, paint);
        }
    }

    /**
     * Draws either the logo splash with its loading bar, or one of three onboarding cards with
     * SKIP and GO buttons, depending on splashLogoPhase and onboardingStep.
     */
    private void drawSplashAndOnboarding(Canvas canvas, int width, int height, float scale)
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, 0, height, Color.rgb(6, 12, 32), Color.rgb(12, 74, 110), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        if (splashLogoPhase)
        {
            // Both buttons are zeroed while the logo shows, so a tap cannot hit stale rectangles.
            btnOnboardSkip.set(0, 0, 0, 0);
            btnOnboardGo.set(0, 0, 0, 0);
            
            float centerX = width * 0.5f;
            float centerY = height * 0.40f;
            
            // Glowing halo behind logo
            paint.setShader(new RadialGradient(centerX, centerY, 150f * scale, Color.argb(130, 56, 189, 248), Color.argb(0, 6, 12, 32), Shader.TileMode.CLAMP));
            canvas.drawCircle(centerX, centerY, 150f * scale, paint);
            paint.setShader(null);
            
            // Scale pop up animation
            float popupScale = 0.82f + 0.18f * Math.min(1f, splashTimer / 0.45f);
            float logoSize = 122f * scale * popupScale;
            if (bmpGameLogo != null)
            {
                RectF logoRect = new RectF(centerX - logoSize * 0.5f, centerY - logoSize * 0.5f, centerX + logoSize * 0.5f, centerY + logoSize * 0.5f);
                canvas.drawBitmap(bmpGameLogo, null, logoRect, bmpPaint);
            }
            
            // Brand logo
            if (bmpBrandLogo != null)
            {
                float brandSize = 34f * scale;
                RectF brandRect = new RectF(centerX - 88f * scale, centerY + logoSize * 0.5f + 20f * scale, centerX - 88f * scale + brandSize, centerY + logoSize * 0.5f + 20f * scale + brandSize);
                canvas.drawBitmap(bmpBrandLogo, null, brandRect, bmpPaint);
            }
            
            // Drawing brand credits
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(13f * scale);
            textPaint.setColor(Color.rgb(125, 211, 252));
            canvas.drawText("KESTREL PLAY WORKS", centerX - 44f * scale, centerY + logoSize * 0.5f + 42f * scale, textPaint);
            
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(32f * scale);
            textPaint.setColor(Color.WHITE);
            canvas.drawText("PAW SHIELD", centerX, centerY + logoSize * 0.5f + 92f * scale, textPaint);
            
            textPaint.setTextSize(14f * scale);
            textPaint.setColor(Color.rgb(250, 204, 21));
            canvas.drawText("SAVE THE PUP \u00b7 100+ STAGES", centerX, centerY + logoSize * 0.5f + 116f * scale, textPaint);

            // Loading bar
            float loadW = 240f * scale;
            float loadY = height - 78f * scale;
            paint.setColor(Color.argb(120, 255, 255, 255));
            canvas.drawRoundRect(new RectF(centerX - 0.5f * loadW, loadY, centerX + 0.5f * loadW, loadY + 7f * scale), 4f * scale, 4f * scale, paint);
            paint.setColor(Color.rgb(56, 189, 248));
            // The bar fills over the same 1.9 s that doFrame waits before ending the logo phase.
            float fillW = loadW * Math.min(1f, splashTimer / 1.9f);
            canvas.drawRoundRect(new RectF(centerX - 0.5f * loadW, loadY, centerX - 0.5f * loadW + fillW, loadY + 7f * scale), 4f * scale, 4f * scale, paint);
            return;
        }

        // On tall screens the top padding becomes 4.8% of the height.
        float pad = Math.max(40f * scale, height * 0.048f);
        float margin = Math.max(28f * scale, height * 0.04f);
        float boxMargin = 20f * scale;
        float headerH = 44f * scale;
        float skipW = 86f * scale;
        
        // Draw Brand Icon
        if (bmpBrandLogo != null)
        {
            canvas.drawBitmap(bmpBrandLogo, null, new RectF(boxMargin, pad + 4f * scale, boxMargin + 36f * scale, pad + 40f * scale), bmpPaint);
        }
        
        // Branding Name
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(15.5f * scale);
        textPaint.setColor(Color.WHITE);
        String brandWord1 = "KESTREL ";
        canvas.drawText(brandWord1, boxMargin + 44f * scale, pad + 28f * scale, textPaint);
        float w1 = textPaint.measureText(brandWord1);
        textPaint.setColor(Color.rgb(56, 189, 248));
        canvas.drawText("PLAY", boxMargin + 44f * scale + w1, pad + 28f * scale, textPaint);
        
        btnOnboardSkip.set(width - boxMargin - skipW, pad + 4f * scale, width - boxMargin, pad + headerH - 4f * scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(190, 15, 23, 42));
        canvas.drawRoundRect(btnOnboardSkip, 12f * scale, 12f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.3f * scale);
        paint.setColor(Color.rgb(71, 85, 105));
        canvas.drawRoundRect(btnOnboardSkip, 12f * scale, 12f * scale, paint);
        
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * scale);
        textPaint.setColor(Color.rgb(203, 213, 225));
        canvas.drawText("SKIP", btnOnboardSkip.centerX(), btnOnboardSkip.centerY() + 4.5f * scale, textPaint);

        // Cards and steps
        float btnSize = 58f * scale;
        float cardTop = pad + headerH;
        // The card fills the space between the header and the button area.
        float cardBottom = height - margin - btnSize - headerH;
        RectF cardRect = new RectF(boxMargin, cardTop + boxMargin, width - boxMargin, cardBottom);
        
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(235, 13, 20, 40));
        canvas.drawRoundRect(cardRect, 24f * scale, 24f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * scale);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(cardRect, 24f * scale, 24f * scale, paint);

        float cardCX = cardRect.centerX();
        float cardY = cardRect.top + cardRect.height() * 0.29f;

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(cardCX, cardY, 96f * scale, 
            onboardingStep == 2 ? Color.argb(115, 250, 204, 21) : Color.argb(105, 56, 189, 248), 
            Color.argb(0, 13, 20, 40), Shader.TileMode.CLAMP));
        canvas.drawCircle(cardCX, cardY, 96f * scale, paint);
        paint.setShader(null);
        
        if (onboardingStep == 0)
        {
            if (bmpPupHappy != null)
            {
                float pupSize = 104f * scale;
                canvas.drawBitmap(bmpPupHappy, null, new RectF(cardCX - 0.5f * pupSize, cardY - pupSize * 0.42f, cardCX + 0.5f * pupSize, cardY + pupSize * 0.58f), bmpPaint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(8f * scale);
            paint.setColor(Color.rgb(56, 189, 248));
            canvas.drawArc(new RectF(cardCX - 72f * scale, cardY - 68f * scale, cardCX + 72f * scale, cardY + 60f * scale), 195f, 150f, false, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        else if (onboardingStep == 1)
        {
            if (bmpHive != null)
            {
                float hiveW = 78f * scale;
                canvas.drawBitmap(bmpHive, null, new RectF(cardCX - 80f * scale, cardY - hiveW * 0.55f, cardCX - 80f * scale + hiveW, cardY + hiveW * 0.45f), bmpPaint);
            }
            if (bmpBee != null)
            {
                float beeW = 74f * scale;
                float beeWobble = (float)Math.sin(totalTime * 6f) * 8f * scale;
                canvas.drawBitmap(bmpBee, null, new RectF(cardCX + 10f * scale, cardY - beeW * 0.5f + beeWobble, cardCX + 10f * scale + beeW, cardY + beeW * 0.5f + beeWobble), bmpPaint);
            }
        }
        else
        {
            if (bmpGameLogo != null)
            {
                float logoW = 96f * scale;
                canvas.drawBitmap(bmpGameLogo, null, new RectF(cardCX - 64f * scale, cardY - logoW * 0.5f, cardCX - 64f * scale + logoW, cardY + logoW * 0.5f), bmpPaint);
            }
            float coinX = cardCX + headerH;
            float coinR = 38f * scale;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(245, 158, 11));
            canvas.drawCircle(coinX, cardY, coinR, paint);
            paint.setColor(Color.rgb(250, 204, 21));
            canvas.drawCircle(coinX, cardY, coinR - 6f * scale, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(17f * scale);
            textPaint.setColor(Color.rgb(120, 53, 15));
            canvas.drawText("AGS", coinX, cardY + 6f * scale, textPaint);
        }

        // Text arrays indexed by onboardingStep, which must stay between 0 and 2.
        String[] titleTxt = {
            "STEP 1 / 3  \u00b7  DRAW TO SAVE",
            "STEP 2 / 3  \u00b7  UPLIFT PHYSICS & HAZARDS",
            "STEP 3 / 3  \u00b7  AGS COINS & INFINITE LEVELS"
        };
        String[] headTxt = {
            "ONE-STROKE SHIELD",
            "OUTSMART ANGRY BEES",
            "EARN AGS & CONQUER \u221e"
        };
        String[][] lines = {
            { "Draw one dome or hook before lifting your finger", "Loop over anchor pegs so lines hold tight", "Spend less Ink to score 3 Golden Stars" },
            { "Survive 6\u20138 seconds until the countdown hits 0", "Heavy Hornets push & LIFT unanchored barriers!", "Watch out for spikes, lava pits & side hives" },
            { "Win AGS Coins every stage + bonus milestones", "Unlock Puppy Skins, Titanium Ink, Hints & No-Ads", "30 Handcrafted + Infinite Auto-Generated Stages" }
        };

        float txtR = cardRect.top + cardRect.height() * 0.54f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * scale);
        textPaint.setColor(onboardingStep == 2 ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
        canvas.drawText(titleTxt[onboardingStep], cardCX, txtR, textPaint);
        textPaint.setTextSize(22f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(headTxt[onboardingStep], cardCX, txtR + 34f * scale, textPaint);
        textPaint.setTextSize(12.5f * scale);
        textPaint.setColor(Color.rgb(226, 232, 240));
        for (int i = 0; i < 3; i++)
        {
            canvas.drawText("\u2022  " + lines[onboardingStep][i], cardCX, txtR + (70f + i * 26f) * scale, textPaint);
        }

        // Step indicator dots just above the action button
        float dotsY = height - margin - btnSize - 22f * scale;
        // Dots are laid out left to right; the current step's dot is 22 units wide and the others
        // 8.
        float dotsX = cardCX - 28f * scale;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 3; i++)
        {
            boolean current = i == onboardingStep;
            paint.setColor(current ? Color.rgb(56, 189, 248) : Color.rgb(71, 85, 105));
            float dotSize = current ? 22f * scale : 8f * scale;
            canvas.drawRoundRect(new RectF(dotsX, dotsY - 4f * scale, dotsX + dotSize, dotsY + 4f * scale), 4f * scale, 4f * scale, paint);
            dotsX += dotSize + 8f * scale;
        }

        // The final step changes the label, and the tap handler finishes onboarding on that step.
        btnOnboardGo.set(boxMargin, height - margin - btnSize, width - boxMargin, height - margin);
        String btnText = onboardingStep < 2 ? "NEXT STEP  \u25b6" : "LET'S SAVE THE PUP!  \u25b6";
        drawGradientBtn(canvas, btnOnboardGo, btnText, Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), scale);
    }

    /**
     * Lays out the home screen. The header and banners go top to bottom, the buttons go bottom to
     * top, and the stage preview takes whatever space is left between them.
     */
    private void drawHomeScreen(Canvas canvas, int w, int h, float scale) {
        drawSunnySkyBackdrop(canvas, w, h, LevelEngine.BIOME_MEADOW);

        // Rolling green hills along the bottom
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(34, 197, 94));
        canvas.drawOval(new RectF(-w * 0.2f, h * 0.78f, w * 0.7f, h * 1.15f), paint);
        paint.setColor(Color.rgb(22, 163, 74));
        canvas.drawOval(new RectF(w * 0.35f, h * 0.80f, w * 1.2f, h * 1.18f), paint);

        // Top and bottom margins scale with the screen height to clear notches and navigation bars
        float topPad = Math.max(40f * scale, h * 0.048f);
        float safeBottom = Math.max(24f * scale, h * 0.030f);
        float pad = 16f * scale;

        // 1. Account Selector Card
        float accH = 42f * scale;
        btnHomeAccount.set(pad, topPad, pad + 150f * scale, topPad + accH);
        paint.setColor(Color.argb(225, 15, 23, 42));
        canvas.drawRoundRect(btnHomeAccount, 21f * scale, 21f * scale, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(11.5f * scale);
        textPaint.setColor(api.isLoggedIn() ? Color.rgb(52, 211, 153) : Color.WHITE);
        String accName = api.isLoggedIn() ? "@" + api.getUsername() : "GUEST PILOT";
        canvas.drawText(accName, btnHomeAccount.left + 14f * scale, btnHomeAccount.centerY() - 2f * scale, textPaint);

        textPaint.setTextSize(9.5f * scale);
        textPaint.setColor(Color.rgb(56, 189, 248));
        String accSub = api.isLoggedIn() ? "CLOUD SYNCED" : "CONNECT EMAIL";
        canvas.drawText(accSub, btnHomeAccount.left + 14f * scale, btnHomeAccount.centerY() + 11f * scale, textPaint);

        // 2. Settings Icon Circle Button
        btnHomeSettings.set(w - pad - accH, topPad, w - pad, topPad + accH);
        paint.setColor(Color.argb(225, 15, 23, 42));
        canvas.drawCircle(btnHomeSettings.centerX(), btnHomeSettings.centerY(), accH * 0.5f, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(20f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("\u2699", btnHomeSettings.centerX(), btnHomeSettings.centerY() + 7f * scale, textPaint);

        // 3. Wallet Balance Pill, between the Account Card and the Settings button
        btnHomeWalletPill.set(Math.max(btnHomeAccount.right + 8f * scale, btnHomeSettings.left - 144f * scale), topPad, btnHomeSettings.left - 8f * scale, topPad + accH);
        paint.setColor(Color.argb(230, 15, 23, 42));
        canvas.drawRoundRect(btnHomeWalletPill, 21f * scale, 21f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * scale);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(btnHomeWalletPill, 21f * scale, 21f * scale, paint);
        paint.setStyle(Paint.Style.FILL);

        textPaint.setTextSize(14f * scale);
        textPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawText(walletCoins + " AGS +", btnHomeWalletPill.centerX(), btnHomeWalletPill.centerY() + 5f * scale, textPaint);

        // 4. Centered Game Logo Image
        float currentY = topPad + accH + 10f * scale;
        if (bmpGameLogo != null) {
            float logoSize = 66f * scale;
            canvas.drawBitmap(bmpGameLogo, null, new RectF(w * 0.5f - logoSize * 0.5f, currentY, w * 0.5f + logoSize * 0.5f, currentY + logoSize), bmpPaint);
        }

        // 5. Game Title with drop shadow, beneath the logo
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(26f * scale);
        textPaint.setColor(Color.rgb(15, 23, 42));
        canvas.drawText("PAW SHIELD", w * 0.5f + 2f * scale, currentY + 92f * scale + 2f * scale, textPaint);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("PAW SHIELD", w * 0.5f, currentY + 92f * scale, textPaint);

        // 6. Stars & Progress Line
        textPaint.setTextSize(11.8f * scale);
        textPaint.setColor(Color.rgb(15, 23, 42));
        canvas.drawText("SAVE THE PUP  \u00b7  \u2605 " + totalStars + " STARS  \u00b7  STAGE " + highestUnlocked + "/100+", w * 0.5f, currentY + 110f * scale, textPaint);

        currentY = currentY + 120f * scale;
        btnHomeChampFlash.set(pad, currentY, w - pad, currentY + 46f * scale);
        // The border colour pulses with a sine of time.
        float glow = 0.5f + 0.5f * (float) Math.sin(totalTime * 3.2f);
        int borderCol = Color.rgb(250, (int) (188 + glow * 34), (int) (21 + glow * 55));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(238, 15, 23, 42));
        canvas.drawRoundRect(btnHomeChampFlash, 14f * scale, 14f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * scale);
        paint.setColor(borderCol);
        canvas.drawRoundRect(btnHomeChampFlash, 14f * scale, 14f * scale, paint);
        paint.setStyle(Paint.Style.FILL);

        drawKingCrown(canvas, btnHomeChampFlash.left + 22f * scale, btnHomeChampFlash.centerY() + 1f * scale, 13f * scale);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(10.8f * scale);
        textPaint.setColor(Color.rgb(253, 224, 71));
        String potdStr = "PLAYER OF THE DAY \u00b7 " + truncate(potdName, 11) + " \u00b7 " + potdScore;
        canvas.drawText(potdStr, btnHomeChampFlash.left + 40f * scale, btnHomeChampFlash.top + 18f * scale, textPaint);

        textPaint.setTextSize(9.8f * scale);
        textPaint.setColor(Color.rgb(226, 232, 240));
        String msgStr = "\"" + truncate(potdMsg, 32) + "\"";
        canvas.drawText(msgStr, btnHomeChampFlash.left + 40f * scale, btnHomeChampFlash.bottom - 9f * scale, textPaint);

        // The TOP 10 button is drawn only; a tap anywhere on the banner opens the leaderboard.
        drawGradientBtn(canvas, new RectF(btnHomeChampFlash.right - 74f * scale, btnHomeChampFlash.centerY() - 13f * scale, btnHomeChampFlash.right - 8f * scale, btnHomeChampFlash.centerY() + 13f * scale), "TOP 10 \u25b8", Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), scale, 9.8f * scale);

        // A positive badge count tints the daily bar and changes its label to CLAIM (n).
        int unclaimedBadges = retention.getUnclaimedBadgeCount();
        currentY = currentY + 46f * scale + 8f * scale;
        float dailyBarH = 38f * scale;
        btnHomeDaily.set(pad, currentY, w - pad, currentY + dailyBarH);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(unclaimedBadges > 0 ? Color.rgb(120, 53, 15) : Color.argb(232, 15, 23, 42));
        canvas.drawRoundRect(btnHomeDaily, 13f * scale, 13f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * scale);
        paint.setColor(unclaimedBadges > 0 ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
        canvas.drawRoundRect(btnHomeDaily, 13f * scale, 13f * scale, paint);
        paint.setStyle(Paint.Style.FILL);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(11f * scale);
        textPaint.setColor(Color.WHITE);
        String dailyLbl = "STREAK DAY " + Math.max(1, retention.getCurrentStreak()) + " \u00b7 DAILY REWARD & MISSIONS";
        canvas.drawText(dailyLbl, btnHomeDaily.left + 13f * scale, btnHomeDaily.centerY() + 4f * scale, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(unclaimedBadges > 0 ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
        String dailyAction = unclaimedBadges > 0 ? "CLAIM (" + unclaimedBadges + ") \u25b6" : "OPEN \u25b6";
        canvas.drawText(dailyAction, btnHomeDaily.right - 13f * scale, btnHomeDaily.centerY() + 4f * scale, textPaint);

        float btnH = 48f * scale;
        float gap = 8f * scale;
        // Three equal buttons share the width minus the padding and two gaps.
        float rowW = (w - 2f * pad - 2f * gap) / 3.0f;
        float playY = h - safeBottom - btnH;
        btnHomeLevels.set(pad, playY, pad + rowW, playY + btnH);
        btnHomeSkins.set(pad + rowW + gap, playY, pad + 2f * rowW + gap, playY + btnH);
        btnHomeShop.set(pad + 2f * (rowW + gap), playY, w - pad, playY + btnH);

        drawGradientBtn(canvas, btnHomeLevels, "STAGES 1-100+", Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), scale, 12f * scale);
        drawGradientBtn(canvas, btnHomeSkins, "PUP & INK SHOP", Color.rgb(217, 119, 6), Color.rgb(180, 83, 9), scale, 12f * scale);
        drawGradientBtn(canvas, btnHomeShop, "AGS STORE", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), scale, 12f * scale);

        float bannerBottom = playY - 9f * scale;
        // bannerBottom moves up by the banner's height only when the banner is drawn, so the play
        // button sits lower once ads are removed.
        if (!monetization.areAdsRemoved()) {
            float bannerH = 44f * scale;
            RectF bannerRect = new RectF(pad, bannerBottom - bannerH, w - pad, bannerBottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(230, 15, 23, 42));
            canvas.drawRoundRect(bannerRect, 12f * scale, 12f * scale, paint);

            btnHomeAdNoAds.set(bannerRect.right - 104f * scale, bannerRect.top + 6f * scale, bannerRect.right - 7f * scale, bannerRect.bottom - 6f * scale);
            paint.setColor(Color.rgb(37, 99, 235));
            canvas.drawRoundRect(btnHomeAdNoAds, 8f * scale, 8f * scale, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(9.5f * scale);
            textPaint.setColor(Color.WHITE);
            canvas.drawText("NO ADS " + monetization.getNoAdsPriceLabel(), btnHomeAdNoAds.centerX(), btnHomeAdNoAds.centerY() + 3.5f * scale, textPaint);

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(10f * scale);
            textPaint.setColor(Color.rgb(226, 232, 240));
            canvas.drawText(monetization.getRotatingBannerHeadline(totalTime), bannerRect.left + 12f * scale, bannerRect.top + 18f * scale, textPaint);
            textPaint.setTextSize(9f * scale);
            textPaint.setColor(Color.rgb(148, 163, 184));
            canvas.drawText("Google AdMob \u00b7 Interstitial every " + monetization.getStagesUntilNextInterstitial() + " stage(s)", bannerRect.left + 12f * scale, bannerRect.bottom - 8f * scale, textPaint);
            bannerBottom = bannerBottom - (bannerH + 9f * scale);
        } else {
            // Zeroed so the no-ads tap area disappears with the banner.
            btnHomeAdNoAds.set(0, 0, 0, 0);
        }

        float playH = 54f * scale;
        btnHomePlay.set(pad, bannerBottom - playH, w - pad, bannerBottom);
        drawGradientBtn(canvas, btnHomePlay, "\u25b6   PLAY STAGE " + currentLevel, Color.rgb(34, 197, 94), Color.rgb(14, 165, 233), scale);

        float previewTop = btnHomeDaily.bottom + 9f * scale;
        // The preview card is at least 128 units tall; otherwise it ends 10 units above the play
        // button.
        float previewBottom = Math.max(previewTop + 128f * scale, btnHomePlay.top - 10f * scale);
        RectF stagePreviewCard = new RectF(pad, previewTop, w - pad, previewBottom);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(232, 15, 23, 42));
        canvas.drawRoundRect(stagePreviewCard, 22f * scale, 22f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f * scale);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(stagePreviewCard, 22f * scale, 22f * scale, paint);

        // The level definition is fetched on every frame for the title and mode tag.
        LevelEngine.LevelDef featured = LevelEngine.getLevel(currentLevel);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10.8f * scale);
        textPaint.setColor(featured.procedural ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
        String modeTag = featured.procedural ? "AUTO-GENERATED INFINITE MODE \u00b7 STAGE " + currentLevel : "SIGNATURE CAMPAIGN \u00b7 STAGE " + currentLevel + " / 30";
        canvas.drawText(modeTag, stagePreviewCard.centerX(), stagePreviewCard.top + 22f * scale, textPaint);

        float pupAreaCentre = (stagePreviewCard.top + 32f * scale + stagePreviewCard.bottom - playH) * 0.5f;
        // The pup's size follows the card height, kept between 52 and 122 units.
        float pupSize = Math.max(52f * scale, Math.min(122f * scale, stagePreviewCard.height() - 94f * scale));
        float pupFloat = pupAreaCentre + (float) Math.sin(totalTime * 3.0f) * 4f * scale;
        drawTintedPup(canvas, stagePreviewCard.centerX(), pupFloat, pupSize * 0.5f, false);

        // The arrows change currentLevel; the touch handler only lets next go up to
        // highestUnlocked.
        btnHomeStagePrev.set(stagePreviewCard.left + 12f * scale, pupAreaCentre - 24f * scale, stagePreviewCard.left + 58f * scale, pupAreaCentre + 24f * scale);
        btnHomeStageNext.set(stagePreviewCard.right - 58f * scale, pupAreaCentre - 24f * scale, stagePreviewCard.right - 12f * scale, pupAreaCentre + 24f * scale);
        drawSmallBtn(canvas, btnHomeStagePrev, "\u25c0", scale);
        drawSmallBtn(canvas, btnHomeStageNext, "\u25b6", scale);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(featured.title, stagePreviewCard.centerX(), stagePreviewCard.bottom - 36f * scale, textPaint);
        textPaint.setTextSize(11f * scale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText("Hero: " + skinNames[selectedSkin] + "  \u00b7  Ink: " + inkNames[selectedInk], stagePreviewCard.centerX(), stagePreviewCard.bottom - 15f * scale, textPaint);
    }

    /**
     * PawShieldView — shield drawing game view with rigid-body ink physics.
     */

    private void drawGameplayScreen(Canvas canvas, int W, int H, float sc) {
        // The outer save covers the whole screen for the shake offset. It is restored only after
        // the HUD and modals are drawn, so they shake too.
        canvas.save();
        if (screenShake > 0f) {
            float dx = (rng.nextFloat() - 0.5f) * screenShake * 2f;
            float dy = (rng.nextFloat() - 0.5f) * screenShake * 2f;
            canvas.translate(dx, dy);
        }

        // The sky fills the whole view outside the world transform, so it also covers the bars
        // around the letterboxed world.
        drawSunnySkyBackdrop(canvas, W, H, activeDef.biome);

        // The inner save maps world units to pixels for terrain, pegs, hints, pups, the stroke,
        // bees and particles. The HUD is drawn after this save is restored.
        canvas.save();
        canvas.translate(worldOffX, worldOffY);
        canvas.scale(worldScale, worldScale);

        // Each terrain kind has its own look. Physics still treats every block as its plain
        // rectangle.
        for (LevelEngine.TerrainBlock block : activeDef.blocks) {
            if (block.kind == LevelEngine.TERRAIN_GRASS) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(146, 84, 42));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);
                paint.setColor(Color.rgb(34, 197, 94));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, Math.min(block.y + 34f, block.y + block.h)), 12f, 12f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                paint.setColor(Color.rgb(20, 83, 45));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);
            } else if (block.kind == LevelEngine.TERRAIN_STONE) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(71, 85, 105));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 14f, 14f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4.5f);
                paint.setColor(Color.rgb(30, 41, 59));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 14f, 14f, paint);
            } else if (block.kind == LevelEngine.TERRAIN_SPIKES) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(100, 116, 139));
                // At least three spikes, one per 38 world units of width.
                int numSpikes = Math.max(3, (int) (block.w / 38f));
                float spikeW = block.w / numSpikes;
                for (int j = 0; j < numSpikes; j++) {
                    Path p = new Path();
                    float sx = block.x + j * spikeW;
                    p.moveTo(sx, block.y + 44f);
                    p.lineTo(sx + spikeW * 0.5f, block.y);
                    p.lineTo(sx + spikeW, block.y + 44f);
                    p.close();
                    canvas.drawPath(p, paint);
                }
                paint.setColor(Color.rgb(30, 41, 59));
                canvas.drawRect(block.x, block.y + 42f, block.x + block.w, block.y + block.h, paint);
            } else if (block.kind == LevelEngine.TERRAIN_LAVA) {
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, block.y, 0, block.y + block.h, Color.rgb(251, 146, 60), Color.rgb(185, 28, 28), Shader.TileMode.CLAMP));
                canvas.drawRect(block.x, block.y, block.x + block.w, block.y + block.h, paint);
                paint.setShader(null);
                paint.setColor(Color.rgb(253, 224, 71));
                for (int j = 0; j < 5; j++) {
                    float lx = block.x + (j + 0.5f) * block.w / 5f;
                    float ly = block.y + 18f + (float) Math.sin(totalTime * 4f + j) * 7f;
                    canvas.drawCircle(lx, ly, 10f, paint);
                }
            } else if (block.kind == LevelEngine.TERRAIN_TEMPLE) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(138, 128, 70));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.5f);
                paint.setColor(Color.rgb(58, 52, 24));
                for (float ly = block.y + 68f; ly < block.y + block.h - 10f; ly += 68f) {
                    canvas.drawLine(block.x + 6f, ly, block.x + block.w - 6f, ly, paint);
                }

                int row = 0;
                for (float ly = block.y; ly < block.y + block.h - 12f; ly += 68f) {
                    float brickOffset = (row % 2 == 0) ? 55f : 110f;
                    for (float lx = block.x + brickOffset; lx < block.x + block.w - 20f; lx += 110f) {
                        canvas.drawLine(lx, ly + 4f, lx, Math.min(block.y + block.h - 4f, ly + 68f - 4f), paint);
                    }
                    row++;
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(77, 124, 15));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, Math.min(block.y + 22f, block.y + block.h)), 10f, 10f, paint);

                // Blade height varies with x modulo 28, giving heights from 30 to 57 units.
                for (float bx = block.x + 28f; bx < block.x + block.w - 22f; bx += 78f) {
                    int idx = (int) bx % 28;
                    float bladeH = 30f + idx;
                    canvas.drawRoundRect(new RectF(bx, block.y + 14f, bx + 11f, Math.min(block.y + block.h - 8f, block.y + 14f + bladeH)), 6f, 6f, paint);
                }

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4.5f);
                paint.setColor(Color.rgb(36, 33, 15));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);
            } else if (block.kind == LevelEngine.TERRAIN_EARTH) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(154, 102, 58));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f);
                paint.setColor(Color.rgb(106, 65, 32));
                for (float ly = block.y + 62f; ly < block.y + block.h - 24f; ly += 96f) {
                    for (float lx = block.x + 36f; lx < block.x + block.w - 36f; lx += 112f) {
                        canvas.drawLine(lx - 22f, ly, lx + 10f, ly + 26f, paint);
                        canvas.drawLine(lx + 10f, ly + 26f, lx + 32f, ly + 8f, paint);
                    }
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(74, 222, 128));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, Math.min(block.y + 24f, block.y + block.h)), 10f, 10f, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                paint.setColor(Color.rgb(67, 38, 16));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);
            } else if (block.kind == LevelEngine.TERRAIN_BONE) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(214, 191, 146));
                float centerY = block.y + block.h * 0.5f;
                // End caps scale with the block's height, with a minimum of 24.
                float capR = Math.max(24f, block.h * 0.44f);
                canvas.drawCircle(block.x + capR * 0.9f, block.y + capR * 0.72f, capR * 0.82f, paint);
                canvas.drawCircle(block.x + capR * 0.9f, block.y + block.h - capR * 0.72f, capR * 0.82f, paint);
                canvas.drawCircle(block.x + block.w - capR * 0.9f, block.y + capR * 0.72f, capR * 0.82f, paint);
                canvas.drawCircle(block.x + block.w - capR * 0.9f, block.y + block.h - capR * 0.72f, capR * 0.82f, paint);
                canvas.drawRoundRect(new RectF(block.x + capR * 0.7f, centerY - block.h * 0.28f, block.x + block.w - capR * 0.7f, centerY + block.h * 0.28f), 14f, 14f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4.5f);
                paint.setColor(Color.rgb(74, 55, 32));
                canvas.drawRoundRect(new RectF(block.x + capR * 0.7f, centerY - block.h * 0.28f, block.x + block.w - capR * 0.7f, centerY + block.h * 0.28f), 14f, 14f, paint);
                canvas.drawLine(block.x + block.w * 0.45f, centerY - 10f, block.x + block.w * 0.52f, centerY + 12f, paint);
            } else if (block.kind == LevelEngine.TERRAIN_ROPE) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(180, 149, 102));
                canvas.drawRoundRect(new RectF(block.x, block.y + 4f, block.x + block.w, block.y + block.h - 4f), 12f, 12f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.5f);
                paint.setColor(Color.rgb(92, 69, 38));
                canvas.drawRoundRect(new RectF(block.x, block.y + 4f, block.x + block.w, block.y + block.h - 4f), 12f, 12f, paint);
                for (float lx = block.x + 40f; lx < block.x + block.w - 30f; lx += 54f) {
                    canvas.drawLine(lx, block.y + 5f, lx + 22f, block.y + block.h - 5f, paint);
                }
            }
        }

        // Pegs are drawn as three rings; collision uses peg.r alone.
        for (LevelEngine.AnchorPeg peg : activeDef.pegs) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(51, 65, 85));
            canvas.drawCircle(peg.x, peg.y, peg.r + 5f, paint);
            paint.setColor(Color.rgb(148, 163, 184));
            canvas.drawCircle(peg.x, peg.y, peg.r, paint);
            paint.setColor(Color.rgb(56, 189, 248));
            canvas.drawCircle(peg.x, peg.y, peg.r * 0.42f, paint);
        }

        // The hint needs a polyline of at least two points, which is four numbers.
        if (playPhase == PHASE_DRAW && showBlueprintHint && activeDef.hintPolyline != null && activeDef.hintPolyline.length >= 4) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(14f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(Color.argb(140, 14, 165, 233));
            // A negative phase that grows with time makes the dashes crawl along the path.
            paint.setPathEffect(new DashPathEffect(new float[]{26f, 20f}, -hintPulseTimer * 70f));

            Path hintPath = new Path();
            hintPath.moveTo(activeDef.hintPolyline[0], activeDef.hintPolyline[1]);
            for (int i = 2; i < activeDef.hintPolyline.length; i += 2) {
                hintPath.lineTo(activeDef.hintPolyline[i], activeDef.hintPolyline[i + 1]);
            }
            canvas.drawPath(hintPath, paint);
            paint.setPathEffect(null);

            // Guide dot travelling along the hint polyline
            float progress = (hintPulseTimer * 0.42f) % 1.0f;
            // The dot loops every 1/0.42 ≈ 2.4 s, with the same time for each segment whatever its
            // length. For example, five points at progress 0.6 give seg 2.4: segment 2 at 40%.
            int numPts = activeDef.hintPolyline.length / 2;
            float seg = progress * (numPts - 1);
            // idx is capped at numPts − 2, so idx + 1 stays in range.
            int idx = Math.min(numPts - 2, (int) seg);
            float lFrac = seg - idx;
            float guideX = activeDef.hintPolyline[idx * 2] * (1 - lFrac) + activeDef.hintPolyline[(idx + 1) * 2] * lFrac;
            float guideY = activeDef.hintPolyline[idx * 2 + 1] * (1 - lFrac) + activeDef.hintPolyline[(idx + 1) * 2 + 1] * lFrac;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(220, 255, 255, 255));
            canvas.drawCircle(guideX, guideY, 22f, paint);
            paint.setColor(Color.rgb(37, 99, 235));
            canvas.drawCircle(guideX, guideY, 12f, paint);
        }

        for (LevelEngine.HiveSpawn hv : activeDef.hives) {
            // Hives only rattle in PHASE_SIM, by ±4 along x.
            float shake = (playPhase == PHASE_SIM) ? (float) Math.sin(totalTime * 38f) * 4f : 0f;
            if (hv.boxHive) {
                RectF cr = new RectF(hv.x - 62f + shake, hv.y - 58f, hv.x + 62f + shake, hv.y + 58f);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(245, 200, 124));
                canvas.drawRoundRect(cr, 10f, 10f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                paint.setColor(Color.rgb(120, 68, 22));
                canvas.drawRoundRect(cr, 10f, 10f, paint);
                for (float sx = cr.left + 28f; sx < cr.right - 14f; sx += 28f) {
                    canvas.drawLine(sx, cr.top + 4f, sx, cr.bottom - 4f, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(55, 28, 10));
                canvas.drawRoundRect(new RectF(hv.x + 14f + shake, hv.y - 44f, hv.x + 54f + shake, hv.y + 44f), 6f, 6f, paint);
            } else if (bmpHive != null) {
                canvas.drawBitmap(bmpHive, null, new RectF(hv.x - 66f + shake, hv.y - 70f, hv.x + 66f + shake, hv.y + 70f), bmpPaint);
            }
        }

        for (SimPup p : simPups) {
            canvas.save();
            // Rotation is applied around the pup's centre; canvas rotation takes degrees.
            canvas.rotate(p.rot, p.x, p.y);
            // The sprite is drawn 15% larger than the collision radius.
            drawTintedPup(canvas, p.x, p.y, p.r * 1.15f, p.stung);
            canvas.restore();
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(26f);
        // Ink colour follows the selected ink; the width is in world units because the canvas is
        // already scaled.
        paint.setColor(inkColors[selectedInk]);

        // While drawing (PHASE_DRAW), the live touch points are stroked. Afterwards the shield's
        // transformed vertices are stroked instead. Either way a thin translucent white pass goes
        // over the wide ink stroke.
        if (playPhase == PHASE_DRAW && drawPts.size() >= 2) {
            strokePath.reset();
            strokePath.moveTo(drawPts.get(0)[0], drawPts.get(0)[1]);
            for (int i = 1; i < drawPts.size(); i++) {
                float[] pt = drawPts.get(i);
                strokePath.lineTo(pt[0], pt[1]);
            }
            canvas.drawPath(strokePath, paint);
            paint.setStrokeWidth(8f);
            paint.setColor(Color.argb(120, 255, 255, 255));
            canvas.drawPath(strokePath, paint);
        } else if (shieldBody.active && shieldBody.count >= 2) {
            strokePath.reset();
            strokePath.moveTo(getWorldVertX(0), getWorldVertY(0));
            for (int i = 1; i < shieldBody.count; i++) {
                strokePath.lineTo(getWorldVertX(i), getWorldVertY(i));
            }
            canvas.drawPath(strokePath, paint);
            paint.setStrokeWidth(8f);
            paint.setColor(Color.argb(115, 255, 255, 255));
            canvas.drawPath(strokePath, paint);
        }

        // Inactive bees are not drawn until their spawn delay passes.
        for (SimBee b : simBees) {
            if (!b.active) {
                continue;
            }
            canvas.save();
            canvas.translate(b.x, b.y);
            // Aura priority: frozen first, then lifting, then heavy.
            if (freezeTimer > 0f) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(120, 56, 189, 248));
                canvas.drawCircle(0f, 0f, 44f, paint);
            } else if (b.lifting) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5f);
                paint.setColor(Color.argb(200, 251, 146, 60));
                canvas.drawCircle(0f, 0f, 46f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(90, 245, 158, 11));
                canvas.drawCircle(0f, 0f, 42f, paint);
            } else if (b.heavy) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(95, 249, 115, 22));
                canvas.drawCircle(0f, 0f, 44f, paint);
            }
            // Flipped horizontally when flying left, so the sprite faces its motion.
            if (b.vx < 0f) {
                canvas.scale(-1f, 1f);
            }
            canvas.rotate((float) Math.sin(b.wobblePhase * 2f) * 14f);
            if (bmpBee != null) {
                float beeR = b.heavy ? 43f : 35f;
                canvas.drawBitmap(bmpBee, null, new RectF(-beeR, -beeR, beeR, beeR), bmpPaint);
            }
            canvas.restore();
        }

        paint.setStyle(Paint.Style.FILL);
        for (Particle pt : particles) {
            // Alpha fades linearly from full to zero over the particle's life.
            float progress = 1f - pt.life / pt.maxLife;
            paint.setColor(pt.color);
            paint.setAlpha((int) (progress * 255f));
            canvas.drawCircle(pt.x, pt.y, pt.size, paint);
        }
        // Full alpha is restored because the paint is shared.
        paint.setAlpha(255);

        canvas.restore();

        float btnW = 38f * sc, btnH = 38f * sc;
        // The HUD's top is 4.5% of the height, but never less than one button height.
        float hudY = Math.max(btnH, H * 0.045f);
        float pad = 14f * sc;
        btnPlayBack.set(pad, hudY, pad + btnW, hudY + btnH);
        btnPlayRetry.set(pad + btnW + 8f * sc, hudY, pad + btnW * 2 + 8f * sc, hudY + btnH);
        drawSmallBtn(canvas, btnPlayBack, "✕", sc);
        drawSmallBtn(canvas, btnPlayRetry, "↻", sc);
        btnPlayPause.set(W - pad - btnW, hudY, W - pad, hudY + btnH);
        drawSmallBtn(canvas, btnPlayPause, "||", sc);
        // Chips are placed right to left from the pause button; sideX tracks the next free right
        // edge.
        float sideX = btnPlayPause.left;

        if (playPhase == PHASE_DRAW) {
            btnPlaySkip.set(sideX - 58f * sc, hudY, sideX - 6f * sc, hudY + btnH);
            drawChipBtn(canvas, btnPlaySkip, "SKIP", Color.rgb(245, 158, 11), sc);
            sideX = btnPlaySkip.left;
        } else {
            btnPlaySkip.set(0, 0, 0, 0);
        }

        // HINT only appears in PHASE_DRAW when the level has a hint polyline.
        if (playPhase == PHASE_DRAW && activeDef.hintPolyline != null) {
            btnPlayHint.set(sideX - 58f * sc, hudY, sideX - 6f * sc, hudY + btnH);
            drawChipBtn(canvas, btnPlayHint, "HINT", Color.rgb(37, 99, 235), sc);
            sideX = btnPlayHint.left;
        } else {
            btnPlayHint.set(0, 0, 0, 0);
        }

        float meterL = btnPlayRetry.right + 10f * sc, meterR = sideX - 10f * sc;
        float meterY = hudY + 13f * sc;
        // Fraction of ink left. The meter marks 20% and 45%, the two- and three-star thresholds
        // used by triggerVictory.
        float rem = Math.max(0f, 1.0f - inkUsed / activeDef.inkBudget);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11.5f * sc);
        textPaint.setColor(Color.rgb(15, 23, 42));
        canvas.drawText("STAGE " + currentLevel + " · " + Math.round(rem * 100) + "% INK", (meterL + meterR) * 0.5f + 1f * sc, hudY + 35f * sc, textPaint);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("STAGE " + currentLevel + " · " + Math.round(rem * 100) + "% INK", (meterL + meterR) * 0.5f, hudY + 34f * sc, textPaint);

        RectF meterRect = new RectF(meterL, meterY - 6f * sc, meterR, meterY + 6f * sc);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(190, 15, 23, 42));
        canvas.drawRoundRect(meterRect, 6f * sc, 6f * sc, paint);

        // The bar's colour matches the star band: green from 45%, yellow from 20%, red below that.
        paint.setColor(rem >= 0.45f ? Color.rgb(34, 197, 94) : (rem >= 0.20f ? Color.rgb(250, 204, 21) : Color.rgb(239, 68, 68)));
        canvas.drawRoundRect(new RectF(meterRect.left, meterRect.top, meterRect.left + meterRect.width() * rem, meterRect.bottom), 6f * sc, 6f * sc, paint);

        paint.setColor(Color.argb(210, 255, 255, 255));
        float x20 = meterRect.left + meterRect.width() * 0.20f;
        float x45 = meterRect.left + meterRect.width() * 0.45f;
        canvas.drawRect(x20 - 1f * sc, meterRect.top - 1.5f * sc, x20 + 1f * sc, meterRect.bottom + 1.5f * sc, paint);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRect(x45 - 1.2f * sc, meterRect.top - 2f * sc, x45 + 1.2f * sc, meterRect.bottom + 2f * sc, paint);

        if (playPhase == PHASE_DRAW) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(13.5f * sc);
            textPaint.setColor(Color.argb(185, 15, 23, 42));
            canvas.drawText(activeDef.subtitle, W * 0.5f + 1f * sc, hudY + 65f * sc, textPaint);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(activeDef.subtitle, W * 0.5f, hudY + 64f * sc, textPaint);
        } else if (playPhase == PHASE_SIM) {
            // The countdown is shown rounded up; 0.3 s still shows 1.
            int ss = Math.max(0, (int) Math.ceil(countdown));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(54f * sc);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(ss), W * 0.5f + 2f * sc, hudY + 100f * sc, textPaint);
            textPaint.setColor(freezeTimer > 0f ? Color.rgb(56, 189, 248) : (ss <= 2 ? Color.rgb(239, 68, 68) : Color.rgb(250, 204, 21)));
            canvas.drawText(String.valueOf(ss), W * 0.5f, hudY + 98f * sc, textPaint);

            // The banner needs both the timer from a recent lift and at least three current
            // lifters.
            if (swarmLiftBannerTimer > 0f && activeSwarmLifters >= 3) {
                RectF lift = new RectF(W * 0.5f - 118f * sc, hudY + 108f * sc, W * 0.5f + 118f * sc, hudY + 132f * sc);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(228, 124, 45, 18));
                canvas.drawRoundRect(lift, 11f * sc, 11f * sc, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f * sc);
                paint.setColor(Color.rgb(251, 146, 60));
                canvas.drawRoundRect(lift, 11f * sc, 11f * sc, paint);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(10.8f * sc);
                textPaint.setColor(Color.rgb(254, 240, 138));
                canvas.drawText("SWARM CO-OP LIFT! (" + activeSwarmLifters + " BEES)", lift.centerX(), lift.centerY() + 4f * sc, textPaint);
            }

            if (!freezeUsedThisRun && freezeTimer <= 0f) {
                btnPlayFreeze.set(W * 0.5f - 96f * sc, H - 78f * sc, W * 0.5f + 96f * sc, H - 26f * sc);
                // The label prefers coins. When the wallet is short, it offers the ad if one can
                // still be watched. The tap handler follows the same order.
                String label = walletCoins >= 15 ? "FREEZE SWARM (15 AGS)" : (monetization.canWatchRewardedAd() ? "FREEZE SWARM (AD)" : "FREEZE SWARM (15 AGS)");
                drawGradientBtn(canvas, btnPlayFreeze, label, 0xFF0284C7, 0xFF2563EB, sc, 11.5f * sc);
            } else {
                btnPlayFreeze.set(0, 0, 0, 0);
            }
        }

        // Modals are drawn last, over the HUD; the result modal takes precedence over pause.
        if (playPhase == PHASE_WIN) {
            drawStageResultModal(canvas, W, H, sc, true);
        } else if (playPhase == PHASE_FAIL) {
            drawStageResultModal(canvas, W, H, sc, false);
        } else if (isPaused) {
            drawPauseModal(canvas, W, H, sc);
        }

        canvas.restore();
    }


    // =========================================================================
    // STAGE RESULT MODAL
    // =========================================================================
    private void drawStageResultModal(Canvas canvas, int w, int h, float scale, boolean cleared) {
        // Draws the win or fail card. The card grows when the double-coins button is offered.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(180, 4, 8, 20));
        canvas.drawRect(0, 0, w, h, paint);

        // The double offer needs a win, no earlier claim this stage and a rewarded ad still
        // available today.
        boolean canDouble = cleared && !victoryDoubleClaimed && monetization.canWatchRewardedAd();
        RectF card = new RectF(24 * scale, h * (canDouble ? 0.21f : 0.25f), w - 24 * scale, h * (canDouble ? 0.79f : 0.75f));
        paint.setColor(Color.rgb(15, 23, 42));
        canvas.drawRoundRect(card, 26 * scale, 26 * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * scale);
        paint.setColor(cleared ? Color.rgb(34, 197, 94) : Color.rgb(239, 68, 68));
        canvas.drawRoundRect(card, 26 * scale, 26 * scale, paint);
        paint.setStyle(Paint.Style.FILL);

        float cx = card.centerX();
        drawTintedPup(canvas, cx, card.top + 86 * scale, 54 * scale, !cleared);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(26 * scale);
        textPaint.setColor(cleared ? Color.rgb(74, 222, 128) : Color.rgb(248, 113, 113));
        canvas.drawText(cleared ? "PUPPY RESCUED!" : "MISSION FAILED", cx, card.top + 174 * scale, textPaint);

        textPaint.setTextSize(14 * scale);
        textPaint.setColor(Color.rgb(203, 213, 225));
        if (cleared) {
            String stars = earnedStars == 3 ? "★ ★ ★" : (earnedStars == 2 ? "★ ★ ☆" : "★ ☆ ☆");
            textPaint.setTextSize(28 * scale);
            textPaint.setColor(Color.rgb(250, 204, 21));
            canvas.drawText(stars, cx, card.top + 216 * scale, textPaint);
            textPaint.setTextSize(15 * scale);
            textPaint.setColor(Color.rgb(56, 189, 248));
            canvas.drawText("+" + earnedCoins + " AGS EARNED" + (perfectInkBonus > 0 ? " (+5 INK BONUS!)" : ""), cx, card.top + 248 * scale, textPaint);
        } else {
            canvas.drawText(failReason, cx, card.top + 214 * scale, textPaint);
        }

        if (canDouble) {
            // Buttons are laid out from the card's bottom upward, and the double button is zeroed
            // when not offered.
            btnModalDouble.set(card.left + 20 * scale, card.bottom - 196 * scale, card.right - 20 * scale, card.bottom - 144 * scale);
            drawGradientBtn(canvas, btnModalDouble, "2X COINS (WATCH AD): +" + earnedCoins + " AGS",
                    Color.rgb(217, 119, 6), Color.rgb(234, 88, 12), scale, 13.5f * scale);
        } else {
            btnModalDouble.set(0, 0, 0, 0);
        }

        btnModalPrimary.set(card.left + 20 * scale, card.bottom - 134 * scale, card.right - 20 * scale, card.bottom - 76 * scale);
        btnModalSecondary.set(card.left + 20 * scale, card.bottom - 64 * scale, card.right - 20 * scale, card.bottom - 16 * scale);
        // After a win, primary goes to the next stage and secondary replays. After a fail, primary
        // retries and secondary goes home. The touch handler maps the same rectangles the same
        // way.
        if (cleared) {
            drawGradientBtn(canvas, btnModalPrimary, "NEXT STAGE (" + (currentLevel + 1) + ")  ▶", Color.rgb(34, 197, 94), Color.rgb(14, 165, 233), scale);
            drawGradientBtn(canvas, btnModalSecondary, "REPLAY STAGE " + currentLevel, Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), scale, 14 * scale);
        } else {
            drawGradientBtn(canvas, btnModalPrimary, "↻   TRY AGAIN", Color.rgb(245, 158, 11), Color.rgb(239, 68, 68), scale);
            drawGradientBtn(canvas, btnModalSecondary, "HOME MENU", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), scale, 14 * scale);
        }
    }

    // =========================================================================
    // PAUSE MENU MODAL
    // =========================================================================
    private void drawPauseModal(Canvas canvas, int w, int h, float scale) {
        // Reuses btnModalPrimary and btnModalSecondary for RESUME and EXIT. The play touch handler
        // checks isPaused first, so they are read as pause buttons.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(185, 4, 8, 20));
        canvas.drawRect(0, 0, w, h, paint);

        RectF card = new RectF(30 * scale, h * 0.34f, w - 30 * scale, h * 0.66f);
        paint.setColor(Color.rgb(15, 23, 42));
        canvas.drawRoundRect(card, 24 * scale, 24 * scale, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(26 * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("PAUSED", card.centerX(), card.top + 48 * scale, textPaint);

        btnModalPrimary.set(card.left + 22 * scale, card.top + 82 * scale, card.right - 22 * scale, card.top + 138 * scale);
        btnModalSecondary.set(card.left + 22 * scale, card.top + 152 * scale, card.right - 22 * scale, card.top + 206 * scale);
        drawGradientBtn(canvas, btnModalPrimary, "▶  RESUME", Color.rgb(34, 197, 94), Color.rgb(14, 165, 233), scale);
        drawGradientBtn(canvas, btnModalSecondary, "EXIT TO HOME", Color.rgb(239, 68, 68), Color.rgb(185, 28, 28), scale, 15 * scale);
    }

    // =========================================================================
    // LEVELS AND INFINITE LOADING SCREEN (5 rows x 4 columns per page)
    // =========================================================================
    private void drawLevelsScreen(Canvas canvas, int w, int h, float scale) {
        // Draws a 4×5 grid of the page's 20 stages with stars from preferences, plus paging and
        // back buttons.
        drawDarkPanelBg(canvas, w, h);

        float vPadTop = Math.max(40 * scale, h * 0.048f);
        float vPadBot = Math.max(24 * scale, h * 0.03f);
        float horizPad = 16 * scale;

        // Page p covers stages 20p+1 to 20p+20; page 2 shows 41–60.
        int startLevelInPage = (levelPage * 20) + 1;
        int endLevelInPage = startLevelInPage + 19;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22 * scale);
        textPaint.setColor(Color.WHITE);
        String headerText = "SELECT STAGE (" + startLevelInPage + " - " + endLevelInPage + ")";
        canvas.drawText(headerText, w * 0.5f, vPadTop + 26 * scale, textPaint);

        textPaint.setTextSize(11.5f * scale);
        textPaint.setColor(levelPage == 0 ? Color.rgb(56, 189, 248) : Color.rgb(250, 204, 21));
        String subtitle = startLevelInPage <= 30 ? "Signature Puzzles (1–30) & Infinite Auto-Gen" : "Auto-Generated Infinite Stages (Unlimited ∞!)";
        canvas.drawText(subtitle, w * 0.5f, vPadTop + 46 * scale, textPaint);

        float headerClearance = 62 * scale; // clearance below header
        float footerHeight = 114 * scale; // reserved space for button layout at the bottom
        float footerY = h - vPadBot;

        int cols = 4;
        int rows = 5;
        float cardGap = 10 * scale;
        float totalHoriz = w - (horizPad * 2);
        float cardWidth = (totalHoriz * 1f - ((cols - 1) * cardGap)) / cols;

        float availableHeight = footerY - 118 * scale - (vPadTop + headerClearance) - ((rows - 1) * cardGap);
        // Card height shares the space between the header and the footer, capped at 84 units.
        float cardHeight = Math.min(84 * scale, availableHeight / rows);

        for (int i = 0; i < 20; i++) {
            int c = i % cols;
            int r = i / cols;
            int actualLevel = startLevelInPage + i;

            float startX = horizPad + c * (cardWidth + cardGap);
            float startY = vPadTop + headerClearance + r * (cardHeight + cardGap);
            levelCellRects[i].set(startX, startY, startX + cardWidth, startY + cardHeight);

            boolean unlocked = actualLevel <= highestUnlocked;
            // Each cell's stars are read from preferences on every frame.
            int stars = prefs.getInt("stars_lvl_" + actualLevel, 0);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(unlocked ? Color.rgb(18, 28, 54) : Color.rgb(15, 20, 34));
            canvas.drawRoundRect(levelCellRects[i], 14 * scale, 14 * scale, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((actualLevel == currentLevel ? 2.6f : 1.5f) * scale);
            paint.setColor(actualLevel == currentLevel ? Color.rgb(56, 189, 248) : (unlocked ? Color.rgb(37, 99, 235) : Color.rgb(51, 65, 85)));
            canvas.drawRoundRect(levelCellRects[i], 14 * scale, 14 * scale, paint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(19 * scale);
            textPaint.setColor(unlocked ? Color.WHITE : Color.rgb(100, 116, 139));
            canvas.drawText(String.valueOf(actualLevel), levelCellRects[i].centerX(), levelCellRects[i].centerY() + 2 * scale, textPaint);

            textPaint.setTextSize(11 * scale);
            textPaint.setColor(unlocked ? Color.rgb(250, 204, 21) : Color.rgb(71, 85, 105));
            // Unlocked stages without stars show PLAY.
            String starRender = unlocked ? (stars == 3 ? "★★★" : (stars == 2 ? "★★☆" : (stars == 1 ? "★☆☆" : "PLAY"))) : "LOCKED";
            canvas.drawText(starRender, levelCellRects[i].centerX(), levelCellRects[i].bottom - cardGap, textPaint);
        }

        // Navigation Prev/Next Paging (clear of cards)
        float navTopY = footerY - footerHeight;
        // Prev and next split the width in half around one card gap.
        btnPagePrev.set(horizPad, navTopY, horizPad + (totalHoriz - cardGap) * 0.5f, navTopY + 46 * scale);
        btnPageNext.set(horizPad + (totalHoriz - cardGap) * 0.5f + cardGap, navTopY, w - horizPad, navTopY + 46 * scale);

        drawGradientBtn(canvas, btnPagePrev, "◀  PREV 20", Color.rgb(30, 41, 59), Color.rgb(15, 23, 42), scale, 13 * scale);
        drawGradientBtn(canvas, btnPageNext, "NEXT 20 (AUTO)  ▶", Color.rgb(37, 99, 235), Color.rgb(14, 165, 233), scale, 13 * scale);

        btnBack.set(horizPad, h - vPadBot - 56 * scale, w - horizPad, h - vPadBot);
        drawGradientBtn(canvas, btnBack, "BACK TO HOME", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), scale);
    }

    // =========================================================================
    // ARMORY AND SHIELD INK SHOP SCREEN
    // =========================================================================
    private void drawSkinsShopScreen(Canvas canvas, int w, int h, float scale) {
        // Stacks four skin cards and four ink cards under section headers, with a pinned back
        // button. The touch handler reuses the card rectangles to buy or equip items.
        drawDarkPanelBg(canvas, w, h);
        float vPadTop = Math.max(40 * scale, h * 0.048f);
        float vPadBot = Math.max(24 * scale, h * 0.03f);
        float horizPad = 16 * scale;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22 * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("PUPPY & INK ARMORY", w * 0.5f, vPadTop + 26 * scale, textPaint);

        textPaint.setTextSize(14 * scale);
        textPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawText("BALANCE: " + walletCoins + " AGS", w * 0.5f, vPadTop + 48 * scale, textPaint);

        float currentY = vPadTop + 60 * scale;
        float footerY = h - vPadBot;

        float footerHeight = 54 * scale;
        // Card height ends up between 40 and 54 units: the shared space is floored at 320 before
        // dividing by eight, and the result is capped at 54.
        float availableH = footerY - footerHeight - 10 * scale;
        float blockGap = 6 * scale;
        float sectionHeaderH = 18 * scale;
        float headerGap = 10 * scale;
        // Eight cards with seven gaps between them share the space below the title.
        float cardH = Math.min(54 * scale, Math.max(320 * scale, availableH - currentY - 42 * scale - (7 * blockGap)) / 8f);

        // Skins block
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12 * scale);
        textPaint.setColor(Color.rgb(56, 189, 248));
        canvas.drawText("PUPPY HERO SKINS", horizPad, currentY + headerGap, textPaint);
        currentY += sectionHeaderH;

        for (int i = 0; i < 4; i++) {
            skinCardRects[i].set(horizPad, currentY, w - horizPad, currentY + cardH);
            drawArmoryCard(canvas, skinCardRects[i], skinNames[i], skinDescs[i],
                    unlockedSkins[i], selectedSkin == i, skinCosts[i], scale);
            currentY += cardH + blockGap;
        }
        currentY += blockGap;

        // Inks block
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12 * scale);
        textPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawText("SHIELD INK MATERIALS", horizPad, currentY + headerGap, textPaint);
        currentY += sectionHeaderH;

        for (int i = 0; i < 4; i++) {
            inkCardRects[i].set(horizPad, currentY, w - horizPad, currentY + cardH);
            drawArmoryCard(canvas, inkCardRects[i], inkNames[i], inkDescs[i],
                    unlockedInks[i], selectedInk == i, inkCosts[i], scale);
            currentY += cardH + blockGap;
        }

        // ── persistent footer: BACK TO HOME pinned to bottom ──
        btnBack.set(horizPad, footerY - footerHeight, w - horizPad, footerY);
        drawGradientBtn(canvas, btnBack, "BACK TO HOME", Color.rgb(51, 65, 85),
                Color.rgb(30, 41, 59), scale);
    }

    /**
     * The border and the right-hand label show state: EQUIPPED when selected, EQUIP when owned,
     * otherwise the price.
     */
    private void drawArmoryCard(Canvas canvas, RectF card, String name, String desc, boolean unlocked, boolean selected, int price, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(17, 25, 48));
        canvas.drawRoundRect(card, 14 * scale, 14 * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((selected ? 2.4f : 1.3f) * scale);
        paint.setColor(selected ? Color.rgb(34, 197, 94) : (unlocked ? Color.rgb(56, 189, 248) : Color.rgb(71, 85, 105)));
        canvas.drawRoundRect(card, 14 * scale, 14 * scale, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(14 * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(name, card.left + 14 * scale, card.top + 24 * scale, textPaint);

        textPaint.setTextSize(11 * scale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText(desc, card.left + 14 * scale, card.top + 43 * scale, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(13 * scale);
        textPaint.setColor(selected ? Color.rgb(74, 222, 128) : (unlocked ? Color.rgb(56, 189, 248) : Color.rgb(250, 204, 21)));
        String text = selected ? "EQUIPPED ✓" : (unlocked ? "EQUIP" : price + " AGS");
        canvas.drawText(text, card.right - 14 * scale, card.centerY() + 5 * scale, textPaint);
    }

    /**
     * A row with a title, a subtitle and a pill on the right. The pill widens to fit its text, at
     * least 58 units, and emphasized switches the row and pill to green.
     */
    private void drawSettingRow(Canvas canvas, RectF row, String title, String subtitle, String valueText, boolean emphasized, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(17, 25, 48));
        canvas.drawRoundRect(row, 14 * scale, 14 * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((emphasized ? 2.0f : 1.3f) * scale);
        paint.setColor(emphasized ? Color.rgb(34, 197, 94) : Color.rgb(71, 85, 105));
        canvas.drawRoundRect(row, 14 * scale, 14 * scale, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(13.5f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(title, row.left + 14 * scale, row.top + 19 * scale, textPaint);

        textPaint.setTextSize(10.5f * scale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText(subtitle, row.left + 14 * scale, row.bottom - 9 * scale, textPaint);

        float toggleWidth = Math.max(58 * scale, textPaint.measureText(valueText) + 22 * scale);
        float toggleHeight = 26 * scale;
        float toggleRight = row.right - 12 * scale;
        RectF toggle = new RectF(
                toggleRight - toggleWidth,
                row.centerY() - toggleHeight * 0.5f,
                toggleRight,
                row.centerY() + toggleHeight * 0.5f
        );

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(emphasized ? Color.rgb(6, 78, 59) : Color.rgb(30, 41, 59));
        canvas.drawRoundRect(toggle, 9 * scale, 9 * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * scale);
        paint.setColor(emphasized ? Color.rgb(52, 211, 153) : Color.rgb(100, 116, 139));
        canvas.drawRoundRect(toggle, 9 * scale, 9 * scale, paint);
        paint.setStyle(Paint.Style.FILL);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11.5f * scale);
        textPaint.setColor(emphasized ? Color.rgb(110, 231, 183) : Color.rgb(203, 213, 225));
        canvas.drawText(valueText, toggle.centerX(), toggle.centerY() + 4 * scale, textPaint);
    }


    // ── Coin Store / Shop Catalog ──────────────────────────────────────────────
    private void drawCoinsStoreScreen(Canvas c, int w, int h, float d) {
        // Shop layout: starter bundle, no-ads card, a 2×2 grid of coin packs, the rewarded-ad
        // button and the back button. The pack rectangles double as tap areas.
        drawDarkPanelBg(c, w, h);

        float headerTopMargin = Math.max(40f * d, h * 0.048f);
        float buttonBottomMargin = Math.max(24f * d, h * 0.030f);
        float margin = 16f * d;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(23f * d);
        textPaint.setColor(Color.rgb(250, 204, 21));
        c.drawText("PAW SHIELD COIN STORE", w * 0.5f, headerTopMargin + 26f * d, textPaint);

        textPaint.setTextSize(13.5f * d);
        textPaint.setColor(Color.WHITE);
        c.drawText("WALLET: " + walletCoins + " AGS  ·  $1 ≈ 100 AGS", w * 0.5f, headerTopMargin + 48f * d, textPaint);

        // 1. Starter Bundle (75% OFF highlight)
        float startY = headerTopMargin + 62f * d;
        float itemH = 54f * d;
        MonetizationManager.CoinPack pack0 = MonetizationManager.STARTER_BUNDLE;
        btnShopStarter.set(margin, startY, w - margin, startY + itemH);
        drawGradientBtn(c, btnShopStarter, pack0.title + " · +" + pack0.agcAmount + " AGS (" + pack0.priceLabel + " - 75% OFF)",
                Color.rgb(217, 119, 6), Color.rgb(234, 88, 12), d, 13f * d);

        // 2. Remove-ads offer (No Ads Forever / VIP)
        float noAdsY = startY + itemH + 10f * d;
        float noAdsH = 82f * d;
        btnShopNoAds.set(margin, noAdsY, w - margin, noAdsY + noAdsH);

        paint.setStyle(Paint.Style.FILL);
        // The no-ads card turns green once ads are removed.
        paint.setShader(new LinearGradient(btnShopNoAds.left, noAdsY, btnShopNoAds.right, noAdsY + noAdsH,
                monetization.areAdsRemoved() ? Color.rgb(6, 78, 59) : Color.rgb(37, 99, 235),
                Color.rgb(15, 23, 42), Shader.TileMode.CLAMP));
        c.drawRoundRect(btnShopNoAds, 18f * d, 18f * d, paint);
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * d);
        paint.setColor(monetization.areAdsRemoved() ? Color.rgb(16, 185, 129) : Color.rgb(250, 204, 21));
        c.drawRoundRect(btnShopNoAds, 18f * d, 18f * d, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(16f * d);
        textPaint.setColor(Color.WHITE);
        c.drawText("NO ADS FOREVER VIP", margin + 16f * d, noAdsY + 32f * d, textPaint);

        textPaint.setTextSize(11.5f * d);
        textPaint.setColor(Color.rgb(203, 213, 225));
        c.drawText(monetization.getNoAdsPriceLabel() + " (+" + monetization.getNoAdsBonusAgc() + " AGS) or " + monetization.getRemoveAdsCoinsCost() + " AGS", margin + 16f * d, noAdsY + 56f * d, textPaint);

        // Status box indicator
        RectF statusBox = new RectF(btnShopNoAds.right - 96f * d, noAdsY + 26f * d, btnShopNoAds.right - 14f * d, noAdsY + 66f * d);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(monetization.areAdsRemoved() ? Color.rgb(16, 185, 129) : Color.rgb(250, 204, 21));
        c.drawRoundRect(statusBox, 12f * d, 12f * d, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14f * d);
        textPaint.setColor(Color.BLACK);
        c.drawText(monetization.areAdsRemoved() ? "ACTIVE ✓" : monetization.getNoAdsPriceLabel(), statusBox.centerX(), statusBox.centerY() + 5f * d, textPaint);

        // 3. Coin packs grid (2x2)
        float gridTop = noAdsY + noAdsH + 14f * d;
        // The grid ends above the rewarded-ad button and the back button.
        float gridBottom = h - buttonBottomMargin - itemH - 70f * d;
        float gridH = gridBottom - gridTop;
        float cardW = (w - 2 * margin - 10f * d) * 0.5f;
        // Each card gets half of the grid's height minus the gaps, at least 96 units.
        float cardH = Math.max(96f * d, (gridH - 14f * d - 10f * d) * 0.5f);

        for (int i = 0; i < 4; i++) {
            int row = i / 2;
            int col = i % 2;
            float cx = margin + col * (cardW + 10f * d);
            float cy = gridTop + row * (cardH + 10f * d);

            btnShopPacks[i].set(cx, cy, cx + cardW, cy + cardH);
            MonetizationManager.CoinPack pack = MonetizationManager.COIN_PACKS[i];

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(17, 25, 48));
            c.drawRoundRect(btnShopPacks[i], 16f * d, 16f * d, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(i >= 2 ? 2.2f * d : 1.6f * d);
            paint.setColor(i == 2 ? Color.rgb(250, 204, 21) : (i == 3 ? Color.rgb(192, 132, 252) : Color.rgb(56, 189, 248)));
            c.drawRoundRect(btnShopPacks[i], 16f * d, 16f * d, paint);

            // Draw Bonus badge for packs
            if (i >= 1) {
                // Packs 1–3 get a bonus badge, and their title moves down to make room for it.
                String badgeText = (i == 1) ? "+20% BONUS" : (i == 2) ? "BEST VALUE · +30%" : "+40% BONUS";
                RectF badgeRect = new RectF(cx + 12f * d, cy + 7f * d, cx + cardW - 12f * d, cy + 22f * d);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor((i == 2) ? Color.rgb(245, 158, 11) : (i == 3 ? Color.rgb(168, 85, 247) : Color.rgb(14, 165, 233)));
                c.drawRoundRect(badgeRect, 6f * d, 6f * d, paint);

                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(9.5f * d);
                textPaint.setColor((i == 2) ? Color.BLACK : Color.WHITE);
                c.drawText(badgeText, badgeRect.centerX(), badgeRect.centerY() + 3.5f * d, textPaint);
            }

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(12f * d);
            textPaint.setColor(Color.WHITE);
            c.drawText(pack.title, btnShopPacks[i].centerX(), cy + (i >= 1 ? 37f * d : 24f * d), textPaint);

            // Pack art
            float iconR = Math.min(34f * d, cardH * 0.21f);
            CoinArtRenderer.drawPackArt(c, btnShopPacks[i].centerX(), cy + cardH * 0.52f, iconR, i);

            // Coins Count
            textPaint.setTextSize(17.5f * d);
            textPaint.setColor(Color.rgb(250, 204, 21));
            c.drawText("+" + pack.agcAmount + " AGS", btnShopPacks[i].centerX(), btnShopPacks[i].bottom - 38f * d, textPaint);

            // Purchase price button
            float buyBtnTop = btnShopPacks[i].bottom - 30f * d;
            float buyBtnBottom = btnShopPacks[i].bottom - 8f * d;
            RectF buyBtn = new RectF(cx + 18f * d, buyBtnTop, cx + cardW - 18f * d, buyBtnBottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(16, 185, 129));
            c.drawRoundRect(buyBtn, 9f * d, 9f * d, paint);

            textPaint.setTextSize(12.5f * d);
            textPaint.setColor(Color.BLACK);
            c.drawText("BUY " + pack.priceLabel, buyBtn.centerX(), buyBtn.centerY() + 4.5f * d, textPaint);
        }

        // 4. Daily Rewarded Ad button
        float rewardY = gridBottom;
        btnShopRewarded.set(margin, rewardY, w - margin, rewardY + 58f * d);
        // At the daily cap the button turns grey without a count; the tap handler also checks
        // canWatchRewardedAd.
        int adsRem = monetization.getRemainingRewardedToday();
        drawGradientBtn(c, btnShopRewarded, adsRem > 0 ? "▶  WATCH AD: +" + monetization.getRewardedAdCoins() + " AGS (" + adsRem + " left)" : "DAILY AD CAP REACHED",
                adsRem > 0 ? Color.rgb(16, 185, 129) : Color.rgb(51, 65, 85),
                adsRem > 0 ? Color.rgb(14, 165, 233) : Color.rgb(30, 41, 59), d, 14f * d);

        // 5. Back Navigation
        float backY = h - buttonBottomMargin - itemH;
        btnBack.set(margin, backY, w - margin, backY + itemH);
        drawGradientBtn(c, btnBack, "BACK TO HOME", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), d);
    }

    // ── Settings & AGS Connect ─────────────────────────────────────────────────
    private void drawSettingsScreen(Canvas c, int w, int h, float d) {
        // Five setting rows, then the account card, then the back button. Logged-in users get
        // SYNC, INVITE and SIGN OUT; guests get CONNECT. The unused buttons are zeroed so taps
        // cannot hit them.
        drawDarkPanelBg(c, w, h);

        float headerTopMargin = Math.max(40f * d, h * 0.048f);
        float buttonBottomMargin = Math.max(24f * d, h * 0.030f);
        float margin = 16f * d;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(23f * d);
        textPaint.setColor(Color.WHITE);
        c.drawText("SETTINGS & CLOUD ACCOUNT", w * 0.5f, headerTopMargin + 26f * d, textPaint);

        // 1. Sound & Music & Haptics options
        float rowH = 44f * d;
        float rowY = headerTopMargin + rowH;
        btnSetSound.set(margin, rowY, w - margin, rowY + rowH);
        drawSettingRow(c, btnSetSound, "SOUND EFFECTS", sound.isMuted() ? "Muted" : "Arcade SFX Active", sound.isMuted() ? "OFF" : "ON", !sound.isMuted(), d);

        rowY += rowH + 8f * d;
        btnSetMusic.set(margin, rowY, w - margin, rowY + rowH);
        drawSettingRow(c, btnSetMusic, "BACKGROUND MUSIC", sound.isMusicMuted() ? "Muted" : "Marimba Synth Playing", sound.isMusicMuted() ? "OFF" : "ON", !sound.isMusicMuted(), d);

        rowY += rowH + 8f * d;
        btnSetHaptics.set(margin, rowY, w - margin, rowY + rowH);
        drawSettingRow(c, btnSetHaptics, "HAPTIC VIBRATION", hapticsEnabled ? "Feedback Enabled" : "Disabled", hapticsEnabled ? "ON" : "OFF", hapticsEnabled, d);

        rowY += rowH + 8f * d;
        btnSetIntro.set(margin, rowY, w - margin, rowY + rowH);
        drawSettingRow(c, btnSetIntro, "WELCOME GUIDE", "Replay How-To-Play & Brand Intro", "OPEN ▸", true, d);

        rowY += rowH + 8f * d;
        btnSetNotif.set(margin, rowY, w - margin, rowY + rowH);
        // The peak-hours array is read at indexes 0–2.
        int[] lastH = retention.getPreferredHours();
        int npd = retention.getNotifPerDay();
        String notifBadge = npd > 0 ? npd + "x/DAY" : "OFF";
        drawSettingRow(c, btnSetNotif, "SMART PUSH REMINDERS", "Peak Hours: " + lastH[0] + "h / " + lastH[1] + "h / " + lastH[2] + "h (Quiet 22h-07h)", notifBadge, npd > 0, d);

        // 2. AGS Cloud Account linking panel
        float cardY = rowY + rowH + 14f * d;
        float cardH = 190f * d;
        // The account card is cut short so it never runs into the back button.
        RectF cardRect = new RectF(margin, cardY, w - margin, Math.min(cardY + cardH, h - buttonBottomMargin - 54f * d - 16f * d));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(17, 25, 48));
        c.drawRoundRect(cardRect, 18f * d, 18f * d, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f * d);
        paint.setColor(api.isLoggedIn() ? Color.rgb(16, 185, 129) : Color.rgb(56, 189, 248));
        c.drawRoundRect(cardRect, 18f * d, 18f * d, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(15f * d);
        textPaint.setColor(Color.WHITE);
        c.drawText("AGS UNIFIED ACCOUNT", cardRect.left + margin, cardRect.top + 30f * d, textPaint);

        if (api.isLoggedIn()) {
            textPaint.setTextSize(12.5f * d);
            textPaint.setColor(Color.rgb(52, 211, 153));
            c.drawText("@" + api.getUsername() + " · CODE: " + api.getReferralCode(), cardRect.left + margin, cardRect.top + 56f * d, textPaint);

            // Remote Sync, Promo Invite, Sign Out
            float actionBtnW = (cardRect.width() - 52f * d) / 3.0f;
            // Three action buttons share the card's width minus margins and gaps.
            btnSetSync.set(cardRect.left + margin, cardRect.bottom - 72f * d, cardRect.left + margin + actionBtnW, cardRect.bottom - 18f * d);
            btnSetInvite.set(btnSetSync.right + 10f * d, cardRect.bottom - 72f * d, btnSetSync.right + 10f * d + actionBtnW, cardRect.bottom - 18f * d);
            btnSetSignOut.set(btnSetInvite.right + 10f * d, cardRect.bottom - 72f * d, cardRect.right - margin, cardRect.bottom - 18f * d);

            btnSetAccount.set(0, 0, 0, 0); // clear

            drawGradientBtn(c, btnSetSync, "SYNC", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), d, 12.5f * d);
            drawGradientBtn(c, btnSetInvite, "INVITE/WEB", Color.rgb(5, 150, 105), Color.rgb(16, 185, 129), d, 11.5f * d);
            drawGradientBtn(c, btnSetSignOut, "SIGN OUT", Color.rgb(239, 68, 68), Color.rgb(185, 28, 28), d, 12f * d);
        } else {
            textPaint.setTextSize(12.5f * d);
            textPaint.setColor(Color.rgb(148, 163, 184));
            c.drawText("Connect Google/Email to sync saves & invite friends.", cardRect.left + margin, cardRect.top + 56f * d, textPaint);

            btnSetAccount.set(cardRect.left + margin, cardRect.bottom - 72f * d, cardRect.right - margin, cardRect.bottom - 18f * d);
            btnSetSync.set(0, 0, 0, 0);
            btnSetInvite.set(0, 0, 0, 0);
            btnSetSignOut.set(0, 0, 0, 0);

            drawGradientBtn(c, btnSetAccount, "CONNECT WITH EMAIL", Color.rgb(14, 165, 233), Color.rgb(37, 99, 235), d, 14f * d);
        }

        // 3. Back Navigation
        float backY = h - buttonBottomMargin - 54f * d;
        btnBack.set(margin, backY, w - margin, backY + 54f * d);
        drawGradientBtn(c, btnBack, "BACK TO HOME", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), d);
    }

  // Draws the daily screen: streak header, seven day tiles, claim buttons and the daily quest rows.
  private void drawDailyScreen(Canvas canvas, int w, int h, float s) {
    drawDarkPanelBg(canvas, w, h);
    float top = Math.max(40f * s, h * 0.048f);
    float sideMargin = Math.max(24f * s, h * 0.03f);
    float innerPadding = 16f * s;

    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(22f * s);
    textPaint.setColor(Color.rgb(250, 204, 21));
    canvas.drawText("DAILY STREAK & MISSIONS", w * 0.5f, top + 26f * s, textPaint);

    int[] hours = retention.getPreferredHours();
    textPaint.setTextSize(11.5f * s);
    textPaint.setColor(Color.rgb(186, 230, 253));
    String streakMeta = "Streak: " + retention.getCurrentStreak() + " Day(s) · Best: " +
      retention.getBestStreak() + " · Peak Hours: " + hours[0] + "h/" + hours[1] + "h/" + hours[2] + "h";
    canvas.drawText(streakMeta, w * 0.5f, top + 48f * s, textPaint);

    float columnGap = 5f * s;
    float usable = w - innerPadding * 2f;
    float dayBoxW = (usable - columnGap * 6f) / 7f;
    float dayBoxH = 68f * s;
    float gridTop = top + 62f * s;
    int nextIndex = retention.getNextStreakRewardDayIndex();
    boolean claimAvailable = retention.isDailyRewardAvailable();

    // 1. Draw 7-Day Streak Grid
    for (int i = 0; i < 7; i++) {
      float x = innerPadding + i * (dayBoxW + columnGap);
      RectF rect = new RectF(x, gridTop, x + dayBoxW, gridTop + dayBoxH);
      // Tiles before nextIndex show DONE. The nextIndex tile shows READY while claimable and DONE
      // once today's reward is claimed.
      boolean claimed = i < nextIndex || (i == nextIndex && !claimAvailable);
      boolean ready = i == nextIndex && claimAvailable;

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(ready ? Color.rgb(120, 53, 15) : (claimed ? Color.rgb(6, 78, 59) : Color.rgb(17, 25, 48)));
      canvas.drawRoundRect(rect, 10f * s, 10f * s, paint);

      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.5f * s);
      paint.setColor(ready ? Color.rgb(250, 204, 21) : (claimed ? Color.rgb(52, 211, 153) : Color.rgb(51, 65, 85)));
      canvas.drawRoundRect(rect, 10f * s, 10f * s, paint);
      paint.setStyle(Paint.Style.FILL);

      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTextSize(10.5f * s);
      textPaint.setColor(Color.WHITE);
      canvas.drawText("D" + (i + 1), rect.centerX(), rect.top + 18f * s, textPaint);

      textPaint.setTextSize(12f * s);
      textPaint.setColor(Color.rgb(250, 204, 21));
      // STREAK_REWARDS needs at least seven entries.
      canvas.drawText("+" + RetentionEngine.STREAK_REWARDS[i], rect.centerX(), rect.top + 40f * s, textPaint);

      textPaint.setTextSize(9f * s);
      textPaint.setColor(ready ? Color.rgb(253, 224, 71) : Color.rgb(148, 163, 184));
      canvas.drawText(ready ? "READY" : (claimed ? "DONE" : "LOCK"), rect.centerX(), rect.bottom - 10f * s, textPaint);
    }

    // 2. Claim Controls (1x and 2x Ad Claim Buttons)
    float btnY = gridTop + dayBoxH + 12f * s;
    float btnH = 50f * s;
    // With nothing to claim, both buttons are zeroed and a claimed banner is drawn instead.
    if (claimAvailable) {
      int baseReward = retention.getDailyRewardCoins();
      float gap = 10f * s;
      float halfW = (usable - gap) * 0.5f;
      btnDailyClaim1x.set(innerPadding, btnY, innerPadding + halfW, btnY + btnH);
      btnDailyClaim2x.set(innerPadding + halfW + gap, btnY, w - innerPadding, btnY + btnH);
      drawGradientBtn(canvas, btnDailyClaim1x, "CLAIM +" + baseReward + " AGS", Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), s, 12.5f * s);
      // The 2X button shows double the base reward; the actual amount comes from claimDailyReward
      // when the ad finishes.
      drawGradientBtn(canvas, btnDailyClaim2x, "2X AD: +" + (baseReward * 2) + " AGS", Color.rgb(217, 119, 6), Color.rgb(234, 88, 12), s, 12.5f * s);
    } else {
      btnDailyClaim1x.set(0, 0, 0, 0);
      btnDailyClaim2x.set(0, 0, 0, 0);
      RectF claimedRect = new RectF(innerPadding, btnY, w - innerPadding, btnY + btnH);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.rgb(6, 78, 59));
      canvas.drawRoundRect(claimedRect, 14f * s, 14f * s, paint);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTextSize(13f * s);
      textPaint.setColor(Color.rgb(167, 243, 208));
      canvas.drawText("TODAY'S STREAK CLAIMED ✓ COME BACK TOMORROW!", claimedRect.centerX(), claimedRect.centerY() + 5f * s, textPaint);
    }

    // 3. Draw Daily Rescue Missions Header
    float questTitleTop = btnY + btnH + 26f * s;
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(14f * s);
    textPaint.setColor(Color.WHITE);
    canvas.drawText("DAILY RESCUE MISSIONS", w * 0.5f, questTitleTop, textPaint);

    // 4. Main Navigation Back Button region calculation
    float backY = h - sideMargin - 54f * s;

    // 5. Draw the 3 Daily Rescue Missions rows, sized to fit above the back button
    float questTop = questTitleTop + 14f * s;
    float availableHeight = backY - innerPadding - questTop - 20f * s;
    // Quest rows share the space above the back button, at most 82 units each.
    float questH = Math.min(82f * s, availableHeight / 3f);
    for (int i = 0; i < 3; i++) {
      float y = questTop + i * (questH + 10f * s);
      RectF row = new RectF(innerPadding, y, w - innerPadding, y + questH);
      int value = retention.getQuestProgress(i);
      int goal = RetentionEngine.QUEST_TARGETS[i];
      int reward = RetentionEngine.QUEST_REWARDS[i];
      boolean complete = retention.isQuestClaimed(i);
      boolean questReady = retention.isQuestReadyToClaim(i);

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.rgb(17, 25, 48));
      canvas.drawRoundRect(row, 14f * s, 14f * s, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.6f * s);
      paint.setColor(complete ? Color.rgb(52, 211, 153) : (questReady ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248)));
      canvas.drawRoundRect(row, 14f * s, 14f * s, paint);
      paint.setStyle(Paint.Style.FILL);

      textPaint.setTextAlign(Paint.Align.LEFT);
      textPaint.setTextSize(13.5f * s);
      textPaint.setColor(Color.WHITE);
      canvas.drawText(RetentionEngine.QUEST_TITLES[i], row.left + 14f * s, row.top + 26f * s, textPaint);
      textPaint.setTextSize(11.5f * s);
      textPaint.setColor(Color.rgb(148, 163, 184));
      canvas.drawText(value + " / " + goal + " · Reward +" + reward + " AGS", row.left + 14f * s, row.top + 48f * s, textPaint);

      // The progress fraction is capped at 1, and the max guards against a goal of 0.
      float progressPct = Math.min(1f, value / (float) Math.max(1, goal));
      RectF bar = new RectF(row.left + 14f * s, row.bottom - 18f * s, row.right - 118f * s, row.bottom - 10f * s);
      paint.setColor(Color.rgb(30, 41, 59));
      canvas.drawRoundRect(bar, 4f * s, 4f * s, paint);
      // The fill is drawn only above 1%, so an empty bar shows no sliver.
      if (progressPct > 0.01f) {
        paint.setColor(complete || questReady ? Color.rgb(52, 211, 153) : Color.rgb(56, 189, 248));
        canvas.drawRoundRect(new RectF(bar.left, bar.top, bar.left + (bar.width() * progressPct), bar.bottom), 4f * s, 4f * s, paint);
      }

      // Quest buttons are always laid out; the touch handler claims only when isQuestReadyToClaim
      // is true.
      btnDailyQuests[i].set(row.right - 108f * s, row.top + 14f * s, row.right - 12f * s, row.bottom - 14f * s);
      if (complete) {
        drawGradientBtn(canvas, btnDailyQuests[i], "CLAIMED", Color.rgb(6, 78, 59), Color.rgb(5, 150, 105), s, 11f * s);
      } else if (questReady) {
        drawGradientBtn(canvas, btnDailyQuests[i], "CLAIM +" + reward, Color.rgb(217, 119, 6), Color.rgb(234, 88, 12), s, 11.5f * s);
      } else {
        drawGradientBtn(canvas, btnDailyQuests[i], "+" + reward + " AGS", Color.rgb(30, 41, 59), Color.rgb(51, 65, 85), s, 11f * s);
      }
    }

    btnBack.set(innerPadding, backY, w - innerPadding, backY + 54f * s);
    drawGradientBtn(canvas, btnBack, "BACK TO HOME", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);
  }


    /**
     * From top to bottom: back, title and SYNC; period tabs; the champion card with its slogan and
     * edit or report button; the player's rank or a sign-in card; the top-10 list; and, while ads
     * are on, a banner pinned to the bottom.
     */
    private void drawLeaderboardScreen(Canvas canvas, int w, int h, float s) {
        drawDarkPanelBg(canvas, w, h);

        // Shrinks the layout on short screens. Heights below 780 UI units scale the sizes down
        // proportionally; the factor never exceeds 1.
        float ui = Math.min(1f, h / (780f * s));

        float headerH = Math.max(38f * s, h * 0.044f);
        float edgePadding = 14f * s;
        float buttonSize = 38f * s * ui;
        float buttonTop = headerH;
        float buttonBottom = buttonTop + buttonSize;

        btnBack.set(edgePadding, buttonTop, edgePadding + 76f * s, buttonBottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(22, 33, 62));
        canvas.drawRoundRect(btnBack, 11f * s, 11f * s, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * s);
        paint.setColor(Color.rgb(100, 116, 139));
        canvas.drawRoundRect(btnBack, 11f * s, 11f * s, paint);
        paint.setStyle(Paint.Style.FILL);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11.5f * s * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("\u2190 BACK", btnBack.centerX(), btnBack.centerY() + 4f * s * ui, textPaint);

        textPaint.setTextSize(15.5f * s * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("CHAMPIONS & TOP 10", w * 0.5f, buttonTop + buttonSize * 0.64f, textPaint);

        btnLbRefresh.set(w - edgePadding - 76f * s, buttonTop, w - edgePadding, buttonBottom);
        drawGradientBtn(canvas, btnLbRefresh, lbLoading ? "..." : "\u21BB SYNC",
                lbLoading ? Color.rgb(51, 65, 85) : Color.rgb(14, 165, 233),
                lbLoading ? Color.rgb(30, 41, 59) : Color.rgb(3, 105, 161),
                s, 11.5f * s * ui);

        float periodPaddingTop = buttonBottom + 10f * s * ui;
        float tabH = 32f * s * ui;
        // Three tabs share the width minus two 8-unit gaps.
        float tabWidth = (w - edgePadding * 2 - 16f * s) / 3f;
        String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
        String[] labels = {"TODAY", "MONTH", "YEAR"};

        for (int i = 0; i < 3; i++) {
            float tabLeft = edgePadding + i * (tabWidth + 8f * s);
            btnLbTabs[i].set(tabLeft, periodPaddingTop, tabLeft + tabWidth, periodPaddingTop + tabH);
            if (periods[i].equals(lbPeriod)) {
                drawGradientBtn(canvas, btnLbTabs[i], labels[i], Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), s,
                        12f * s * ui);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(17, 25, 48));
                canvas.drawRoundRect(btnLbTabs[i], 11f * s, 11f * s, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.3f * s);
                paint.setColor(Color.rgb(71, 85, 105));
                canvas.drawRoundRect(btnLbTabs[i], 11f * s, 11f * s, paint);
                paint.setStyle(Paint.Style.FILL);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(12f * s * ui);
                textPaint.setColor(Color.rgb(186, 200, 224));
                canvas.drawText(labels[i], btnLbTabs[i].centerX(), btnLbTabs[i].centerY() + 4f * s * ui, textPaint);
            }
        }

        float championTop = periodPaddingTop + tabH + 10f * s * ui;
        RectF championRect = new RectF(edgePadding, championTop, w - edgePadding, championTop + 88f * s * ui);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(19, 29, 58));
        canvas.drawRoundRect(championRect, 15f * s, 15f * s, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * s);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(championRect, 15f * s, 15f * s, paint);
        paint.setStyle(Paint.Style.FILL);

        drawKingCrown(canvas, championRect.left + 30f * s, championRect.top + 30f * s * ui, 16f * s * ui);
        String todaysChampTitle = "DAILY".equals(lbPeriod) ? "PLAYER OF THE DAY" : ("MONTHLY".equals(lbPeriod) ? "PLAYER OF THE MONTH" : "PLAYER OF THE YEAR");
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(10.5f * s * ui);
        textPaint.setColor(Color.rgb(253, 224, 71));
        canvas.drawText(todaysChampTitle, championRect.left + 58f * s, championRect.top + 22f * s * ui, textPaint);
        textPaint.setTextSize(14.5f * s * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(truncate(lbChampName, 14) + "  \u00B7  " + lbChampScore + " pts",
                championRect.left + 58f * s, championRect.top + 42f * s * ui, textPaint);

        // Edit is shown only online and when allowed, report only for human champions, and bots
        // get neither.
        boolean canEditMsg = api.isOnlineSession() && lbChampCanEdit;
        // Leave room on the right for the edit or report button.
        float reserveRight = canEditMsg ? 76f * s : (lbChampIsBot ? 10f * s : 42f * s);
        RectF msgRect = new RectF(
                edgePadding + 10f * s,
                championRect.bottom - 31f * s * ui,
                championRect.right - reserveRight,
                championRect.bottom - 7f * s * ui
        );
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(13, 20, 40));
        canvas.drawRoundRect(msgRect, 8f * s, 8f * s, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.1f * s);
        paint.setColor(Color.argb(100, 250, 204, 21));
        canvas.drawRoundRect(msgRect, 8f * s, 8f * s, paint);
        paint.setStyle(Paint.Style.FILL);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(10.2f * s * ui);
        textPaint.setColor(Color.rgb(254, 249, 195));
        canvas.drawText("\"" + truncate(lbChampMsg, 38) + "\"",
                msgRect.left + 9f * s, msgRect.centerY() + 3.5f * s * ui, textPaint);

        if (canEditMsg) {
            btnLbEditMsg.set(msgRect.right + 6f * s, msgRect.top, championRect.right - 10f * s, msgRect.bottom);
            drawGradientBtn(canvas, btnLbEditMsg, "\u270E EDIT", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), s,
                    10.2f * s * ui);
            btnLbReportMsg.setEmpty();
        } else if (!lbChampIsBot) {
            btnLbEditMsg.setEmpty();

            btnLbReportMsg.set(msgRect.right + 6f * s, msgRect.top, championRect.right - 10f * s, msgRect.bottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(56, 24, 34));
            canvas.drawRoundRect(btnLbReportMsg, 8f * s, 8f * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f * s);
            paint.setColor(Color.rgb(244, 63, 94));
            canvas.drawRoundRect(btnLbReportMsg, 8f * s, 8f * s, paint);
            paint.setStyle(Paint.Style.FILL);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11f * s * ui);
            textPaint.setColor(Color.rgb(253, 164, 175));
            canvas.drawText("\u2691", btnLbReportMsg.centerX(), btnLbReportMsg.centerY() + 4f * s * ui, textPaint);
        } else {
            btnLbEditMsg.setEmpty();
            btnLbReportMsg.setEmpty();
        }

        float myTop = championRect.bottom + 8f * s * ui;
        RectF myRank = new RectF(edgePadding, myTop, w - edgePadding, myTop + 52f * s * ui);
        if (api.isOnlineSession()) {
            btnLbSignIn.setEmpty();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(17, 28, 52));
            canvas.drawRoundRect(myRank, 13f * s, 13f * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * s);
            paint.setColor(lbMyInTop10 ? Color.rgb(52, 211, 153) : Color.rgb(250, 204, 21));
            canvas.drawRoundRect(myRank, 13f * s, 13f * s, paint);
            paint.setStyle(Paint.Style.FILL);

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(12.5f * s * ui);
            textPaint.setColor(lbMyInTop10 ? Color.rgb(110, 231, 183) : Color.rgb(253, 224, 71));
            canvas.drawText("YOUR RANK:  #" + lbMyRank + "  \u00B7  " + truncate(api.getUsername(), 14),
                    myRank.left + 12f * s, myRank.top + 21f * s * ui, textPaint);

            String msg = lbMyInTop10
                    ? ("You are in the Top 10 out of " + lbTotalPlayers + " players!")
                    : ("Need +" + lbPointsToTop10 + " pts to break into the Top 10!");
            textPaint.setTextSize(10f * s * ui);
            textPaint.setColor(Color.rgb(203, 213, 225));
            canvas.drawText(msg, myRank.left + 12f * s, myRank.bottom - 10f * s * ui, textPaint);

            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(13.5f * s * ui);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(lbMyScore + " pts", myRank.right - 12f * s, myRank.centerY() + 4.5f * s * ui, textPaint);
        } else {
            btnLbSignIn.set(myRank);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(15, 29, 58));
            canvas.drawRoundRect(myRank, 13f * s, 13f * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * s);
            paint.setColor(Color.rgb(56, 189, 248));
            canvas.drawRoundRect(myRank, 13f * s, 13f * s, paint);
            paint.setStyle(Paint.Style.FILL);

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(11.8f * s * ui);
            textPaint.setColor(Color.rgb(125, 211, 252));
            canvas.drawText("SIGN IN TO SEE YOUR POSITION", myRank.left + 12f * s, myRank.top + 21f * s * ui, textPaint);
            textPaint.setTextSize(9.5f * s * ui);
            textPaint.setColor(Color.rgb(203, 213, 225));
            canvas.drawText("Connect Google or Email to join rankings & claim #1",
                    myRank.left + 12f * s, myRank.bottom - 10f * s * ui, textPaint);

            drawGradientBtn(canvas, new RectF(myRank.right - 84f * s, myRank.centerY() - 14f * s * ui,
                            myRank.right - 10f * s, myRank.centerY() + 14f * s * ui), "SIGN IN \u25B8",
                    Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), s, 10.5f * s * ui);
        }

        // The banner's height is zero when ads are removed, so the list runs down to the bottom
        // margin.
        float adH = monetization.areAdsRemoved() ? 0f : 44f * s * ui;
        float bottomMargin = Math.max(16f * s, h * 0.022f);
        float adTop = h - bottomMargin - adH;
        if (!monetization.areAdsRemoved()) {
            btnLbAdBanner.set(edgePadding, adTop, w - edgePadding, adTop + adH);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(15, 23, 42));
            canvas.drawRoundRect(btnLbAdBanner, 12f * s, 12f * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.3f * s);
            paint.setColor(Color.rgb(71, 85, 105));
            canvas.drawRoundRect(btnLbAdBanner, 12f * s, 12f * s, paint);
            paint.setStyle(Paint.Style.FILL);

            RectF adBadge = new RectF(btnLbAdBanner.left + 10f * s, btnLbAdBanner.centerY() - 10f * s * ui,
                    btnLbAdBanner.left + 38f * s, btnLbAdBanner.centerY() + 10f * s * ui);
            paint.setColor(Color.rgb(245, 158, 11));
            canvas.drawRoundRect(adBadge, 5f * s, 5f * s, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(9.5f * s * ui);
            textPaint.setColor(Color.rgb(15, 23, 42));
            canvas.drawText("AD", adBadge.centerX(), adBadge.centerY() + 3.5f * s * ui, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(10.8f * s * ui);
            textPaint.setColor(Color.WHITE);
            canvas.drawText("Go Ad-Free Forever (+" + monetization.getNoAdsBonusAgc() + " AGS)",
                    adBadge.right + 8f * s, btnLbAdBanner.centerY() + 3.8f * s * ui, textPaint);
            drawGradientBtn(canvas, new RectF(btnLbAdBanner.right - 70f * s, btnLbAdBanner.centerY() - 13f * s * ui,
                            btnLbAdBanner.right - 8f * s, btnLbAdBanner.centerY() + 13f * s * ui),
                    "VIP \u25B8", Color.rgb(139, 92, 246), Color.rgb(88, 28, 135), s, 10.5f * s * ui);
        } else {
            btnLbAdBanner.setEmpty();
        }

        float listGap = 18f * s * ui;
        float listTop = myRank.bottom + 8f * s * ui;
        // The list is at least 180 units tall.
        float listBottom = Math.max(180f * s + listTop,
                adTop - listGap - (monetization.areAdsRemoved() ? 6f * s : 10f * s * ui));
        RectF listRect = new RectF(edgePadding, listTop, w - edgePadding, listBottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(13, 20, 40));
        canvas.drawRoundRect(listRect, 15f * s, 15f * s, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * s);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(listRect, 15f * s, 15f * s, paint);

        int topRows = Math.min(10, lbTop10.size());
        float rowTop = listRect.top + 8f * s * ui;
        // Row spacing is a tenth of the list's height, so fewer than ten rows leave empty space at
        // the bottom.
        float rowHeightStep = Math.max(160f * s, listRect.height() - 16f * s * ui) / 10f;
        float rowHeight = Math.max(16f * s, rowHeightStep - 4f * s * ui);
        boolean onlineLeaderboard = api.isOnlineSession();
        for (int i = 0; i < topRows; i++) {
            RankRow r = lbTop10.get(i);
            float drawHeight = rowHeight;
            float rowDrawTop = rowTop + i * rowHeightStep;
            RectF rowRect = new RectF(listRect.left + 8f * s, rowDrawTop,
                    listRect.right - 8f * s, rowDrawTop + drawHeight);
            // The player's own row is highlighted only while online.
            boolean highlightCurrent = onlineLeaderboard && r.isCurrentUser;
            // Gold, silver and bronze accents for the first three rows.
            int accent = (i == 0) ? Color.rgb(250, 204, 21)
                    : (i == 1) ? Color.rgb(203, 213, 225)
                    : (i == 2) ? Color.rgb(251, 146, 60)
                    : Color.rgb(56, 189, 248);
            int fillColor = highlightCurrent ? Color.rgb(16, 66, 56) : Color.rgb(19, 29, 58);
            int strokeColor = highlightCurrent ? Color.rgb(52, 211, 153)
                    : Color.argb(95, Color.red(accent), Color.green(accent), Color.blue(accent));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawRoundRect(rowRect, 8f * s, 8f * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(highlightCurrent ? 1.8f * s : 1f * s);
            paint.setColor(strokeColor);
            canvas.drawRoundRect(rowRect, 8f * s, 8f * s, paint);
            paint.setStyle(Paint.Style.FILL);

            // Row text follows the row's height, at most 12.2 units.
            float rowTextSize = Math.min(12.2f * s, drawHeight * 0.48f);
            float textY = rowRect.centerY() + rowTextSize * 0.35f;
            textPaint.setTextSize(rowTextSize);
            textPaint.setTextAlign(Paint.Align.LEFT);
            if (i == 0) {
                drawKingCrown(canvas, rowRect.left + 15f * s,
                        rowRect.centerY() + 0.5f * s, Math.min(8f * s, drawHeight * 0.28f));
                textPaint.setColor(accent);
                canvas.drawText("#1", rowRect.left + 29f * s, textY, textPaint);
            } else {
                textPaint.setColor(accent);
                canvas.drawText("#" + r.rank, rowRect.left + 12f * s, textY, textPaint);
            }

            String display = highlightCurrent ? (truncate(r.username, 14) + " (YOU)") : truncate(r.username, 16);
            textPaint.setColor(highlightCurrent ? Color.rgb(110, 231, 183) : Color.WHITE);
            canvas.drawText(display, rowRect.left + 58f * s, textY, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(i < 3 ? accent : Color.rgb(253, 224, 71));
            canvas.drawText(r.score + " pts", rowRect.right - 10f * s, textY, textPaint);
        }

        long lastUpdated = api.getSpotlightLastUpdatedMs(lbPeriod);
        String statusLine;
        // Minutes since the last update are shown only when the table came from the server.
        if (lbFromServer && lastUpdated > 0L) {
            long minutesAgo = Math.max(0L, (System.currentTimeMillis() - lastUpdated) / 60000L);
            statusLine = "Synced " + (minutesAgo == 0L ? "just now" : minutesAgo + "m ago")
                    + " \u00B7 Auto-syncs 4\u00D7/day \u00B7 Tap \u21BB SYNC anytime";
        } else {
            statusLine = "Auto-syncs 4\u00D7/day \u00B7 Tap \u21BB SYNC to refresh live rankings";
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(9.2f * s * ui);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText(statusLine, w * 0.5f, listRect.bottom + 13f * s * ui, textPaint);
    }

    /**
     * Custom game view driven by Choreographer frame callbacks.
     */

    private void drawKingCrown(Canvas canvas, float cx, float cy, float sz) {
        // Resets the shader and alpha first because callers may leave the shared paint changed. sz
        // sets the crown's size around (cx, cy).
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        float w = sz * 1.15f;
        float h = sz * 0.85f;
        Path crownPath = new Path();
        crownPath.moveTo(cx - w * 0.78f, cy + h * 0.52f);
        crownPath.lineTo(cx - w * 0.96f, cy - h * 0.48f);
        crownPath.lineTo(cx - w * 0.36f, cy + h * 0.04f);
        crownPath.lineTo(cx, cy - h * 0.82f);
        crownPath.lineTo(cx + w * 0.36f, cy + h * 0.04f);
        crownPath.lineTo(cx + w * 0.96f, cy - h * 0.48f);
        crownPath.lineTo(cx + w * 0.78f, cy + h * 0.52f);
        crownPath.close();

        // Gold gradient for a metallic depth effect
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(
            cx, cy - h * 1.0f, cx, cy + h * 0.6f,
            Color.rgb(254, 240, 138), // Light gold
            Color.rgb(217, 119, 6),   // Deep amber
            Shader.TileMode.CLAMP
        ));
        canvas.drawPath(crownPath, paint);
        paint.setShader(null);

        // Dark rim around the crown
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.2f, sz * 0.1f));
        paint.setColor(Color.rgb(120, 53, 15));
        canvas.drawPath(crownPath, paint);

        // Deep band middle
        RectF baseBand = new RectF(cx - w * 0.78f, cy + h * 0.34f, cx + w * 0.78f, cy + h * 0.66f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(180, 83, 9));
        canvas.drawRoundRect(baseBand, sz * 0.14f, sz * 0.14f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(120, 53, 15));
        canvas.drawRoundRect(baseBand, sz * 0.14f, sz * 0.14f, paint);

        // Decorative gems on crown tips
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(254, 249, 195));
        canvas.drawCircle(cx - w * 0.96f, cy - h * 0.52f, sz * 0.14f, paint);
        canvas.drawCircle(cx, cy - h * 0.86f, sz * 0.17f, paint);
        canvas.drawCircle(cx + w * 0.96f, cy - h * 0.52f, sz * 0.14f, paint);
        paint.setColor(Color.rgb(244, 63, 94)); // Red ruby in the center
        canvas.drawCircle(cx, cy + h * 0.14f, sz * 0.16f, paint);
        paint.setColor(Color.rgb(56, 189, 248)); // Cyan jewel
        canvas.drawCircle(cx - w * 0.42f, cy + h * 0.22f, sz * 0.11f, paint);
        paint.setColor(Color.rgb(52, 211, 153)); // Emerald green jewel
        canvas.drawCircle(cx + w * 0.42f, cy + h * 0.22f, sz * 0.11f, paint);
    }

    /**
     * Shared by the sponsored break and by rewarded ads. The main button stays grey with a
     * countdown until adCountdown reaches zero, and the remove-ads button is hidden once ads are
     * off.
     */
    private void drawInterstitialAdScreen(Canvas canvas, int w, int h, float density) {
        drawDarkPanelBg(canvas, w, h);
        float margin = 24 * density;
        RectF panel = new RectF(margin, h * 0.25f, w - margin, h * 0.72f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(17, 25, 48));
        canvas.drawRoundRect(panel, 24 * density, 24 * density, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22 * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(adRewardedMode ? "REWARDED VIDEO AD" : "SPONSORED BREAK", panel.centerX(), panel.top + 58 * density, textPaint);
        textPaint.setTextSize(13 * density);
        textPaint.setColor(Color.rgb(148, 163, 184));
        String sub = adRewardedMode
                ? (adRewardSubtitle != null && !adRewardSubtitle.isEmpty() ? adRewardSubtitle : "Earn +" + monetization.getRewardedAdCoins() + " AGS")
                : "Go Ad-Free Forever (" + monetization.getNoAdsPriceLabel() + " or " + monetization.getRemoveAdsCoinsCost() + " AGS)";
        canvas.drawText(sub, panel.centerX(), panel.top + 92 * density, textPaint);
        boolean adsOff = monetization.areAdsRemoved();

        // Leave room below the continue button for the remove-ads button when it is shown
        float btnTop = panel.bottom - (adsOff ? 94 : 134) * density;
        btnAdContinue.set(panel.left + 20 * density, btnTop, panel.right - 20 * density, btnTop + 56 * density);
        // The countdown is shown rounded up; 2.1 s shows WAIT 3s.
        String timerStr = adCountdown > 0 ? "WAIT " + (int) Math.ceil(adCountdown) + "s" : (adRewardedMode ? "CLAIM REWARD" : "CONTINUE");
        drawGradientBtn(canvas, btnAdContinue, timerStr, adCountdown > 0 ? Color.rgb(51, 65, 85) : Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), density, 14f * density);

        if (!adsOff) {
            btnAdRemoveAds.set(panel.left + 20 * density, panel.bottom - 66 * density, panel.right - 20 * density,
                    panel.bottom - 16 * density);
            drawGradientBtn(canvas, btnAdRemoveAds, "REMOVE ADS (" + monetization.getNoAdsPriceLabel() + " / " + monetization.getRemoveAdsCoinsCost() + " AGS)", Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), density, 12.5f * density);
        } else {
            btnAdRemoveAds.setEmpty();
        }
    }

    /**
     * Full-screen dark gradient behind the menu screens.
     */
    private void drawDarkPanelBg(Canvas canvas, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, 0, h, Color.rgb(6, 11, 28), Color.rgb(10, 22, 52), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null);
    }

    /** Draws the player pup sprite, tinted by the selected skin unless stung. */
    private void drawTintedPup(Canvas canvas, float cx, float cy, float sz, boolean stung) {
        // Uses the stung sprite for a failed pup and skips drawing if the bitmap is missing.
        Bitmap img = stung ? bmpPupStung : bmpPupHappy;
        if (img == null) return;

        // A tint of 0 means none.
        int skinTint = skinTintColors[selectedSkin];
        if (!stung && skinTint != 0) {
            // Example: skin 1's tint (56, 189, 248) gives channel scales of about 0.60, 1.21 and
            // 1.48.
            ColorMatrix cm = new ColorMatrix();
            // Scales each RGB channel toward the skin color
            cm.setScale(
                0.35f + (Color.red(skinTint) / 220f),
                0.35f + (Color.green(skinTint) / 220f),
                0.35f + (Color.blue(skinTint) / 220f),
                1.0f
            );
            bmpPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        }

        canvas.drawBitmap(img, null, new RectF(cx - sz, cy - sz, cx + sz, cy + sz), bmpPaint);
        // The filter is cleared because bmpPaint is shared with every other bitmap draw.
        bmpPaint.setColorFilter(null);
    }

    /**
     * Default label size of 18 units.
     */
    private void drawGradientBtn(Canvas canvas, RectF r, String label, int c1, int c2, float d) {
        drawGradientBtn(canvas, r, label, c1, c2, d, 18f * d);
    }

    /**
     * The gradient runs diagonally from the top-left to the bottom-right. The baseline is offset
     * by 35% of the text size to centre the label vertically.
     */
    private void drawGradientBtn(Canvas canvas, RectF r, String label, int c1, int c2, float d, float textPx) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, c1, c2, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(r, 16 * d, 16 * d, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f * d);
        paint.setColor(Color.argb(170, 255, 255, 255));
        canvas.drawRoundRect(r, 16 * d, 16 * d, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textPx);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(label, r.centerX(), r.centerY() + textPx * 0.35f, textPaint);
    }

    private void drawSmallBtn(Canvas canvas, RectF r, String label, float d) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(225, 15, 23, 42));
        canvas.drawRoundRect(r, 12 * d, 12 * d, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * d);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(r, 12 * d, 12 * d, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(17 * d);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(label, r.centerX(), r.centerY() + 6 * d, textPaint);
    }

    /**
     * Flat filled chip used for the HINT and SKIP buttons.
     */
    private void drawChipBtn(Canvas canvas, RectF r, String label, int color, float d) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(r, 10 * d, 10 * d, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * d);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(label, r.centerX(), r.centerY() + 4 * d, textPaint);
    }

    /**
     * Touch handling for each screen: splash and onboarding, home, play, level select,
     * skins and inks, shop, ad reward, leaderboard, settings and daily rewards.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are raw view pixels; only the play screen converts them to world units.
        // Every branch returns true, so the view keeps receiving the rest of the gesture.
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        if (currentScreen == SCREEN_SPLASH) { // Splash and onboarding
            if (action == MotionEvent.ACTION_DOWN) {
                // The splash ignores taps until splashTimer passes 0.4. A player who has finished
                // onboarding goes straight home. Anyone else stays on the splash screen at onboarding
                // step 0.
                if (splashLogoPhase && splashTimer > 0.4f) {
                    // advance screen skip
                    splashLogoPhase = false;
                    onboardingStep = 0;
                    if (onboardingDone) {
                        currentScreen = SCREEN_HOME;
                    }
                } else if (!splashLogoPhase && btnOnboardSkip.contains(x, y)) {
                    // Skip ends onboarding for good and saves the flag.
                    onboardingDone = true;
                    onboardingStep = 0;
                    saveProgress();
                    sound.playClick();
                    currentScreen = SCREEN_HOME;
                } else if (!splashLogoPhase && btnOnboardGo.contains(x, y)) {
                    sound.playClick();
                    // Steps 0 and 1 advance; step 2 finishes onboarding and saves.
                    if (onboardingStep < 2) {
                        onboardingStep++;
                    } else {
                        onboardingDone = true;
                        onboardingStep = 0;
                        saveProgress();
                        currentScreen = SCREEN_HOME;
                    }
                }
            }
            return true;

        } else if (currentScreen == SCREEN_HOME) { // Home
            if (action == MotionEvent.ACTION_DOWN) {
                // Buttons are tested in order, so where rectangles overlap the earlier test wins.
                if (btnHomePlay.contains(x, y)) {
                    sound.playClick();
                    startStage(currentLevel);
                } else if (btnHomeStagePrev.contains(x, y)) {
                    // Prev never goes below stage 1.
                    currentLevel = Math.max(1, currentLevel - 1);
                    saveProgress();
                    sound.playClick();
                } else if (btnHomeStageNext.contains(x, y)) {
                    if (currentLevel < highestUnlocked) {
                        currentLevel++;
                        saveProgress();
                        sound.playClick();
                    } else {
                        Toast.makeText(getContext(), "Clear Stage " + currentLevel + " to unlock Stage " + (currentLevel + 1) + "!", Toast.LENGTH_SHORT).show();
                    }
                } else if (btnHomeChampFlash.contains(x, y)) {
                    // The banner always opens the daily tab.
                    lbPeriod = "DAILY";
                    openLeaderboard();
                } else if (btnHomeLevels.contains(x, y)) {
                    sound.playClick();
                    currentScreen = SCREEN_LEVELS;
                } else if (btnHomeSkins.contains(x, y)) {
                    sound.playClick();
                    currentScreen = SCREEN_SKINS;
                } else if (btnHomeShop.contains(x, y) || btnHomeWalletPill.contains(x, y)) {
                    sound.playClick();
                    currentScreen = SCREEN_SHOP;
                } else if (btnHomeSettings.contains(x, y)) {
                    sound.playClick();
                    currentScreen = SCREEN_SETTINGS;
                } else if (btnHomeAccount.contains(x, y)) {
                    sound.playClick();
                    // Logged-in users go to settings; guests get the connect dialog.
                    if (api.isLoggedIn()) {
                        currentScreen = SCREEN_SETTINGS;
                    } else {
                        openEmailConnectDialog();
                    }
                } else if (btnHomeDaily.contains(x, y)) {
                    sound.playClick();
                    currentScreen = SCREEN_DAILY;
                } else if (!monetization.areAdsRemoved() && btnHomeAdNoAds.contains(x, y)) {
                    openNoAdsPurchase();
                }
            }
            return true;

        } else if (currentScreen == SCREEN_PLAY) { // Play
            // The pause modal blocks all other input, including drawing.
            if (isPaused) {
                if (action == MotionEvent.ACTION_DOWN) {
                    if (btnModalPrimary.contains(x, y)) {
                        isPaused = false;
                    } else if (btnModalSecondary.contains(x, y)) {
                        isPaused = false;
                        currentScreen = SCREEN_HOME;
                    }
                }
                return true;
            }

            // Victory (2) or defeat (3) modal
            if (playPhase == PHASE_WIN || playPhase == PHASE_FAIL) {
                if (action == MotionEvent.ACTION_DOWN) {
                    // The double reward needs a tap on the button, no earlier claim and an
                    // available ad.
                    if (playPhase == PHASE_WIN && !victoryDoubleClaimed && btnModalDouble.contains(x, y)
                            && monetization.canWatchRewardedAd()) {
                        sound.playClick();
                        launchRewardedAd(AD_MODE_WIN_DOUBLE, SCREEN_PLAY,
                                "Double Victory Reward: +" + Math.max(5, earnedCoins) + " AGS");
                    } else if (btnModalPrimary.contains(x, y)) {
                        sound.playClick();
                        // After a win, primary goes to the next stage; after a fail, it retries
                        // the same one. navigateAfterStage may show an ad first.
                        navigateAfterStage(SCREEN_PLAY,
                                playPhase == PHASE_WIN ? currentLevel + 1 : currentLevel);
                    } else if (btnModalSecondary.contains(x, y)) {
                        sound.playClick();
                        if (playPhase == PHASE_WIN) {
                            navigateAfterStage(SCREEN_PLAY, currentLevel);
                        } else {
                            navigateAfterStage(SCREEN_HOME, currentLevel);
                        }
                    }
                }
                return true;
            }

            if (action == MotionEvent.ACTION_DOWN) {
                if (btnPlayBack.contains(x, y)) {
                    sound.playClick();
                    // The X button leaves the run without recording a result.
                    currentScreen = SCREEN_HOME;
                    return true;
                }
                if (btnPlayRetry.contains(x, y)) {
                    sound.playClick();
                    startStage(currentLevel);
                    return true;
                }
                if (btnPlayPause.contains(x, y)) {
                    sound.playClick();
                    isPaused = true;
                    return true;
                }

                // Simulation-phase boosters
                if (playPhase == PHASE_SIM && !freezeUsedThisRun && freezeTimer <= 0) {
                    if (btnPlayFreeze.contains(x, y)) {
                        // Coins are used before an ad is offered. A freeze lasts 2.6 s and counts
                        // toward quest 2.
                        if (walletCoins >= 15) {
                            walletCoins -= 15;
                            freezeUsedThisRun = true;
                            freezeTimer = 2.6f;
                            retention.addQuestProgress(2, 1);
                            saveProgress();
                            sound.playShieldDrop();
                            Toast.makeText(getContext(), "BEES FROZEN FOR 2.6s!", Toast.LENGTH_SHORT).show();
                        } else if (monetization.canWatchRewardedAd()) {
                            sound.playClick();
                            launchRewardedAd(AD_MODE_FREEZE_SWARM, SCREEN_PLAY, "Watch Ad to Freeze Swarm for 2.6s");
                        } else {
                            Toast.makeText(getContext(), "Need 15 AGS to Freeze Swarm!", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }

                // Drawing hint deduction
                if (playPhase == PHASE_DRAW && activeDef.hintPolyline != null) {
                    if (btnPlayHint.contains(x, y)) {
                        if (showBlueprintHint) {
                            // Prevent double charge
                            return true;
                        }
                        // The hint's cost comes from the config; once bought, it stays on until
                        // the stage restarts.
                        if (walletCoins >= gameConfig.hintCostCoins) {
                            walletCoins -= gameConfig.hintCostCoins;
                            showBlueprintHint = true;
                            saveProgress();
                            sound.playClick();
                            Toast.makeText(getContext(), "Blueprint Hint Activated!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), "Need " + gameConfig.hintCostCoins + " AGS for Hint!", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }

                // Skip the stage for coins
                if (playPhase == PHASE_DRAW && btnPlaySkip.contains(x, y)) {
                    if (walletCoins >= gameConfig.skipLevelCostCoins) {
                        walletCoins -= gameConfig.skipLevelCostCoins;
                        // Skipping unlocks the next stage when this was the highest, as a win
                        // would, but awards no stars or coins.
                        if (currentLevel >= highestUnlocked) {
                            highestUnlocked = currentLevel + 1;
                        }
                        saveProgress();
                        // start following level
                        startStage(currentLevel + 1);
                    } else {
                        Toast.makeText(getContext(), "Need " + gameConfig.skipLevelCostCoins + " AGS to Skip Stage!", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }

                // Start a new stroke where ink is allowed
                if (playPhase == PHASE_DRAW) {
                    // The touch is converted to world units and clamped to x 20–980 and y
                    // 220–1580, so strokes stay inside the playable area.
                    float rawWx = Math.max(20f, Math.min(980f, toWorldX(x)));
                    float rawWy = Math.max(220f, Math.min(1580f, toWorldY(y)));
                    // A stroke may only start where ink is allowed. Starting one discards the
                    // previous points.
                    if (isPointAllowedForInk(rawWx, rawWy)) {
                        isDrawingPointer = true;
                        drawPts.clear();
                        inkUsed = 0.0f;
                        drawPts.add(new float[]{rawWx, rawWy});
                        lastRawWorldX = rawWx;
                        lastRawWorldY = rawWy;
                    }
                }

            } else if (action == MotionEvent.ACTION_MOVE) {
                if (playPhase == PHASE_DRAW && isDrawingPointer) {
                    float rawWx = Math.max(20f, Math.min(980f, toWorldX(x)));
                    float rawWy = Math.max(220f, Math.min(1580f, toWorldY(y)));

                    // Segment length from the last accepted point; a move of (30, 40) is 50 units.
                    float dx = rawWx - lastRawWorldX;
                    float dy = rawWy - lastRawWorldY;
                    float seg = (float) Math.sqrt(dx * dx + dy * dy);

                    if (seg < 18.0f) return true; // Ignore micro-movements
                    if (inkUsed + seg > activeDef.inkBudget) return true; // Ink budget reached

                    // Every intermediate point of the segment must be allowed too
                    int steps = Math.max(1, (int) Math.ceil(seg / 24.0f));
                    // Points are sampled about every 24 units, so a 50-unit move checks three. One
                    // blocked sample rejects the move but does not end the stroke.
                    for (int s = 1; s <= steps; s++) {
                        float u = (float) s / steps;
                        float ix = lastRawWorldX + dx * u;
                        float iy = lastRawWorldY + dy * u;
                        if (!isPointAllowedForInk(ix, iy)) return true;
                    }

                    drawPts.add(new float[]{rawWx, rawWy});
                    inkUsed += seg;
                    lastRawWorldX = rawWx;
                    lastRawWorldY = rawWy;
                    // A tick sound plays on every third point.
                    if (drawPts.size() % 3 == 0) sound.playDrawTick(drawPts.size());
                }

            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (playPhase == PHASE_DRAW && isDrawingPointer) {
                    isDrawingPointer = false;
                    // A stroke needs at least 2 points and 35 units of ink. ACTION_CANCEL is
                    // handled like UP, so an interrupted gesture still commits or clears the
                    // stroke. Setting playPhase to PHASE_SIM ends drawing. stageStartTimeMs marks the
                    // start of the simulation, not the start of drawing.
                    if (drawPts.size() >= 2 && inkUsed >= 35f) {
                        // Turn the stroke into a rigid shield and start the simulation
                        buildRigidShieldFromDraw();
                        playPhase = PHASE_SIM;
                        stageStartTimeMs = System.currentTimeMillis();
                        sound.playShieldDrop();
                    } else {
                        // A stroke that is too short is thrown away and its ink is refunded.
                        drawPts.clear();
                        inkUsed = 0f;
                        Toast.makeText(getContext(), "Draw a longer shield to protect the pup!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return true;

        } else if (currentScreen == SCREEN_LEVELS) { // Level select
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    currentScreen = SCREEN_HOME;
                    return true;
                }
                // Prev works only above page 0, and next has no upper limit.
                if (btnPagePrev.contains(x, y) && levelPage > 0) {
                    levelPage--;
                    sound.playClick();
                    return true;
                }
                if (btnPageNext.contains(x, y)) {
                    levelPage++;
                    sound.playClick();
                    return true;
                }

                int startLock = levelPage * 20 + 1;
                // Cell i maps to stage 20·page + i + 1. A tap on a locked stage shows a toast
                // naming the highest unlocked one.
                for (int i = 0; i < 20; i++) {
                    if (levelCellRects[i].contains(x, y)) {
                        int targetStage = startLock + i;
                        if (targetStage <= highestUnlocked) {
                            sound.playClick();
                            startStage(targetStage);
                        } else {
                            Toast.makeText(getContext(), "Stage " + targetStage + " locked! Clear Stage " + highestUnlocked + " first.", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }
            }
            return true;

        } else if (currentScreen == SCREEN_SKINS) { // Skins and inks
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    currentScreen = SCREEN_HOME;
                    return true;
                }

                // Each index is checked against a skin card and an ink card. A tap on an owned
                // item equips it, and a tap on a locked item buys and equips it when affordable.
                for (int i = 0; i < 4; i++) {
                    if (skinCardRects[i].contains(x, y)) {
                        if (unlockedSkins[i]) {
                            selectedSkin = i;
                            saveProgress();
                            sound.playClick();
                        } else if (walletCoins >= skinCosts[i]) {
                            walletCoins -= skinCosts[i];
                            unlockedSkins[i] = true;
                            selectedSkin = i;
                            saveProgress();
                            sound.playVictory();
                        } else {
                            Toast.makeText(getContext(), "Need " + skinCosts[i] + " AGS!", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    if (inkCardRects[i].contains(x, y)) {
                        if (unlockedInks[i]) {
                            selectedInk = i;
                            saveProgress();
                            sound.playClick();
                        } else if (walletCoins >= inkCosts[i]) {
                            walletCoins -= inkCosts[i];
                            unlockedInks[i] = true;
                            selectedInk = i;
                            saveProgress();
                            sound.playVictory();
                        } else {
                            Toast.makeText(getContext(), "Need " + inkCosts[i] + " AGS!", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }
            }
            return true;

        } else if (currentScreen == SCREEN_SHOP) { // Shop
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    currentScreen = SCREEN_HOME;
                    return true;
                }

                if (btnShopStarter.contains(x, y)) {
                    final MonetizationManager.CoinPack starterBundle = MonetizationManager.STARTER_BUNDLE;
                    // Coins from the purchase flow are added and saved in the callback, and the
                    // purchase is then reported to retention.
                    monetization.showCoinPackDialog(getContext(), starterBundle, new MonetizationManager.PurchaseCallback() {
                        @Override
                        public void onCoinsGranted(int amount, boolean isConsumable) {
                            walletCoins += amount;
                            saveProgress();
                            sound.playCoinJingle();
                            retention.onIapPurchase(starterBundle.priceCents, starterBundle.sku);
                        }
                    });
                    return true;
                }

                if (btnShopNoAds.contains(x, y)) {
                    openNoAdsPurchase();
                    return true;
                }

                // The rewarded button does nothing once the daily cap is reached.
                if (btnShopRewarded.contains(x, y) && monetization.canWatchRewardedAd()) {
                    sound.playClick();
                    launchRewardedAd(AD_MODE_SHOP_COINS, SCREEN_SHOP,
                            "Earn +" + monetization.getRewardedAdCoins() + " AGS");
                    return true;
                }

                for (int i = 0; i < 4; i++) {
                    if (btnShopPacks[i].contains(x, y)) {
                        final MonetizationManager.CoinPack pack = MonetizationManager.COIN_PACKS[i];
                        monetization.showCoinPackDialog(getContext(), pack, new MonetizationManager.PurchaseCallback() {
                            @Override
                            public void onCoinsGranted(int amount, boolean isConsumable) {
                                walletCoins += amount;
                                saveProgress();
                                sound.playCoinJingle();
                                retention.onIapPurchase(pack.priceCents, pack.sku);
                            }
                        });
                        return true;
                    }
                }
            }
            return true;

        } else if (currentScreen == SCREEN_SETTINGS) { // Settings
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    currentScreen = SCREEN_HOME;
                    return true;
                }

                // Toggles save at once, so the setting survives a restart.
                if (btnSetSound.contains(x, y)) {
                    sound.setMuted(!sound.isMuted());
                    saveProgress();
                    sound.playClick();
                } else if (btnSetMusic.contains(x, y)) {
                    sound.setMusicMuted(!sound.isMusicMuted());
                    saveProgress();
                    sound.playClick();
                } else if (btnSetHaptics.contains(x, y)) {
                    hapticsEnabled = !hapticsEnabled;
                    saveProgress();
                    sound.playClick();
                    // A short vibration confirms haptics being turned on; vibrate does nothing
                    // when they were just turned off.
                    vibrate(25, 160);
                } else if (btnSetIntro.contains(x, y)) {
                    // Replays onboarding from step 0 by returning to the splash screen past its
                    // logo phase.
                    splashLogoPhase = false;
                    onboardingStep = 0;
                    currentScreen = SCREEN_SPLASH;
                } else if (btnSetNotif.contains(x, y)) {
                    retention.cycleNotifFrequency(highestUnlocked);
                    Toast.makeText(getContext(), retention.notifFrequencyLabel(), Toast.LENGTH_SHORT).show();
                } else if (btnSetAccount.contains(x, y)) {
                    openEmailConnectDialog();
                } else if (btnSetInvite.contains(x, y)) {
                    api.showInviteAndProfileDialog(getContext(), "paw-shield", "Paw Shield",
                            new AgsApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            // Coins from the invite result are added, 0 when the field is absent.
                            walletCoins += result.optInt("coinsAwarded", 0);
                            saveProgress();
                        }

                        @Override
                        public void onError(String message) {
                        }
                    });
                } else if (btnSetSync.contains(x, y)) {
                    syncCloudProgress(true, true);
                } else if (btnSetSignOut.contains(x, y)) {
                    api.signOut();
                    sound.playClick();
                    // Reloads rankings so the signed-out view drops the player's rank.
                    loadSpotlight(lbPeriod, false, false);
                    Toast.makeText(getContext(), "Signed out", Toast.LENGTH_SHORT).show();
                }
            }
            return true;

        } else if (currentScreen == SCREEN_INTERSTITIAL) { // Ad screen
            if (action == MotionEvent.ACTION_DOWN) {
                // The remove-ads button only counts while ads are on and it has been laid out.
                if (!monetization.areAdsRemoved() && !btnAdRemoveAds.isEmpty() && btnAdRemoveAds.contains(x, y)) {
                    openNoAdsPurchase();
                } else if (btnAdContinue.contains(x, y) && adCountdown <= 0) {
                    // The rewarded path pays according to adRewardKind and then returns to the
                    // launching screen. The sponsored path continues to the destination that
                    // navigateAfterStage stored.
                    if (adRewardedMode) {
                        // Paid once: the watch is recorded with monetization, retention and, when
                        // online, the server before the reward.
                        if (!adRewardGranted) {
                            adRewardGranted = true;
                            monetization.markRewardedAdWatched();
                            retention.onRewardedAdWatched();
                            if (api.isOnlineSession()) {
                                api.claimRewardedAd(null);
                            }
                            if (adRewardKind == AD_MODE_SHOP_COINS) { // Shop coins
                                int bonusAmt = monetization.getRewardedAdCoins();
                                walletCoins += bonusAmt;
                                saveProgress();
                                sound.playCoinJingle();
                                Toast.makeText(getContext(), "+" + bonusAmt + " AGS EARNED!", Toast.LENGTH_SHORT).show();
                            } else if (adRewardKind == AD_MODE_WIN_DOUBLE) { // Double victory reward
                                if (!victoryDoubleClaimed) {
                                    victoryDoubleClaimed = true;
                                    // The double reward pays at least 5 coins and is added to the
                                    // displayed earnings.
                                    int bonus = Math.max(5, earnedCoins);
                                    earnedCoins += bonus;
                                    walletCoins += bonus;
                                    saveProgress();
                                    sound.playVictory();
                                    Toast.makeText(getContext(), "DOUBLED! +" + bonus + " BONUS AGS!", Toast.LENGTH_SHORT).show();
                                }
                            } else if (adRewardKind == AD_MODE_FREEZE_SWARM) { // Freeze the swarm
                                freezeUsedThisRun = true;
                                freezeTimer = 2.6f;
                                retention.addQuestProgress(2, 1);
                                saveProgress();
                                sound.playShieldDrop();
                                Toast.makeText(getContext(), "AD BOOST: BEES FROZEN FOR 2.6s!", Toast.LENGTH_SHORT).show();
                            } else if (adRewardKind == AD_MODE_DAILY_2X) { // Double daily streak
                                // The daily double pays only while the reward is still unclaimed;
                                // claimDailyReward(true) decides the amount.
                                if (retention.isDailyRewardAvailable()) {
                                    int streakBonus = retention.claimDailyReward(true);
                                    if (streakBonus > 0) {
                                        walletCoins += streakBonus;
                                        saveProgress();
                                        sound.playCoinJingle();
                                        Toast.makeText(getContext(), "2X STREAK BONUS: +" + streakBonus + " AGS!", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                        // Freeze and double rewards return to the play screen, where the run or
                        // result modal is still waiting.
                        currentScreen = adRewardReturnScreen;
                    } else {
                        // The break is counted with retention before moving on.
                        retention.onInterstitialShown();
                        if (postAdScreen == SCREEN_PLAY) {
                            startStage(postAdLevel);
                        } else {
                            currentScreen = postAdScreen;
                        }
                    }
                }
            }
            return true;

        } else if (currentScreen == SCREEN_DAILY) { // Daily rewards
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    currentScreen = SCREEN_HOME;
                    return true;
                }
                // The claim buttons are zeroed when nothing is available, and availability is
                // checked again here.
                if (btnDailyClaim1x.contains(x, y) && retention.isDailyRewardAvailable()) {
                    int streakBonus = retention.claimDailyReward(false);
                    if (streakBonus > 0) {
                        walletCoins += streakBonus;
                        saveProgress();
                        sound.playCoinJingle();
                        Toast.makeText(getContext(), "STREAK DAY " + retention.getCurrentStreak() + ": +" + streakBonus + " AGS!", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                if (btnDailyClaim2x.contains(x, y) && retention.isDailyRewardAvailable()) {
                    if (!monetization.canWatchRewardedAd()) {
                        Toast.makeText(getContext(), "Daily Rewarded Ad cap reached!", Toast.LENGTH_SHORT).show();
                    } else {
                        sound.playClick();
                        launchRewardedAd(AD_MODE_DAILY_2X, SCREEN_DAILY,
                                "Double Daily Streak: +" + (retention.getDailyRewardCoins() * 2) + " AGS");
                    }
                    return true;
                }
                for (int q = 0; q < 3; q++) {
                    // A quest pays only when it is ready; a claim that returns 0 adds nothing.
                    if (btnDailyQuests[q].contains(x, y) && retention.isQuestReadyToClaim(q)) {
                        int questBonus = retention.claimQuest(q);
                        if (questBonus > 0) {
                            walletCoins += questBonus;
                            saveProgress();
                            sound.playCoinJingle();
                            Toast.makeText(getContext(), "MISSION CLEARED: +" + questBonus + " AGS!", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }
            }
            return true;
        } else if (currentScreen == SCREEN_LEADERBOARD) { // Leaderboard
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    sound.playClick();
                    currentScreen = SCREEN_HOME;
                    return true;
                }
                if (!monetization.areAdsRemoved()
                        && !btnLbAdBanner.isEmpty() && btnLbAdBanner.contains(x, y)) {
                    sound.playClick();
                    openNoAdsPurchase();
                    return true;
                }
                if (btnLbRefresh.contains(x, y)) {
                    sound.playClick();
                    long now = System.currentTimeMillis();
                    // Manual refreshes are limited to one every 15 seconds.
                    if (now - lastManualLbRefreshMs < 15_000L) {
                        Toast.makeText(getContext(), "Already up to date \u2014 try again in a few seconds", Toast.LENGTH_SHORT).show();
                    } else {
                        lastManualLbRefreshMs = now;
                        loadSpotlight(lbPeriod, true, true);
                    }
                    return true;
                }
                String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
                for (int i = 0; i < 3; i++) {
                    if (btnLbTabs[i].contains(x, y)) {
                        sound.playClick();
                        // Switching tabs does not force a fetch.
                        loadSpotlight(periods[i], false, false);
                        return true;
                    }
                }
                if (!btnLbSignIn.isEmpty() && btnLbSignIn.contains(x, y)) {
                    sound.playClick();
                    openEmailConnectDialog();
                    return true;
                }
                if (!btnLbEditMsg.isEmpty() && btnLbEditMsg.contains(x, y)) {
                    sound.playClick();
                    openEditChampionMessageDialog();
                    return true;
                }
                if (!btnLbReportMsg.isEmpty() && btnLbReportMsg.contains(x, y)) {
                    sound.playClick();
                    // The report is sent without waiting for a reply.
                    api.reportChampionMessage(lbPeriod, "player_report", null);
                    Toast.makeText(getContext(), "Champion message reported for review. Thank you!", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Ink is blocked within 22 units of a pup's edge, within 64 units of a hive's centre, and more
     * than 12 units inside a solid block. The 12-unit margin lets a stroke touch a block's
     * surface.
     */
    private boolean isPointAllowedForInk(float px, float py) {
        for (SimPup pup : simPups) {
            float dx = px - pup.x; float dy = py - pup.y;
            if (dx * dx + dy * dy < (pup.r + 22f) * (pup.r + 22f)) return false;
        }
        for (LevelEngine.HiveSpawn h : activeDef.hives) {
            float dx = px - h.x; float dy = py - h.y;
            if (dx * dx + dy * dy < 64f * 64f) return false;
        }
        for (LevelEngine.TerrainBlock block : activeDef.blocks) {
            // Block kinds 2, 3 and 7 never reject ink
            if (block.kind == LevelEngine.TERRAIN_LAVA || block.kind == LevelEngine.TERRAIN_SPIKES || 
                block.kind == LevelEngine.TERRAIN_ROPE) continue;
            if (px > block.x + 12f && px < block.x + block.w - 12f &&
                py > block.y + 12f && py < block.y + block.h - 12f) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the no-ads purchase. Its callback adjusts coins, floored at 0, so a negative amount
     * lowers the wallet. It also clears any pending interstitial and saves.
     */
    private void openNoAdsPurchase() {
        monetization.showNoAdsPurchaseDialog(getContext(), walletCoins, new MonetizationManager.PurchaseCallback() {
            @Override
            public void onCoinsGranted(int coins, boolean noAdsGranted) {
                walletCoins = Math.max(0, walletCoins + coins);
                pendingInterstitialAd = false;
                saveProgress();
                sound.playVictory();

                if (coins >= 0 && noAdsGranted) {
                    // Only paid grants are reported to retention, with a fixed price of 899 cents.
                    retention.onIapPurchase(899, MonetizationManager.SKU_NO_ADS);
                }

                // Leave the ad screen only for a non-rewarded ad. A postAdScreen of SCREEN_PLAY
                // restarts stage postAdLevel, and any other value returns home.
                if (noAdsGranted && currentScreen == SCREEN_INTERSTITIAL && !adRewardedMode) {
                    if (postAdScreen == SCREEN_PLAY) {
                        startStage(postAdLevel);
                    } else {
                        currentScreen = SCREEN_HOME;
                    }
                }
            }
        });
    }

    /**
     * Ignores any URI that is not a Google redirect. On success the cloud coins and progress are
     * merged and saved, a forced sync pushes them back, and the rankings are reloaded.
     */
    public void handleOAuthRedirect(Uri data) {
        if (!GoogleOAuthHelper.isGoogleRedirect(data)) return;

        Toast.makeText(getContext(), "Completing Google Sign-In...", Toast.LENGTH_SHORT).show();
        GoogleOAuthHelper.handleRedirectUri(data, api.getPrefs(), api, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The wallet never drops below the account's cloud coins.
                walletCoins = Math.max(walletCoins, api.getCloudCoins());
                applyCloudProgress(data);
                saveProgress();
                syncCloudProgress(true, false);
                loadSpotlight(lbPeriod, true, false);
                sound.playVictory();
                Toast.makeText(getContext(), "Connected with Google @" + api.getUsername(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(getContext(), "Google Sign-In failed: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Offers Google sign-in or a one-time code sent by email. Send OTP tries login first; on any
     * error it registers the address with its local part as the username and then asks for the
     * code.
     */
    private void openEmailConnectDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle("CONNECT AGS ACCOUNT");
        LinearLayout lay = new LinearLayout(getContext());
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.setPadding(48, 24, 48, 12);
        TextView t = new TextView(getContext());
        t.setText("Sync AGS Coins & Paw Shield stages across devices.");
        t.setTextColor(0xffcccccc);
        t.setPadding(0,0,0,18);
        lay.addView(t);

        // The array holder lets the Google button's callback dismiss the dialog that
        // builder.show() creates later.
        final AlertDialog[] dialogRef = new AlertDialog[1];
        lay.addView(GoogleOAuthHelper.buildGoogleButton(getContext(), new Runnable() {
            @Override
            public void run() {
                if (dialogRef[0] != null) dialogRef[0].dismiss();
                GoogleOAuthHelper.startSignIn(getContext(), api.getPrefs());
            }
        }));

        TextView orText = new TextView(getContext());
        orText.setText("— OR OPTION 2: EMAIL CODE —");
        orText.setTextColor(0xff888888);
        orText.setTextSize(11);
        orText.setGravity(Gravity.CENTER);
        orText.setPadding(0,22,0,10);
        lay.addView(orText);

        final EditText emailInput = new EditText(getContext());
        emailInput.setHint("pilot@email.com");
        emailInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setTextColor(0xffffffff);
        emailInput.setHintTextColor(0xff888888);
        lay.addView(emailInput);
        builder.setView(lay);

        builder.setPositiveButton("Send OTP", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                final String email = emailInput.getText().toString().trim().toLowerCase(Locale.US);
                // The address is trimmed and lower-cased, and the only check is for an @.
                if (!email.contains("@")) {
                    Toast.makeText(getContext(), "Enter valid email", Toast.LENGTH_SHORT).show();
                    return;
                }

                api.requestLoginOtp(email, new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject data) {
                        openOtpDialog(email);
                    }

                    // Unknown account: register it with the local part as username, then ask for the code
                    @Override public void onError(String msg) {
                        api.requestRegister(email, email.split("@", -1)[0], new AgsApiClient.ApiCallback() {
                            @Override public void onSuccess(JSONObject data) {
                                openOtpDialog(email);
                            }

                            @Override public void onError(String msg) {
                                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", null);
        dialogRef[0] = builder.show();
    }

    /**
     * Asks for the code and verifies it. Success merges cloud progress the same way the Google
     * sign-in path does.
     */
    private void openOtpDialog(final String email) {
        AlertDialog.Builder db = new AlertDialog.Builder(getContext());
        db.setTitle("ENTER 6-DIGIT CODE");
        final EditText otp = new EditText(getContext());
        otp.setHint("123456");
        otp.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        otp.setGravity(Gravity.CENTER);
        db.setView(otp);
        db.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                api.verifyOtpAndConnect(email, otp.getText().toString().trim(), new AgsApiClient.ApiCallback() {
                    @Override public void onSuccess(JSONObject data) {
                        walletCoins = Math.max(walletCoins, api.getCloudCoins());
                        applyCloudProgress(data);
                        saveProgress();
                        syncCloudProgress(true, false);
                        loadSpotlight(lbPeriod, true, false);
                        sound.playVictory();
                        Toast.makeText(getContext(), "Connected @" + api.getUsername(), Toast.LENGTH_LONG).show();
                    }

                    @Override public void onError(String msg) {
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        db.setNegativeButton("Cancel", null);
        db.show();
    }
}
