/*
 * Turns a parsed tweet into HTML, replacing its url, hashtag and user-mention entities with anchor
 * tags and escaping the text between them. formatHTML collects one EntityReplacement per entity
 * through processEntityList and sorts them by start index. It then walks the text once, copying
 * escaped gaps and appending replacements, and converts code-point indices to char offsets. main
 * fetches a search result and prints each tweet's text beside its HTML form.
 */
package com.obvivio.birt.labs.data.oda.twitter.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class TweetFormatter {
	/**
	 * Holds one entity span, from startIndex to endIndex in code points, and the markup that
	 * replaces it.
	 */
	private static class EntityReplacement implements Comparable<EntityReplacement> {
		public int startIndex;
		public int endIndex;
		public String replacement;

		@Override
		public int compareTo(EntityReplacement right) {
			// Only start indices are compared. Collections.sort is stable, so equal starts keep
			// insertion order: urls, then hashtags, then mentions.
			if (startIndex < right.startIndex) {
				return -1;
			}
			if (startIndex == right.startIndex) {
				return 0;
			}
			return 1;
		}
	}

	/**
	 * Format a tweet using its entities.
	 * 
	 * @param tweetObject
	 *            Object from a Twitter JSON response
	 * @return The tweet text translated into HTML
	 */
	@SuppressWarnings("unchecked")
	public static String formatHTML(Map<Object, Object> tweetObject) {
		ArrayList<EntityReplacement> ers = new ArrayList<EntityReplacement>();
		Map<Object, Object> entities = (Map<Object, Object>) tweetObject.get("entities");
		// Sum of the replacement lengths, used only to size the builder.
		int replacementLen = 0;
		if (entities != null) {
			replacementLen += processEntityList("urls", entities, ers);
			replacementLen += processEntityList("hashtags", entities, ers);
			replacementLen += processEntityList("user_mentions", entities, ers);
			Collections.sort(ers);
		}

		String plainText = (String) tweetObject.get("text");

		// With no entities the whole text is escaped, and a null text returns null.
		if (ers.isEmpty()) {
			return escapeHTML(plainText);
		}

		StringBuilder sb = new StringBuilder(plainText.length() + replacementLen);
		int srcIndex = 0;
		// Example: in "hi #x" with a hashtag at [3,5], the gap "hi " is escaped and copied and the
		// anchor appended. srcIndex becomes 5, the text's length, so no tail is copied.
		for (int i = 0; i < ers.size(); i++) {
			EntityReplacement er = ers.get(i);
			// Indices count code points; they become char offsets into the text.
			int startIndex = plainText.offsetByCodePoints(0, er.startIndex);
			// When entities overlap, startIndex falls behind srcIndex, the gap copy is skipped,
			// and the replacement is still appended.
			if (srcIndex < startIndex) {
				sb.append(escapeHTML(plainText.substring(srcIndex, startIndex)));
				srcIndex = startIndex;
			}
			sb.append(er.replacement);
			srcIndex = plainText.offsetByCodePoints(0, er.endIndex);
		}
		// Copies the escaped text after the last entity.
		if (srcIndex < plainText.length()) {
			sb.append(escapeHTML(plainText.substring(srcIndex)));
		}
		return sb.toString();
	}

	/**
	 * Escapes five characters. The single quote matters because the replacements place values
	 * inside single-quoted href attributes.
	 */
	private static String escapeHTML(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Find links, hashtags or user mentions, fix them up and add them to the
	 * list of replcement operations 'ers'.
	 * 
	 * @param entityName
	 * @param entities
	 * @param ers
	 * @return The length of all new replacement strings added.
	 */
	@SuppressWarnings("unchecked")
	private static int processEntityList(String entityName, Map<Object, Object> entities, ArrayList<EntityReplacement> ers) {
		// A missing list adds nothing, and an entity without exactly two indices is skipped.
		List<Object> entList = (List<Object>) entities.get(entityName);
		int len = 0;
		if (entList != null) {
			for (Iterator<Object> it = entList.iterator(); it.hasNext();) {
				Map<Object, Object> entObject = (Map<Object, Object>) it.next();
				List<Integer> indices = (List<Integer>) entObject.get("indices");
				if (indices != null && indices.size() == 2) {
					EntityReplacement er = new EntityReplacement();
					er.startIndex = indices.get(0);
					er.endIndex = indices.get(1);
					if (entityName.equals("urls")) {
						String display_url = (String) entObject.get("display_url");
						String expanded_url = (String) entObject.get("expanded_url");
						// The link target is expanded_url and the visible text is display_url,
						// both escaped.
						er.replacement = "<a href='" + escapeHTML(expanded_url) + "'>" + escapeHTML(display_url) + "</a>";
					} else if (entityName.equals("hashtags")) {
						String text = (String) entObject.get("text");
						// %23 is the URL encoding of '#'. The hashtag text is HTML-escaped but not
						// URL-encoded.
						er.replacement = "<a href='http://twitter.com/search?q=%23" + escapeHTML(text) + "&src=hash'>#" + escapeHTML(text) + "</a>";
					} else if (entityName.equals("user_mentions")) {
						String screen_name = (String) entObject.get("screen_name");
						er.replacement = "<a href='http://twitter.com/" + escapeHTML(screen_name) + "'>@" + escapeHTML(screen_name) + "</a>";
					}
					ers.add(er);
					// Feeds the capacity estimate in formatHTML.
					len += er.replacement.length();
				}
			}
		}
		return len;
	}

	@SuppressWarnings("unchecked")
	public static void main(String args[]) throws Exception {
		String q = "BIRT";
		String url = "http://search.twitter.com/search.json?q=" + q + "&rpp=10&include_entities=true&result_type=mixed";
		URLConnection conn = new URL(url).openConnection();
		InputStream stm = new BufferedInputStream(conn.getInputStream());
		Scanner s = new Scanner(stm).useDelimiter("\\A");
		String result = s.next();
		System.out.println(result);
		System.out.println("-------");
		ObjectMapper mapper = new ObjectMapper();
		Map<Object, Object> root = (Map<Object, Object>) mapper.readValue(result, Object.class);
		ArrayList<Object> tweets = (ArrayList<Object>) root.get("results");
		for (int i = 0; i < tweets.size(); i++) {
			Map<Object, Object> t = (Map<Object, Object>) tweets.get(i);
			String plainText = (String) t.get("text");
			String htmlText = formatHTML(t);
			System.out.println(plainText);
			System.out.println(htmlText);
		}
	}
}
