/*
 * Keeps each poll's comments in a static map keyed by poll id, which every caller shares. getList
 * fills that map from memory, then from the content provider, then from the server's XML feed.
 * Server fetches parse comment elements into Comment objects, sort them, store them in the map and
 * then call saveDatabase, which rewrites the poll's database rows from a copy on a background
 * thread. morePollComments appends a further page to the stored list. addPollComment and addAbuse
 * send one request with the session cookie and turn the first line of the reply into an error
 * message, "unknown" or an empty string.
 */
package com.raldebex.chelsea.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.chelsea.AccountsActivity;
import com.raldebex.chelsea.R;
import com.raldebex.chelsea.database.DataProvider;
import com.raldebex.chelsea.models.Comment;
import com.raldebex.chelsea.utils.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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

/**
 * All state is static and shared by every caller. saveDatabase writes a copy of the poll's list from a separate thread.
 */
public class UpdatePollComments {

	/**
	 * Time Before updating Poll
	 */
	public static int timeToUpdate = 1000;
	/**
	 *  The last time the poll comments was updated
	 */
	public static Date lastUpdate;
	
	/**
	 * The HashMap containing the Poll comments
	 */
	public static Map<String, List<Comment>> hm = new HashMap<String, List<Comment>>();
	
	/**
	 * Set to the poll id passed most recently to getList, getFromDatabase, synchronization or
	 * morePollComments.
	 */
	public static String currentPollId;
	
