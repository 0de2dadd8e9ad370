/*
 * A JUnit RunListener that runs once, before any test. It first copies the sample files, then
 * publishes the copy's path, and only then starts ForumServer on that copy, so every request the
 * app makes reads the live copy.
 */
package com.jalrino;

import forum.ForumServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the forum stand-in of stubs/forum/ in the test JVM before the first test, on the port
 * that the JVM's proxy setting (http.proxyPort) names. It serves a copy of the sample data, named
 * by the property forum.live, so that a test can add forums and posts while the app runs.
 */
public class ForumStarter extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		File live = Files.createTempDirectory("forum").toFile();
		// forum.data must name a directory: for anything else listFiles gives null, and the loop
		// throws before the server starts.
		for (File file : new File(System.getProperty("forum.data")).listFiles())
			Files.copy(file.toPath(), new File(live, file.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		// Set before the server starts; Host.addForumData and removeForumData find the copy
		// through this property.
		System.setProperty("forum.live", live.getPath());
		ForumServer.start(Integer.getInteger("http.proxyPort"), live);
	}
}
