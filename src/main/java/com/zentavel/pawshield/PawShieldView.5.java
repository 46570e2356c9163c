package com.zentavel.pawshield;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.View;
import android.widget.Toast;
import java.util.List;
import java.util.Random;

public class PawShieldView extends View implements Choreographer.FrameCallback
{
    // Short-lived spark particle
    private static class Particle
    {
        float x, y;
        float vx, vy;
        float life;
        float maxLife;
        float size;
        int color;
    }

    /**
     * Sizes on screens are multiplied by min(width, height) / 412, so a 1080-wide portrait screen
     * gives a scale of about 2.62.
     */
    private static final float DESIGN_W = 412f;
    /**
     * The play field is a fixed 1000 x 1600 world, fitted into the view by updateWorldTransform.
     */
    private static final float WORLD_W = 1000f;
    private static final float WORLD_H = 1600f;

    /**
     * These values drive the switch in onDraw; any other value draws nothing that frame.
     */
    private static final int SCREEN_SPLASH = 0, SCREEN_HOME = 1, SCREEN_GAME = 2;
    private static final int SCREEN_LEVELS = 3, SCREEN_SKINS = 4, SCREEN_COINS = 5;
    private static final int SCREEN_SETTINGS = 6, SCREEN_INTERSTITIAL = 7;
    private static final int SCREEN_DAILY = 8, SCREEN_LEADERBOARD = 9;

    private Bitmap bmpBee;
    private Bitmap bmpBrandLogo;
    private Bitmap bmpGameLogo;
    private Bitmap bmpHive;
    private Bitmap bmpPupHappy;

    private float totalTime;
    private int currentScreen;
    private boolean splashLogoPhase;
    private float splashTimer;
    private int onboardingStep;

    private float worldScale;
    private float worldOffX;
    private float worldOffY;

    private final Random rng;
    private final List<Particle> particles;

    // Rewarded ad state
    private boolean adRewardedMode;
    private float adCountdown;
    private int adRewardReturnScreen;
    private int adRewardKind;
    private boolean adRewardGranted;
    private String adRewardSubtitle;

    private boolean pendingInterstitialAd;

    private final RectF btnOnboardGo;
    private final RectF btnOnboardSkip;

    private final Paint paint;
    private final Paint bmpPaint;
    private final Paint textPaint;

    private final MonetizationManager monetization;

    /**
     * When the rewarded cap is reached this returns before touching any ad state, so the current
     * screen stays as it is.
     */
    private void launchRewardedAd(int adRewardKind, int adRewardReturnScreen, String subtitle)
    {
        if (!monetization.canWatchRewardedAd())
        {
            Toast.makeText(getContext(), "Daily Rewarded Ad cap reached!", Toast.LENGTH_SHORT).show();
            return;
        }
        adRewardedMode = true;
        this.adRewardKind = adRewardKind;
        this.adRewardReturnScreen = adRewardReturnScreen;
        // A null subtitle is stored as an empty string so drawing code never sees null.
        adRewardSubtitle = subtitle == null ? "" : subtitle;
        // Cleared for each new ad so a reward from an earlier ad is not carried over.
        adRewardGranted = false;
        // The rewarded countdown uses the same duration as an interstitial.
        adCountdown = monetization.getInterstitialDuration();
        // The screen switch comes last, after all ad state is set, so the first ad frame sees the
        // new values.
        currentScreen = SCREEN_INTERSTITIAL;
    }

