/*
 * Holds one poll with its author, its dates and its vote and comment counts, with getters only.
 * The counts are Integer objects, not ints, so each may be null and is passed on as it is.
 */
package com.raldebex.chelsea.models;

import java.util.Date;

/*
 * A poll of the fans, ordered newest first
 */
public class Poll implements Comparable<Poll> {
	private String id;
	private String user;
	private String title;
	private Date date;
	/**
	 * May be null; DataProvider.addPoll then stores NULL for it.
	 */
	private Date lastComment;
	private Integer iLikeNum;
	private Integer iDislikeNum;
	private Integer iDontcareNum;
	private Integer nbComments;
	
	public Poll(String id, String user, String title, Date date, Date lastComment, Integer iLikeNum, Integer iDislikeNum, Integer iDontcareNum, Integer nbComments) {
		this.id = id;
		this.user = user;
		this.title = title;
		this.date = date;
		this.lastComment = lastComment;
		this.iLikeNum = iLikeNum;
		this.iDislikeNum = iDislikeNum;
		this.iDontcareNum = iDontcareNum;
		this.nbComments = nbComments;
	}
	
	public String getId() {
		return id;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getTitle() {
		return title;
	}
	
	public Date getDate() {
		return date;
	}
	
	public Date getLastComment() {
		return lastComment;
	}
	
	public Integer getILikeNum() {
		return iLikeNum;
	}
	
	public Integer getIDislikeNum() {
		return iDislikeNum;
	}
	
	public Integer getIDontcareNum() {
		return iDontcareNum;
	}
	
	public Integer getNbComments() {
		return nbComments;
	}
	
	@Override
	public int compareTo(Poll another) {
		// Later dates sort first, as in Comment: a poll dated 2000 ms comes before one dated 1000
		// ms. Both dates must be non-null.
		return another.date.compareTo(date);
	}
}
