package com.zentavel.pawshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in, cloud save, rankings, rewards, invites and telemetry against the AGS server stand-in
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class OnlineTest {
    private AgsServerStub server;
    private GameDriver g;

    @Before
    public void startServer() throws Exception {
        // A new server per test, so accounts, scores and reports from one test are not seen in
        // another.
        server = new AgsServerStub();
        // Committed before launch, so the game reads it at start.
        GameDriver.prefs().edit().putBoolean("onboarding_done", true).commit();
        g = GameDriver.launch(server.url(), null);
        // Runs two seconds of frames, letting the start-up work settle before the first tap.
        g.seconds(2f);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(View v) {
        // Depth-first search that returns the first EditText found, or null when the tree holds
        // none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    private static void type(String text) {
        // Assumes the latest dialog contains an EditText; otherwise field returns null and setText
        // throws.
        field(shadowOf(dialog()).getView()).setText(text);
    }

    private AgsApiClient api() {
        return (AgsApiClient) g.get("api");
    }

    private void toast(String text) throws Exception {
        // Matches the whole text exactly, so a toast with extra words never satisfies the wait.
        g.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** CONNECT from home: the email dialog, then the code dialog with the code the server mailed. */
    private void signIn(String email, String code) throws Exception {
        g.tap("btnHomeAccount");
        AlertDialog emailDialog = dialog();
        type(email);
        g.clickDialog(AlertDialog.BUTTON_POSITIVE);
        // The code dialog replaces the email dialog only after the client's request is answered,
        // so the wait is needed before typing into it.
        g.until(() -> dialog() != emailDialog);
        // A null code types the code the server last issued for this email, while a given code
        // lets a test enter a wrong one.
        type(code != null ? code : server.lastCode(email));
        g.clickDialog(AlertDialog.BUTTON_POSITIVE);
    }

    private void signIn(String email) throws Exception {
        signIn(email, null);
        // Waiting for lbLoading to clear makes sure the rankings load started at sign-in is done
        // before the test continues.
        g.until(() -> api().isOnlineSession() && !(Boolean) g.get("lbLoading"));
        toast("Connected @" + api().getUsername());
    }

    @Test
    public void emailConnectRegistersVerifiesAndMergesCloudProgress() throws Exception {
        // An empty address and one with no @ are both refused on the client with the same toast,
        // before any request is made.
        for (String bad : new String[]{"", "pilot.example.com"}) {
            g.tap("btnHomeAccount");
            type(bad);
            g.clickDialog(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Enter valid email", ShadowToast.getTextOfLatestToast());
        }

        signIn("pilot@example.com", "000000x");
        toast("Wrong or expired code");
        assertFalse(api().isLoggedIn());
        // The wrong code still left an account on the server, with the username taken from the
        // part of the address before the @.
        assertEquals("pilot", server.account("pilot@example.com").username);

        AgsServerStub.Account a = server.account("pilot@example.com");
        a.coins = 640;
        // The inks mask 5 is binary 101, so inks 0 and 2 are unlocked. Index 2 is checked below.
        a.save = new JSONObject().put("unlockedStage", 7).put("currentLevel", 6).put("unlockedInksMask", 5);
        signIn("pilot@example.com");
        assertEquals(640, g.coins());
        assertEquals(7, g.get("highestUnlocked"));
        assertEquals(6, g.get("currentLevel"));
        assertTrue(((boolean[]) g.get("unlockedInks"))[2]);
        // After merging, the client uploads its save once, which raises the server's saveVersion
        // to 1.
        g.until(() -> server.account("pilot@example.com").saveVersion == 1);
    }

    @Test
    public void syncRaisesLocalProgressFromTheServerAndUploadsTheLocalSave() throws Exception {
        signIn("sync@example.com");
        // Local stars for level 1 that the server doesn't have; the sync must upload them.
        GameDriver.prefs().edit().putInt("stars_lvl_1", 2).commit();
        AgsServerStub.Account a = server.account("sync@example.com");
        a.coins = 900;
        // The skins mask 3 sets bits 0 and 1. Stage 6 and the 900 coins must flow down into the
        // local game.
        a.save.put("unlockedStage", 6).put("unlockedSkinsMask", 3);
        g.tap("btnHomeSettings");
        g.tap("btnSetSync");
        toast("Cloud synced: 900 AGS · Stage 6");
        assertTrue(((boolean[]) g.get("unlockedSkins"))[1]);
        // The uploaded save carries the local stars under stageStars with the level number "1" as
        // the key.
        assertEquals(2, a.save.getJSONObject("stageStars").getInt("1"));
        assertEquals(6, GameDriver.prefs().getInt("highest_unlocked", 0));
    }

    @Test
    public void winReachesTheOnlineBoardAndTheChampionPublishesASlogan() throws Exception {
        signIn("champ@example.com");
        g.tap("btnHomePlay");
        g.lid();
        g.finishStage();
        g.until(() -> server.scores.size() == 1);
        // 3100 is the same board score that PlayTest expects for a three-star first stage.
        assertEquals(3100, server.scores.get(0).score);
        g.activity.onBackPressed();
        g.tap("btnHomeChampFlash");
        g.tap("btnLbRefresh");
        toast("Rankings refreshed!");
        assertTrue((Boolean) g.get("lbFromServer"));
        List<?> rows = (List<?>) g.get("lbTop10");
        assertEquals(1, rows.size());
        // The row type isn't reachable from here, so the current-player flag is read by
        // reflection.
        java.lang.reflect.Field you = rows.get(0).getClass().getDeclaredField("isCurrentUser");
        you.setAccessible(true);
        assertTrue(you.getBoolean(rows.get(0)));

        g.tap("btnLbTabs", 1);
        // Switching tabs starts a fresh server load for the monthly period. The test waits for it
        // to finish before going back to daily.
        g.until(() -> "MONTHLY".equals(g.get("lbPeriod")) && (Boolean) g.get("lbFromServer") && !(Boolean) g.get("lbLoading"));
        g.tap("btnLbTabs", 0);

        g.tap("btnLbEditMsg");
        type("www.pawshield.com rules");
        g.clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Checked right after the click, with no wait, so the link filter runs on the client
        // before anything is sent.
        assertEquals("Links/URLs are not allowed in Champion slogans.", ShadowToast.getTextOfLatestToast());
        g.tap("btnLbEditMsg");
        type("Zero bees get past my dome!");
        g.clickDialog(AlertDialog.BUTTON_POSITIVE);
        toast("Champion message published live!");
        g.until(() -> !(Boolean) g.get("lbLoading"));
        assertEquals("Zero bees get past my dome!", g.get("lbChampMsg"));
    }

    @Test
    public void reportFlagOnAnotherPlayersSloganReachesTheServer() throws Exception {
        AgsServerStub.Account rival = server.register("rival@example.com", "Rival");
        // The rival holds the top score while this device is not signed in, so the rival is
        // champion.
        server.recordScore(rival, 5200);
        g.tap("btnHomeChampFlash");
        g.tap("btnLbRefresh");
        toast("Rankings refreshed!");
        assertEquals("Rival", g.get("lbChampName"));
        // A draw lays out the button rectangles. The edit button stays empty because the current
        // player is not the champion.
        g.draw();
        assertTrue(((RectF) g.get("btnLbEditMsg")).isEmpty());
        g.tap("btnLbReportMsg");
        g.until(() -> !server.reports.isEmpty());
        // The report carries the period of the open tab, which is daily after a fresh refresh.
        assertEquals("DAILY", server.reports.get(0).getString("period"));
    }

    @Test
    public void rewardedAdClaimReachesTheWallet() throws Exception {
        signIn("ads@example.com");
        g.tap("btnHomeShop");
        g.tap("btnShopRewarded");
        // 3.6 seconds of frames are needed before Continue is accepted; ResultTest shows that an
        // earlier tap is ignored.
        g.seconds(3.6f);
        g.tap("btnAdContinue");
        // The cached cloud balance in prefs and the server account both have to reach 10.
        g.until(() -> GameDriver.prefs().getInt("ags_cloud_coins", 0) == 10);
        assertEquals(10, server.account("ads@example.com").coins);
    }

    @Test
    public void inviteDialogRefusesTheOwnCodeAndClaimsAFriendsCodeOncePerAccount() throws Exception {
        AgsServerStub.Account friend = server.register("friend@example.com", "Friend");
        signIn("me@example.com");
        g.tap("btnHomeSettings");
        g.tap("btnSetInvite");
        // A player's own referral code is refused before any coins move.
        type(server.account("me@example.com").referralCode());
        g.clickDialog(AlertDialog.BUTTON_POSITIVE);
        toast("You cannot invite yourself!");
        g.tap("btnSetInvite");
        type(friend.referralCode());
        g.clickDialog(AlertDialog.BUTTON_POSITIVE);
        toast("+50 AGS claimed from @Friend");
        // Both sides are paid: this account goes from 100 to 150, and the friend's account ends at
        // 100 with one referral counted.
        assertEquals(150, g.coins());
        assertEquals(100, friend.coins);
        assertEquals(1, friend.referrals);

        // Another account on the same device gets its own code and may claim an invite too.
        g.tap("btnSetSignOut");
        g.activity.onBackPressed();
        signIn("two@example.com");
        // The second account gets its own server code and an unclaimed state, so the earlier claim
        // on this device does not block it.
        assertEquals(server.account("two@example.com").referralCode(), api().getReferralCode());
        assertFalse(api().isReferralClaimed());
    }

    @Test
    public void habitSyncReplacesTheReminderHoursWithTheServersOwn() throws Exception {
        // The first hour with a non-zero ret_hist_ count is the hour of the one session started at
        // launch.
        int hour = 0;
        while (GameDriver.prefs().getInt("ret_hist_" + hour, 0) == 0) hour++;
        g.tap("btnHomeSettings");
        g.tap("btnSetNotif");
        RetentionEngine retention = (RetentionEngine) g.get("retention");
        // One session started so far, at `hour`: locally the default 9 / 13 / 20 stay; the server
        // picks the busiest hour of 8-21 (or 8 when it was outside), then the earliest hours 3 apart.
        g.until(() -> retention.getPreferredHours()[0] != 9 || retention.getPreferredHours()[1] != 13);
        // Expected picks, rebuilt from the rule above. Example: a session at 14 gives [14]. Then 8
        // is 6 away and is added, 9 and 10 are within 3 of 8, and 11 is 3 from both 8 and 14,
        // giving [8, 11, 14]. A session at 3 falls outside 8-21, so it gives 8, 11, 14.
        java.util.List<Integer> picked = new java.util.ArrayList<>();
        picked.add(hour >= 8 && hour <= 21 ? hour : 8);
        for (int h = 8; picked.size() < 3; h++) {
            boolean apart = true;
            for (int p : picked) apart &= Math.abs(p - h) >= 3;
            if (apart) picked.add(h);
        }
        picked.sort(null);
        int[] hours = retention.getPreferredHours();
        // Compared as strings, so both the set of hours and their sorted order must match.
        assertEquals(picked.toString(), "[" + hours[0] + ", " + hours[1] + ", " + hours[2] + "]");
        // The smallest hour is also persisted as ret_pref_h0.
        assertEquals((int) picked.get(0), GameDriver.prefs().getInt("ret_pref_h0", 0));
    }

    private static String idToken(String email, String name, String sub) throws Exception {
        // URL-safe Base64 without padding, as the parts of a JWT are written.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String payload = new JSONObject().put("email", email).put("name", name).put("sub", sub).toString();
        // The header says alg none and the signature is the literal text sig, so the token is only
        // a header and payload that the client can decode.
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    @Test
    public void googleRedirectSignsInOnlineOrOfflineWhenTheServerIsGone() throws Exception {
        g.tap("btnHomeAccount");
        ViewGroup box = (ViewGroup) shadowOf(dialog()).getView();
        // The second child of the account dialog starts the Google flow by opening a browser
        // intent.
        box.getChildAt(1).performClick();
        Intent browser = shadowOf(g.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        Uri auth = browser.getData();
        assertEquals("id_token", auth.getQueryParameter("response_type"));
        // The state from the auth request must come back in the redirect for the sign-in to be
        // accepted.
        String state = auth.getQueryParameter("state");

        // The token and state go in the URI fragment, the form an id_token response takes.
        Uri redirect = Uri.parse("com.zentavel.pawshield:/oauth2redirect#id_token="
                + idToken("gina@example.com", "Gina", "g-123") + "&state=" + state);
        g.controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        toast("Connected with Google @Gina");
        assertTrue(api().isOnlineSession());
        // The online sign-in created a server account for the token's email.
        assertEquals("gina@example.com", server.account("gina@example.com").email);

        g.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.zentavel.pawshield:/oauth2redirect#id_token=x.y.z&state=forged")));
        // A state that doesn't match the issued one is rejected, and the failure toast names the
        // reason.
        toast("Google Sign-In failed: State mismatch");

        server.stop();
        // Clearing toasts is needed here: the earlier "Connected with Google @Gina" toast would
        // otherwise satisfy the wait at once.
        ShadowToast.reset();
        g.controller.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        toast("Connected with Google @Gina");
        assertTrue(api().isLoggedIn());
        assertFalse(api().isOnlineSession());
        // Offline, the user id comes from the token's sub claim instead of the server.
        assertEquals("g-123", api().getUserId());
    }
}
