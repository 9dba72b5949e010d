/*
 * Runs the app once end to end and prints what it shows, asserting nothing.
 */
package org.calradex.xwalkembed;

import static org.robolectric.Shadows.shadowOf;

import chatserver.ChatServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start command (mvn -B test -Dtest=AppRun): starts the stub chat server on 127.0.0.1, points both
// settings at it, launches MainActivity under Robolectric and prints the address that the view shows.
@RunWith(RobolectricTestRunner.class)
public class AppRun {
	@Test
	public void start() throws Exception {
		// Port 0 lets the server pick a free port, read back with getListeningPort; the empty temp
		// folder holds no version.xml, so the update check gets a not-found answer.
		ChatServer server = new ChatServer(0, Files.createTempDirectory("chatserver").toFile());
		server.start();
		String address = "http://127.0.0.1:" + server.getListeningPort();
		System.setProperty("hosmobile", address);
		System.setProperty("chat", address);
		Robolectric.buildActivity(MainActivity.class).setup();
		System.out.println("MainActivity shows " + shadowOf(MainActivity.mXWalkView).getLastLoadedUrl());
		server.stop();
	}
}
