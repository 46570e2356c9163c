/*
 * Holds the game's economy and physics numbers as public fields that start at built-in defaults.
 * load creates one instance and overwrites each field for which assets/game_config.json has a key.
 * Every exception the body can throw comes from opening, reading or parsing the file, and all of
 * these happen before the first field is assigned. So a missing or malformed file returns an
 * object with every default intact.
 */
package com.zentavel.pawshield;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Tunable economy and physics values, read from assets/game_config.json over these defaults. */
public class GameConfig {
    /**
     * Every field keeps its initializer value unless load finds a matching key, so a config file
     * may list any subset of keys.
     */
    public int baseCoinsPerWin = 10;
    public int bonusCoinsPerStar = 5;
    public int milestoneIntervalLevels = 5;
    public int milestoneBonusCoins = 20;
    public int hintCostCoins = 25;
    public int skipLevelCostCoins = 75;
    public int interstitialEveryLevels = 5;
    public int rewardedAdCoins = 25;
    public int rewardedAdDailyCap = 5;
    public int removeAdsCoinsCost = 1200;
    public int removeAdsBonusCoins = 500;
    public float interstitialDurationSeconds = 3.5f;
    public float heavyBeeLiftImpulse = 300f;
    public String removeAdsPriceLabel = "$8.99";

    /** A missing or unreadable file, or a missing or unreadable key, keeps the default. */
    public static GameConfig load(Context context) {
        GameConfig c = new GameConfig();
        try (InputStream in = context.getAssets().open("game_config.json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // Copies the asset in 4 KB chunks until read returns -1 at end of stream, then decodes
            // the whole buffer as UTF-8 text.
            for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
            // Invalid JSON throws here, before any field is touched, so every default survives.
            JSONObject j = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            // Each optInt call falls back to the field's current value, which is still the default
            // at this point.
            c.baseCoinsPerWin = j.optInt("baseCoinsPerWin", c.baseCoinsPerWin);
            c.bonusCoinsPerStar = j.optInt("bonusCoinsPerStar", c.bonusCoinsPerStar);
            c.milestoneIntervalLevels = j.optInt("milestoneIntervalLevels", c.milestoneIntervalLevels);
            c.milestoneBonusCoins = j.optInt("milestoneBonusCoins", c.milestoneBonusCoins);
            c.hintCostCoins = j.optInt("hintCostCoins", c.hintCostCoins);
            c.skipLevelCostCoins = j.optInt("skipLevelCostCoins", c.skipLevelCostCoins);
            c.interstitialEveryLevels = j.optInt("interstitialEveryLevels", c.interstitialEveryLevels);
            c.rewardedAdCoins = j.optInt("rewardedAdCoins", c.rewardedAdCoins);
            c.rewardedAdDailyCap = j.optInt("rewardedAdDailyCap", c.rewardedAdDailyCap);
            c.removeAdsCoinsCost = j.optInt("removeAdsCoinsCost", c.removeAdsCoinsCost);
            c.removeAdsBonusCoins = j.optInt("removeAdsBonusCoins", c.removeAdsBonusCoins);
            // JSON numbers come back as double and are narrowed to float, so a file value of 3.5
            // becomes 3.5f.
            c.interstitialDurationSeconds = (float) j.optDouble("interstitialDurationSeconds", c.interstitialDurationSeconds);
            c.heavyBeeLiftImpulse = (float) j.optDouble("heavyBeeLiftImpulse", c.heavyBeeLiftImpulse);
            c.removeAdsPriceLabel = j.optString("removeAdsPriceLabel", c.removeAdsPriceLabel);
        } catch (Exception ignored) {
            // Keeps the defaults set so far.
        }
        // Returns a usable object on every path; callers never receive null.
        return c;
    }
}
