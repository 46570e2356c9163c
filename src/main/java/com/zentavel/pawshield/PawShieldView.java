package com.zentavel.pawshield;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.Choreographer;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import org.json.JSONObject;

/**
 * One custom View holds all screens and game state, and it gets per-frame callbacks through
 * Choreographer.
 */
public class PawShieldView extends View implements Choreographer.FrameCallback {

    // Drawn ink stroke simulated as a single rigid body (points stored relative to its centre of mass).
    private static class InkRigidBody {
        float cmX, cmY;
        float invInertia, invMass;
        float[] localX, localY;
        float omega, theta;
        float vx, vy;
        boolean active = false;
        int count = 0;
        float radius = 14f;
    }

    private static class RankRow {
        boolean isBot;
        boolean isCurrentUser;
        int rank;
        int score;
        String username;
    }

    private static class SimPup {
        float r;
        float vx, vy;
        float x, y;
        float rot = 0f;
        boolean stung = false;
        float scared = 0f;
    }

    private static class SimBee {
        boolean active;
        float r;
        float spawnDelay;
        float vx, vy;
        float wobblePhase;
        float x, y;
        float hitCooldown = 0f;
        boolean heavy = false;
        float swarmHoldTimer = 0f;
        boolean lifting = false;
    }

    private static class Particle {
        int color;
        float life, maxLife;
        float size;
        float vx, vy;
        float x, y;
    }

    private static final int SCREEN_SPLASH=0, SCREEN_HOME=1, SCREEN_PLAY=2, SCREEN_LEVELS=3, SCREEN_SKINS=4;
    private static final int SCREEN_SHOP=5, SCREEN_SETTINGS=6, SCREEN_INTERSTITIAL=7;
    private static final int SCREEN_DAILY=8, SCREEN_LEADERBOARD=9;

    private static final int AD_MODE_INTERSTITIAL=0, AD_MODE_SHOP_COINS=1, AD_MODE_WIN_DOUBLE=2;
    private static final int AD_MODE_FREEZE_SWARM=3, AD_MODE_DAILY_2X=4;

    private static final int PHASE_DRAW=0, PHASE_SIM=1, PHASE_WIN=2, PHASE_FAIL=3;
    private String playerId;

    private int currentScreen = SCREEN_SPLASH;
    private boolean splashLogoPhase = true; 
    private float splashTimer = 0f;
    private boolean onboardingDone = false;
    private int onboardingStep = 0;
    private int playPhase = 0; 
    private boolean isPaused = false;

    private boolean running = false;
    private long lastFrameNanos = 0;
    private float totalTime = 0f;
    private long stageStartTimeMs = 0L;

    private float worldScale=1f, worldOffX=0f, worldOffY=0f;
    private final Random rng = new Random();
    private boolean hapticsEnabled = true;

    private int walletCoins=80, currentLevel=1, highestUnlocked=1, totalStars=0, bestLeaderboardScore=0;
    private int levelPage=0; 

    private boolean lbLoading = false;
    private String lbPeriod = "DAILY"; 
    private final List<RankRow> lbTop10 = new ArrayList<>();
    private int lbMyRank=0, lbMyScore=0, lbPointsToTop10=100, lbTotalPlayers=10;
    private boolean lbMyInTop10=false;
    private String lbChampName="Amina_K";
    private int lbChampScore=4800;
    private String lbChampMsg="Save every pup to claim the Crown today!";
    private boolean lbChampCanEdit=false;
    private boolean lbChampIsBot=true;
    private boolean lbFromServer=false;
    private long lastManualLbRefreshMs = 0;
    private String potdName="Amina_K";
    private int potdScore=4800;
    private String potdMsg="Save every pup to claim the Crown today!";

