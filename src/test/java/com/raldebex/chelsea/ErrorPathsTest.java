/*
 * Covers three refusals: a banished user, an empty poll title and the comments of a poll that does
 * not exist.
 */
package com.raldebex.chelsea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.raldebex.chelsea.service.UpdatePollComments;
import com.raldebex.chelsea.service.UpdatePolls;

import org.junit.Test;

import stub.StubServer;

/*
 * What the services give the screens when the server refuses
 */
public class ErrorPathsTest extends AppTest {
	
	@Test
	public void aBanishedUserGetsTheBanishText() throws Exception {
		logIn("banished@example.com");
		// The ban comes after login, so a session exists and the refusal comes from the ban alone.
		StubServer.banish("banished@example.com");
		
		assertEquals(context.getString(R.string.error_banish), UpdatePolls.addPoll(context, "Let me post", "test"));
	}
	
	@Test
	public void anEmptyTitleIsNotSaved() throws Exception {
		logIn("empty@example.com");
		
		assertEquals(context.getString(R.string.error_save), UpdatePolls.addPoll(context, "", "test"));
	}
	
	@Test
	public void theCommentsOfAnUnknownPollThrowTheSynchronizeText() {
		try {
			// No poll has this id, so the stub answers 404 and synchronization must throw.
			UpdatePollComments.synchronization(context, "no such poll");
			fail();
		} catch (Exception e) {
			assertEquals(context.getString(R.string.error_synchronize_poll_comments), e.getMessage());
		}
	}
}
