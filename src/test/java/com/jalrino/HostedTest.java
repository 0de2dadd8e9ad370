/*
 * Subclasses inherit the per-test service setup and the wait at the end, and add only test
 * methods.
 */
package com.jalrino;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A test of the app under Robolectric with the host's part done: the app's services bound before
 * it, its background tasks ended after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

	@Before
	public void bindServices() {
		Host.bindServices();
	}

	@After
	public void settle() {
		Host.settle();
	}

	/**
	 * Casts the found view to TextView, so an id of another view type throws ClassCastException
	 * and an id that is not present throws NullPointerException.
	 */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
