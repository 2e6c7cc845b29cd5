/*
 * Pairs a news site with a name; only the site can be read back.
 */
package com.raldebex.chelsea.models;

/*
 * A site the news come from
 */
public class Source {
	private String site;
	private String name;
	
	public Source(String site, String name) {
		this.site = site;
		this.name = name;
	}
	
	public String getSite() {
		return site;
	}
}
