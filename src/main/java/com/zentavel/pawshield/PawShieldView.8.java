package com.zentavel.pawshield;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;

/**
 * Custom View that draws every menu screen onto one canvas and takes frame callbacks from
 * Choreographer. Button and card rects are rewritten while drawing, so they always match the last
 * layout drawn.
 */
public class PawShieldView extends View implements Choreographer.FrameCallback {

    // =========================================================================
    // RECTANGLES FOR CLICK BOUNDINGS (Dynamic based on rendering canvas scale)
    // =========================================================================
    private final RectF[] levelCellRects;
    /**
     * Four entries each, one per skin or ink, in the same index order as the name, desc, cost and
     * unlock arrays.
     */
    private final RectF[] skinCardRects;
    private final RectF[] inkCardRects;
    /**
     * The stage result modal and the pause modal share these two rects, so they hold whichever
     * modal was drawn last.
     */
    private final RectF btnModalPrimary;
    private final RectF btnModalSecondary;
    private final RectF btnModalDouble;
    private final RectF btnBack;
    private final RectF btnPagePrev;
    private final RectF btnPageNext;

    /**
     * Shared by every draw method, so each one sets style, color and stroke itself before drawing.
     */
    private final Paint paint;
    private final Paint textPaint;

    // =========================================================================
    // PROGRESS & WALLET
    // =========================================================================
    private int walletCoins;
    private int currentLevel;
    private int highestUnlocked;
    private int levelPage; // 0 for Levels 1-20, 1 for Levels 21-40, 2 for 41-60...

    // Shop Inventory
    private int selectedSkin;
    /**
     * Parallel arrays indexed by skin id; the shop loops read indices 0 to 3.
     */
    private final boolean[] unlockedSkins;
    private final int[] skinCosts;
    private final String[] skinNames;
    private final String[] skinDescs;

    private int selectedInk;
    private final boolean[] unlockedInks;
    private final int[] inkCosts;
    private final String[] inkNames;
    private final String[] inkDescs;

    // Match Results / Alerts Dialogs
    private String failReason;
    private int earnedStars;
    private int earnedCoins;
    private int perfectInkBonus;
    /**
     * Once set, the stage result modal stops showing the 2X coins button.
     */
    private boolean victoryDoubleClaimed;

    private final MonetizationManager monetization;
    private final SharedPreferences prefs;

