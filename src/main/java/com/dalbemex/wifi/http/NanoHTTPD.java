package com.dalbemex.wifi.http;

/**
 * The NanoHTTPD 2.x base of this SDK's web servers, served by com.nanohttpd:nanohttpd (package
 * fi.iki.elonen): serve(IHTTPSession), Response, Response.Status and ResponseException come from it.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

	/** hostname null listens on every interface. */
	public NanoHTTPD(String hostname, int port) {
		super(hostname, port);
	}
}
