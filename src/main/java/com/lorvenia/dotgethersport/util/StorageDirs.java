/*
 * Picks a root folder for the app's files. It uses app-specific external storage when available
 * and the internal files folder otherwise, and creates the folder.
 */
package com.lorvenia.dotgethersport.util;

import android.content.Context;

import java.io.File;

/**
 * The app's folder for its own files.
 */
public class StorageDirs {

    private File rootDir;

    private StorageDirs(Context context) {
        rootDir = context.getExternalFilesDir(null);
        if (rootDir == null) {
            rootDir = context.getFilesDir();
        }
        // The mkdirs result is not checked. An existing folder is left as it is.
        rootDir.mkdirs();
    }

    public static StorageDirs getInstance(Context context) {
        // Each call builds a new object. The application context keeps an activity from being
        // held.
        return new StorageDirs(context.getApplicationContext());
    }

    public File getRootDir() {
        return rootDir;
    }
}
