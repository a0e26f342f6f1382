/*
 * Bridge between Java and the native game library loaded in the static block. Most members are
 * native entry points that run on whatever thread calls them. The public non-native wrappers
 * instead wrap their arguments in a Runnable and pass it to MainActivity.queueEventToView, so the
 * matching native call runs when that queue is drained rather than on the caller's thread. Ad,
 * reward, cloud and server-data results reach native code through such wrappers, and APPLIFT
 * supplies the network id that NativeAdsMgr switches on.
 */
package com.obsavik.util;

import android.view.MotionEvent;

import com.obsavik.happymall.MainActivity;

public class NativeMain {
    static {
        // Runs on first use of the class, and every native method here depends on it. If the
        // library fails to load, the class cannot be initialized and later uses of it fail.
        System.loadLibrary("happymall");
    }
    /**
     * Expects the masked action, as from getActionMasked: a pointer action that still carries a
     * pointer index in its upper bits matches no case and is only logged. The arguments are
     * captured as finals, so the queued Runnable sees the values of this event.
     */
    public static void SendTouchEvents(final int action,final int actionIndex,final float posX,final float posY) {
        MainActivity.queueEventToView(new Runnable() {
            public void run() {
                switch (action) {
                    // Primary and secondary pointer downs both map to OnTouchBegin, and both kinds
                    // of up map to OnTouchEnd, so native code tells fingers apart only by
                    // actionIndex.
                    case MotionEvent.ACTION_DOWN:
                        OnTouchBegin(actionIndex, posX, posY);
                        break;
                    case MotionEvent.ACTION_UP:
                        OnTouchEnd(actionIndex, posX, posY);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        OnTouchMove(actionIndex, posX, posY);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        OnTouchBegin(actionIndex, posX, posY);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        OnTouchEnd(actionIndex, posX, posY);
                        break;
                    // Cancel carries no pointer index or position, so native code gets one call
                    // for the whole gesture.
                    case MotionEvent.ACTION_CANCEL:
                        OnTouchCancel();
                        break;
                    default:
                        HLLog.Log("unknown!");
                        break;
                }
            }
        });
    }
    /**
     * These native methods are called directly on the caller's thread, unlike the queued wrappers
     * further down.
     */
    public static native void OnTouchBegin(int nActionIndex,float fPosX,float fPosY);
    public static native void OnTouchMove(int nActionIndex,float fPosX,float fPosY);
    public static native void OnTouchEnd(int nActionIndex,float fPosX,float fPosY);
    public static native void OnTouchCancel();
    public static native void RenderGame();
    public static native void SetScreenResolution(final int iWidth, final int iHeight);
    public static native boolean IsDebug();
    public static native String GetGooglePlayPublicKey();
    public static native int GetGooglePlayItemNum();
    public static native String GetGooglePlayItemString(int nItem);
    public static native String GetAppStoreURL();
    public static native void Initialize();
    public static native void SetInternalStoragePath(final String szInternalPath);
    public static native void OnPause();
    public static native void OnResume();
    public static native void OnUserInput(boolean bOK,String szName);
    public static native void OnFetchFile(boolean bSuccess,byte[] byFile);
    public static native void ConsumePurchase(String szProductID);
    public static native void ShowCloseUI();
    public static native void InitRenderMain();
    public static native boolean IsAdsRemoved(int nNetworkID);
    public static native int GetNumSE();
    public static native String GetSEPath(int nIndex);
    public static native String GetLowBatteryWarning();
    public static native void SendTourRequestCallback(String szSuccess);
    public static native void OnBackPressed();
    public static native void OnSearchCallback(boolean bSearchSuccess,String szName,int nUserID,int nLevel,int nAvatar);
    public static native void Release();
    public static native void OnTextChangeCallback();
    public static native void SimpleHttpPostCallback(boolean bSuccess,String szResponse,long ulNodeID);

    /**
     * Network id for AppLift; ad callbacks that pass network 0 are routed to AppLiftNativeMgr by
     * NativeAdsMgr.
     */
    public static final int APPLIFT = 0;

