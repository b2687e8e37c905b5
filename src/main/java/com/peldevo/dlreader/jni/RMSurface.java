/*
 * Wraps a page bitmap with its page tag, orientation and bookmark, and the constructor rejects a
 * null bitmap or any config other than ARGB_8888, matching BYTES_PER_PIXEL of 4.
 */
package com.peldevo.dlreader.jni;

import android.graphics.Bitmap;

import java.io.IOException;

public class RMSurface
{
    public static final int BYTES_PER_PIXEL = 4;
    private Bitmap m_bitmapSurface;
    public String m_pageTagID = "";
    public String bookmark;

    public int m_orientation = 0;

    public RMSurface(Bitmap bitmap, String tagX, int orientationX, String bookmark) throws IOException
    {
        if (bitmap == null)
        {
            throw new IOException("No bitmap available when constructing RMSurface");
        }

        // new String throws NullPointerException on a null tag, so tagX must be non-null; the
        // one-argument constructor passes "".
        m_pageTagID = new String(tagX);
        m_orientation = orientationX;
        m_bitmapSurface = bitmap;
        this.bookmark = bookmark;

        // Checked after the fields are set, but throwing means the object is never handed back.
        if (m_bitmapSurface.getConfig().compareTo(Bitmap.Config.ARGB_8888) != 0)
        {
            throw new IOException("Incompatible bitmap format when constructing RMSurface");
        }
    }

    public RMSurface(Bitmap bitmap) throws IOException
    {
        this(bitmap, "", 0, null);
    }

    public Bitmap getBitmap()
    {
        return m_bitmapSurface;
    }

}
