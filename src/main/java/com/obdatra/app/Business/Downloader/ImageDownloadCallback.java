/*
 * Receives the id of a request whose image file was saved.
 */
package com.obdatra.app.Business.Downloader;

/**
 * Told when an ImageDownloadTask has saved its image.
 */
public interface ImageDownloadCallback {

    void onImageDownload(long requestId);
}