    /**
     * Moves on after a stage, showing one pending interstitial first unless ads are removed. When
     * ads are removed the pending flag is left as is and navigation happens at once.
     */
    private void navigateAfterStage(int nextScreen, int nextLevel)
    {
        if (pendingInterstitialAd && !monetization.areAdsRemoved())
        {
            // Cleared before the ad is shown so one pending request shows one interstitial.
            pendingInterstitialAd = false;
            // Continue navigation once the interstitial has finished
            AgsAdMobHelper.showInterstitial(null, () ->
            {
                // Navigation runs only in the callback, so the next stage does not start behind
                // the ad.
                if (nextScreen == SCREEN_GAME)
                {
                    startStage(nextLevel);
                }
                else
                {
                    currentScreen = nextScreen;
                }
            });
        }
        else if (nextScreen == SCREEN_GAME)
        {
            startStage(nextLevel);
        }
        else
        {
            currentScreen = nextScreen;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        initBitmaps();

        // Clamped to 1 so scale math never divides by or scales to zero before layout.
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        float scale = Math.min(width, height) / DESIGN_W;
        // Recomputed every frame so a resize updates the world mapping before anything draws.
        updateWorldTransform(width, height);
        
        switch (currentScreen)
        {
            case SCREEN_SPLASH:
                drawSplashAndOnboarding(canvas, width, height, scale);
                break;
            case SCREEN_HOME:
                drawHomeScreen(canvas, width, height, scale);
                break;
            case SCREEN_GAME:
                drawGameplayScreen(canvas, width, height, scale);
                break;
            case SCREEN_LEVELS:
                drawLevelsScreen(canvas, width, height, scale);
                break;
            case SCREEN_SKINS:
                drawSkinsShopScreen(canvas, width, height, scale);
                break;
            case SCREEN_COINS:
                drawCoinsStoreScreen(canvas, width, height, scale);
                break;
            case SCREEN_SETTINGS:
                drawSettingsScreen(canvas, width, height, scale);
                break;
            case SCREEN_DAILY:
                drawDailyScreen(canvas, width, height, scale);
                break;
            case SCREEN_LEADERBOARD:
                drawLeaderboardScreen(canvas, width, height, scale);
                break;
            case SCREEN_INTERSTITIAL:
                drawInterstitialAdScreen(canvas, width, height, scale);
                break;
        }
    }

    // --- PARTICLE SPAWNERS ---
    private void spawnSparks(float cx, float cy, int color, int count)
    {
        for (int i = 0; i < count; i++)
        {
            Particle p = new Particle();
            p.x = cx;
            p.y = cy;
            // 6.283 is about 2 pi, a full circle of directions.
            float angle = rng.nextFloat() * 6.283f;
            // Speed ranges from 90 to 430 units per second.
            float spd = 90f + rng.nextFloat() * 340f;
            p.vx = (float) Math.cos(angle) * spd;
            // Subtracting 90 tips every spark upward, since screen y grows downward.
            p.vy = (float) Math.sin(angle) * spd - 90f;
            // Lifetime is 0.45 to 0.9 seconds and size is 6 to 14.
            p.maxLife = 0.45f + rng.nextFloat() * 0.45f;
            p.size = 6f + rng.nextFloat() * 8f;
            p.color = color;
            particles.add(p);
        }
    }

    /**
     * Fits the world inside the view without stretching and centres it. At 1080 x 2340 the scale
     * is min(1.08, 1.4625) = 1.08, the x offset is 0 and the y offset is (2340 - 1728) / 2 = 306.
     */
    private void updateWorldTransform(int width, int height)
    {
        float scale = Math.min(width / WORLD_W, height / WORLD_H);
        worldScale = scale;
        worldOffX = (width - WORLD_W * scale) * 0.5f;
        worldOffY = (height - WORLD_H * scale) * 0.5f;
    }

    private float toWorldX(float screenX)
    {
        // The floor of 0.001 avoids dividing by zero before the first transform is computed.
        float safeScale = Math.max(0.001f, worldScale);
        // This undoes the offset and scale. At scale 1.08 and x offset 0, screen x 540 maps to
        // world x 500.
        return (screenX - worldOffX) / safeScale;
    }

    private float toWorldY(float screenY)
    {
        float safeScale = Math.max(0.001f, worldScale);
        return (screenY - worldOffY) / safeScale;
    }

    /**
     * World indices 1 to 5 have their own sky colours; any other index uses the default blue.
     */
    private void drawSunnySkyBackdrop(Canvas canvas, int width, int height, int worldIndex)
    {
        int topCol;
        int bottomCol;

        if (worldIndex == 4)
        {
            topCol = Color.rgb(14, 116, 144);
            bottomCol = Color.rgb(167, 243, 208);
        }
        else if (worldIndex == 5)
        {
            topCol = Color.rgb(56, 189, 248);
            bottomCol = Color.rgb(254, 243, 199);
        }
        else if (worldIndex == 1)
        {
            topCol = Color.rgb(30, 58, 138);
            bottomCol = Color.rgb(251, 146, 60);
        }
        else if (worldIndex == 2)
        {
            topCol = Color.rgb(2, 132, 199);
            bottomCol = Color.rgb(186, 230, 253);
        }
        else if (worldIndex == 3)
        {
            topCol = Color.rgb(67, 20, 7);
            bottomCol = Color.rgb(234, 88, 12);
        }
        else
        {
            topCol = Color.rgb(14, 165, 233);
            bottomCol = Color.rgb(186, 230, 253);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, 0, height, topCol, bottomCol, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        // The shader is cleared so later plain fills on the shared paint are not drawn with the
        // gradient.
        paint.setShader(null);

        paint.setColor(worldIndex == 3 ? Color.argb(45, 255, 255, 255) : Color.argb(120, 255, 255, 255));
        for (int i = 0; i < 4; i++)
        {
            float speed = 12f + i * 3f;
            // Clouds drift at 12, 15, 18 and 21 px/s and wrap over width + 260. They run from 130
            // px off the left edge to 130 px off the right, so they enter and leave out of view.
            float cloudX = (totalTime * speed + i * 290f) % (width + 260f) - 130f;
            // The row index i % 3 gives heights of 14%, 22% and 30%, and the fourth cloud shares
            // the first row.
            float cloudY = height * (0.14f + (i % 3) * 0.08f);
            canvas.drawCircle(cloudX, cloudY, width * 0.08f, paint);
            canvas.drawCircle(cloudX + width * 0.06f, cloudY - width * 0.015f, width * 0.09f, paint);
            canvas.drawCircle(cloudX + width * 0.12f, cloudY, width * 0.07f, paint);
        }

        if (worldIndex == 4)
        {
            paint.setColor(Color.argb(38, 20, 83, 45));
            canvas.drawRect(width * 0.05f, height * 0.44f, width * 0.14f, height, paint);
            canvas.drawRect(width * 0.86f, height * 0.44f, width * 0.95f, height, paint);
        }
        else if (worldIndex == 5)
        {
            paint.setColor(Color.argb(30, 146, 64, 14));
            canvas.drawRect(0, height * 0.56f, width, height, paint);
        }
    }

    private void drawSplashAndOnboarding(Canvas canvas, int width, int height, float scale)
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, 0, height, Color.rgb(6, 12, 32), Color.rgb(12, 74, 110), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        if (splashLogoPhase)
        {
            // Both buttons are emptied during the logo phase. An empty RectF contains no point, so
            // taps there hit nothing.
            btnOnboardSkip.set(0, 0, 0, 0);
            btnOnboardGo.set(0, 0, 0, 0);
            
            float centerX = width * 0.5f;
            float centerY = height * 0.40f;
            
            // Glowing halo behind logo
            paint.setShader(new RadialGradient(centerX, centerY, 150f * scale, Color.argb(130, 56, 189, 248), Color.argb(0, 6, 12, 32), Shader.TileMode.CLAMP));
            canvas.drawCircle(centerX, centerY, 150f * scale, paint);
            paint.setShader(null);
            
            // Scale pop up animation
            float popupScale = 0.82f + 0.18f * Math.min(1f, splashTimer / 0.45f);
            float logoSize = 122f * scale * popupScale;
            if (bmpGameLogo != null)
            {
                RectF logoRect = new RectF(centerX - logoSize * 0.5f, centerY - logoSize * 0.5f, centerX + logoSize * 0.5f, centerY + logoSize * 0.5f);
                canvas.drawBitmap(bmpGameLogo, null, logoRect, bmpPaint);
            }
            
            // Brand logo
            if (bmpBrandLogo != null)
            {
                float brandSize = 34f * scale;
                RectF brandRect = new RectF(centerX - 88f * scale, centerY + logoSize * 0.5f + 20f * scale, centerX - 88f * scale + brandSize, centerY + logoSize * 0.5f + 20f * scale + brandSize);
                canvas.drawBitmap(bmpBrandLogo, null, brandRect, bmpPaint);
            }
            
            // Drawing brand credits
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(13f * scale);
            textPaint.setColor(Color.rgb(125, 211, 252));
            canvas.drawText("KESTREL PLAY WORKS", centerX - 44f * scale, centerY + logoSize * 0.5f + 42f * scale, textPaint);
            
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(32f * scale);
            textPaint.setColor(Color.WHITE);
            canvas.drawText("PAW SHIELD", centerX, centerY + logoSize * 0.5f + 92f * scale, textPaint);
            
            textPaint.setTextSize(14f * scale);
            textPaint.setColor(Color.rgb(250, 204, 21));
            canvas.drawText("SAVE THE PUP \u00b7 100+ STAGES", centerX, centerY + logoSize * 0.5f + 116f * scale, textPaint);

            // Loading bar
            float loadW = 240f * scale;
            float loadY = height - 78f * scale;
            paint.setColor(Color.argb(120, 255, 255, 255));
            canvas.drawRoundRect(new RectF(centerX - 0.5f * loadW, loadY, centerX + 0.5f * loadW, loadY + 7f * scale), 4f * scale, 4f * scale, paint);
            paint.setColor(Color.rgb(56, 189, 248));
            // The bar fills over 1.9 s and then stays full.
            float fillW = loadW * Math.min(1f, splashTimer / 1.9f);
            canvas.drawRoundRect(new RectF(centerX - 0.5f * loadW, loadY, centerX - 0.5f * loadW + fillW, loadY + 7f * scale), 4f * scale, 4f * scale, paint);
            return;
        }

        // Each spacing takes the larger of a scaled size and a share of the height, so tall
        // screens get more room.
        float pad = Math.max(40f * scale, height * 0.048f);
        float margin = Math.max(28f * scale, height * 0.04f);
        float boxMargin = 20f * scale;
        float headerH = 44f * scale;
        float skipW = 86f * scale;
        
        // Draw Brand Icon
        if (bmpBrandLogo != null)
        {
            canvas.drawBitmap(bmpBrandLogo, null, new RectF(boxMargin, pad + 4f * scale, boxMargin + 36f * scale, pad + 40f * scale), bmpPaint);
        }
        
        // Branding Name
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(15.5f * scale);
        textPaint.setColor(Color.WHITE);
        String brandWord1 = "KESTREL ";
        canvas.drawText(brandWord1, boxMargin + 44f * scale, pad + 28f * scale, textPaint);
        // The measured width places the second word right after the first, in a different colour.
        float w1 = textPaint.measureText(brandWord1);
        textPaint.setColor(Color.rgb(56, 189, 248));
        canvas.drawText("PLAY", boxMargin + 44f * scale + w1, pad + 28f * scale, textPaint);
        
        btnOnboardSkip.set(width - boxMargin - skipW, pad + 4f * scale, width - boxMargin, pad + headerH - 4f * scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(190, 15, 23, 42));
        canvas.drawRoundRect(btnOnboardSkip, 12f * scale, 12f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.3f * scale);
        paint.setColor(Color.rgb(71, 85, 105));
        canvas.drawRoundRect(btnOnboardSkip, 12f * scale, 12f * scale, paint);
        
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * scale);
        textPaint.setColor(Color.rgb(203, 213, 225));
        // The 4.5 offset moves the baseline down so the 12-size label sits about centred in the
        // button.
        canvas.drawText("SKIP", btnOnboardSkip.centerX(), btnOnboardSkip.centerY() + 4.5f * scale, textPaint);

        // Cards and steps
        float btnSize = 58f * scale;
        float cardTop = pad + headerH;
        // The card stops above the action button and leaves a gap one header-height tall, where
        // the step dots are drawn.
        float cardBottom = height - margin - btnSize - headerH;
        RectF cardRect = new RectF(boxMargin, cardTop + boxMargin, width - boxMargin, cardBottom);
        
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(235, 13, 20, 40));
        canvas.drawRoundRect(cardRect, 24f * scale, 24f * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * scale);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(cardRect, 24f * scale, 24f * scale, paint);

