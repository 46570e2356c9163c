/*
 * Client for the game's HTTP backend, covering sign-in by emailed code, by Google ID token or as a
 * local offline session, plus cloud progress, wallet coins, referral codes, stage-clear
 * submission, ad rewards and the leaderboard spotlight. Each public network method queues its work
 * on one background thread, and that thread makes blocking calls through request and
 * requestInternal. Success or failure is handed back on the main thread by postSuccess or
 * postError. Session and sync state live in volatile fields that both threads read, and each
 * change is mirrored into the SharedPreferences given to the constructor so it survives restarts.
 * Most calls need isOnlineSession to be true first and post an error otherwise, and an expired
 * access token is refreshed and the request retried once.
 */
package com.zentavel.pawshield;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Thin async wrapper around the AGS HTTP API.
 * Uses OTP email auth + Google Sign-In ID token → AGS Cloud Save (game coins)
 */
public class AgsApiClient {
    /**
     * Results always arrive on the main thread, so implementations may touch views directly.
     */
    public interface ApiCallback {
        void onSuccess(JSONObject data);

        void onError(String message);
    }

    /**
     * A single worker thread, so queued requests run one at a time in the order they were
     * submitted, and a login's follow-up progress fetch finishes before any later call starts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences prefs;

    /**
     * These fields are volatile because the worker thread writes them while callers on the main
     * thread read them.
     */
    private volatile String serverUrl;
    private volatile String accessToken;
    private volatile String refreshToken;
    private volatile String accountEmail;
    private volatile String accountUsername;
    private volatile String accountUserId;
    private volatile int cloudCoins;
    /**
     * The last save version the server returned; syncGameProgress sends it as baseVersion once it
     * is above zero.
     */
    private volatile int saveVersion;
    private volatile long lastSyncMs;
    /**
     * Set by savePendingSnapshot and cleared by a sync only when no new dirty mark arrived during
     * the upload.
     */
    private volatile boolean cloudDirty;
    /**
     * Counts dirty marks in this process only; it is not persisted and starts at zero for each new
     * instance.
     */
    private volatile int dirtyMarks;

    /**
     * Restores the whole session from preferences, so a previously signed-in player is logged in
     * again without any network call. Missing keys fall back to empty strings, zero, or the
     * default server URL.
     */
    public AgsApiClient(SharedPreferences prefs) {
        this.prefs = prefs;
        this.serverUrl = prefs.getString("ags_server_url", "https://api.lanternplay.example");
        this.accessToken = prefs.getString("ags_access_token", "");
        this.refreshToken = prefs.getString("ags_refresh_token", "");
        this.accountEmail = prefs.getString("ags_email", "");
        this.accountUsername = prefs.getString("ags_username", "");
        this.accountUserId = prefs.getString("ags_user_id", "");
        this.cloudCoins = prefs.getInt("ags_cloud_coins", 0);
        this.saveVersion = prefs.getInt("ags_save_version", 0);
        this.lastSyncMs = prefs.getLong("ags_last_sync_ms", 0L);
        this.cloudDirty = prefs.getBoolean("ags_cloud_dirty", false);
    }

    public boolean isCloudDirty() { return cloudDirty; }
    public int getSaveVersion() { return saveVersion; }
    public long getLastSyncMs() { return lastSyncMs; }

    /** True when an online session is due for a cloud sync on launch. */
    public boolean shouldAutoSyncOnLaunch() {
        // Offline and logged-out sessions never auto-sync.
        if (!isOnlineSession()) return false;
        long since = System.currentTimeMillis() - lastSyncMs;
        // Dirty state syncs after 10 minutes and clean state after 6 hours. For example, dirty
        // state last synced 15 minutes ago gives 900000 ms, which is more than 600000, so the
        // result is true. Clean state would need more than 21600000 ms.
        if (cloudDirty) return since > 10L * 60L * 1000L;
        return since > 6L * 60L * 60L * 1000L;
    }

    /** True when dirty cloud state has gone unsynced for more than five minutes. */
    public boolean shouldFlushOnStop() {
        // With a dirty online session last synced 4 minutes ago, 240000 ms is not more than
        // 300000, so no flush happens yet.
        return isOnlineSession() && cloudDirty && (System.currentTimeMillis() - lastSyncMs) > 5L * 60L * 1000L;
    }

