/*
 * Runs the same add call before and after logging in, from one MainActivity.
 */
package com.raldebex.chelsea;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.raldebex.chelsea.service.UpdatePolls;

import org.junit.Test;
import org.robolectric.Robolectric;

/*
 * Log in: without a session the add calls, made from a screen, open the account screen; once
 * logged in they go through
 */
public class LogInTest extends AppTest {
	
	@Test
	public void theAccountScreenLogsInAndTheCallThenGoesThrough() throws Exception {
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("unknown", UpdatePolls.addPoll(screen, "Before logging in", "test"));
		// The shadow records the intent that the add call started instead of opening
		// AccountsActivity.
		assertEquals(AccountsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		
		logIn("fan@example.com");
		// An empty string is the success result, and the new poll comes first in the list as the
		// newest.
		assertEquals("", UpdatePolls.addPoll(screen, "After logging in", "test"));
		assertEquals("After logging in", UpdatePolls.getList(screen).get(0).getTitle());
	}
}