        float cardCX = cardRect.centerX();
        float cardY = cardRect.top + cardRect.height() * 0.29f;

        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new RadialGradient(cardCX, cardY, 96f * scale, 
            onboardingStep == 2 ? Color.argb(115, 250, 204, 21) : Color.argb(105, 56, 189, 248), 
            Color.argb(0, 13, 20, 40), Shader.TileMode.CLAMP));
        canvas.drawCircle(cardCX, cardY, 96f * scale, paint);
        paint.setShader(null);
        
        if (onboardingStep == 0)
        {
            if (bmpPupHappy != null)
            {
                float pupSize = 104f * scale;
                canvas.drawBitmap(bmpPupHappy, null, new RectF(cardCX - 0.5f * pupSize, cardY - pupSize * 0.42f, cardCX + 0.5f * pupSize, cardY + pupSize * 0.58f), bmpPaint);
            }
            // The arc leaves the paint with a ROUND stroke cap. Only the style is reset to FILL
            // after it.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(8f * scale);
            paint.setColor(Color.rgb(56, 189, 248));
            canvas.drawArc(new RectF(cardCX - 72f * scale, cardY - 68f * scale, cardCX + 72f * scale, cardY + 60f * scale), 195f, 150f, false, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        else if (onboardingStep == 1)
        {
            if (bmpHive != null)
            {
                float hiveW = 78f * scale;
                canvas.drawBitmap(bmpHive, null, new RectF(cardCX - 80f * scale, cardY - hiveW * 0.55f, cardCX - 80f * scale + hiveW, cardY + hiveW * 0.45f), bmpPaint);
            }
            if (bmpBee != null)
            {
                float beeW = 74f * scale;
                float beeWobble = (float)Math.sin(totalTime * 6f) * 8f * scale;
                canvas.drawBitmap(bmpBee, null, new RectF(cardCX + 10f * scale, cardY - beeW * 0.5f + beeWobble, cardCX + 10f * scale + beeW, cardY + beeW * 0.5f + beeWobble), bmpPaint);
            }
        }
        else
        {
            if (bmpGameLogo != null)
            {
                float logoW = 96f * scale;
                canvas.drawBitmap(bmpGameLogo, null, new RectF(cardCX - 64f * scale, cardY - logoW * 0.5f, cardCX - 64f * scale + logoW, cardY + logoW * 0.5f), bmpPaint);
            }
            float coinX = cardCX + headerH;
            float coinR = 38f * scale;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(245, 158, 11));
            canvas.drawCircle(coinX, cardY, coinR, paint);
            paint.setColor(Color.rgb(250, 204, 21));
            canvas.drawCircle(coinX, cardY, coinR - 6f * scale, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(17f * scale);
            textPaint.setColor(Color.rgb(120, 53, 15));
            canvas.drawText("AGS", coinX, cardY + 6f * scale, textPaint);
        }

        // These arrays are indexed by onboardingStep, so the step must be 0, 1 or 2.
        String[] titleTxt = {
            "STEP 1 / 3  \u00b7  DRAW TO SAVE",
            "STEP 2 / 3  \u00b7  UPLIFT PHYSICS & HAZARDS",
            "STEP 3 / 3  \u00b7  AGS COINS & INFINITE LEVELS"
        };
        String[] headTxt = {
            "ONE-STROKE SHIELD",
            "OUTSMART ANGRY BEES",
            "EARN AGS & CONQUER \u221e"
        };
        String[][] lines = {
            { "Draw one dome or hook before lifting your finger", "Loop over anchor pegs so lines hold tight", "Spend less Ink to score 3 Golden Stars" },
            { "Survive 6\u20138 seconds until the countdown hits 0", "Heavy Hornets push & LIFT unanchored barriers!", "Watch out for spikes, lava pits & side hives" },
            { "Win AGS Coins every stage + bonus milestones", "Unlock Puppy Skins, Titanium Ink, Hints & No-Ads", "30 Handcrafted + Infinite Auto-Generated Stages" }
        };

        float txtR = cardRect.top + cardRect.height() * 0.54f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12f * scale);
        textPaint.setColor(onboardingStep == 2 ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248));
        canvas.drawText(titleTxt[onboardingStep], cardCX, txtR, textPaint);
        textPaint.setTextSize(22f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(headTxt[onboardingStep], cardCX, txtR + 34f * scale, textPaint);
        textPaint.setTextSize(12.5f * scale);
        textPaint.setColor(Color.rgb(226, 232, 240));
        for (int i = 0; i < 3; i++)
        {
            canvas.drawText("\u2022  " + lines[onboardingStep][i], cardCX, txtR + (70f + i * 26f) * scale, textPaint);
        }

        // Step indicator dots just above the action button
        float dotsY = height - margin - btnSize - 22f * scale;
        // The dots take 22 + 8 + 8 + 8 + 8 = 54 units. Starting 28 left of centre puts them about
        // centred.
        float dotsX = cardCX - 28f * scale;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 3; i++)
        {
            boolean current = i == onboardingStep;
            paint.setColor(current ? Color.rgb(56, 189, 248) : Color.rgb(71, 85, 105));
            float dotSize = current ? 22f * scale : 8f * scale;
            canvas.drawRoundRect(new RectF(dotsX, dotsY - 4f * scale, dotsX + dotSize, dotsY + 4f * scale), 4f * scale, 4f * scale, paint);
            // Each dot moves the next one along by its own width plus an 8-unit gap, so the wide
            // current dot shifts the ones after it.
            dotsX += dotSize + 8f * scale;
        }

        btnOnboardGo.set(boxMargin, height - margin - btnSize, width - boxMargin, height - margin);
        // Only the last step changes the label; the touch handling decides what the button does.
        String btnText = onboardingStep < 2 ? "NEXT STEP  \u25b6" : "LET'S SAVE THE PUP!  \u25b6";
        drawGradientBtn(canvas, btnOnboardGo, btnText, Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), scale);
    }

}
