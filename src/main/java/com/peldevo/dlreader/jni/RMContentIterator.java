package com.peldevo.dlreader.jni;

import android.text.TextUtils;

/**
 * Used to visit the contents of the Reflow Map.
 */
public class RMContentIterator {

    /**
     * Native handle; it is nonzero from construction on, and release does not clear it.
     */
    private long mHandle = 0;

    /**
     * Creates an instance of RMContentIterator
     * 
     * @param handle handle to native object
     * @throws IllegalArgumentException illegal argument
     */
    public RMContentIterator(long handle) throws IllegalArgumentException {
        
        if (handle == 0)
            throw new IllegalArgumentException("No native object to attach to!");
        
        mHandle = handle;
    }
    
    /**
     * Releases the native resource associated with this object.
     */
    public void release() {
        // Native calls must run on the thread checked here.
        RMSDK_JNI.checkThread();
        releaseNative(mHandle);
    }

    /**
     * Gets the next piece of content.
     * @param filterBitmask mask including enumeration of what content to remove
     * @return a string of the next piece of content
     */
    public String next(int filterBitmask) {
        RMSDK_JNI.checkThread();
        return nextNative(mHandle, filterBitmask);
    }
    
    /**
     * Returns a string containing up to the specified number of characters, inserting a space for all whitespace,
     * and skipping all but one whitespace character (following a non-whitespace character) in a row.  For example:
     *     a b /nc     /n/nd e -> abc de
     * @param numCharsDesired is the maximum number of characters the caller wants.
     * @return a string containing up to the specified number of characters.  This method will return 
     *     less than the specified number of characters if the iterator reaches the end of the content.
     */
    public String getNextNCharsAndCollapseWhitespace(int numCharsDesired) {
    	RMLog.d("[DLReader]", "Entered RMContentIterator.getNextNChars");

    	int numCharsStored = 0;
    	StringBuilder sb = new StringBuilder();
    	
    	// Pieces are read one at a time; each appended piece counts as one character toward the
    	// limit.
    	String thisOutput = this.next(RMContentIteratorFlags.NONE);
    	String lastOutput = thisOutput;
    	
    	while (numCharsStored < numCharsDesired) {
    		// After a whitespace piece, further whitespace is skipped so a run is kept only once.
    		if ((lastOutput != null) && (lastOutput.matches("\\s"))) {
				while ((thisOutput != null) && (thisOutput.matches("\\s"))) {
					thisOutput = this.next(RMContentIteratorFlags.NONE);
				}
			}
    		
			// A null or empty piece means the content has run out, so the result may be shorter
			// than asked.
			if (TextUtils.isEmpty(thisOutput)) {
				break;
			}
			
			sb.append(thisOutput);
			lastOutput = thisOutput;
			numCharsStored += 1;
			thisOutput = this.next(RMContentIteratorFlags.NONE);
    	}

    	RMLog.d("[DLReader]", "Leaving RMContentIterator.getNextNChars");
    	// Any whitespace left, such as a newline, becomes a single space.
    	return sb.toString().replaceAll("\\s+", " ");
    }

    /**
     * Gets the previous piece of content.
     * @param filterBitmask mask including enumeration of what content to remove
     * @return a string of the previous piece of content
     */
    public String previous(int filterBitmask) {
        RMSDK_JNI.checkThread();
        return previousNative(mHandle, filterBitmask);
    }

    /**
     * Returns a string containing up to the specified number of characters, inserting a space for all whitespace,
     * and skipping all but one whitespace character (following a non-whitespace character) in a row.  The last character in the string is the
     * next piece of content found going backwards.  For example:
     *     a b /nc     /n/nd e -> abc de
     * @param numCharsDesired is the maximum number of characters the caller wants
     * @return a string containing up to the specified number of characters.  This method will return 
     *     less than the specified number of characters if the iterator reaches the beginning of the content.
     */
    public String getPreviousNCharsAndCollapseWhitespace(int numCharsDesired) {
    	RMLog.d("[DLReader]", "Entered RMContentIterator.getPreviousNChars");

    	int numCharsStored = 0;
    	StringBuilder sb = new StringBuilder();
    	
    	// Starts as null so whitespace at the very end is kept once before any skipping begins.
    	String lastOutput = null;
    	String thisOutput = this.previous(RMContentIteratorFlags.NONE);
    	
    	while (numCharsStored < numCharsDesired) {
    		if ((lastOutput != null) && (lastOutput.matches("\\s"))) {
    			while ((thisOutput != null) && (thisOutput.matches("\\s"))) {
    				thisOutput = this.previous(RMContentIteratorFlags.NONE);
    			}
    		}
    		
    		if (TextUtils.isEmpty(thisOutput)) {
				break;
			}
    		
			// Reading backwards, so each piece goes in front to keep the text in reading order.
			sb.insert(0, thisOutput);
			lastOutput = thisOutput;
			numCharsStored += 1;
    		
			thisOutput = this.previous(RMContentIteratorFlags.NONE);
    	}
    	
    	RMLog.d("[DLReader]", "Leaving RMContentIterator.getPreviousNChars");
    	
    	// The regular expression at the end removes a single leading whitespace character.
    	return sb.toString().replaceAll("\\s+", " ").replaceAll("^\\s", "");
    }
    
    /**
     * Gets a location for the last piece of content.
     * @return {@link RMLocation} for the last piece of content
     */
    public RMLocation getCurrentLocation() {
        RMSDK_JNI.checkThread();
        return getCurrentLocationNative(mHandle);
    }

    private native String nextNative(long handle, int filterBitmask);
    private native String previousNative(long handle, int filterBitmask);
    private native void releaseNative(long handle);
    private native RMLocation getCurrentLocationNative(long handle);
}
