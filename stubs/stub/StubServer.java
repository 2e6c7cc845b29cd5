/*
 * Stand-in for the club's servers, app.example and api.example, for the tests and the start.
 * One HTTPS server on 127.0.0.1:443 serves both names: the JVM reaches it through
 * -Djdk.net.hosts.file=stubs/hosts and trusts its self-signed certificate through
 * javax.net.ssl.trustStore (pom.xml makes the certificate and sets both). It keeps the polls, their
 * comments, votes, reports and login sessions in memory, and serves the news items of the XML file
 * that it is given. Lists come a page of PAGE at a time, newest first.
 * addVote's score: 1 counts in iLikeNum, -1 in iDislikeNum, 0 in iDontcareNum.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class StubServer {
	public static final int PAGE = 5;

	private static HttpsServer server;
	private static final List<String> news = new ArrayList<>();
	private static final List<Post> polls = new ArrayList<>();
	private static final Map<String, String> sessions = new HashMap<>();
	private static final Set<String> banished = new HashSet<>();
	private static final List<String> reports = new ArrayList<>();
	private static int lastId;

	/* A poll (text is its title) or a comment (text is its message) */
	private static class Post {
		String id = String.valueOf(++lastId);
		String user;
		String text;
		String link;
		Date date = new Date();
		Date lastComment;
		int like, dislike, dontcare;
		List<Post> comments = new ArrayList<>();

		Post(String user, String text, String link) {
			this.user = user;
			this.text = text;
			this.link = link;
		}
	}

	/* Starts the server once, serving the news items of the given file */
	public static synchronized void start(File newsFile) throws Exception {
		if (server != null) {
			return;
		}
		Matcher items = Pattern.compile("<item>.*?</item>", Pattern.DOTALL)
				.matcher(new String(Files.readAllBytes(newsFile.toPath()), StandardCharsets.UTF_8));
		while (items.find()) {
			news.add(items.group());
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/secure/", StubServer::handle);
		server.start();
	}

	/* From now on the user's posts, votes and reports are refused with "banish" */
	public static synchronized void banish(String user) {
		banished.add(user);
	}

	private static synchronized void handle(HttpExchange exchange) {
		try {
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
			String name = exchange.getRequestURI().getPath().substring("/secure/".length());
			int min = Integer.parseInt(query.getOrDefault("min", "0"));
			Post poll = find(polls, query.get("pollId"));

			if (name.equals("getNews")) {
				int first = (Integer.parseInt(query.get("page")) - 1) * PAGE;
				send(exchange, 200, "<news>" + String.join("", page(news, first)) + "</news>");
			} else if (name.equals("getPolls")) {
				StringBuilder xml = new StringBuilder("<polls>");
				for (Post p : page(polls, min)) {
					xml.append("<poll><id>").append(p.id).append("</id><user>").append(cdata(p.user))
							.append("</user><title>").append(cdata(p.text)).append("</title><date>").append(p.date.toGMTString())
							.append("</date><lastComment>").append(p.lastComment == null ? "" : p.lastComment.toGMTString())
							.append("</lastComment><iLikeNum>").append(p.like).append("</iLikeNum><iDislikeNum>").append(p.dislike)
							.append("</iDislikeNum><iDontcareNum>").append(p.dontcare).append("</iDontcareNum><nbComments>")
							.append(p.comments.size()).append("</nbComments></poll>");
				}
				send(exchange, 200, xml.append("</polls>").toString());
			} else if (name.equals("getPollComments")) {
				if (poll == null) {
					send(exchange, 404, "unknown poll");
					return;
				}
				StringBuilder xml = new StringBuilder("<comments>");
				for (Post c : page(poll.comments, min)) {
					xml.append("<comment><id>").append(c.id).append("</id><user>").append(cdata(c.user))
							.append("</user><message>").append(cdata(c.text)).append("</message><date>").append(c.date.toGMTString())
							.append("</date><link>").append(cdata(c.link)).append("</link></comment>");
				}
				send(exchange, 200, xml.append("</comments>").toString());
			} else if (name.equals("login")) {
				String cookie = "session=" + UUID.randomUUID();
				sessions.put(cookie, query.get("account"));
				exchange.getResponseHeaders().add("Set-Cookie", cookie + "; Secure; HttpOnly");
				send(exchange, 200, "ok");
			} else {
				send(exchange, 200, post(name, query, sessions.get(exchange.getRequestHeaders().getFirst("Cookie")), poll));
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	/* The add and report calls: the one line that the app reads */
	private static String post(String name, Map<String, String> query, String user, Post poll) {
		if (user == null) {
			return "not logged in";
		}
		if (banished.contains(user)) {
			return "banish";
		}
		if (name.equals("addPoll") && !query.getOrDefault("title", "").isEmpty()) {
			polls.add(0, new Post(user, query.get("title"), null));
		} else if (name.equals("addVote") && poll != null && "1".equals(query.get("score"))) {
			poll.like++;
		} else if (name.equals("addVote") && poll != null && "-1".equals(query.get("score"))) {
			poll.dislike++;
		} else if (name.equals("addVote") && poll != null && "0".equals(query.get("score"))) {
			poll.dontcare++;
		} else if (name.equals("addAbusePoll") && poll != null) {
			reports.add("poll " + poll.id + " by " + user);
		} else if (name.equals("addPollComment") && poll != null && !query.getOrDefault("message", "").isEmpty()) {
			Post comment = new Post(user, query.get("message"), query.get("link"));
			poll.comments.add(0, comment);
			poll.lastComment = comment.date;
		} else if (name.equals("addAbusePollComment") && findComment(query.get("pollCommentId")) != null) {
			reports.add("comment " + query.get("pollCommentId") + " by " + user);
		} else {
			return "failed";
		}
		return "ok";
	}

	private static Post find(List<Post> posts, String id) {
		for (Post post : posts) {
			if (post.id.equals(id)) {
				return post;
			}
		}
		return null;
	}

	private static Post findComment(String id) {
		for (Post poll : polls) {
			Post comment = find(poll.comments, id);
			if (comment != null) {
				return comment;
			}
		}
		return null;
	}

	private static <T> List<T> page(List<T> list, int first) {
		return list.subList(Math.min(first, list.size()), Math.min(first + PAGE, list.size()));
	}

	/* Text as CDATA; a "]]>" inside splits it in two sections */
	private static String cdata(String text) {
		return text == null ? "" : "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}

	private static void send(HttpExchange exchange, int code, String body) throws Exception {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
