/*
 * Tracks whether ads are removed, paces interstitials by counting stages, and enforces a daily
 * quota of rewarded ads, storing all four values in SharedPreferences. It also builds the dialogs
 * that sell ad removal and coin packs. The constructor loads the saved state, and later changes
 * are written back through saveState. Limits and prices come from a GameConfig, and a default one
 * is used when none is given. Purchase results reach the caller only through PurchaseCallback, as
 * a signed coin delta plus whether ads are now removed.
 */
package com.zentavel.pawshield;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MonetizationManager {
    /**
     * Shown in the no-ads dialog text; nothing else in this class reads it.
     */
    public static final String SKU_NO_ADS = "com.zentavel.pawshield.no_ads_forever";
    public static final String ADMOB_BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000001";
    public static final String ADMOB_INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000002";
    public static final String ADMOB_REWARDED_UNIT_ID = "ca-app-pub-0000000000000000/0000000003";
    public static final String ADMOB_APP_ID = "ca-app-pub-0000000000000000~0000000000";

    private final SharedPreferences prefs;
    private final GameConfig config;
    /**
     * Persisted under iap_ads_removed; once true, the interstitial and rewarded counters stop
     * mattering for interstitial checks.
     */
    private boolean adsRemoved;
    /**
     * Stages finished since the last interstitial; it is reset to 0 when one is due or when ads
     * are removed.
     */
    private int stagesSinceAd;
    /**
     * Rewarded ads watched on lastRewardDay; only meaningful together with that day key.
     */
    private int rewardedToday;
    private String lastRewardDay;
    
    /**
     * Immutable description of one pack. Its agcAmount is what the callback credits; priceLabel is
     * display text only, and priceCents is not read here.
     */
    public static class CoinPack {
        public final String sku, title, subtitle, priceLabel, badge;
        public final int agcAmount, priceCents;
        public CoinPack(String sku, String title, String subtitle, int agcAmount, String priceLabel, String badge, int priceCents) {
            this.sku = sku; this.title = title; this.subtitle = subtitle; this.agcAmount = agcAmount;
            this.priceLabel = priceLabel; this.badge = badge; this.priceCents = priceCents;
        }
    }

    public static final CoinPack STARTER_BUNDLE = new CoinPack("com.zentavel.pawshield.starter_199", "STARTER SHIELD KIT", "400 AGS + Freeze Swarm Pack (75% OFF)", 400, "$1.99", "LIMITED 75% OFF", 199);
    public static final CoinPack[] COIN_PACKS = {
            new CoinPack("com.zentavel.pawshield.agc_90", "PUPPY POUCH", "90 AGS · Hints & Skins", 90, "$0.99", "", 99),
            new CoinPack("com.zentavel.pawshield.agc_480", "SHIELD CRATE", "480 AGS (+20% Bonus)", 480, "$4.99", "POPULAR", 499),
            new CoinPack("com.zentavel.pawshield.agc_1050", "ALPHA VAULT", "1,050 AGS (+30% Bonus)", 1050, "$9.99", "BEST VALUE", 999),
            new CoinPack("com.zentavel.pawshield.agc_2400", "ROYAL KENNEL", "2,400 AGS (+40% Bonus)", 2400, "$19.99", "PRO PASS", 1999)
    };

    /**
     * Cycled every six seconds of elapsed time by getRotatingBannerHeadline.
     */
    private static final String[] BANNER_HEADLINES = {
            "SPONSORED · Unlock Cyber Husky & Golden Lion in Puppy Shop",
            "GOOGLE ADMOB · Titanium Ink resists heavy uplift swarms",
            "SPONSORED · Go Ad-Free Forever ($8.99 or 1,200 AGS)",
            "GOOGLE ADMOB · 30 Signature + Infinite Auto-Stages Ready!"
    };

    public MonetizationManager(SharedPreferences prefs, GameConfig config) {
        this.prefs = prefs;
        // A null config falls back to a default GameConfig, so every getter below can read config
        // without a null check.
        this.config = config == null ? new GameConfig() : config;
        adsRemoved = prefs.getBoolean("iap_ads_removed", false);
        AgsAdMobHelper.setAdsDisabled(adsRemoved);
        stagesSinceAd = prefs.getInt("ads_stages_counter", 0);
        String today = dayKey();
        // The stored day defaults to today, so on first run the branch below reads a rewarded
        // count of 0.
        lastRewardDay = prefs.getString("ads_reward_day", today);
        // On a new day the count is reset in memory only; it reaches storage on the next
        // saveState.
        if (!today.equals(lastRewardDay)) { rewardedToday = 0; lastRewardDay = today; }
        else rewardedToday = prefs.getInt("ads_rewarded_today", 0);
    }

    private String dayKey() {
        return RetentionEngine.localDayKey(0);
    }

    /**
     * Writes all four fields in one edit so they are never persisted out of step; apply() commits
     * asynchronously.
     */
    private void saveState() {
        prefs.edit().putBoolean("iap_ads_removed", adsRemoved).putInt("ads_stages_counter", stagesSinceAd)
                .putInt("ads_rewarded_today", rewardedToday).putString("ads_reward_day", lastRewardDay).apply();
    }

    public boolean areAdsRemoved() { return adsRemoved; }
    /**
     * Tells the helper before the early-out, so the helper is disabled even when the flag was
     * already true.
     */
    public void unlockNoAds() {
        AgsAdMobHelper.setAdsDisabled(true);
        if (!adsRemoved) { adsRemoved = true; saveState(); }
    }
    public int getInterstitialEveryLevels() { return config.interstitialEveryLevels; }
    public int getRewardedAdCoins() { return config.rewardedAdCoins; }
    public int getRewardedDailyCap() { return config.rewardedAdDailyCap; }
    public float getInterstitialDuration() { return config.interstitialDurationSeconds; }
    public String getNoAdsPriceLabel() { return config.removeAdsPriceLabel; }
    public int getRemoveAdsCoinsCost() { return config.removeAdsCoinsCost; }
    public int getNoAdsBonusAgc() { return config.removeAdsBonusCoins; }

    /**
     * With every=5 and stagesSinceAd=3, this returns 2. When ads are removed it returns 999 as a
     * large sentinel.
     */
    public int getStagesUntilNextInterstitial() {
        if (adsRemoved) return 999;
        // A config value of 0 or less is clamped to 1, which also avoids a modulo by zero.
        int every = Math.max(1, config.interstitialEveryLevels);
        int left = every - (stagesSinceAd % every);
        return left == 0 ? every : left;
    }

    /**
     * Counts one finished stage and reports whether an interstitial is due. With every=5 and the
     * counter at 4, the counter becomes 5, the method returns true, and the counter resets to 0.
     */
    public boolean recordStageAndCheckInterstitial() {
        if (adsRemoved) return false;
        int every = Math.max(1, config.interstitialEveryLevels);
        stagesSinceAd++;
        boolean show = stagesSinceAd >= every;
        if (show) stagesSinceAd = 0;
        saveState();
        return show;
    }

    public boolean canWatchRewardedAd() { return getRemainingRewardedToday() > 0; }

    /**
     * Rolls the quota over on a day change before answering. For example, with a cap of 3 and 1 ad
     * watched, this returns 2. The result never drops below 0 even if the cap is lowered.
     */
    public int getRemainingRewardedToday() {
        String today = dayKey();
        if (!today.equals(lastRewardDay)) {
            rewardedToday = 0; lastRewardDay = today; saveState();
        }
        return Math.max(0, config.rewardedAdDailyCap - rewardedToday);
    }

    /**
     * The count is not checked against the cap here, so callers are expected to check
     * canWatchRewardedAd first.
     */
    public void markRewardedAdWatched() {
        String today = dayKey();
        // Repeats the day rollover so an ad watched just after midnight counts toward the new day.
        if (!today.equals(lastRewardDay)) { rewardedToday = 0; lastRewardDay = today; }
        rewardedToday++;
        saveState();
    }

    public String getRotatingBannerHeadline(float elapsed) {
        // Each headline lasts six seconds. At elapsed=13, 13/6 truncates to 2, giving index 2; at
        // elapsed=25 the value 4 wraps to index 0. Math.abs keeps the index valid for negative
        // time.
        int idx = Math.abs((int)(elapsed / 6f)) % BANNER_HEADLINES.length;
        return BANNER_HEADLINES[idx];
    }

    /**
     * agc is a signed delta: positive for coins granted, negative for coins the caller must
     * deduct.
     */
    public interface PurchaseCallback { void onCoinsGranted(int agc, boolean adsRemoved); }

    /** One-time No-Ads SKU - pay money OR spend AGS coins for permanent ad removal */
    public void showNoAdsPurchaseDialog(final Context ctx, final int currentWalletCoins, final PurchaseCallback cb) {
        if (adsRemoved) {
            Toast.makeText(ctx, "No-Ads Forever Pass is already active!", Toast.LENGTH_SHORT).show();
            return;
        }
        // These values are captured once, so the button labels and the click handlers agree even
        // if config changes while the dialog is open.
        final int coinCost = config.removeAdsCoinsCost;
        final String priceLabel = config.removeAdsPriceLabel;
        final int bonus = config.removeAdsBonusCoins;
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle("REMOVE ADS FOREVER");
        LinearLayout box = new LinearLayout(ctx); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(48, 24, 48, 12);
        TextView info = new TextView(ctx);
        info.setText(
                "Unlock Ad-Free Gameplay Permanently:\n\n" +
                "• Removes Home Banners & 5-Stage Interstitials\n" +
                "• Option 1: Pay " + priceLabel + " (+" + bonus + " Bonus AGS)\n" +
                "• Option 2: Spend " + coinCost + " AGS Coins (Wallet: " + currentWalletCoins + " AGS)\n\n" +
                "SKU: " + SKU_NO_ADS);
        info.setTextColor(Color.DKGRAY);
        box.addView(info);
        b.setView(box);
        b.setPositiveButton("Unlock " + priceLabel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // Both unlock paths also zero the stage counter, so a later unlock does not
                // inherit old pacing.
                adsRemoved = true; stagesSinceAd = 0; saveState();
                Toast.makeText(ctx, "NO ADS Activated! +" + bonus + " AGS credited!", Toast.LENGTH_LONG).show();
                if (cb != null) cb.onCoinsGranted(bonus, true);
            }
        });
        b.setNeutralButton("Use " + coinCost + " AGS", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                // The wallet balance is the one passed in when the dialog was built; it is not
                // refreshed, and a shortfall leaves all state unchanged.
                if (currentWalletCoins < coinCost) {
                    Toast.makeText(ctx, "Need " + (coinCost - currentWalletCoins) + " more AGS!", Toast.LENGTH_SHORT).show();
                    return;
                }
                adsRemoved = true; stagesSinceAd = 0; saveState();
                Toast.makeText(ctx, "NO ADS unlocked with " + coinCost + " AGS!", Toast.LENGTH_LONG).show();
                // Negative coinCost tells the caller to deduct the coins; this class does not hold
                // the wallet.
                if (cb != null) cb.onCoinsGranted(-coinCost, true);
            }
        });
        b.setNegativeButton("Cancel", null);
        b.show();
    }

    /**
     * Builds a confirm dialog for one pack; confirming changes no state in this manager.
     */
    public void showCoinPackDialog(final Context ctx, final CoinPack pack, final PurchaseCallback cb) {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle(pack.title + " (" + pack.priceLabel + ")");
        LinearLayout box = new LinearLayout(ctx); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(48, 24, 48, 12);
        TextView info = new TextView(ctx);
        info.setText("Credits +" + pack.agcAmount + " AGS to your Paw Shield Wallet.\n\nSKU: " + pack.sku + "\nPlay Billing Dev Sandbox.");
        info.setTextColor(Color.DKGRAY);
        box.addView(info);
        b.setView(box);
        b.setPositiveButton("Buy " + pack.priceLabel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int w) {
                Toast.makeText(ctx, "+" + pack.agcAmount + " AGS credited!", Toast.LENGTH_LONG).show();
                // Passes false because a coin pack never changes the ad-removal status.
                if (cb != null) cb.onCoinsGranted(pack.agcAmount, false);
            }
        });
        b.setNegativeButton("Cancel", null);
        b.show();
    }
}
