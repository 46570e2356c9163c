package com.zentavel.pawshield;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Choreographer;
import android.view.View;
import java.util.List;
import java.util.Random;

/**
 * playPhase 1 is play, 2 is victory and 3 is fail. Only phase 1 can finish into either of the
 * others.
 */
public class PawShieldView extends View implements Choreographer.FrameCallback {
    private LevelEngine.LevelDef activeDef;
    private int playPhase;
    private long stageStartTimeMs;
    private final Random rng;
    private int walletCoins;
    private int currentLevel;
    private int highestUnlocked;
    private int bestLeaderboardScore;
    private boolean lbFromServer;
    private int selectedInk;
    private String failReason;
    private float countdown;
    private int lastWholeSecond;
    private int earnedStars;
    private int earnedCoins;
    private int perfectInkBonus;
    private boolean victoryDoubleClaimed;
    private float freezeTimer;
    private float screenShake;
    private float inkUsed;
    private final InkRigidBody shieldBody;
    private final List<SimPup> simPups;
    private int activeSwarmLifters;
    private float swarmLiftBannerTimer;
    private float swarmClusterX;
    private float swarmClusterY;
    private final List<SimBee> simBees;
    private boolean pendingInterstitialAd;
    private final SharedPreferences prefs;
    private final SoundEngine sound;
    private final AgsApiClient api;
    private final RetentionEngine retention;
    private final GameConfig gameConfig;
    private final MonetizationManager monetization;

    // --- Nested Physics Objects ---
    private static class SimPup {
        float x, y; // current position
        float vx, vy;
        float r;
        float rot = 0f;
        boolean stung = false;
        float scared = 0f;
    }
    private static class SimBee {
        float x, y;
        float vx, vy;
        float r;
        float spawnDelay;
        boolean active = false;
        float wobblePhase;
        float hitCooldown = 0f;
        boolean heavy = false;
        // Cooperative swarm lift state.
        float swarmHoldTimer = 0f;
        boolean lifting = false;
    }

    /**
     * A rigid body with centre of mass, angle and angular velocity. invMass and invInertia feed
     * the contact impulse denominator.
     */
    private static class InkRigidBody {
        float cmX, cmY;
        float vx, vy;
        float theta;
        float omega;
        float invMass;
        float invInertia;
        float[] localX;
        float[] localY;
        int count = 0;
        boolean active = false;
        float radius = 14f;
    }

