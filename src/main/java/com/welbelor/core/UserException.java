/*
 * Exception whose message is a localized string resource formatted with the given arguments; the
 * resource id and arguments are also stored on the instance.
 */
package com.welbelor.core;

import android.content.Context;

/**
 * Produces exceptions that are suitable for showing to a user.
 * 
 */
public class UserException extends Exception {

    private static final long serialVersionUID = 4647349915452330795L;

    int resourceId;
    Object[] args;

    public UserException(Context context, int resourceId, Object... args) {
        super(String.format(context.getString(resourceId), args));
        this.resourceId = resourceId;
        this.args = args;
    }

    /**
     * Resolves the string through the application-wide context instead of a passed-in one.
     */
    public UserException(int resourceId, Object... args) {
        super(Application.getContext().getString(resourceId, args));
        this.resourceId = resourceId;
        this.args = args;
    }
}
