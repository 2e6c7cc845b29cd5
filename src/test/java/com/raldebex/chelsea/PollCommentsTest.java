/*
 * Each test logs in, adds a poll and synchronizes, so pollId names a fresh poll on the stub with
 * no comments. The tests then add comments to it and read them back through UpdatePollComments.
 */
package com.raldebex.chelsea;

import static org.junit.Assert.assertEquals;

import com.raldebex.chelsea.models.Comment;
import com.raldebex.chelsea.service.UpdatePollComments;
import com.raldebex.chelsea.service.UpdatePolls;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import stub.StubServer;

/*
 * The poll comments against the stub server, on a new poll
 */
public class PollCommentsTest extends AppTest {
	private String pollId;
	
	@Before
	public void addAPoll() throws Exception {
		logIn("comments@example.com");
		UpdatePolls.addPoll(context, "Comment on me", "test");
		UpdatePolls.synchronization(context);
		// The newest poll is first, so index 0 is the one just added.
		pollId = UpdatePolls.listPoll.get(0).getId();
	}
	
	@Test
	public void getListWithAnEmptyDatabaseComesFromTheServer() throws Exception {
		UpdatePollComments.addPollComment(context, pollId, "Great game", "https://club.example/game", "test");
		
		List<Comment> list = UpdatePollComments.getList(context, pollId);
		assertEquals(1, list.size());
		assertEquals("Great game", list.get(0).getMessage());
		assertEquals("https://club.example/game", list.get(0).getLink());
		// The logged-in account is recorded as the author.
		assertEquals("comments@example.com", list.get(0).getUser());
	}
	
	@Test
	public void morePollCommentsAppendsTheNextPage() throws Exception {
		// PAGE + 1 comments, six with PAGE at 5, so one is left for the second page.
		for (int i = 1; i <= StubServer.PAGE + 1; i++) {
			UpdatePollComments.addPollComment(context, pollId, "Comment " + i, null, "test");
		}
		UpdatePollComments.getList(context, pollId);
		// The first page holds Comment 6 down to Comment 2, so asking from offset 5 appends
		// Comment 1 at index 5.
		UpdatePollComments.morePollComments(context, pollId, StubServer.PAGE);
		
		List<Comment> list = UpdatePollComments.hm.get(pollId);
		assertEquals(StubServer.PAGE + 1, list.size());
		assertEquals("Comment 1", list.get(StubServer.PAGE).getMessage());
	}
	
	@Test
	public void addPollCommentThenSynchronizationShowsIt() throws Exception {
		assertEquals("", UpdatePollComments.addPollComment(context, pollId, "a b&c", null, "test"));
		UpdatePollComments.synchronization(context, pollId);
		
		// The message comes back unchanged, space and ampersand included.
		assertEquals("a b&c", UpdatePollComments.hm.get(pollId).get(0).getMessage());
		UpdatePolls.synchronization(context);
		// The poll's nbComments now counts the new comment.
		assertEquals(Integer.valueOf(1), UpdatePolls.listPoll.get(0).getNbComments());
	}
	
	@Test
	public void addAbuseReportsAComment() throws Exception {
		UpdatePollComments.addPollComment(context, pollId, "Report me", null, "test");
		String commentId = UpdatePollComments.getList(context, pollId).get(0).getId();
		
		assertEquals("", UpdatePollComments.addAbuse(context, commentId));
		// An id the stub does not know gives the error_save text.
		assertEquals(context.getString(R.string.error_save), UpdatePollComments.addAbuse(context, "no such comment"));
	}
}
