/*
 * Builds URIs for a "Digital Editions" folder, its "thumbnails" subfolder and a
 * ".adobe-digital-editions" folder under the external storage directory, and creates them on
 * demand. The constructor records the storage root and mount state once. Later calls turn the
 * stored URIs into File objects and create any missing folder one level at a time.
 */
package com.peldevo.dlreader;

import android.os.Environment;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class StorageUtil {
    /**
     * These two fields are filled by the make*Folder methods and are null until the first such
     * call.
     */
    private File digitalEditionsDirectory = null;
    private File thumbnailsDirectory = null;
    private URI sdcard;
    /**
     * Taken once at construction: true only when the state equals MEDIA_MOUNTED, and never
     * refreshed.
     */
    private boolean sdcardIsWritable = false;
    private URI digitalEditions;
    private URI adobeDigitalEditions;
    private URI thumbnails;
    
    public StorageUtil() {
        // Must run first, because the URIs below are built by appending to sdcard, which this
        // sets.
        updateExternalStorageState();
        try {
            // The space is written as %20 because a URI cannot hold a raw one; new File(URI)
            // decodes it, so the folder on disk is "Digital Editions". Appending works only if
            // sdcard ends with a slash.
            digitalEditions = new URI(sdcard + "Digital%20Editions/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        try {
            adobeDigitalEditions = new URI(sdcard + ".adobe-digital-editions/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        try {
            thumbnails = new URI(digitalEditions.toString() + "thumbnails/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public boolean isWritable() {
        return sdcardIsWritable;
    }

    private void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        sdcard = Environment.getExternalStorageDirectory().toURI();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            sdcardIsWritable = true;
        } else {
            // The external storage isn't writeable
            sdcardIsWritable = false;
        }
    }

    public File getDigitalEditionsFolder() {
        makeDigitalEditionsFolder();
        return digitalEditionsDirectory;
    }

    public File getThumbnailsFolder() {
        makeThumbnailsFolder();
        return thumbnailsDirectory;
    }

    public boolean makeDigitalEditionsFolder() {
        // Returns true only if this call created the folder; a folder that already exists or a
        // failed mkdir both return false.
        boolean directoryExists = false;
        digitalEditionsDirectory = new File(digitalEditions);
        if (!digitalEditionsDirectory.exists()) {
            directoryExists = makeDirectory(digitalEditions);
        }
        return directoryExists;
    }

    public boolean makeAdobeDigitalEditionsFolder() {
        boolean directoryExists = false;
        File adobeDigitalEditionsDirectory = new File(adobeDigitalEditions);
        if (!adobeDigitalEditionsDirectory.exists()) {
            directoryExists = makeDirectory(adobeDigitalEditions);
        }
        return directoryExists;
    }

    public boolean makeThumbnailsFolder() {
        boolean directoryExists = false;
        // The parent is made first because makeDirectory uses mkdir, which cannot create missing
        // parent folders.
        makeDigitalEditionsFolder();
        thumbnailsDirectory = new File(thumbnails);
        if (!thumbnailsDirectory.exists()) {
            directoryExists = makeDirectory(thumbnails);
        }
        return directoryExists;
    }

    private boolean makeDirectory(URI directoryName) {
        boolean createdDirectory = false;
        File directory = new File(directoryName);
        if (!directory.exists()) {
            // mkdir creates a single level and returns false if the parent is missing or the
            // folder cannot be made.
            createdDirectory = directory.mkdir();
        }
        return createdDirectory;
    }

}