    /**
     * Forwards a parsed ad's text and URLs to native code through the view queue; the strings are
     * passed on unchanged, including nulls.
     */
    public static void OnReceiveNativeAd(final int nAdNetworkID, final int nAdNetworkIndex, final String szTitle,final String szDesc, final String szImpressionUrl, final String szClickUrl, final String szImgUrl) {
        MainActivity.queueEventToView(new Runnable() {
            public void run() {
                OnReceiveNativeAdNative(nAdNetworkID, nAdNetworkIndex, szTitle, szDesc, szImpressionUrl, szClickUrl, szImgUrl);
            }
        });
    }

    /**
     * The pixels array is passed by reference and read only when the Runnable runs, so the caller
     * must not reuse it. NativeAdsMgr.OnReceiveAdImage allocates a fresh array for each image.
     */
    public static void OnReceiveNativeAdTextureImage(final int nNetworkID,final int nIndex,final int[] pixels,final int nWidth,final int nHeight) {
        MainActivity.queueEventToView(new Runnable() {
            public void run() {
                OnReceiveNativeAdTextureImageNative(nNetworkID, nIndex, pixels, nWidth, nHeight);
            }
        });
    }

    /**
     * Queues a reward without an extra payload: byParam is always null on this path.
     */
    public static void OnReceiveRewardParamSync(String szType, int nDispNo, int nAmount) {
        MainActivity.queueEventToView(new Runnable() {
            public void run() {
                OnReceiveRewardParam(szType, nDispNo, nAmount, null);
            }
        });
    }

    public static native void OnReceiveRewardParam(String szType,int nDispNo,int nAmount,byte[] byParam);

    static public void OnReceiveAdColonyAdAvailbilityChange(final boolean bIsAvailable, final String strZoneID) {
        MainActivity.queueEventToView(new Runnable() {
            public void run() {
                OnReceiveAdColonyAdAvailbilityChangeNative(bIsAvailable, strZoneID);
            }
        });
    }

    static public void OnReceiveAdColonyReward(final boolean bAvailable, final String currencyName, final int nAmount) {
        MainActivity.queueEventToView(new Runnable() {
            public void run() {
                OnReceiveAdColonyRewardNative(bAvailable, currencyName, nAmount);
            }
        });
    }

    // implemented at native side
    static native void OnReceiveAdColonyAdAvailbilityChangeNative(final boolean bIsAvailable, final String strZoneID);
    static native void OnReceiveAdColonyRewardNative(final boolean bAvailable, final String currencyName, final int nAmount);
    static native void OnReceiveNativeAdNative(final int nAdNetworkID, final int nAdNetworkIndex, final String szTitle,final String szDesc,final String szImpressionUrl, final String szClickUrl, final String szImgUrl);
    /**
     * Normally reached through OnFetchSelfServerData, which queues it. Because it is public, it
     * can also be called directly, and then it runs on the current thread.
     */
    public static native void OnFetchSelfServerDataInternal(final boolean bSuccess,final byte[] data);
    static native void OnReceiveNativeAdTextureImageNative(final int nNetworkID,final int nIndex,final int[] pixels,final int nWidth,final int nHeight);
    public static void OnFetchSelfServerData(final boolean bSuccess,final byte[] data) {
        MainActivity.queueEventToView(new Runnable() {
            public void run() {
                OnFetchSelfServerDataInternal(bSuccess,data);
            }
        });
    }
    static native void OnFetchCloudCodeNative(final int nIndex, final boolean bSuccess, final String responseStr);
    /**
     * Forwards the index and success flag unchanged, together with the response text, through the
     * view queue.
     */
    public static void OnFetchCloudCode(final int nIndex, final boolean bSuccess, final String responseStr)
    {
        MainActivity.queueEventToView(new Runnable() {
            public void run() {
                OnFetchCloudCodeNative(nIndex, bSuccess, responseStr);
            }
        });
    }
}