    /**
     * Pups and the shield are sub-stepped 5 times per frame. Bees, timers and the countdown
     * advance once per dt. A fail anywhere ends the update for this frame.
     */
    private void updatePhysicsSimulation(float dt) {
        final int subSteps = 5;
        // For example, dt 0.016 gives sdt 0.0032.
        float sdt = dt / subSteps;
        // Sub-stepped pup and shield physics.
        for (int s = 0; s < subSteps; s++) {
            // 1. pups with terrain & cliff collision
            for (SimPup p : simPups) {
                p.vy += 1250f * sdt;
                p.x += p.vx * sdt;
                p.y += p.vy * sdt;
                p.vx *= 0.992f;
                p.rot += p.vx * 0.08f * sdt;

                if (p.x - p.r < 0) { p.x = p.r; p.vx = Math.abs(p.vx) * 0.4f; }
                if (p.x + p.r > 1000) { p.x = 1000 - p.r; p.vx = -Math.abs(p.vx) * 0.4f; }

                for (LevelEngine.TerrainBlock bl : activeDef.blocks) {
                    float cX = Math.max(bl.x, Math.min(p.x, bl.x + bl.w));
                    float cY = Math.max(bl.y, Math.min(p.y, bl.y + bl.h));
                    float dx = p.x - cX;
                    float dy = p.y - cY;
                    float dist2 = dx * dx + dy * dy;
                    if (dist2 < p.r * p.r) {
                        if (bl.kind == 3 || bl.kind == 2) {
                            triggerFail(p, bl.kind == 3 ? "FELL INTO LAVA!" : "HIT SHARP SPIKES!");
                            // This return leaves the whole update, not just the loop, so the
                            // remaining sub-steps, the bees and the countdown are skipped this
                            // frame.
                            return;
                        } else {
                            // The floor keeps the division finite when the pup centre sits on the
                            // block edge.
                            float dist = (float)Math.sqrt(Math.max(0.0001f, dist2));
                            float nx = dx / dist;
                            float ny = dy / dist;
                            float overlap = p.r - dist;
                            p.x += nx * overlap;
                            p.y += ny * overlap;

                            float dVel = p.vx * nx + p.vy * ny;
                            if (dVel < 0f) {
                                // A factor above 1 leaves the pup moving outward at 15% of its
                                // impact speed: dVel -100 becomes +15 along the normal.
                                float bounce = 1.15f;
                                p.vx -= nx * dVel * bounce;
                                p.vy -= dVel * ny * bounce;
                                p.vx *= 0.94f;
                            }
                        }
                    }
                }

                if (p.y > 1660) {
                    triggerFail(p, "FELL OFF THE CLIFF!");
                    return;
                }
            }

            // 2. hand-baked rigid body physics with vertex shape persistence
            if (shieldBody.active) {
                shieldBody.vy += 1350f * sdt;
                // Light damping of linear and angular motion.
                shieldBody.vx *= 0.996f;
                shieldBody.vy *= 0.998f;
                shieldBody.omega *= 0.986f;

                shieldBody.cmX += shieldBody.vx * sdt;
                shieldBody.cmY += shieldBody.vy * sdt;
                shieldBody.theta += shieldBody.omega * sdt;

                // Each stroke vertex collides as a circle of this radius.
                float rad = shieldBody.radius;
                for (int i = 0; i < shieldBody.count; i++) {
                    float wx = getWorldVertX(i);
                    float wy = getWorldVertY(i);

                    if (wx - rad < 0f) {
                        float penLeft = rad - wx;
                        // Walls shift the centre of mass by 65% of the penetration before the
                        // impulse. Only x is corrected.
                        shieldBody.cmX += penLeft * 0.65f;
                        resolveShieldPointContact(wx, wy, 1f, 0f, penLeft, 0.25f);
                    } else if (wx + rad > 1000f) {
                        float penRight = (wx + rad) - 1000f;
                        shieldBody.cmX -= penRight * 0.65f;
                        resolveShieldPointContact(wx, wy, -1f, 0f, penRight, 0.25f);
                    }

                    for (LevelEngine.AnchorPeg peg : activeDef.pegs) {
                        float dx = wx - peg.x;
                        float dy = wy - peg.y;
                        float minDist = peg.r + rad;
                        float currentDist2 = dx * dx + dy * dy;
                        if (currentDist2 < minDist * minDist) {
                            float dist = (float)Math.sqrt(Math.max(0.0001f, currentDist2));
                            float nx = dx / dist;
                            float ny = dy / dist;
                            float penetration = minDist - dist;
                            shieldBody.cmX += nx * penetration * 0.65f;
                            shieldBody.cmY += ny * penetration * 0.65f;
                            resolveShieldPointContact(wx, wy, nx, ny, penetration, 0.20f);
                        }
                    }

                    for (LevelEngine.TerrainBlock bl : activeDef.blocks) {
                        float cX = Math.max(bl.x, Math.min(wx, bl.x + bl.w));
                        float cY = Math.max(bl.y, Math.min(wy, bl.y + bl.h));
                        float dx = wx - cX;
                        float dy = wy - cY;
                        float dist2 = dx * dx + dy * dy;
                        if (dist2 < rad * rad) {
                            float dist = (float)Math.sqrt(Math.max(0.0001f, dist2));
                            float nx = dist > 0.001f ? dx / dist : 0f;
                            float ny = dist > 0.001f ? dy / dist : -1f;
                            float penetration = rad - dist;
                            shieldBody.cmX += nx * penetration * 0.58f;
                            shieldBody.cmY += ny * penetration * 0.58f;
                            resolveShieldPointContact(wx, wy, nx, ny, penetration, 0.18f);
                        }
                    }

                    for (SimPup pup : simPups) {
                        float dx = wx - pup.x;
                        float dy = wy - pup.y;
                        float minDist = pup.r + rad;
                        float currentDist2 = dx * dx + dy * dy;
                        if (currentDist2 < minDist * minDist) {
                            float dist = (float)Math.sqrt(Math.max(0.0001f, currentDist2));
                            float nx = dx / dist;
                            float ny = dy / dist;
                            float penetration = minDist - dist;

                            // Overlap is shared: 45% moves the shield, 25% moves the pup. The pup
                            // also gets a 45-unit velocity kick per touching vertex per sub-step.
                            shieldBody.cmX += nx * penetration * 0.45f;
                            shieldBody.cmY += ny * penetration * 0.45f;

                            pup.x -= nx * penetration * 0.25f;
                            pup.y -= ny * penetration * 0.25f;
                            resolveShieldPointContact(wx, wy, nx, ny, penetration, 0.25f);

                            pup.vx -= nx * 45f;
                            pup.vy -= ny * 45f;
                        }
                    }
                }
            }
        } // end sub-step loop

        if (freezeTimer > 0f) {
            freezeTimer = Math.max(0f, freezeTimer - dt);
        }
        if (swarmLiftBannerTimer > 0f) {
            swarmLiftBannerTimer = Math.max(0f, swarmLiftBannerTimer - dt);
        }

        // 4. Bee Swarm System
        int spotBees = 0;
        float clusterX = 0f;
        float clusterY = 0f;
        for (SimBee b : simBees) {
            // The hold timer runs down even while frozen or not yet spawned, so lifting ends 0.48
            // s after the last qualifying contact.
            if (b.swarmHoldTimer > 0f) {
                b.swarmHoldTimer = Math.max(0f, b.swarmHoldTimer - dt);
                if (b.swarmHoldTimer <= 0f) b.lifting = false;
            }
            if (!b.active) {
                b.spawnDelay -= dt;
                if (b.spawnDelay <= 0f) {
                    b.active = true;
                    // Spawn velocity: vx in [-130, 130), vy in [140, 280), so bees start moving
                    // down.
                    b.vx = (rng.nextFloat() - 0.5f) * 260f;
                    b.vy = rng.nextFloat() * 140f + 140f;
                }
                continue;
            }
            // While frozen, active bees neither move nor sting, but spawning continues.
            if (freezeTimer > 0f) {
                continue;
            }
            if (b.hitCooldown > 0f) b.hitCooldown -= dt;

            // Find closest pup to chase
            SimPup target = simPups.get(0);
            float closestDist2 = Float.MAX_VALUE;
            for (SimPup p : simPups) {
                float d2 = (p.x - b.x) * (p.x - b.x) + (p.y - b.y) * (p.y - b.y);
                if (d2 < closestDist2) {
                    closestDist2 = d2;
                    target = p;
                }
            }

            float dx = target.x - b.x;
            float dy = target.y - b.y;
            // The 1-unit floor keeps the direction finite when the bee sits on the pup.
            float dist = (float)Math.sqrt(Math.max(1f, dx * dx + dy * dy));
            float dirX = dx / dist;
            float dirY = dy / dist;

            // Sinusoidal tracking wobble
            b.wobblePhase += 11.0f * dt;
            // The wobble is perpendicular to the chase direction, with up to 165 units/s² of
            // sideways acceleration.
            float wobX = -dirY * (float)Math.sin(b.wobblePhase) * 165f;
            float wobY = (float)Math.sin(b.wobblePhase) * dirX * 165f;

            float trackSpeed = activeDef.beeSpeed * 4.2f;
            b.vx += (dirX * trackSpeed + wobX) * dt;
            b.vy += (dirY * trackSpeed + wobY) * dt;

            float spd = (float)Math.sqrt(b.vx * b.vx + b.vy * b.vy);
            // With beeSpeed 200, speed is capped at 236.
            float maxSpd = activeDef.beeSpeed * 1.18f;
            if (spd > maxSpd) {
                b.vx = (b.vx / spd) * maxSpd;
                b.vy = (b.vy / spd) * maxSpd;
            }

            b.x += b.vx * dt;
            b.y += b.vy * dt;

            // Contained tracking bounds
            if (b.x < b.r) { b.x = b.r; b.vx = Math.abs(b.vx); }
            if (b.x > 1000 - b.r) { b.x = 1000 - b.r; b.vx = -Math.abs(b.vx); }
            // The bees' ceiling is fixed at y 140, and the floor is at 1600 minus the radius.
            if (b.y < 140) { b.y = 140; b.vy = Math.abs(b.vy); }
            if (b.y > 1600 - b.r) { b.y = 1600 - b.r; b.vy = -Math.abs(b.vy); }

            // Bees bounce off solid terrain; lava, spike and kind 7 blocks are skipped.
            for (LevelEngine.TerrainBlock bl : activeDef.blocks) {
                if (bl.kind == 3 || bl.kind == 2 || bl.kind == 7) continue;
                float cX = Math.max(bl.x, Math.min(b.x, bl.x + bl.w));
                float cY = Math.max(bl.y, Math.min(b.y, bl.y + bl.h));
                float dx2 = b.x - cX;
                float dy2 = b.y - cY;
                float dist2 = dx2 * dx2 + dy2 * dy2;
                if (dist2 < b.r * b.r) {
                    float blockDist = (float)Math.sqrt(Math.max(0.0001f, dist2));
                    float nx = dx2 / blockDist;
                    float ny = dy2 / blockDist;
                    float pen = b.r - blockDist;
                    b.x += pen * nx;
                    b.y += pen * ny;

                    // Bounce velocity
                    float dot = b.vx * nx + b.vy * ny;
                    if (dot < 0f) {
                        // The 1.6 factor leaves the bee leaving at 60% of its inward speed along
                        // the normal.
                        b.vx -= nx * (dot * 1.6f);
                        b.vy -= (dot * 1.6f) * ny;
                    }
                }
            }

            // Bee contact against the shield's stroke segments; only the first touching
            // segment is handled.
            if (shieldBody.active && shieldBody.count >= 2) {
                float touchR = b.r + shieldBody.radius;
                for (int vi = 0; vi < shieldBody.count - 1; vi++) {
                    float ax = getWorldVertX(vi), ay = getWorldVertY(vi);
                    float bx = getWorldVertX(vi + 1), by = getWorldVertY(vi + 1);
                    float sx = bx - ax, sy = by - ay;
                    float len2 = Math.max(0.0001f, sx * sx + sy * sy);
                    // t projects the bee onto the segment, clamped to its ends. The len2 floor
                    // covers repeated vertices.
                    float t = Math.max(0f, Math.min(1f, ((b.x - ax) * sx + (b.y - ay) * sy) / len2));
                    float nearX = ax + sx * t, nearY = ay + sy * t;
                    float ox = b.x - nearX, oy = b.y - nearY;
                    float dist2 = ox * ox + oy * oy;
                    if (dist2 >= touchR * touchR) continue;
                    float segDist = (float)Math.sqrt(Math.max(0.0001f, dist2));
                    float nx = ox / segDist, ny = oy / segDist;
                    // The extra 2 units leave a gap, so the bee is not still touching the segment
                    // on the next frame.
                    float pushOut = (touchR - segDist) + 2f;
                    b.x += nx * pushOut;
                    b.y += pushOut * ny;

                    // Rebound speed along the normal is 0.88 to 1.33 times beeSpeed, with up to
                    // ±47.5 sideways and a 45 upward bias.
                    b.vx = activeDef.beeSpeed * nx * (rng.nextFloat() * 0.45f + 0.88f)
                            + (rng.nextFloat() - 0.5f) * 95f;
                    b.vy = activeDef.beeSpeed * ny * (rng.nextFloat() * 0.45f + 0.88f) - 45f;
                    float liftFactor = activeDef.beeLiftFactor;
                    // With push 1 and lift 1, a heavy bee gives 240 × 2.55 = 612 and a light bee
                    // gives 240 × 1.35 = 324.
                    float contactForce = activeDef.beePushForce * 240f
                            * (b.heavy ? 1.55f + liftFactor : 0.35f * liftFactor + 1.0f);
                    // The force acts against the normal, pushing the shield away from the bee.
                    float appliedFx = -nx * contactForce;
                    float appliedFy = -ny * contactForce;

                    // Lifting bees push the shield upward; heavy bees add extra lift.
                    if (liftFactor > 0f && (b.heavy || activeDef.levelNum >= 15)) {
                        // ny points from the shield towards the bee, so ny > -0.25 means the bee
                        // is not clearly above. A contact point low on the body also counts.
                        boolean underneath = ny > -0.25f || nearY >= shieldBody.cmY - 35f;
                        if (underneath && (activeDef.levelNum >= 15 || b.heavy)) {
                            // This keeps the bee counted as lifting for 0.48 s after the contact.
                            b.swarmHoldTimer = 0.48f;
                            b.lifting = true;
                            spotBees++;
                            clusterX += nearX;
                            clusterY += nearY;
                        }
                        if (b.heavy) {
                            appliedFy -= gameConfig.heavyBeeLiftImpulse * liftFactor * (ny > -0.25f ? 1.15f : 0.45f);
                            appliedFx += (nearX < shieldBody.cmX ? 1f : -1f) * 145f * liftFactor;
                        }
                    }
                    applyImpulseToShield(appliedFx, appliedFy, nearX, nearY);
                    if (b.hitCooldown <= 0f) {
                        b.hitCooldown = 0.25f;
                        sound.playBeeBounce();
                        spawnSparks(nearX, nearY, b.heavy ? Color.rgb(249, 115, 22) : Color.rgb(250, 204, 21), b.heavy ? 6 : 4);
                    }
                    // Only the first touching segment is handled, so a bee at a joint gets one
                    // impulse and one push-out per frame.
                    break;
                }
            }

            // Sting check circle detection
            for (SimPup p : simPups) {
                float dxB = b.x - p.x;
                float dyB = b.y - p.y;
                // The sting circle is 12 units smaller than touching, so a graze does not fail the
                // stage.
                float stingR = p.r + b.r - 12f;
                float dist2 = dxB * dxB + dyB * dyB;
                if (dist2 < stingR * stingR) {
                    triggerFail(p, "STUNG BY ANGRY BEES!");
                    return;
                }

                // Scared curl zone (if proximity is near)
                float scareR = p.r + 140f;
                if (dist2 < scareR * scareR) {
                    p.scared = 1.0f;
                }
            }
        }

        // Count bees currently lifting the shield.
        int swarmLiftingNow = 0;
        for (SimBee b : simBees) {
            if (b.active && b.lifting) swarmLiftingNow++;
        }
        activeSwarmLifters = swarmLiftingNow;
        // Lifting counts bees still inside their 0.48 s hold, not only bees touching this frame.
        // Lift needs at least 3 of them, beeLiftFactor of at least 0.65, and no freeze.
        if (shieldBody.active && freezeTimer <= 0f && swarmLiftingNow >= 3 && activeDef.beeLiftFactor >= 0.65f) {
            float swarmScale = activeDef.levelNum >= 20 ? 1.38f : 0.85f;
            // spotBees counts only this frame's contacts. With none, the cluster point from an
            // earlier frame is reused.
            if (spotBees > 0) {
                swarmClusterX = clusterX / spotBees;
                swarmClusterY = clusterY / spotBees;
            }
            float contactX = swarmClusterX;
            float contactY = swarmClusterY;
            swarmLiftBannerTimer = 0.85f;
            // Worked numbers: 3 lifters gives 0.34 + 0.85 = 1.19. The 2.6 cap is reached from 8
            // lifters. Below level 20 with lift 1.0, 3 lifters give 1.19 × 0.85 ≈ 1.01.
            float strength = Math.min(2.6f, (swarmLiftingNow - 2) * 0.34f + 0.85f) * swarmScale * activeDef.beeLiftFactor;
            // Both components are scaled by dt, so the lift acts as a steady force across frames
            // rather than a single kick.
            applyImpulseToShield(
                    (contactX < shieldBody.cmX ? -1f : 1f) * 420f * strength * dt,
                    strength * -2450f * dt,
                    contactX,
                    contactY
            );
            if (rng.nextFloat() < 0.35f) {
                spawnSparks(contactX, contactY, Color.rgb(251, 146, 60), 2);
            }
        }

        // 5. Countdown progression
        countdown -= dt;
        // ceil makes 2.3 s show as 3. A tick plays once per whole-second change and never at 0.
        int sec = (int)Math.ceil(Math.max(0f, countdown));
        if (sec != lastWholeSecond && sec > 0) {
            lastWholeSecond = sec;
            sound.playCountdownTick(sec);
        }

        if (countdown <= 0f) {
            triggerVictory();
        }
    }

