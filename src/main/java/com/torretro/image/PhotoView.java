/*
 * Subclass of PhotoView's zoomable ImageView that adds nothing of its own. Its three constructors
 * match the parent's, so it can be inflated from XML with or without a style.
 */
package com.torretro.image;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A zoomable image view: PhotoView's.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
