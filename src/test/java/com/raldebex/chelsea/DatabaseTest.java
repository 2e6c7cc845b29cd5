/*
 * Each test fills a service's static list directly, saves it and waits for the save to finish. It
 * then empties the list and reads through getList, so the result can only come from the database.
 */
package com.raldebex.chelsea;

import static org.junit.Assert.assertEquals;

import com.raldebex.chelsea.models.Comment;
import com.raldebex.chelsea.models.Poll;
import com.raldebex.chelsea.models.RssItem;
import com.raldebex.chelsea.service.UpdatePollComments;
import com.raldebex.chelsea.service.UpdatePolls;
import com.raldebex.chelsea.service.UpdateRss;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/*
 * The news, the polls and the comments from the database: saved by saveDatabase, read back by getList once the lists
 * in memory are gone, newest first
 */
public class DatabaseTest extends AppTest {
	
	@Test
	public void newsComeBackFromTheDatabase() throws Exception {
		// Given oldest first, so getting Newer back first shows the rows are ordered by date.
		UpdateRss.setRssList(new ArrayList<RssItem>(Arrays.asList(
				new RssItem("Older", "d1", new Date(1000), "l1", "club.example", "i1"),
				new RssItem("Newer", "d2", new Date(2000), "l2", "fans.example", "i2"))));
		UpdateRss.saveDatabase(context);
		// saveDatabase writes on its own thread; without this wait getList could read an empty
		// table.
		waitForThreads();
		// Empties the in-memory news so the next getList has to use the database.
		UpdateRss.init();
		
		List<RssItem> list = UpdateRss.getList(context);
		assertEquals(2, list.size());
		assertEquals("Newer", list.get(0).getTitle());
		// 2000 ms went into the pubDate column and comes back as an equal Date.
		assertEquals(new Date(2000), list.get(0).getPubDate());
		assertEquals("fans.example", list.get(0).getSite());
		assertEquals("i2", list.get(0).getImage());
		assertEquals("Older", list.get(1).getTitle());
	}
	
	@Test
	public void pollsComeBackFromTheDatabase() throws Exception {
		// The older poll has a null lastComment, which goes through the NULL path of
		// DataProvider.time.
		UpdatePolls.listPoll = new ArrayList<Poll>(Arrays.asList(
				new Poll("1", "ann", "Older poll", new Date(1000), null, 1, 2, 3, 4),
				new Poll("2", "bob", "Newer poll", new Date(2000), new Date(3000), 5, 6, 7, 8)));
		UpdatePolls.saveDatabase(context);
		waitForThreads();
		UpdatePolls.listPoll = null;
		
		List<Poll> list = UpdatePolls.getList(context);
		assertEquals(2, list.size());
		Poll newer = list.get(0);
		assertEquals("Newer poll", newer.getTitle());
		assertEquals("bob", newer.getUser());
		assertEquals(new Date(3000), newer.getLastComment());
		// All four counts come back as the Integer values 5, 6, 7 and 8.
		assertEquals(Arrays.asList(5, 6, 7, 8), Arrays.asList(newer.getILikeNum(), newer.getIDislikeNum(), newer.getIDontcareNum(), newer.getNbComments()));
		assertEquals("Older poll", list.get(1).getTitle());
	}
	
	@Test
	public void commentsOfOnePollComeBackFromTheDatabase() throws Exception {
		UpdatePollComments.hm.put("7", new ArrayList<Comment>(Arrays.asList(
				new Comment("1", "7", "ann", "First", new Date(1000), null),
				new Comment("2", "7", "bob", "Second", new Date(2000), "https://club.example"))));
		UpdatePollComments.hm.put("8", new ArrayList<Comment>(Arrays.asList(
				new Comment("3", "8", "cat", "Elsewhere", new Date(3000), null))));
		// Two polls are saved separately, so the read of poll 7 below must leave out the comment
		// of poll 8.
		UpdatePollComments.saveDatabase(context, "7");
		UpdatePollComments.saveDatabase(context, "8");
		waitForThreads();
		UpdatePollComments.hm.clear();
		
		// Only the two comments of poll 7 come back, Second (2000 ms) ahead of First (1000 ms).
		List<Comment> list = UpdatePollComments.getList(context, "7");
		assertEquals(2, list.size());
		assertEquals("Second", list.get(0).getMessage());
		assertEquals("https://club.example", list.get(0).getLink());
		assertEquals("7", list.get(0).getIdPoll());
		assertEquals("First", list.get(1).getMessage());
		assertEquals("Elsewhere", UpdatePollComments.getList(context, "8").get(0).getMessage());
	}
}
