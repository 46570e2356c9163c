package com.zentavel.pawshield;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.View;

/**
 * Custom game view driven by Choreographer frame callbacks.
 */
public class PawShieldView extends View implements Choreographer.FrameCallback {

    private Bitmap bmpPupHappy;
    private Bitmap bmpPupStung;
    private int selectedSkin;
    /** RGB tint per skin index (0 = no tint / default). */
    private final int[] skinTintColors;
    private float adCountdown;
    private boolean adRewardedMode;
    private String adRewardSubtitle;
    private final RectF btnAdContinue;
    private final RectF btnAdRemoveAds;
    private final Paint paint;
    private final Paint bmpPaint;
    private final Paint textPaint;
    private final MonetizationManager monetization;

    private void drawKingCrown(Canvas canvas, float cx, float cy, float sz) {
        // paint is shared across draw helpers, so a shader left from an earlier call is cleared
        // first. Otherwise it would override the fill colour.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        float w = sz * 1.15f;
        float h = sz * 0.85f;
        Path crownPath = new Path();
        crownPath.moveTo(cx - w * 0.78f, cy + h * 0.52f);
        crownPath.lineTo(cx - w * 0.96f, cy - h * 0.48f);
        crownPath.lineTo(cx - w * 0.36f, cy + h * 0.04f);
        crownPath.lineTo(cx, cy - h * 0.82f);
        crownPath.lineTo(cx + w * 0.36f, cy + h * 0.04f);
        crownPath.lineTo(cx + w * 0.96f, cy - h * 0.48f);
        crownPath.lineTo(cx + w * 0.78f, cy + h * 0.52f);
        crownPath.close();

        // Gold gradient for a metallic depth effect
        paint.setColor(Color.WHITE);
        paint.setShader(new LinearGradient(
            cx, cy - h * 1.0f, cx, cy + h * 0.6f,
            Color.rgb(254, 240, 138), // Light gold
            Color.rgb(217, 119, 6),   // Deep amber
            Shader.TileMode.CLAMP
        ));
        canvas.drawPath(crownPath, paint);
        paint.setShader(null);

        // Dark rim around the crown
        paint.setStyle(Paint.Style.STROKE);
        // The 1.2 px floor keeps the rim visible on small crowns. For example, sz 8 gives 0.8,
        // raised to 1.2. The band outline below reuses this width.
        paint.setStrokeWidth(Math.max(1.2f, sz * 0.1f));
        paint.setColor(Color.rgb(120, 53, 15));
        canvas.drawPath(crownPath, paint);

        // Deep band middle
        RectF baseBand = new RectF(cx - w * 0.78f, cy + h * 0.34f, cx + w * 0.78f, cy + h * 0.66f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(180, 83, 9));
        canvas.drawRoundRect(baseBand, sz * 0.14f, sz * 0.14f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(120, 53, 15));
        canvas.drawRoundRect(baseBand, sz * 0.14f, sz * 0.14f, paint);

        // Decorative gems on crown tips
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(254, 249, 195));
        canvas.drawCircle(cx - w * 0.96f, cy - h * 0.52f, sz * 0.14f, paint);
        canvas.drawCircle(cx, cy - h * 0.86f, sz * 0.17f, paint);
        canvas.drawCircle(cx + w * 0.96f, cy - h * 0.52f, sz * 0.14f, paint);
        paint.setColor(Color.rgb(244, 63, 94)); // Red ruby in the center
        canvas.drawCircle(cx, cy + h * 0.14f, sz * 0.16f, paint);
        paint.setColor(Color.rgb(56, 189, 248)); // Cyan jewel
        canvas.drawCircle(cx - w * 0.42f, cy + h * 0.22f, sz * 0.11f, paint);
        paint.setColor(Color.rgb(52, 211, 153)); // Emerald green jewel
        canvas.drawCircle(cx + w * 0.42f, cy + h * 0.22f, sz * 0.11f, paint);
    }

    private void drawInterstitialAdScreen(Canvas canvas, int w, int h, float density) {
        drawDarkPanelBg(canvas, w, h);
        float margin = 24 * density;
        RectF panel = new RectF(margin, h * 0.25f, w - margin, h * 0.72f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(17, 25, 48));
        canvas.drawRoundRect(panel, 24 * density, 24 * density, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22 * density);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(adRewardedMode ? "REWARDED VIDEO AD" : "SPONSORED BREAK", panel.centerX(), panel.top + 58 * density, textPaint);
        textPaint.setTextSize(13 * density);
        textPaint.setColor(Color.rgb(148, 163, 184));
        String sub = adRewardedMode
                ? (adRewardSubtitle != null && !adRewardSubtitle.isEmpty() ? adRewardSubtitle : "Earn +" + monetization.getRewardedAdCoins() + " AGS")
                : "Go Ad-Free Forever (" + monetization.getNoAdsPriceLabel() + " or " + monetization.getRemoveAdsCoinsCost() + " AGS)";
        canvas.drawText(sub, panel.centerX(), panel.top + 92 * density, textPaint);
        boolean adsOff = monetization.areAdsRemoved();

        // Leave room below the continue button for the remove-ads button when it is shown
        float btnTop = panel.bottom - (adsOff ? 94 : 134) * density;
        // With the remove-ads button shown, continue spans bottom−134 to bottom−78 dp and
        // remove-ads spans bottom−66 to bottom−16, leaving a 12 dp gap. Without it, continue sits
        // at bottom−94 to bottom−38.
        btnAdContinue.set(panel.left + 20 * density, btnTop, panel.right - 20 * density, btnTop + 56 * density);
        // Rounding up means 0.2 s left still reads "WAIT 1s", and "WAIT 0s" never appears while
        // the countdown is positive.
        String timerStr = adCountdown > 0 ? "WAIT " + (int) Math.ceil(adCountdown) + "s" : (adRewardedMode ? "CLAIM REWARD" : "CONTINUE");
        drawGradientBtn(canvas, btnAdContinue, timerStr, adCountdown > 0 ? Color.rgb(51, 65, 85) : Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), density, 14f * density);

        if (!adsOff) {
            btnAdRemoveAds.set(panel.left + 20 * density, panel.bottom - 66 * density, panel.right - 20 * density,
                    panel.bottom - 16 * density);
            drawGradientBtn(canvas, btnAdRemoveAds, "REMOVE ADS (" + monetization.getNoAdsPriceLabel() + " / " + monetization.getRemoveAdsCoinsCost() + " AGS)", Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), density, 12.5f * density);
        } else {
            // Clearing the rect leaves no bounds from an earlier frame once ads are removed.
            btnAdRemoveAds.setEmpty();
        }
    }

    private void drawDarkPanelBg(Canvas canvas, int w, int h) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, 0, h, Color.rgb(6, 11, 28), Color.rgb(10, 22, 52), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        // The shader is removed so the next helper using paint gets a plain colour.
        paint.setShader(null);
    }

    /** Draws the player pup sprite, tinted by the selected skin unless stung. */
    private void drawTintedPup(Canvas canvas, float cx, float cy, float sz, boolean stung) {
        Bitmap img = stung ? bmpPupStung : bmpPupHappy;
        if (img == null) return;

        // selectedSkin must be a valid index into skinTintColors. A tint of 0 means the sprite is
        // drawn unfiltered.
        int skinTint = skinTintColors[selectedSkin];
        if (!stung && skinTint != 0) {
            ColorMatrix cm = new ColorMatrix();
            // Scales each RGB channel toward the skin color
            cm.setScale(
                0.35f + (Color.red(skinTint) / 220f),
                0.35f + (Color.green(skinTint) / 220f),
                0.35f + (Color.blue(skinTint) / 220f),
                1.0f
            );
            bmpPaint.setColorFilter(new ColorMatrixColorFilter(cm));
        }

        // The sprite is stretched into a 2·sz square whatever its aspect ratio.
        canvas.drawBitmap(img, null, new RectF(cx - sz, cy - sz, cx + sz, cy + sz), bmpPaint);
        // bmpPaint is shared, so the filter is cleared after every draw and later bitmaps are not
        // tinted. The early return above happens before any filter is set.
        bmpPaint.setColorFilter(null);
    }

    private void drawGradientBtn(Canvas canvas, RectF r, String label, int c1, int c2, float d) {
        drawGradientBtn(canvas, r, label, c1, c2, d, 18f * d);
    }

    private void drawGradientBtn(Canvas canvas, RectF r, String label, int c1, int c2, float d, float textPx) {
        // Both the fill and the outline are recomputed from r on every call, so r must already be
        // laid out.
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom, c1, c2, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(r, 16 * d, 16 * d, paint);
        // The shader is cleared before stroking; otherwise the white outline would be painted with
        // the gradient.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.8f * d);
        paint.setColor(Color.argb(170, 255, 255, 255));
        canvas.drawRoundRect(r, 16 * d, 16 * d, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textPx);
        textPaint.setColor(Color.WHITE);
        // Shifting the baseline down by 0.35 of the text size roughly centres the caps vertically.
        // For example, 18 dp text sits 6.3 dp below centre.
        canvas.drawText(label, r.centerX(), r.centerY() + textPx * 0.35f, textPaint);
    }

    private void drawSmallBtn(Canvas canvas, RectF r, String label, float d) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(225, 15, 23, 42));
        canvas.drawRoundRect(r, 12 * d, 12 * d, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * d);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(r, 12 * d, 12 * d, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(17 * d);
        textPaint.setColor(Color.WHITE);
        // The 6 dp offset is about 0.35 × 17 dp, matching the centring used by drawGradientBtn.
        canvas.drawText(label, r.centerX(), r.centerY() + 6 * d, textPaint);
    }

    private void drawChipBtn(Canvas canvas, RectF r, String label, int color, float d) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRoundRect(r, 10 * d, 10 * d, paint);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * d);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(label, r.centerX(), r.centerY() + 4 * d, textPaint);
    }

}
