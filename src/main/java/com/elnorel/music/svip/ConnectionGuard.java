/*
 * Single static check that the external storage, which holds the audio cache folder, is mounted
 * for writing.
 */
package com.elnorel.music.svip;

import android.os.Environment;

//Checks that what the cache needs is there before work starts
public class ConnectionGuard {

    //True when the external storage is mounted and writable
    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
