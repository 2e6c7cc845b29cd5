/*
 * Checks UpdateRss against the sample news: synchronization with one source preference set, and
 * getMore adding a second page.
 */
package com.raldebex.chelsea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.raldebex.chelsea.models.RssItem;
import com.raldebex.chelsea.service.UpdateRss;

import java.util.List;

import org.junit.Test;

/*
 * Bringing the news up to date and more news: the sample in stubs/news.xml, five a page
 */
public class NewsTest extends AppTest {
	
	@Test
	public void synchronizationKeepsTheActiveSourcesAndListsThemAll() throws Exception {
		// Sets the fans.example preference to "0" before synchronizing. Both sources are still
		// listed afterwards, while only three items are saved.
		context.getSharedPreferences("BluesNewsPrefsFile", 0).edit().putString("fans.example", "0").commit();
		
		UpdateRss.synchronization(context);
		waitForThreads();
		
		// needSynchronization turns false right after a synchronization.
		assertFalse(UpdateRss.needSynchronization(context));
		assertEquals("club.example", UpdateRss.listRssSource.get(0).getSite());
		assertEquals("fans.example", UpdateRss.listRssSource.get(1).getSite());
		assertEquals(2, UpdateRss.listRssSource.size());
		// Clears memory so the three titles below come from the database.
		UpdateRss.init();
		List<RssItem> saved = UpdateRss.getList(context);
		assertEquals(3, saved.size());
		assertEquals("Blues win the derby at home", saved.get(0).getTitle());
		assertEquals("Injury update before the weekend", saved.get(1).getTitle());
		assertEquals("Academy side reaches the cup final", saved.get(2).getTitle());
	}
	
	@Test
	public void getMoreAppendsTheNextPage() throws Exception {
		UpdateRss.synchronization(context);
		UpdateRss.getMore(context, 2);
		
		List<RssItem> list = UpdateRss.getRssList();
		// Page 1 gives 5 items and page 2 the remaining 2, for 7 in all, appended in order.
		assertEquals(7, list.size());
		assertEquals("Away tickets on sale", list.get(4).getTitle());
		assertEquals("Manager praises the defence", list.get(5).getTitle());
		assertEquals("https://fans.example/womens-league", list.get(6).getLink());
	}
}
