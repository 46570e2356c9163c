package com.zentavel.pawshield;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.View;

/**
 * Draws the coin store and settings screens. Each draw also stores that screen's button bounds in
 * the RectF fields below.
 */
public class PawShieldView extends View implements Choreographer.FrameCallback {

    // ── Screen button bounds ───────────────────────────────────────────────────
    private final RectF btnShopStarter;
    /**
     * These bounds are filled in while drawing, so taps match the layout of the last frame drawn.
     * A rect set to (0, 0, 0, 0) is empty, and RectF.contains never matches it.
     */
    private final RectF btnShopNoAds;
    /**
     * The store loop writes btnShopPacks[0..3], so this array needs at least four entries.
     */
    private final RectF[] btnShopPacks;
    private final RectF btnShopRewarded;
    private final RectF btnBack;

    private final RectF btnSetSound;
    private final RectF btnSetMusic;
    private final RectF btnSetHaptics;
    private final RectF btnSetIntro;
    private final RectF btnSetNotif;
    private final RectF btnSetAccount;
    private final RectF btnSetSync;
    private final RectF btnSetInvite;
    private final RectF btnSetSignOut;

    private final Paint paint;
    private final Paint textPaint;

    private final SoundEngine sound;
    private final AgsApiClient api;
    private final RetentionEngine retention;
    private final MonetizationManager monetization;

    private boolean hapticsEnabled;

    private int walletCoins;

    // ── Coin Store / Shop Catalog ──────────────────────────────────────────────
    private void drawCoinsStoreScreen(Canvas c, int w, int h, float d) {
        // Header and footer margins scale with height but never drop below 40d and 24d. At h = 800
        // and d = 1 that is max(40, 38.4) = 40 and max(24, 24) = 24.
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
        paint.setShader(new LinearGradient(btnShopNoAds.left, noAdsY, btnShopNoAds.right, noAdsY + noAdsH,
                monetization.areAdsRemoved() ? Color.rgb(6, 78, 59) : Color.rgb(37, 99, 235),
                Color.rgb(15, 23, 42), Shader.TileMode.CLAMP));
        c.drawRoundRect(btnShopNoAds, 18f * d, 18f * d, paint);
        // Clear the gradient here, or it would override the plain colours of every later fill and
        // stroke made with this paint.
        paint.setShader(null);

        // Filling and then stroking the same rounded rect gives the card its border. The pack
        // cards and the settings card do the same.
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
        // This leaves room for the 58d rewarded button plus a 12d gap above the back button, since
        // 70 - 58 = 12.
        float gridBottom = h - buttonBottomMargin - itemH - 70f * d;
        float gridH = gridBottom - gridTop;
        // Two columns with a 10d gutter. For w = 400 and d = 1 this gives (400 - 32 - 10) / 2 =
        // 179.
        float cardW = (w - 2 * margin - 10f * d) * 0.5f;
        // Subtracts the 10d row gap and 14d of bottom spacing. At h = 800 and d = 1, gridTop is
        // 262 and gridBottom is 652, so cardH = (390 - 24) / 2 = 183. The 96d floor holds even
        // when gridH is smaller, and the second row then extends past gridBottom.
        float cardH = Math.max(96f * d, (gridH - 14f * d - 10f * d) * 0.5f);

        // Badge text, badge colour and border colour are chosen by index, not read from the pack.
        // They stay with positions 0-3 if COIN_PACKS is reordered.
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

            // The shared text paint keeps whatever the previous block set, so align, size and
            // colour are set before each draw.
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
        // Zero or fewer remaining ads switches to the cap label and grey colours. The button
        // bounds are still set in that case.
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
        // Rows are spaced rowH + 8d apart, starting one row height below the header margin.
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
        // The subtitle reads indices 0-2, so getPreferredHours must return at least three hours.
        int[] lastH = retention.getPreferredHours();
        int npd = retention.getNotifPerDay();
        // Any count of zero or below shows OFF and the inactive toggle state.
        String notifBadge = npd > 0 ? npd + "x/DAY" : "OFF";
        drawSettingRow(c, btnSetNotif, "SMART PUSH REMINDERS", "Peak Hours: " + lastH[0] + "h / " + lastH[1] + "h / " + lastH[2] + "h (Quiet 22h-07h)", notifBadge, npd > 0, d);

        // 2. AGS Cloud Account linking panel
        float cardY = rowY + rowH + 14f * d;
        float cardH = 190f * d;
        // The card bottom is capped to end 16d above the 54d back button, so the card shrinks on
        // short screens.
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
            btnSetSync.set(cardRect.left + margin, cardRect.bottom - 72f * d, cardRect.left + margin + actionBtnW, cardRect.bottom - 18f * d);
            btnSetInvite.set(btnSetSync.right + 10f * d, cardRect.bottom - 72f * d, btnSetSync.right + 10f * d + actionBtnW, cardRect.bottom - 18f * d);
            // Sign out stretches to the card's right margin, absorbing any rounding left by the
            // other two widths.
            btnSetSignOut.set(btnSetInvite.right + 10f * d, cardRect.bottom - 72f * d, cardRect.right - margin, cardRect.bottom - 18f * d);

            // The account buttons not shown in the current login state are emptied, so taps cannot
            // hit bounds left from the other state.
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

}
