package com.peldevo.dlreader.jni;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;

/**
 * RMLocation represents a single location in a book.
 */
public class RMLocation implements Comparable<RMLocation> {

    private static final String TAG = "DL Reader [RMLocation] ";
    
    private long mHandle = 0;
    
    /**
     * -1 means not fetched yet; the value is fetched once from native code and kept.
     */
    private double mPagePosition = -1;
    private String mBookmark = null;
    
    /**
     * Constructor for a single location in the {@link RMBook}
     * @param handle native handle
     * @throws Exception non-specific exception
     */
    public RMLocation(long handle) throws Exception {
        if (handle == 0)
            throw new Exception("No native object to attach to!");
        
        mHandle = handle;
    }
    
    /**
     * Getter for a double represenation of the RMLocation in the {@link RMBook}
     * @return double of the RMLocation
     */
    public double getPagePosition() {
        
        // After release the handle is 0, so only a value cached earlier can be returned.
        if(mHandle != 0 && mPagePosition == -1) {
            RMSDK_JNI.checkThread();
            mPagePosition = getPagePositionNative(mHandle);
        }

        return mPagePosition;
    }
    
    /**
     * Getter for a String representation of the RMLocation in the {@link RMBook}
     * @return String of the RMLocation
     */
    public String getBookmark() {
        
        if(mHandle != 0 && mBookmark == null) {
            RMSDK_JNI.checkThread();
            mBookmark = getBookmarkNative(mHandle);
        }
        
        return mBookmark;
    }
    
	@Override
	/**
	 * Compares the position of this location in the book with another location
	 * @param another RMLocation to compare to
	 * @return -1, 0 or 1 depending on the relative order of the two locations
	 * @throws AssertionFailedError if any value other than -1, 0, or 1 results
	 */
	public int compareTo(RMLocation another) throws AssertionFailedError {
		
		// -2 stays when either handle was released, so the assertion below fails instead of giving
		// a false order.
		int result = -2;

		if (mHandle != 0 && another.getHandle() != 0) {
            RMSDK_JNI.checkThread();
			result = compareNative(mHandle, another.getHandle());
		}
		Assert.assertTrue((result == -1) || (result == 0) || (result == 1));
		return result;
	}
	
	public long getHandle() {
        return mHandle;
    }
	
	/**
	 * Clears binding to mHandle, which binds to C/C++ objects
	 */
	public void release() {
        RMLog.d(TAG, "RMLocation.release() called!");
        RMSDK_JNI.checkThread();
        if (mHandle != 0) {
            releaseNative(mHandle);
        }
        // Zeroed so a second release does not free the native object twice.
        mHandle = 0;
    }

    private native double getPagePositionNative(long handle);
    private native String getBookmarkNative(long handle);
    private native int compareNative(long handle1, long handle2);
    private native void releaseNative(long handle);
}
