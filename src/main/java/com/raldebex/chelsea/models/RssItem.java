/*
 * Holds one news article as parsed from the server's XML or read back from the database, with
 * getters only.
 */
package com.raldebex.chelsea.models;

import java.util.Date;

/*
 * A news article, ordered newest first
 */
public class RssItem implements Comparable<RssItem> {
	private String title;
	private String description;
	private Date pubDate;
	private String link;
	private String site;
	private String image;
	
	public RssItem(String title, String description, Date pubDate, String link, String site, String image) {
		this.title = title;
		this.description = description;
		this.pubDate = pubDate;
		this.link = link;
		this.site = site;
		this.image = image;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Date getPubDate() {
		return pubDate;
	}
	
	public String getLink() {
		return link;
	}
	
	public String getSite() {
		return site;
	}
	
	public String getImage() {
		return image;
	}
	
	@Override
	public int compareTo(RssItem another) {
		// Sorts by pubDate, newest first, so sorting a list puts the latest article at index 0.
		// Both items need a pubDate, or this throws NullPointerException.
		return another.pubDate.compareTo(pubDate);
	}
}
