/*
 * Scrapes the App Engine admin console over HTTPS: it lists an account's applications, their
 * versions, quota usage per category and billing status, and pulls each value out of the returned
 * HTML with regular expressions. All requests share one DefaultHttpClient whose cookie store holds
 * the ACSID session cookie. setCachedCookie or setAuthToken must run first, because they create
 * the client; otherwise client() throws IllegalStateException. Each reader goes through fetchPage,
 * which retries fetchPageOnce and turns a console redirect into AuthenticationException.
 * getAuthToken reads the session cookie back so callers can store it and pass it to
 * setCachedCookie later.
 */
package com.evraro.enginewatch.impl;

import android.util.Log;

import com.evraro.enginewatch.auth.AuthenticationException;
import com.evraro.enginewatch.util.VersionUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Reads application, quota and billing information from the App Engine
 * console, using a DefaultHttpClient internally.
 * 
 */
public class AppEngineMonitorImpl  {

	/**
	 * Group 1 is the app id in each dashboard link; the lazy match stops at the first closing
	 * quote, so each link yields one id.
	 */
	private static final Pattern APPLICATIONS_PATTERN = Pattern
			.compile("/dashboard\\?&app_id=(.*?)\"");
	/**
	 * Group 1 is the radio value (the version id) and group 3 the label before " ("; group 2
	 * matches only when the input carries a checked attribute.
	 */
	private static final Pattern AE_VERSIONS = Pattern
			.compile(
					"<input type=\"radio\" .*? value=\"(.*?)\" .*?(checked=.*?)?/>(.*?) \\((.*?)\\).*?</td>",
					Pattern.DOTALL);
	/**
	 * Group 1 is the quota name cell, group 2 the digits just before "%" in an image alt text, and
	 * group 3 the description span; DOTALL lets one row span several lines.
	 */
	private static final Pattern QUOTA_LINE = Pattern
			.compile(
					"<tr>.*?<td>(.*?)</td>.*?alt=\".*?([0-9]+)%\".*?<span class=\"ae-quota-normal-text\">(.*?)</span>",
					Pattern.DOTALL);
	private static final Pattern QUOTA_CATEGORY = Pattern.compile(
					"<h3>(.*?)</h3>",
					Pattern.DOTALL);
	/**
	 * Billing parsing is limited to the text between the quota block and the popular-pages table.
	 */
	private static final Pattern QUOTA_OVERVIEW = Pattern
			.compile(
					"<div id=\"ae-dash-quota\".*?>(.*?)<table id=\"ae-dash-popular\"",
					Pattern.DOTALL);
	private static final Pattern BILLING_STATUS = Pattern
			.compile(
					"<strong>Billing.*?>(.*?)</div>",
					Pattern.DOTALL);
	/**
	 * Each row gives a header and two dollar amounts written as "$used / $limit"; the final dot
	 * needs one character after "</tr>".
	 */
	private static final Pattern BILLING_ITEMS = Pattern
			.compile(
					"(?:<tr>.*?<th scope=\"row\".*?>(.*?)</th>.*?(\\$[0-9]+\\.[0-9]+) / (\\$[0-9]+\\.[0-9]+).*?</tr>.)",
					Pattern.DOTALL);
	private static final Pattern APPLICATIONS_SELECT = Pattern
			.compile(
					"<select .*? name=\"app_id\".*?>(.*?)</select>",
					Pattern.DOTALL);
	private static final Pattern SELECT_OPTION = Pattern
			.compile(
					"<option.*?value=\"(.*?)\".*?>(.*?)</option>",
					Pattern.DOTALL);

	private static final String TAG = AppEngineMonitorImpl.class
			.getSimpleName();

	/**
	 * Null until createClient runs; its cookie store carries the login session for every later
	 * request.
	 */
	private DefaultHttpClient client;

	public ArrayList<String> getApplications() throws IOException,
			AuthenticationException {
		String page = fetchPage("https://appengine.google.com");
		Matcher m = APPLICATIONS_PATTERN.matcher(page);

		ArrayList<String> apps = new ArrayList<String>();
		while (m.find()) {
			apps.add(m.group(1));
		}

		if (apps.size() == 20) { // List may be cut off, read the full list from the app selector
			page = fetchPage("https://appengine.google.com/dashboard?app_id="
					+ apps.get(0));

			// If the page has no app selector, the 20 ids from the first page are returned as they
			// are.
			m = APPLICATIONS_SELECT.matcher(page);
			if (m.find()) {
				apps.clear();
				String select = m.group(1);

				m = SELECT_OPTION.matcher(select);
				while (m.find()) {
					apps.add(m.group(1));
				}
			}
		}

		return apps;
	}

	/**
	 * budget and items are set only when enabled is true; otherwise both stay null.
	 */
	public static class Billing {
		public boolean enabled = false;
		public String budget;
		public LinkedHashMap<String, String[]> items;
	}

