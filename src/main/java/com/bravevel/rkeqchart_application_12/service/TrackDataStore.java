package com.bravevel.rkeqchart_application_12.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

/**
 * The saved copy of the USB drive's track list by flat index (SharedPreferences "music_tracks"),
 * written by {@link BTService#saveTrackCache()} and read back here.
 */
public class TrackDataStore {
    private static final String FILE = "music_tracks";

    public static String getTrackName(Context context, int index) {
        return prefs(context).getString("name_" + index, "");
    }

    public static int getFolderIndex(Context context, int index) {
        return prefs(context).getInt("folder_" + index, -1);
    }

    static TrackEntry load(Context context, int i) {
        return new TrackEntry(prefs(context).getInt("id_" + i, 0), getTrackName(context, i), getFolderIndex(context, i));
    }

    /** Replaces the saved list with tracks 0..count-1. */
    static void save(Context context, SparseArray<TrackEntry> tracks, int count) {
        SharedPreferences.Editor e = prefs(context).edit().clear();
        for (int i = 0; i < count; i++) {
            TrackEntry t = tracks.get(i);
            if (t != null) {
                e.putString("name_" + i, t.getName()).putInt("folder_" + i, t.getFolderIndex()).putInt("id_" + i, t.getId());
            }
        }
        e.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }
}
