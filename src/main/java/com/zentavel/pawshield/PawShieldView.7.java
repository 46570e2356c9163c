package com.zentavel.pawshield;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Choreographer;
import android.view.View;
import java.util.List;
import java.util.Random;

/**
 * PawShieldView — shield drawing game view with rigid-body ink physics.
 */
public class PawShieldView extends View implements Choreographer.FrameCallback {

    /**
     * Supplies the terrain, pegs, hives, hint and ink budget for every frame drawn.
     */
    private LevelEngine.LevelDef activeDef;
    private final Random rng;
    private int walletCoins;
    private int currentLevel;
    private int selectedInk;
    private boolean isPaused;
    private float totalTime;

    private final int[] inkColors;

    private final Path strokePath;
    private final Paint paint;
    private final Paint bmpPaint;
    private final Paint textPaint;
    private final MonetizationManager monetization;

    /* ── Gameplay Engine ──────────────────────────────────────────── */
    private int playPhase = 0;
    /**
     * Shown rounded up as the big number during phase 1.
     */
    private float countdown = 0f;
    private float freezeTimer = 0f;
    private boolean freezeUsedThisRun = false;
    private float screenShake = 0f;
    private float hintPulseTimer = 0f;
    /**
     * Measured against activeDef.inkBudget for the ink meter.
     */
    private float inkUsed = 0f;
    private Bitmap bmpHive;

    private boolean showBlueprintHint = false;

    private final List<float[]> drawPts;
    private final InkRigidBody shieldBody;

    private final List<SimPup> simPups;
    private final List<SimBee> simBees;
    private final List<Particle> particles;
    private Bitmap bmpBee;

    private int activeSwarmLifters = 0;
    private float swarmLiftBannerTimer = 0f;

    /* ── Plays Hit-boxes ──────────────────────────────────────────── */
    private final RectF btnPlayBack;
    private final RectF btnPlayRetry;
    private final RectF btnPlayHint;
    private final RectF btnPlaySkip;
    private final RectF btnPlayFreeze;
    private final RectF btnPlayPause;

    /**
     * The world-to-screen transform applied before every world-space layer.
     */
    private float worldOffX, worldOffY, worldScale;

