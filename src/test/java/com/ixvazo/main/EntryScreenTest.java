/*
 * Builds MainActivity through its full start and checks that Entry points at it with the name
 * demo_user, that the options menu is made and that item id 1 is not handled.
 */
package com.ixvazo.main;

import static org.junit.Assert.*;

import com.ixvazo.entry.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** The entry screen opens. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreenTest {
    @Test
    public void entryScreenOpens() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(a, Entry.getActivity());
        assertEquals("demo_user", Entry.getUserName());
        assertTrue(a.onCreateOptionsMenu(new RoboMenu(a)));
        assertFalse(a.onOptionsItemSelected(new RoboMenuItem(1)));
    }
}
