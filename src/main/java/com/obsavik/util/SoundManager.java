/*
 * Plays sound effects through a SoundPool and looping background music through a MediaPlayer, all
 * held in static state. Initialize stores the activity and preloads every effect whose asset path
 * the native side reports. PlaySE then plays one effect by its native index. PlayBGM replaces any
 * current track, StopBGM and OnPauseApp end it, and Release frees both players and clears the
 * activity, after which nothing plays until Initialize runs again.
 */
package com.obsavik.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

public class SoundManager {
    private static Activity m_cMaster = null;
    /**
     * Maps a native sound index to a SoundPool sample id; 0 marks an effect that failed to load.
     */
    private static int[] s_anRscResourceIDs;
    private static SoundPool m_cSEPool = null;
    /**
     * Turns true on the first load completion, whatever its status, so some samples may still be
     * loading when playback starts.
     */
    private static boolean m_bSELoaded = false;

    private static MediaPlayer m_cBGMPlayer = null;

    public static void Initialize(Activity cMaster) {
        m_cMaster = cMaster;

        m_bSELoaded = false;

        // Routes the hardware volume keys to the music stream, which is the stream both the
        // effects and PlaySE's volume calculation use.
        cMaster.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        PreLoadSE();

        m_cBGMPlayer = null;
    }

    public static void PlaySE(int nID)
    {
        if (null != m_cMaster) {
            if (s_anRscResourceIDs == null || s_anRscResourceIDs.length <= nID) {
                HLLog.Log("Error!");
            } else if (0 != s_anRscResourceIDs[nID] && null != m_cSEPool && m_bSELoaded) {
                AudioManager audioManager = (AudioManager) m_cMaster.getSystemService(Context.AUDIO_SERVICE);
                float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Plays at the music stream's relative level, so 6 of 15 gives 0.4 on both
                // channels, with priority 1, no loop and normal rate.
                float volume = actualVolume / maxVolume;

                m_cSEPool.play(s_anRscResourceIDs[nID], volume, volume, 1, 0, 1.0f);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void CreateOldSoundPool() {
        try {
            // Pre-Lollipop constructor with 10 simultaneous streams on the music stream; any
            // failure is swallowed.
            m_cSEPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        } catch (Exception e) {
            // do nothing
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void CreateNewSoundPool() {
        try {
            SoundPool.Builder cBuilder = new SoundPool.Builder();
            cBuilder.setMaxStreams(10);
            // Game usage with sonification content, also capped at 10 streams.
            cBuilder.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            m_cSEPool = cBuilder.build();
        } catch (Exception e) {
            // do nothing
        }
    }

    public static void PreLoadSE() {
        if (null != m_cMaster) {
            // release old sound pool
            if (null != m_cSEPool)
                m_cSEPool.release();

            // The old pool's sample ids become invalid once it is released, so every effect is
            // reloaded into the new pool.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                CreateNewSoundPool();
            else
                CreateOldSoundPool();

            // preload sound effects
            if (null != m_cSEPool) {
                AssetManager aMan = m_cMaster.getAssets();
                if (null != m_cSEPool && null != aMan) {
                    m_cSEPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            m_bSELoaded = true;
                        }
                    });

                    // The native side reports how many effects exist and the asset path of each
                    // one.
                    int nSENum = NativeMain.GetNumSE();
                    s_anRscResourceIDs = new int[nSENum];
                    if (null != s_anRscResourceIDs) {
                        for (int index = 0; nSENum > index; ++index) {
                            int nRscID = 0;
                            String path = NativeMain.GetSEPath(index);
                            try {
                                AssetFileDescriptor afd = aMan.openFd(path);
                                // SoundPool loads asynchronously, and the returned id can be used
                                // for playback once that load finishes.
                                nRscID = m_cSEPool.load(afd, 1);
                                afd.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A missing or unreadable asset leaves its id at 0, which PlaySE then
                            // skips.
                            s_anRscResourceIDs[index] = nRscID;
                        }
                    }
                }
            }
        }
    }

    public static void StopBGM() {
        try {
            if (null != m_cBGMPlayer) {
                m_cBGMPlayer.stop();
                m_cBGMPlayer.release();
            }
        } catch (Exception e) {
            // stop throws while the player is still preparing or has failed; it is released all
            // the same
            m_cBGMPlayer.release();
        }

        // Cleared even if stop throws, so the next PlayBGM starts fresh.
        m_cBGMPlayer = null;
    }

    public static void PlayBGM(String path) {
        if (null != m_cMaster) {
            if (null != m_cBGMPlayer)
                StopBGM();

            try {
                m_cBGMPlayer = new MediaPlayer();

                AssetManager aMan = m_cMaster.getAssets();
                AssetFileDescriptor afd = aMan.openFd(path);

                // Assets are stored inside the APK, so the descriptor refers to the package file,
                // and the start offset and length select this asset's bytes.
                m_cBGMPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                m_cBGMPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(true);
                        mp.start();
                    }
                });

                // Preparation is asynchronous and the track starts looping from onPrepared, so a
                // StopBGM before then discards it.
                m_cBGMPlayer.prepareAsync();
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    /**
     * Music is stopped, not paused, so resuming needs a new PlayBGM call.
     */
    public static void OnPauseApp() {
        if (null != m_cBGMPlayer)
            StopBGM();
    }

    public static void Release() {
        // Clearing the activity turns PlaySE, PlayBGM and PreLoadSE into no-ops until Initialize
        // runs again.
        m_cMaster = null;

        if (null != m_cSEPool) {
            m_cSEPool.release();
            m_bSELoaded = false;

            m_cSEPool = null;
        }

        // stop and release bgm player
        StopBGM();
    }
}
