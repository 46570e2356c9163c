package com.zentavel.pawshield;

import android.graphics.RectF;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import java.util.List;
import org.json.JSONObject;

/**
 * A single view that routes touches for every screen. Screens: 0 splash and onboarding, 1 home, 2
 * play, 3 level select, 4 skins and inks, 5 shop, 6 settings, 7 ad, 8 daily rewards, 9
 * leaderboard.
 */
public class PawShieldView extends View implements Choreographer.FrameCallback {

    // System Handlers
    private final SoundEngine sound;
    private final GameConfig gameConfig;
    private final MonetizationManager monetization;
    private final AgsApiClient api;
    private final RetentionEngine retention;

    // Screen Layout States
    private int currentScreen;

    private boolean splashLogoPhase;
    private float splashTimer;
    private boolean onboardingDone;
    private int onboardingStep;

    /**
     * Play phases are 0 drawing, 1 simulation, 2 victory and 3 defeat.
     */
    private int playPhase;
    private boolean isPaused;

    // Core Global Setup & Persistent Stats
    private int walletCoins;
    private int currentLevel;
    private int highestUnlocked;
    private boolean hapticsEnabled;
    private int selectedSkin;
    private final boolean[] unlockedSkins;
    private final int[] skinCosts;
    private int selectedInk;
    private final boolean[] unlockedInks;
    private final int[] inkCosts;

    // Leaderboard state
    private String lbPeriod;
    private long lastManualLbRefreshMs;

    // Gameplay Level Configuration
    private LevelEngine.LevelDef activeDef;
    private boolean showBlueprintHint;
    private long stageStartTimeMs;
    private int earnedCoins;
    private boolean victoryDoubleClaimed;
    private float freezeTimer;
    private boolean freezeUsedThisRun;

    // Drawing Path mechanics
    private final List<float[]> drawPts;
    private float inkUsed;
    private boolean isDrawingPointer;
    private float lastRawWorldX;
    private float lastRawWorldY;

    // Modals & Panel status switches
    private float adCountdown;
    private boolean adRewardedMode;
    private int adRewardKind;
    private int adRewardReturnScreen;
    private boolean adRewardGranted;
    private int postAdScreen;
    private int postAdLevel;

    // User Dynamic Touch Hitboxes
    private final RectF btnHomePlay;
    private final RectF btnHomeLevels;
    private final RectF btnHomeSkins;
    private final RectF btnHomeShop;
    private final RectF btnHomeWalletPill;
    private final RectF btnHomeSettings;
    private final RectF btnHomeStagePrev;
    private final RectF btnHomeStageNext;
    private final RectF btnHomeAccount;
    private final RectF btnHomeAdNoAds;
    private final RectF btnHomeDaily;
    private final RectF btnHomeChampFlash;

    private final RectF btnOnboardGo;
    private final RectF btnOnboardSkip;

    private final RectF btnPlayBack;
    private final RectF btnPlayRetry;
    private final RectF btnPlayHint;
    private final RectF btnPlaySkip;
    private final RectF btnPlayFreeze;
    private final RectF btnPlayPause;
    private final RectF btnModalPrimary;
    private final RectF btnModalSecondary;
    private final RectF btnModalDouble;

    private final RectF btnBack;
    private final RectF btnPagePrev;
    private final RectF btnPageNext;
    private int levelPage; // Each page handles 20 levels
    private final RectF[] levelCellRects;

    private final RectF[] skinCardRects;
    private final RectF[] inkCardRects;

    private final RectF btnShopStarter;
    private final RectF btnShopNoAds;
    private final RectF[] btnShopPacks;
    private final RectF btnShopRewarded;

    private final RectF btnAdContinue;
    private final RectF btnAdRemoveAds;

    private final RectF btnSetSound;
    private final RectF btnSetMusic;
    private final RectF btnSetHaptics;
    private final RectF btnSetIntro;
    private final RectF btnSetNotif;
    private final RectF btnSetAccount;
    private final RectF btnSetSync;
    private final RectF btnSetInvite;
    private final RectF btnSetSignOut;

