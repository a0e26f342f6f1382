/*
 * Takes MainActivity through its lifecycle by hand, since setUp only builds the controller, and
 * checks the order and count of the native calls ShadowNativeMain records, drawing GL frames
 * through GLSurfaceDevice. Touch input is checked for order and for running on the GL thread, and
 * a low battery broadcast for stopping rendering and changing what back does.
 */
package com.obsavik.happymall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.obsavik.host.GLSurfaceDevice;
import com.obsavik.host.ShadowNativeMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Start and lifecycle, touch, back key and low battery. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ActivityController<MainActivity> ctl;

    @Before
    public void setUp() {
        ShadowNativeMain.reset();
        ctl = Robolectric.buildActivity(MainActivity.class);
    }

    /**
     * Counts recorded calls by prefix, so arguments do not matter.
     */
    private static long count(String call) {
        return ShadowNativeMain.calls().stream().filter(c -> c.startsWith(call)).count();
    }

    @Test
    public void startRendersAndReleases() throws Exception {
        ctl.create();
        List<String> calls = ShadowNativeMain.calls();
        int path = calls.indexOf("SetInternalStoragePath(" + ctl.get().getFilesDir().getAbsolutePath() + ")");
        int size = calls.indexOf("SetScreenResolution(320, 470)");
        // Native must get the storage path, then the screen size, then Initialize.
        assertTrue(path >= 0 && size > path && calls.indexOf("Initialize()") > size);
        assertTrue(calls.contains("GetNumSE()") && AssetsManager.LoadFile("fonts/hobostd.ttf") != null);
        assertTrue(HLNotificationsManager.IsNotificationEnabled());
        assertSame(ctl.get(), MainActivity.GetStaticActivity());

        ctl.start().resume();
        assertTrue(ShadowNativeMain.calls().contains("OnResume()"));
        GLSurfaceDevice.create();
        long t0 = System.currentTimeMillis();
        GLSurfaceDevice.draw(4);
        // Four frames spaced at least 33 ms apart take at least 99 ms, the first frame not
        // waiting.
        assertTrue(System.currentTimeMillis() - t0 >= 3 * 33);
        // The render setup runs once however many frames are drawn.
        assertEquals(1, count("InitRenderMain"));
        assertEquals(4, count("RenderGame"));

        ctl.pause();
        GLSurfaceDevice.draw(2);
        // Frames drawn while paused do not render, so the count stays at 4.
        assertEquals(4, count("RenderGame"));
        ctl.stop();
        // After stop, native has been told OnPause.
        assertTrue(ShadowNativeMain.calls().contains("OnPause()"));
        ctl.destroy();
        assertTrue(ShadowNativeMain.calls().contains("Release()"));
        // Destroy releases native and clears the static activity and renderer.
        assertNull(MainActivity.GetStaticActivity());
        assertNull(MainActivity.GetRenderer());
    }

    /**
     * Builds one event with a pointer per x,y pair, each pointer's id equal to its index.
     */
    private static MotionEvent ev(int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachNativeOnTheGLThread() throws Exception {
        MainActivity a = ctl.setup().get();
        a.onTouchEvent(ev(MotionEvent.ACTION_DOWN, 10, 20));
        a.onTouchEvent(ev(MotionEvent.ACTION_MOVE, 11, 21, 50, 60));
        // Pointer index 1 is shifted into the action, so only the second finger ends, at 50, 60.
        a.onTouchEvent(ev(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 50, 60));
        a.onTouchEvent(ev(MotionEvent.ACTION_UP, 12, 22));
        a.onTouchEvent(ev(MotionEvent.ACTION_CANCEL, 0, 0));
        // Touches are handed to the GL thread, so the test waits up to 5 s for the last one.
        assertTrue(ShadowNativeMain.waitFor("OnTouchCancel", 5000));
        assertEquals(List.of("OnTouchBegin(0, 10.0, 20.0)", "OnTouchMove(0, 11.0, 21.0)", "OnTouchMove(1, 50.0, 60.0)",
                        "OnTouchEnd(1, 50.0, 60.0)", "OnTouchEnd(0, 12.0, 22.0)", "OnTouchCancel()"),
                ShadowNativeMain.calls().stream().filter(c -> c.startsWith("OnTouch")).toList());
        assertTrue(ShadowNativeMain.threadOf("OnTouchCancel").startsWith("GLThread"));
    }

    @Test
    public void backGoesToNativeOrFinishesOnLowBattery() throws Exception {
        MainActivity a = ctl.setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(ShadowNativeMain.calls().contains("OnBackPressed()"));
        // Back goes to native and does not finish the activity.
        assertFalse(a.isFinishing());

        // Level 9 is treated as low battery.
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 9));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            GLSurfaceDevice.create();
            GLSurfaceDevice.draw(3);
            shadowOf(Looper.getMainLooper()).idle();
            // With low battery, frames render nothing and the warning is fetched once and toasted.
            assertEquals(0, count("RenderGame"));
            assertEquals(1, count("GetLowBatteryWarning"));
            assertEquals("Battery low Battery low", ShadowToast.getTextOfLatestToast());
            a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // Back now finishes the activity without a second OnBackPressed.
            assertTrue(a.isFinishing());
            assertEquals(1, count("OnBackPressed"));
        } finally {
            // Restores level 80 even when an assertion fails, so later tests do not start on low
            // battery.
            a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