    // =========================================================================
    // STAGE RESULT MODAL
    // =========================================================================
    private void drawStageResultModal(Canvas canvas, int w, int h, float scale, boolean cleared) {
        // The translucent fill dims the screen behind the card.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(180, 4, 8, 20));
        canvas.drawRect(0, 0, w, h, paint);

        // When the double button is offered, the card grows from 25–75% to 21–79% of the height to
        // make room for it.
        boolean canDouble = cleared && !victoryDoubleClaimed && monetization.canWatchRewardedAd();
        RectF card = new RectF(24 * scale, h * (canDouble ? 0.21f : 0.25f), w - 24 * scale, h * (canDouble ? 0.79f : 0.75f));
        paint.setColor(Color.rgb(15, 23, 42));
        canvas.drawRoundRect(card, 26 * scale, 26 * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.5f * scale);
        paint.setColor(cleared ? Color.rgb(34, 197, 94) : Color.rgb(239, 68, 68));
        canvas.drawRoundRect(card, 26 * scale, 26 * scale, paint);
        paint.setStyle(Paint.Style.FILL);

        float cx = card.centerX();
        drawTintedPup(canvas, cx, card.top + 86 * scale, 54 * scale, !cleared);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(26 * scale);
        textPaint.setColor(cleared ? Color.rgb(74, 222, 128) : Color.rgb(248, 113, 113));
        canvas.drawText(cleared ? "PUPPY RESCUED!" : "MISSION FAILED", cx, card.top + 174 * scale, textPaint);

        textPaint.setTextSize(14 * scale);
        textPaint.setColor(Color.rgb(203, 213, 225));
        if (cleared) {
            // Any count other than 2 or 3, including 0, shows a single star.
            String stars = earnedStars == 3 ? "★ ★ ★" : (earnedStars == 2 ? "★ ★ ☆" : "★ ☆ ☆");
            textPaint.setTextSize(28 * scale);
            textPaint.setColor(Color.rgb(250, 204, 21));
            canvas.drawText(stars, cx, card.top + 216 * scale, textPaint);
            textPaint.setTextSize(15 * scale);
            textPaint.setColor(Color.rgb(56, 189, 248));
            canvas.drawText("+" + earnedCoins + " AGS EARNED" + (perfectInkBonus > 0 ? " (+5 INK BONUS!)" : ""), cx, card.top + 248 * scale, textPaint);
        } else {
            canvas.drawText(failReason, cx, card.top + 214 * scale, textPaint);
        }

        if (canDouble) {
            // This sits 10*scale above the primary button, which starts at bottom - 134*scale.
            btnModalDouble.set(card.left + 20 * scale, card.bottom - 196 * scale, card.right - 20 * scale, card.bottom - 144 * scale);
            drawGradientBtn(canvas, btnModalDouble, "2X COINS (WATCH AD): +" + earnedCoins + " AGS",
                    Color.rgb(217, 119, 6), Color.rgb(234, 88, 12), scale, 13.5f * scale);
        } else {
            // An empty rect contains no point, so the hidden double button cannot be hit through
            // the rect left over from an earlier frame.
            btnModalDouble.set(0, 0, 0, 0);
        }

        btnModalPrimary.set(card.left + 20 * scale, card.bottom - 134 * scale, card.right - 20 * scale, card.bottom - 76 * scale);
        btnModalSecondary.set(card.left + 20 * scale, card.bottom - 64 * scale, card.right - 20 * scale, card.bottom - 16 * scale);
        if (cleared) {
            // The label shows currentLevel + 1 as the next stage.
            drawGradientBtn(canvas, btnModalPrimary, "NEXT STAGE (" + (currentLevel + 1) + ")  ▶", Color.rgb(34, 197, 94), Color.rgb(14, 165, 233), scale);
            drawGradientBtn(canvas, btnModalSecondary, "REPLAY STAGE " + currentLevel, Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), scale, 14 * scale);
        } else {
            drawGradientBtn(canvas, btnModalPrimary, "↻   TRY AGAIN", Color.rgb(245, 158, 11), Color.rgb(239, 68, 68), scale);
            drawGradientBtn(canvas, btnModalSecondary, "HOME MENU", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), scale, 14 * scale);
        }
    }

    // =========================================================================
    // PAUSE MENU MODAL
    // =========================================================================
    private void drawPauseModal(Canvas canvas, int w, int h, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(185, 4, 8, 20));
        canvas.drawRect(0, 0, w, h, paint);

        RectF card = new RectF(30 * scale, h * 0.34f, w - 30 * scale, h * 0.66f);
        paint.setColor(Color.rgb(15, 23, 42));
        canvas.drawRoundRect(card, 24 * scale, 24 * scale, paint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(26 * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("PAUSED", card.centerX(), card.top + 48 * scale, textPaint);

        // The pause card reuses the modal rects, so they now point at RESUME and EXIT TO HOME.
        btnModalPrimary.set(card.left + 22 * scale, card.top + 82 * scale, card.right - 22 * scale, card.top + 138 * scale);
        btnModalSecondary.set(card.left + 22 * scale, card.top + 152 * scale, card.right - 22 * scale, card.top + 206 * scale);
        drawGradientBtn(canvas, btnModalPrimary, "▶  RESUME", Color.rgb(34, 197, 94), Color.rgb(14, 165, 233), scale);
        drawGradientBtn(canvas, btnModalSecondary, "EXIT TO HOME", Color.rgb(239, 68, 68), Color.rgb(185, 28, 28), scale, 15 * scale);
    }

    // =========================================================================
    // LEVELS AND INFINITE LOADING SCREEN (5 rows x 4 columns per page)
    // =========================================================================
    private void drawLevelsScreen(Canvas canvas, int w, int h, float scale) {
        drawDarkPanelBg(canvas, w, h);

        float vPadTop = Math.max(40 * scale, h * 0.048f);
        float vPadBot = Math.max(24 * scale, h * 0.03f);
        float horizPad = 16 * scale;

        // Twenty levels per page, 1-based; page 2 gives 41 to 60.
        int startLevelInPage = (levelPage * 20) + 1;
        int endLevelInPage = startLevelInPage + 19;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22 * scale);
        textPaint.setColor(Color.WHITE);
        String headerText = "SELECT STAGE (" + startLevelInPage + " - " + endLevelInPage + ")";
        canvas.drawText(headerText, w * 0.5f, vPadTop + 26 * scale, textPaint);

        textPaint.setTextSize(11.5f * scale);
        // Only the first page uses the blue subtitle; every later page is yellow.
        textPaint.setColor(levelPage == 0 ? Color.rgb(56, 189, 248) : Color.rgb(250, 204, 21));
        // Pages starting at 1 or 21 get the first subtitle; from page 2 (level 41) on, the second.
        String subtitle = startLevelInPage <= 30 ? "Signature Puzzles (1–30) & Infinite Auto-Gen" : "Auto-Generated Infinite Stages (Unlimited ∞!)";
        canvas.drawText(subtitle, w * 0.5f, vPadTop + 46 * scale, textPaint);

        float headerFooter = 62 * scale; // clearance below header
        float footerHeight = 114 * scale; // reserved space for button layout at the bottom
        float footerY = h - vPadBot;

        int cols = 4;
        int rows = 5;
        float cardGap = 10 * scale;
        float totalHoriz = w - (horizPad * 2);
        // Example: w = 1080, scale = 3 gives horizPad 48, totalHoriz 984, three gaps of 30, so
        // cardWidth = (984 - 90) / 4 = 223.5.
        float cardWidth = (totalHoriz * 1f - ((cols - 1) * cardGap)) / cols;

        // The 118*scale taken off the bottom keeps the grid above the nav row, which starts
        // 114*scale above footerY. The four gaps between the five rows are removed too.
        float availableHeight = footerY - 118 * scale - (vPadTop + headerFooter) - ((rows - 1) * cardGap);
        // Capped at 84*scale so cards on tall screens do not stretch.
        float cardHeight = Math.min(84 * scale, availableHeight / rows);

        // The 20 here must equal cols * rows and fit in levelCellRects.
        for (int i = 0; i < 20; i++) {
            int c = i % cols;
            int r = i / cols;
            int actualLevel = startLevelInPage + i;

            float startX = horizPad + c * (cardWidth + cardGap);
            float startY = vPadTop + headerFooter + r * (cardHeight + cardGap);
            levelCellRects[i].set(startX, startY, startX + cardWidth, startY + cardHeight);

            // A level is playable up to and including highestUnlocked.
            boolean unlocked = actualLevel <= highestUnlocked;
            // A level with no saved stars reads as 0, which renders as PLAY when unlocked.
            int stars = prefs.getInt("stars_lvl_" + actualLevel, 0);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(unlocked ? Color.rgb(18, 28, 54) : Color.rgb(15, 20, 34));
            canvas.drawRoundRect(levelCellRects[i], 14 * scale, 14 * scale, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((actualLevel == currentLevel ? 2.6f : 1.5f) * scale);
            paint.setColor(actualLevel == currentLevel ? Color.rgb(56, 189, 248) : (unlocked ? Color.rgb(37, 99, 235) : Color.rgb(51, 65, 85)));
            canvas.drawRoundRect(levelCellRects[i], 14 * scale, 14 * scale, paint);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(19 * scale);
            textPaint.setColor(unlocked ? Color.WHITE : Color.rgb(100, 116, 139));
            canvas.drawText(String.valueOf(actualLevel), levelCellRects[i].centerX(), levelCellRects[i].centerY() + 2 * scale, textPaint);

            textPaint.setTextSize(11 * scale);
            textPaint.setColor(unlocked ? Color.rgb(250, 204, 21) : Color.rgb(71, 85, 105));
            // Star values outside 1 to 3 fall through to PLAY.
            String starRender = unlocked ? (stars == 3 ? "★★★" : (stars == 2 ? "★★☆" : (stars == 1 ? "★☆☆" : "PLAY"))) : "LOCKED";
            canvas.drawText(starRender, levelCellRects[i].centerX(), levelCellRects[i].bottom - cardGap, textPaint);
        }

        // Navigation Prev/Next Paging (clear of cards)
        float navTopY = footerY - footerHeight;
        // Each nav button takes half of totalHoriz minus one cardGap, and the gap separates them.
        btnPagePrev.set(horizPad, navTopY, horizPad + (totalHoriz - cardGap) * 0.5f, navTopY + 46 * scale);
        btnPageNext.set(horizPad + (totalHoriz - cardGap) * 0.5f + cardGap, navTopY, w - horizPad, navTopY + 46 * scale);

        drawGradientBtn(canvas, btnPagePrev, "◀  PREV 20", Color.rgb(30, 41, 59), Color.rgb(15, 23, 42), scale, 13 * scale);
        drawGradientBtn(canvas, btnPageNext, "NEXT 20 (AUTO)  ▶", Color.rgb(37, 99, 235), Color.rgb(14, 165, 233), scale, 13 * scale);

        // The nav row ends 68*scale above footerY (114 - 46) and this button is 56*scale tall,
        // leaving a 12*scale gap.
        btnBack.set(horizPad, h - vPadBot - 56 * scale, w - horizPad, h - vPadBot);
        drawGradientBtn(canvas, btnBack, "BACK TO HOME", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), scale);
    }

    // =========================================================================
    // ARMORY AND SHIELD INK SHOP SCREEN
    // =========================================================================
    private void drawSkinsShopScreen(Canvas canvas, int w, int h, float scale) {
        drawDarkPanelBg(canvas, w, h);
        float vPadTop = Math.max(40 * scale, h * 0.048f);
        float vPadBot = Math.max(24 * scale, h * 0.03f);
        float horizPad = 16 * scale;

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(22 * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("PUPPY & INK ARMORY", w * 0.5f, vPadTop + 26 * scale, textPaint);

        textPaint.setTextSize(14 * scale);
        textPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawText("BALANCE: " + walletCoins + " AGS", w * 0.5f, vPadTop + 48 * scale, textPaint);

        // Section content starts just under the balance line.
        float currentY = vPadTop + 60 * scale;
        float footerY = h - vPadBot;

        float footerHeight = 54 * scale;
        float availableH = footerY - footerHeight - 10 * scale;
        float blockGap = 6 * scale;
        float sectionHeaderH = 18 * scale;
        float headerGap = 10 * scale;
        // Eight cards with seven gaps between them share the space below the title.
        float cardH = Math.min(54 * scale, Math.max(320 * scale, availableH - currentY - 42 * scale - (7 * blockGap)) / 8f);

        // Skins block
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12 * scale);
        textPaint.setColor(Color.rgb(56, 189, 248));
        canvas.drawText("PUPPY HERO SKINS", horizPad, currentY + headerGap, textPaint);
        currentY += sectionHeaderH;

        // cardH stays between 40*scale (the 320*scale floor divided by 8) and 54*scale whatever
        // the screen height.
        for (int i = 0; i < 4; i++) {
            // Rects are recomputed every frame at the same index as the skin they represent.
            skinCardRects[i].set(horizPad, currentY, w - horizPad, currentY + cardH);
            drawArmoryCard(canvas, skinCardRects[i], skinNames[i], skinDescs[i],
                    unlockedSkins[i], selectedSkin == i, skinCosts[i], scale);
            currentY += cardH + blockGap;
        }
        // One extra gap separates the skins block from the inks block.
        currentY += blockGap;

        // Inks block
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(12 * scale);
        textPaint.setColor(Color.rgb(250, 204, 21));
        canvas.drawText("SHIELD INK MATERIALS", horizPad, currentY + headerGap, textPaint);
        currentY += sectionHeaderH;

        for (int i = 0; i < 4; i++) {
            inkCardRects[i].set(horizPad, currentY, w - horizPad, currentY + cardH);
            drawArmoryCard(canvas, inkCardRects[i], inkNames[i], inkDescs[i],
                    unlockedInks[i], selectedInk == i, inkCosts[i], scale);
            currentY += cardH + blockGap;
        }

        // ── persistent footer: BACK TO HOME pinned to bottom ──
        btnBack.set(horizPad, footerY - footerHeight, w - horizPad, footerY);
        drawGradientBtn(canvas, btnBack, "BACK TO HOME", Color.rgb(51, 65, 85),
                Color.rgb(30, 41, 59), scale);
    }

    private void drawArmoryCard(Canvas canvas, RectF card, String name, String desc, boolean unlocked, boolean selected, int price, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(17, 25, 48));
        canvas.drawRoundRect(card, 14 * scale, 14 * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((selected ? 2.4f : 1.3f) * scale);
        paint.setColor(selected ? Color.rgb(34, 197, 94) : (unlocked ? Color.rgb(56, 189, 248) : Color.rgb(71, 85, 105)));
        canvas.drawRoundRect(card, 14 * scale, 14 * scale, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(14 * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(name, card.left + 14 * scale, card.top + 24 * scale, textPaint);

        textPaint.setTextSize(11 * scale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText(desc, card.left + 14 * scale, card.top + 43 * scale, textPaint);

        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(13 * scale);
        textPaint.setColor(selected ? Color.rgb(74, 222, 128) : (unlocked ? Color.rgb(56, 189, 248) : Color.rgb(250, 204, 21)));
        // Selected wins over unlocked, and the price only shows for locked items.
        String text = selected ? "EQUIPPED ✓" : (unlocked ? "EQUIP" : price + " AGS");
        canvas.drawText(text, card.right - 14 * scale, card.centerY() + 5 * scale, textPaint);
    }

    private void drawSettingRow(Canvas canvas, RectF row, String title, String subtitle, String valueText, boolean emphasized, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(17, 25, 48));
        canvas.drawRoundRect(row, 14 * scale, 14 * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth((emphasized ? 2.0f : 1.3f) * scale);
        paint.setColor(emphasized ? Color.rgb(34, 197, 94) : Color.rgb(71, 85, 105));
        canvas.drawRoundRect(row, 14 * scale, 14 * scale, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(13.5f * scale);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(title, row.left + 14 * scale, row.top + 19 * scale, textPaint);

        textPaint.setTextSize(10.5f * scale);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText(subtitle, row.left + 14 * scale, row.bottom - 9 * scale, textPaint);

        // The pill is at least 58*scale wide and grows with the measured value text plus 22*scale
        // of padding.
        float toggleWidth = Math.max(58 * scale, textPaint.measureText(valueText) + 22 * scale);
        float toggleHeight = 26 * scale;
        float toggleRight = row.right - 12 * scale;
        // The pill is centered vertically on the row and right-aligned 12*scale inside it.
        RectF toggle = new RectF(
                toggleRight - toggleWidth,
                row.centerY() - toggleHeight * 0.5f,
                toggleRight,
                row.centerY() + toggleHeight * 0.5f
        );

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(emphasized ? Color.rgb(6, 78, 59) : Color.rgb(30, 41, 59));
        canvas.drawRoundRect(toggle, 9 * scale, 9 * scale, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * scale);
        paint.setColor(emphasized ? Color.rgb(52, 211, 153) : Color.rgb(100, 116, 139));
        canvas.drawRoundRect(toggle, 9 * scale, 9 * scale, paint);
        paint.setStyle(Paint.Style.FILL);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11.5f * scale);
        textPaint.setColor(emphasized ? Color.rgb(110, 231, 183) : Color.rgb(203, 213, 225));
        canvas.drawText(valueText, toggle.centerX(), toggle.centerY() + 4 * scale, textPaint);
    }
}
