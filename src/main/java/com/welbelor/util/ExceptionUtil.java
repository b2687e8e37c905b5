/*
 * Walks the cause chain from e and returns the first throwable of the given type, or null.
 */
package com.welbelor.util;

public class ExceptionUtil {
    
    @SuppressWarnings("unchecked")
    public static <T> T findCause(Throwable e, Class<? extends Throwable> type) {
        if(e == null) return null;
        return type.isInstance(e) ? (T) e : findCause(e.getCause(), type);
    }
}
