/*
 * Keeps a folder list in one private preferences file with four keys per folder index (name_,
 * start_, count_ and valid_ followed by the index). save writes the whole list in one edit, and
 * load or getFolderName read one folder back by index.
 */
package com.bravevel.rkeqchart_application_12.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

/**
 * The saved copy of the USB drive's folder list (SharedPreferences "music_folders"), written by
 * {@link BTService#saveFolderCache()} and read back here.
 */
public class TrackFolderStore {
    private static final String FILE = "music_folders";

    public static String getFolderName(Context context, int folderIndex) {
        // A folder index that was never saved reads as the empty string.
        return prefs(context).getString("name_" + folderIndex, "");
    }

    static FolderInfo load(Context context, int i) {
        SharedPreferences p = prefs(context);
        return new FolderInfo(p.getString("name_" + i, ""), p.getInt("start_" + i, 0),
                p.getInt("count_" + i, 0), p.getBoolean("valid_" + i, false));
    }

    /** Replaces the saved list with folders 0..count-1. */
    static void save(Context context, SparseArray<FolderInfo> folders, int count) {
        // clear() runs in the same edit, so folders at or beyond count from an earlier save are
        // dropped. A null entry leaves its index unsaved, and load then returns "", 0, 0 and false
        // for it.
        SharedPreferences.Editor e = prefs(context).edit().clear();
        for (int i = 0; i < count; i++) {
            FolderInfo f = folders.get(i);
            if (f != null) {
                e.putString("name_" + i, f.getName()).putInt("start_" + i, f.getTrackStart())
                        .putInt("count_" + i, f.getTrackCount()).putBoolean("valid_" + i, f.isValid());
            }
        }
        e.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