    private int selectedSkin = 0;
    /**
     * The skin arrays are parallel and indexed by selectedSkin. They must all keep length 4 to
     * match the fixed loops over 4.
     */
    private final boolean[] unlockedSkins = {true, false, false, false};
    private final int[] skinCosts = {0, 180, 320, 450};
    private final String[] skinNames = {"SUNNY SHIBA", "CYBER HUSKY", "GOLDEN LION", "EMERALD PUP"};
    private final String[] skinDescs = {"Classic Mascot · Golden Smile", "Neon Blue Collar & Holo Tint", "Royal Golden Aura", "Emerald Agility Variant"};
    private final int[] skinTintColors = {0, Color.rgb(56, 189, 248), Color.rgb(250, 204, 21), Color.rgb(52, 211, 153)};

    private int selectedInk = 0;
    /**
     * The ink arrays are parallel and indexed by selectedInk. They must all keep length 4 to match
     * the fixed loops and the 4-bit unlock masks.
     */
    private final boolean[] unlockedInks = {true, false, false, false};
    private final int[] inkCosts = {0, 140, 220, 300};
    private final String[] inkNames = {"CLASSIC GRAPHITE", "HONEYCOMB INK", "TITANIUM STEEL", "PLASMA COBALT"};
    private final String[] inkDescs = {"Standard Balanced Barrier", "+15% Friction on Ledges", "+45% Mass vs Heavy Swarms", "+60% Stability & Glow"};
    private final int[] inkColors = {Color.rgb(24, 24, 27), Color.rgb(217, 119, 6), Color.rgb(71, 85, 105), Color.rgb(37, 99, 235)};
    private final float[] inkMassMult = {1.0f, 1.15f, 1.55f, 1.75f};

    private boolean bitmapsReady = false;
    private boolean showBlueprintHint = false;
    private String failReason = "STUNG BY ANGRY BEES!";
    private float countdown = 7f; 
    private int lastWholeSecond = -1;
    private int earnedStars = 0, earnedCoins = 0, perfectInkBonus = 0;
    private boolean victoryDoubleClaimed=false, freezeUsedThisRun=false;

    private float freezeTimer = 0f;
    private float screenShake=0f;
    private float hintPulseTimer = 0f;

    private final List<float[]> drawPts = new ArrayList<>();
    private float inkUsed=0f;
    private boolean isDrawingPointer=false;
    private float lastRawWorldX = 0f, lastRawWorldY = 0f;

    private final InkRigidBody shieldBody = new InkRigidBody();
    private LevelEngine.LevelDef activeDef;

    private final List<SimPup> simPups = new ArrayList<>();
    private int activeSwarmLifters = 0;
    private float swarmClusterX = 500f, swarmClusterY = 900f, swarmLiftBannerTimer = 0f;
    private final List<SimBee> simBees = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();

    private float adCountdown=3.5f;
    private boolean adRewardedMode=false, adRewardGranted=false;
    private int adRewardKind=AD_MODE_INTERSTITIAL;
    private int adRewardReturnScreen=SCREEN_HOME;
    private String adRewardSubtitle="";
    private boolean pendingInterstitialAd=false;
    private int postAdScreen=SCREEN_HOME;
    private int postAdLevel=1;

    private final RectF btnHomePlay=new RectF(), btnHomeLevels=new RectF(), btnHomeSkins=new RectF(), btnHomeShop=new RectF(), btnHomeWalletPill=new RectF(), btnHomeSettings=new RectF();
    private final RectF btnHomeStagePrev=new RectF(), btnHomeStageNext=new RectF(), btnHomeAccount=new RectF(), btnHomeAdNoAds=new RectF(), btnHomeDaily=new RectF(), btnHomeChampFlash=new RectF();
    private final RectF btnOnboardGo=new RectF(), btnOnboardSkip=new RectF();
    private final RectF btnPlayBack=new RectF(), btnPlayRetry=new RectF(), btnPlayHint=new RectF(), btnPlaySkip=new RectF(), btnPlayFreeze=new RectF(), btnPlayPause=new RectF();
    private final RectF btnModalPrimary=new RectF(), btnModalSecondary=new RectF(), btnModalDouble=new RectF(), btnBack=new RectF(), btnPagePrev=new RectF(), btnPageNext=new RectF();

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

