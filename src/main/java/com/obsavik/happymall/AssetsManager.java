/*
 * Reads files bundled in the app's assets, either whole or as a byte range, through a static
 * Activity reference. InitAssets must run first; until then both loaders log and return null. Each
 * loader opens the asset, sizes the read from available(), and returns null on empty, out-of-range
 * or failing input, closing the stream again in finally.
 */
package com.obsavik.happymall;

import android.app.Activity;

import com.obsavik.util.HLLog;

import java.io.IOException;
import java.io.InputStream;

public class AssetsManager {
    /**
     * Set by InitAssets and never cleared here; both loaders depend on it.
     */
    private static Activity g_cMainActivity = null;

    public static void InitAssets(Activity cActivity) {
        g_cMainActivity = cActivity;
    }

    public static byte[] LoadFile(String szFilename) {
        if (g_cMainActivity == null) {
            HLLog.Log("main activity is not initialised");
            return null;
        }

        byte[] bytes = null;
        InputStream ips = null;
        try {
            ips = g_cMainActivity.getAssets().open(szFilename);
            int nSize = ips.available();
            // An empty asset gives null rather than a zero-length array.
            if (nSize <= 0) {
                ips.close();
                return null;
            }

            bytes = new byte[nSize];
            ips.read(bytes);
            ips.close();
        }
        catch (IOException e) {
            HLLog.Log("IOException:" + e.getMessage());
            bytes = null;
        }
        finally {
            if (ips != null) {
                try {
                    ips.close();
                }
                catch (IOException e) {
                    HLLog.Log("IOException2:" + e.getMessage());
                    // A failed close discards bytes that were already read, so the caller gets
                    // null.
                    bytes = null;
                }
            }
        }
        return bytes;
    }

    public static byte[] LoadFileSegment(String szFilename, int nOffset, int nSizeToRead) {
        if (g_cMainActivity == null) {
            HLLog.Log("main activity is not initialised");
            return null;
        }

        byte[] bytes = null;
        InputStream ips = null;
        try {
            ips = g_cMainActivity.getAssets().open(szFilename);
            int nSize = ips.available();
            // Example: a 100-byte asset with offset 90 and size 20 needs 110 bytes, so null is
            // returned; offset 80 with size 20 needs exactly 100 and is read.
            if (nSize < nOffset + nSizeToRead) {
                HLLog.Log("buffer overrun: " + nSize + ", " + nOffset + " + " + nSizeToRead + " = " + (nOffset + nSizeToRead));
                ips.close();
            } else {
                // Moves past the first nOffset bytes so the read starts at the segment.
                ips.skip(nOffset);

                bytes = new byte[nSizeToRead];
                ips.read(bytes);
                ips.close();
            }
        }
        catch (IOException e) {
            HLLog.Log("IOException:" + e);
            bytes = null;
        }
        finally {
            if (ips != null) {
                try {
                    ips.close();
                }
                catch (IOException e) {
                    HLLog.Log("IOException2:" + e);
                    bytes = null;
                }
            }
        }
        return bytes;
    }
}
