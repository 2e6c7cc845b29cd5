/*
 * Starts the launcher against the stub and checks the titles it lists, printing them as well.
 */
package com.raldebex.chelsea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/*
 * The start of the app: the launcher shows the titles of the news, printed here
 */
public class MainActivityTest extends AppTest {
	
	@Test
	public void theLauncherShowsTheNewsTitles() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The titles load on a worker thread and reach the adapter through runOnUiThread, so the
		// test waits for the thread and then runs the main looper.
		waitForThreads();
		shadowOf(Looper.getMainLooper()).idle();
		
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(list.getItemAtPosition(i));
		}
		// Five is one page of the stub's news.
		assertEquals(5, list.getCount());
		assertEquals("Blues win the derby at home", list.getItemAtPosition(0));
		assertEquals("Away tickets on sale", list.getItemAtPosition(4));
	}
}
