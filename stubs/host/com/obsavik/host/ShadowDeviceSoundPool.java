package com.obsavik.host;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Stand-in for the device's audio decoder behind SoundPool: a sound loaded from an asset file
 * descriptor gets an id under the name "asset:<start offset>+<length>", and its load is reported
 * complete on the main thread, as the device does. Playbacks are kept by Robolectric's
 * ShadowSoundPool (getPathPlaybacks with that name).
 */
@Implements(SoundPool.class)
public class ShadowDeviceSoundPool extends ShadowSoundPool {
    /** The pool that loaded last. */
    public static ShadowDeviceSoundPool s_cLast;

    public static String nameOf(AssetFileDescriptor afd) {
        return "asset:" + afd.getStartOffset() + "+" + afd.getLength();
    }

    @Implementation
    protected int load(AssetFileDescriptor afd, int priority) {
        s_cLast = this;
        final String name = nameOf(afd);
        int id = load(name, priority);
        new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(name, true));
        return id;
    }
}
