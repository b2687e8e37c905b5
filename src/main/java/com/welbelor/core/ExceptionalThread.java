package com.welbelor.core;

import android.content.Context;

/** Thread that captures the exception thrown by its work.
 *
 * Used for when exceptions are likely to be thrown, but are not harmful or have special handling.
 * 
 */
public abstract class ExceptionalThread extends Thread {

    Context context;

    public ExceptionalThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            runWithException(context);
        }
        catch (Exception e) {
            exception = e;
        }
    }
    public abstract void runWithException(Context context) throws Exception;


    /**
     * The field is not volatile; it should be read after join(), which makes the write visible to
     * the reading thread.
     */
    Exception exception;
    public Exception getException() { return exception; }
}
