package com.peldevo.dlreader.jni;

/**
 * Flags describing the context in which a hit test is requested.
 * 
 * Flags can be combined to support different contexts.  For example, a down-click involves user
 * interaction and opens the interactive portion of the eventing lifecycle.  So we would pass 
 * RMHitTestFlags.EVENT | RMHitTestFlags.FORCE.  For up-clicks, we send the same flags.  For drag
 * and move events we only need to send the EVENT flag, but not FORCE so we can "soft" hit test
 * a link without opening it.
 */
public final class RMHitTestFlags {
	/**
	 * No flags
	 */
    public static int NONE = 0;
    /**
     * Hit testing is happening during the event handler.
     */
    public static int EVENT = initializeEvent();
    /**
     * Perform a "hot-test" for links only.
     */
    public static int SELECT = initializeSelect();
    /**
     * Force hit testing.
     */
    public static int FORCE = initializeForce();
    
    /**
     * Initializes a Java int of the JNI constant for Event.
     * 
     * @return a Java int of the JNI constant
     */
    protected static final int initializeEvent() {
        // Values are set by the native library when the class loads; NONE is the only fixed value.
        return initializeEventNative();
    }
    
    /**
     * Initializes a Java int of the JNI constant for Select.
     * 
     * @return a Java int of the JNI constant
     */
    protected static final int initializeSelect() {
        return initializeSelectNative();
    }
    
    /**
     * Initializes a Java int of the JNI constant for Force.
     * 
     * @return a Java int of the JNI constant
     */
    protected static final int initializeForce() {
        return initializeForceNative();
    }
    
    private static native int initializeEventNative();
    private static native int initializeSelectNative();
    private static native int initializeForceNative();
   
}
