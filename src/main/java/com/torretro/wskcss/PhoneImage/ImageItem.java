/*
 * Plain holder for one MediaStore image row: the file path, display name and date taken, all in
 * public mutable fields.
 */
package com.torretro.wskcss.PhoneImage;

/**
 * One image of the device.
 */
public class ImageItem {
    public String path;
    public String name;
    public long time;

    public ImageItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }
}