    /** Stores a pending save snapshot and optionally marks the cloud state dirty. */
    public void savePendingSnapshot(JSONObject snapshot, boolean forceDirty) {
        // A null snapshot is ignored entirely, even when forceDirty is set.
        if (snapshot == null) return;
        SharedPreferences.Editor ed = prefs.edit().putString("ags_pending_snapshot", snapshot.toString());
        if (forceDirty) {
            cloudDirty = true;
            // Bumping the counter lets an upload already in flight see that newer changes exist.
            dirtyMarks++;
            ed.putBoolean("ags_cloud_dirty", true);
        }
        ed.apply();
    }

    public boolean isLoggedIn() {
        // Both a token and an email are required, so a session saved with an empty email counts as
        // logged out.
        return accessToken != null && !accessToken.isEmpty() && accountEmail != null && !accountEmail.isEmpty();
    }

    public SharedPreferences getPrefs() { return prefs; }

    public String getServerUrl() { return serverUrl; }
    public String getEmail() { return accountEmail; }
    public String getUsername() { return accountUsername; }
    public String getUserId() { return accountUserId; }
    public int getCloudCoins() { return cloudCoins; }

    public void setServerUrl(String url) {
        if (url == null) return;
        String clean = url.trim().replaceAll("/+$", "");
        if (clean.startsWith("http://") || clean.startsWith("https://")) {
            serverUrl = clean;
            prefs.edit().putString("ags_server_url", serverUrl).apply();
        }
    }

    /**
     * Lets other code run work on the UI thread through the same handler; null is ignored.
     */
    public void postToMain(Runnable r) {
        if (r != null) mainHandler.post(r);
    }

    public boolean isOnlineSession() {
        // Sessions made by saveOfflineGoogleSession carry this token prefix, so they count as
        // logged in but never as online.
        return isLoggedIn() && !accessToken.startsWith("offline_google_");
    }

    public int getReferrerBonus() {
        // Both bonus values come from the last fetchReferralInfo, with 100 and 50 used before any
        // fetch.
        return prefs.getInt("ags_ref_inviter_bonus", 100);
    }

    public int getRefereeBonus() {
        return prefs.getInt("ags_ref_claimer_bonus", 50);
    }

    public int getReferralsCount() {
        return prefs.getInt("ags_referrals_count", 0);
    }

    public boolean isReferralClaimed() {
        return prefs.getBoolean("ags_ref_claimed", false);
    }

    /**
     * Email invite code: <email prefix><SHA-256 based suffix>.
     */
    public String getReferralCode() {
        // A cached code wins, and this includes one stored from the server by fetchReferralInfo. A
        // code is generated and cached only for a logged-in player. signOut removes the cache.
        String cached = prefs.getString("ags_referral_code", "");
        if (!cached.isEmpty()) return cached;
        if (!isLoggedIn()) return "";
        String generated = generateEmailCode(accountEmail, accountUserId);
        prefs.edit().putString("ags_referral_code", generated).apply();
        return generated;
    }

    /**
     * Builds a code from 3 to 6 letters or digits taken from the email's local part, then 4
     * base-36 characters from a SHA-256 of "userId:lowercased email". For example, "ab@x" gives
     * "AB", padded to "ABX", followed by the 4-character suffix. The result is therefore 7 to 10
     * characters long.
     */
    static String generateEmailCode(String email, String userId) {
        try {
            // With no "@" the whole email is used, and a null email uses a fixed word. An email
            // such as "@x" leaves an empty part that the padding below turns into "XXX".
            String source = email != null && email.contains("@") ? email.split("@")[0] : (email != null ? email : "PLAYER");
            String player = source.toUpperCase().replaceAll("[^A-Z0-9]", "");
            if (player.length() > 6) player = player.substring(0, 6);
            while (player.length() < 3) player = player + "X";

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String seed = (userId != null ? userId : "") + ":" + (email != null ? email.toLowerCase() : "");
            byte[] hash = digest.digest(seed.getBytes(StandardCharsets.UTF_8));
            // ByteBuffer reads the first 4 hash bytes as a big-endian signed int. The mask turns
            // it into the unsigned range 0 to 4294967295.
            long value = ByteBuffer.wrap(hash, 0, 4).getInt();
            value = value & 0xFFFFFFFFL;
            // 1679616 is 36 to the fourth power, so the remainder has at most four base-36 digits.
            // The loop below left-pads it with zeros to exactly four.
            String suffix = Long.toString(value % 1679616L, 36).toUpperCase();
            while (suffix.length() < 4) suffix = "0" + suffix;

            String code = player + suffix;
            if (code.length() > 12) code = code.substring(0, 12);
            return code;
        } catch (Throwable ignored) {
            // Any failure, such as a missing digest algorithm, yields this fixed code rather than
            // an exception.
            return "AGSINVITE";
        }
    }

