/*
 * Runs the poll calls of UpdatePolls against the stub after logging in: listing, paging, adding
 * with awkward characters, voting and reporting.
 */
package com.raldebex.chelsea;

import static org.junit.Assert.assertEquals;

import com.raldebex.chelsea.models.Poll;
import com.raldebex.chelsea.service.UpdatePolls;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import stub.StubServer;

/*
 * The polls against the stub server
 */
public class PollsTest extends AppTest {
	
	@Before
	public void logInFirst() throws Exception {
		logIn("polls@example.com");
	}
	
	@Test
	public void getListWithAnEmptyDatabaseComesFromTheServerAndIsSaved() throws Exception {
		assertEquals("", UpdatePolls.addPoll(context, "Best signing of the year?", "test"));
		
		// No database rows exist yet, so getList fetches from the server, and it also saves them,
		// as the later read shows.
		List<Poll> list = UpdatePolls.getList(context);
		assertEquals("Best signing of the year?", list.get(0).getTitle());
		assertEquals("polls@example.com", list.get(0).getUser());
		// The save runs on a worker thread; waiting lets getFromDatabase see its rows.
		waitForThreads();
		UpdatePolls.listPoll = null;
		UpdatePolls.getFromDatabase(context);
		assertEquals("Best signing of the year?", UpdatePolls.listPoll.get(0).getTitle());
	}
	
	@Test
	public void morePollsAppendsTheNextPage() throws Exception {
		// Six polls with PAGE at 5: synchronization holds the newest five, so morePolls from
		// offset 5 brings the sixth.
		for (int i = 1; i <= StubServer.PAGE + 1; i++) {
			UpdatePolls.addPoll(context, "More polls " + i, "test");
		}
		UpdatePolls.synchronization(context);
		UpdatePolls.morePolls(context, UpdatePolls.listPoll.size());
		
		assertEquals("More polls " + (StubServer.PAGE + 1), UpdatePolls.listPoll.get(0).getTitle());
		// The oldest, More polls 1, is appended at index 5 after the first page.
		assertEquals("More polls 1", UpdatePolls.listPoll.get(StubServer.PAGE).getTitle());
	}
	
	@Test
	public void addPollThenSynchronizationShowsIt() throws Exception {
		// The title holds XML markup characters and a CDATA end marker, which the stub splits into
		// two CDATA sections; it must come back unchanged.
		assertEquals("", UpdatePolls.addPoll(context, "Who scores first? <&> ]]> done", "test"));
		UpdatePolls.synchronization(context);
		
		assertEquals("Who scores first? <&> ]]> done", UpdatePolls.listPoll.get(0).getTitle());
		assertEquals(Integer.valueOf(0), UpdatePolls.listPoll.get(0).getNbComments());
	}
	
	@Test
	public void addVoteChangesTheCount() throws Exception {
		UpdatePolls.addPoll(context, "Vote on me", "test");
		UpdatePolls.synchronization(context);
		
		// A score of -1 is a dislike, so only iDislikeNum goes to 1.
		assertEquals("", UpdatePolls.addVote(context, UpdatePolls.listPoll.get(0).getId(), -1));
		UpdatePolls.synchronization(context);
		assertEquals(Integer.valueOf(1), UpdatePolls.listPoll.get(0).getIDislikeNum());
		assertEquals(Integer.valueOf(0), UpdatePolls.listPoll.get(0).getILikeNum());
	}
	
	@Test
	public void addAbuseReportsAPoll() throws Exception {
		UpdatePolls.addPoll(context, "Report me", "test");
		UpdatePolls.synchronization(context);
		
		assertEquals("", UpdatePolls.addAbuse(context, UpdatePolls.listPoll.get(0).getId()));
		// An unknown poll id gives the error_save text.
		assertEquals(context.getString(R.string.error_save), UpdatePolls.addAbuse(context, "no such poll"));
	}
}
