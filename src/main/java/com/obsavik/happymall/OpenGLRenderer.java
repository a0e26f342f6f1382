/*
 * Draws each frame of the game on GLSurfaceView's render thread: it sets fixed GL state when the
 * surface is created, caps the frame rate, and has NativeMain render unless MainActivity reports
 * paused. While the battery is low it clears the screen and, instead of rendering, shows a warning
 * toast at most once every 3 seconds. A screenshot is asked for by setting a flag that the next
 * rendered frame reads, so the pixel read-back happens on the GL thread.
 */
package com.obsavik.happymall;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.obsavik.util.HLLog;
import com.obsavik.util.NativeMain;
import com.obsavik.util.PhotoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGLRenderer implements GLSurfaceView.Renderer {
    /**
     * Last surface size from onSurfaceChanged; the screenshot reads this many pixels.
     */
    private int m_nWidth;
    private int m_nHeight;
    private long m_lPrev = 0;
    private boolean m_bTakeScreenShot = false;
    /**
     * Time of the last low-battery toast; starting at 0 lets the first warning show at once.
     */
    private long m_lPrevLowBat = 0;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0, 0, 0, 0.5f);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);

        m_lPrev = System.currentTimeMillis();

        MainActivity.CheckDimensions();
        NativeMain.InitRenderMain();

        m_bTakeScreenShot = false;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Keeps frames at least 33 ms apart. E.g. 10 ms since the last frame means a 23 ms sleep.
        // m_lPrev is taken after the sleep, when the frame really starts.
        long lNow = System.currentTimeMillis();
        long lDiff = lNow - m_lPrev;
        if (lDiff < 33) {
            try {
                Thread.sleep(33 - lDiff);
            } catch (InterruptedException e) {
                HLLog.Log("Sleep interrupted:" + e.getMessage());
                e.printStackTrace();
            }
        }
        m_lPrev = System.currentTimeMillis();

        if (!MainActivity.IsAppPaused()) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

            if (MainActivity.IsLowBattery()) {
                long lDiffLowBatt = lNow - m_lPrevLowBat;
                // Example: a toast at 10000 ms blocks the next one until a frame later than 13000
                // ms.
                if (3000 < lDiffLowBatt) {
                    String warning = NativeMain.GetLowBatteryWarning();
                    MainActivity.DisplayDialog(warning, warning);
                    m_lPrevLowBat = lNow;
                }
            }
            else {
                NativeMain.RenderGame();

                // Screenshots are only taken right after a full render, so a request made while
                // paused or on low battery waits.
                if (m_bTakeScreenShot) {
                    m_bTakeScreenShot = false;
                    doTakeScreenshot(gl);
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        m_nWidth = width;
        m_nHeight = height;

        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        MainActivity.CheckDimensions();
    }

    private void doTakeScreenshot(GL10 glContext) {
        int size = m_nWidth * m_nHeight;
        // 4 bytes per RGBA pixel; for example, 720x1280 needs 3,686,400 bytes.
        ByteBuffer buf = ByteBuffer.allocateDirect(size * 4);
        buf.order(ByteOrder.nativeOrder());
        glContext.glReadPixels(0, 0, m_nWidth, m_nHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
        int data[] = new int[size];
        buf.asIntBuffer().get(data);
        Bitmap bitmap = Bitmap.createBitmap(m_nWidth, m_nHeight, Bitmap.Config.RGB_565);
        // Starting at the last row with stride -width flips the image vertically, because
        // glReadPixels returns rows bottom-up.
        bitmap.setPixels(data, size-m_nWidth, -m_nWidth, 0, 0, m_nWidth, m_nHeight);
        short sdata[] = new short[size];
        ShortBuffer sbuf = ShortBuffer.wrap(sdata);
        bitmap.copyPixelsToBuffer(sbuf);
        // Swap the red and blue channels of each RGB565 pixel
        for (int i = 0; i < size; ++i) {
            short v = sdata[i];
            sdata[i] = (short) (((v&0x1f) << 11) | (v&0x7e0) | ((v&0xf800) >> 11));
        }
        sbuf.rewind();
        bitmap.copyPixelsFromBuffer(sbuf);

        PhotoManager.SetScreenshot(bitmap);

        try {
            MainActivity cMain = MainActivity.GetStaticActivity();
            // Each capture overwrites the same image.png in the cache's images folder.
            File cachePath = new File(cMain.getApplicationContext().getCacheDir(), "images");
            cachePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (Exception e) {
            HLLog.Log("Error:" + e);
        }
    }

    /**
     * Only sets the flag; the capture itself runs inside a later onDrawFrame.
     */
    public void takeScreenShot() {
        m_bTakeScreenShot = true;
    }
}
