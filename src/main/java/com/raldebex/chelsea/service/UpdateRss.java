package com.raldebex.chelsea.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.chelsea.R;
import com.raldebex.chelsea.database.DataProvider;
import com.raldebex.chelsea.models.RssItem;
import com.raldebex.chelsea.models.Source;
import com.raldebex.chelsea.parsers.NewsParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UpdateRss {
	public static List<Source> listRssSource;
	private static List<RssItem> listRssItems;
	
	public static RssItem currentArticle;
	
	public static Date lastUpdate;
	/**
	 * In milliseconds: 15 * 60 * 1000 = 900000 ms, fifteen minutes.
	 */
	private static int timeToUpdate = 15 * 60 * 1000;
	public static Boolean fromWidget = false;
	public static Integer currentPosition = 0;
	
	/**
	 * After this, needSynchronization returns true and getList reloads from the database.
	 */
	public static void init() {
		listRssItems = null;
		listRssSource = null;
		lastUpdate = null;
	}
	
	/*
	 * Set a new rss list
	 */
	public static void setRssList(List<RssItem> l) {
		listRssItems = l;
	}
	
	/*
	 * Add new articles to the current list
	 */
	public static void addToRssList(List<RssItem> listTemp) {
		// Requires a loaded list. The whole list is re-sorted after the append.
		listRssItems.addAll(listTemp);
		Collections.sort(listRssItems);
	}
	
	public static List<RssItem> getRssList() {
		return listRssItems;
	}
	
	/*
	 * To test if it's necessary to synchronize the database
	 * Return true if there was no update yet or the last update is older than timeToUpdate
	 */
	public static boolean needSynchronization(Context context) {
		Date today = new Date();
		if (lastUpdate != null && today.getTime() <= lastUpdate.getTime() + timeToUpdate) {
			return false;
		}
		
		return true;
	}
	
	/*
	 * Return the list of the articles
	 * Check if the list is not null, if not load it from the database
	 */
	public static List<RssItem> getList(Context context) throws Exception {
		// Unlike the polls, there is no network fallback. An empty table yields an empty list, not
		// null.
		List<RssItem> listTemp = null;
		if (listRssItems != null) {
			listTemp = listRssItems;
		} else {
			getFromDatabase(context);
			
			if (listRssItems != null) {
				listTemp = listRssItems;
			}
		}
		return listTemp;
	}
	
	/*
	 * Load the articles from the database
	 * Store the list
	 */
	public static void getFromDatabase(Context context) throws Exception {
		Log.i("Blues News", "Get Rss from DB");
		try {
			Cursor cursor = context.getContentResolver().query(DataProvider.URI_RSS, DataProvider.projection_rss, null, null, null); 
			listRssItems = new ArrayList<RssItem>();
			try {
				while (cursor.moveToNext()) {
					// Values are taken as stored, with no null checks.
					String title = cursor.getString(cursor.getColumnIndex("title"));
					String description = cursor.getString(cursor.getColumnIndex("description"));
					String link = cursor.getString(cursor.getColumnIndex("link"));
					String site = cursor.getString(cursor.getColumnIndex("site"));
					Long date = cursor.getLong(cursor.getColumnIndex("pubDate"));
					String image = cursor.getString(cursor.getColumnIndex("image"));
					Date pubDate = new Date(date);
					
					RssItem rssitem = new RssItem(title, description, pubDate,link, site, image); 
					listRssItems.add(rssitem);
				}
				Collections.sort(listRssItems);
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.e("Blues News", "Failed to get the Rss in the database.");
				throw new Exception(context.getResources().getString(R.string.error_get_rss_database));
			}
			finally {
				cursor.close();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("Blues News", "Failed to get the Rss in the database.");
			// The exception carries a localized message for display.
			throw new Exception(context.getResources().getString(R.string.error_add_more_poll_comments));
		}
	}
	
	/*
	 * Select new articles from the web
	 * Check the list of source active
	 * Store the update date and save locally the articles
	 */
	public static void synchronization(Context context) throws Exception {
		List<RssItem> listRssItemsTemp = null;
		
		try
		{
			// Only encoding and I/O errors are wrapped; any other exception reaches the caller
			// unchanged.
			listRssItemsTemp = NewsParser.getArticles(context, 1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("Blues News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Blues News", "Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		}
		
		// A null or empty fetch leaves the current list, the sources and lastUpdate unchanged.
		if (listRssItemsTemp != null && listRssItemsTemp.size() > 0) {
			lastUpdate = new Date();
			
			listRssItems = getActive(context, listRssItemsTemp);
			
			// Built from all fetched items, so disabled sites still appear as sources, while
			// listRssItems and the database keep only active ones.
			listRssSource = checkListSource(listRssItemsTemp);
			
			saveDatabase(context);
		}
	}
	
	/*
	 * Add the articles of the given page to the current list
	 */
	public static void getMore(Context context, int page) throws Exception {
		List<RssItem> listRssItemsTemp = null;
		
		try
		{
			listRssItemsTemp = NewsParser.getArticles(context, page);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("Blues News", "Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Blues News", "Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(R.string.error_synchronize_rss));
		}
		
		// Appended as fetched, without the active-source filter or a sort. listRssItems must
		// already be loaded.
		if (listRssItemsTemp != null && listRssItemsTemp.size() > 0) {
			listRssItems.addAll(listRssItemsTemp);
		}
	}
	
	/*
	 * Store the sources to a list
	 */
	private static List<Source> checkListSource(List<RssItem> listRssItemsTemp) {
		// Keeps the first occurrence of each site, in order. Example: sites a, b, a give sources
		// a, b.
		List<Source> listRssSourceTemp = new ArrayList<Source>();
		for (RssItem item : listRssItemsTemp) {
			boolean test = true;
			for (Source source : listRssSourceTemp) {
				if (item.getSite().equals(source.getSite())) {
					test = false;
					break;
				}
			}
			
			// Add the source if not already stored
			if (test) {
				listRssSourceTemp.add(new Source(item.getSite(), ""));
			}
		}
		return listRssSourceTemp;
	}
	
	/*
	 * Return the articles of the active sources
	 */
	private static List<RssItem> getActive(Context context, List<RssItem> listRssItemsTemp) {
		List<RssItem> listRssItemActive = new ArrayList<RssItem>();
		SharedPreferences settings = context.getSharedPreferences("BluesNewsPrefsFile", Context.MODE_PRIVATE);
		
		for (RssItem item : listRssItemsTemp) {
			// A site with no stored preference defaults to "1" and is shown. Any other stored
			// value hides it.
			String strEnabled = settings.getString(item.getSite(), "1");
			if (strEnabled.equals("1")) {
				listRssItemActive.add(item);
			}
		}
		
		return listRssItemActive;
	}
	
	/*
	 * Store in the database into a new thread
	 */
	public static void saveDatabase(final Context context) throws Exception {
		// Same as the poll save: delete then insert on a background thread, with errors only
		// logged, of a copy of the list taken here.
		final List<RssItem> list = new ArrayList<RssItem>(listRssItems);
		final Thread saveNewsDB = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("Blues News", "Save Rss in the DB");
				
				try {
					context.getContentResolver().delete(DataProvider.URI_RSS, null, null);
					for (RssItem rss : list) {
						context.getContentResolver().insert(DataProvider.URI_RSS, DataProvider.addRss(rss));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Blues News", "Failed to save the Rss in the database.");
				}
			}
		});
		
		saveNewsDB.start();
	}

}
