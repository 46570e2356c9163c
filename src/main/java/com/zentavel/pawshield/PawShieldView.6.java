package com.zentavel.pawshield;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;

public class PawShieldView extends View implements Choreographer.FrameCallback {
    private final Paint paint;
    private final Paint bmpPaint;
    private final Paint textPaint;

    /**
     * Running clock that drives the sine animations here and the rotating banner headline.
     */
    private float totalTime;

    private final AgsApiClient api;
    private final RetentionEngine retention;
    private final MonetizationManager monetization;

    private Bitmap bmpGameLogo;

    private int walletCoins, selectedSkin, selectedInk, currentLevel, totalStars, highestUnlocked;
    private final String[] skinNames;
    private final String[] inkNames;

    private final RectF btnHomePlay, btnHomeLevels, btnHomeSkins, btnHomeShop,
            btnHomeWalletPill, btnHomeSettings, btnHomeStagePrev, btnHomeStageNext,
            btnHomeAccount, btnHomeAdNoAds, btnHomeDaily, btnHomeChampFlash;

    private String potdName;
    private int potdScore;
    private String potdMsg;

    /**
     * Lays out and paints the home screen and sets every btnHome* hit rect as it goes, so touch
     * tests always use the geometry of the last drawn frame. The header stacks top-down, the
     * bottom controls stack bottom-up, and the stage preview card fills the space between them.
     */
    private void drawHomeScreen(Canvas canvas, int w, int h, float scale) {
        drawSunnySkyBackdrop(canvas, w, h, 0);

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
        // The paint is shared, so switch back to FILL; every later fill assumes it.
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
        // The shadow copy is drawn first, offset by 2*scale, so the white title lands on top of
        // it.
        canvas.drawText("PAW SHIELD", w * 0.5f + 2f * scale, currentY + 92f * scale + 2f * scale, textPaint);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("PAW SHIELD", w * 0.5f, currentY + 92f * scale, textPaint);

        // 6. Stars & Progress Line
        textPaint.setTextSize(11.8f * scale);
        textPaint.setColor(Color.rgb(15, 23, 42));
        canvas.drawText("SAVE THE PUP  \u00b7  \u2605 " + totalStars + " STARS  \u00b7  STAGE " + highestUnlocked + "/100+", w * 0.5f, currentY + 110f * scale, textPaint);

        currentY = currentY + 120f * scale;
        btnHomeChampFlash.set(pad, currentY, w - pad, currentY + 46f * scale);
        // glow swings between 0 and 1 roughly every 1.96 s (2π/3.2). That moves the border's green
        // from 188 to 222 and its blue from 21 to 76.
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

        // This badge keeps no rect of its own; it sits inside btnHomeChampFlash.
        drawGradientBtn(canvas, new RectF(btnHomeChampFlash.right - 74f * scale, btnHomeChampFlash.centerY() - 13f * scale, btnHomeChampFlash.right - 8f * scale, btnHomeChampFlash.centerY() + 13f * scale), "TOP 10 \u25b8", Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), scale, 9.8f * scale);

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
        // Shows at least day 1, even when the streak count is 0.
        String dailyLbl = "STREAK DAY " + Math.max(1, retention.getCurrentStreak()) + " \u00b7 DAILY REWARD & MISSIONS";
        canvas.drawText(dailyLbl, btnHomeDaily.left + 13f * scale, btnHomeDaily.centerY() + 4f * scale, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setColor(unclaimedBadges > 0 ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
        String dailyAction = unclaimedBadges > 0 ? "CLAIM (" + unclaimedBadges + ") \u25b6" : "OPEN \u25b6";
        canvas.drawText(dailyAction, btnHomeDaily.right - 13f * scale, btnHomeDaily.centerY() + 4f * scale, textPaint);

        float btnH = 48f * scale;
        float gap = 8f * scale;
        // Three equal columns share the width left after both side pads and two gaps. For example,
        // w=400 and scale=1 gives (400-32-16)/3 ≈ 117.3 each.
        float rowW = (w - 2f * pad - 2f * gap) / 3.0f;
        float playY = h - safeBottom - btnH;
        btnHomeLevels.set(pad, playY, pad + rowW, playY + btnH);
        btnHomeSkins.set(pad + rowW + gap, playY, pad + 2f * rowW + gap, playY + btnH);
        // The right edge is pinned to w - pad, so float rounding never leaves a sliver at the
        // margin.
        btnHomeShop.set(pad + 2f * (rowW + gap), playY, w - pad, playY + btnH);

        drawGradientBtn(canvas, btnHomeLevels, "STAGES 1-100+", Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), scale, 12f * scale);
        drawGradientBtn(canvas, btnHomeSkins, "PUP & INK SHOP", Color.rgb(217, 119, 6), Color.rgb(180, 83, 9), scale, 12f * scale);
        drawGradientBtn(canvas, btnHomeShop, "AGS STORE", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), scale, 12f * scale);

