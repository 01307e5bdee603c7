package com.obvivio.birt.labs.data.oda.twitter.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obvivio.birt.labs.data.oda.twitter.example.RenderTweetsReport;
import com.obvivio.birt.stubs.twitter.TwitterSearchServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Map;
import java.util.Properties;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.IResultSet;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scribe.exceptions.OAuthConnectionException;

public class TwitterSearchTest {
	private static TwitterSearchServer server;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		// 130 tweets with "BIRT", one a minute from 10:00, and one without, with an emoji
		StringBuilder data = new StringBuilder("1\tMon Jan 07 09:00:00 +0000 2013\tzed\ten\tnothing \uD83D\uDE00 to see #here\n");
		for (int i = 0; i < 130; i++) {
			data.append(String.format("%d\tMon Jan 07 %02d:%02d:00 +0000 2013\tuser%d\tde\ttweet %d on #birt\n",
					1000 + i, 10 + i / 60, i % 60, i, i));
		}
		server = new TwitterSearchServer(0, new StringReader(data.toString()));
		useProxy(server.getPort());
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** the driver keeps its address; the JVM's proxy setting sends its requests here */
	private static void useProxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private static IQuery query(String maxResultEntries) throws OdaException {
		IConnection conn = new Driver().getConnection(null);
		Properties props = new Properties();
		props.setProperty("appKey", "key");
		props.setProperty("appSecret", "secret");
		props.setProperty("accessToken", "token");
		props.setProperty("accessTokenSecret", "tokenSecret");
		props.setProperty("useSSL", "false");
		props.setProperty("connectionTimeout", "2");
		props.setProperty("maxResultEntries", maxResultEntries);
		conn.open(props);
		IQuery query = conn.newQuery(null);
		query.prepare("search");
		return query;
	}

	@Test
	public void searchPagesNewestFirstUpToTheRowCap() throws Exception {
		// 120 rows ask for pages of 100, so the second page is needed and cut at the cap
		IQuery query = query("120");
		query.setString("searchText", "BIRT");
		IResultSet rs = query.executeQuery();

		assertTrue(rs.next());
		assertEquals(Instant.parse("2013-01-07T12:09:00Z").toEpochMilli(), rs.getTimestamp(1).getTime());
		assertEquals("http://twitter.com/user129/status/1129", rs.getString(2));
		assertEquals("tweet 129 on #birt", rs.getString(3));
		assertEquals("tweet 129 on <a href='http://twitter.com/search?q=%23birt&src=hash'>#birt</a>", rs.getString(4));
		assertEquals("user129", rs.getString("author"));
		assertEquals("http://twitter.com/user129", rs.getString(6));
		assertEquals("de", rs.getString(7));
		int rows = 1;
		while (rs.next()) {
			assertEquals("user" + (129 - rows), rs.getString(5));
			rows++;
		}
		assertEquals(120, rows);
	}

	@Test
	public void emojiBecomesOneCharacterSoEntitiesStayInPlace() throws Exception {
		IQuery query = query("5");
		query.setString("searchText", "here");
		IResultSet rs = query.executeQuery();
		assertTrue(rs.next());
		assertEquals("nothing ? to see #here", rs.getString(3));
		assertEquals("nothing ? to see <a href='http://twitter.com/search?q=%23here&src=hash'>#here</a>", rs.getString(4));
	}

	@Test
	public void reportEngineLoadsTheDriverAndRendersTheTweets() throws Exception {
		// the example design caps the rows at maxResultEntries=50
		File html = tmp.newFile("tweets.html");
		RenderTweetsReport.main(new String[] { "examples/tweets.rptdesign", "birt", html.getPath(),
				"127.0.0.1:" + server.getPort() });
		String out = new String(Files.readAllBytes(html.toPath()), "UTF-8");
		assertTrue(out.contains(">user129<") && out.contains(">user80<") && !out.contains(">user79<"));
		assertTrue(out.contains("tweet 129 on #birt"));
	}

	@Test
	public void serviceErrorGivesOdaException() throws Exception {
		// no searchText set: the stand-in answers a query without q with HTTP 400
		try {
			query("5").executeQuery();
			fail();
		} catch (OdaException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Twitter service error: 400: {\"errors\""));
		}
	}

	@Test
	public void pageWithoutStatusesEndsTheRows() throws Exception {
		HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		empty.createContext("/", exchange -> {
			byte[] body = "{\"search_metadata\":{}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		empty.start();
		useProxy(empty.getAddress().getPort());
		try {
			IQuery query = query("5");
			query.setString("searchText", "BIRT");
			assertFalse(query.executeQuery().next());
		} finally {
			empty.stop(0);
			useProxy(server.getPort());
		}
	}

	@Test(timeout = 20000)
	public void connectionTimeoutEndsARequestLeftUnanswered() throws Exception {
		// the socket is never accepted, so the request waits for an answer until the timeout
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			useProxy(silent.getLocalPort());
			IQuery query = query("5");
			query.setString("searchText", "BIRT");
			query.executeQuery();
			fail();
		} catch (OAuthConnectionException e) {
			assertTrue(e.getCause() instanceof SocketTimeoutException);
		} finally {
			useProxy(server.getPort());
		}
	}

	@Test
	public void formatterMainPrintsTheOlderSearchAnswerWithHtml() throws Exception {
		// main asks the older search path at its own address; the proxy setting sends it here
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			TweetFormatter.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		assertTrue(text, text.contains("-------\ntweet 129 on #birt\n"
				+ "tweet 129 on <a href='http://twitter.com/search?q=%23birt&src=hash'>#birt</a>\n"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void formatterLinksEntitiesAndEscapesTheRest() throws Exception {
		Map<Object, Object> tweet = new ObjectMapper().readValue("{\"text\":\"@bob <b>'s & #BIRT: http://t.co/x\","
				+ "\"entities\":{\"urls\":[{\"indices\":[20,33],\"display_url\":\"eclipse.org/birt\","
				+ "\"expanded_url\":\"http://eclipse.org/birt?a=1&b=2\"}],"
				+ "\"hashtags\":[{\"indices\":[13,18],\"text\":\"BIRT\"}],"
				+ "\"user_mentions\":[{\"indices\":[0,4],\"screen_name\":\"bob\"}]}}", Map.class);
		assertEquals("<a href='http://twitter.com/bob'>@bob</a> &lt;b&gt;&#39;s &amp; "
				+ "<a href='http://twitter.com/search?q=%23BIRT&src=hash'>#BIRT</a>: "
				+ "<a href='http://eclipse.org/birt?a=1&amp;b=2'>eclipse.org/birt</a>", TweetFormatter.formatHTML(tweet));
		// indices count code points, so an emoji before an entity takes one of them
		tweet = new ObjectMapper().readValue("{\"text\":\"\uD83D\uDE00 #BIRT!\","
				+ "\"entities\":{\"hashtags\":[{\"indices\":[2,7],\"text\":\"BIRT\"}]}}", Map.class);
		assertEquals("\uD83D\uDE00 <a href='http://twitter.com/search?q=%23BIRT&src=hash'>#BIRT</a>!",
				TweetFormatter.formatHTML(tweet));
	}
}
