package com.peldevo.dlreader.jni;

/**
 * This class describes a full book range.
 */
public class RMRange {
    
    private static final String TAG = "DL Reader [RMRange] ";
    
    private long mHandle = 0;

    /**
     * Constructor for a range in the {@link RMBook}
     * @param handle native handle
     */
    public RMRange(long handle) throws IllegalArgumentException {
        
        if (handle == 0)
            throw new IllegalArgumentException("No native object to attach to!");
        
        mHandle = handle;
    }
    
    /**
	 * Clears binding to mHandle, which binds to C/C++ objects
	 */
    public void release() {
        RMLog.d(TAG, "RMRange.release() called!");
        
        // Calling release again is harmless, since the handle is zeroed after the first call.
        if (mHandle != 0)
            releaseNative(mHandle);
        
        mHandle = 0;
    }
    
    /**
     * Getter for the start location of the range
     * 
     * @return RMLocation item of the start of the range
     * @throws Exception non-specific exception
     */
    public RMLocation getStartLocation() throws Exception {
    	// The new location owns its own native handle, and the caller must release it; a zero
    	// handle throws.
    	return new RMLocation(getStartLocationHandle(mHandle));
    }
    
    /**
     * Getter for the end location of the range
     * 
     * @return RMLocation item of the end of the range
     * @throws Exception non-specific exception
     */
    public RMLocation getEndLocation() throws Exception {
    	return new RMLocation(getEndLocationHandle(mHandle));
    }
    
    private native long getStartLocationHandle(long handle);
    private native long getEndLocationHandle(long handle);
    private native void releaseNative(long handle);
}
