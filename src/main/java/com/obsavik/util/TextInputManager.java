/*
 * Shows a native EditText over the activity's content so native code can take keyboard input
 * inside a rectangle given as screen fractions. OpenTextInput creates the overlay layout if
 * needed, then places and configures the shared EditText, fills it and shows the keyboard. Callers
 * read the text with GetText and are told through NativeMain.OnTextChangeCallback when Done is
 * pressed. CloseTextInput hides the keyboard and detaches the layout, and onDestroy drops all
 * static views. Open and close post their work to the UI thread, so they can be called from any
 * thread.
 */
package com.obsavik.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obsavik.happymall.MainActivity;

public class TextInputManager implements View.OnFocusChangeListener
{
    /**
     * The only instance ever created; it serves just as the EditText's focus listener, whose
     * callback does nothing.
     */
    private static TextInputManager s_cFocusChangeListener;
    /**
     * Created on the first open and reused until onDestroy; its text, size, filter and input type are
     * reset on every open.
     */
    private static EditText s_cMainInput;
    /**
     * A full-screen layout added to the activity content on open and removed and nulled on close,
     * so every open after a close adds a fresh one.
     */
    private static RelativeLayout s_cTextInputLayout;
    private static RelativeLayout s_cDummyfocusLayout;


    /**
     * Creates the listener if needed and, when no layout exists, adds a full-screen RelativeLayout
     * on top of the activity content with addContentView. It must run on the UI thread because it
     * adds views.
     */
    private static void AttachMainLayout()
    {
        if(s_cFocusChangeListener == null)
        {
            s_cFocusChangeListener = new TextInputManager();
        }

        MainActivity cActivity = MainActivity.GetStaticActivity();
        if(cActivity == null)
        {
            return;
        }

        if(s_cTextInputLayout == null)
        {
            // initialize views
            s_cTextInputLayout = new RelativeLayout(cActivity);
            cActivity.addContentView(s_cTextInputLayout,
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }



    /**
     * Hides the keyboard while the EditText is still attached, because its window token is needed
     * for that, and only then detaches the input and the layout. The EditText itself is kept for
     * reuse; only the layout reference is dropped before immersive mode is restored.
     */
    public static void CloseTextInput()
    {
        try
        {
            MainActivity cActivity = MainActivity.GetStaticActivity();
            if (cActivity == null)
            {
                return;
            }

            cActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if(s_cMainInput == null)
                        {
                            return ;
                        }

                        // hide keyboard
                        MainActivity cActivity = MainActivity.GetStaticActivity();
                        if(cActivity == null)
                        {
                            return ;
                        }
                        InputMethodManager mgr =
                                (InputMethodManager) cActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(s_cMainInput.getWindowToken(), 0);

                        // detach input layout
                        s_cMainInput.clearFocus();
                        if(s_cMainInput.getParent() != null)
                        {
                            s_cTextInputLayout.removeView(s_cMainInput);
                        }

                        s_cTextInputLayout.clearFocus();// still in the layout, just release focus

                        // The parent is the container that addContentView placed the layout in.
                        ViewGroup vg = (ViewGroup)(s_cTextInputLayout.getParent());
                        if(vg != null)
                        {
                            vg.removeView(s_cTextInputLayout);
                        }

                        // destroy objects
                        s_cTextInputLayout = null;

                        // restore to immersive mode
                        MainActivity.SetImmersiveMode();
                    }
                    catch (Exception e)
                    {
                        HLLog.Log("ChatMgr C:" + e.getLocalizedMessage());
                    }

                }
            });
        }
        catch (Exception e)
        {
            HLLog.Log("ChatMgr C:" + e.getLocalizedMessage());
        }

    }



    /**
     * Returns null when no input has been opened since start or since onDestroy. After a close,
     * the last text is still readable because the EditText is kept.
     */
    public static String GetText()
    {
        if(s_cMainInput == null)
        {
            return null;
        }

        try
        {
            return s_cMainInput.getText().toString();
        }
        catch (Exception e) {
            return null;
        }
    }



    /**
     * Detaches the input and nulls every static view, so that none of them keeps the destroyed
     * activity's context. The next open then creates everything anew. The method does nothing if
     * the static activity is already null.
     */
    public static void onDestroy()
    {
        if(MainActivity.GetStaticActivity() == null)
        {
            return;
        }

        if(s_cMainInput != null && s_cMainInput.getParent() != null)
        {
            s_cTextInputLayout.removeView(s_cMainInput);
        }
        s_cMainInput = null;

        if(s_cDummyfocusLayout != null && s_cDummyfocusLayout.getParent() != null)
        {
            s_cTextInputLayout.removeView(s_cDummyfocusLayout);
        }
        s_cDummyfocusLayout = null;
        s_cTextInputLayout = null;
        s_cFocusChangeListener = null;
    }



    /**
     * fX, fY, fW and fH are fractions of the real screen size; on 1080x1920, fY 0.5 and fH 0.05
     * give top 960 px, height 96 px and text size 72 px. nKeyboardType 0 is text, 1 is number and
     * 2 is email; other values fall back to text, but in debug builds they throw and the catch
     * logs the error and leaves no input shown.
     */
    public static void OpenTextInput(  final float fX,
                                       final float fY,
                                       final float fW,
                                       final float fH,
                                       final int nLimitedLength,
                                       final String szDefaultText,
                                       final int nKeyboardType)
    {
        try
        {
            MainActivity cActivity = MainActivity.GetStaticActivity();
            if (cActivity == null)
            {
                return;
            }

            cActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        MainActivity cActivity = MainActivity.GetStaticActivity();

                        if (cActivity == null)
                        {
                            return;
                        }

                        AttachMainLayout();

                        WindowManager wm = cActivity.getWindowManager();
                        Point pWSize = new Point();
                        // getRealSize includes the system-bar areas, matching the full-screen
                        // layout the fractions refer to. Versions before KitKat fall back to
                        // getSize.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                            wm.getDefaultDisplay().getRealSize(pWSize);
                        }else{
                            wm.getDefaultDisplay().getSize(pWSize);
                        }


                        // initialize layout params
                        int nWidth = pWSize.x;
                        int nHeight = pWSize.y;

                        int nX = (int) (fX * nWidth);
                        int nY = (int) (fY * nHeight);
                        int nW = (int) (fW * nWidth);
                        int nH = (int) (fH * nHeight);

                        // Initialize
                        if (s_cMainInput == null) {
                            // Created once, with settings that never change afterwards.
                            // IME_FLAG_NO_EXTRACT_UI stops the keyboard from replacing the screen
                            // with its full-screen editor, for example in landscape.
                            s_cMainInput = new EditText(cActivity);

                            s_cMainInput.setTextColor(Color.BLACK);
                            s_cMainInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                            s_cMainInput.setPadding(0, 0, 0, 0);

                            s_cMainInput.setBackgroundColor(Color.TRANSPARENT);

                            s_cMainInput.setOnFocusChangeListener(s_cFocusChangeListener);

                            // for centering input
                            s_cMainInput.setGravity(Gravity.CENTER);

                            s_cMainInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {// If enter key is pressed
                                        NativeMain.OnTextChangeCallback();
                                    }
                                    // Returning false leaves the action unconsumed, so the default
                                    // Done handling still runs after native code is notified.
                                    return false;
                                }
                            });
                        }
                        // set input size (heightx0.75 simply because it looks good visually)
                        s_cMainInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, nH * 0.75f);

                        // Attach input to layout
                        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(nW, nH);

                        lParams.leftMargin = nX;
                        lParams.topMargin = nY;

                        // Detached first, because addView below throws if the view still has a
                        // parent, as it does when OpenTextInput is called twice without a close.
                        if (s_cMainInput.getParent() != null) {
                            s_cTextInputLayout.removeView(s_cMainInput);
                        }

                        int nInputType = 0;
                        switch(nKeyboardType)
                        {
                            case 0:
                                nInputType = InputType.TYPE_CLASS_TEXT;
                                break;
                            case 1:
                                nInputType = InputType.TYPE_CLASS_NUMBER;
                                break;
                            case 2:
                                nInputType = InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                                break;
                            default:
                                if(NativeMain.IsDebug())
                                {
                                    throw new Exception("invalid keyboard type");
                                }
                                nInputType = InputType.TYPE_CLASS_TEXT;
                                break;
                        }
                        s_cMainInput.setInputType(nInputType);
                        // Applies to typed and programmatically inserted text alike, so a default
                        // text longer than nLimitedLength is cut when appended. For example, a
                        // limit of 3 with "hello" shows "hel".
                        s_cMainInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(nLimitedLength)});

                        s_cTextInputLayout.addView(s_cMainInput, lParams);

                        // append existing text...
                        s_cMainInput.setText("");
                        // Runs after setFilters, so the default text passes through the length
                        // filter.
                        s_cMainInput.append(szDefaultText);

                        s_cMainInput.requestFocus();

                        // show keyboard
                        InputMethodManager imm = (InputMethodManager) cActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, which
                        // CloseTextInput does.
                        imm.showSoftInput(s_cMainInput, InputMethodManager.SHOW_FORCED);
                    } catch (Exception e) {
                        HLLog.Log("ChatMgr O:" + e.getLocalizedMessage());
                    }
                }
            });
        } catch (Exception e) {/*In case of Null pointer*/}
    }

    /**
     * Required by View.OnFocusChangeListener; focus changes are ignored.
     */
    public void onFocusChange(View v, boolean hasFocus)
    {
    }
}