    /**
     * Draws one gameplay frame: the backdrop, then world-space terrain, pegs, hint, hives, pups,
     * ink, bees and particles, then the screen-space HUD and modals. The play-button hit rects are
     * laid out here, so taps are tested against the layout of the last drawn frame.
     */
    private void drawGameplayScreen(Canvas canvas, int W, int H, float sc) {
        canvas.save();
        // The offset lies in [-screenShake, screenShake) on each axis. It applies to the whole
        // frame, HUD included, until the restore at the end.
        if (screenShake > 0f) {
            float dx = (rng.nextFloat() - 0.5f) * screenShake * 2f;
            float dy = (rng.nextFloat() - 0.5f) * screenShake * 2f;
            canvas.translate(dx, dy);
        }

        drawSunnySkyBackdrop(canvas, W, H, activeDef.biome);

        // Translate then scale, so a world point p lands on screen at worldOff + p * worldScale.
        canvas.save();
        canvas.translate(worldOffX, worldOffY);
        canvas.scale(worldScale, worldScale);

        for (LevelEngine.TerrainBlock block : activeDef.blocks) {
            if (block.kind == 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(146, 84, 42));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);
                paint.setColor(Color.rgb(34, 197, 94));
                // The grass cap is 34 tall but never taller than the block itself. A block 20 high
                // gets a 20-high cap.
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, Math.min(block.y + 34f, block.y + block.h)), 12f, 12f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                paint.setColor(Color.rgb(20, 83, 45));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);
            } else if (block.kind == 1) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(71, 85, 105));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 14f, 14f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4.5f);
                paint.setColor(Color.rgb(30, 41, 59));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 14f, 14f, paint);
            } else if (block.kind == 2) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(100, 116, 139));
                // There are always at least 3 spikes. For example, w = 200 gives 5 spikes 40 wide,
                // and w = 60 gives 3 spikes 20 wide.
                int numSpikes = Math.max(3, (int) (block.w / 38f));
                float spikeW = block.w / numSpikes;
                for (int j = 0; j < numSpikes; j++) {
                    Path p = new Path();
                    float sx = block.x + j * spikeW;
                    p.moveTo(sx, block.y + 44f);
                    p.lineTo(sx + spikeW * 0.5f, block.y);
                    p.lineTo(sx + spikeW, block.y + 44f);
                    p.close();
                    canvas.drawPath(p, paint);
                }
                paint.setColor(Color.rgb(30, 41, 59));
                // The base starts at y + 42, overlapping the spike bottoms at y + 44 by 2 units.
                canvas.drawRect(block.x, block.y + 42f, block.x + block.w, block.y + block.h, paint);
            } else if (block.kind == 3) {
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(new LinearGradient(0, block.y, 0, block.y + block.h, Color.rgb(251, 146, 60), Color.rgb(185, 28, 28), Shader.TileMode.CLAMP));
                canvas.drawRect(block.x, block.y, block.x + block.w, block.y + block.h, paint);
                // Clear the gradient before the bubbles. A shader on the shared paint overrides
                // setColor for every later fill.
                paint.setShader(null);
                paint.setColor(Color.rgb(253, 224, 71));
                for (int j = 0; j < 5; j++) {
                    float lx = block.x + (j + 0.5f) * block.w / 5f;
                    float ly = block.y + 18f + (float) Math.sin(totalTime * 4f + j) * 7f;
                    canvas.drawCircle(lx, ly, 10f, paint);
                }
            } else if (block.kind == 4) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(138, 128, 70));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.5f);
                paint.setColor(Color.rgb(58, 52, 24));
                for (float ly = block.y + 68f; ly < block.y + block.h - 10f; ly += 68f) {
                    canvas.drawLine(block.x + 6f, ly, block.x + block.w - 6f, ly, paint);
                }

                int row = 0;
                for (float ly = block.y; ly < block.y + block.h - 12f; ly += 68f) {
                    // Odd and even rows start their joints 55 apart, and joints repeat every 110,
                    // so the bricks stagger.
                    float brickOffset = (row % 2 == 0) ? 55f : 110f;
                    for (float lx = block.x + brickOffset; lx < block.x + block.w - 20f; lx += 110f) {
                        canvas.drawLine(lx, ly + 4f, lx, Math.min(block.y + block.h - 4f, ly + 68f - 4f), paint);
                    }
                    row++;
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(77, 124, 15));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, Math.min(block.y + 22f, block.y + block.h)), 10f, 10f, paint);

                for (float bx = block.x + 28f; bx < block.x + block.w - 22f; bx += 78f) {
                    // The cast binds before %, so this is ((int) bx) % 28. For non-negative x,
                    // blades get a height of 30..57 that depends only on position, so it stays the
                    // same from frame to frame.
                    int idx = (int) bx % 28;
                    float bladeH = 30f + idx;
                    canvas.drawRoundRect(new RectF(bx, block.y + 14f, bx + 11f, Math.min(block.y + block.h - 8f, block.y + 14f + bladeH)), 6f, 6f, paint);
                }

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4.5f);
                paint.setColor(Color.rgb(36, 33, 15));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);
            } else if (block.kind == 5) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(154, 102, 58));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f);
                paint.setColor(Color.rgb(106, 65, 32));
                for (float ly = block.y + 62f; ly < block.y + block.h - 24f; ly += 96f) {
                    for (float lx = block.x + 36f; lx < block.x + block.w - 36f; lx += 112f) {
                        canvas.drawLine(lx - 22f, ly, lx + 10f, ly + 26f, paint);
                        canvas.drawLine(lx + 10f, ly + 26f, lx + 32f, ly + 8f, paint);
                    }
                }

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(74, 222, 128));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, Math.min(block.y + 24f, block.y + block.h)), 10f, 10f, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                paint.setColor(Color.rgb(67, 38, 16));
                canvas.drawRoundRect(new RectF(block.x, block.y, block.x + block.w, block.y + block.h), 12f, 12f, paint);
            } else if (block.kind == 6) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(214, 191, 146));
                float centerY = block.y + block.h * 0.5f;
                // The cap radius never goes below 24. For example, h = 100 gives capR = 44.
                float capR = Math.max(24f, block.h * 0.44f);
                canvas.drawCircle(block.x + capR * 0.9f, block.y + capR * 0.72f, capR * 0.82f, paint);
                canvas.drawCircle(block.x + capR * 0.9f, block.y + block.h - capR * 0.72f, capR * 0.82f, paint);
                canvas.drawCircle(block.x + block.w - capR * 0.9f, block.y + capR * 0.72f, capR * 0.82f, paint);
                canvas.drawCircle(block.x + block.w - capR * 0.9f, block.y + block.h - capR * 0.72f, capR * 0.82f, paint);
                canvas.drawRoundRect(new RectF(block.x + capR * 0.7f, centerY - block.h * 0.28f, block.x + block.w - capR * 0.7f, centerY + block.h * 0.28f), 14f, 14f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4.5f);
                paint.setColor(Color.rgb(74, 55, 32));
                canvas.drawRoundRect(new RectF(block.x + capR * 0.7f, centerY - block.h * 0.28f, block.x + block.w - capR * 0.7f, centerY + block.h * 0.28f), 14f, 14f, paint);
                canvas.drawLine(block.x + block.w * 0.45f, centerY - 10f, block.x + block.w * 0.52f, centerY + 12f, paint);
            } else if (block.kind == 7) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(180, 149, 102));
                canvas.drawRoundRect(new RectF(block.x, block.y + 4f, block.x + block.w, block.y + block.h - 4f), 12f, 12f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.5f);
                paint.setColor(Color.rgb(92, 69, 38));
                canvas.drawRoundRect(new RectF(block.x, block.y + 4f, block.x + block.w, block.y + block.h - 4f), 12f, 12f, paint);
                for (float lx = block.x + 40f; lx < block.x + block.w - 30f; lx += 54f) {
                    canvas.drawLine(lx, block.y + 5f, lx + 22f, block.y + block.h - 5f, paint);
                }
            }
        }

        for (LevelEngine.AnchorPeg peg : activeDef.pegs) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(51, 65, 85));
            canvas.drawCircle(peg.x, peg.y, peg.r + 5f, paint);
            paint.setColor(Color.rgb(148, 163, 184));
            canvas.drawCircle(peg.x, peg.y, peg.r, paint);
            paint.setColor(Color.rgb(56, 189, 248));
            canvas.drawCircle(peg.x, peg.y, peg.r * 0.42f, paint);
        }

        // The hint needs at least two x,y pairs in the flat array.
        if (playPhase == 0 && showBlueprintHint && activeDef.hintPolyline != null && activeDef.hintPolyline.length >= 4) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(14f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(Color.argb(140, 14, 165, 233));
            // The phase is negative and grows with the timer, so the dashes march forward along
            // the path at 70 units per timer unit.
            paint.setPathEffect(new DashPathEffect(new float[]{26f, 20f}, -hintPulseTimer * 70f));

            Path hintPath = new Path();
            hintPath.moveTo(activeDef.hintPolyline[0], activeDef.hintPolyline[1]);
            for (int i = 2; i < activeDef.hintPolyline.length; i += 2) {
                hintPath.lineTo(activeDef.hintPolyline[i], activeDef.hintPolyline[i + 1]);
            }
            canvas.drawPath(hintPath, paint);
            // The paint is shared, so the dash effect must be cleared here or every later stroke
            // this frame would be dashed.
            paint.setPathEffect(null);

            // Guide dot travelling along the hint polyline
            float progress = (hintPulseTimer * 0.42f) % 1.0f;
            int numPts = activeDef.hintPolyline.length / 2;
            float seg = progress * (numPts - 1);
            // The index is clamped to numPts - 2 so that idx + 1 stays in range when progress is
            // near 1. For example, with 3 points and progress 0.75, seg is 1.5, so idx is 1, lFrac
            // is 0.5, and the dot sits halfway along the second segment.
            int idx = Math.min(numPts - 2, (int) seg);
            float lFrac = seg - idx;
            float guideX = activeDef.hintPolyline[idx * 2] * (1 - lFrac) + activeDef.hintPolyline[(idx + 1) * 2] * lFrac;
            float guideY = activeDef.hintPolyline[idx * 2 + 1] * (1 - lFrac) + activeDef.hintPolyline[(idx + 1) * 2 + 1] * lFrac;

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(220, 255, 255, 255));
            canvas.drawCircle(guideX, guideY, 22f, paint);
            paint.setColor(Color.rgb(37, 99, 235));
            canvas.drawCircle(guideX, guideY, 12f, paint);
        }

        for (LevelEngine.HiveSpawn hv : activeDef.hives) {
            // Hives only rattle in phase 1, by ±4 along x.
            float shake = (playPhase == 1) ? (float) Math.sin(totalTime * 38f) * 4f : 0f;
            if (hv.boxHive) {
                RectF cr = new RectF(hv.x - 62f + shake, hv.y - 58f, hv.x + 62f + shake, hv.y + 58f);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(245, 200, 124));
                canvas.drawRoundRect(cr, 10f, 10f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                paint.setColor(Color.rgb(120, 68, 22));
                canvas.drawRoundRect(cr, 10f, 10f, paint);
                for (float sx = cr.left + 28f; sx < cr.right - 14f; sx += 28f) {
                    canvas.drawLine(sx, cr.top + 4f, sx, cr.bottom - 4f, paint);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(55, 28, 10));
                canvas.drawRoundRect(new RectF(hv.x + 14f + shake, hv.y - 44f, hv.x + 54f + shake, hv.y + 44f), 6f, 6f, paint);
            } else if (bmpHive != null) {
                canvas.drawBitmap(bmpHive, null, new RectF(hv.x - 66f + shake, hv.y - 70f, hv.x + 66f + shake, hv.y + 70f), bmpPaint);
            }
        }

        for (SimPup p : simPups) {
            canvas.save();
            // Rotation is about the pup's centre, in degrees. The save/restore keeps it from
            // leaking to the next pup.
            canvas.rotate(p.rot, p.x, p.y);
            drawTintedPup(canvas, p.x, p.y, p.r * 1.15f, p.stung);
            canvas.restore();
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(26f);
        paint.setColor(inkColors[selectedInk]);

        // While drawing (phase 0), the live touch points are stroked. Afterwards the shield's
        // transformed vertices are stroked instead. Either way a thin translucent white pass goes
        // over the wide ink stroke.
        if (playPhase == 0 && drawPts.size() >= 2) {
            strokePath.reset();
            strokePath.moveTo(drawPts.get(0)[0], drawPts.get(0)[1]);
            for (int i = 1; i < drawPts.size(); i++) {
                float[] pt = drawPts.get(i);
                strokePath.lineTo(pt[0], pt[1]);
            }
            canvas.drawPath(strokePath, paint);
            paint.setStrokeWidth(8f);
            paint.setColor(Color.argb(120, 255, 255, 255));
            canvas.drawPath(strokePath, paint);
        } else if (shieldBody.active && shieldBody.count >= 2) {
            strokePath.reset();
            strokePath.moveTo(getWorldVertX(0), getWorldVertY(0));
            for (int i = 1; i < shieldBody.count; i++) {
                strokePath.lineTo(getWorldVertX(i), getWorldVertY(i));
            }
            canvas.drawPath(strokePath, paint);
            paint.setStrokeWidth(8f);
            paint.setColor(Color.argb(115, 255, 255, 255));
            canvas.drawPath(strokePath, paint);
        }

        for (SimBee b : simBees) {
            if (!b.active) {
                continue;
            }
            canvas.save();
            canvas.translate(b.x, b.y);
            // The freeze tint takes precedence over the lifting and heavy halos.
            if (freezeTimer > 0f) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(120, 56, 189, 248));
                canvas.drawCircle(0f, 0f, 44f, paint);
            } else if (b.lifting) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5f);
                paint.setColor(Color.argb(200, 251, 146, 60));
                canvas.drawCircle(0f, 0f, 46f, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(90, 245, 158, 11));
                canvas.drawCircle(0f, 0f, 42f, paint);
            } else if (b.heavy) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(95, 249, 115, 22));
                canvas.drawCircle(0f, 0f, 44f, paint);
            }
            // Mirror after the halo, which is symmetric, and before the wobble rotation, so the
            // sprite and its tilt both flip with travel direction.
            if (b.vx < 0f) {
                canvas.scale(-1f, 1f);
            }
            canvas.rotate((float) Math.sin(b.wobblePhase * 2f) * 14f);
            if (bmpBee != null) {
                float beeR = b.heavy ? 43f : 35f;
                canvas.drawBitmap(bmpBee, null, new RectF(-beeR, -beeR, beeR, beeR), bmpPaint);
            }
            canvas.restore();
        }

        paint.setStyle(Paint.Style.FILL);
        for (Particle pt : particles) {
            // Alpha is 0 at full life and 255 at life 0. For example, life 0.3 and maxLife 1.2
            // give progress 0.75 and alpha 191.
            float progress = 1f - pt.life / pt.maxLife;
            paint.setColor(pt.color);
            paint.setAlpha((int) (progress * 255f));
            canvas.drawCircle(pt.x, pt.y, pt.size, paint);
        }
        // Restore full alpha, because the next user of the shared paint only sets a colour.
        paint.setAlpha(255);

        // This ends the world transform. Everything below is in screen pixels, sized by sc.
        canvas.restore();

        // The HUD top is at least one button height. For example, sc = 2 gives 76, and H = 1920
        // gives 86.4, so 86.4 is used.
        float btnW = 38f * sc, btnH = 38f * sc;
        float hudY = Math.max(btnH, H * 0.045f);
        float pad = 14f * sc;
        btnPlayBack.set(pad, hudY, pad + btnW, hudY + btnH);
        btnPlayRetry.set(pad + btnW + 8f * sc, hudY, pad + btnW * 2 + 8f * sc, hudY + btnH);
        drawSmallBtn(canvas, btnPlayBack, "✕", sc);
        drawSmallBtn(canvas, btnPlayRetry, "↻", sc);
        btnPlayPause.set(W - pad - btnW, hudY, W - pad, hudY + btnH);
        drawSmallBtn(canvas, btnPlayPause, "||", sc);
        float sideX = btnPlayPause.left;

        // Chips are laid out right to left from the pause button, with sideX tracking the leftmost
        // edge so far. Hidden buttons get an empty rect so taps cannot land on them.
        if (playPhase == 0) {
            btnPlaySkip.set(sideX - 58f * sc, hudY, sideX - 6f * sc, hudY + btnH);
            drawChipBtn(canvas, btnPlaySkip, "SKIP", Color.rgb(245, 158, 11), sc);
            sideX = btnPlaySkip.left;
        } else {
            btnPlaySkip.set(0, 0, 0, 0);
        }

        // HINT only appears in phase 0 when the level has a hint polyline.
        if (playPhase == 0 && activeDef.hintPolyline != null) {
            btnPlayHint.set(sideX - 58f * sc, hudY, sideX - 6f * sc, hudY + btnH);
            drawChipBtn(canvas, btnPlayHint, "HINT", Color.rgb(37, 99, 235), sc);
            sideX = btnPlayHint.left;
        } else {
            btnPlayHint.set(0, 0, 0, 0);
        }

        // The meter fills whatever space is left between the retry button and the leftmost
        // right-side chip.
        float meterL = btnPlayRetry.right + 10f * sc, meterR = sideX - 10f * sc;
        float meterY = hudY + 13f * sc;
        // The remaining ink is clamped at 0 from below only. For example, 300 used of a 400 budget
        // leaves 0.25, shown as 25% and coloured yellow.
        float rem = Math.max(0f, 1.0f - inkUsed / activeDef.inkBudget);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11.5f * sc);
        textPaint.setColor(Color.rgb(15, 23, 42));
        // The dark copy, offset by one sc unit, acts as a drop shadow under the white text drawn
        // next.
        canvas.drawText("STAGE " + currentLevel + " · " + Math.round(rem * 100) + "% INK", (meterL + meterR) * 0.5f + 1f * sc, hudY + 35f * sc, textPaint);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("STAGE " + currentLevel + " · " + Math.round(rem * 100) + "% INK", (meterL + meterR) * 0.5f, hudY + 34f * sc, textPaint);

        RectF meterRect = new RectF(meterL, meterY - 6f * sc, meterR, meterY + 6f * sc);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(190, 15, 23, 42));
        canvas.drawRoundRect(meterRect, 6f * sc, 6f * sc, paint);

        // Colour bands are green from 45%, yellow from 20%, and red below. The tick marks drawn
        // next sit at those two thresholds.
        paint.setColor(rem >= 0.45f ? Color.rgb(34, 197, 94) : (rem >= 0.20f ? Color.rgb(250, 204, 21) : Color.rgb(239, 68, 68)));
        canvas.drawRoundRect(new RectF(meterRect.left, meterRect.top, meterRect.left + meterRect.width() * rem, meterRect.bottom), 6f * sc, 6f * sc, paint);

        paint.setColor(Color.argb(210, 255, 255, 255));
        float X20 = meterRect.left + meterRect.width() * 0.20f;
        float X45 = meterRect.left + meterRect.width() * 0.45f;
        canvas.drawRect(X20 - 1f * sc, meterRect.top - 1.5f * sc, X20 + 1f * sc, meterRect.bottom + 1.5f * sc, paint);
        paint.setColor(Color.rgb(250, 204, 21));
        canvas.drawRect(X45 - 1.2f * sc, meterRect.top - 2f * sc, X45 + 1.2f * sc, meterRect.bottom + 2f * sc, paint);

        if (playPhase == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(13.5f * sc);
            textPaint.setColor(Color.argb(185, 15, 23, 42));
            canvas.drawText(activeDef.subtitle, W * 0.5f + 1f * sc, hudY + 65f * sc, textPaint);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(activeDef.subtitle, W * 0.5f, hudY + 64f * sc, textPaint);
        } else if (playPhase == 1) {
            // The countdown is shown rounded up and never below 0. For example, 2.1 shows as 3.
            int ss = Math.max(0, (int) Math.ceil(countdown));
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTextSize(54f * sc);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(String.valueOf(ss), W * 0.5f + 2f * sc, hudY + 100f * sc, textPaint);
            // Blue while frozen overrides red for the last two seconds, which overrides yellow.
            textPaint.setColor(freezeTimer > 0f ? Color.rgb(56, 189, 248) : (ss <= 2 ? Color.rgb(239, 68, 68) : Color.rgb(250, 204, 21)));
            canvas.drawText(String.valueOf(ss), W * 0.5f, hudY + 98f * sc, textPaint);

            // The banner needs both a running timer and at least 3 lifting bees.
            if (swarmLiftBannerTimer > 0f && activeSwarmLifters >= 3) {
                RectF lift = new RectF(W * 0.5f - 118f * sc, hudY + 108f * sc, W * 0.5f + 118f * sc, hudY + 132f * sc);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(228, 124, 45, 18));
                canvas.drawRoundRect(lift, 11f * sc, 11f * sc, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2f * sc);
                paint.setColor(Color.rgb(251, 146, 60));
                canvas.drawRoundRect(lift, 11f * sc, 11f * sc, paint);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTextSize(10.8f * sc);
                textPaint.setColor(Color.rgb(254, 240, 138));
                canvas.drawText("SWARM CO-OP LIFT! (" + activeSwarmLifters + " BEES)", lift.centerX(), lift.centerY() + 4f * sc, textPaint);
            }

            // The freeze button is offered once per run and only while no freeze is running. The
            // label shows the coin price when the wallet holds 15 or more. Otherwise it shows the
            // ad option if one can be watched, and falls back to the coin price.
            if (!freezeUsedThisRun && freezeTimer <= 0f) {
                btnPlayFreeze.set(W * 0.5f - 96f * sc, H - 78f * sc, W * 0.5f + 96f * sc, H - 26f * sc);
                String label = walletCoins >= 15 ? "FREEZE SWARM (15 AGS)" : (monetization.canWatchRewardedAd() ? "FREEZE SWARM (AD)" : "FREEZE SWARM (15 AGS)");
                drawGradientBtn(canvas, btnPlayFreeze, label, 0xFF0284C7, 0xFF2563EB, sc, 11.5f * sc);
            } else {
                btnPlayFreeze.set(0, 0, 0, 0);
            }
        }

        // The result modals for phases 2 and 3 take precedence over the pause modal.
        if (playPhase == 2) {
            drawStageResultModal(canvas, W, H, sc, true);
        } else if (playPhase == 3) {
            drawStageResultModal(canvas, W, H, sc, false);
        } else if (isPaused) {
            drawPauseModal(canvas, W, H, sc);
        }

        // Matches the save at the top and removes the shake offset.
        canvas.restore();
    }

    /**
     * Per-pup simulation state. rot is in degrees about (x, y), and stung switches the tinted
     * drawing.
     */
    private static class SimPup {

        float x, y, vx, vy, rot, r;
        boolean stung = false;
        float scared = 0f;
    }

    /**
     * Per-bee state. Inactive bees are not drawn, the sign of vx sets facing, and heavy bees are
     * drawn larger with an orange halo.
     */
    private static class SimBee {

        float x, y, vx, vy, r, wobblePhase;
        float spawnDelay;
        boolean active;
        float hitCooldown = 0f;
        boolean heavy = false;
        float swarmHoldTimer = 0f;
        boolean lifting = false;
    }

    /**
     * A fading dot whose opacity comes from life / maxLife.
     */
    private static class Particle {

        float x, y, vx, vy, life, maxLife, size;
        int color;
    }

}
