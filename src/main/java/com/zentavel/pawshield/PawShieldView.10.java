package com.zentavel.pawshield;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;

public class PawShieldView extends View implements Choreographer.FrameCallback {
  private final RetentionEngine retention;
  private final RectF btnBack;
  private final RectF[] btnDailyQuests;
  private final RectF btnDailyClaim1x;
  private final RectF btnDailyClaim2x;
  private final Paint paint;
  private final Paint textPaint;

  // Draws the daily screen: streak header, seven day tiles, claim buttons and the daily quest rows.
  private void drawDailyScreen(Canvas canvas, int w, int h, float s) {
    drawDarkPanelBg(canvas, w, h);
    // Whichever is larger of the scaled 40 px or 4.8% of the height, so tall screens get more
    // headroom.
    float top = Math.max(40f * s, h * 0.048f);
    float sideMargin = Math.max(24f * s, h * 0.03f);
    float innerPadding = 16f * s;

    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(22f * s);
    textPaint.setColor(Color.rgb(250, 204, 21));
    canvas.drawText("DAILY STREAK & MISSIONS", w * 0.5f, top + 26f * s, textPaint);

    // The header reads indices 0 to 2, so the array must hold at least three hours.
    int[] hours = retention.getPreferredHours();
    textPaint.setTextSize(11.5f * s);
    textPaint.setColor(Color.rgb(186, 230, 253));
    String streakMeta = "Streak: " + retention.getCurrentStreak() + " Day(s) · Best: " +
      retention.getBestStreak() + " · Peak Hours: " + hours[0] + "h/" + hours[1] + "h/" + hours[2] + "h";
    canvas.drawText(streakMeta, w * 0.5f, top + 48f * s, textPaint);

    float columnGap = 5f * s;
    float usable = w - innerPadding * 2f;
    // Seven tiles share the width with six gaps. With usable=700 and s=1: (700 - 30) / 7 ≈ 95.7 px
    // per tile.
    float dayBoxW = (usable - columnGap * 6f) / 7f;
    float dayBoxH = 68f * s;
    float gridTop = top + 62f * s;
    int nextIndex = retention.getNextStreakRewardDayIndex();
    boolean claimAvailable = retention.isDailyRewardAvailable();

    // 1. Draw 7-Day Streak Grid
    for (int i = 0; i < 7; i++) {
      float x = innerPadding + i * (dayBoxW + columnGap);
      RectF rect = new RectF(x, gridTop, x + dayBoxW, gridTop + dayBoxH);
      // A tile counts as claimed if it comes before the next reward day, or if it is the next day
      // and today's claim has already been used. Only that next day can show READY.
      boolean claimed = i < nextIndex || (i == nextIndex && !claimAvailable);
      boolean ready = i == nextIndex && claimAvailable;

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(ready ? Color.rgb(120, 53, 15) : (claimed ? Color.rgb(6, 78, 59) : Color.rgb(17, 25, 48)));
      canvas.drawRoundRect(rect, 10f * s, 10f * s, paint);

      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.5f * s);
      paint.setColor(ready ? Color.rgb(250, 204, 21) : (claimed ? Color.rgb(52, 211, 153) : Color.rgb(51, 65, 85)));
      canvas.drawRoundRect(rect, 10f * s, 10f * s, paint);
      paint.setStyle(Paint.Style.FILL);

      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTextSize(10.5f * s);
      textPaint.setColor(Color.WHITE);
      canvas.drawText("D" + (i + 1), rect.centerX(), rect.top + 18f * s, textPaint);

      textPaint.setTextSize(12f * s);
      textPaint.setColor(Color.rgb(250, 204, 21));
      // STREAK_REWARDS needs at least seven entries. QUEST_TARGETS, QUEST_REWARDS, QUEST_TITLES
      // and btnDailyQuests each need at least three.
      canvas.drawText("+" + RetentionEngine.STREAK_REWARDS[i], rect.centerX(), rect.top + 40f * s, textPaint);

      textPaint.setTextSize(9f * s);
      textPaint.setColor(ready ? Color.rgb(253, 224, 71) : Color.rgb(148, 163, 184));
      canvas.drawText(ready ? "READY" : (claimed ? "DONE" : "LOCK"), rect.centerX(), rect.bottom - 10f * s, textPaint);
    }

