/*
 * Passes the given path straight to the listener, unchanged and synchronously on the caller's
 * thread; nothing is read, copied or sent here.
 */
package com.torretro.wskcss.util;

public class FileUploader {

    /**
     * Readies a local file for upload and hands its path on. The files the chat sends (a
     * recording, a picked or taken photo) are uploaded as they are.
     */
    public static void prepare(String filePath, FileUploadListener listener) {
        listener.onPrepared(filePath);
    }

    public interface FileUploadListener {
        void onPrepared(String filePath);
    }
}
