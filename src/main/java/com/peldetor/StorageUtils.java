package com.peldetor;

import android.os.Environment;

public class StorageUtils
{
    /**
     * Whether the external storage, which holds the audio cache folder, is mounted for writing.
     */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
