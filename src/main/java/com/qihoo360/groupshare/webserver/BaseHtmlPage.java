package com.qihoo360.groupshare.webserver;

import com.dalbemex.wifi.http.NanoHTTPD;

/**
 * A page of the web share server. Subclasses extend the head (title, styles) and the body; the page
 * is head + body wrapped in html, served as UTF-8.
 */
public abstract class BaseHtmlPage {

	/** The opening of the page up to the inside of head: charset, viewport and the shared stylesheet. */
	protected String getHeadString() {
		return "<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">"
				+ "<link rel=\"stylesheet\" href=\"/path_assets/web/style.css\">";
	}

	/** The start of the body that all pages share: none. */
	protected String getBodyString() {
		return "";
	}

	public NanoHTTPD.Response getResponse() {
		String html = getHeadString() + "</head><body>" + getBodyString() + "</body></html>";
		return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", html);
	}
}
