/*
 * Tests two widgets under Robolectric. The first is ColumnGridLayoutManager, whose span count
 * after layout is expected to depend on the screen size class set by each test's qualifiers. The
 * second is CustomCheckboxPreference, whose binding is expected to let the title wrap.
 */
package com.peldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolders;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
    /** A grid of 2 columns in a RecyclerView twice as wide as the screen, once laid out. */
    private int spanCountOfWideGrid()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        // Twice the screen's width in pixels; at mdpi one dp is one pixel, so the 800dp large
        // screen gives 1600 px.
        int width = 2 * activity.getResources().getDisplayMetrics().widthPixels;
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 100));
        // Running the main looper performs the layout pass, and the span count is read only after
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large-mdpi")
    public void largeScreenTakesTheColumnWidthNearestScreenWidthBySpanCount()
    {
        // 1600 px wide: 4 columns of 400 px, as the 800 px screen / 2.
        assertEquals(4, spanCountOfWideGrid());
    }

    /**
     * On a normal-size screen the grid is expected to keep the span count it was given, even in a
     * view twice the screen's width.
     */
    @Test
    @Config(qualifiers = "w400dp-h700dp-normal-mdpi")
    public void normalScreenKeepsTheSpanCount()
    {
        assertEquals(2, spanCountOfWideGrid());
    }

    @Test
    public void checkboxPreferenceTitleWraps()
    {
        Context context = RuntimeEnvironment.getApplication();
        LinearLayout layout = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        layout.addView(title);
        // The view holder comes from PreferenceViewHolders because its constructor is
        // package-private; the preference finds the title by android.R.id.title.
        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolders.of(layout));
        assertFalse(title.isSingleLine());
    }
}