	/**
	 * Returns null when the dashboard has no quota block.
	 */
	public Billing getBillingInfo(String application)
			throws IOException, AuthenticationException {

		String page = fetchPage("https://appengine.google.com/dashboard?app_id="
				+ application);

		Matcher m = QUOTA_OVERVIEW.matcher(page);
		Billing result = null;
		if (m.find()) {
			result = new Billing();

			Matcher m2 = BILLING_STATUS.matcher(m.group(1));
			// With no billing status element, the whole quota block is searched for "budget"
			// instead.
			String budget = m2.find() ? m2.group(1) : m.group(1);
			// Billing counts as enabled only if the billing status (or, without one, the overview
			// text) mentions "budget"; then items is non-null, otherwise it stays null.
			result.enabled = budget.contains("budget");

			if (result.enabled) {
				// The budget is the text between the first "(" and the last ")" of the status.
				result.budget = budget.substring(budget.indexOf("(") + 1,
						budget.lastIndexOf(")")).trim();

				// A row "Storage … $0.12 / $1.00" becomes "Storage" -> {"$0.12", "$1.00"}; the
				// LinkedHashMap keeps page order, and a repeated name replaces the earlier
				// amounts.
				Matcher b = BILLING_ITEMS.matcher(m.group(1));
				result.items = new LinkedHashMap<String, String[]>();
				while (b.find()) {
					String item = b.group(1).trim();
					String[] values = new String[] { b.group(2), b.group(3) };

					result.items.put(item, values);
				}
			}
		}
		return result;
	}

	/**
	 * Sorts the default version before all others, then by display label.
	 */
	public static class Version implements Comparable<Version> {
		public final String display;
		public final String version;
		public final boolean defaultVersion;

		public Version(String display, String version, boolean defaultVersion) {
			this.display = display;
			this.version = version;
			this.defaultVersion = defaultVersion;
		}

		@Override
		public String toString() {
			return this.display;
		}

		@Override
		public int compareTo(Version another) {
			// Example: a default "v2" sorts before a non-default "v1", since the default flag is
			// compared before the labels.
			if (this.defaultVersion != another.defaultVersion) {
				return this.defaultVersion ? -1 : 1;
			}
			return this.display.compareTo(another.display);
		}

	}

	public ArrayList<Version> getVersions(String application)
			throws IOException, AuthenticationException {
		String page = fetchPage("https://appengine.google.com/deployment?&app_id="
				+ application);
		Matcher m = AE_VERSIONS.matcher(page);

		ArrayList<Version> result = new ArrayList<Version>();
		while (m.find()) {
			String v = m.group(1).trim();
			String display = m.group(3).trim();
			// The version counts as default when its radio button was rendered checked.
			result.add(new Version(display, v, m.group(2) != null));
		}

		return result;
	}

	private DefaultHttpClient client() {
		if (this.client == null) {
			throw new IllegalStateException();
		}
		return this.client;
	}