        // The banner and the play button stack upward from here. bannerBottom moves up past the
        // banner only when ads are shown.
        float bannerBottom = playY - 9f * scale;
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
            // An empty rect contains no point, so the hidden no-ads button cannot be tapped.
            btnHomeAdNoAds.set(0, 0, 0, 0);
        }

        float playH = 54f * scale;
        btnHomePlay.set(pad, bannerBottom - playH, w - pad, bannerBottom);
        drawGradientBtn(canvas, btnHomePlay, "\u25b6   PLAY STAGE " + currentLevel, Color.rgb(34, 197, 94), Color.rgb(14, 165, 233), scale);

        float previewTop = btnHomeDaily.bottom + 9f * scale;
        // The card keeps at least 128*scale of height, even when the space above the play button
        // is smaller.
        float previewBottom = Math.max(previewTop + 128f * scale, btnHomePlay.top - 10f * scale);
        RectF stagePreviewCard = new RectF(pad, previewTop, w - pad, previewBottom);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(232, 15, 23, 42));
        canvas.drawRoundRect(stagePreviewCard, 22f * scale, 22f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f * scale);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(stagePreviewCard, 22f * scale, 22f * scale, paint);

        LevelEngine.LevelDef featured = LevelEngine.getLevel(currentLevel);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(10.8f * scale);
        textPaint.setColor(featured.procedural ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
        String modeTag = featured.procedural ? "AUTO-GENERATED INFINITE MODE \u00b7 STAGE " + currentLevel : "SIGNATURE CAMPAIGN \u00b7 STAGE " + currentLevel + " / 30";
        canvas.drawText(modeTag, stagePreviewCard.centerX(), stagePreviewCard.top + 22f * scale, textPaint);

        // The pup is centred between 32*scale below the top (under the mode tag) and playH above
        // the bottom, which keeps room for the title and hero lines.
        float pupAreaCentre = (stagePreviewCard.top + 32f * scale + stagePreviewCard.bottom - playH) * 0.5f;
        // Size is clamped to 52..122*scale after reserving 94*scale of the card for text. For
        // example, a 200*scale card gives 106*scale.
        float pupSize = Math.max(52f * scale, Math.min(122f * scale, stagePreviewCard.height() - 94f * scale));
        // The pup bobs ±4*scale around its centre. The buttons below use the unbobbed centre, so
        // they stay still.
        float pupFloat = pupAreaCentre + (float) Math.sin(totalTime * 3.0f) * 4f * scale;
        drawTintedPup(canvas, stagePreviewCard.centerX(), pupFloat, pupSize * 0.5f, false);

        // The prev/next hit areas are 46*scale wide and 48*scale tall, centred on the pup row.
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
        // selectedSkin and selectedInk must be valid indices into skinNames and inkNames, or this
        // line throws.
        canvas.drawText("Hero: " + skinNames[selectedSkin] + "  \u00b7  Ink: " + inkNames[selectedInk], stagePreviewCard.centerX(), stagePreviewCard.bottom - 15f * scale, textPaint);
    }

}