    private void resolveShieldPointContact(float wx, float wy, float nx, float ny,
                                           float penetration, float restitution) {
        float rx = wx - shieldBody.cmX;
        float ry = wy - shieldBody.cmY;
        // Velocity of the contact point is the body velocity plus omega × r.
        float pointVx = shieldBody.vx - shieldBody.omega * ry;
        float pointVy = shieldBody.vy + shieldBody.omega * rx;
        float velAlong = pointVx * nx + pointVy * ny;
        // Contacts that are already separating get no impulse, which keeps the shield from
        // sticking to surfaces.
        if (velAlong >= 0f) return;

        // rn is the 2D cross product r × n. The denominator is the inverse effective mass at the
        // contact point.
        float rn = rx * ny - ry * nx;
        float denominator = shieldBody.invMass + rn * rn * shieldBody.invInertia;
        // A restitution of 0.25 returns a quarter of the approach speed along the normal.
        float normalImpulse = -(restitution + 1f) * velAlong / Math.max(0.00001f, denominator);
        float ix = normalImpulse * nx;
        float iy = normalImpulse * ny;

        // Tangential friction depends on the selected ink.
        float tx = -ny;
        float ty = nx;
        float tangentVel = pointVx * tx + pointVy * ty;
        // Ink 1 grips harder: 0.52 against 0.36.
        float friction = selectedInk == 1 ? 0.52f : 0.36f;
        float frictionImpulse = -tangentVel * friction / Math.max(0.00001f, denominator);
        ix += tx * frictionImpulse;
        iy += frictionImpulse * ty;
        applyImpulseToShield(ix, iy, wx, wy);
    }

