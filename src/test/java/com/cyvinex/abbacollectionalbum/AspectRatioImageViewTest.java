/*
 * Robolectric tests of AspectRatioImageView's measuring. A view holding a 200x100 drawable is
 * measured under each aspect flag, with exact and at-most specs, and its measured size is compared
 * with the expected one. A second test checks the album art of the Audio472455 activity against
 * its root's width after full setup.
 */
package com.cyvinex.abbacollectionalbum;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/** A view with a 200x100 drawable, measured with the given specs. */
	private View measured(String flags, float heightRatio, int width, int height) {
		// The attributes are given as strings, as layout XML would supply them; ratioParent names
		// the id that is set on the root created below.
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectFlags, flags)
				.addAttribute(R.attr.heightRatio, Float.toString(heightRatio))
				.addAttribute(R.attr.ratioParent, "@id/album_root")
				.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		FrameLayout root = new FrameLayout(activity);
		root.setId(R.id.album_root);
		// The root is never measured itself; its 400x100 layout params give the ancestor height of
		// 100 that the capped case uses.
		root.setLayoutParams(new ViewGroup.LayoutParams(400, 100));
		root.addView(view);
		view.measure(width, height);
		return view;
	}

	private static void assertSize(int width, int height, View view) {
		// Comparing both sizes as one "WxH" string shows width and height together in a failure
		// message.
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void sizesToDrawableRatioInEachModeAndCap() {
		// An exact width of 300 and the 2:1 drawable give a height of 150, well under the 1000
		// limit.
		assertSize(300, 150, measured("heightFromWidth", 1f, makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST)));
		assertSize(180, 90, measured("widthFromHeight", 1f, makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(90, EXACTLY)));
		// With both flags and limits of 300 and 90, the height limit binds: 90 high gives 180
		// wide.
		assertSize(180, 90, measured("heightFromWidth|widthFromHeight", 1f, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(90, AT_MOST)));
		// Capped to half the ancestor's height of 100: fits inside 300x50.
		assertSize(100, 50, measured("heightFromWidth|widthFromHeight", 0.5f, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(1000, AT_MOST)));
	}

	@Test
	public void screenArtKeepsItsRatioAtScreenWidth() {
		// setup takes the activity through create, start, resume and visible, so its views have
		// been laid out and getWidth returns real sizes.
		ActivityController<Audio472455> c = Robolectric.buildActivity(Audio472455.class).setup();
		View art = c.get().findViewById(R.id.album_art);
		int screenWidth = c.get().findViewById(R.id.album_root).getWidth();
		// The art must be as wide as the root and half as high, with the height rounded down by
		// integer division.
		assertEquals(screenWidth + "x" + screenWidth / 2, art.getWidth() + "x" + art.getHeight());
		c.destroy();
	}
}
