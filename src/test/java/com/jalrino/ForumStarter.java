package com.jalrino;

import forum.ForumServer;

import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the forum stand-in of stubs/forum/ in the test JVM before the first test, on the port
 * that the JVM's proxy setting (http.proxyPort) names.
 */
public class ForumStarter extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		ForumServer.start(Integer.getInteger("http.proxyPort"),
				new File(System.getProperty("forum.data")));
	}
}