    private void triggerFail(SimPup failingPup, String reason) {
        if (playPhase != 1) return; // already finalized
        failingPup.stung = true;
        failReason = reason;
        playPhase = 3;
        screenShake = 22f;
        sound.playStungFail();
        vibrate(140, 240);
        spawnSparks(failingPup.x, failingPup.y, Color.rgb(239, 68, 68), 18);

        // Duration is at least 1 s. A fail reports a score of 0.
        int durSecs = (int)Math.max(1L, (System.currentTimeMillis() - stageStartTimeMs) / 1000L);
        retention.onStageFinished(currentLevel, false, 0, durSecs);
        if (monetization.recordStageAndCheckInterstitial()) {
            pendingInterstitialAd = true;
        }
    }

    private void triggerVictory() {
        if (playPhase != 1) return;
        playPhase = 2;

        // Determine star score
        float inkLeftRatio = Math.max(0f, 1.0f - (inkUsed / activeDef.inkBudget));
        int stars = 1;
        if (inkLeftRatio >= 0.45f) stars = 3;
        else if (inkLeftRatio >= 0.20f) stars = 2;
        earnedStars = stars;
        perfectInkBonus = stars == 3 ? 5 : 0;
        // max(1) guards the modulo against an interval of 0.
        boolean milestone = currentLevel % Math.max(1, gameConfig.milestoneIntervalLevels) == 0;
        // Example: base 10, 5 per star, 3 stars and no milestone gives 10 + 15 + 5 = 30.
        earnedCoins = gameConfig.baseCoinsPerWin + earnedStars * gameConfig.bonusCoinsPerStar
                + (milestone ? gameConfig.milestoneBonusCoins : 0) + perfectInkBonus;
        walletCoins += earnedCoins;
        // Reset the rewarded double-coins claim for this victory.
        victoryDoubleClaimed = false;

        // Stored stars only ever go up.
        int oldStars = prefs.getInt("stars_lvl_" + currentLevel, 0);
        if (stars > oldStars) {
            prefs.edit().putInt("stars_lvl_" + currentLevel, stars).apply();
        }

        // The next level unlocks only when the highest unlocked level is cleared.
        if (currentLevel >= highestUnlocked) {
            highestUnlocked = currentLevel + 1;
        }
        recalcTotalStars();

        // Quest progress: quest 1 for every clear, quest 0 for three-star clears.
        retention.addQuestProgress(1, 1);
        if (stars == 3) retention.addQuestProgress(0, 1);

        saveProgress();
        sound.playVictory();
        vibrate(55, 200);

        // Celebratory bursts on each pup
        for (SimPup p : simPups) {
            spawnSparks(p.x, p.y - 30f, Color.rgb(250, 204, 21), 22);
            spawnSparks(p.x, p.y - 30f, Color.rgb(56, 189, 248), 16);
        }

        // Leaderboard score for this clear
        long totalCompTimeMs = Math.max(6000L, System.currentTimeMillis() - stageStartTimeMs);
        // Score ignores time: 3 stars on level 12 gives 4200.
        int simulatedScore = (stars * 1000) + (currentLevel * 100);
        if (simulatedScore > bestLeaderboardScore) {
            bestLeaderboardScore = simulatedScore;
            // Progress is saved again only when the best score improves.
            saveProgress();
        }

        if (!lbFromServer) {
            buildLocalSimulatedSpotlight("DAILY");
        } else {
            if (api.isOnlineSession()) {
                computeLocalMyRank();
            }
        }

        // Report the result
        int durationSecs = (int)(totalCompTimeMs / 1000L);
        retention.onStageFinished(currentLevel, true, simulatedScore, durationSecs);

        if (api.isOnlineSession()) {
            api.reportStageClear(simulatedScore, totalCompTimeMs, currentLevel, stars, null);
        }
        if (monetization.recordStageAndCheckInterstitial()) {
            pendingInterstitialAd = true;
        }
    }

}
