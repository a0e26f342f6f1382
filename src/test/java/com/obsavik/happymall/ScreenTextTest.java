/*
 * Drives the text entry dialog, the toast and the text field overlay on a fresh MainActivity,
 * checking what reaches native through the calls ShadowNativeMain records. Dialogs and views are
 * created through posts to the main looper, so each step idles it before looking.
 */
package com.obsavik.happymall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obsavik.host.ShadowNativeMain;
import com.obsavik.util.TextInputManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The text entry dialog, the toast and the text field overlay. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTextTest {
    private ActivityController<MainActivity> ctl;

    @Before
    public void setUp() {
        ShadowNativeMain.reset();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first EditText under a view, or null.
     */
    private static EditText find(View v) {
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = find(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    /**
     * Opens the keyboard dialog with fixed arguments, types into its field, presses the given
     * button and waits for the result to reach native.
     */
    private static void answer(String typed, int button) {
        MainActivity.launchKeyboard(5, "Name?", "OK", "NG");
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        find(d.getWindow().getDecorView()).setText(typed);
        d.getButton(button).performClick();
        idle();
    }

    @Test
    public void keyboardDialogSendsTrimmedTextOrCancel() {
        answer(" abcdefg", DialogInterface.BUTTON_POSITIVE);
        // The field keeps five characters, " abcd", and the leading space is trimmed before it is
        // sent.
        assertTrue(ShadowNativeMain.calls().contains("OnUserInput(true, abcd)"));
        answer("xyz", DialogInterface.BUTTON_NEGATIVE);
        // Cancel sends false with empty text whatever was typed.
        assertEquals(1, ShadowNativeMain.calls().stream().filter("OnUserInput(false, )"::equals).count());
        MainActivity.launchKeyboard(5, "Name?", "OK", "NG");
        idle();
        // Backing out of the dialog counts as a cancel too.
        ShadowDialog.getLatestDialog().onBackPressed();
        idle();
        assertEquals(2, ShadowNativeMain.calls().stream().filter("OnUserInput(false, )"::equals).count());
    }

    @Test
    public void displayDialogShowsOneLongToast() {
        MainActivity.DisplayDialog("Title", "message");
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        // Title and message are joined with one space in a single long toast.
        assertEquals("Title message", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        ctl.pause().stop().destroy();
        // With the activity destroyed the call shows nothing, so the count stays at 1.
        MainActivity.DisplayDialog("Title", "again");
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void textInputOpensAtFractionsAndCloses() {
        TextInputManager.OpenTextInput(0.25f, 0.5f, 0.5f, 0.1f, 4, "12345", 1);
        idle();
        EditText in = find(ctl.get().getWindow().getDecorView());
        Point size = new Point();
        ctl.get().getWindowManager().getDefaultDisplay().getRealSize(size);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) in.getLayoutParams();
        // Fractions scale the real screen size and are truncated, e.g. 0.25 of a 1080-pixel width
        // gives a 270 margin.
        assertEquals((int) (0.25f * size.x), lp.leftMargin);
        assertEquals((int) (0.5f * size.y), lp.topMargin);
        assertEquals((int) (0.5f * size.x), lp.width);
        assertEquals(InputType.TYPE_CLASS_NUMBER, in.getInputType());
        // Type 1 is numeric, and the length of 4 cuts 12345 to 1234.
        assertEquals("1234", TextInputManager.GetText());

        TextInputManager.OpenTextInput(0f, 0f, 1f, 0.1f, 20, "a@b.c", 2);
        idle();
        // Reopening reuses the same EditText, now set up for an email address by type 2.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, in.getInputType());
        in.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Pressing done on the keyboard notifies native.
        assertTrue(ShadowNativeMain.calls().contains("OnTextChangeCallback()"));

        TextInputManager.CloseTextInput();
        idle();
        assertNull(in.getParent());
        // Closing detaches the field but keeps its last text readable.
        assertEquals("a@b.c", TextInputManager.GetText());

        ctl.pause().stop().destroy();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextInputManager.OpenTextInput(0f, 0f, 1f, 0.1f, 20, "", 0);
        idle();
        // After recreation the overlay is built in the new activity.
        assertSame(next, find(next.getWindow().getDecorView()).getContext());
    }
}
