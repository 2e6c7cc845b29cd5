/*
 * Base class of the app tests. Each test runs under StubRunner with the stub server up. The
 * services' static lists are reset before a test, and the app's worker threads are waited for
 * after it. logIn is there for tests that need a session.
 */
package com.raldebex.chelsea;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.widget.ListView;

import dalvik.system.CloseGuard;

import com.raldebex.chelsea.service.UpdatePollComments;
import com.raldebex.chelsea.service.UpdatePolls;
import com.raldebex.chelsea.service.UpdateRss;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/*
 * The services keep their lists in static fields, which outlive a test: each test starts with
 * them empty, and with a new database.
 * The JDK's own TLS talks to the stub: Conscrypt, which Robolectric would put first, breaks it.
 */
@RunWith(StubRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
	protected Application context;
	
	@Before
	public void forgetLists() {
		context = RuntimeEnvironment.getApplication();
		// The provider keeps its database open for the life of the app, as on a device
		CloseGuard.setEnabled(false);
		// UpdateRss.init resets the news lists; the polls and comments are cleared field by field.
		UpdateRss.init();
		UpdatePolls.listPoll = null;
		UpdatePolls.lastUpdate = null;
		UpdatePollComments.hm.clear();
		UpdatePollComments.lastUpdate = null;
	}
	
	/* Wait for the threads that the app started (saves, loading, log in), before the app is reset */
	@After
	public void waitForThreads() throws InterruptedException {
		boolean waited = true;
		// Joining one thread can let it start another, so the scan repeats until a pass finds none
		// alive.
		while (waited) {
			waited = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// Threads made with new Thread(...) and no name are called Thread-N, which is how
				// the app's workers are picked out.
				if (thread.getName().startsWith("Thread-") && thread.isAlive()) {
					thread.join();
					waited = true;
				}
			}
		}
	}
	
	/* Log in as the user would: the account screen, with this account on the device, picked */
	protected void logIn(String name) throws InterruptedException {
		shadowOf(AccountManager.get(context)).addAccount(new Account(name, "com.google"));
		AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
		// Position 0 picks the account added above.
		shadowOf((ListView) activity.findViewById(R.id.accounts)).performItemClick(0);
		waitForThreads();
		// finish runs only when the login answered 200 with a cookie, so this checks that a
		// session was stored.
		assertTrue(activity.isFinishing());
	}
}
