/*
 * Builds Uris for Fresco from a resource id or a file path; both methods are static and keep no
 * state.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

import android.net.Uri;

import java.io.File;

/**
 * Uris in the forms Fresco loads.
 */
public final class UriHelper {

    private UriHelper() {
    }

    /**
     * A "res:/<id>" Uri for a drawable or raw resource of this app.
     */
    public static Uri resourceUri(int resId) {
        // Because a scheme is set, the builder makes the path absolute, so id 42 gives "res:/42".
        return new Uri.Builder().scheme("res").path(String.valueOf(resId)).build();
    }

    /**
     * A "file://" Uri for a local path.
     */
    public static Uri fileUri(String path) {
        // File resolves a relative path against the process's working directory, so pass a full
        // path.
        return Uri.fromFile(new File(path));
    }
}
