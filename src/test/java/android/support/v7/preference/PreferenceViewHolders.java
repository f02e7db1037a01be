package android.support.v7.preference;

import android.view.View;

/**
 * Makes a PreferenceViewHolder, whose constructor is package-private, for tests.
 */
public class PreferenceViewHolders
{
    /**
     * The class sits in the support library's package so that it can reach the package-private
     * constructor.
     */
    public static PreferenceViewHolder of(View view)
    {
        return new PreferenceViewHolder(view);
    }
}