	/**
	 * Makes at most five attempts, sleeping 250 ms after each null result, and throws IOException
	 * if all five fail. An interrupt is recorded again instead of being swallowed, so later sleeps
	 * end at once.
	 */
	private String fetchPage(String url) throws IOException,
			AuthenticationException {
		int retries = 0;
		String result;
		do {
			result = fetchPageOnce(url);
			if (result == null) {
				retries++;
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		} while (result == null && retries < 5);
		if (result == null) {
			throw new IOException();
		}
		return result;
	}

	/**
	 * Returns null only for a status of 400 or above, which fetchPage retries. Redirects are
	 * turned off in createClient, so a 302 reaches this method and means the session was refused.
	 * The finally block consumes the entity so the connection can serve the next request.
	 */
	private String fetchPageOnce(String url) throws IOException,
			AuthenticationException {
		HttpGet get = new HttpGet(url);

		HttpResponse response = null;
		try {
			response = client().execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
				Log.w(TAG, "Redirect when fetching " + url);
				throw new AuthenticationException();
			} else if (response.getStatusLine().getStatusCode() >= 400) {
				Log.e(TAG, "Status code "
						+ response.getStatusLine().getStatusCode());
				return null;
			}
			if (response.getEntity() == null) {
				throw new IllegalStateException("No entity?");
			}
			return EntityUtils.toString(response.getEntity());
		} catch (final ClientProtocolException ex) {
			throw new RuntimeException(ex);
		} finally {
			if (response != null && response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
		}
	}

	/**
	 * percentage is the whole number read from the usage image's alt text.
	 */
	public static class Quota {

		public Quota(String item, int percentage, String description) {
			this.item = item;
			this.percentage = percentage;
			this.description = description;
		}

		public final String item;
		public final int percentage;
		public final String description;

		@Override
		public String toString() {
			return "Quota [description=" + this.description + ", item="
					+ this.item + ", percentage=" + this.percentage + "]";
		}
	}

	/**
	 * Returns null when the page has no "<h3>" heading; the version parameter is added only when
	 * version is non-null.
	 */
	public LinkedHashMap<String, ArrayList<Quota>> getQuota(String app,
			String version)
			throws IOException, AuthenticationException {
		String url = "https://appengine.google.com/dashboard/quotadetails?&app_id="
				+ app;
		if (version != null) {
			url = url + "&version_id=" + version;
		}
		String page = fetchPage(url);

		Matcher cats = QUOTA_CATEGORY.matcher(page);
		Matcher items = QUOTA_LINE.matcher(page);

		if (!cats.find()) { // Nothing here
			return null;
		}

		String cat = cats.group(1);
		// While nextCat is true, cats sits on the next unused heading and cats.start() gives its
		// position in the page.
		boolean nextCat = cats.find();

		LinkedHashMap<String, ArrayList<Quota>> result = new LinkedHashMap<String, ArrayList<Quota>>();
		ArrayList<Quota> quotaList = new ArrayList<Quota>();
		result.put(cat, quotaList);

		while (items.find()) {

			// Each quota line belongs to the last heading before it. Once a line comes after the
			// next heading, that heading opens a new list, and so does each heading passed with no
			// lines. Lines before the first heading go into the first category.
			while (nextCat && items.start() > cats.start()) {
				cat = cats.group(1);
				quotaList = new ArrayList<Quota>();
				result.put(cat, quotaList);
				nextCat = cats.find();
			}

			String item = items.group(1).trim();
			int value = Integer.parseInt(items.group(2).trim());
			// Line breaks inside the description become spaces, so it fits on one line.
			String desc = items.group(3).trim()
					.replaceAll("\r|\n", " ");

			Quota q = new Quota(item, value, desc);

			quotaList.add(q);
		}

		return result;
	}

	/**
	 * Returns the ACSID cookie value for appengine.google.com, or null when no client exists or no
	 * such cookie is stored.
	 */
	public String getAuthToken() {
		if (this.client != null) {
			List<Cookie> cookies = this.client.getCookieStore().getCookies();
			for (Cookie cookie : cookies) {
				if ("appengine.google.com".equals(cookie.getDomain())) {
					if ("ACSID".equals(cookie.getName())) {
						return cookie.getValue();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns true at once if the client already holds this cookie value. Otherwise it adds the
	 * cookie and requests the console. Because redirects are off, only a 200 counts as valid, and
	 * a redirect to login counts as invalid. On any failure the cookie store is cleared and false
	 * is returned.
	 */
	public boolean setCachedCookie(String cookie) {
		if (cookie == null) {
			return false;
		}

		String current = getAuthToken();
		if (current != null) {
			if (current.equals(cookie)) {
				return true; // already using this cookie
			}
		}

		// createClient keeps an existing client, so the cookie goes into that client's store
		// alongside any earlier cookies.
		createClient();

		boolean valid = false;
		BasicClientCookie c = new BasicClientCookie("ACSID", cookie);
		c.setDomain("appengine.google.com");
		c.setPath("/");
		c.setSecure(true);
		this.client.getCookieStore().addCookie(c);

		HttpGet get = new HttpGet("https://appengine.google.com");

		HttpResponse response = null;
		try {
			response = this.client.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				valid = true;
			}
			if (!valid) {
				Log.d(TAG, "Cached login cookie is not valid");
				this.client.getCookieStore().clear();
			}
		} catch (final ClientProtocolException ex) {
			this.client.getCookieStore().clear();
		} catch (final IOException e) {
			this.client.getCookieStore().clear();
			return false;
		} finally {
			if (response != null && response.getEntity() != null) {
				try {
					response.getEntity().consumeContent();
				} catch (IOException e) {
					Log.d(TAG, "Error", e);
				}
			}
		}
		return valid;
	}

	/**
	 * Sends the token to the login handler. With redirects off, success shows up as a 302, and any
	 * other status raises AuthenticationException.
	 */
	public void setAuthToken(String authToken) throws IOException,
			AuthenticationException {
		createClient();

		HttpResponse response = null;
		try {
			HttpGet get = new HttpGet(
					"https://appengine.google.com/_ah/login?auth="
							+ authToken
							+ "&continue="
							+ URLEncoder.encode("http://localhost"));

			response = this.client.execute(get);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_MOVED_TEMPORARILY) {
				Log.w(TAG, "Could not login, unexpected result code: "
						+ response.getStatusLine().getStatusCode());
				throw new AuthenticationException();
			}
		} catch (final ClientProtocolException ex) {
			throw new RuntimeException(ex);
		} finally {
			if (response != null && response.getEntity() != null) {
				response.getEntity().consumeContent();
			}
		}
	}

	/**
	 * Builds the client only once and sets the user agent from VersionUtil. Redirect following is
	 * turned off because the login and fetch methods read the 302 themselves.
	 */
	private void createClient() {
		if (this.client == null) {
			this.client = new DefaultHttpClient();
			HttpProtocolParams.setUserAgent(this.client.getParams(),
					VersionUtil.getUserAgent());
			HttpClientParams.setRedirecting(this.client.getParams(), false);
		}
	}

}
