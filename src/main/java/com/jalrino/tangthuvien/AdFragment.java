/*
 * Inflates a bar layout and colours its top line from the static ChapterAdapter.textColor.
 * setTopLine can be called again to reapply that colour after it changes.
 */
package com.jalrino.tangthuvien;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrino.adapters.ChapterAdapter;

/**
 * Stand-in for the readers' ad banner: a plain placeholder bar, with no ad network behind it. Its
 * top line takes the text colour of the current reading style.
 */
public class AdFragment extends Fragment {

	View mTopLine;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ad, container, false);
		mTopLine = view.findViewById(R.id.top_line);
		setTopLine();
		return view;
	}

	public void setTopLine() {
		// mTopLine is null until onCreateView has run, so a call made before that does nothing;
		// onCreateView then colours the line itself.
		if (mTopLine != null) {
			mTopLine.setBackgroundResource(ChapterAdapter.textColor);
		}
	}
}
