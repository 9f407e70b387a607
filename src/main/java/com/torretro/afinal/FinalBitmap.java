package com.torretro.afinal;

import android.content.Context;

/**
 * The bitmap loader of the image viewer; the viewer loads its images with Glide.
 */
public class FinalBitmap {
    private Context context;

    public FinalBitmap(Context context) {
        this.context = context.getApplicationContext();
    }
}
