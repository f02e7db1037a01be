package com.peldetor;

import android.content.Context;
import android.content.res.Configuration;

public class DisplayUtils {

	// Whether the screen is large or bigger
	static boolean isLargeScreen (Context context) {
		return (context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	// The screen's width in pixels
	static int getScreenWidth (Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
