package com.peldevo.dlreader.jni;

import android.graphics.RectF;

/**
 * Provides highlight and selection information.
 */
public class RMRangeInfo {
    
    private long mHandle = 0;
    
    /**
     * Constructor for inspecting text highlights within an {@link RMBook}
     * @param handle native handle
     * @throws IllegalArgumentException indicates some combination of illegal arguments
     */
    public RMRangeInfo(long handle) throws IllegalArgumentException {
        if (handle == 0)
            throw new IllegalArgumentException("No native object to attach to!");
        
        mHandle = handle;
    }
    
    /**
     * Getter for amount of individual highlight boxes in the in the {@link RMBook}
     * @return integer amount of highlight boxes
     */
    public int getBoxCount() {
        
        // Once released, the box count reads as 0 and each box as null.
        return (mHandle != 0) ? getBoxCountNative(mHandle) : 0;
    }
    
    /**
     * Getter for the highlight boxes in the {@link RMBook}
     * @param index the value to reference a box
     * @param viewCoordinates true if box is in screen coordinates, false if box is in page coordinates
     * @return a RectF corresponding to a highlightable box
     */
    public RectF getBox(int index, boolean viewCoordinates) {
        
        return (mHandle != 0) ? (RectF) getBoxNative(mHandle, index, viewCoordinates) : null;
    }
    
    /**
     * Clears binding to mHandle, which binds to C/C++ objects
     */
    public void release() {
        // The handle is zeroed here, so a second release does nothing.
        if (mHandle != 0)
            releaseNative(mHandle);
        mHandle = 0;
    }
    
    private native int getBoxCountNative(long handle);
    private native Object getBoxNative(long handle, int index, boolean viewCoordinates);
    private native void releaseNative(long handle);
}
