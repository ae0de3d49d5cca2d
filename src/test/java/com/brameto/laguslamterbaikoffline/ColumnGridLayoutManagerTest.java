/*
 * Lays out a RecyclerView fixed at 1600 px wide under two screen configurations and reads the span
 * count that ColumnGridLayoutManager settles on. On the large screen it becomes 4; on the normal
 * screen it stays at the starting 3. Each test builds a fresh activity, so only the @Config
 * qualifiers differ between the two runs.
 */
package com.brameto.laguslamterbaikoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's example, a RecyclerView 1600 px wide laid out by a ColumnGridLayoutManager
 * that starts at 3 spans.
 */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	private static int spanCountOnceLaidOut() {
		// setup runs the activity through create, start and resume, so its content view can be
		// laid out.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(layoutManager);
		FrameLayout content = new FrameLayout(activity);
		// A fixed 1600 by 800 size makes the width independent of the configured screen.
		content.addView(recyclerView, new FrameLayout.LayoutParams(1600, 800));
		activity.setContentView(content);
		// Layout runs on the main looper, so it is idled before the width is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Guards against reading the span count before layout has given the view its width.
		assertEquals(1600, recyclerView.getWidth());
		return layoutManager.getSpanCount();
	}

	/** 1200 px usable over 3 spans gives 400 px columns, which 4 spans of 1600 px match. */
	@Test
	@Config(qualifiers = "w1200dp-h900dp-xlarge-mdpi")
	public void largeScreenTakesTheClosestColumnWidth() {
		assertEquals(4, spanCountOnceLaidOut());
	}

	@Test
	@Config(qualifiers = "w400dp-h700dp-normal-mdpi")
	public void otherScreensKeepTheCount() {
		assertEquals(3, spanCountOnceLaidOut());
	}
}
