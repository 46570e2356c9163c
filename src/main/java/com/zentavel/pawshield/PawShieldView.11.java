package com.zentavel.pawshield;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;
import java.util.List;

/**
 * Leaderboard fields are read by the draw pass; button rectangles are final fields that are
 * refilled in place on every draw rather than replaced.
 */
public class PawShieldView extends View implements Choreographer.FrameCallback {
    private boolean lbLoading;
    private String lbPeriod;
    private final List<RankRow> lbTop10;
    private int lbMyRank;
    private int lbMyScore;
    private boolean lbMyInTop10;
    private int lbPointsToTop10;
    private int lbTotalPlayers;

    private String lbChampName;
    private int lbChampScore;
    private String lbChampMsg;
    private boolean lbChampCanEdit;
    private boolean lbChampIsBot;
    private boolean lbFromServer;

    private final RectF btnBack;
    private final RectF btnLbRefresh;
    private final RectF[] btnLbTabs;
    private final RectF btnLbSignIn;
    private final RectF btnLbEditMsg;
    private final RectF btnLbReportMsg;
    private final RectF btnLbAdBanner;

    private final Paint paint;
    private final Paint textPaint;

    private final AgsApiClient api;
    private final MonetizationManager monetization;

    private static class RankRow {
        int rank;
        String username;
        int score;
        boolean isCurrentUser;
        boolean isBot;
    }

    /**
     * Sections stack top to bottom, each placed from the previous one's bottom, except the ad
     * banner, which is anchored to the screen bottom. The list fills the gap between them. Every
     * btn* rectangle is reassigned or emptied here, so it always matches the last drawn frame.
     */
    private void drawLeaderboardScreen(Canvas canvas, int w, int h, float s) {
        drawDarkPanelBg(canvas, w, h);

        // Layout shrink factor, capped at 1 so tall screens never enlarge past the base size. With
        // s = 2 and h = 1200 it is 1200 / 1560 ≈ 0.77, while any h of 1560 or more gives 1. It
        // scales heights and text, but most horizontal offsets use s alone.
        float ui = Math.min(1f, h / (780f * s));

        // The header takes at least 38s or 4.4% of the screen height, whichever is larger.
        float headerH = Math.max(38f * s, h * 0.044f);
        float edgePadding = 14f * s;
        float buttonSize = 38f * s * ui;
        float buttonTop = headerH;
        float buttonBottom = buttonTop + buttonSize;

        // Width uses s only, while height also uses ui, so the button gets flatter but not
        // narrower on short screens.
        btnBack.set(edgePadding, buttonTop, edgePadding + 76f * s, buttonBottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(22, 33, 62));
        canvas.drawRoundRect(btnBack, 11f * s, 11f * s, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f * s);
        paint.setColor(Color.rgb(100, 116, 139));
        canvas.drawRoundRect(btnBack, 11f * s, 11f * s, paint);
        paint.setStyle(Paint.Style.FILL);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11.5f * s * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("\u2190 BACK", btnBack.centerX(), btnBack.centerY() + 4f * s * ui, textPaint);

        textPaint.setTextSize(15.5f * s * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("CHAMPIONS & TOP 10", w * 0.5f, buttonTop + buttonSize * 0.64f, textPaint);

        btnLbRefresh.set(w - edgePadding - 76f * s, buttonTop, w - edgePadding, buttonBottom);
        // The refresh bounds are set even while loading, so the button keeps its place and only
        // its label and colours change.
        drawGradientBtn(canvas, btnLbRefresh, lbLoading ? "..." : "\u21BB SYNC",
                lbLoading ? Color.rgb(51, 65, 85) : Color.rgb(14, 165, 233),
                lbLoading ? Color.rgb(30, 41, 59) : Color.rgb(3, 105, 161),
                s, 11.5f * s * ui);

        float periodPaddingTop = buttonBottom + 10f * s * ui;
        float tabH = 32f * s * ui;
        // Three equal tabs share the width left after both edge paddings and two 8s gaps (16s).
        // With w = 1080 and s = 3 that is (1080 - 84 - 48) / 3 = 316.
        float tabWidth = (w - edgePadding * 2 - 16f * s) / 3f;
        String[] periods = {"DAILY", "MONTHLY", "YEARLY"};
        String[] labels = {"TODAY", "MONTH", "YEAR"};

        for (int i = 0; i < 3; i++) {
            float tabLeft = edgePadding + i * (tabWidth + 8f * s);
            btnLbTabs[i].set(tabLeft, periodPaddingTop, tabLeft + tabWidth, periodPaddingTop + tabH);
            // Comparing on the constant means a null lbPeriod highlights no tab.
            if (periods[i].equals(lbPeriod)) {
                drawGradientBtn(canvas, btnLbTabs[i], labels[i], Color.rgb(245, 158, 11), Color.rgb(180, 83, 9), s,
                        12f * s * ui);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(17, 25, 48));
                canvas.drawRoundRect(btnLbTabs[i], 11f * s, 11f * s, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.3f * s);
                paint.setColor(Color.rgb(71, 85, 105));
                canvas.drawRoundRect(btnLbTabs[i], 11f * s, 11f * s, paint);
                paint.setStyle(Paint.Style.FILL);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(12f * s * ui);
                textPaint.setColor(Color.rgb(186, 200, 224));
                canvas.drawText(labels[i], btnLbTabs[i].centerX(), btnLbTabs[i].centerY() + 4f * s * ui, textPaint);
            }
        }

        float championTop = periodPaddingTop + tabH + 10f * s * ui;
        RectF championRect = new RectF(edgePadding, championTop, w - edgePadding, championTop + 88f * s * ui);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(19, 29, 58));
        canvas.drawRoundRect(championRect, 15f * s, 15f * s, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f * s);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRoundRect(championRect, 15f * s, 15f * s, paint);
        paint.setStyle(Paint.Style.FILL);

