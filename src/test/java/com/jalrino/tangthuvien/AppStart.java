/*
 * Runs the launcher activity once and prints its title, its tab row and the names in the home list
 * to standard output. It does not extend HostedTest, so it binds the services itself, and it waits
 * until the list has rows on screen before reading them.
 */
package com.jalrino.tangthuvien;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrino.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host does: Robolectric creates the launcher activity, HomeActivity, with
 * the forum stand-in running, and this prints what the screen shows. Not part of the test run; it
 * asserts nothing. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Host.bindServices();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(R.id.list_home);
		// getChildCount counts only rows that are laid out, so the printed names can be fewer than
		// the adapter holds.
		Host.waitFor(() -> list.getChildCount() > 0);
		System.out.println("== " + home.getTitle());
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		StringBuilder tabs = new StringBuilder();
		// The current tab is wrapped in brackets and the others in spaces: with titles A, B and C
		// and tab 1 current, the line reads " A [B] C ".
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			tabs.append(i == pager.getCurrentItem() ? "[" : " ")
					.append(pager.getAdapter().getPageTitle(i).toString().trim())
					.append(i == pager.getCurrentItem() ? "]" : " ");
		System.out.println(tabs);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  * " + ((TextView) row.findViewById(R.id.tv_name)).getText());
		}
	}
}
