package com.peldevo.dlreader.jni;

/**
 * Flags describing the context in which a portion of the book is processed.
 * 
 * This is the renderer's guess as to the priority of the task being performed in order to properly 
 * optimize the render cache.
 * 
 * Flags can be combined to support different contexts.
 */
public final class RMProcessingKindFlags {
	/**
	 * Low priority task such as thumbnail and preloading.
	 */
	public static int BACKGROUND = initializeBackground();
	/**
	 * Tasks that are done in response to user interaction.
	 */
	public static int FOREGROUND = initializeForeground();
	/**
	 * Process data that will keep the system in a usable state, such as the hot-zones and table of contents.
	 * This might be considered higher priority than FOREGROUND in a low memory situation (and given the lower 
	 * priority of other flags).
	 */
	public static int RENDER = initializeRender();
	/**
	 * Any kind of searching for a piece of information such as the index page.
	 */
	public static int SEARCH = initializeSearch();
	/**
	 * Perform hot-zone testing for selection and eventing.
	 */
	public static int HIT_TEST = initializeHitTest();
	
    /**
     * Priority flags read from the native library once, when the class loads.
     */
    private static int initializeBackground() {
        return initializeBackgroundNative();
    }
    private static int initializeForeground() {
        return initializeForegroundNative();
    }
    private static int initializeHitTest() {
        return initializeHitTestNative();
    }
    private static int initializeSearch() {
        return initializeSearchNative();
    }
    private static int initializeRender() {
        return initializeRenderNative();
    }
    private static native int initializeBackgroundNative();
    private static native int initializeForegroundNative();
    private static native int initializeHitTestNative();
    private static native int initializeSearchNative();
    private static native int initializeRenderNative();
           
}
