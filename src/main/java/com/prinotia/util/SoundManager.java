/*
 * Process-wide sound playback over a SoundPool. The static play methods lazily create one shared
 * instance, load each raw resource the first time it is requested, and play it at the music
 * stream's current volume ratio. A persisted on/off flag gates play, and turning it off stops all
 * sound. pauseAll, resumeAll and stopAll return without doing anything until something has been
 * played.
 */
package com.prinotia.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

/**
 * 全局的声音管理类
 */
public class SoundManager {

    private static final String TAG = SoundManager.class.getSimpleName();

    private static volatile SoundManager mSoundManager;

    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundPoolMap;
    private AudioManager mAudioManager;
    private Context mContext;

    public SoundManager() {
    }

    public void initSounds(Context theContext) {
        mContext = theContext;
        // Allows up to 8 sounds at once on the music stream.
        mSoundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        mSoundPoolMap = new HashMap<Integer, Integer>();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addSound(int index, int SoundID) {
        // Maps the caller's index to the sample ID that SoundPool.load returns, since play needs
        // the latter.
        mSoundPoolMap.put(index, mSoundPool.load(mContext, SoundID, 1));
    }

    public void playSound(int index, int loop) {
        Log.d(TAG, "声音资源id: " + Integer.toHexString(index));
        float streamVolume;
        streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Volume becomes a 0..1 ratio; for example, volume 5 of a maximum of 15 plays at 0.333 on
        // both channels.
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // In SoundPool, a loop of 0 plays once and -1 repeats until stopped.
        mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, loop, 1f);
    }

    public void playLoopedSound(int index) {
        float streamVolume;
        streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mSoundPool.play(mSoundPoolMap.get(index), streamVolume, streamVolume, 1, -1, 1f);
    }

    public void autoPause() {
        mSoundPool.autoPause();
    }

    public void autoResume() {
        mSoundPool.autoResume();
    }

    public void stops() {
        // Frees the pool and every sample loaded into it.
        mSoundPool.release();
    }

    public static void play(Context context, int id) {
        play(context, id, 0);
    }

    public static void stopAll() {
        // nothing has been played yet, so there is nothing to stop
        if (mSoundManager == null) {
            return;
        }
        mSoundManager.stops();
    }

    public static void pauseAll() {
        if (mSoundManager == null) {
            return;
        }
        mSoundManager.autoPause();
    }

    public static void resumeAll() {
        if (mSoundManager == null) {
            return;
        }
        mSoundManager.autoResume();
    }

    /**
     * The resource ID doubles as the map key, so each resource is loaded at most once per pool.
     */
    public static void play(Context context, int id, int loop) {
        if (isSoundEnabled()) {
            if (mSoundManager == null) {
                mSoundManager = new SoundManager();
                mSoundManager.initSounds(context);
            }
            if (!mSoundManager.mSoundPoolMap.containsKey(id)) {
                mSoundManager.addSound(id, id);
                try {
                    // SoundPool loads asynchronously; sleeping 300 ms on the calling thread gives
                    // a newly added sample time to load before its first play.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mSoundManager.playSound(id, loop);

        }
    }

    public static void setSoundEnable(boolean b) {
        // Stored under the same key that isSoundEnabled reads, where a missing value counts as on.
        PersistTool.saveBoolean("SP_KEY_SETTING_SOUND_ON", b);
        if (!b) {
            // Turning sound off releases the shared pool at once.
            stopAll();
        }
    }

    public static boolean isSoundEnabled() {
        return PersistTool.getBoolean("SP_KEY_SETTING_SOUND_ON", true);
    }

}