    private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG), bmpPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG), textPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path strokePath=new Path();
    private Bitmap bmpBee, bmpBrandLogo, bmpGameLogo, bmpHive, bmpPupHappy, bmpPupStung;
    private final SharedPreferences prefs;
    private final Vibrator vibrator;
    private final SoundEngine sound;
    private final AgsApiClient api;
    private final RetentionEngine retention;
    private final GameConfig gameConfig;
    private final MonetizationManager monetization;

    public PawShieldView(Context context) {
        super(context);
        // Hit-test rectangles are allocated once here and refilled during layout, so drawing never
        // allocates them.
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
        // Must run last, because it uses prefs, sound and api and may start a cloud sync.
        loadProgress();
    }

    private void initBitmaps(){
    // The flag is set before decoding, so later calls return at once and the bitmaps are decoded
    // only once.
    if(bitmapsReady)return;
    bitmapsReady=true;
    bmpBrandLogo=BitmapFactory.decodeResource(getResources(),R.drawable.ags_brand_logo);
    bmpGameLogo=BitmapFactory.decodeResource(getResources(),R.drawable.paw_shield_logo);
    bmpPupHappy=BitmapFactory.decodeResource(getResources(),R.drawable.pup_happy);
    bmpPupStung=BitmapFactory.decodeResource(getResources(),R.drawable.pup_stung);
    bmpBee=BitmapFactory.decodeResource(getResources(),R.drawable.bee);
    bmpHive=BitmapFactory.decodeResource(getResources(),R.drawable.hive);
}

    private void loadProgress(){
    playerId=prefs.getString("player_id",null);
    if(playerId==null){
        // A first launch creates "PAW-" plus the first 6 hex characters of a random UUID in upper
        // case, 10 characters in all. It is stored at once, so later loads reuse it.
        playerId="PAW-"+UUID.randomUUID().toString().substring(0,6).
        toUpperCase(Locale.US);
        prefs.edit().putString("player_id",playerId).apply();
    }
    // A first load gives 100 coins, replacing the field's initial 80.
    walletCoins=prefs.getInt("wallet_coins",100);
    // A stored level below 1 is raised to 1.
    currentLevel=Math.max(1,prefs.getInt("current_level",1));
    // Keeps highestUnlocked at least as high as currentLevel, even if the stored values disagree.
    highestUnlocked=Math.max(currentLevel,prefs.getInt("highest_unlocked",1));
    onboardingDone=prefs.getBoolean("onboarding_done",false);
    sound.setMuted(prefs.getBoolean("sound_muted",false));
    sound.setMusicMuted(prefs.getBoolean("music_muted",false));
    hapticsEnabled=prefs.getBoolean("haptics_enabled",true);
    selectedSkin=prefs.getInt("selected_skin",0);
    selectedInk=prefs.getInt("selected_ink",0);
    for(int i=0;i<4;i++){
        // Index 0 of each set defaults to unlocked, and the others default to locked.
        unlockedSkins[i]=prefs.getBoolean("skin_unl_"+i,i==0);
        unlockedInks[i]=prefs.getBoolean("ink_unl_"+i,i==0);
    }
    recalcTotalStars();
    // The best score is never below 100 points per star. For example, 12 stars give at least 1200.
    bestLeaderboardScore=Math.max(prefs.getInt("best_lb_score",0),totalStars*100);
    // An automatic cloud sync happens only when the session is online and auto-sync on launch is
    // allowed.
    if(api.isOnlineSession()&&api.shouldAutoSyncOnLaunch()){
        syncCloudProgress(false,false);
    }
    loadSpotlight("DAILY",false,false);
}


    private int getLeaderboardScore(){
    // The same floor as at load, so the score sent or shown keeps up with stars earned since the
    // last save.
    return Math.max(bestLeaderboardScore,totalStars*100);
}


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
        for(int i=0;i<4;i++){
            if(unlockedSkins[i])skinsMask|=(1<<i);
            if(unlockedInks[i])inksMask|=(1<<i);
        }
        local.put("unlockedSkinsMask",skinsMask);
        local.put("unlockedInksMask",inksMask);
        // With no monetization object, no-ads is reported as false.
        boolean noAds=monetization!=null&&monetization.areAdsRemoved();
        local.put("adsRemoved",noAds);
        local.put("noAdsForever",noAds);
        JSONObject stageStars=new JSONObject();
        // Stars are collected for levels 1 through highestUnlocked. Levels with 0 stars are left
        // out of the snapshot.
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
    if(cloud==null)return;
    JSONObject saveData=cloud.optJSONObject("saveData");
    // Defaults to the current wallet, so a missing gameCoins can never lower it.
    int cloudCoins=cloud.optInt("gameCoins",walletCoins);

    boolean cloudNoAds=cloud.optBoolean("noAdsForever",false)||cloud.optBoolean("adsRemoved",false);
    boolean saveNoAds=saveData!=null&&(saveData.optBoolean("adsRemoved",false)||saveData.optBoolean("noAdsForever",false));
    // No-ads can be granted from either the top level or saveData. Nothing here ever revokes it.
    if((cloudNoAds||saveNoAds)&&monetization!=null)monetization.unlockNoAds();

    if(saveData!=null){
        highestUnlocked=Math.max(highestUnlocked,saveData.optInt("unlockedStage",highestUnlocked));
        // highestUnlocked must be raised before this line, so that a cloud currentLevel up to the
        // new ceiling is kept. The result is clamped to the range 1..highestUnlocked. For example,
        // local highest 3 with cloud unlockedStage 7 and currentLevel 5 gives 7 and 5, while a
        // cloud currentLevel of 0 gives 1.
        currentLevel=Math.max(1,Math.min(highestUnlocked,saveData.optInt("currentLevel",currentLevel)));
        bestLeaderboardScore=Math.max(bestLeaderboardScore,saveData.optInt("highScore",bestLeaderboardScore));
        int cloudSaveCoins=saveData.optInt("localCoins",cloudCoins);
        // Coins take the largest of the local wallet, top-level gameCoins and saveData localCoins.
        // For example, 120, 90 and 150 give 150. Missing keys fall back to walletCoins, so absent
        // data leaves the wallet unchanged.
        walletCoins=Math.max(walletCoins,Math.max(cloudCoins,cloudSaveCoins));

        // Masks can only add unlocks, never remove them. A missing mask counts as 1, so only index
        // 0 is unlocked. Bits above 3 are ignored.
        int skinsMask=saveData.optInt("unlockedSkinsMask",1);
        int inksMask=saveData.optInt("unlockedInksMask",1);
        for(int i=0;i<4;i++){
            int bit=(1<<i);
            if((skinsMask&bit)!=0)unlockedSkins[i]=true;
            if((inksMask&bit)!=0)unlockedInks[i]=true;
        }
        int cloudSkin=saveData.optInt("selectedSkin",selectedSkin);
        // The cloud selection is used only if it is in the range 0..3 and unlocked after the
        // merge. Otherwise the local choice stays.
        if(cloudSkin>=0&&cloudSkin<4&&unlockedSkins[cloudSkin])selectedSkin=cloudSkin;
        int cloudInk=saveData.optInt("selectedInk",selectedInk);
        if(cloudInk>=0&&cloudInk<4&&unlockedInks[cloudInk])selectedInk=cloudInk;

        JSONObject stageStars=saveData.optJSONObject("stageStars");
        if(stageStars!=null){
            SharedPreferences.Editor ed=prefs.edit();
            Iterator<String> it=stageStars.keys();
            while(it.hasNext()){
                String k=it.next();
                int stars=stageStars.optInt(k,0);
                int local=prefs.getInt("stars_lvl_"+k,0);
                // Stars are written only when the cloud has more for that level. Cloud keys go
                // into the pref key as they come.
                if(stars>local)ed.putInt("stars_lvl_"+k,stars);
            }
            ed.apply();
            // This runs after apply(), whose in-memory update is immediate, so the new star counts
            // are included in the total.
            recalcTotalStars();
        }
    }else{
        // Without saveData, only coins are merged. Stages, unlocks and stars stay local.
        walletCoins=Math.max(walletCoins,cloudCoins);
    }
    // Persists the merged state, so a later load starts from the raised values.
    saveProgressInternal(false);

}


}
