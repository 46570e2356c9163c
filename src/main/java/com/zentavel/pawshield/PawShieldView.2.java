package com.zentavel.pawshield;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Choreographer;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class PawShieldView extends View implements Choreographer.FrameCallback {

    private final SharedPreferences prefs;
    private final SoundEngine sound;
    private final AgsApiClient api;
    private final Vibrator vibrator;
    private final RetentionEngine retention;
    private final Random rng;

    private int currentScreen;
    private boolean onboardingDone;
    private boolean running;
    private boolean isPaused;
    private long lastFrameNanos;
    private long stageStartTimeMs;
    private boolean hapticsEnabled;

    // Persistence
    private int walletCoins;
    private int currentLevel;
    private int highestUnlocked;
    private int totalStars;
    private int bestLeaderboardScore;

    // Leaderboard data
    private boolean lbLoading;
    private String lbPeriod;
    private final List<RankRow> lbTop10;
    private int lbMyRank;
    private int lbMyScore;
    private boolean lbMyInTop10;
    private int lbPointsToTop10;
    private int lbTotalPlayers;
    private String lbChampName, lbChampMsg;
    private int lbChampScore;
    private boolean lbChampCanEdit, lbChampIsBot;
    private boolean lbFromServer;

    // Champion of the Day
    private String potdName, potdMsg;
    private int potdScore;

    // Skins and inks
    private int selectedSkin;
    private final boolean[] unlockedSkins;
    private int selectedInk;
    private final boolean[] unlockedInks;

    // Stage simulation current fields
    private LevelEngine.LevelDef activeDef;
    private int playPhase; // 0: ready, 1: playing
    private boolean showBlueprintHint;
    private float countdown;
    private int lastWholeSecond;
    private int perfectInkBonus;
    private boolean victoryDoubleClaimed;
    private float freezeTimer;
    private boolean freezeUsedThisRun;
    private float screenShake;

    // Drawing state
    private final List<float[]> drawPts;
    private float inkUsed;
    private boolean isDrawingPointer;

    private static class RankRow {
        boolean isBot;
        boolean isCurrentUser;
        int rank;
        int score;
        String username;
    }

    private static class SimPup {
        float x, y, r, vx, vy, rot = 0f;
        boolean stung = false;
        float scared = 0f;
    }

    private static class SimBee {
        float x, y, r, vx, vy;
        float hitCooldown = 0f;
        boolean heavy = false;
        float swarmHoldTimer = 0f;
        boolean lifting = false;
        float spawnDelay = 0f;
        boolean active = false;
        float wobblePhase = 0f;
    }

    private final InkRigidBody shieldBody;
    private final List<SimPup> simPups;
    private int activeSwarmLifters;
    private float swarmLiftBannerTimer;
    private final List<SimBee> simBees;
    private final List<Particle> particles;

    // Rewarded Ad state
    private boolean adRewardedMode;
    private int adRewardReturnScreen;

    // ══════════════════════════════════════════════════════════════
    //   AGS LIVE CLOUD SYNC
    // ══════════════════════════════════════════════════════════════

    public void syncCloudProgress(boolean force, boolean showFeedback) {
        if (!api.isOnlineSession()) {
            if (showFeedback) Toast.makeText(getContext(), "Connect online to sync cloud save", Toast.LENGTH_SHORT).show();
            return;
        }
        // A non-forced sync runs only when the client's launch or stop policy allows it.
        if (!force && !api.shouldAutoSyncOnLaunch() && !api.shouldFlushOnStop()) return;

        JSONObject payload = buildProgressSnapshot();
        // The snapshot is queued as pending before the request, so it survives a failed sync.
        api.savePendingSnapshot(payload, false);
        api.syncGameProgress("paw-shield", payload, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The server response is applied before the toast, so the toast shows the merged
                // coins and stage.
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

    private void openLeaderboard() {
        sound.playClick();
        currentScreen = 9;
        loadSpotlight(lbPeriod, false, false);
    }

    private void loadSpotlight(String period, boolean force, boolean showFeedback) {
        lbPeriod = period;
        
        // Show the cached spotlight or a local simulated one right away
        JSONObject cached = api.getCachedSpotlight(period);
        if (cached != null) {
            applySpotlightJson(cached, period);
        } else {
            buildLocalSimulatedSpotlight(period);
        }

        if (!force && !api.shouldAutoRefreshSpotlight(period)) return;

        lbLoading = true;
        api.fetchChampionSpotlight(period, getLeaderboardScore(), force, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject spotlight) {
                lbLoading = false;
                // A DAILY result is applied even after the user has switched tabs, so the Champion
                // of the Day fields stay fresh. applySpotlightJson stops after those fields when
                // the period is no longer the one shown.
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
                // On failure, rows already shown from cache or an earlier fetch are kept. The
                // simulated table is built only when nothing is shown at all.
                if (lbTop10.isEmpty()) {
                    buildLocalSimulatedSpotlight(period);
                }
                if (showFeedback) Toast.makeText(getContext(), "Offline preview shown (server unreachable)", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void applySpotlightJson(JSONObject s, String period) {
        if (s == null) return;
        org.json.JSONObject champ = s.optJSONObject("champion");
        org.json.JSONObject champs = s.optJSONObject("champions");
        // The Champion of the Day comes from "champions.daily" when present. Otherwise the
        // top-level champion is used, but only for a DAILY response.
        if (champs != null) {
            org.json.JSONObject day = champs.optJSONObject("daily");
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

        if (!period.equals(lbPeriod)) return;
        
        lbFromServer = true;
        boolean isOnline = api.isOnlineSession();
        
        if (champ != null) {
            lbChampName = champ.optString("username", "Amina_K");
            lbChampScore = champ.optInt("score", 4800);
            lbChampMsg = champ.optString("message", "Save every pup to claim the Crown today!");
            // Edit rights and the current-user mark are honoured only in an online session,
            // whatever the server sends.
            lbChampCanEdit = isOnline && champ.optBoolean("canEdit", false);
            lbChampIsBot = champ.optBoolean("isBot", false);
        }

        lbTop10.clear();
        org.json.JSONArray list = s.optJSONArray("top10");
        if (list != null) {
            for (int i = 0; i < Math.min(10, list.length()); i++) {
                org.json.JSONObject obj = list.optJSONObject(i);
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
        // An empty or missing top10 falls back to the simulated table, which also resets
        // lbFromServer to false.
        if (lbTop10.isEmpty()) {
            buildLocalSimulatedSpotlight(period);
            return;
        }

        // The player count is never less than the number of rows received.
        lbTotalPlayers = Math.max(lbTop10.size(), s.optInt("totalPlayers", lbTop10.size()));

        if (isOnline) {
            org.json.JSONObject my = s.optJSONObject("myRank");
            if (my != null) {
                lbMyRank = my.optInt("rank", lbTotalPlayers + 1);
                lbMyScore = my.optInt("score", getLeaderboardScore());
                lbMyInTop10 = my.optBoolean("inTop10", lbMyRank <= 10);
                lbPointsToTop10 = my.optInt("pointsToTop10", 0);
            } else {
                computeLocalMyRank();
            }
        } else {
            lbMyRank = 0;
            lbMyScore = 0;
            lbMyInTop10 = false;
            lbPointsToTop10 = 0;
            lbChampCanEdit = false;
        }
    }

    /** Simulated daily/monthly/all-time ranking tables */
    private void buildLocalSimulatedSpotlight(String period) {
        String[] names = {"Amina_K", "Kofi_Blaze", "Yasmine99", "Mateo_Pro", "Sora_Zen", "Nadia_Star", "Darius_X", "Chloe_M", "Tarek_88", "Lina_Pop"};
        int[] baseScores;

        if ("DAILY".equals(period)) {
            baseScores = new int[] {4800, 4400, 4100, 3800, 3600, 3400, 3200, 2900, 2600, 2300};
        } else if ("MONTHLY".equals(period)) {
            baseScores = new int[] {9600, 8800, 8100, 7400, 6900, 6300, 5800, 5200, 4600, 4100};
        } else {
            baseScores = new int[] {18500, 16900, 15200, 13800, 12400, 11200, 9900, 8700, 7600, 6500};
        }

        // The bot names rotate once per local day and per period. The same day and period always
        // give the same order.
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

        if (onlineSession && stableScore > 0) {
            RankRow me = new RankRow();
            me.username = meName;
            me.score = stableScore;
            me.isBot = false;
            me.isCurrentUser = true;
            
            // The player goes in before the first row whose score they match or beat, so a tie
            // ranks above the bot. With 4000 on DAILY, they are inserted at index 3 (ahead of
            // 3800) and ranked 4th.
            int insertIdx = rows.size();
            for (int i = 0; i < rows.size(); i++) {
                if (stableScore >= rows.get(i).score) {
                    insertIdx = i;
                    break;
                }
            }
            rows.add(insertIdx, me);
        }

        lbFromServer = false;
        lbTop10.clear();
        // At most 10 rows are kept. When the player is inserted, the last bot drops off and
        // lbTotalPlayers becomes 11.
        for (int i = 0; i < Math.min(10, rows.size()); i++) {
            rows.get(i).rank = i + 1;
            lbTop10.add(rows.get(i));
        }
        lbTotalPlayers = Math.max(10, rows.size());

        RankRow champ = lbTop10.get(0);
        lbChampName = champ.username;
        lbChampScore = champ.score;
        String storedMsg = prefs.getString("local_champ_msg_" + period, "");
        lbChampCanEdit = onlineSession && champ.isCurrentUser;
        lbChampIsBot = champ.isBot;
        // A stored slogan is shown only when the online player holds #1 for this period. Bots get
        // the default line.
        lbChampMsg = (onlineSession && champ.isCurrentUser && !storedMsg.isEmpty())
                ? storedMsg
                : (onlineSession && champ.isCurrentUser ? "Reigning #1 Champion! Tap Edit to set your quote!" : "Save every pup to claim the Crown today!");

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

    private void computeLocalMyRank() {
        int stableScore = getLeaderboardScore();
        lbMyScore = stableScore;
        lbMyInTop10 = false;
        
        // 2300 matches the lowest DAILY base score and is used only when the table is empty.
        int tenthScore = lbTop10.isEmpty() ? 2300 : lbTop10.get(lbTop10.size() - 1).score;
        
        for (int i = 0; i < lbTop10.size(); i++) {
            if (lbTop10.get(i).isCurrentUser) {
                lbMyRank = lbTop10.get(i).rank;
                lbMyInTop10 = true;
                lbPointsToTop10 = 0;
                return;
            }
        }

        // Rank counts only rows scoring strictly higher, so a tie shares the better rank.
        int rank = 0;
        for (RankRow r : lbTop10) {
            if (r.score > stableScore) rank++;
        }
        if (rank < 10 && stableScore > 0) {
            lbMyRank = rank + 1;
            lbMyInTop10 = true;
            lbPointsToTop10 = 0;
        } else {
            // Outside the top 10, the rank is estimated at one place per 120 points behind 10th.
            // Example: tenth 2300, score 1100 gives pts 1200, rank 21 and 1201 points needed. The
            // rank never goes below 11, and the points needed never go below 1.
            int pts = tenthScore - stableScore;
            lbMyRank = Math.max(11, pts / 120 + 11);
            lbPointsToTop10 = Math.max(1, pts + 1);
            lbTotalPlayers = Math.max(lbTotalPlayers, lbMyRank);
        }
    }

    private void openEditChampionMessageDialog() {
        Context ctx = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);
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
        // A bot champion's line is not offered as editable text, so the field starts empty.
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
                // Length is checked after trimming, so whitespace-only input counts as empty.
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

                // The slogan is stored locally per period before any network call.
                // buildLocalSimulatedSpotlight reads it back under the same key.
                prefs.edit().putString("local_champ_msg_" + lbPeriod, msg).apply();
                lbChampMsg = msg;
                if ("DAILY".equals(lbPeriod)) potdMsg = msg;

                if (api.isOnlineSession()) {
                    api.updateChampionMessage(lbPeriod, msg, new AgsApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            sound.playVictory();
                            Toast.makeText(ctx, "Champion message published live!", Toast.LENGTH_SHORT).show();
                            // A forced reload lets the published text come back from the server.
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
        if (s == null) return "";
        // The result is at most max characters including the ellipsis. For example,
        // truncate("Kofi_Blaze", 6) gives "Kofi_…". When max is 1 or less, one character is still
        // kept, giving two.
        return s.length() <= max ? s : s.substring(0, Math.max(1, max - 1)) + "…";
    }

    private void recalcTotalStars() {
        int sum = 0;
        // Only levels 1..highestUnlocked are summed, so stars stored for higher levels are not
        // counted.
        for (int k = 1; k <= highestUnlocked; k++) {
            sum += prefs.getInt("stars_lvl_" + k, 0);
        }
        totalStars = sum;
    }

    private void saveProgress() {
        saveProgressInternal(true);
    }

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
        // unlockedSkins and unlockedInks must each hold at least 4 entries.
        for (int i = 0; i < 4; i++) {
            editor.putBoolean("skin_unl_" + i, unlockedSkins[i]);
            editor.putBoolean("ink_unl_" + i, unlockedInks[i]);
        }
        editor.apply();
        // With api null, only local prefs are written and no cloud snapshot is queued.
        if (api != null) {
            api.savePendingSnapshot(buildProgressSnapshot(), flushToCloud);
        }
    }

    public void onAppSessionStarted(boolean freshLaunch) {
        retention.onSessionStarted(highestUnlocked, freshLaunch);
    }

    public void onAppSessionEnded() {
        retention.onSessionEnded(highestUnlocked);
    }

    public void resume() {
        sound.startMusic();
        sound.setMusicPaused(false);
        // The running flag keeps the frame callback from being posted twice. Resetting
        // lastFrameNanos keeps paused time out of the first frame's delta.
        if (!running) {
            running = true;
            lastFrameNanos = System.nanoTime();
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    public void pause() {
        sound.setMusicPaused(true);
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        // Only a stage in active play is marked paused. The ready phase and other screens are left
        // as they are.
        if (currentScreen == 2 && playPhase == 1) {
            isPaused = true;
        }
        saveProgress();
        // The local save always happens. The cloud push happens only when the stop-flush policy
        // allows it.
        if (api != null && api.shouldFlushOnStop()) {
            syncCloudProgress(false, false);
        }
    }

    public void stopAudio() {
        sound.stopMusic();
    }

    public boolean handleBackPressed() {
        if (currentScreen == 2) {
            if (playPhase == 1) {
                // During play, back toggles pause instead of leaving the stage.
                isPaused = !isPaused;
            } else {
                currentScreen = 1;
                saveProgress();
            }
            return true;
        }
        if (currentScreen == 7) {
            // Back is always consumed on screen 7. It returns to the saved screen only in
            // rewarded-ad mode.
            if (adRewardedMode) {
                currentScreen = adRewardReturnScreen;
            }
            return true;
        }
        if (currentScreen == 3 || currentScreen == 4 || currentScreen == 5 ||
            currentScreen == 6 || currentScreen == 8 || currentScreen == 9) {
            currentScreen = 1;
            saveProgress();
            return true;
        }
        // Returning false leaves the back press to the caller.
        return false;
    }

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

    private void startStage(int levelNum) {
        // Level numbers below 1 are clamped to 1.
        currentLevel = Math.max(1, levelNum);
        activeDef = LevelEngine.getLevel(currentLevel);
        playPhase = 0;
        isPaused = false;
        drawPts.clear();
        inkUsed = 0f;
        isDrawingPointer = false;
        shieldBody.active = false;
        // The blueprint hint shows only on levels 1 and 2.
        showBlueprintHint = currentLevel <= 2;
        countdown = activeDef.surviveSeconds;
        // With 12.4 seconds left, this starts at 13, so the first whole-second change is seen.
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
                // Bees start within ±16 of the hive x and 18 below its y.
                b.x = h.x + (rng.nextFloat() - 0.5f) * 32f;
                b.y = h.y + 18f;
                // At a lift factor of 0.45 or more, every third bee (i = 0, 3, 6…) is heavy. At
                // 0.9 or more, even indices are heavy too. With six bees at 1.0, indices 0, 2, 3
                // and 4 are heavy.
                b.heavy = activeDef.beeLiftFactor >= 0.45f
                        && (i % 3 == 0 || (activeDef.beeLiftFactor >= 0.9f && i % 2 == 0));
                b.r = b.heavy ? 27f : 22f;
                // Bees are released in turn, 0.14 s apart. Bee 0 comes at 0.08 s and bee 5 at 0.78
                // s.
                b.spawnDelay = (float) i * 0.14f + 0.08f;
                b.active = false;
                // Random phase across roughly one full turn, so bees do not wobble in step.
                b.wobblePhase = rng.nextFloat() * 6.28f;
                simBees.add(b);
            }
        }
        currentScreen = 2;
        saveProgress();
    }

}