	/**
	 * Check if the poll comments list need to be synchronized
	 * @param current The current context
	 * @return true if the poll comments list need to be synchronized
	 */
	public static boolean needSynchronization(Context current) {
		// Returns true when no fetch has ever stored comments, or when more than timeToUpdate
		// milliseconds have passed since lastUpdate. For example, with lastUpdate at 5000 ms and
		// timeToUpdate 1000, a call at 6001 returns true and one at 6000 returns false. lastUpdate
		// is one value shared by all polls.
		Date date = new Date();
		if (lastUpdate == null || date.getTime() > (lastUpdate.getTime() + timeToUpdate)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Looks in memory first, then the database, then the server, stopping at the first source that
	 * leaves an entry in hm; the database counts only when it holds comments of the poll.
	 */
	public static List<Comment> getList(Context current, String pollId) throws Exception {		
		currentPollId = pollId;
		List<Comment> list = null;
		
		// Any existing entry is returned as it is, even an empty one, so an empty list left by an
		// earlier call is returned without going to the database or the server.
		if (hm.get(pollId) != null) {
			list = hm.get(pollId);
		} else {
			getFromDatabase(current, pollId);
			
			if (hm.get(pollId) != null && hm.get(pollId).size() > 0) {
				list = hm.get(pollId);
			} else {
				// Failures propagate as an Exception with a localized message. If the server
				// returns no comments, hm keeps the empty list from getFromDatabase, and that
				// empty list is returned.
				synchronization(current, pollId);
				
				if (hm.get(pollId) != null) {
					list = hm.get(pollId);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Get the Poll Comments from the Database
	 * @param current The current Context
	 * @throws Exception 
	 */
	public static void getFromDatabase(Context current, String pollId) throws Exception {
		Log.i("Blues News", "Get Poll Comments from DB");
		currentPollId = pollId;
		
		try {
        	// The poll id is appended to the provider URI so the query returns only that poll's
        	// rows, with the columns in projection_pollcomment.
        	Uri databaseEntry = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId);
		    Cursor cursor = current.getContentResolver().query(databaseEntry, DataProvider.projection_pollcomment,
		    		null, null, null);
		    
		    // The empty list is stored before any row is read, so a poll with no stored rows
		    // leaves an empty list in hm rather than no entry, and getList then asks the server.
		    hm.put(pollId, new ArrayList<Comment>());
		    
		    try {
		    	// Each text column is read by name and stays null when the stored value is null.
		    	while (cursor.moveToNext()) {
		    		String id = null;
		    		if (cursor.getString(cursor.getColumnIndex("id")) != null) {
		    			id = cursor.getString(cursor.getColumnIndex("id"));
		    		}
		    		
		    		String idPoll = null;
		    		if (cursor.getString(cursor.getColumnIndex("idPoll")) != null) {
		    			idPoll = cursor.getString(cursor.getColumnIndex("idPoll"));
		    		}
		    		
		    		String user = null;
		    		if (cursor.getString(cursor.getColumnIndex("user")) != null) {
		    			user = cursor.getString(cursor.getColumnIndex("user"));
		    		}
		    		
		    		String message = null;
		    		if (cursor.getString(cursor.getColumnIndex("message")) != null) {
		    			message = cursor.getString(cursor.getColumnIndex("message"));
		    		}
		    		
		    		// The date column holds milliseconds since the epoch and becomes a Date
		    		// directly.
		    		Long d = cursor.getLong(cursor.getColumnIndex("date"));
		    		Date date = new Date(d);
		    		
		    		String link = null;
		    		if (cursor.getString(cursor.getColumnIndex("link")) != null) {
		    			link = cursor.getString(cursor.getColumnIndex("link"));
		    		}
		    		
		    		Comment comment = new Comment(id, idPoll, user, message, date, link);
		    		
		    		hm.get(pollId).add(comment);
		    	}
		    	
		    	// Sorted by Comment's own natural ordering, the same order used after every server
		    	// fetch.
		    	Collections.sort(hm.get(pollId));
		    } catch (Exception e) {
		        e.printStackTrace();
		        Log.e("Blues News", "Failed to get the Poll comments in the database.");
		        // Any read error is rethrown with a localized message that callers can show. The
		        // comments added before the error stay in hm.
		        throw new Exception(current.getResources().getString(R.string.error_get_poll_comments_database));
		    } finally {
		        // The cursor is closed whether the loop finishes or throws.
		        cursor.close();
		    }
        } catch (InterruptedException e) {
        	e.printStackTrace();
	        Log.e("Blues News", "Failed to get the Poll comments in the database.");
	        throw new Exception(current.getResources().getString(R.string.error_get_poll_comments_database));
        }
	}
	
	/**
	 * Save the Poll Comments into the Database.
	 * @param current The current Context.
	 */
	public static void saveDatabase(final Context current, final String pollId) throws Exception {		
		// The write runs on its own thread, so saveDatabase returns at once and save errors are
		// only logged. The thread saves a copy of the list taken here, which later changes to hm
		// do not disturb.
		final List<Comment> list = new ArrayList<Comment>(hm.get(pollId));
		// Deletes every row of the poll, then inserts one row per comment in the copied list, so
		// the table ends up mirroring that list.
		Thread thread = new Thread(new Runnable() { public void run() {
			Log.i("Blues News", "Save Poll Comments in the DB");
			try {
				Uri databaseEntry = Uri.parse(DataProvider.URI_POLLCOMMENT + "/" + pollId);
	        	current.getContentResolver().delete(databaseEntry, null, null);
	        	
				for (Comment comment : list) {
					// DataProvider.addPollComment turns a Comment into the values for one inserted
					// row.
					current.getContentResolver().insert(DataProvider.URI_POLLCOMMENT, DataProvider.addPollComment(comment));
				}
		    } catch (Exception e) {
		        e.printStackTrace();
		        Log.e("Blues News", "Failed to save the Poll comment in the database.");
		    }
		} });
		thread.start();
	}
	
	/**
	 * Builds one Comment per comment element. Each one is tagged with the pollId argument, not
	 * with any poll id found in the XML.
	 */
	private static ArrayList<Comment> parseData(NodeList nList, String pollId) {
		ArrayList<Comment> listCommentsTemp = new ArrayList<Comment>();
		
		for (int i = 0; i < nList.getLength(); i++) {
			Element eElement = (Element) nList.item(i);
			
			// Only the first element of each tag name inside the comment is used.
			Element idE = (Element) eElement.getElementsByTagName("id").item(0);
			Element userE = (Element) eElement.getElementsByTagName("user").item(0);
			Element messageE = (Element) eElement.getElementsByTagName("message").item(0);
			Element dateE = (Element) eElement.getElementsByTagName("date").item(0);
			
			Element linkE = null;
			if (eElement.getElementsByTagName("link") != null) {
				linkE = (Element) eElement.getElementsByTagName("link").item(0);
			}
			
			// A comment whose id, user or message element is missing or has no text throws here.
			// The callers turn that into their sync error.
			String id = idE.getFirstChild().getNodeValue();
			
			String user = userE.getFirstChild().getNodeValue();
			// Text split across several child nodes is joined by appending each following
			// sibling's value to the first. For example, the children "Blue" and "s" give "Blues".
			if (userE.getChildNodes().getLength() > 1) {
				Node resultNode = userE.getFirstChild();
				resultNode = resultNode.getNextSibling();
				while (resultNode != null) {
					user = user + resultNode.getNodeValue();
					resultNode = resultNode.getNextSibling();
				}
			}
			
			String message = messageE.getFirstChild().getNodeValue();
			if (messageE.getChildNodes().getLength() > 1) {
				Node resultNode = messageE.getFirstChild();
				resultNode = resultNode.getNextSibling();
				while (resultNode != null) {
					message = message + resultNode.getNodeValue();
					resultNode = resultNode.getNextSibling();
				}
			}
			
			// The date is parsed with the Date(String) constructor, and only when the element has
			// non-empty text. Otherwise it stays null.
			Date date = null;
			if (dateE != null && dateE.getFirstChild() != null 
					&& dateE.getFirstChild().getNodeValue().equals("") == false) {
				date = new Date(dateE.getFirstChild().getNodeValue());
			}
			
			// The link is optional: a missing element or one with no text leaves it null. Text
			// split across nodes is joined as for user and message.
			String link = null;
			if (linkE != null && linkE.getFirstChild() != null) {
				link = linkE.getFirstChild().getNodeValue();
				if (linkE.getChildNodes().getLength() > 1) {
					Node resultNode = linkE.getFirstChild();
					resultNode = resultNode.getNextSibling();
					while (resultNode != null) {
						link = link + resultNode.getNodeValue();
						resultNode = resultNode.getNextSibling();
					}
				}
			}
		
			Comment comment = new Comment(id, pollId, user, message, date, link);
					
			listCommentsTemp.add(comment);
		}
		
		return listCommentsTemp;
	}

	/**
	 * Synchronization of the Poll Comments
	 */
	public static void synchronization(final Context current, final String pollId) throws Exception {
		Log.i("Blues News", "Synchronization of the Poll Comments");
		currentPollId = pollId;
		
		try {
			// The request carries the device language from Util.getLanguage and the poll id.
			URL url = new URL("https://api.example/secure/" +
					"getPollComments?api_version=2&club=chelsea&language=" + Util.getLanguage(current) + "&pollId=" + pollId);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			
			// Any status other than 200 raises the error below.
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				ArrayList<Comment> listCommentsTemp = new ArrayList<Comment>();
				
				InputStream is = conn.getInputStream(); 
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Do not expand entity references from the server response
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
		    	Document doc = db.parse(is);
		    	
		    	NodeList nList = doc.getDocumentElement().getElementsByTagName("comment");
		    	
		    	// With no comment elements the list stays empty, so hm, lastUpdate and the
		    	// database are all left unchanged.
		    	if (nList != null && nList.getLength() > 0) {
		    		listCommentsTemp = parseData(nList, pollId);
		    	}
		    	
		    	if (listCommentsTemp != null && listCommentsTemp.size() > 0) {
		    		// lastUpdate advances only when at least one comment arrived, which is what
		    		// needSynchronization measures against.
		    		lastUpdate = new Date();
		    		
		    		ArrayList<Comment> list = new ArrayList<Comment>();
					list.addAll(listCommentsTemp);
					Collections.sort(list);
		    		// Replaces the whole stored list for this poll with the fresh, sorted one.
		    		hm.put(pollId, list);
		    		
		    		// Must come after the put, because saveDatabase copies hm.get(pollId) at the
		    		// moment it is called.
		    		saveDatabase(current, pollId);
		    	}
			} else {
				Log.e("Blues News", "Failed to Synchronize the Poll comments");
				throw new Exception(current.getResources().getString(R.string.error_synchronize_poll_comments));
			}
		} catch (Exception e) {
			Log.e("Blues News", "Failed to Synchronize the Poll comments");
			throw new Exception(current.getResources().getString(R.string.error_synchronize_poll_comments));
		}
	}
	
	/**
	 * Get more Poll comments
	 * @param current The current Context.
	 * @throws Exception 
	 */
	public static void morePollComments(final Context current, final String pollId, final int min) throws Exception {
		Log.i("Blues News", "More Poll Comments");
		currentPollId = pollId;
		
		try {
			URL url = new URL("https://api.example/secure/" +
					"getPollComments?api_version=2&club=chelsea&language=" + Util.getLanguage(current) + "&pollId=" + pollId + "&min=" + min);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				ArrayList<Comment> listCommentsTemp = new ArrayList<Comment>();
				
				InputStream is = conn.getInputStream(); 
				
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Do not expand entity references from the server response
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
		    	Document doc = db.parse(is);
		    	
		    	NodeList nList = doc.getDocumentElement().getElementsByTagName("comment");
		    	
		    	if (nList != null && nList.getLength() > 0) {
		    		listCommentsTemp = parseData(nList, pollId);
		    	}
		    	
		    	if (listCommentsTemp != null && listCommentsTemp.size() > 0) {
		    		lastUpdate = new Date();
		    		
		    		List<Comment> list;
		    		// Appends to the stored list in place when it has comments, otherwise to a new
		    		// list. Nothing here drops a comment whose id is already in the list.
		    		if (hm.get(pollId) == null || hm.get(pollId).isEmpty()) {
		    			list = new ArrayList<Comment>();
		    		} else {
		    			list = hm.get(pollId);
		    		}
		    		
		    		list.addAll(listCommentsTemp);
		    		// After appending, the whole list is re-sorted, so new comments take their
		    		// natural-order position rather than staying at the end.
		    		Collections.sort(list);
		    		hm.put(pollId, list);
		    		
		    		saveDatabase(current, pollId);
		    	}
			} else {
				Log.e("Blues News", "Failed to add more poll comments");
				throw new Exception(current.getResources().getString(R.string.error_add_more_poll_comments));
			}
		} catch (Exception e) {
			Log.e("Blues News", "Failed to add more poll comments");
			throw new Exception(current.getResources().getString(R.string.error_add_more_poll_comments));
		}
	}
	
	/**
	 * Add a Poll Comment to the Server
	 * @param current The current context
	 * @return an empty string if the comment was added, otherwise an error message or "unknown"
	 */
	public static String addPollComment(Context current, String pollId, String message, String link, String device) {
		try {
        	DefaultHttpClient httpClient = new DefaultHttpClient();
        	
        	// Null arguments are sent as empty strings, so the request always carries all six
        	// parameters.
        	ArrayList<NameValuePair> parametres = new ArrayList<NameValuePair>();
        	if (pollId != null) {
        		parametres.add(new BasicNameValuePair("pollId", pollId));
        	} else {
        		parametres.add(new BasicNameValuePair("pollId", ""));
        	}
        	if (message != null) {
        		parametres.add(new BasicNameValuePair("message", message));
        	} else {
        		parametres.add(new BasicNameValuePair("message", ""));
        	}
			if (link != null) {
				parametres.add(new BasicNameValuePair("link", link));
			} else {
				parametres.add(new BasicNameValuePair("link", ""));
			}
			if (device != null) {
				parametres.add(new BasicNameValuePair("device", device));
			} else {
				parametres.add(new BasicNameValuePair("device", ""));
			}
        	parametres.add(new BasicNameValuePair("club", "chelsea"));
        	parametres.add(new BasicNameValuePair("language", Util.getLanguage(current)));
        	
        	// The parameters are URL-encoded as UTF-8 into the query string of a GET request.
        	String addCommentUrl = "https://api.example/secure/addPollComment?" + URLEncodedUtils.format(parametres, "UTF-8");
        	        	
        	HttpGet httpGet = new HttpGet(addCommentUrl);
        	// The stored session cookie identifies the user to the server.
        	httpGet.setHeader("Cookie", Util.getCookie(current));
			HttpResponse response = httpClient.execute(httpGet);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			if (reader != null) {
				// Only the first line of the reply is checked, in the order "banish", login
				// failure, "failed".
				String res = reader.readLine();
				httpClient.getConnectionManager().shutdown();
				if (res.contains("banish")) {
					return current.getResources().getString(R.string.error_banish);
				} else if (res.contains("user unknown") || res.contains("not logged in")) {
					// "user unknown" or "not logged in" opens AccountsActivity and returns the
					// marker "unknown" instead of a message.
					Intent myIntent = new Intent(current, AccountsActivity.class);
	        		current.startActivity(myIntent);
					return "unknown";
				} else if (res.contains("failed")) {
					return current.getResources().getString(R.string.error_save);
				}
			}
			// Any first line without those words counts as success and gives the empty string.
			return "";
        } catch (Exception e) {
        	e.printStackTrace();
        	// Network, parsing or other errors all give the generic error_save message.
        	return current.getResources().getString(R.string.error_save);
        }
	}
	
	/**
	 * Report a Poll Comment as abusive to the Server
	 * @param current The current context
	 * @param pollCommentId The id of the reported Poll comment
	 * @return an empty string if the report was added, otherwise an error message or "unknown"
	 */
	public static String addAbuse(Context current, String pollCommentId) {
		try {
        	DefaultHttpClient httpClient = new DefaultHttpClient();
        	
        	// Sends the comment id with the club and language, and treats the reply exactly as
        	// addPollComment does.
        	ArrayList<NameValuePair> parametres = new ArrayList<NameValuePair>();
        	if (pollCommentId != null) {
        		parametres.add(new BasicNameValuePair("pollCommentId", pollCommentId));
        	} else {
        		parametres.add(new BasicNameValuePair("pollCommentId", ""));
        	}
        	parametres.add(new BasicNameValuePair("club", "chelsea"));
        	parametres.add(new BasicNameValuePair("language", Util.getLanguage(current)));
        	
        	String addCommentUrl = "https://api.example/secure/addAbusePollComment?" + URLEncodedUtils.format(parametres, "UTF-8");
        	        	
        	HttpGet httpGet = new HttpGet(addCommentUrl);
        	httpGet.setHeader("Cookie", Util.getCookie(current));
			HttpResponse response = httpClient.execute(httpGet);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			if (reader != null) {
				String res = reader.readLine();
				httpClient.getConnectionManager().shutdown();
				// "banish" is checked first, then the login failures, then "failed", with the same
				// return values as addPollComment.
				if (res.contains("banish")) {
					return current.getResources().getString(R.string.error_banish);
				} else if (res.contains("user unknown") || res.contains("not logged in")) {
					Intent myIntent = new Intent(current, AccountsActivity.class);
	        		current.startActivity(myIntent);
					return "unknown";
				} else if (res.contains("failed")) {
					return current.getResources().getString(R.string.error_save);
				}
			}
			return "";
        } catch (Exception e) {
        	e.printStackTrace();
        	// Any exception gives the error_save message, the same as when the reply contains
        	// "failed".
        	return current.getResources().getString(R.string.error_save);
        }
	}
}
