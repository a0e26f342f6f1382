package com.obsavik.host;

import com.obsavik.util.GameCenterManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game library's part of GameCenterManager: IsAchievementCleared answers
 * from the game configuration of ShadowNativeMain, and is recorded there.
 */
@Implements(GameCenterManager.class)
public class ShadowGameCenterManager {
    @Implementation
    public static boolean IsAchievementCleared(String szID) {
        ShadowNativeMain.record("IsAchievementCleared", szID);
        return ShadowNativeMain.config.clearedAchievements.contains(szID);
    }
}
