/*
 * Holds one poll comment as read from the server or the database, with getters only.
 */
package com.raldebex.chelsea.models;

import java.util.Date;

/*
 * A comment on a poll, ordered newest first
 */
public class Comment implements Comparable<Comment> {
	private String id;
	private String idPoll;
	private String user;
	private String message;
	private Date date;
	private String link;
	
	public Comment(String id, String idPoll, String user, String message, Date date, String link) {
		this.id = id;
		this.idPoll = idPoll;
		this.user = user;
		this.message = message;
		this.date = date;
		this.link = link;
	}
	
	public String getId() {
		return id;
	}
	
	public String getIdPoll() {
		return idPoll;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getMessage() {
		return message;
	}
	
	public Date getDate() {
		return date;
	}
	
	public String getLink() {
		return link;
	}
	
	@Override
	public int compareTo(Comment another) {
		// The arguments are swapped so later dates sort first: sorting dates of 1000 and 2000 ms
		// puts 2000 ahead. Both dates must be non-null, or this throws NullPointerException.
		return another.date.compareTo(date);
	}
}
