package com.zalriria.android.princesses.web;

import android.content.Context;
import android.util.Log;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Gives the script WebActivity injects once a page has finished loading. The known game pages
 * get a script that hides everything on the page but the game itself (the largest canvas, embed,
 * object or iframe) and scrolls to the top; other pages get none.
 */
public class WebContentFilter {

	public static boolean DEBUG = false;
	private final String TAG = "DEBUG -- " + ClassUtils.getShortClassName(getClass());
	private Context mContext = null;

	/** The game pages WebActivity also resizes the web view for. */
	private static final String[] GAME_PAGES = {
		"http://m.gamesgames.com/game/en_US/Coconut+Beach",
		"http://m.gamesgames.com/game/en_US/Digging+Diamonds",
		"http://m.gamesgames.com/game/en_US/Fruit+Link" };

	/**
	 * Keeps the game and the elements holding it, hides every other element beside them. No '%'
	 * is used, because the text is loaded as a javascript: URL.
	 */
	private static final String GAME_ONLY_SCRIPT =
		"javascript:(function(){"
			+ "var game = null; var area = 0;"
			+ "var els = document.querySelectorAll('canvas,embed,object,iframe');"
			+ "for (var i = 0; i < els.length; i++) {"
			+ " var r = els[i].getBoundingClientRect();"
			+ " if (r.width * r.height > area) { area = r.width * r.height; game = els[i]; }"
			+ "}"
			+ "if (game == null) { return; }"
			+ "for (var n = game; n.parentNode && n !== document.body; n = n.parentNode) {"
			+ " var sibs = n.parentNode.children;"
			+ " for (var j = 0; j < sibs.length; j++) {"
			+ "  if (sibs[j] !== n && sibs[j].tagName != 'SCRIPT') { sibs[j].style.display = 'none'; }"
			+ " }"
			+ "}"
			+ "window.scrollTo(0, 0);"
			+ "})()";

	public WebContentFilter(Context aContext) {
		mContext = aContext;
	}

	/**
	 * The javascript: URL to load into the page at aUrl, or null when the page needs none.
	 */
	public String jsInjection(String aUrl) {
		if (aUrl == null) {
			return null;
		}
		for (String page : GAME_PAGES) {
			if (StringUtils.startsWithIgnoreCase(aUrl, page)) {
				if (DEBUG) Log.d(TAG, "Game page, keeping only the game [" + aUrl + "]");
				return GAME_ONLY_SCRIPT;
			}
		}
		if (DEBUG) Log.d(TAG, "No injection for [" + aUrl + "]");
		return null;
	}
}
