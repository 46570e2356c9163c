/*
 * Plays the game's audio: a SoundPool built at construction with eight short effects, and one
 * looping MediaPlayer track created on demand. Every effect method goes through play, which
 * honours the global mute flag and clamps the playback rate; the draw and bounce effects also drop
 * calls that arrive too soon after the previous one. Music runs only while muted, musicMuted and
 * musicPaused are all false, and each setter re-checks them to pause or (re)start the track.
 * Exceptions from the audio APIs are caught and ignored.
 */
package com.zentavel.pawshield;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

/** Short sound effects using {@link SoundPool} plus looping background music via {@link MediaPlayer}. */
public class SoundEngine {

    /**
     * Null when setup failed, which turns every effect into a no-op.
     */
    private SoundPool pool;
    private MediaPlayer bgmPlayer;
    private final Context appCtx;

    /**
     * Sample IDs returned by SoundPool.load; zero means not loaded, and play skips such IDs.
     */
    private int idDraw = 0;
    private int idDrop = 0;
    private int idBounce = 0;
    private int idTick = 0;
    private int idStung = 0;
    private int idVictory = 0;
    private int idCoin = 0;
    private int idClick = 0;

    /**
     * Silences both the effects and, through updateMusicState, the music.
     */
    private volatile boolean muted = false;
    /** Music toggled off independently of sound effects. */
    private volatile boolean musicMuted = false;
    private volatile boolean musicPaused = false;
    /**
     * Chooses the louder music volume (0.46 instead of 0.32), applied at once by setBossIntensity
     * and on creation by startMusic.
     */
    private volatile boolean bossIntensity = false;

    /**
     * Timestamps of the last accepted draw tick and bounce, used to throttle bursts of calls.
     */
    private volatile long lastDrawTickMs = 0;
    private volatile long lastBounceMs = 0;

    public SoundEngine(Context c) {
        appCtx = c.getApplicationContext();
        initPool();
    }

    private void initPool() {
        try {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // At most eight effects sound at once.
            pool = new SoundPool.Builder()
                    .setMaxStreams(8)
                    .setAudioAttributes(aa)
                    .build();
            idDraw = pool.load(appCtx, R.raw.sfx_draw, 1);
            idDrop = pool.load(appCtx, R.raw.sfx_drop, 1);
            idBounce = pool.load(appCtx, R.raw.sfx_bounce, 1);
            idTick = pool.load(appCtx, R.raw.sfx_tick, 1);
            idStung = pool.load(appCtx, R.raw.sfx_stung, 1);
            idVictory = pool.load(appCtx, R.raw.sfx_victory, 1);
            idCoin = pool.load(appCtx, R.raw.sfx_coin, 1);
            idClick = pool.load(appCtx, R.raw.sfx_click, 1);
        } catch (Throwable ignored) {
            // A failure part-way through loading disables all effects instead of leaving a partly
            // built pool.
            pool = null;
        }
    }

    private void play(int id, float vol, float rate) {
        if (muted || pool == null || id == 0) return;
        try {
            // Keeps the rate within SoundPool's 0.5 to 2.0 range, e.g. 2.4 becomes 2.0 and 0.3
            // becomes 0.5.
            float rt = Math.max(0.5f, Math.min(2f, rate));
            // Priority 1 and loop count 0, so the sample plays once.
            pool.play(id, vol, vol, 1, 0, rt);
        } catch (Throwable ignored) {
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        updateMusicState();
    }

    public boolean isMusicMuted() {
        return musicMuted;
    }

    public void setMusicMuted(boolean musicMuted) {
        this.musicMuted = musicMuted;
        updateMusicState();
    }

    public void setMusicPaused(boolean paused) {
        this.musicPaused = paused;
        updateMusicState();
    }

    public void setBossIntensity(boolean on) {
        bossIntensity = on;
        try {
            if (bgmPlayer != null) {
                float v = on ? 0.46f : 0.32f;
                bgmPlayer.setVolume(v, v);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Pauses rather than releases, so a later start resumes from the same position.
     */
    private void updateMusicState() {
        try {
            if (muted || musicMuted || musicPaused) {
                if (bgmPlayer != null && bgmPlayer.isPlaying()) bgmPlayer.pause();
            } else {
                startMusic();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Synchronized with stopMusic so that only one player is created or released at a time. The
     * first call builds the looping player at the current intensity volume; later calls resume a
     * paused one.
     */
    public synchronized void startMusic() {
        if (muted || musicMuted || musicPaused) return;
        try {
            if (bgmPlayer == null) {
                bgmPlayer = MediaPlayer.create(appCtx, R.raw.bgm_pawshield);
                if (bgmPlayer != null) {
                    bgmPlayer.setLooping(true);
                    float v = bossIntensity ? 0.46f : 0.32f;
                    bgmPlayer.setVolume(v, v);
                    bgmPlayer.start();
                }
            } else if (!bgmPlayer.isPlaying()) {
                bgmPlayer.start();
            }
        } catch (Throwable ignored) {
        }
    }

    public synchronized void stopMusic() {
        try {
            if (bgmPlayer != null) {
                if (bgmPlayer.isPlaying()) bgmPlayer.stop();
                // After release the next startMusic builds a new player that starts from the
                // beginning.
                bgmPlayer.release();
                bgmPlayer = null;
            }
        } catch (Throwable ignored) {
            // Cleared even on failure so that startMusic recreates the player.
            bgmPlayer = null;
        }
    }

    public void playDrawTick(int burstIndex) {
        long now = System.currentTimeMillis();
        // Calls less than 40 ms apart are dropped.
        if (now - lastDrawTickMs < 40) return;
        lastDrawTickMs = now;
        // Pitch steps with burstIndex, e.g. 13 gives 0.85 + 3 × 0.05 = 1.00, for a range of 0.85
        // to 1.30; a negative index gives a lower remainder, e.g. -3 gives 0.70.
        float rate = 0.85f + (burstIndex % 10) * 0.05f;
        play(idDraw, 0.45f, rate);
    }

    public void playShieldDrop() {
        play(idDrop, 0.72f, 1f);
    }

    public void playBeeBounce() {
        long now = System.currentTimeMillis();
        if (now - lastBounceMs < 48) return;
        lastBounceMs = now;
        // Random pitch between 0.92 and 1.08 varies repeated bounces.
        float rate = 0.92f + (float) (Math.random() * 0.16);
        play(idBounce, 0.58f, rate);
    }

    public void playCountdownTick(int secondsLeft) {
        // The last two seconds tick at the higher pitch.
        float rate = secondsLeft <= 2 ? 1.25f : 0.95f;
        play(idTick, 0.68f, rate);
    }

    public void playStungFail() {
        play(idStung, 0.85f, 1f);
    }

    public void playVictory() {
        play(idVictory, 0.88f, 1f);
    }

    public void playCoinJingle() {
        play(idCoin, 0.78f, 1f);
    }

    public void playClick() {
        play(idClick, 0.60f, 1f);
    }
}
