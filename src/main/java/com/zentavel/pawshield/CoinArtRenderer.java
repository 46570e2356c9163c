package com.zentavel.pawshield;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Coin-pack art on the store cards: a pile of gold coins, one more coin per pack tier. */
public final class CoinArtRenderer {
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    private CoinArtRenderer() {}

    /** Draws 1 (pack 0) to 4 (pack 3) coins inside radius r around (cx, cy). */
    static void drawPackArt(Canvas c, float cx, float cy, float r, int packIndex) {
        int coins = Math.max(1, Math.min(4, packIndex + 1));
        float coinR = coins > 1 ? r * 0.48f : r * 0.8f;
        float step = coins > 1 ? 2f * (r - coinR) / (coins - 1) : 0f;
        // Coins stack upward from the bottom of the circle, each shifted sideways by turns.
        for (int i = 0; i < coins; i++) {
            float x = cx + (coins > 1 ? (i % 2 == 0 ? -0.45f : 0.45f) * coinR : 0f);
            float y = cy + (coins - 1) * step / 2f - i * step;
            PAINT.setStyle(Paint.Style.FILL);
            PAINT.setColor(Color.rgb(250, 204, 21));
            c.drawCircle(x, y, coinR, PAINT);
            PAINT.setStyle(Paint.Style.STROKE);
            PAINT.setStrokeWidth(coinR * 0.18f);
            PAINT.setColor(Color.rgb(180, 120, 10));
            c.drawCircle(x, y, coinR * 0.91f, PAINT);
        }
    }
}