    // 2. Claim Controls (1x and 2x Ad Claim Buttons)
    float btnY = gridTop + dayBoxH + 12f * s;
    float btnH = 50f * s;
    if (claimAvailable) {
      int baseReward = retention.getDailyRewardCoins();
      float gap = 10f * s;
      float halfW = (usable - gap) * 0.5f;
      btnDailyClaim1x.set(innerPadding, btnY, innerPadding + halfW, btnY + btnH);
      btnDailyClaim2x.set(innerPadding + halfW + gap, btnY, w - innerPadding, btnY + btnH);
      drawGradientBtn(canvas, btnDailyClaim1x, "CLAIM +" + baseReward + " AGS", Color.rgb(16, 185, 129), Color.rgb(14, 165, 233), s, 12.5f * s);
      drawGradientBtn(canvas, btnDailyClaim2x, "2X AD: +" + (baseReward * 2) + " AGS", Color.rgb(217, 119, 6), Color.rgb(234, 88, 12), s, 12.5f * s);
    } else {
      // When the claim buttons are hidden, their rects are emptied. An empty RectF contains no
      // point, so a contains() check cannot hit a button that is not drawn.
      btnDailyClaim1x.set(0, 0, 0, 0);
      btnDailyClaim2x.set(0, 0, 0, 0);
      RectF claimedRect = new RectF(innerPadding, btnY, w - innerPadding, btnY + btnH);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.rgb(6, 78, 59));
      canvas.drawRoundRect(claimedRect, 14f * s, 14f * s, paint);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setTextSize(13f * s);
      textPaint.setColor(Color.rgb(167, 243, 208));
      canvas.drawText("TODAY'S STREAK CLAIMED ✓ COME BACK TOMORROW!", claimedRect.centerX(), claimedRect.centerY() + 5f * s, textPaint);
    }

    // 3. Draw Daily Rescue Missions Header
    float questTitleTop = btnY + btnH + 26f * s;
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTextSize(14f * s);
    textPaint.setColor(Color.WHITE);
    canvas.drawText("DAILY RESCUE MISSIONS", w * 0.5f, questTitleTop, textPaint);

    // 4. Main Navigation Back Button region calculation
    float backY = h - sideMargin - 54f * s;

    // 5. Draw the 3 Daily Rescue Missions rows, sized to fit above the back button
    float questTop = questTitleTop + 14f * s;
    float availableHeight = backY - innerPadding - questTop - 20f * s;
    // Rows are capped at 82*s, otherwise they split the height above the back button three ways.
    // The 20*s subtracted above covers the two 10*s gaps between rows. With s=1, backY=700 and
    // questTop=300, there are 364 px left, so 121 per row, which the cap cuts to 82.
    float questH = Math.min(82f * s, availableHeight / 3f);
    for (int i = 0; i < 3; i++) {
      float y = questTop + i * (questH + 10f * s);
      RectF row = new RectF(innerPadding, y, w - innerPadding, y + questH);
      int value = retention.getQuestProgress(i);
      int goal = RetentionEngine.QUEST_TARGETS[i];
      int reward = RetentionEngine.QUEST_REWARDS[i];
      boolean complete = retention.isQuestClaimed(i);
      boolean questReady = retention.isQuestReadyToClaim(i);

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.rgb(17, 25, 48));
      canvas.drawRoundRect(row, 14f * s, 14f * s, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.6f * s);
      paint.setColor(complete ? Color.rgb(52, 211, 153) : (questReady ? Color.rgb(250, 204, 21) : Color.rgb(56, 189, 248)));
      canvas.drawRoundRect(row, 14f * s, 14f * s, paint);
      paint.setStyle(Paint.Style.FILL);

      textPaint.setTextAlign(Paint.Align.LEFT);
      textPaint.setTextSize(13.5f * s);
      textPaint.setColor(Color.WHITE);
      canvas.drawText(RetentionEngine.QUEST_TITLES[i], row.left + 14f * s, row.top + 26f * s, textPaint);
      textPaint.setTextSize(11.5f * s);
      textPaint.setColor(Color.rgb(148, 163, 184));
      canvas.drawText(value + " / " + goal + " · Reward +" + reward + " AGS", row.left + 14f * s, row.top + 48f * s, textPaint);

      // Math.max(1, goal) keeps a zero goal from dividing by zero. Math.min clamps overshoot, so
      // value 7 against goal 5 gives a full bar, not 140%.
      float progressPct = Math.min(1f, value / (float) Math.max(1, goal));
      // The bar stops 118*s from the row's right edge, which leaves 10*s before the claim button
      // placed 108*s from that edge.
      RectF bar = new RectF(row.left + 14f * s, row.bottom - 18f * s, row.right - 118f * s, row.bottom - 10f * s);
      paint.setColor(Color.rgb(30, 41, 59));
      canvas.drawRoundRect(bar, 4f * s, 4f * s, paint);
      // Progress of 1% or less draws only the empty track, with no fill sliver.
      if (progressPct > 0.01f) {
        paint.setColor(complete || questReady ? Color.rgb(52, 211, 153) : Color.rgb(56, 189, 248));
        canvas.drawRoundRect(new RectF(bar.left, bar.top, bar.left + (bar.width() * progressPct), bar.bottom), 4f * s, 4f * s, paint);
      }

      btnDailyQuests[i].set(row.right - 108f * s, row.top + 14f * s, row.right - 12f * s, row.bottom - 14f * s);
      if (complete) {
        drawGradientBtn(canvas, btnDailyQuests[i], "CLAIMED", Color.rgb(6, 78, 59), Color.rgb(5, 150, 105), s, 11f * s);
      } else if (questReady) {
        drawGradientBtn(canvas, btnDailyQuests[i], "CLAIM +" + reward, Color.rgb(217, 119, 6), Color.rgb(234, 88, 12), s, 11.5f * s);
      } else {
        drawGradientBtn(canvas, btnDailyQuests[i], "+" + reward + " AGS", Color.rgb(30, 41, 59), Color.rgb(51, 65, 85), s, 11f * s);
      }
    }

    // The back button's y was fixed before the quest rows so they could be sized to fit above it.
    btnBack.set(innerPadding, backY, w - innerPadding, backY + 54f * s);
    drawGradientBtn(canvas, btnBack, "BACK TO HOME", Color.rgb(51, 65, 85), Color.rgb(30, 41, 59), s);
  }

}
