/*
 * Static helpers that tests call around the app. bindServices must run first in each test, because
 * service and runStartedServices look up the controllers it stores. The forum helpers edit files
 * in the directory named by forum.live, which ForumStarter sets before any test. waitFor idles the
 * main looper, checks a condition and sleeps in a loop, because the app's AsyncTasks finish on
 * real pool threads and post their results back to the looper; settle is built on it.
 */
package com.jalrino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.jalrino.utils.DownloadService;
import com.jalrino.utils.UpdateService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part that Robolectric leaves undone: it creates the app's own services, hands their
 * binders to bindService, delivers started intents, starts the activities the app asks for, and
 * lets the main looper run while the app's background work finishes.
 */
public class Host {
	/**
	 * Keyed by service class, this map holds the controllers of the current test. It is static, so
	 * it outlives each test and bindServices must refill it.
	 */
	static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	/** Creates DownloadService and UpdateService and answers bindService with their binders. */
	public static void bindServices() {
		// Cleared first because a controller left from an earlier test would belong to an
		// application that Robolectric has already replaced.
		services.clear();
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Service> type : new Class[] { DownloadService.class, UpdateService.class }) {
			Intent intent = new Intent(app, type);
			// create() runs onCreate, and the binder handed to bindService comes from the same
			// created instance's onBind. Binding and started commands therefore reach one service
			// object.
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, type), controller.get().onBind(intent));
		}
	}

	/** The app's service of that type that the host created. */
	public static Service service(Class<? extends Service> type) {
		return services.get(type).get();
	}

	/** Delivers each intent the app started a service with to that service; returns how many. */
	public static int runStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		// Idling first lets pending main-thread work run, and that work may itself start services
		// before the loop drains them.
		shadowOf(Looper.getMainLooper()).idle();
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Any component that is not DownloadService is treated as UpdateService, the only
			// other type kept in services.
			Class<?> type = DownloadService.class.getName().equals(intent.getComponent().getClassName())
					? DownloadService.class : UpdateService.class;
			if (intent.getExtras() == null)
				continue; // Robolectric records each bindService intent here too
			// count doubles as the startId, so the first delivered intent gets 1 and the second 2.
			// The returned value equals the number delivered, and skipped bind intents are not
			// counted.
			services.get(type).withIntent(intent).startCommand(0, ++count);
		}
		return count;
	}

	/** Starts the activity that the given one asked for, as the system would. */
	public static <T extends Activity> T startNext(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity removes the oldest recorded start, so a test must take starts in
		// the order the app made them.
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected a start of " + type.getSimpleName() + ", got " + intent);
		// setup() drives the new activity through create, start, resume and making it visible, as
		// the system would.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Adds a file to the forum stand-in's data while the app runs (the sample data is a copy). */
	public static void addForumData(String name, String text) {
		try {
			// CREATE with APPEND adds to an existing file rather than replacing it, so a line
			// added to forums.txt joins the sections already listed; a name not yet present makes
			// a new file.
			Files.write(new File(System.getProperty("forum.live"), name).toPath(),
					text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Takes a file out of the forum stand-in's data while the app runs. */
	public static void removeForumData(String name) {
		// delete's boolean result is ignored, so removing a file that is absent passes without
		// error.
		new File(System.getProperty("forum.live"), name).delete();
	}

	/** Lets the app's background tasks end before the test's environment goes. */
	public static void settle() {
		// Cast to ThreadPoolExecutor to read its active count and queue; the app's background work
		// counts as ended only when both are empty.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Holds the app's background tasks until the returned pool runs them, in the order they came. */
	public static PausedExecutorService holdTasks() {
		PausedExecutorService pool = new PausedExecutorService();
		// Every later AsyncTask goes into this pool and runs only when the test calls runAll. A
		// test can therefore start several loads and finish them all in one step.
		ShadowPausedAsyncTask.overrideExecutor(pool);
		return pool;
	}

	/** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
	public static void waitFor(BooleanSupplier condition) {
		// Gives the app at most 20 seconds. Each pass idles the looper before testing, so results
		// posted from pool threads are delivered first, and a condition that already holds returns
		// on the first pass without sleeping.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			try {
				// 10 ms between passes gives the pool threads time to run instead of spinning.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