    public void fetchReferralInfo(final ApiCallback cb) {
        // Unlike most methods, this returns without calling the callback when the session is not
        // online.
        if (!isOnlineSession()) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = request("GET", "/users/me/referral", null, true);
                    // Server values overwrite the cached referral state, and any missing field
                    // falls back to the same defaults the getters use.
                    prefs.edit()
                        .putString("ags_referral_code", data.optString("referralCode", getReferralCode()))
                        .putInt("ags_referrals_count", data.optInt("referralsCount", 0))
                        .putBoolean("ags_ref_claimed", data.optBoolean("alreadyClaimed", false))
                        .putInt("ags_ref_inviter_bonus", data.optInt("referrerBonusCoins", 100))
                        .putInt("ags_ref_claimer_bonus", data.optInt("refereeBonusCoins", 50))
                        .apply();
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * Validates on the calling thread and reports problems through the callback, which still runs
     * later on the main thread.
     */
    public void claimReferralCode(final String code, final String gameSlug, final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Connect online to redeem invite codes");
            return;
        }
        // Keeps only letters and digits in upper case, so " ab-12 x" becomes "AB12X", and null
        // becomes "" and fails the length check below.
        final String clean = code == null ? "" : code.trim().toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (clean.length() < 4) {
            postError(cb, "Enter a valid invite code");
            return;
        }
        String myCode = getReferralCode();
        // Entering your own code is rejected locally before any request is sent.
        if (!myCode.isEmpty() && clean.equalsIgnoreCase(myCode)) {
            postError(cb, "You cannot invite yourself!");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("code", clean);
                    if (gameSlug != null && !gameSlug.isEmpty()) body.put("gameSlug", gameSlug);
                    JSONObject data = request("POST", "/users/me/referral/claim", body, true);
                    // The claimed flag is set only after the server accepts the claim, and it then
                    // disables the input in later dialogs.
                    prefs.edit().putBoolean("ags_ref_claimed", true).apply();
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * Must be called where an AlertDialog can be shown, normally the UI thread. The three buttons
     * claim a code, share the player's own code, or open the web profile.
     */
    public void showInviteAndProfileDialog(final android.content.Context ctx, final String gameSlug, final String gameTitle, final ApiCallback onClaimedCb) {
        // Starts an asynchronous refresh without a callback, and it does nothing when offline. The
        // text below is built from whatever is cached at this moment.
        fetchReferralInfo(null);

        AlertDialog.Builder b = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        b.setTitle("Invite Friends & Web Profile");

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 24, 48, 12);

        final TextView desc = new TextView(ctx);
        // All the numbers shown here are cached preference values, so a code or count fetched by
        // the refresh above appears the next time the dialog opens.
        desc.setText("YOUR INVITE CODE: " + getReferralCode() + "\nShare to earn +" + getReferrerBonus() + " AGS per friend (friend gets +" + getRefereeBonus() + " AGS).\nFriends invited: " + getReferralsCount());
        desc.setTextColor(android.graphics.Color.rgb(110, 231, 183));
        desc.setPadding(0, 0, 0, 20);
        root.addView(desc);

        final EditText codeIn = new EditText(ctx);
        // Once a code is redeemed the input is disabled and its hint says so.
        codeIn.setHint(isReferralClaimed() ? "Friend invite already redeemed ✓" : "Enter friend's invite code");
        codeIn.setEnabled(!isReferralClaimed());
        codeIn.setTextColor(android.graphics.Color.WHITE);
        codeIn.setHintTextColor(android.graphics.Color.GRAY);
        codeIn.setSingleLine(true);
        root.addView(codeIn);

        b.setView(root);

        b.setPositiveButton("CLAIM CODE", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // Re-checks the flag when the button is pressed, because the state could have
                // changed since the dialog was built.
                if (isReferralClaimed()) return;
                String val = codeIn.getText().toString().trim().toUpperCase();
                claimReferralCode(val, gameSlug, new ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // Falls back to the cached referee bonus when the server does not report
                        // the awarded amount.
                        int bonus = data.optInt("coinsAwarded", getRefereeBonus());
                        Toast.makeText(ctx, "+" + bonus + " AGS claimed from @" + data.optString("referrerUsername", "friend"), Toast.LENGTH_LONG).show();
                        // The caller's callback is chained after the toast, so the caller can
                        // refresh coins or the UI.
                        if (onClaimedCb != null) onClaimedCb.onSuccess(data);
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(ctx, message != null ? message : "Invite failed", Toast.LENGTH_LONG).show();
                        if (onClaimedCb != null) onClaimedCb.onError(message);
                    }
                });
            }
        });

        b.setNeutralButton("SHARE INVITE", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                try {
                    String code = getReferralCode();
                    String msg = "Join me in " + gameTitle + " (Lantern Play)! Use my invite code " + code
                        + " to get +" + getRefereeBonus() + " bonus AGS! " + getWebProfileUrl();
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, gameTitle + " — Invite " + code);
                    share.putExtra(Intent.EXTRA_TEXT, msg);
                    Intent chooser = Intent.createChooser(share, "Share Invite Code");
                    // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when ctx is not an
                    // Activity. Any launch failure is swallowed silently.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(chooser);
                } catch (Throwable ignored) {}
            }
        });

        b.setNegativeButton("WEB PROFILE", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getWebProfileUrl()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(i);
                } catch (Throwable ignored) {}
            }
        });

        b.show();
    }

    /**
     * Clears credentials, coins, save version and referral cache in memory and in preferences. The
     * server URL, sync timestamp, dirty flag, pending snapshot, bonus values and spotlight cache
     * are kept.
     */
    public void signOut() {
        accessToken = "";
        refreshToken = "";
        accountEmail = "";
        accountUsername = "";
        accountUserId = "";
        cloudCoins = 0;
        saveVersion = 0;
        prefs.edit()
            .remove("ags_access_token")
            .remove("ags_refresh_token")
            .remove("ags_email")
            .remove("ags_username")
            .remove("ags_user_id")
            .remove("ags_cloud_coins")
            .remove("ags_save_version")
            .remove("ags_referral_code")
            .remove("ags_ref_claimed")
            .remove("ags_referrals_count")
            .apply();
    }

    /**
     * Only sends the registration request; no session is stored until verifyOtpAndConnect
     * succeeds.
     */
    public void requestRegister(final String email, final String username, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    body.put("username", username);
                    JSONObject data = request("POST", "/auth/register", body, false);
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * First step of code sign-in. The code the user then receives and enters is passed to
     * verifyOtpAndConnect. A null email throws inside the try, and the error reaches the callback.
     */
    public void requestLoginOtp(final String email, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email.trim());
                    JSONObject data = request("POST", "/auth/login", body, false);
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * On success the session is saved and cloud progress fetched, both on the worker thread,
     * before the callback runs. The callback therefore sees the extra fields that saveAuthSession
     * adds to data.
     */
    public void verifyOtpAndConnect(final String email, final String code, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email.trim());
                    body.put("code", code.trim());
                    body.put("clientType", "ANDROID");
                    JSONObject data = request("POST", "/auth/verify", body, false);
                    saveAuthSession(data, email.trim());
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * No fallback email is passed, so if the server's user object omits an email the account email
     * becomes empty and isLoggedIn stays false.
     */
    public void loginWithGoogleIdToken(final String googleIdToken, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("idToken", googleIdToken);
                    body.put("clientType", "ANDROID");
                    JSONObject data = request("POST", "/auth/google", body, false);
                    saveAuthSession(data, "");
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread with no network access. It writes a local-only
     * session whose token prefix keeps isOnlineSession false. Coins and save version are left
     * untouched.
     */
    public JSONObject saveOfflineGoogleSession(String email, String name, String googleSub) {
        String em = email != null ? email.trim() : "";
        // Username falls back to the email's local part and then to "Player". The user id falls
        // back to a fixed local id when no Google subject is given.
        String un = (name != null && !name.trim().isEmpty()) ? name.trim() : (em.contains("@") ? em.split("@")[0] : "Player");
        String uid = (googleSub != null && !googleSub.trim().isEmpty()) ? googleSub.trim() : "google_local";
        accessToken = "offline_google_" + uid;
        refreshToken = "";
        accountEmail = em;
        accountUsername = un;
        accountUserId = uid;
        prefs.edit()
            .putString("ags_access_token", accessToken)
            .putString("ags_refresh_token", refreshToken)
            .putString("ags_email", accountEmail)
            .putString("ags_username", accountUsername)
            .putString("ags_user_id", accountUserId)
            .apply();
        // The returned object has the same user shape as a server login response, plus "offline":
        // true, so callers can handle both alike.
        JSONObject data = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("id", accountUserId);
            user.put("email", accountEmail);
            user.put("username", accountUsername);
            data.put("user", user);
            data.put("offline", true);
        } catch (Exception ignored) {}
        return data;
    }

    /**
     * Runs on the worker thread and also makes a blocking progress request, so it must not be
     * called from the UI thread. It changes data in place so that the login callback receives the
     * extra fields.
     */
    private void saveAuthSession(JSONObject data, String fallbackEmail) {
        // Tokens are accepted either nested under "tokens" or at the top level of the response.
        JSONObject tokens = data.optJSONObject("tokens");
        if (tokens != null) {
            accessToken = tokens.optString("accessToken", "");
            refreshToken = tokens.optString("refreshToken", "");
        } else {
            accessToken = data.optString("accessToken", "");
            refreshToken = data.optString("refreshToken", "");
        }
        // Without a user object, the fallback email fills in email and username only when one was
        // given; otherwise the previous values stay.
        JSONObject user = data.optJSONObject("user");
        if (user != null) {
            accountUserId = user.optString("id", "");
            accountEmail = user.optString("email", fallbackEmail);
            accountUsername = user.optString("username", fallbackEmail.contains("@") ? fallbackEmail.split("@")[0] : "Player");
        } else if (!fallbackEmail.isEmpty()) {
            accountEmail = fallbackEmail;
            accountUsername = fallbackEmail.split("@")[0];
        }
        prefs.edit()
            .putString("ags_access_token", accessToken)
            .putString("ags_refresh_token", refreshToken)
            .putString("ags_email", accountEmail)
            .putString("ags_username", accountUsername)
            .putString("ags_user_id", accountUserId)
            .apply();
        // Uses the access token just stored. Any failure here is swallowed, so login still
        // succeeds without cloud coins or a save snapshot.
        try {
            JSONObject progress = request("GET", "/games/paw-shield/progress", null, true);
            cloudCoins = progress.optInt("gameCoins", 0);
            prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
            data.put("cloudCoins", cloudCoins);
            // Forward the cloud save's ad-free flags to the caller.
            if (progress.has("noAdsForever")) {
                data.put("noAdsForever", progress.optBoolean("noAdsForever", false));
            }
            if (progress.has("adsRemoved")) {
                data.put("adsRemoved", progress.optBoolean("adsRemoved", false));
            }
            // Pass the server save snapshot on to the caller.
            JSONObject serverSave = progress.optJSONObject("saveData");
            if (serverSave != null) {
                data.put("saveData", serverSave);
            }
        } catch (Exception ignored) {}
    }

    public String getWebProfileUrl() {
        // The base address is fixed and does not follow setServerUrl.
        String base = "https://lanternplay.example";
        // Online sessions go to the dashboard, everyone else to the auth page
        return base + (isOnlineSession() ? "/dashboard" : "/auth");
    }


    public void syncGameProgress(final String gameSlug, final JSONObject snapshot, final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Offline mode — saved locally");
            return;
        }
        // Takes the dirty-mark count on the caller's thread before queuing, so marks added while
        // the upload is pending can be detected afterwards.
        final int marksSent = dirtyMarks;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    // The snapshot's "highScore" is sent as "bestScore". Missing fields default to
                    // stage 1 and score 0, and the full snapshot is sent as saveData. A null
                    // snapshot throws here and reaches the callback as an error.
                    body.put("unlockedStage", snapshot.optInt("unlockedStage", 1));
                    body.put("bestScore", snapshot.optInt("highScore", 0));
                    // baseVersion is sent only once a server version is known, that is after a
                    // sync or a stored value above zero.
                    if (saveVersion > 0) body.put("baseVersion", saveVersion);
                    body.put("saveData", snapshot);
                    JSONObject data = request("PUT", "/games/" + gameSlug + "/progress", body, true);
                    cloudCoins = data.optInt("gameCoins", cloudCoins);
                    saveVersion = data.optInt("saveVersion", saveVersion);
                    lastSyncMs = System.currentTimeMillis();
                    // If the count was 3 when queued and one mark came in during the upload,
                    // making it 4, the state stays dirty so the newer snapshot is synced later.
                    cloudDirty = dirtyMarks != marksSent;
                    prefs.edit()
                        .putInt("ags_cloud_coins", cloudCoins)
                        .putInt("ags_save_version", saveVersion)
                        .putLong("ags_last_sync_ms", lastSyncMs)
                        .putBoolean("ags_cloud_dirty", cloudDirty)
                        .apply();
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * Coins are read from the game's progress record rather than from /wallet. A missing gameCoins
     * field keeps the current value.
     */
    public void syncWallet(final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Not signed in online");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject progress = request("GET", "/games/paw-shield/progress", null, true);
                    cloudCoins = progress.optInt("gameCoins", cloudCoins);
                    prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
                    postSuccess(cb, progress);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * Three blocking requests in a row: start a match to get an id and token, submit the result
     * with them, then re-read the wallet. A failure at any step reports one error and skips the
     * rest.
     */
    public void reportStageClear(final int score, final long durationMs, final int levelNum, final int stars, final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Not signed in online");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject startBody = new JSONObject();
                    startBody.put("mode", "SOLO");
                    JSONObject start = request("POST", "/matches/paw-shield/start", startBody, true);
                    String matchId = start.optString("matchId", "");
                    String matchToken = start.optString("matchToken", "");
                    if (matchId.isEmpty() || matchToken.isEmpty()) {
                        postError(cb, "Failed to start match session");
                        return;
                    }

                    JSONObject submitBody = new JSONObject();
                    submitBody.put("matchId", matchId);
                    submitBody.put("matchToken", matchToken);
                    submitBody.put("score", Math.max(0, score));
                    // The score is floored at 0 and the duration at 5000 ms, so a 3200 ms clear is
                    // sent as 5000.
                    submitBody.put("durationMs", Math.max(5000, durationMs));
                    // A fresh random key is made on each call, so calling this again submits a new
                    // result rather than repeating this one.
                    submitBody.put("idempotencyKey", "paw-" + UUID.randomUUID());
                    JSONObject stats = new JSONObject();
                    stats.put("level", levelNum);
                    stats.put("stars", stars);
                    submitBody.put("stats", stats);

                    JSONObject submit = request("POST", "/matches/paw-shield/submit", submitBody, true);
                    JSONObject wallet = request("GET", "/wallet", null, true);
                    // Coins come from the wallet response, and the balance is added to the submit
                    // result for the callback.
                    cloudCoins = parseSpendable(wallet, cloudCoins);
                    prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
                    submit.put("cloudCoins", cloudCoins);
                    postSuccess(cb, submit);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * Each call sends a new random provider reference, then re-reads the wallet so cloudCoins
     * reflects the reward.
     */
    public void claimRewardedAd(final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Not signed in online");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("provider", "ADMOB");
                    body.put("providerRef", "paw-ad-" + UUID.randomUUID());
                    JSONObject data = request("POST", "/rewards/paw-shield/ads", body, true);
                    JSONObject wallet = request("GET", "/wallet", null, true);
                    cloudCoins = parseSpendable(wallet, cloudCoins);
                    prefs.edit().putInt("ags_cloud_coins", cloudCoins).apply();
                    data.put("cloudCoins", cloudCoins);
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /** Fetches the daily champion spotlight. */
    public void fetchLeaderboard(final ApiCallback cb) {
        // Uses a local score of 0 and does not force a refresh.
        fetchChampionSpotlight("DAILY", 0, false, cb);
    }

    /** True when cached spotlight is older than 6 hours. */
    public boolean shouldAutoRefreshSpotlight(String period) {
        // Cache keys use the period exactly as given, while fetchChampionSpotlight stores under
        // the upper-cased period, so pass upper-case names to match. With no cache the timestamp
        // is 0, so the result is true.
        long ts = prefs.getLong("lb_spot_ts_" + period, 0L);
        return (System.currentTimeMillis() - ts) > 6L * 60L * 60L * 1000L;
    }

    public long getSpotlightLastUpdatedMs(String period) {
        return prefs.getLong("lb_spot_ts_" + period, 0L);
    }

    /**
     * Returns null when nothing is cached or the stored text is not a JSON object.
     */
    public JSONObject getCachedSpotlight(String period) {
        try {
            String raw = prefs.getString("lb_spot_json_" + period, "");
            if (raw != null && raw.startsWith("{")) return new JSONObject(raw);
        } catch (Throwable ignored) {}
        return null;
    }

    public void fetchChampionSpotlight(final String period, final int localScore, final boolean forceRefresh, final ApiCallback cb) {
        // A null or empty period becomes "DAILY"; any other period is upper-cased, so "weekly" is
        // stored under "lb_spot_json_WEEKLY".
        final String p = (period == null || period.isEmpty()) ? "DAILY" : period.toUpperCase();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder path = new StringBuilder("/leaderboards/paw-shield/spotlight?period=").append(p);
                    path.append("&localScore=").append(Math.max(0, localScore));
                    // The user id is added only for online sessions. Offline and logged-out
                    // players are shown as "Guest".
                    if (accountUserId != null && !accountUserId.isEmpty() && isOnlineSession()) {
                        path.append("&userId=").append(Uri.encode(accountUserId));
                    }
                    String uname = (isOnlineSession() && accountUsername != null && !accountUsername.isEmpty()) ? accountUsername : "Guest";
                    path.append("&username=").append(Uri.encode(uname));
                    // refresh=1 is added only when forceRefresh is set.
                    if (forceRefresh) path.append("&refresh=1");
                    // Sent without authorization, so it works in every session state.
                    JSONObject data = request("GET", path.toString(), null, false);
                    // The raw response and fetch time are cached per period and read back by
                    // getCachedSpotlight and shouldAutoRefreshSpotlight.
                    prefs.edit()
                        .putString("lb_spot_json_" + p, data.toString())
                        .putLong("lb_spot_ts_" + p, System.currentTimeMillis())
                        .apply();
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /** Requires an online session. */
    public void updateChampionMessage(final String period, final String msg, final ApiCallback cb) {
        if (!isOnlineSession()) {
            postError(cb, "Sign in online to edit your Champion message");
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    // Unlike fetchChampionSpotlight, the period is sent as given; only null
                    // becomes "DAILY". The message is trimmed.
                    body.put("period", period == null ? "DAILY" : period);
                    body.put("message", msg == null ? "" : msg.trim());
                    JSONObject data = request("POST", "/leaderboards/paw-shield/champion-message", body, true);
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /** Anonymous report of a champion message (sent without auth). */
    public void reportChampionMessage(final String period, final String reason, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("period", period == null ? "DAILY" : period);
                    body.put("reason", reason == null ? "inappropriate" : reason);
                    // Sent without authorization, so it works offline and for guests.
                    JSONObject data = request("POST", "/leaderboards/paw-shield/report-message", body, false);
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    public void postTelemetry(final String path, final JSONObject body, final ApiCallback cb) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The path is used as given, and authorization is attached only when an online
                    // session exists.
                    JSONObject data = request("POST", path, body, isOnlineSession());
                    postSuccess(cb, data);
                } catch (Exception e) {
                    postError(cb, e.getMessage());
                }
            }
        });
    }

    /**
     * Prefers "spendable", then "totals.total", then the fallback. For example,
     * {"totals":{"total":40}} gives 40, and {} keeps the fallback.
     */
    private int parseSpendable(JSONObject wallet, int fallback) {
        if (wallet == null) return fallback;
        if (wallet.has("spendable")) return wallet.optInt("spendable", fallback);
        JSONObject totals = wallet.optJSONObject("totals");
        if (totals != null && totals.has("total")) return totals.optInt("total", fallback);
        return fallback;
    }

    /**
     * Synchronized so that only one refresh runs at a time. It makes its own connection rather
     * than going through requestInternal, so a 401 here cannot start another refresh. Returns
     * false on any failure, leaving the old tokens in place.
     */
    private synchronized boolean refreshAccessToken() {
        if (refreshToken == null || refreshToken.isEmpty()) return false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverUrl + "/auth/refresh");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            JSONObject body = new JSONObject();
            body.put("refreshToken", refreshToken);
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }
            int code = conn.getResponseCode();
            // A rejected refresh is treated as a failure, and the caller then gets the original
            // 401 error.
            if (code < 200 || code >= 300) return false;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            JSONObject data = new JSONObject(sb.toString());
            String nextAccess = data.optString("accessToken", "");
            String nextRefresh = data.optString("refreshToken", "");
            // A response without an access token counts as a failure. A missing refresh token
            // keeps the old one.
            if (nextAccess.isEmpty()) return false;
            accessToken = nextAccess;
            if (!nextRefresh.isEmpty()) refreshToken = nextRefresh;
            prefs.edit()
                .putString("ags_access_token", accessToken)
                .putString("ags_refresh_token", refreshToken)
                .apply();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private JSONObject request(String method, String path, JSONObject body, boolean withAuth) throws Exception {
        return requestInternal(method, path, body, withAuth, true);
    }

    /**
     * Joins serverUrl and path, sends an optional JSON body, and returns the parsed JSON object on
     * a 2xx status. Otherwise it throws an Exception whose message comes from the server or the
     * status.
     */
    private JSONObject requestInternal(String method, String path, JSONObject body, boolean withAuth, boolean allowRetry) throws Exception {
        URL url = new URL(serverUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("Content-Type", "application/json");
            // The token is read once, so the header matches the value checked.
            String currentToken = accessToken;
            if (withAuth && currentToken != null && !currentToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + currentToken);
            }
            if (body != null) {
                conn.setDoOutput(true);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload);
                }
            }

            int code = conn.getResponseCode();
            // On a 401, one refresh is tried. If it succeeds, the request is repeated with
            // allowRetry false, so a second 401 is thrown instead of looping.
            if (code == 401 && withAuth && allowRetry && refreshAccessToken()) {
                conn.disconnect();
                return requestInternal(method, path, body, true, false);
            }

            // Error statuses are read from the error stream, which may be null; the null check
            // below then leaves the body empty.
            InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }
            }
            String raw = sb.toString().trim();
            // A body that is not a JSON object is treated as empty, so a 2xx reply with such a
            // body returns an empty object.
            JSONObject data = raw.startsWith("{") ? new JSONObject(raw) : new JSONObject();
            if (code < 200 || code >= 300) {
                // The message is taken from error.message, then from message, then as "HTTP code".
                // For example, a 404 with a plain-text body throws "HTTP 404".
                JSONObject err = data.optJSONObject("error");
                String msg = err != null ? err.optString("message", "") : "";
                if (msg.isEmpty()) msg = data.optString("message", "HTTP " + code);
                throw new Exception(msg);
            }
            return data;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A null callback means fire-and-forget, and the result is dropped.
     */
    private void postSuccess(final ApiCallback cb, final JSONObject data) {
        if (cb == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(data);
            }
        });
    }

    private void postError(final ApiCallback cb, final String msg) {
        if (cb == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Exceptions with no message, such as some network failures, are reported as
                // "Network error".
                cb.onError(msg != null ? msg : "Network error");
            }
        });
    }
}
