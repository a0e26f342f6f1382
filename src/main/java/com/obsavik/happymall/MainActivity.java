/*
 * Hosts the game in one Activity that passes lifecycle events, input and window state to the
 * native side and to helper managers, and offers static accessors through which other code reaches
 * it. onCreate sets the static activity, view and renderer, registers a battery receiver and
 * initialises the managers before NativeMain.Initialize; onDestroy releases them and clears the
 * statics. The paused and low-battery flags are static booleans that the renderer reads on the GL
 * thread. Touch and Back events go to NativeMain, text entry and toasts run on the UI thread, and
 * static getters report the version, package name, signature digest and zip-entry CRCs.
 */
package com.obsavik.happymall;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obsavik.util.AmazonManager;
import com.obsavik.util.AnalyticsManager;
import com.obsavik.util.ChartboostManager;
import com.obsavik.util.FontManager;
import com.obsavik.util.GameCenterManager;
import com.obsavik.util.GooglePlayBillingManager;
import com.obsavik.util.HLLog;
import com.obsavik.util.HttpManager;
import com.obsavik.util.NativeAdsMgr;
import com.obsavik.util.NativeMain;
import com.obsavik.util.NotificationsManager;
import com.obsavik.util.ParseManager;
import com.obsavik.util.PhotoManager;
import com.obsavik.util.SoundManager;
import com.obsavik.util.SystemManager;
import com.obsavik.util.TextInputManager;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends Activity {
    /**
     * These three are set in onCreate and nulled in onDestroy, so callers reaching them through
     * the static getters must allow for null outside that span.
     */
    static MainActivity s_cActivity = null;
    static OpenGLRenderer s_cRenderer = null;
    static GLSurfaceView s_cView = null;
    /**
     * Starts true so nothing is drawn before the first onResume; onResume clears it, while
     * onPause, onStop and SetShutdown set it.
     */
    private static boolean s_bIsPaused = true;
    /**
     * Written by the battery receiver and read by onKeyDown and the renderer.
     */
    private static boolean s_bIsLowBattery = false;

    /**
     * Hides the status and navigation bars in sticky immersive mode on API 19 and above; older
     * versions are left unchanged, and any exception is logged instead of thrown.
     */
    public static void SetImmersiveMode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                s_cView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } catch (Exception e) {
            HLLog.Log("error setting immersive mode:" + e.getMessage());
        }
    }

    /**
     * Runs r on the GL rendering thread; with no view, the runnable is dropped.
     */
    public static void queueEventToView(Runnable r) {
        if (s_cView != null)
            s_cView.queueEvent(r);
    }

    public static MainActivity GetStaticActivity() {
        return s_cActivity;
    }

    public static OpenGLRenderer GetRenderer() {
        return s_cRenderer;
    }

    public static boolean IsAppPaused() {
        return s_bIsPaused;
    }

    /** Exit has begun: drawing stops, as it does while paused. */
    public static void SetShutdown() {
        s_bIsPaused = true;
    }

    public static boolean IsLowBattery() {
        return s_bIsLowBattery;
    }

    /**
     * Reports the screen size in pixels to NativeMain. It starts from getSize on API 13+ or the
     * deprecated width and height, then on API 19+ prefers getRealSize through reflection, which
     * counts the area under the system bars; if reflection fails, the earlier size stands. Does
     * nothing before onCreate or after onDestroy.
     */
    public static void CheckDimensions() {
        if (s_cActivity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display d = s_cActivity.getWindowManager().getDefaultDisplay();
            s_cActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int Measuredwidth = 0;
            int Measuredheight = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                d.getSize(size);
                Measuredwidth = size.x;
                Measuredheight = size.y;
            } else {
                Measuredwidth = d.getWidth();
                Measuredheight = d.getHeight();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    Point realSize = new Point();
                    Display.class.getMethod("getRealSize", Point.class).invoke(d, realSize);
                    Measuredwidth = realSize.x;
                    Measuredheight = realSize.y;
                } catch (Exception ignored) {

                }
            }

            NativeMain.SetScreenResolution(Measuredwidth, Measuredheight);
        }
    }

    /**
     * A battery level below 10 marks low battery, and a missing level extra reads as 0 and so as
     * low. Example: level 9 is low, level 10 is not.
     */
    private BroadcastReceiver m_BatInfoReceiver = new BroadcastReceiver(){
        public void onReceive(Context arg0, Intent intent) {
            int level = intent.getIntExtra("level", 0);
            s_bIsLowBattery = (10 > level);
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState) {
        HLLog.Log("MainActivity.onCreate");
        super.onCreate(savedInstanceState);

        s_cActivity = this;

        // Registered here and unregistered in onDestroy, after which the field is null.
        if (m_BatInfoReceiver != null) {
            registerReceiver(m_BatInfoReceiver,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }

        GameCenterManager.Initialize(this);

        AnalyticsManager.onCreate(this);

        ParseManager.initialize(this);

        // Native code gets the app's private files directory as its save path, and AmazonManager
        // gets the same path.
        String szSavePath = getFilesDir().getAbsolutePath();
        NativeMain.SetInternalStoragePath(szSavePath);

        AmazonManager.Initialize(this, szSavePath);

        // Must come before any asset load, since AssetsManager returns null until it runs.
        AssetsManager.InitAssets(this);

        FontManager.Initialize(this);

        PhotoManager.Reset();

        SoundManager.Initialize(this);

        Context cContext = getApplicationContext();
        // The GL view is built from the application context, and immersive flags are applied
        // before it becomes the content view.
        s_cView = new GLSurfaceView(cContext);
        SetImmersiveMode();
        s_cRenderer = new OpenGLRenderer();
        s_cView.setRenderer(s_cRenderer);

        setContentView(s_cView);

        NativeAdsMgr.Initialize(cContext);

        SystemManager.OnCreate();

        HttpManager.OnCreate(this);

        HLNotificationsManager.Initialise(this);

        GooglePlayBillingManager.Initialize(this);

        // Runs before NativeMain.Initialize, so the resolution is already set when native setup
        // runs.
        CheckDimensions();

        NativeMain.Initialize();

        ChartboostManager.Initialize(this);

        // A failure in AdColony setup is swallowed so it cannot abort onCreate; the listeners are
        // only added if configure returns normally.
        try {
            final String APP_VERSION = "version:1.1,store:google";
            final String ADC_APP_ID = "YOUR_ADCOLONY_APP_ID";
            final String ADC_ZONE_ID = "YOUR_ADCOLONY_ZONE_ID";
            AdColony.configure(this, APP_VERSION, ADC_APP_ID, ADC_ZONE_ID);
            SetupAdColonyListeners();
        } catch (Exception ignored) {

        }
    }

    @Override
    protected void onStart() {
        HLLog.Log("MainActivity.onStart");
        super.onStart();

        GameCenterManager.onActivityStart(this);

        AnalyticsManager.onStart(this);

        ChartboostManager.OnStart(this);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onResume() {
        HLLog.Log("MainActivity.onResume");
        super.onResume();
        // Pending notifications from both managers are cleared each time the game returns to the
        // foreground.
        NotificationsManager.ClearAllNotification();
        HLNotificationsManager.ClearAllNotification();
        NativeMain.OnResume();
        ChartboostManager.OnResume(this);

        // The flag clears before the view's own onResume restarts its render thread, so the first
        // frame after resuming renders.
        s_bIsPaused = false;

        if (s_cView != null)
            s_cView.onResume();

        try {
            AdColony.resume(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onPause() {
        HLLog.Log("MainActivity.onPause");
        super.onPause();

        SoundManager.OnPauseApp();

        ChartboostManager.OnPause(this);

        // Set before the view pauses, so a frame drawn in between skips rendering.
        s_bIsPaused = true;

        if (s_cView != null)
            s_cView.onPause();

        try {
            AdColony.pause();
        } catch (Exception ignored) { }
    }

    @Override
    protected void onStop() {
        HLLog.Log("MainActivity.onStop");
        super.onStop();
        GameCenterManager.onActivityStop();
        AnalyticsManager.onStop(this);
        ChartboostManager.OnStop(this);
        // Native pause is signalled on stop, not on pause, while onResume signals
        // NativeMain.OnResume.
        NativeMain.OnPause();
        s_bIsPaused = true;
    }


    @Override
    protected void onDestroy() {
        HLLog.Log("MainActivity.OnDestroying..");

        if (m_BatInfoReceiver != null) {
            unregisterReceiver(m_BatInfoReceiver);
            m_BatInfoReceiver = null;
        }

        GameCenterManager.Release();
        AmazonManager.Release();
        NativeMain.Release();
        ChartboostManager.OnDestroy(this);
        ParseManager.release();
        SoundManager.Release();
        PhotoManager.Reset();
        GooglePlayBillingManager.Release();
        TextInputManager.onDestroy();

        // After this the static getters return null or their defaults, and queueEventToView drops
        // its runnables.
        s_cActivity = null;
        s_cRenderer = null;
        s_cView = null;
        HLLog.Log("MainActivity.Destroyed");
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;

        // Back closes the activity on low battery and otherwise goes to native code, returning
        // true; other keys get the default handling.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (IsLowBattery())
                    finish();
                else
                    NativeMain.OnBackPressed();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * For down, up, cancel and pointer down or up, only the pointer at the action index is sent. A
     * move sends every pointer with its own index; for example, two fingers moving send two events
     * with indices 0 and 1. Every event is consumed by returning true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        int nIndex = ev.getActionIndex();
        float posX = ev.getX(nIndex);
        float posY = ev.getY(nIndex);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                NativeMain.SendTouchEvents(action, nIndex, posX, posY);
                break;

            case MotionEvent.ACTION_MOVE:
                int numPointers = ev.getPointerCount();
                for (int i=0; i<numPointers; i++)
                    NativeMain.SendTouchEvents(action, i, ev.getX(i), ev.getY(i));
                break;

            default:
                HLLog.Log("unknown!");
                break;

        }
        return true;
    }

    /**
     * Shows a text-entry dialog on the UI thread and requires s_cActivity to be set. Input is
     * limited to nCharLen characters. OK sends the trimmed text with true; the negative button,
     * Back and a touch outside send false with an empty string.
     */
    static void launchKeyboard(int nCharLen, String szTitle,  String szOK,  String szNG) {
        // Final copies let the UI-thread runnable capture the arguments.
        final String szTitleF = szTitle;
        final String szOKF = szOK;
        final String szNGF = szNG;
        final int nCharLenF = nCharLen;

        s_cActivity.runOnUiThread(new Runnable() {
            public void run() {
                // s_cActivity must still be set when this runnable runs, not only when it is
                // queued.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(s_cActivity, R.style.AppCompatAlertDialogStyle);

                alertDialogBuilder.setMessage(szTitleF);

                LinearLayout layout = new LinearLayout(s_cActivity);

                layout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                layout.setLayoutParams(lp);

                final EditText userInput = new EditText(s_cActivity);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // 40-pixel side margins, matching the underline below so the two line up.
                params1.setMargins(40, 0, 40, 0);

                userInput.setLayoutParams(params1);
                userInput.setSingleLine();
                userInput.setBackgroundColor(Color.TRANSPARENT);

                layout.addView(userInput);

                View cLine = new View(s_cActivity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);     // 2 = height of the underline
                params.setMargins(40, 0, 40, 0);

                cLine.setLayoutParams(params);
                cLine.setBackgroundColor(Color.BLACK);

                layout.addView(cLine);
                alertDialogBuilder.setView(layout);

                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(nCharLenF);

                userInput.setFilters(FilterArray);

                // The positive button closes the dialog on its own, so only the text is passed on
                // here.
                alertDialogBuilder.setPositiveButton(szOKF, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NativeMain.OnUserInput(true, userInput.getText().toString().trim());
                    }
                  })
                  .setNegativeButton(szNGF,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            NativeMain.OnUserInput(false, "");
                        }
                    })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            NativeMain.OnUserInput(false, "");
                        }
                    });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });
    }

    /**
     * Shows a long toast, not a dialog, whose text is the title and message joined by a space.
     * s_cActivity is checked again on the UI thread because it may be cleared by then.
     */
    static void DisplayDialog(String szTitle, String szMsg) {
        if (s_cActivity != null) {
            final String szMsgF = szTitle + " " + szMsg;
            s_cActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (s_cActivity != null)
                        Toast.makeText(s_cActivity.getApplicationContext(), szMsgF, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        HLLog.Log("onWindowFocusChanged:" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied each time the window regains focus, once the view exists.
        if (s_cView != null && hasFocus)
            SetImmersiveMode();
    }

    /**
     * Every result goes to the photo, billing and game-center managers whatever its request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PhotoManager.onActivityResult(requestCode, resultCode, data);
        GooglePlayBillingManager.onActivityResult(requestCode, resultCode, data);
        GameCenterManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Passes ad availability changes and reward callbacks to NativeMain with their values
     * unchanged.
     */
    private static void SetupAdColonyListeners() {
        AdColony.addAdAvailabilityListener( new AdColonyAdAvailabilityListener() {
            public void onAdColonyAdAvailabilityChange(boolean bAvailable, String strZoneID) {
                NativeMain.OnReceiveAdColonyAdAvailbilityChange(bAvailable, strZoneID);
            }
        });

        AdColony.addV4VCListener( new AdColonyV4VCListener() {
            public void onAdColonyV4VCReward(AdColonyV4VCReward cReward) {
                NativeMain.OnReceiveAdColonyReward(cReward.success(), cReward.name(), cReward.amount());
            }
        });
    }

    /**
     * Resets ChartboostManager's next show time before showing an AdColonyV4VCAd.
     */
    public static void PlayAdColonyVideo() {
        ChartboostManager.ResetNextShowTime();

        AdColonyV4VCAd ad = new AdColonyV4VCAd();
        ad.show();
    }

    /**
     * Returns the manifest versionName, or "1.0.0" when there is no activity or the lookup throws.
     */
    public static String GetAppVersionString() {
        if (s_cActivity == null)
            return "1.0.0";
        else {
            try {
                String versionName = s_cActivity.getPackageManager().getPackageInfo(s_cActivity.getPackageName(), 0).versionName;
                HLLog.Log("version: " + versionName);
                return versionName;
            } catch (Exception e) {
                Log.e("HappyMall", "Unable to get package name:" + e.getMessage());
            }
        }
        return "1.0.0";
    }

    /**
     * Package name of the app, or null without an activity.
     */
    public static String GetS1() {
        if (s_cActivity == null)
            return null;
        else
            return s_cActivity.getApplicationInfo().packageName;
    }

    /**
     * Base64 of the SHA digest of the first signing certificate. It is null without an activity,
     * with no signatures, or on any error, and Base64.DEFAULT ends the string with a newline.
     */
    public static String GetS2() {
        if (s_cActivity == null)
            return null;

        String szS2 = null;
        try {
            PackageInfo info = s_cActivity.getPackageManager().getPackageInfo(
                    s_cActivity.getApplicationInfo().packageName,
                    PackageManager.GET_SIGNATURES);
            // Only the first signature is hashed
            if (info.signatures.length > 0) {
                Signature signature = info.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                szS2 = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (Exception ignored) {
        }

        return szS2;
    }

    /**
     * The CRC-32 stored in the APK's zip directory for classes.dex. It is 0 without an activity or
     * on any error, including a missing entry.
     */
    public static long GetS3() {
        if (s_cActivity == null)
            return 0;

        long nS3 = 0;
        try {
            ZipFile zFile = new ZipFile(s_cActivity.getPackageCodePath());
            ZipEntry zEntry = zFile.getEntry("classes.dex");
            nS3 = zEntry.getCrc();
            zFile.close();
        } catch (Exception ignored) {
        }

        return nS3;
    }

    /**
     * Same as GetS3 but for the lib/armeabi/libhappymall.so entry, again 0 when it is missing or
     * on error.
     */
    public static long GetS4() {
        if (s_cActivity == null)
            return 0;

        long nS4 = 0;
        try {
            ZipFile zFile = new ZipFile(s_cActivity.getPackageCodePath());
            ZipEntry zEntry = zFile.getEntry("lib/armeabi/libhappymall.so");
            nS4 = zEntry.getCrc();
            zFile.close();
        } catch (Exception ignored) {
        }

        return nS4;
    }
}
