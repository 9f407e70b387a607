/*
 * Keeps only the application context of whatever Context it is given, and does nothing more with
 * it.
 */
package com.torretro.afinal;

import android.content.Context;

/**
 * Stand-in for the maker's bitmap loader, which is not served: the image viewer only makes one,
 * and loads its images with Glide.
 */
public class FinalBitmap {
    private Context context;

    public FinalBitmap(Context context) {
        this.context = context.getApplicationContext();
    }
}
