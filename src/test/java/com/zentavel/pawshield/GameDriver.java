package com.zentavel.pawshield;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Test helper: runs MainActivity with frames stepped 16 ms at a time, draws the view so that its
 * button rects are laid out, and taps or drags at view pixels (1080 x 2340 with the tests' qualifiers).
 */
class GameDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final PawShieldView view;

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ags_paw_shield_v1", Context.MODE_PRIVATE);
    }

    /** Points the game at serverUrl (a 127.0.0.1 URL), then starts MainActivity with the intent. */
    static GameDriver launch(String serverUrl, Intent intent) {
        prefs().edit().putString("ags_server_url", serverUrl).commit();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        return new GameDriver(intent == null ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent));
    }

    /** Offline: nothing listens on port 9 of this machine. */
    static GameDriver launch() {
        return launch("http://127.0.0.1:9", null);
    }

    /** A returning player (onboarding done, offline): launched and past the splash, on home. */
    static GameDriver home() {
        prefs().edit().putBoolean("onboarding_done", true).commit();
        GameDriver g = launch();
        g.seconds(2f);
        return g;
    }

    private GameDriver(ActivityController<MainActivity> c) {
        controller = c.setup();
        activity = controller.get();
        view = (PawShieldView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    void seconds(float s) {
        frames((int) Math.ceil(s / 0.016f));
    }

    /** Steps frames, with real pauses for the API client's thread, until done says yes (10 s at most). */
    void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            frames(1);
            Thread.sleep(5);
        }
    }

    Bitmap draw() {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    Object get(String field) {
        try {
            Field f = PawShieldView.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String field, Object value) {
        try {
            Field f = PawShieldView.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(view, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int screen() {
        return (Integer) get("currentScreen");
    }

    int coins() {
        return (Integer) get("walletCoins");
    }

    /** Draws a frame, then taps the centre of the named button rect (or element i of a rect array). */
    void tap(String rect, int... index) {
        draw();
        Object o = get(rect);
        RectF r = index.length > 0 ? ((RectF[]) o)[index[0]] : (RectF) o;
        if (r.isEmpty()) throw new AssertionError(rect + " is not on screen");
        drag(new float[]{r.centerX(), r.centerY()});
    }

    /** One gesture through the given view points: DOWN at the first, MOVE along the rest, UP at the last. */
    void drag(float[]... pts) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < pts.length; i++) {
            touch(t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, pts[i]);
        }
        touch(t, MotionEvent.ACTION_UP, pts[pts.length - 1]);
        frames(1);
    }

    private void touch(long t, int action, float[] p) {
        MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, p[0], p[1], 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Clicks a button of the newest dialog (AlertDialog.BUTTON_POSITIVE, ...) and lets its message run. */
    android.app.AlertDialog clickDialog(int which) {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        frames(1);
        return d;
    }

    /** World point (1000 x 1600 play field) to view pixels. */
    float[] world(float wx, float wy) {
        draw();
        float s = (Float) get("worldScale");
        return new float[]{(Float) get("worldOffX") + wx * s, (Float) get("worldOffY") + wy * s};
    }

    /** Draws one stroke through the given world points, a point every quarter of each leg. */
    void stroke(float... w) {
        java.util.List<float[]> pts = new java.util.ArrayList<>();
        for (int i = 0; i + 3 < w.length; i += 2) {
            for (int k = 0; k < 4; k++) {
                pts.add(world(w[i] + (w[i + 2] - w[i]) * k / 4f, w[i + 1] + (w[i + 3] - w[i + 1]) * k / 4f));
            }
        }
        pts.add(world(w[w.length - 2], w[w.length - 1]));
        drag(pts.toArray(new float[0][]));
    }

    /** Stage 1: a 400-unit lid over the pup's pit, resting on both ledges; it holds (3 stars). */
    void lid() {
        stroke(300, 1010, 700, 1010);
    }

    /** Stage 1: a bar up in the sky that leaves the pup open to the bees. */
    void openStroke() {
        stroke(100, 300, 300, 300);
    }

    int phase() {
        return (Integer) get("playPhase");
    }

    /** Steps frames until the stage is won or lost (10 s of game time at most). */
    void finishStage() {
        for (int i = 0; i < 625 && phase() == 1; i++) frames(1);
    }

    /** Wins stage 1 with the lid, or loses it with the open stroke; true when it ended so. */
    boolean finish(boolean win) {
        if (win) lid(); else openStroke();
        finishStage();
        return phase() == (win ? 2 : 3);
    }

    /** Distinct colours in a drawn frame, sampled every 4 pixels. */
    static int colours(Bitmap b) {
        java.util.HashSet<Integer> seen = new java.util.HashSet<>();
        for (int y = 0; y < b.getHeight(); y += 4) {
            for (int x = 0; x < b.getWidth(); x += 4) seen.add(b.getPixel(x, y));
        }
        return seen.size();
    }

    void close() {
        controller.pause().stop().destroy();
    }
}
