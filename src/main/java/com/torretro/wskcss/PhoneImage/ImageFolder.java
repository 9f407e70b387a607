/*
 * Holds one image folder's title, cover image, path and image list, and treats two folders as
 * equal when their path strings match.
 */
package com.torretro.wskcss.PhoneImage;

import android.text.TextUtils;

import java.util.List;

/**
 * @类名: ImageFolder
 */
public class ImageFolder {
    public String title;
    public ImageItem cover;
    public String path;
    public List<ImageItem> images;

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // An argument that is not an ImageFolder throws on the cast, and after logging it falls
        // back to Object.equals, which is identity.
        try {
            ImageFolder other = (ImageFolder) o;
            return TextUtils.equals(other.path, this.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
