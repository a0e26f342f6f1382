/*
 * Handles screenshots and photo sharing for the game. A persistent "photo taken" flag is stored in
 * private preferences. A screenshot is requested from the renderer and recorded by SetScreenshot,
 * so callers poll IsScreenShotTaken and then IsScreenShotTakenSuccessfully. SharePhoto opens a
 * share chooser for a cached PNG, and the activity result for its request code sets the flag that
 * IsSharePhotoComplete reports.
 */
package com.obsavik.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.obsavik.happymall.MainActivity;
import com.obsavik.happymall.OpenGLRenderer;

import java.io.File;

public class PhotoManager {
    private static final String PHOTO_TAKEN = "photo_taken";
    private static final String PREFERENCE_FILE = "com.obsavik.util";

    static final int PHOTO_SHARE_CODE = 4113;

    static Bitmap s_cScreenShot = null;
    static boolean s_bScreenshotTaken = false;
    static boolean s_bShareComplete = false;

    /**
     * Returns false when no activity is available, as well as when the flag was never set.
     */
    public static boolean GetPhotoTakenFlag() {
        boolean bResult = false;
        Activity cActivity = MainActivity.GetStaticActivity();
        if(cActivity!=null) {
            SharedPreferences prefs = cActivity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
            bResult = prefs.getBoolean(PHOTO_TAKEN, false);
        }
        return bResult;
    }

    public static void SetPhotoTakenFlag(boolean bSet) {
        Activity cActivity = MainActivity.GetStaticActivity();
        if(cActivity!=null) {
            SharedPreferences prefs = cActivity.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(PHOTO_TAKEN, bSet);
            // commit writes synchronously, so the flag is on disk when this method returns.
            edit.commit();
        }
    }

    public static void Reset() {
        s_cScreenShot = null;
        s_bScreenshotTaken = false;
    }

    /**
     * Passing null still ends the wait, but IsScreenShotTakenSuccessfully then returns false.
     */
    public static void SetScreenshot(Bitmap cBitmap) {
        s_cScreenShot = cBitmap;
        s_bScreenshotTaken = true;
    }

    public static Bitmap GetScreenshot() {
        return s_cScreenShot;
    }

    /**
     * Clears the previous bitmap and marks the shot pending. Without a renderer, the shot is
     * marked done at once with no bitmap, so pollers see a failed shot instead of waiting forever.
     */
    public static void TakeScreenshot() {
        s_cScreenShot = null;
        OpenGLRenderer cRenderer = MainActivity.GetRenderer();
        if(cRenderer ==null) {
            HLLog.Log("Error!");
            s_bScreenshotTaken = true;
        }
        else {
            s_bScreenshotTaken = false;
            cRenderer.takeScreenShot();
        }
    }

    public static boolean IsScreenShotTaken() {
        return s_bScreenshotTaken;
    }

    public static boolean IsScreenShotTakenSuccessfully() {
        return (null != s_cScreenShot);
    }

    public static void SharePhoto(String szShareLabel,String szShareMsg,String szShareUrl) {
        s_bShareComplete = false;

        MainActivity cMain = MainActivity.GetStaticActivity();
        if (cMain != null) {
            // Points at cache/images/image.png without writing it, so the PNG must already exist.
            // The path must also be covered by the paths configured for this FileProvider
            // authority, or getUriForFile throws.
            File imagePath = new File(cMain.getApplicationContext().getCacheDir(), "images");
            File newFile = new File(imagePath, "image.png");
            Uri contentUri = FileProvider.getUriForFile(cMain.getApplicationContext(), "com.obsavik.happymall.fileprovider", newFile);

            if (contentUri!=null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // Temp permission for receiving app to read this file
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                shareIntent.setDataAndType(contentUri, cMain.getContentResolver().getType(contentUri));
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

                // Joins the message and URL with one space, so "Try this" and szShareUrl become
                // "Try this " followed by the URL. The result is sent as both the title and the
                // text.
                String szMessage = szShareMsg + " " + szShareUrl;

                shareIntent.putExtra(Intent.EXTRA_TITLE, szMessage);

                shareIntent.putExtra(Intent.EXTRA_TEXT,szMessage);

                shareIntent.setType("image/png");

                cMain.startActivityForResult(Intent.createChooser(shareIntent, szShareLabel), PHOTO_SHARE_CODE);
            }
        }
    }

    public static boolean IsSharePhotoComplete() {
        return  s_bShareComplete;
    }

    /**
     * Any result with code 4113 counts as complete, including a cancelled chooser, because
     * resultCode is not checked.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PHOTO_SHARE_CODE)
            s_bShareComplete = true;
    }
}
