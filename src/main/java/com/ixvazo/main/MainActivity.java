/*
 * Sets the entry layout, then passes this activity and a fixed user string to Entry.init; the
 * options menu is inflated from the entry menu resource.
 */
package com.ixvazo.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obsavik.happymall.R;
import com.ixvazo.entry.Entry;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entry);
		Entry.init(this, "demo_user");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.obsavik.happymall.R.menu.entry, menu);
		// Returning true lets the menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

}
