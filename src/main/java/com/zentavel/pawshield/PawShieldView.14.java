package com.zentavel.pawshield;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;

public class PawShieldView extends View implements Choreographer.FrameCallback {
    private final AgsApiClient api;
    private final SoundEngine sound;
    private final RetentionEngine retention;
    private final MonetizationManager monetization;

    // Screen and game state
    private int currentScreen = 0;
    private int walletCoins = 0;
    private String lbPeriod;
    private final List<SimPup> simPups;
    private LevelEngine.LevelDef activeDef;

    // Full-Screen Advertisement States
    private boolean adRewardedMode = false;
    private boolean pendingInterstitialAd = false;
    private int postAdScreen = 0;
    private int postAdLevel = 0;

    private boolean isPointAllowedForInk(float px, float py) {
        for (SimPup pup : simPups) {
            float dx = px - pup.x; float dy = py - pup.y;
            // Reject ink closer than 22 px beyond a pup's radius; squared distances avoid a sqrt.
            // With r = 18 the cutoff is 40 px, so dx² + dy² < 1600 rejects.
            if (dx * dx + dy * dy < (pup.r + 22f) * (pup.r + 22f)) return false;
        }
        for (LevelEngine.HiveSpawn h : activeDef.hives) {
            float dx = px - h.x; float dy = py - h.y;
            if (dx * dx + dy * dy < 64f * 64f) return false;
        }
        for (LevelEngine.TerrainBlock block : activeDef.blocks) {
            // Block kinds 2, 3 and 7 never reject ink
            if (block.kind == 3 || block.kind == 2 || 
                block.kind == 7) continue;
            // Only the block interior, inset 12 px per side, rejects ink. With x = 100 and w = 60
            // that is 112..148, so ink may overlap the edges. A block 24 px or narrower never
            // rejects.
            if (px > block.x + 12f && px < block.x + block.w - 12f &&
                py > block.y + 12f && py < block.y + block.h - 12f) {
                return false;
            }
        }
        return true;
    }

    private void openNoAdsPurchase() {
        monetization.showNoAdsPurchaseDialog(getContext(), walletCoins, new MonetizationManager.PurchaseCallback() {
            @Override
            public void onCoinsGranted(int coins, boolean noAdsGranted) {
                // Clamped so a negative grant can never push the wallet below zero.
                walletCoins = Math.max(0, walletCoins + coins);
                // A queued interstitial is dropped once a purchase completes.
                pendingInterstitialAd = false;
                saveProgress();
                sound.playVictory();

                // The purchase is reported to retention only when the no-ads grant came with a
                // non-negative coin change.
                if (coins >= 0 && noAdsGranted) {
                    retention.onIapPurchase(899, "com.zentavel.pawshield.no_ads_forever");
                }

                // Leave screen 7 only for a non-rewarded ad. A postAdScreen of 2 restarts stage
                // postAdLevel, and any other value returns to screen 1.
                if (noAdsGranted && currentScreen == 7 && !adRewardedMode) {
                    if (postAdScreen == 2) {
                        startStage(postAdLevel);
                    } else {
                        currentScreen = 1;
                    }
                }
            }
        });
    }

    public void handleOAuthRedirect(Uri data) {
        // URIs that are not Google redirects are ignored, so other deep links pass through
        // untouched.
        if (!GoogleOAuthHelper.isGoogleRedirect(data)) return;

        Toast.makeText(getContext(), "Completing Google Sign-In...", Toast.LENGTH_SHORT).show();
        GoogleOAuthHelper.handleRedirectUri(data, api.getPrefs(), api, new AgsApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Take the larger of local and cloud coins, so connecting never lowers either
                // balance.
                walletCoins = Math.max(walletCoins, api.getCloudCoins());
                // Cloud progress is merged before saving and syncing, so the upload carries the
                // merged state.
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

        // A one-slot array lets the button's Runnable reach the dialog, which exists only after
        // builder.show() returns below. It stays null until then, hence the null check.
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
        emailInput.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailInput.setTextColor(0xffffffff);
        emailInput.setHintTextColor(0xff888888);
        lay.addView(emailInput);
        builder.setView(lay);

        builder.setPositiveButton("Send OTP", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // Lowercasing under Locale.US gives the same address on every device locale.
                final String email = emailInput.getText().toString().trim().toLowerCase(Locale.US);
                // The only format check is the presence of "@".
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
                        // With limit -1, split always yields at least one element, so index 0
                        // exists. For "@host" the username is empty.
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
                        // Same merge as the Google path: keep the higher coin count, apply cloud
                        // progress, then save and sync.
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

    private static class SimPup {
        float x, y, rot = 0f, vx, vy, r;
        boolean stung = false;
        float scared = 0f;
    }

    private static class SimBee {
        float x, y, vx, vy, r;
        boolean active;
        float hitCooldown = 0f;
        boolean heavy = false;
        float swarmHoldTimer = 0f;
        boolean lifting = false;
        float spawnDelay;
        float wobblePhase;
    }

    private static class InkRigidBody {
        boolean active = false; int count = 0; float radius = 14f; float cmX, cmY; 
        float vx, vy; float theta, omega; float[] localX; 
        float[] localY; float invMass, invInertia;
    }

    private static class Particle {
        float x, y, vx, vy, life, maxLife, size; int color;
    }

    private static class RankRow { 
        String username; 
        int score; 
        int rank; 
        boolean isCurrentUser; 
        boolean isBot;
    }
}