    private final RectF btnDailyClaim1x;
    private final RectF btnDailyClaim2x;
    private final RectF[] btnDailyQuests;
    private final RectF btnLbRefresh;
    private final RectF[] btnLbTabs;
    private final RectF btnLbSignIn;
    private final RectF btnLbEditMsg;
    private final RectF btnLbReportMsg;
    private final RectF btnLbAdBanner;

    /**
     * Touch handling for each screen: splash and onboarding, home, play, level select,
     * skins and inks, shop, ad reward, leaderboard, settings and daily rewards.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action ignores the pointer index, and getX and getY read the first pointer
        // only.
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();

        // Every branch returns true, so the view keeps receiving the MOVE and UP events of a
        // gesture that began with DOWN.
        if (currentScreen == 0) { // Splash and onboarding
            if (action == MotionEvent.ACTION_DOWN) {
                // The splash ignores taps until splashTimer passes 0.4. A player who has finished
                // onboarding goes straight home. Anyone else stays on screen 0 at onboarding step
                // 0.
                if (splashLogoPhase && splashTimer > 0.4f) {
                    // advance screen skip
                    splashLogoPhase = false;
                    onboardingStep = 0;
                    if (onboardingDone) {
                        currentScreen = 1;
                    }
                } else if (!splashLogoPhase && btnOnboardSkip.contains(x, y)) {
                    onboardingDone = true;
                    onboardingStep = 0;
                    saveProgress();
                    sound.playClick();
                    currentScreen = 1;
                } else if (!splashLogoPhase && btnOnboardGo.contains(x, y)) {
                    sound.playClick();
                    // Onboarding has steps 0, 1 and 2. Go on step 2 finishes it and saves.
                    if (onboardingStep < 2) {
                        onboardingStep++;
                    } else {
                        onboardingDone = true;
                        onboardingStep = 0;
                        saveProgress();
                        currentScreen = 1;
                    }
                }
            }
            return true;

        } else if (currentScreen == 1) { // Home
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnHomePlay.contains(x, y)) {
                    sound.playClick();
                    startStage(currentLevel);
                } else if (btnHomeStagePrev.contains(x, y)) {
                    // The current stage never drops below 1.
                    currentLevel = Math.max(1, currentLevel - 1);
                    saveProgress();
                    sound.playClick();
                } else if (btnHomeStageNext.contains(x, y)) {
                    // Next only moves within unlocked stages, so this button keeps currentLevel at
                    // or below highestUnlocked.
                    if (currentLevel < highestUnlocked) {
                        currentLevel++;
                        saveProgress();
                        sound.playClick();
                    } else {
                        Toast.makeText(getContext(), "Clear Stage " + currentLevel + " to unlock Stage " + (currentLevel + 1) + "!", Toast.LENGTH_SHORT).show();
                    }
                } else if (btnHomeChampFlash.contains(x, y)) {
                    // This always opens the daily board, replacing the last chosen period.
                    lbPeriod = "DAILY";
                    openLeaderboard();
                } else if (btnHomeLevels.contains(x, y)) {
                    sound.playClick();
                    currentScreen = 3;
                } else if (btnHomeSkins.contains(x, y)) {
                    sound.playClick();
                    currentScreen = 4;
                } else if (btnHomeShop.contains(x, y) || btnHomeWalletPill.contains(x, y)) {
                    sound.playClick();
                    currentScreen = 5;
                } else if (btnHomeSettings.contains(x, y)) {
                    sound.playClick();
                    currentScreen = 6;
                } else if (btnHomeAccount.contains(x, y)) {
                    sound.playClick();
                    if (api.isLoggedIn()) {
                        currentScreen = 6;
                    } else {
                        openEmailConnectDialog();
                    }
                } else if (btnHomeDaily.contains(x, y)) {
                    sound.playClick();
                    currentScreen = 8;
                } else if (!monetization.areAdsRemoved() && btnHomeAdNoAds.contains(x, y)) {
                    openNoAdsPurchase();
                }
            }
            return true;

        } else if (currentScreen == 2) { // Play
            // While paused, every touch is captured by the pause panel. Going home also clears
            // isPaused, so play is unpaused when next entered.
            if (isPaused) {
                if (action == MotionEvent.ACTION_DOWN) {
                    if (btnModalPrimary.contains(x, y)) {
                        isPaused = false;
                    } else if (btnModalSecondary.contains(x, y)) {
                        isPaused = false;
                        currentScreen = 1;
                    }
                }
                return true;
            }

            // Victory (2) or defeat (3) modal
            if (playPhase == 2 || playPhase == 3) {
                if (action == MotionEvent.ACTION_DOWN) {
                    // The double offer only appears on victory, at most once per victory, and only
                    // when a rewarded ad can be shown. Otherwise the tap falls through to the
                    // primary and secondary checks. The label uses the same max(5, earnedCoins) as
                    // the grant on the ad screen.
                    if (playPhase == 2 && !victoryDoubleClaimed && btnModalDouble.contains(x, y)
                            && monetization.canWatchRewardedAd()) {
                        sound.playClick();
                        // Kind 2 matches the adRewardKind 2 branch on the ad screen. In every call
                        // here the second argument equals the screen the call is made from.
                        launchRewardedAd(2, 2,
                                "Double Victory Reward: +" + Math.max(5, earnedCoins) + " AGS");
                    } else if (btnModalPrimary.contains(x, y)) {
                        sound.playClick();
                        // On victory the primary button moves to the next stage. On defeat it
                        // repeats the current stage. The secondary button replays after a victory
                        // and goes home after a defeat.
                        navigateAfterStage(2,
                                playPhase == 2 ? currentLevel + 1 : currentLevel);
                    } else if (btnModalSecondary.contains(x, y)) {
                        sound.playClick();
                        if (playPhase == 2) {
                            navigateAfterStage(2, currentLevel);
                        } else {
                            navigateAfterStage(1, currentLevel);
                        }
                    }
                }
                return true;
            }

            // Back, Retry and Pause work in both the drawing and the simulation phase, and they
            // are checked first.
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnPlayBack.contains(x, y)) {
                    sound.playClick();
                    currentScreen = 1;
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
                if (playPhase == 1 && !freezeUsedThisRun && freezeTimer <= 0) {
                    if (btnPlayFreeze.contains(x, y)) {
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
                            launchRewardedAd(3, 2, "Watch Ad to Freeze Swarm for 2.6s");
                        } else {
                            Toast.makeText(getContext(), "Need 15 AGS to Freeze Swarm!", Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                }

                // Drawing hint deduction
                if (playPhase == 0 && activeDef.hintPolyline != null) {
                    if (btnPlayHint.contains(x, y)) {
                        // When the hint is already showing, the tap is swallowed, so the coins are
                        // not charged again.
                        if (showBlueprintHint) {
                            // Prevent double charge
                            return true;
                        }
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
                if (playPhase == 0 && btnPlaySkip.contains(x, y)) {
                    if (walletCoins >= gameConfig.skipLevelCostCoins) {
                        walletCoins -= gameConfig.skipLevelCostCoins;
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
                if (playPhase == 0) {
                    // World coordinates are clamped to x 20..980 and y 220..1580, so the stroke
                    // stays inside the play area. A touch that maps to world x 1010 is stored as
                    // 980. MOVE uses the same clamp, so segment lengths are measured between
                    // clamped points.
                    float rawWx = Math.max(20f, Math.min(980f, toWorldX(x)));
                    float rawWy = Math.max(220f, Math.min(1580f, toWorldY(y)));
                    // A stroke only begins on an allowed point. A DOWN on a blocked point leaves
                    // isDrawingPointer false, so the following MOVE and UP events are ignored.
                    // Each new stroke discards any earlier points and resets the ink used.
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
                if (playPhase == 0 && isDrawingPointer) {
                    float rawWx = Math.max(20f, Math.min(980f, toWorldX(x)));
                    float rawWy = Math.max(220f, Math.min(1580f, toWorldY(y)));

                    float dx = rawWx - lastRawWorldX;
                    float dy = rawWy - lastRawWorldY;
                    float seg = (float) Math.sqrt(dx * dx + dy * dy);

                    // Points closer than 18 world units are dropped without moving the anchor. A
                    // slow drag therefore builds up distance from the last accepted point until it
                    // passes 18.
                    if (seg < 18.0f) return true; // Ignore micro-movements
                    // A segment that would exceed the budget is rejected as a whole, and the
                    // anchor stays put. Because segments under 18 are also dropped, the stroke
                    // stops growing once less than 18 units of ink remain. For example, with a
                    // budget of 500 and 490 used, no later point can be added.
                    if (inkUsed + seg > activeDef.inkBudget) return true; // Ink budget reached

                    // Every intermediate point of the segment must be allowed too
                    int steps = Math.max(1, (int) Math.ceil(seg / 24.0f));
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
                    // A tick plays on every third accepted point and is given the point count.
                    if (drawPts.size() % 3 == 0) sound.playDrawTick(drawPts.size());
                }

            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (playPhase == 0 && isDrawingPointer) {
                    isDrawingPointer = false;
                    // A stroke needs at least 2 points and 35 units of ink. ACTION_CANCEL is
                    // handled like UP, so an interrupted gesture still commits or clears the
                    // stroke. Setting playPhase to 1 ends drawing. stageStartTimeMs marks the
                    // start of the simulation, not the start of drawing.
                    if (drawPts.size() >= 2 && inkUsed >= 35f) {
                        // Turn the stroke into a rigid shield and start the simulation
                        buildRigidShieldFromDraw();
                        playPhase = 1;
                        stageStartTimeMs = System.currentTimeMillis();
                        sound.playShieldDrop();
                    } else {
                        drawPts.clear();
                        inkUsed = 0f;
                        Toast.makeText(getContext(), "Draw a longer shield to protect the pup!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            return true;

        } else if (currentScreen == 3) { // Level select
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    currentScreen = 1;
                    return true;
                }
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

                // Each page holds 20 stages. Page 0 covers stages 1 to 20, and page 2 covers 41 to
                // 60. levelCellRects needs at least 20 entries.
                int startLock = levelPage * 20 + 1;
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

        } else if (currentScreen == 4) { // Skins and inks
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    currentScreen = 1;
                    return true;
                }

                // The same index checks both the skin card and the ink card. The card, unlocked
                // and cost arrays each need at least 4 entries. Picking an owned item is free.
                // Buying deducts the cost, unlocks the item and selects it in one step.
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

        } else if (currentScreen == 5) { // Shop
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    currentScreen = 1;
                    return true;
                }

                if (btnShopStarter.contains(x, y)) {
                    // The pack is held in a final local so the callback reports the same pack it
                    // was opened for. Coins are only credited when the dialog's callback grants
                    // them.
                    final MonetizationManager.CoinPack starterBundle = MonetizationManager.STARTER_BUNDLE;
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

                if (btnShopRewarded.contains(x, y) && monetization.canWatchRewardedAd()) {
                    sound.playClick();
                    launchRewardedAd(1, 5,
                            "Earn +" + monetization.getRewardedAdCoins() + " AGS");
                    return true;
                }

                // Pack button i maps to COIN_PACKS[i], so both need at least 4 entries.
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

        } else if (currentScreen == 6) { // Settings
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    currentScreen = 1;
                    return true;
                }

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
                    vibrate(25, 160);
                } else if (btnSetIntro.contains(x, y)) {
                    // Replaying the intro skips the logo and restarts onboarding at step 0.
                    // onboardingDone stays true.
                    splashLogoPhase = false;
                    onboardingStep = 0;
                    currentScreen = 0;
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
                            // A response without coinsAwarded adds 0. Errors leave the wallet
                            // unchanged.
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
                    // After signing out, the spotlight is reloaded for the current period.
                    loadSpotlight(lbPeriod, false, false);
                    Toast.makeText(getContext(), "Signed out", Toast.LENGTH_SHORT).show();
                }
            }
            return true;

        } else if (currentScreen == 7) { // Ad screen
            if (action == MotionEvent.ACTION_DOWN) {
                if (!monetization.areAdsRemoved() && !btnAdRemoveAds.isEmpty() && btnAdRemoveAds.contains(x, y)) {
                    openNoAdsPurchase();
                } else if (btnAdContinue.contains(x, y) && adCountdown <= 0) {
                    if (adRewardedMode) {
                        // The flag is set before any grant. Once it is true, further Continue taps
                        // only return to adRewardReturnScreen and grant nothing.
                        if (!adRewardGranted) {
                            adRewardGranted = true;
                            monetization.markRewardedAdWatched();
                            retention.onRewardedAdWatched();
                            // The server claim is only made in an online session. The null
                            // callback means its result is not used.
                            if (api.isOnlineSession()) {
                                api.claimRewardedAd(null);
                            }
                            if (adRewardKind == 1) { // Shop coins
                                int bonusAmt = monetization.getRewardedAdCoins();
                                walletCoins += bonusAmt;
                                saveProgress();
                                sound.playCoinJingle();
                                Toast.makeText(getContext(), "+" + bonusAmt + " AGS EARNED!", Toast.LENGTH_SHORT).show();
                            } else if (adRewardKind == 2) { // Double victory reward
                                if (!victoryDoubleClaimed) {
                                    victoryDoubleClaimed = true;
                                    // The bonus is the earned coins, but at least 5. With
                                    // earnedCoins 8, the bonus is 8, so earnedCoins becomes 16 and
                                    // the wallet gains 8. With earnedCoins 2, the bonus is 5 and
                                    // earnedCoins becomes 7.
                                    int bonus = Math.max(5, earnedCoins);
                                    earnedCoins += bonus;
                                    walletCoins += bonus;
                                    saveProgress();
                                    sound.playVictory();
                                    Toast.makeText(getContext(), "DOUBLED! +" + bonus + " BONUS AGS!", Toast.LENGTH_SHORT).show();
                                }
                            } else if (adRewardKind == 3) { // Freeze the swarm
                                // This sets the same state and quest progress as the paid freeze,
                                // but at no cost.
                                freezeUsedThisRun = true;
                                freezeTimer = 2.6f;
                                retention.addQuestProgress(2, 1);
                                saveProgress();
                                sound.playShieldDrop();
                                Toast.makeText(getContext(), "AD BOOST: BEES FROZEN FOR 2.6s!", Toast.LENGTH_SHORT).show();
                            } else if (adRewardKind == 4) { // Double daily streak
                                // Availability is checked again when the ad finishes. A bonus of 0
                                // or less grants nothing.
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
                        // The view returns to the screen given when the ad was launched, whether
                        // or not a reward was granted this time.
                        currentScreen = adRewardReturnScreen;
                    } else {
                        retention.onInterstitialShown();
                        // A post-ad return to play goes through startStage, so the stage is set up
                        // rather than merely shown.
                        if (postAdScreen == 2) {
                            startStage(postAdLevel);
                        } else {
                            currentScreen = postAdScreen;
                        }
                    }
                }
            }
            return true;

        } else if (currentScreen == 8) { // Daily rewards
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    currentScreen = 1;
                    return true;
                }
                // The toast reads the streak after the claim, so it shows the new streak day.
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
                        // The label shows twice the daily coins. The amount actually granted comes
                        // from claimDailyReward(true) when the ad completes.
                        launchRewardedAd(4, 8,
                                "Double Daily Streak: +" + (retention.getDailyRewardCoins() * 2) + " AGS");
                    }
                    return true;
                }
                // Quest buttons 0 to 2 map to quest indexes 0 to 2. A quest that is not ready to
                // claim ignores the tap, which then falls through.
                for (int q = 0; q < 3; q++) {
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
        } else if (currentScreen == 9) { // Leaderboard
            if (action == MotionEvent.ACTION_DOWN) {
                if (btnBack.contains(x, y)) {
                    sound.playClick();
                    currentScreen = 1;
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
                    // Manual refresh is limited to once per 15 seconds. A tap within 15000 ms only
                    // shows a toast and leaves the timestamp unchanged, so the window counts from
                    // the last refresh that ran. Switching tabs is not limited.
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
                    // The report uses the stored lbPeriod. With a null callback the toast appears
                    // whatever the outcome.
                    api.reportChampionMessage(lbPeriod, "player_report", null);
                    Toast.makeText(getContext(), "Champion message reported for review. Thank you!", Toast.LENGTH_SHORT).show();
                    return true;
                }
            }
            return true;
        }
        return true;
    }
}
