/*
 * Wraps a native table-of-contents node by its handle and caches its title and location in Java.
 * The constructor fetches both at once, so they stay readable after release(); child access and
 * child counts reach native code only while the handle is non-zero.
 */
package com.peldevo.dlreader.jni;

public class RMTocItem 
{
	private long handle = 0;
	private String title = null;
	private String location = null;

	public RMTocItem(long nativeHandle)
			throws Exception 
	{
		if (nativeHandle == 0)
		{
			throw new Exception( "No native object to attach to!" );
		}
		this.handle = nativeHandle;

		getTitle();
		getLocation();
	}

	public String getLocation() 
	{
		if ((this.handle != 0) && this.location == null)
		{
			this.location = getLocationNative(this.handle);
		}
		return this.location;
	}

	/**
	 * Only fills an empty field; once a value is cached, later calls are ignored.
	 */
	public void setLocation(String locationX)
	{
		if (this.location == null && locationX != null) 
		{
			this.location = locationX;
		}
	}

	public String getTitle() 
	{
		if ((this.handle != 0) && this.title == null)
		{
			this.title = getTitleNative(this.handle);
		}
		return this.title;
	}

	public void setTitle(String titleX)
	{
		if (this.title == null && titleX != null) 
		{
			this.title = titleX;
		}
	}

	public RMTocItem getChild(int index) 
	{
		RMTocItem temp = null;

		if (this.handle != 0)
		{
			temp = getChildNative(this.handle, index);
		}

		return temp;
	}

	public int getChildCount() 
	{
		int childCount = 0;

		if (this.handle != 0)
		{
			childCount = getChildCountNative(this.handle);
		}

		return childCount;
	}

	/**
	 * Zeroing the handle makes later child calls return null or 0, and a second release skips the
	 * native call.
	 */
	public void release() 
	{
		if (this.handle != 0) 
		{
			releaseNative(this.handle);
		}

		this.handle = 0;
	}

	private native RMTocItem getChildNative(long handleX, int index);

	private native String getLocationNative(long handleX);

	private native String getTitleNative(long handleX);

	private native int getChildCountNative(long handleX);

	private native void releaseNative(long handleX);
}