        drawKingCrown(canvas, championRect.left + 30f * s, championRect.top + 30f * s * ui, 16f * s * ui);
        // Any period other than DAILY or MONTHLY, null included, gets the yearly title.
        String todaysChampTitle = "DAILY".equals(lbPeriod) ? "PLAYER OF THE DAY" : ("MONTHLY".equals(lbPeriod) ? "PLAYER OF THE MONTH" : "PLAYER OF THE YEAR");
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(10.5f * s * ui);
        textPaint.setColor(Color.rgb(253, 224, 71));
        canvas.drawText(todaysChampTitle, championRect.left + 58f * s, championRect.top + 22f * s * ui, textPaint);
        textPaint.setTextSize(14.5f * s * ui);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(truncate(lbChampName, 14) + "  \u00B7  " + lbChampScore + " pts",
                championRect.left + 58f * s, championRect.top + 42f * s * ui, textPaint);

        // Editing needs both an online session and the champion edit flag.
        boolean canEditMsg = api.isOnlineSession() && lbChampCanEdit;
        // Leave room on the right for the edit or report button.
        float reserveRight = canEditMsg ? 76f * s : (lbChampIsBot ? 10f * s : 42f * s);
        RectF msgRect = new RectF(
                edgePadding + 10f * s,
                championRect.bottom - 31f * s * ui,
                championRect.right - reserveRight,
                championRect.bottom - 7f * s * ui
        );
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(13, 20, 40));
        canvas.drawRoundRect(msgRect, 8f * s, 8f * s, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.1f * s);
        paint.setColor(Color.argb(100, 250, 204, 21));
        canvas.drawRoundRect(msgRect, 8f * s, 8f * s, paint);
        paint.setStyle(Paint.Style.FILL);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(10.2f * s * ui);
        textPaint.setColor(Color.rgb(254, 249, 195));
        canvas.drawText("\"" + truncate(lbChampMsg, 38) + "\"",
                msgRect.left + 9f * s, msgRect.centerY() + 3.5f * s * ui, textPaint);

        // Exactly one of edit and report gets bounds, and the other is emptied every frame.
        // Otherwise a button bounded on an earlier frame would stay active after the champion or
        // session changed. With no button at all, as for a bot champion, both are emptied.
        if (canEditMsg) {
            // The button fills the space reserved above: 76s - 6s - 10s = 60s wide for edit, 42s -
            // 16s = 26s for the report flag.
            btnLbEditMsg.set(msgRect.right + 6f * s, msgRect.top, championRect.right - 10f * s, msgRect.bottom);
            drawGradientBtn(canvas, btnLbEditMsg, "\u270E EDIT", Color.rgb(16, 185, 129), Color.rgb(5, 150, 105), s,
                    10.2f * s * ui);
            btnLbReportMsg.setEmpty();
        } else if (!lbChampIsBot) {
            btnLbEditMsg.setEmpty();

            btnLbReportMsg.set(msgRect.right + 6f * s, msgRect.top, championRect.right - 10f * s, msgRect.bottom);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(56, 24, 34));
            canvas.drawRoundRect(btnLbReportMsg, 8f * s, 8f * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.2f * s);
            paint.setColor(Color.rgb(244, 63, 94));
            canvas.drawRoundRect(btnLbReportMsg, 8f * s, 8f * s, paint);
            paint.setStyle(Paint.Style.FILL);

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(11f * s * ui);
            textPaint.setColor(Color.rgb(253, 164, 175));
            canvas.drawText("\u2691", btnLbReportMsg.centerX(), btnLbReportMsg.centerY() + 4f * s * ui, textPaint);
        } else {
            btnLbEditMsg.setEmpty();
            btnLbReportMsg.setEmpty();
        }

        float myTop = championRect.bottom + 8f * s * ui;
        RectF myRank = new RectF(edgePadding, myTop, w - edgePadding, myTop + 52f * s * ui);
        // Signed in, the sign-in bounds are cleared so the rank card no longer reacts as a sign-in
        // target.
        if (api.isOnlineSession()) {
            btnLbSignIn.setEmpty();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(17, 28, 52));
            canvas.drawRoundRect(myRank, 13f * s, 13f * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * s);
            paint.setColor(lbMyInTop10 ? Color.rgb(52, 211, 153) : Color.rgb(250, 204, 21));
            canvas.drawRoundRect(myRank, 13f * s, 13f * s, paint);
            paint.setStyle(Paint.Style.FILL);

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(12.5f * s * ui);
            textPaint.setColor(lbMyInTop10 ? Color.rgb(110, 231, 183) : Color.rgb(253, 224, 71));
            canvas.drawText("YOUR RANK:  #" + lbMyRank + "  \u00B7  " + truncate(api.getUsername(), 14),
                    myRank.left + 12f * s, myRank.top + 21f * s * ui, textPaint);

            String msg = lbMyInTop10
                    ? ("You are in the Top 10 out of " + lbTotalPlayers + " players!")
                    : ("Need +" + lbPointsToTop10 + " pts to break into the Top 10!");
            textPaint.setTextSize(10f * s * ui);
            textPaint.setColor(Color.rgb(203, 213, 225));
            canvas.drawText(msg, myRank.left + 12f * s, myRank.bottom - 10f * s * ui, textPaint);

            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setTextSize(13.5f * s * ui);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(lbMyScore + " pts", myRank.right - 12f * s, myRank.centerY() + 4.5f * s * ui, textPaint);
        } else {
            // When signed out the whole rank card becomes the sign-in target; the drawn SIGN IN
            // button inside it stores no bounds of its own.
            btnLbSignIn.set(myRank);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(15, 29, 58));
            canvas.drawRoundRect(myRank, 13f * s, 13f * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * s);
            paint.setColor(Color.rgb(56, 189, 248));
            canvas.drawRoundRect(myRank, 13f * s, 13f * s, paint);
            paint.setStyle(Paint.Style.FILL);

            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(11.8f * s * ui);
            textPaint.setColor(Color.rgb(125, 211, 252));
            canvas.drawText("SIGN IN TO SEE YOUR POSITION", myRank.left + 12f * s, myRank.top + 21f * s * ui, textPaint);
            textPaint.setTextSize(9.5f * s * ui);
            textPaint.setColor(Color.rgb(203, 213, 225));
            canvas.drawText("Connect Google or Email to join rankings & claim #1",
                    myRank.left + 12f * s, myRank.bottom - 10f * s * ui, textPaint);

            drawGradientBtn(canvas, new RectF(myRank.right - 84f * s, myRank.centerY() - 14f * s * ui,
                            myRank.right - 10f * s, myRank.centerY() + 14f * s * ui), "SIGN IN \u25B8",
                    Color.rgb(37, 99, 235), Color.rgb(29, 78, 216), s, 10.5f * s * ui);
        }

        // With ads removed the banner height is 0, so adTop falls at h - bottomMargin and the list
        // can extend down to it.
        float adH = monetization.areAdsRemoved() ? 0f : 44f * s * ui;
        float bottomMargin = Math.max(16f * s, h * 0.022f);
        float adTop = h - bottomMargin - adH;
        if (!monetization.areAdsRemoved()) {
            btnLbAdBanner.set(edgePadding, adTop, w - edgePadding, adTop + adH);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(15, 23, 42));
            canvas.drawRoundRect(btnLbAdBanner, 12f * s, 12f * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.3f * s);
            paint.setColor(Color.rgb(71, 85, 105));
            canvas.drawRoundRect(btnLbAdBanner, 12f * s, 12f * s, paint);
            paint.setStyle(Paint.Style.FILL);

            RectF adBadge = new RectF(btnLbAdBanner.left + 10f * s, btnLbAdBanner.centerY() - 10f * s * ui,
                    btnLbAdBanner.left + 38f * s, btnLbAdBanner.centerY() + 10f * s * ui);
            paint.setColor(Color.rgb(245, 158, 11));
            canvas.drawRoundRect(adBadge, 5f * s, 5f * s, paint);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(9.5f * s * ui);
            textPaint.setColor(Color.rgb(15, 23, 42));
            canvas.drawText("AD", adBadge.centerX(), adBadge.centerY() + 3.5f * s * ui, textPaint);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTextSize(10.8f * s * ui);
            textPaint.setColor(Color.WHITE);
            canvas.drawText("Go Ad-Free Forever (+" + monetization.getNoAdsBonusAgc() + " AGS)",
                    adBadge.right + 8f * s, btnLbAdBanner.centerY() + 3.8f * s * ui, textPaint);
            drawGradientBtn(canvas, new RectF(btnLbAdBanner.right - 70f * s, btnLbAdBanner.centerY() - 13f * s * ui,
                            btnLbAdBanner.right - 8f * s, btnLbAdBanner.centerY() + 13f * s * ui),
                    "VIP \u25B8", Color.rgb(139, 92, 246), Color.rgb(88, 28, 135), s, 10.5f * s * ui);
        } else {
            // Cleared so the hidden banner keeps no bounds from an earlier frame.
            btnLbAdBanner.setEmpty();
        }

        float listGap = 18f * s * ui;
        float listTop = myRank.bottom + 8f * s * ui;
        // The list keeps at least 180s of height even when that pushes it past the ad banner top
        // on short screens. The ad branch subtracts a little more because the banner needs
        // clearance.
        float listBottom = Math.max(180f * s + listTop,
                adTop - listGap - (monetization.areAdsRemoved() ? 6f * s : 10f * s * ui));
        RectF listRect = new RectF(edgePadding, listTop, w - edgePadding, listBottom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(13, 20, 40));
        canvas.drawRoundRect(listRect, 15f * s, 15f * s, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f * s);
        paint.setColor(Color.rgb(56, 189, 248));
        canvas.drawRoundRect(listRect, 15f * s, 15f * s, paint);

        // No more than ten rows are drawn, even if lbTop10 holds more.
        int topRows = Math.min(10, lbTop10.size());
        float rowTop = listRect.top + 8f * s * ui;
        // Spacing is always one tenth of the usable list height, however many rows exist, so a
        // short list leaves blank space below rather than stretching. The floor of 160s keeps each
        // step at least 16s. With s = 2, ui = 1 and a 600 px list, the step is (600 - 32) / 10 =
        // 56.8 and a row is 56.8 - 8 = 48.8.
        float rowHeightStep = Math.max(160f * s, listRect.height() - 16f * s * ui) / 10f;
        float rowHeight = Math.max(16f * s, rowHeightStep - 4f * s * ui);
        boolean onlineLeaderboard = api.isOnlineSession();
        for (int i = 0; i < topRows; i++) {
            RankRow r = lbTop10.get(i);
            float drawHeight = rowHeight;
            float rowDrawTop = rowTop + i * rowHeightStep;
            RectF rowRect = new RectF(listRect.left + 8f * s, rowDrawTop,
                    listRect.right - 8f * s, rowDrawTop + drawHeight);
            // The current-user highlight only applies to an online session, even if a row is
            // flagged isCurrentUser.
            boolean highlightCurrent = onlineLeaderboard && r.isCurrentUser;
            // Gold, silver and bronze follow the row index, not r.rank, so they assume lbTop10 is
            // already sorted best first.
            int accent = (i == 0) ? Color.rgb(250, 204, 21)
                    : (i == 1) ? Color.rgb(203, 213, 225)
                    : (i == 2) ? Color.rgb(251, 146, 60)
                    : Color.rgb(56, 189, 248);
            int fillColor = highlightCurrent ? Color.rgb(16, 66, 56) : Color.rgb(19, 29, 58);
            int strokeColor = highlightCurrent ? Color.rgb(52, 211, 153)
                    : Color.argb(95, Color.red(accent), Color.green(accent), Color.blue(accent));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawRoundRect(rowRect, 8f * s, 8f * s, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(highlightCurrent ? 1.8f * s : 1f * s);
            paint.setColor(strokeColor);
            canvas.drawRoundRect(rowRect, 8f * s, 8f * s, paint);
            paint.setStyle(Paint.Style.FILL);

            // Text is capped at 12.2s or 48% of the row height, whichever is smaller, so it stays
            // inside very short rows.
            float rowTextSize = Math.min(12.2f * s, drawHeight * 0.48f);
            float textY = rowRect.centerY() + rowTextSize * 0.35f;
            textPaint.setTextSize(rowTextSize);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // The first row always reads "#1" next to the crown, whatever its r.rank holds; later
            // rows print r.rank.
            if (i == 0) {
                drawKingCrown(canvas, rowRect.left + 15f * s,
                        rowRect.centerY() + 0.5f * s, Math.min(8f * s, drawHeight * 0.28f));
                textPaint.setColor(accent);
                canvas.drawText("#1", rowRect.left + 29f * s, textY, textPaint);
            } else {
                textPaint.setColor(accent);
                canvas.drawText("#" + r.rank, rowRect.left + 12f * s, textY, textPaint);
            }

            // The current user's name is cut two characters shorter to leave room for the " (YOU)"
            // suffix.
            String display = highlightCurrent ? (truncate(r.username, 14) + " (YOU)") : truncate(r.username, 16);
            textPaint.setColor(highlightCurrent ? Color.rgb(110, 231, 183) : Color.WHITE);
            canvas.drawText(display, rowRect.left + 58f * s, textY, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            textPaint.setColor(i < 3 ? accent : Color.rgb(253, 224, 71));
            canvas.drawText(r.score + " pts", rowRect.right - 10f * s, textY, textPaint);
        }

        long lastUpdated = api.getSpotlightLastUpdatedMs(lbPeriod);
        String statusLine;
        // A sync age appears only for server data with a positive timestamp; otherwise the generic
        // hint is shown.
        if (lbFromServer && lastUpdated > 0L) {
            // Clamped at 0 so a device clock behind the server stamp never shows a negative age.
            // Integer division floors, so 119 999 ms reads "1m ago".
            long minutesAgo = Math.max(0L, (System.currentTimeMillis() - lastUpdated) / 60000L);
            statusLine = "Synced " + (minutesAgo == 0L ? "just now" : minutesAgo + "m ago")
                    + " \u00B7 Auto-syncs 4\u00D7/day \u00B7 Tap \u21BB SYNC anytime";
        } else {
            statusLine = "Auto-syncs 4\u00D7/day \u00B7 Tap \u21BB SYNC to refresh live rankings";
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(9.2f * s * ui);
        textPaint.setColor(Color.rgb(148, 163, 184));
        canvas.drawText(statusLine, w * 0.5f, listRect.bottom + 13f * s * ui, textPaint);
    }

}
