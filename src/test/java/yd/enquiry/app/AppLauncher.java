/*
 * Overrides the server start as its own @Before so launch() sees a server on a known port, then
 * start() opens the app and its title, drawer entries and every non-empty enquiry row are printed.
 */
package yd.enquiry.app;

import org.junit.Before;
import org.junit.Test;

import yd.enquiry.app.global.AppUrl;
import yd.enquiry.server.EnquiryServer;

/**
 * The host's part for the README's start command, not a test: starts the server replacement on the port that
 * server.port sets (8080), then the app through its manifest, and prints what its first screen shows.
 */
public class AppLauncher extends Harness {
	@Before
	@Override
	public void startServer() throws Exception {
		// Integer.getInteger falls back to 8080 when the property is unset or not a number.
		server = EnquiryServer.start(Integer.getInteger("server.port", 8080));
		AppUrl.base = "http://127.0.0.1:" + server.port();
	}

	@Test
	public void launch() {
		start();
		System.out.println("server: " + AppUrl.base);
		System.out.println("title: " + title());
		System.out.println("drawer: " + drawerEntries());
		System.out.println("enquiries:");
		for (String row : rows(list(R.id.list_view)))
			if (!row.isEmpty())
				System.out.println("  " + row);
	}
}
