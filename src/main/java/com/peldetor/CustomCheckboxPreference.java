/*
 * Preference that binds like a normal checkbox preference, then turns off single-line mode on the
 * bound title view so a long title can wrap.
 */
package com.peldetor;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/*
 * A CheckBoxPreference whose title may wrap over several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
	public CustomCheckboxPreference (Context context) {
		super (context);
	}

	public CustomCheckboxPreference (Context context, AttributeSet attrs) {
		super (context, attrs);
	}

	public CustomCheckboxPreference (Context context, AttributeSet attrs, int defStyleAttr) {
		super (context, attrs, defStyleAttr);
	}

	public CustomCheckboxPreference (
		Context context, AttributeSet attrs,
		int defStyleAttr, int defStyleRes) {
		super (context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public final void onBindViewHolder (PreferenceViewHolder view) {
		// Super runs first so the title view already holds its text and default settings before
		// they are changed.
		super.onBindViewHolder(view);
		TextView textView =
			(TextView) view.findViewById (android.R.id.title);
		// The bound layout may not contain a view with the framework title ID, in which case
		// nothing is changed.
		if (textView != null) {
			textView.setSingleLine (false);
		}
	}
}
