/*
 * Shows a plain list of news titles, loaded on a background thread: first from UpdateRss.getList,
 * then from a fresh server list when UpdateRss.needSynchronization asks for one.
 */
package com.raldebex.chelsea;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raldebex.chelsea.models.RssItem;
import com.raldebex.chelsea.service.UpdateRss;

import java.util.ArrayList;
import java.util.List;

/*
 * The launcher: the titles of the news, brought up to date when needed
 */
public class MainActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView listView = new ListView(this);
		listView.setAdapter(adapter);
		setContentView(listView);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<String> lines = new ArrayList<String>();
				try {
					List<RssItem> list = UpdateRss.getList(MainActivity.this);
					if (UpdateRss.needSynchronization(MainActivity.this)) {
						UpdateRss.synchronization(MainActivity.this);
						list = UpdateRss.getRssList();
					}
					for (RssItem item : list) {
						lines.add(item.getTitle());
					}
				} catch (Exception e) {
					// On failure the exception's message is shown as a line of the list instead of
					// a title.
					lines.add(e.getMessage());
				}
				
				// Adapter changes must happen on the UI thread, so the lines are handed over there
				// in one addAll.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.addAll(lines);
					}
				});
			}
		}).start();
	}
}
