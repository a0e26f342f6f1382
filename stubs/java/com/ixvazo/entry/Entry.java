package com.ixvazo.entry;

import android.app.Activity;

/**
 * Stand-in for the outside library com.ixvazo.entry (no registry serves it): init keeps the
 * activity and the user name it is given.
 */
public class Entry {
    private static Activity s_cActivity;
    private static String s_szUserName;

    public static void init(Activity cActivity, String szUserName) {
        s_cActivity = cActivity;
        s_szUserName = szUserName;
    }

    public static Activity getActivity() {
        return s_cActivity;
    }

    public static String getUserName() {
        return s_szUserName;
    }
}
