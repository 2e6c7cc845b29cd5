/*
 * Fetches one page of news from the server and turns each item element of the XML answer into an
 * RssItem, in document order. getText reads each field, so a missing title, link or other text
 * field becomes null.
 */
package com.raldebex.chelsea.parsers;

import android.content.Context;

import com.raldebex.chelsea.models.RssItem;
import com.raldebex.chelsea.utils.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsParser {
	
	/*
	 * Get the given page of the news from the server in xml format
	 * Transform each item in RssItem object and return the list
	 */
	public static List<RssItem> getArticles(Context context, int page) throws Exception {
		// The device language, from Util.getLanguage, and the page number go in the query.
		URL url = new URL("https://app.example/secure/getNews?api_version=2&club=chelsea&language=" + Util.getLanguage(context) + "&page=" + page);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		// Any status other than 200 throws before the body is read, with the code in the message.
		if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
			throw new IOException("The server answered " + conn.getResponseCode());
		}
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DTDs where the parser supports it
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException ignored) {
		}
		Document document = dbf.newDocumentBuilder().parse(conn.getInputStream());
		// getElementsByTagName finds item elements at any depth below the root, not only direct
		// children.
		NodeList nodes = document.getDocumentElement().getElementsByTagName("item");
		
		List<RssItem> listRssItems = new ArrayList<RssItem>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			// The text must be in a form Date(String) accepts, such as Date.toGMTString output;
			// text it cannot parse throws IllegalArgumentException.
			Date pubDate = new Date(getText(e, "pubDate"));
			listRssItems.add(new RssItem(getText(e, "title"), getText(e, "description"), pubDate, getText(e, "link"), getText(e, "site"), getText(e, "image")));
		}
		return listRssItems;
	}
	
	/*
	 * Return the text of the first element with this name, null if there is none
	 */
	private static String getText(Element e, String name) {
		// All descendants are searched, so a nested element of the same name also matches; item(0)
		// is null when none exists.
		Node node = e.getElementsByTagName(name).item(0);
		return node != null ? node.getTextContent() : null;
	}
}
