/*
 * Subclass of PhotoView's attacher that adds nothing; it fits zoom handling onto the given
 * ImageView.
 */
package com.torretro.image;

import android.widget.ImageView;

/**
 * PhotoView's attacher, with its listeners (OnViewTapListener, ...).
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

    public PhotoViewAttacher(ImageView imageView) {
        super(imageView);
    }
}
