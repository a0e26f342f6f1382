package com.obsavik.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obsavik.happymall.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The game's start under its host (Robolectric stands in for the Android device): MainActivity is
 * created, started and resumed, the surface draws a few frames, a touch and a back key arrive,
 * then it is paused, stopped and destroyed. Prints every call the native game received.
 * Run: mvn -q test-compile surefire:test -Dtest=HostRun
 */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void start() throws Exception {
        ShadowNativeMain.reset();
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        GLSurfaceDevice.create();
        GLSurfaceDevice.draw(5);

        long t = SystemClock.uptimeMillis();
        game.get().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        game.get().onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 110, 205, 0));
        game.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowNativeMain.waitFor("OnTouchEnd", 5000);
        shadowOf(Looper.getMainLooper()).idle();

        game.pause().stop().destroy();
        System.out.println("== The native game received:");
        for (String call : ShadowNativeMain.calls())
            System.out.println("  " + call);
    }
}
