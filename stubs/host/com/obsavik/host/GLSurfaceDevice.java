package com.obsavik.host;

import android.graphics.Point;

import com.obsavik.happymall.MainActivity;
import com.obsavik.happymall.OpenGLRenderer;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's GL surface (a device and renderer, not rebuilt): drives the program's
 * OpenGLRenderer on the GL view's thread, as the surface would (created, changed to the screen
 * size, then frames), with a GL10 stand-in that keeps the clear colour and answers glReadPixels
 * with it. Every other GL call does nothing.
 */
public class GLSurfaceDevice {
    private static final float[] s_afClear = new float[4];

    /** The GL10 stand-in. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "glClearColor":
                        for (int i = 0; i < 4; i++)
                            s_afClear[i] = (Float) args[i];
                        break;
                    case "glReadPixels": {
                        // RGBA bytes of the clear colour for each of width x height pixels.
                        ByteBuffer buf = (ByteBuffer) args[6];
                        int n = (Integer) args[2] * (Integer) args[3];
                        for (int p = 0; p < n; p++)
                            for (int i = 0; i < 4; i++)
                                buf.put(p * 4 + i, (byte) Math.round(s_afClear[i] * 255));
                        break;
                    }
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "GL10 stand-in";
                }
                return null;
            });

    /** The surface is created and then changed to the screen's real size. */
    public static void create() throws InterruptedException {
        onGLThread(() -> {
            OpenGLRenderer r = MainActivity.GetRenderer();
            Point size = new Point();
            MainActivity.GetStaticActivity().getWindowManager().getDefaultDisplay().getRealSize(size);
            r.onSurfaceCreated(GL, null);
            r.onSurfaceChanged(GL, size.x, size.y);
        });
    }

    /** Draws nFrames frames, as the surface's render loop would. */
    public static void draw(int nFrames) throws InterruptedException {
        onGLThread(() -> {
            for (int i = 0; i < nFrames; i++)
                MainActivity.GetRenderer().onDrawFrame(GL);
        });
    }

    private static void onGLThread(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        MainActivity.queueEventToView(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS))
            throw new IllegalStateException("the GL thread did not run");
    }
}
