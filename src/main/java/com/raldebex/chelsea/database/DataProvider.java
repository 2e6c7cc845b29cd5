/*
 * Exposes one SQLite database with three tables, rss, poll and pollcomment, whose names are the
 * first path segment of the URIs below. The static add methods turn model objects into
 * ContentValues keyed by column name, ready for insert. Date fields go in as epoch milliseconds
 * through time. Queries and deletes on a two-segment URI are limited to one poll's comments.
 */
package com.raldebex.chelsea.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.raldebex.chelsea.models.Comment;
import com.raldebex.chelsea.models.Poll;
import com.raldebex.chelsea.models.RssItem;

import java.util.Date;

/*
 * Local copy of the news, the polls and the poll comments
 * The first path segment names the table; URI_POLLCOMMENT + "/" + pollId limits query and delete to that poll
 */
public class DataProvider extends ContentProvider {
	private static final String AUTHORITY = "content://com.raldebex.chelsea.database.DataProvider/";
	
	public static final Uri URI_RSS = Uri.parse(AUTHORITY + "rss");
	public static final Uri URI_POLL = Uri.parse(AUTHORITY + "poll");
	public static final Uri URI_POLLCOMMENT = Uri.parse(AUTHORITY + "pollcomment");
	
	/**
	 * Column lists for query, named as in the CREATE TABLE statements; passing one as the
	 * projection fixes the cursor's column order.
	 */
	public static final String[] projection_rss = {"title", "description", "pubDate", "link", "site", "image"};
	public static final String[] projection_poll = {"id", "user", "title", "date", "lastComment", "iLikeNum", "iDislikeNum", "iDontcareNum", "nbComments"};
	public static final String[] projection_pollcomment = {"id", "idPoll", "user", "message", "date", "link"};
	
	private SQLiteOpenHelper helper;
	
	@Override
	public boolean onCreate() {
		// Dates are stored in epoch milliseconds
		helper = new SQLiteOpenHelper(getContext(), "bluesnews.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE rss (title TEXT, description TEXT, pubDate INTEGER, link TEXT, site TEXT, image TEXT)");
				db.execSQL("CREATE TABLE poll (id TEXT, user TEXT, title TEXT, date INTEGER, lastComment INTEGER, "
						+ "iLikeNum INTEGER, iDislikeNum INTEGER, iDontcareNum INTEGER, nbComments INTEGER)");
				db.execSQL("CREATE TABLE pollcomment (id TEXT, idPoll TEXT, user TEXT, message TEXT, date INTEGER, link TEXT)");
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A second path segment replaces the caller's selection. For pollcomment/7 the query runs
		// on table pollcomment with idPoll = '7', and selection and selectionArgs are ignored.
		if (uri.getPathSegments().size() > 1) {
			return helper.getReadableDatabase().query(uri.getPathSegments().get(0), projection, "idPoll = ?", new String[] {uri.getLastPathSegment()}, null, null, sortOrder);
		}
		// With one segment, that segment is the table name and the caller's selection applies.
		return helper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert gives the new row id, or -1 when the row could not be inserted,
		// and that number ends the returned URI.
		long id = helper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri.getPathSegments().size() > 1) {
			// Same rule as query: pollcomment/7 deletes every comment of poll 7 and returns how
			// many rows went.
			return helper.getWritableDatabase().delete(uri.getPathSegments().get(0), "idPoll = ?", new String[] {uri.getLastPathSegment()});
		}
		return helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	/**
	 * Keys follow the rss columns, and pubDate becomes milliseconds, so new Date(2000) is stored
	 * as 2000.
	 */
	public static ContentValues addRss(RssItem rss) {
		ContentValues values = new ContentValues();
		values.put("title", rss.getTitle());
		values.put("description", rss.getDescription());
		values.put("pubDate", time(rss.getPubDate()));
		values.put("link", rss.getLink());
		values.put("site", rss.getSite());
		values.put("image", rss.getImage());
		return values;
	}
	
	/**
	 * lastComment may be null, which time turns into a NULL column rather than a number.
	 */
	public static ContentValues addPoll(Poll poll) {
		ContentValues values = new ContentValues();
		values.put("id", poll.getId());
		values.put("user", poll.getUser());
		values.put("title", poll.getTitle());
		values.put("date", time(poll.getDate()));
		values.put("lastComment", time(poll.getLastComment()));
		values.put("iLikeNum", poll.getILikeNum());
		values.put("iDislikeNum", poll.getIDislikeNum());
		values.put("iDontcareNum", poll.getIDontcareNum());
		values.put("nbComments", poll.getNbComments());
		return values;
	}
	
	public static ContentValues addPollComment(Comment comment) {
		ContentValues values = new ContentValues();
		values.put("id", comment.getId());
		values.put("idPoll", comment.getIdPoll());
		values.put("user", comment.getUser());
		values.put("message", comment.getMessage());
		values.put("date", time(comment.getDate()));
		values.put("link", comment.getLink());
		return values;
	}
	
	/**
	 * Null stays null, so a missing date is stored as NULL; otherwise the value is Date.getTime,
	 * milliseconds since the epoch.
	 */
	private static Long time(Date date) {
		return date != null ? date.getTime() : null;
	}
}
