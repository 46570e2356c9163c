package com.zentavel.pawshield;
import android.view.Choreographer;
import android.view.View;
import java.util.List;

public class PawShieldView extends View implements Choreographer.FrameCallback {

    // ── Screen states (0 splash, 1 menu, 2 game, 7 ad) ───────────
    private int currentScreen;

    // ── Splash ────────────────────────────────────────────────────
    private float   totalTime;
    private float   splashTimer;
    private boolean splashLogoPhase;

    // ── Onboarding state ─────────────────────────────────────────
    private boolean onboardingDone;

    // ── Game state (play phase 0 draw, 1 play) ───────────────────
    private int playPhase;
    private boolean isPaused;

    private boolean running;

    // ── Ink config ───────────────────────────────────────────────
    private int selectedInk;
    private final float[] inkMassMult;

    private float countdown;
    private float hintPulseTimer;
    private float screenShake;

    // ── Draw buffers ─────────────────────────────────────────────
    private final List<float[]> drawPts;
    private float inkUsed;

    // ══ PHYSICS — ink shield is a rigid body ═════════════════════
    private final InkRigidBody shieldBody;

    // Merged / swarm visual state
    private float   swarmClusterX, swarmClusterY;

    // ── Particles ────────────────────────────────────────────────
    private static class Particle {
        float x, y, vx, vy;
        float life, maxLife, size;
        int color;
    }
    private final List<Particle> particles;

    private float   adCountdown;

    // ── Frame timing ─────────────────────────────────────────────
    private long   lastFrameNanos;

    // ── Sound ──────────────────────────────────────────────────────
    private final SoundEngine sound;

    @Override
    public void doFrame(long nanos) {
        if (!running) return;
        float dt = (nanos - lastFrameNanos) / 1_000_000_000f;
        lastFrameNanos = nanos;
        if (dt > 0.04f) dt = 0.04f;   // clamp spikes
        // A step under 1 ms is replaced with 8 ms rather than kept.
        if (dt < 0.001f) dt = 0.008f;  // guard against zero or tiny steps

        sound.setBossIntensity(currentScreen == 2 && !isPaused && playPhase == 1 && countdown <= 3.0f);

        totalTime      += dt;
        hintPulseTimer += dt;
        if (screenShake > 0f) screenShake = Math.max(0f, screenShake - 28f * dt);

        // Update particles (all screens)
        for (int i = particles.size()-1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.life += dt;
            // Removing by index is safe because the loop runs from the end. An expired particle is
            // dropped before it moves.
            if (p.life >= p.maxLife) { particles.remove(i); continue; }
            p.x  += p.vx * dt;
            p.y  += p.vy * dt;
            p.vy += 420f * dt;
        }

        switch (currentScreen) {
            case 0:
                if (splashLogoPhase) {
                    splashTimer += dt;
                    if (splashTimer >= 1.9f) {
                        splashLogoPhase = false;
                        // Without onboarding done, the screen stays at 0 with the logo phase over.
                        if (onboardingDone) {
                            currentScreen  = 1;
                        }
                    }
                }
                break;
            case 2:
                if (!isPaused) {
                    if (playPhase == 1) updatePhysicsSimulation(dt);
                    // Draw phase waits for player input — no auto-advance
                }
                break;
            case 1:
                break;
            case 7:
                // Tick the ad countdown
                if (adCountdown > 0f) adCountdown = Math.max(0f, adCountdown - dt);
                break;
        }

        invalidate();
        // The loop continues only by re-posting here, so the early return stops it.
        Choreographer.getInstance().postFrameCallback(this);
    }

    private void buildRigidShieldFromDraw() {
        int n = drawPts.size();
        // With fewer than 2 points the body is only deactivated, and its other fields keep their
        // earlier values.
        if (n < 2) { shieldBody.active = false; return; }

        float sx = 0f, sy = 0f;
        for (int i = 0; i < n; i++) { sx += drawPts.get(i)[0]; sy += drawPts.get(i)[1]; }
        float cx = sx / n, cy = sy / n;

        shieldBody.cmX   = cx;
        shieldBody.cmY   = cy;
        swarmClusterX = cx;
        swarmClusterY = cy + 12f;
        shieldBody.vx    = 0f;
        shieldBody.vy    = 0f;
        shieldBody.theta = 0f;
        shieldBody.omega = 0f;
        shieldBody.count = n;
        shieldBody.localX = new float[n];
        shieldBody.localY = new float[n];

        float inertia = 0f;
        float usedInk = Math.max(40f, inkUsed);
        for (int i = 0; i < n; i++) {
            float lx = drawPts.get(i)[0] - cx;
            float ly = drawPts.get(i)[1] - cy;
            shieldBody.localX[i] = lx;
            shieldBody.localY[i] = ly;
            // The fixed 180 per point keeps inertia above zero even when every point sits on the
            // centroid.
            inertia += (lx * lx + ly * ly + 180f);
        }

        // Mass scales with the ink used and the selected ink's mass multiplier.
        float effectiveMass = Math.max(1.2f, (usedInk / 220f) * inkMassMult[selectedInk]);
        // Inertia is floored at 9000. For example, a raw sum of 20000 over 10 points at mass 3
        // gives 20000 × 0.3 × 1.35 = 8100, which is raised to 9000.
        float inertiaMoment = Math.max(9000f, inertia * (effectiveMass / n) * 1.35f);
        shieldBody.invMass    = 1f / effectiveMass;
        shieldBody.invInertia = 1f / inertiaMoment;
        shieldBody.active = true;
    }

    private float getWorldVertX(int i) {
        float ct = (float)Math.cos(shieldBody.theta);
        float st = (float)Math.sin(shieldBody.theta);
        return shieldBody.cmX + shieldBody.localX[i] * ct - shieldBody.localY[i] * st;
    }
    private float getWorldVertY(int i) {
        float ct = (float)Math.cos(shieldBody.theta);
        float st = (float)Math.sin(shieldBody.theta);
        return shieldBody.cmY + shieldBody.localX[i] * st + shieldBody.localY[i] * ct;
    }

    private void applyImpulseToShield(float jx, float jy, float px, float py) {
        shieldBody.vx    += shieldBody.invMass * jx;
        shieldBody.vy    += shieldBody.invMass * jy;
        float rx = px - shieldBody.cmX, ry = py - shieldBody.cmY;
        // This is the 2D cross product of the lever arm and the impulse, and px, py are world
        // coordinates.
        float torque = rx * jy - ry * jx;
        shieldBody.omega += torque * shieldBody.invInertia;
    }

}
