package com.pf.inktera.activities.utils;

import com.welbelor.core.Application;
import com.welbelor.model.OrderItem;

import java.io.File;
import java.util.Comparator;

/** 
 * Orders library items:
 * downloaded items come first, most recently modified local file first;
 * items not yet downloaded follow, ordered by createdAt.
**/
public class RecentLibraryItemCatalogPairComparator implements Comparator<OrderItem> {
	public static final String TAG = Application.TAG("COMPARATOR");
    public static final boolean DEBUG = false;
    
	/**
	 * Downloaded items sort before items not downloaded, whichever argument is which.
	 */
	@Override
	public int compare(OrderItem li1, OrderItem li2) {
		int result;
		
		if(li1.isDownloaded())
		{
			if(!li2.isDownloaded())
			{
				//downloaded first
				result = -1;
			}
			else //both are downloaded, so we can use their file modification date
			{
				File fileLI1 = new File(li1.getLocalPath());
				long fileLI1LastModified = fileLI1.lastModified();
				File fileLI2 = new File(li2.getLocalPath());
				long fileLI2LastModified = fileLI2.lastModified();
				// Taking the sign of the long difference avoids int overflow; a gap of
				// 5,000,000,000 ms cast straight to int would wrap and could flip the order. A
				// missing file reports 0, so it sorts last among downloaded items.
				int signum = (int) Math.signum(fileLI2LastModified - fileLI1LastModified);
				//most recently downloaded first
				result = signum;
			}
		}
		else
		{
			if(li2.isDownloaded())
			{
				//downloaded first
				result = 1;
			}
			else
			{
				// both not yet downloaded
				
				result = li1.createdAt.compareTo(li2.createdAt);
			}
		}
		return result;
	}

}
