/*
 * Each test starts from a freshly reset ShadowNativeMain and a MainActivity taken through setup,
 * then drives the media helpers through their static entry points. Several checks recreate the
 * activity to show that static state, such as glyph textures and the photo-taken flag, carries
 * over to the next activity.
 */
package com.obsavik.happymall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.obsavik.host.GLSurfaceDevice;
import com.obsavik.host.ShadowDeviceSoundPool;
import com.obsavik.host.ShadowNativeMain;
import com.obsavik.util.FontManager;
import com.obsavik.util.PhotoManager;
import com.obsavik.util.SoundManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Glyph textures, assets, sound, screenshot and share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    private ActivityController<MainActivity> ctl;

    @Before
    public void setUp() {
        ShadowNativeMain.reset();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void glyphTexturesFromTheBundledFont() {
        // The array holds width and height in its first two slots, then one value per pixel, so a
        // glyph of w by h spans indices 2 to 2 + w*h - 1.
        int[] tex = FontManager.GetTextureInfo("A", 0);
        int w = tex[0], h = tex[1], lit = 0;
        assertTrue(w > 10 && w <= 128 && h > 10 && h <= 128);
        for (int i = 2; i < 2 + w * h; i++)
            if (tex[i] != 0)
                lit++;
        assertTrue(lit > 20);
        // An eight-letter string at size index 2 is expected to yield no texture.
        assertNull(FontManager.GetTextureInfo("WWWWWWWW", 2));

        int[] sans = FontManager.GetTextureInfo("$", 20).clone(); // the buffer is shared
        // Destroying and rebuilding the activity must not change the glyph for the same text and
        // size.
        ctl.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertArrayEquals(sans, FontManager.GetTextureInfo("$", 20));
    }

    @Test
    public void assetsWholeAndSegments() {
        byte[] wav = AssetsManager.LoadFile("sounds/se_tap.wav");
        assertEquals("RIFF", new String(wav, 0, 4));
        assertNull(AssetsManager.LoadFile("sounds/none.wav"));
        // Offset 8, length 4 reads the WAVE tag that follows the RIFF size field.
        assertEquals("WAVE", new String(AssetsManager.LoadFileSegment("sounds/se_tap.wav", 8, 4)));
        assertNotNull(AssetsManager.LoadFileSegment("sounds/se_tap.wav", wav.length - 4, 4));
        // A segment ending exactly at the file's end is returned; one byte past it, as with length
        // 5 here, gives null.
        assertNull(AssetsManager.LoadFileSegment("sounds/se_tap.wav", wav.length - 4, 5));
    }

    @Test
    public void soundEffectsAndLoopingMusic() throws Exception {
        // Lets work posted to the main looper during setup finish before any effect is played.
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager am = (AudioManager) ctl.get().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The expected volume is the stream index over its maximum, e.g. 3 of 15 gives 0.2.
        float volume = 3f / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SoundManager.PlaySE(1);
        SoundManager.PlaySE(2);
        String coin = ShadowDeviceSoundPool.nameOf(ctl.get().getAssets().openFd("sounds/se_coin.wav"));
        List<ShadowSoundPool.Playback> played = ShadowDeviceSoundPool.s_cLast.getPathPlaybacks(coin);
        // Of the two calls, exactly one plays se_coin, at the stream's volume, and neither plays
        // se_tap.
        assertEquals(1, played.size());
        assertEquals(volume, played.get(0).leftVolume, 1e-6);
        assertFalse(ShadowDeviceSoundPool.s_cLast.wasPathPlayed(
                ShadowDeviceSoundPool.nameOf(ctl.get().getAssets().openFd("sounds/se_tap.wav"))));

        // Every data source reports a 1000 ms track, and the create listener captures the player
        // SoundManager builds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] bgm = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> bgm[0] = mp);
        SoundManager.PlayBGM("sounds/bgm_main.wav");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bgm[0]).getState());
        assertTrue(bgm[0].isLooping());
        // Pausing the activity is expected to release the music player, leaving it in END rather
        // than paused.
        ctl.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm[0]).getState());
    }

    @Test
    public void screenshotIsCapturedAndShared() throws Exception {
        MainActivity a = ctl.get();
        GLSurfaceDevice.create();
        PhotoManager.TakeScreenshot();
        // The capture waits for a frame, so nothing is taken until the next draw.
        assertFalse(PhotoManager.IsScreenShotTaken());
        GLSurfaceDevice.draw(1);
        assertTrue(PhotoManager.IsScreenShotTaken() && PhotoManager.IsScreenShotTakenSuccessfully());
        File png = new File(a.getCacheDir(), "images/image.png");
        byte[] bytes = Files.readAllBytes(png.toPath());
        Bitmap shot = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(PhotoManager.GetScreenshot().getWidth(), shot.getWidth());
        // The saved PNG matches the in-memory screenshot's width and has a black centre pixel.
        assertEquals(Color.BLACK, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));

        PhotoManager.SharePhoto("Share", "Look", "http://example.com");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared file reaches the chooser as a FileProvider content URI on the inner send
        // intent, not as a file path.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.obsavik.happymall.fileprovider/images/image.png", uri.toString());
        assertFalse(PhotoManager.IsSharePhotoComplete());
        // Any result for this request code, even a cancel, marks the share as complete.
        a.onActivityResult(4113, Activity.RESULT_CANCELED, null);
        assertTrue(PhotoManager.IsSharePhotoComplete());

        // The photo-taken flag must survive destroying and recreating the activity.
        PhotoManager.SetPhotoTakenFlag(true);
        ctl.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(PhotoManager.GetPhotoTakenFlag());
    }
}
