/*
 * Keeps a shared in-memory list of polls in the static field listPoll and fills it from the local
 * content provider or from an HTTPS endpoint that returns XML. getList tries memory first, then
 * the database, then the server. synchronization replaces the list, sorts it, stamps lastUpdate
 * and starts a background save back to the database. morePolls appends another batch from the
 * server. addPoll, addVote and addAbuse send one GET request each with the session cookie and turn
 * the first response line into a return string.
 */
package com.raldebex.chelsea.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.chelsea.AccountsActivity;
import com.raldebex.chelsea.R;
import com.raldebex.chelsea.database.DataProvider;
import com.raldebex.chelsea.models.Poll;
import com.raldebex.chelsea.utils.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdatePolls {
	
	/**
	 * Starts as null, so the first getList call goes to the database. getFromDatabase and
	 * synchronization give it a new list, while morePolls appends to the current one.
	 */
	public static List<Poll> listPoll;
	/**
	 * Set only by a synchronization that returns at least one poll. A database load leaves it
	 * untouched, so needSynchronization still returns true afterwards.
	 */
	public static Date lastUpdate;
	/**
	 * Interval in milliseconds (10 s) used by needSynchronization.
	 */
	public static int timeToUpdate = 10 * 1000;
	
	/*
	 * To test if it's necessary to synchronize the database
	 * Return true if there was no update yet or the last update is older than timeToUpdate
	 */
	public static boolean needSynchronization(Context context) {
		Date today = new Date();
		// Example: with lastUpdate at 1,000,000 ms, a time of 1,010,000 gives false because of the
		// equality, and 1,010,001 gives true.
		if (lastUpdate != null && today.getTime() <= lastUpdate.getTime() + timeToUpdate) {
			return false;
		}
		return true;
	}
	
	/*
	 * Return the list of the polls
	 * Check if the list is not null then check the database and if not synchronize the lists (database and lastupdate)
	 */
	public static List<Poll> getList(Context context) throws Exception {
		// A list already in memory is returned as is, even when empty. Only an empty database
		// triggers a server sync. If the server also has nothing, the empty list created by
		// getFromDatabase is returned.
		List<Poll> listTemp = null;
		if (listPoll != null) {
			listTemp = listPoll;
		} else {
			getFromDatabase(context);
			if (listPoll != null && listPoll.size() > 0) {
				listTemp = listPoll;
			} else {
				synchronization(context);
				if (listPoll != null) {
					listTemp = listPoll;
				}
			}
		}
		return listTemp;
	}
	
	/*
	 * Load the polls from the database
	 * Store the list
	 */
	public static void getFromDatabase(Context context) throws Exception {
		Log.i("Blues News", "Get Poll from DB");
		
		try {
			Cursor cursor = context.getContentResolver().query(DataProvider.URI_POLL, DataProvider.projection_poll, null, null, null); 
			
			// Init the list
			listPoll = new ArrayList<Poll>();
			
			try {
				while (cursor.moveToNext()) {
					// Get poll from database
					String id = null;
					// Each value is only copied when getString is non-null, so a NULL column stays
					// null.
					if (cursor.getString(cursor.getColumnIndex("id")) != null) {
						id = cursor.getString(cursor.getColumnIndex("id"));
					}
	
					String user = null;
					if (cursor.getString(cursor.getColumnIndex("user")) != null) {
						user = cursor.getString(cursor.getColumnIndex("user"));
					}
					
					String title = null;
					if (cursor.getString(cursor.getColumnIndex("title")) != null) {
						title = cursor.getString(cursor.getColumnIndex("title"));
					}
					
					// The stored long is taken as milliseconds since the epoch, the same form Date
					// uses.
					Long longDate = cursor.getLong(cursor.getColumnIndex("date"));
					Date date = new Date(longDate);
					
					Long longLastComment = cursor.getLong(cursor.getColumnIndex("lastComment"));
					Date lastComment = new Date(longLastComment);
					
					Integer iLikeNum = null;
					// getString is checked first so that a NULL count stays null instead of being
					// read as an int.
					if (cursor.getString(cursor.getColumnIndex("iLikeNum")) != null) {
						iLikeNum = cursor.getInt(cursor.getColumnIndex("iLikeNum"));
					}
					
					Integer iDislikeNum = null;
					if (cursor.getString(cursor.getColumnIndex("iDislikeNum")) != null) {
						iDislikeNum = cursor.getInt(cursor.getColumnIndex("iDislikeNum"));
					}
					
					Integer iDontcareNum = null;
					if (cursor.getString(cursor.getColumnIndex("iDontcareNum")) != null) {
						iDontcareNum = cursor.getInt(cursor.getColumnIndex("iDontcareNum"));
					}
					
					Integer nbComments = null;
					if (cursor.getString(cursor.getColumnIndex("nbComments")) != null) {
						nbComments = cursor.getInt(cursor.getColumnIndex("nbComments"));
					}
					
					Poll poll = new Poll(id, user, title, date, lastComment, iLikeNum, iDislikeNum, iDontcareNum, nbComments);
					
					listPoll.add(poll);
				}
				// Uses Poll's natural ordering, the same sort synchronization applies, so both
				// sources give the same order.
				Collections.sort(listPoll);
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.e("Blues News", "Failed to get the Poll in the database.");
				// The localized message becomes the only text the caller sees. The cause is only
				// printed, not attached.
				throw new Exception(context.getResources().getString(R.string.error_get_polls_database));
			}
			finally {
				cursor.close();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("Blues News", "Failed to get the Poll in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_polls_database));
		}
	}
	
	/*
	 * Store the list in the database into a new thread
	 */
	public static void saveDatabase(final Context context) throws Exception {
		// Runs on its own thread and returns at once, so the caller never sees a save failure;
		// errors are only logged. The thread saves a copy of listPoll taken here, which later
		// changes to listPoll do not disturb.
		final List<Poll> list = new ArrayList<Poll>(listPoll);
		final Thread savePollsDB = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("Blues News", "Save Poll in the DB");
				
				try {
					// All rows are deleted before the inserts. Readers in between see an empty
					// table, and a failed insert leaves only the rows inserted before it.
					context.getContentResolver().delete(DataProvider.URI_POLL, null, null);
					for (Poll poll : list) {
						context.getContentResolver().insert(DataProvider.URI_POLL, DataProvider.addPoll(poll));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Blues News", "Failed to save the Poll in the database.");
				}
			}
		});
		
		savePollsDB.start();
	}
	
	/*
	 * Transform xml data in Poll object and return the list
	 */
	private static ArrayList<Poll> parseData(NodeList nodes) {
		// Each node must be an Element with id, user, title and the four count children. If one of
		// these is missing or a count is not numeric, an exception propagates into the caller's
		// catch. Only date and lastComment are optional.
		ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			
			Element e_id = (Element) e.getElementsByTagName("id").item(0);
			Element e_user = (Element) e.getElementsByTagName("user").item(0);
			Element e_title = (Element) e.getElementsByTagName("title").item(0);
			Element e_date = (Element) e.getElementsByTagName("date").item(0);
			Element e_lastComment = (Element) e.getElementsByTagName("lastComment").item(0);
			Element e_iLikeNum = (Element) e.getElementsByTagName("iLikeNum").item(0);
			Element e_iDislikeNum = (Element) e.getElementsByTagName("iDislikeNum").item(0);
			Element e_iDontcareNum = (Element) e.getElementsByTagName("iDontcareNum").item(0);
			Element e_nbComments = (Element) e.getElementsByTagName("nbComments").item(0);
			
			String id = e_id.getFirstChild().getNodeValue();
			
			// Check if the cdata have multiple data and bad char
			String user = e_user.getFirstChild().getNodeValue();
			// A parser may split element text into several child nodes, for example around CDATA
			// sections or entities. All the siblings are joined, so the children "Blue" and "
			// News" give "Blue News".
			if (e_user.getChildNodes().getLength() > 1) {
				Node tempNode = e_user.getFirstChild();
				tempNode = tempNode.getNextSibling();
				while (tempNode != null) {
					user += tempNode.getNodeValue();
					tempNode = tempNode.getNextSibling();
				}
			}
			
			// Check if the cdata have multiple data and bad char
			String title = e_title.getFirstChild().getNodeValue();
			if (e_title.getChildNodes().getLength() > 1) {
				Node tempNode = e_title.getFirstChild();
				tempNode = tempNode.getNextSibling();
				while (tempNode != null) {
					title += tempNode.getNodeValue();
					tempNode = tempNode.getNextSibling();
				}
			}
			
			Date date = null;
			if (e_date != null 
					&& e_date.getFirstChild() != null 
					&& !e_date.getFirstChild().getNodeValue().equals("")) {
				// Date(String) parses the text with Date.parse, and unparseable text throws
				// IllegalArgumentException. An absent or empty element leaves the date null.
				date = new Date(e_date.getFirstChild().getNodeValue());
			}
			
			Date lastComment = null;
			if (e_lastComment != null 
					&& e_lastComment.getFirstChild() != null 
					&& !e_lastComment.getFirstChild().getNodeValue().equals("")) {
				lastComment = new Date(e_lastComment.getFirstChild().getNodeValue());
			}
			
			// Integer.valueOf is unboxed to int, and non-numeric text throws
			// NumberFormatException.
			int iLikeNum = Integer.valueOf(e_iLikeNum.getFirstChild().getNodeValue());
			int iDislikeNum = Integer.valueOf(e_iDislikeNum.getFirstChild().getNodeValue());
			int iDontcareNum = Integer.valueOf(e_iDontcareNum.getFirstChild().getNodeValue());
			int nbComments = Integer.valueOf(e_nbComments.getFirstChild().getNodeValue());
			
			// Create poll object and add to the list
			Poll poll = new Poll(id, user, title, date, lastComment, iLikeNum, iDislikeNum, iDontcareNum, nbComments);
			listPollsTemp.add(poll);
		}
		return listPollsTemp;
	}
	
	/*
	 * Get the polls from the server in xml format
	 * Transform the xml data
	 * If they are not null and sufficient then store them locally
	 * Set the new lastupdate to today
	 */
	public static void synchronization(Context context) throws Exception {
		Log.i("Blues News", "Synchronization of the Polls");
		
		try {
			// Config the https request
			URL url = new URL("https://app.example/secure/getPolls?api_version=2&club=chelsea&language="+Util.getLanguage(context));
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
	        
	        // getResponseCode sends the request. Any status other than 200 is treated as a
	        // failure.
	        if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();
				
				// Get data
				InputStream is = conn.getInputStream();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Refuse DTDs where the parser supports it
				try {
					// The feature must be set before newDocumentBuilder is called, because a
					// builder takes the factory's settings when it is created.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				
				// Transform the data
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document document = db.parse(is);
				// Matches every descendant element named poll at any depth, not just the direct
				// children of the root.
				NodeList nodes = document.getDocumentElement().getElementsByTagName("poll");
				
				// If some data
				if (nodes.getLength() > 0) {
					listPollsTemp = parseData(nodes);
				}
				
				// An empty response leaves listPoll and lastUpdate unchanged, so
				// needSynchronization keeps returning true.
				if (listPollsTemp != null && listPollsTemp.size() > 0) {
					// Store the list and set the last update
					lastUpdate = new Date();
					// The earlier contents, including any batches added by morePolls, are dropped.
					listPoll = new ArrayList<Poll>();
					listPoll.addAll(listPollsTemp);
					
					Collections.sort(listPoll);
					
					// The save runs asynchronously, so this method returns before the database is
					// written. lastUpdate is already set whether or not the save succeeds.
					saveDatabase(context);
				}
	        }
	        else {
	        	Log.e("Blues News", "Failed to Synchronize the Polls");
	        	// Thrown inside the try, so the catch below logs it again and rethrows the same
	        	// message.
	        	throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));
	        }
		} catch (Exception e) {
			Log.e("Blues News", "Failed to Synchronize the Polls");
			e.printStackTrace();
			// Every failure, including parse and network errors, reaches the caller as this one
			// localized message.
			throw new Exception(context.getResources().getString(R.string.error_synchronize_polls));
		}
	}
	
	/*
	 * Add more polls to the current list from the server
	 */
	public static void morePolls(Context context, int min) throws Exception {
		Log.i("Blues News", "MorePolls");
		
		try {
			// Config the https request
			URL url = new URL("https://app.example/secure/getPolls?api_version=2&club=chelsea&language="+Util.getLanguage(context) + "&min="+min);
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
	        
	        if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				ArrayList<Poll> listPollsTemp = new ArrayList<Poll>();
				
				// Get data
				InputStream is = conn.getInputStream();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Refuse DTDs where the parser supports it
				try {
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException ignored) {
				}
				
				// Transform the data
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document document = db.parse(is);
				NodeList nodes = document.getDocumentElement().getElementsByTagName("poll");
				
				// If some data
				if (nodes.getLength() > 0) {
					listPollsTemp = parseData(nodes);
				}
				
				if (listPollsTemp != null && listPollsTemp.size() > 0) {
					// Add poll to the current poll list
					Collections.sort(listPollsTemp);
					// listPoll must already be loaded. If it is null, the NullPointerException
					// becomes the add-more-polls error below.
					listPoll.addAll(listPollsTemp);
				}
	        }
	        else {
	        	Log.e("Blues News", "Failed to add more Polls");
	        	throw new Exception(context.getResources().getString(R.string.error_add_more_polls));
	        }
		} catch (Exception e) {
			Log.e("Blues News", "Failed to add more Polls");
			// Unlike synchronization, this catch does not print the stack trace.
			throw new Exception(context.getResources().getString(R.string.error_add_more_polls));
		}
	}
	
	/*
	 * Add a poll to the server
	 */
	public static String addPoll(Context context, String title, String device) {
		// Null arguments are sent as empty values. The return is "" on success or on an
		// unrecognized reply, "unknown" after opening the account screen, or a localized error
		// message.
		try
		{
			DefaultHttpClient client = new DefaultHttpClient();
			
			// Create the parameters
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			if (title != null) {
				qparams.add(new BasicNameValuePair("title", title));
			} else {
				qparams.add(new BasicNameValuePair("title", ""));
			}
			if (device != null) {
				qparams.add(new BasicNameValuePair("device", device));
			} else {
				qparams.add(new BasicNameValuePair("device", ""));
			}
			qparams.add(new BasicNameValuePair("club", "chelsea"));
			qparams.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			
			// Create the url
			String addUrl = "https://app.example/secure/addPoll?" + URLEncodedUtils.format(qparams, "UTF-8");
			
			HttpGet httpGet = new HttpGet(addUrl);
			// The session cookie from Util.getCookie is what links the request to the logged-in
			// user.
			httpGet.setHeader("Cookie", Util.getCookie(context)); 
			HttpResponse response = client.execute(httpGet);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			if (in != null) {
				// Only the first line of the reply is read. An empty body makes readLine return
				// null, and the contains call then throws, which the catch turns into the save
				// error.
				String res = in.readLine();
				client.getConnectionManager().shutdown();
				// The order of the checks matters: a line containing both "banish" and "failed"
				// yields the banish message.
				if (res.contains("banish")) {
					return context.getResources().getString(R.string.error_banish);
				} else if (res.contains("user unknown") || res.contains("not logged in")) {
					// When the server does not recognize the session, the account screen is
					// started, and the caller gets the plain marker "unknown" instead of a
					// message.
					Intent i = new Intent(context, AccountsActivity.class);
					context.startActivity(i); 
					return "unknown";
				} else if (res.contains("failed")) {
					return context.getResources().getString(R.string.error_save);
				}
			}
			return "";
		}
		catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
	}
	
	/*
	 * Add a vote for a poll to the server
	 */
	public static String addVote(Context context, String pollId, Integer score) {
		// Same request and reply handling as addPoll. score is sent as its decimal string, or as
		// an empty value when null.
		try
		{
			DefaultHttpClient client = new DefaultHttpClient();
			
			// Create the parameters
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			if (pollId != null) {
				qparams.add(new BasicNameValuePair("pollId", pollId));
			} else {
				qparams.add(new BasicNameValuePair("pollId", ""));
			}
			if (score != null) {
				qparams.add(new BasicNameValuePair("score", score.toString()));
			} else {
				qparams.add(new BasicNameValuePair("score", ""));
			}
			qparams.add(new BasicNameValuePair("club", "chelsea"));
			qparams.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			
			// Create the url
			String addUrl = "https://app.example/secure/addVote?" + URLEncodedUtils.format(qparams, "UTF-8");
			
			HttpGet httpGet = new HttpGet(addUrl);
			httpGet.setHeader("Cookie", Util.getCookie(context)); 
			HttpResponse response = client.execute(httpGet);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			if (in != null) {
				String res = in.readLine();
				client.getConnectionManager().shutdown();
				// Same check order as in addPoll: banish first, then the login states, then
				// failed.
				if (res.contains("banish")) {
					return context.getResources().getString(R.string.error_banish);
				} else if (res.contains("user unknown") || res.contains("not logged in")) {
					Intent i = new Intent(context, AccountsActivity.class);
					context.startActivity(i); 
					return "unknown";
				} else if (res.contains("failed")) {
					return context.getResources().getString(R.string.error_save);
				}
			}
			return "";
		}
		catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
	}
	
	/*
	 * Add an abuse for a poll to the server
	 */
	public static String addAbuse(Context context, String pollId) {
		// Same protocol as addVote, with only the poll id plus the club and language values.
		try
		{
			DefaultHttpClient client = new DefaultHttpClient();
			
			// Create the parameters
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			if (pollId != null) {
				qparams.add(new BasicNameValuePair("pollId", pollId));
			} else {
				qparams.add(new BasicNameValuePair("pollId", ""));
			}
			qparams.add(new BasicNameValuePair("club", "chelsea"));
			qparams.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			
			// Create the url
			String addUrl = "https://app.example/secure/addAbusePoll?" + URLEncodedUtils.format(qparams, "UTF-8");
			
			HttpGet httpGet = new HttpGet(addUrl);
			httpGet.setHeader("Cookie", Util.getCookie(context)); 
			HttpResponse response = client.execute(httpGet);
			
			BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			if (in != null) {
				String res = in.readLine();
				client.getConnectionManager().shutdown();
				// An empty reply body fails the same way as in addPoll and returns the save error.
				if (res.contains("banish")) {
					return context.getResources().getString(R.string.error_banish);
				} else if (res.contains("user unknown") || res.contains("not logged in")) {
					Intent i = new Intent(context, AccountsActivity.class);
					context.startActivity(i); 
					return "unknown";
				} else if (res.contains("failed")) {
					return context.getResources().getString(R.string.error_save);
				}
			}
			return "";
		}
		catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}
	}
}
