/*
 * Wraps one document held by a native reading engine and exposes its metadata, rendering,
 * navigation, search and link queries to Java callers. The file constructor picks a MIME type from
 * the file extension and, for EPUB and PDF only, asks native code to create the document. Almost
 * every public operation calls RMSDK_JNI.checkThread() and then forwards to a private native
 * method, passing mNativeHandle as the first argument. Locations come back from native code as
 * handles; these are wrapped in RMLocation, turned into bookmark strings and released. mLoaded
 * guards load, createRenderer, destroyRenderer and close, and mHasRenderer records whether the
 * last create or destroy left a renderer in place.
 */
package com.peldevo.dlreader.jni;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import com.pf.bruno.R;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.Vector;

/**
 * Holds Java-side copies of book metadata and state flags next to the native handle. Native calls
 * that use the handle are routed through the per-operation wrappers below, not called directly by
 * clients.
 */
public class RMBook
{
   /**
    * Each constant's toString gives the lowercase CSS media type name that
    * setCSSMediaType(CSSMediaType) sends to native code.
    */
   public static enum CSSMediaType
   {
      SCREEN
      {
         @Override
         public String toString() 
         {
            return "screen";
         }
      },
      ALL
      {
         @Override
         public String toString() 
         {
            return "all";
         }
      },
      BRAILLE
      {
         @Override
         public String toString() 
         {
            return "braille";
         }
      },
      EMBOSSED
      {
         @Override
         public String toString() 
         {
            return "embossed";
         }
      },
      HANDHELD
      {
         @Override
         public String toString() 
         {
            return "handheld";
         }
      },
      PRINT
      {
         @Override
         public String toString() 
         {
            return "print";
         }
      },
      PROJECTION
      {
         @Override
         public String toString() 
         {
            return "projection";
         }
      },
      SPEECH
      {
         @Override
         public String toString() 
         {
            return "speech";
         }
      }, 

      TTY
      {
         @Override
         public String toString() 
         {
            return "tty";
         }
      },
      TV
      {
         @Override
         public String toString() 
         {
            return "tv";
         }
      },
   }
   
   /**
    * The integer values 1 and 2 are compared with the value returned by
    * getPageProgressionDirectionNative in setPageDirection. Any other native value makes that
    * method fall back to the book language.
    */
   public static enum PageProgressionDirection
   {
      LEFT_TO_RIGHT(1),
      RIGHT_TO_LEFT(2);
      private final int value;

      private PageProgressionDirection(int directionValue)
      {
         value = directionValue;
      }

      public int getValue()
      {
         return value;
      }
   }

   public enum PagingMode
   {
      HARD_PAGES(0),
      HARD_PAGES_2UP(1),
      FLOW_PAGES(2),
      SCROLL_PAGES(3),
      SCROLL(4);

      /**
       * Sent to setPagingModeNative. It is read as the field, not as ordinal(), so reordering the
       * constants would not change what native code receives as long as the numbers stay.
       */
      private final int value;

      private PagingMode(int pageMode)
      {
         value = pageMode;
      }
   };

   /**
    * toString gives the MIME string sent to createDocumentNative. convertStringToMimeType maps
    * strings back to PDF, EPUB and ACSM only.
    */
   public enum RMMimeTypes
   {
      PDF
      {
         @Override
         public String toString()
         {
            return "application/pdf";
         }
      },
      EPUB
      {
         @Override
         public String toString()
         {
            return "application/epub+zip";
         }
      },
      ACSM
      {
         @Override
         public String toString()
         {

            return "application/vnd.adobe.adept+xml";
         }
      },
      ACSMNOXML
      {
         @Override
         public String toString()
         {

            return "application/vnd.adobe.adept";
         }
      },
      NONE
      {
         @Override
         public String toString()
         {
            return "";
         }
      }
   }

   /**
    * Log tag for the warning written when no navigation matrix is available.
    */
   private static final String TAG = "DL Reader [RMBook] ";

   /**
    * Checked by load, createRenderer, destroyRenderer and close. close resets it to false.
    */
   private boolean mLoaded;
   /**
    * Result of the last createRendererNative or destroyRendererNative call. isReadyForRendering
    * returns it directly.
    */
   private boolean mHasRenderer;

   private boolean mPasswordProtected;
   private boolean mSearchAllowed;
   private String mTitle;
   private String mCreator;
   private String mPublisher;
   private String mFormat;
   private String mLanguage;
   private String mDescription;
   private String mIdentifier;
   private String mAndroidFileUrl;
   private String mRMSDKFileUrl;
   private String mThumbNailUrl;
   private PageProgressionDirection mPageDirection;
   /**
    * Filled by receiveDocumentErrorFromJNI. It is null after the no-argument constructor until the
    * first error arrives.
    */
   private Vector<String> mDocumentProcessErrors;
   private Vector<String> mDocumentStateErrors;
   /**
    * Stays null when the file constructor gets a null, empty or unrecognized path, or after the
    * no-argument constructor. setTitle checks for null before using it.
    */
   private RMMimeTypes mMimeType;

   /**
    * HARD_PAGES after the file constructor and null after the no-argument constructor.
    * inStandardPDFMode and inReflowedPDFMode read it.
    */
   private PagingMode mPageMode;

   // Android Density specific for RMSDK
   private float mDpi;

   /**
    * Filled lazily by getRootOfToc and released in finalize.
    */
   private RMTocItem mTocRoot;

   /**
    * First argument to every native method. close sets it back to 0.
    */
   private long mNativeHandle;

   /**
    * Leaves mMimeType, mPageMode and both error vectors null, and sets the direction to
    * LEFT_TO_RIGHT until initializePageProgressionDirection runs.
    */
   public RMBook()
   {
      mLoaded = false;
      mHasRenderer = false;
      mPasswordProtected = false;
      mSearchAllowed = false;
      mTitle = null;
      mCreator = null;
      mPublisher = null;
      mFormat = null;
      mLanguage = null;
      mDescription = null;
      mIdentifier = null;
      mAndroidFileUrl = null;
      mRMSDKFileUrl = null;
      mThumbNailUrl = null;
      mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
      mDocumentProcessErrors = null;
      mDocumentStateErrors = null;
      mTocRoot = null;
      mNativeHandle = 0;
   }

   public RMBook(String fileUrl, float dpi)
   {
      this();

      mPageMode = PagingMode.HARD_PAGES;
      mDocumentProcessErrors = new Vector<String>();
      mDocumentStateErrors = new Vector<String>();
      mDpi = dpi;

      if (fileUrl != null && !fileUrl.isEmpty())
      {
         if (fileUrl.toLowerCase().endsWith(".acsm"))
            mMimeType = RMMimeTypes.ACSM;
         else if (fileUrl.toLowerCase().endsWith(".pdf"))
            mMimeType = RMMimeTypes.PDF;
         else if (fileUrl.toLowerCase().endsWith(".epub"))
            mMimeType = RMMimeTypes.EPUB;
      }

      // mMimeType is still null for a null path or an unknown extension, so this test is false and
      // fileUrl is never dereferenced in that case.
      if ((mMimeType == RMMimeTypes.EPUB) || (mMimeType == RMMimeTypes.PDF))
      {
         if (!fileUrl.startsWith("file://"))
            mRMSDKFileUrl = "file://";
         else
            mRMSDKFileUrl = "";

         mRMSDKFileUrl += fileUrl;
         mAndroidFileUrl = fileUrl;

         // The thread check comes before the native create, and the same pattern is followed by
         // nearly every native call below.
         RMSDK_JNI.checkThread();
         createDocumentNative(mRMSDKFileUrl, mMimeType.toString(), mDpi);
      }
   }

   /**
    * Releases the cached TOC root first, then closes the native document. close does nothing if
    * the book is not loaded.
    */
   @Override
   protected void finalize() throws Throwable
   {
      if (mTocRoot != null)
      {
         mTocRoot.release();
      }

      this.close();
   }

   private native void createDocumentNative(String fileUrl, String mimeType, float dpi);

   /**
    * Called from native code to report document errors
    */
   public void receiveDocumentErrorFromJNI(String error)
   {
      // Created here because the no-argument constructor leaves the vector null, while the file
      // constructor creates it up front.
      if (mDocumentProcessErrors == null)
      {
         mDocumentProcessErrors = new Vector<String>();
      }

      // Password warnings are not recorded as processing errors.
      if (!error.contains("W_PDF_STD_SECURITY_PASSWORD"))
      {
         // Every other error string from native code is kept in arrival order, duplicates
         // included.
         mDocumentProcessErrors.add(error);
      }
   }

   // Information accessible to the client
   
   public String getTitle()
   {
      return mTitle;
   }

   /**
    * For a null or empty title, the title becomes the file name if the file exists. If it does not
    * exist, the title becomes a random UUID followed by the MIME string, for example
    * "<uuid>application/pdf". If no Android path is set, the title is left unchanged.
    */
   public void setTitle(String title)
   {
      if (title == null || title.equals("")) 
      {
         if (mAndroidFileUrl != null)
         {
            File f = new File(mAndroidFileUrl);
            if (f.exists()) 
            {
               mTitle = f.getName();
            }
            else
            {
               if (mMimeType != null)
                  mTitle = UUID.randomUUID() + mMimeType.toString();
            }
         }
      }
      else
      {
         // The regex "\\n" removes only line-feed characters, so a title such as "Part\nOne"
         // becomes "PartOne".
         mTitle = title.replaceAll("\\n", "");
         // The limit comes from a string resource, so parseInt throws NumberFormatException if
         // that resource is not an integer. With a limit of 40, a 55-character title keeps its
         // first 40 characters.
         int maxDisplayLength = Integer.parseInt(RMSDK_JNI.getContext().getString(R.string.max_book_title_display_length));
         if ( mTitle.length() > maxDisplayLength)
         {
            mTitle = mTitle.substring(0, maxDisplayLength) ;
         }
      }
   }

   public String getCreator()
   {
      return mCreator;
   }

   public void setCreator(String creator)
   {
      // Unlike the other text setters, null is stored as "" here instead of being ignored.
      mCreator = creator == null ? "" : creator;
   }

   public String getFileUrl()
   {
      return mAndroidFileUrl;
   }

   public RMMimeTypes getMimeType()
   {
      return mMimeType;
   }

   /**
    * True for a PDF in any paging mode other than FLOW_PAGES, which includes a null page mode.
    */
   public boolean inStandardPDFMode()
   {
      return (this.getMimeType().equals(RMMimeTypes.PDF)) && (getPageMode() != PagingMode.FLOW_PAGES);
   }

   /**
    * True only for a PDF whose paging mode is FLOW_PAGES.
    */
   public boolean inReflowedPDFMode()
   {
      return (getMimeType() == RMMimeTypes.PDF) && (getPageMode() == PagingMode.FLOW_PAGES);
   }

   /**
    * A null type is stored as NONE, so getMimeType returns null only if this setter was never
    * called.
    */
   public void setMimeType(RMMimeTypes type)
   {
      if (type == null)
      {
         mMimeType = RMMimeTypes.NONE; 
      }
      else
      {
         mMimeType = type;
      }
   }

   /**
    * Matching ignores case. Any string that is not one of the three listed MIME types returns
    * NONE, and ACSMNOXML is never produced.
    */
   public RMMimeTypes convertStringToMimeType(String mimeType)
   {
      RMMimeTypes mType = RMMimeTypes.NONE;
      
      if (mimeType.equalsIgnoreCase("application/pdf"))
      {
         mType = RMMimeTypes.PDF;
      }
      else if (mimeType.equalsIgnoreCase("application/epub+zip"))
      {
         mType = RMMimeTypes.EPUB;
      }
      else if (mimeType.equalsIgnoreCase("application/vnd.adobe.adept+xml"))
      {
         mType = RMMimeTypes.ACSM;
      }
      else if (mimeType == "")
      {
         mType = RMMimeTypes.NONE;
      }
      return mType;  
   }
   
   /**
    * Null is ignored, so the previous value stays. The same rule holds for the publisher, format,
    * language, description and identifier setters below.
    */
   public void setThumbNailUrl(String fileUrl)
   {
      if (fileUrl != null)
         mThumbNailUrl = fileUrl;
   }

   public String getThumbNailUrl()
   {
      return mThumbNailUrl;
   }

   public void setPublisher(String publisher)
   {
      if (publisher != null)
         mPublisher = publisher;
   }

   public String getPublisher()
   {
      return mPublisher;
   }

   public void setFormat(String format)
   {
      if (format != null)
         mFormat = format;
   }

   public String getFormat()
   {
      return mFormat;
   }

   public void setLanguage(String lang)
   {
      if (lang != null)
         mLanguage = lang;
   }

   public String getLanguage()
   {
      return mLanguage;
   }

   public void setDescription(String desc)
   {
      if (desc != null)
         mDescription = desc;
   }

   public String getDescription()
   {
      return mDescription;
   }

   public void setIdentifier(String ident)
   {
      if (ident != null)
         mIdentifier = ident;
   }

   public String getIdentifier()
   {
      return mIdentifier;
   }

   public boolean isSearchAllowed()
   {
      return mSearchAllowed;
   }

   /**
    * Stores the flag and then tells native code to allow searching or to cancel it, so each call
    * reaches native code in both cases.
    */
   public void setSearchAllowed(boolean allowSearch)
   {
      mSearchAllowed = allowSearch;
      if ( mSearchAllowed)
      {
         RMSDK_JNI.checkThread();
         allowSearchNative( mNativeHandle);
      }
      else
      {
         RMSDK_JNI.checkThread();
         cancelSearchNative( mNativeHandle);
      }
   }

   public Vector<String> getProcessErrorMessages()
   {
      return mDocumentProcessErrors;
   }

   public Vector<String> getStateErrorMessages()
   {
      return mDocumentStateErrors;
   }

   public PagingMode getPageMode()
   {
      return mPageMode;
   }

   /**
    * The parameter shadows the field, which is why this. is needed. The new mode is both cached
    * and sent to native code as its integer value.
    */
   public void setPageMode(PagingMode mPageMode)
   {
      this.mPageMode = mPageMode;
      RMSDK_JNI.checkThread();
      setPagingModeNative( mNativeHandle, this.mPageMode.value);
   }

   public PageProgressionDirection getPageDirection()
   {
      return mPageDirection;
   }

   /**
    * Example: native returns 0 and the language is "he", so the direction is RIGHT_TO_LEFT.
    * contentEquals is an exact match, so "he-IL" or "ar-EG" gives LEFT_TO_RIGHT.
    */
   private void setPageDirection(int direction)
   {
      if (direction == PageProgressionDirection.RIGHT_TO_LEFT.getValue())
      {
         mPageDirection = PageProgressionDirection.RIGHT_TO_LEFT;
      }
      else if (direction == PageProgressionDirection.LEFT_TO_RIGHT.getValue())
      {
         mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
      }
      else
      // The book did not specify a direction, so go by language instead
      {
         if (getLanguage() != null && (getLanguage().contentEquals("ar") || getLanguage().contentEquals("he")))
         {
            mPageDirection = PageProgressionDirection.RIGHT_TO_LEFT;
         }
         else
         {
            mPageDirection = PageProgressionDirection.LEFT_TO_RIGHT;
         }
      }
   }

   // ////////////////////////
   // Native implementation
   // ////////////////////////

   private native void loadNative( long ptr, Object activityCalledFrom);

   /**
    * Loads with no activity, which sends null to loadNative.
    */
   public void load()
   {
      load(null);
   }

   /**
    * Calls loadNative only while mLoaded is false.
    */
   public void load(Activity activityCalledFrom)
   {
      if (mLoaded == false)
      {
         RMSDK_JNI.checkThread();
         loadNative(mNativeHandle, activityCalledFrom);
      }
   }

   // PDF password protection.
   private native void setDocumentPasswordNative( long ptr, String password);

   /**
    * A null password is ignored and never reaches native code.
    */
   public void setPassword(String password)
   {
      if (password != null)
      {
         RMSDK_JNI.checkThread();
         setDocumentPasswordNative(mNativeHandle, password);
      }
   }

   // Root item of the table of contents.
   private native RMTocItem getRootTocItemNative( long ptr);

   /**
    * The root is cached after the first successful call. If the native call throws, the stack
    * trace is printed and null is returned, and because the field is still null the next call
    * tries again.
    */
   public RMTocItem getRootOfToc()
   {
      if (mTocRoot == null)
      {
         try
         {
            RMSDK_JNI.checkThread();
            mTocRoot = getRootTocItemNative(mNativeHandle);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
      return mTocRoot;
   }

   private native boolean createRendererNative( long ptr);

   /**
    * Native creation runs only when the book is loaded and has no renderer yet. Otherwise the
    * current flag is returned unchanged.
    */
   public boolean createRenderer()
   {
      if (mLoaded && !mHasRenderer)
      {
         RMSDK_JNI.checkThread();
         mHasRenderer = createRendererNative(mNativeHandle);
      }

      return mHasRenderer;
   }

   /**
    * creates renderer with an initial pageMode see also setPageMode
    *
    * @param pageMode
    */
   public boolean createRenderer(RMBook.PagingMode pageMode)
   {
      this.createRenderer();
      RMSDK_JNI.checkThread();
      // The paging mode is sent to native code even when createRenderer() skipped creation.
      // mPageMode is not updated here, unlike setPageMode, so getPageMode can report a different
      // mode.
      this.setPagingModeNative(this.mNativeHandle, pageMode.value);

      return this.mHasRenderer;
   }


   private native boolean destroyRendererNative( long ptr);

   /**
    * Runs only when loaded with a renderer. The flag is cleared only if native destruction reports
    * success, and it stays true otherwise.
    */
   public boolean destroyRenderer()
   {
      if (mLoaded && mHasRenderer)
      {
         RMSDK_JNI.checkThread();
         boolean rendererDestroyed = destroyRendererNative(mNativeHandle);

         if (rendererDestroyed)
         {
            mHasRenderer = false;
         }
         else
         {
            mHasRenderer = true;
         }
      }

      return mHasRenderer;
   }

   // Set the width and height of the BoundingBox of the renderer
   // Nominally equivalent to viewport WxH sizes.
   private native void setRendererViewportNative( long ptr, double width, double height);

   /**
    * Width and height are passed to native code as given, with no checks on the Java side.
    */
   public void setRendererViewport( double width, double height)
   {
      RMSDK_JNI.checkThread();
      setRendererViewportNative(mNativeHandle, width, height);
   }

   public boolean isReadyForRendering()
   {
      return mHasRenderer;
   }

   // Close the file and destroy the native code objects
   private native void closeNative( long ptr);

   /**
    * Releases native objects only when loaded. Afterwards the handle is 0 and mLoaded is false, so
    * a second close, including the one in finalize, does nothing.
    */
   public void close()
   {
      if (mLoaded)
      {
         RMSDK_JNI.checkThread();
         closeNative(mNativeHandle);
         mNativeHandle = 0;
         mLoaded = false;
      }
   }

   private native boolean drawNative( long ptr, RMSurface surf);

   // Render The Current Page/Screen to the bitmap passed in.
   public boolean draw( RMSurface surf)
   {
      // Clear the bitmap to white before rendering.
      surf.getBitmap().eraseColor(0xFFFFFFFF);
      RMSDK_JNI.checkThread();
      // The return value is whatever drawNative reports. The bitmap has already been erased to
      // opaque white, so a failed draw leaves a white page.
      boolean retval = drawNative(mNativeHandle, surf);
      return retval;
   }

   private native float[] getNavigationMatrixNative( long ptr);

   public Matrix getNavigationMatrix()
   {
      RMSDK_JNI.checkThread();

      // C++ glm matrix constructor is column major
      // mat3( m00, m10, m01, m11, tx, ty)
      // Matrix m =
      // | m00 m01 tx |
      // | m10 m11 ty |
      // | 0 0 1 |
      Matrix m = new Matrix();
      // Native values: m00, m10, m01, m11, tx, ty
      float[] values = getNavigationMatrixNative(mNativeHandle);

      float[] matrixToReturn = new float[9];

      // Native order is m00, m10, m01, m11, tx, ty, while Android's 9-value array is row-major.
      // For example, native {2,0,0,2,10,20} becomes [2,0,10, 0,2,20, 0,0,1], which scales by 2 and
      // translates by (10,20).
      if ((values != null) && (values.length == 6))
      {
         matrixToReturn[0] = values[0]; matrixToReturn[3] = values[1];
         matrixToReturn[1] = values[2]; matrixToReturn[4] = values[3];
         matrixToReturn[2] = values[4]; matrixToReturn[5] = values[5];
         matrixToReturn[6] = 0.0f; matrixToReturn[7] = 0.0f; matrixToReturn[8] = 1.0f;

         m.setValues(matrixToReturn);
      }
      else
      {
         // new Matrix() starts as identity, so returning it unchanged gives callers the identity
         // matrix when native gives null or an array whose length is not 6.
         Log.w(TAG, "getNavigationMatrix(): RMSDK could not supply a navigation matrix, returning identity matrix to client");
      }

      return m;
   }

   private native void setNavigationMatrixNative( long ptr, float m00, float m10, float m01, float m11, float tx, float ty);

   /**
    * This is the inverse of getNavigationMatrix's mapping. Android indices 0,3,1,4,2,5 become m00,
    * m10, m01, m11, tx, ty, and the perspective row is dropped.
    */
   public void setNavigationMatrix( Matrix m)
   {
      RMSDK_JNI.checkThread();

      float[] values = new float[9];
      m.getValues(values);
      // Passed to native as m00, m10, m01, m11, tx, ty
      setNavigationMatrixNative(mNativeHandle, values[0], values[3], values[1], values[4], values[2], values[5]);
   }

   private native void setScaleNative( long ptr, float scaleXY);

   /**
    * Sends one scale factor for both axes.
    */
   public void setScale( float scaleXY)
   {
      RMSDK_JNI.checkThread();
      setScaleNative(mNativeHandle, scaleXY);
   }

   private native void setEnvironmentMatrixNative( long ptr, float m00, float m10, float m01, float m11, float tx, float ty);

   /**
    * Forwards the size to native code. The renderer viewport is set separately by
    * setRendererViewport.
    */
   public void setDimensions( double width, double height)
   {
      RMSDK_JNI.checkThread();
      setDimensionsNative(mNativeHandle, width, height);
   }

   private native void setDimensionsNative( long ptr, double width, double height);

   private native void setMarginsNative( long ptr, double topPixels, double rightPixels, double botPixels, double leftPixels);

   private native void setPageNumberDisplayNative( long ptr, boolean displayPageNumbers);

   /**
    * The four margins are passed in the order top, right, bottom, left.
    */
   public void setMargins( double topPixels, double rightPixels, double botPixels, double leftPixels)
   {
      RMSDK_JNI.checkThread();
      setMarginsNative(mNativeHandle, topPixels, rightPixels, botPixels, leftPixels);
   }

   private native boolean nextScreenNative( long ptr);

   /**
    * The returned flag comes straight from native code.
    */
   public boolean nextScreen()
   {
      RMSDK_JNI.checkThread();
      return nextScreenNative(mNativeHandle);
   }

   private native boolean prevScreenNative( long ptr);

   /**
    * The returned flag comes straight from native code.
    */
   public boolean previousScreen()
   {
      RMSDK_JNI.checkThread();
      return prevScreenNative(mNativeHandle);
   }

   private native boolean isFirstScreenNative( long ptr);

   public boolean isFirstScreen()
   {
      RMSDK_JNI.checkThread();
      return isFirstScreenNative(mNativeHandle);
   }

   private native boolean isLastScreenNative( long ptr);

   public boolean isLastScreen()
   {
      RMSDK_JNI.checkThread();
      return isLastScreenNative(mNativeHandle);
   }

   private native long getBeginningLocationNative( long ptr);

   /**
    * Native returns a location handle that RMLocation wraps. If the wrap or getBookmark throws,
    * the failure is logged and null is returned. The finally block releases any constructed
    * location, so the caller receives only the string.
    */
   public String getBeginningLocation()
   {
      String strLocation = null;
      RMLocation rmlocation = null;

      try
      {
         RMSDK_JNI.checkThread();
         rmlocation = new RMLocation(getBeginningLocationNative(mNativeHandle));

         strLocation = rmlocation.getBookmark();
      }
      catch (Exception ex)
      {
         RMLog.d(TAG, "RMLocationNative object not created in getBeginningLocationNative!");
      }
      finally
      {
         if (rmlocation != null)
            rmlocation.release();
      }
      return strLocation;
   }

   private native long getEndLocationNative( long ptr);

   /**
    * Same pattern as getBeginningLocation, applied to the document's end location.
    */
   public String getEndLocation()
   {
      String strLocation = null;
      RMLocation rmlocation = null;

      try
      {
         RMSDK_JNI.checkThread();
         rmlocation = new RMLocation(getEndLocationNative(mNativeHandle));

         strLocation = rmlocation.getBookmark();
      }
      catch (Exception ex)
      {
         RMLog.d(TAG, "RMLocationNative object not created in getEndLocationNative!");
      }
      finally
      {
         if (rmlocation != null)
            rmlocation.release();
      }
      return strLocation;
   }

   private native long getCurrentLocationNative( long ptr);

   /**
    * Same handle-to-bookmark pattern as getBeginningLocation, applied to the reading position.
    */
   public String getCurrentLocation()
   {
      String strLocation = null;
      RMLocation rmlocation = null;

      try
      {
         RMSDK_JNI.checkThread();
         rmlocation = new RMLocation(getCurrentLocationNative(mNativeHandle));

         strLocation = rmlocation.getBookmark();
      }
      catch (Exception ex)
      {
         RMLog.d(TAG, "RMLocationNative object not created in getCurrentLocationNative!");
      }
      finally
      {
         if (rmlocation != null)
            rmlocation.release();
      }
      return strLocation;
   }

   private native long getStartOfCurrentScreenNative( long ptr);

   /**
    * If the screen-start location cannot be built, this falls back to the beginning of the
    * document. It returns null only if both attempts fail.
    */
   public String getStartOfCurrentScreen()
   {
      String strLocation = null;
      RMLocation rmlocation = null;

      try
      {
         RMSDK_JNI.checkThread();
         rmlocation = new RMLocation(getStartOfCurrentScreenNative(mNativeHandle));

         strLocation = rmlocation.getBookmark();
      }
      catch (Exception ex)
      {
         RMLog.d(TAG, "RMLocationNative object not created in getStartOfCurrentScreenNative!");

         try
         {
            RMSDK_JNI.checkThread();
            rmlocation = new RMLocation(getBeginningLocationNative(mNativeHandle));

            strLocation = rmlocation.getBookmark();
         }
         catch (Exception ex2)
         {
            RMLog.w(TAG, "RMLocationNative also not created for getBeginningLocationNative in getStartOfCurrentScreenNative!");
         }
      }
      finally
      {
         if (rmlocation != null)
            rmlocation.release();
      }
      return strLocation;
   }

   private native long getEndOfCurrentScreenNative( long ptr);

   /**
    * If the screen-end location cannot be built, this falls back to the end of the document. It
    * returns null only if both attempts fail.
    */
   public String getEndOfCurrentScreen()
   {
      String strLocation = null;
      RMLocation rmlocation = null;

      try
      {
         RMSDK_JNI.checkThread();
         rmlocation = new RMLocation(getEndOfCurrentScreenNative(mNativeHandle));

         strLocation = rmlocation.getBookmark();
      }
      catch (Exception ex)
      {
         RMLog.d(TAG, "RMLocationNative object not created in getEndOfCurrentScreenNative!");

         try
         {
            RMSDK_JNI.checkThread();
            rmlocation = new RMLocation(getEndLocationNative(mNativeHandle));

            strLocation = rmlocation.getBookmark();
         }
         catch (Exception ex2)
         {
            RMLog.w(TAG, "RMLocationNative also not created for getEndLocationNative in getEndOfCurrentScreenNative!");
         }
      }
      finally
      {
         if (rmlocation != null)
            rmlocation.release();
      }
      return strLocation;
   }

   private native String getTextAtLocationNative( long ptr, String startLocation, String endLocation);

   /**
    * Returns "" without calling native code when either location is null or empty.
    */
   public String getTextAtLocation(String startLocation, String endLocation)
   {
      String strText = "";

      if (!TextUtils.isEmpty(startLocation) && !TextUtils.isEmpty(endLocation))
      {
         RMSDK_JNI.checkThread();
         strText = getTextAtLocationNative(mNativeHandle, startLocation, endLocation);
      }

      return strText;
   }

   private native long hitTestNative( long ptr, double x, double y, int hitTestFlags);

   /**
    * Converts the native hit-test location handle to a bookmark string. It returns null when no
    * location object can be built.
    */
   public String hitTest(double x, double y, int hitTestFlags)
   {
      String strLocation = null;
      RMLocation rmlocation = null;

      try
      {
         RMSDK_JNI.checkThread();
         rmlocation =  new RMLocation(hitTestNative(mNativeHandle, x, y, hitTestFlags));

         strLocation = rmlocation.getBookmark();
      }
      catch (Exception ex)
      {
         RMLog.d(TAG, "RMLocationNative object not created in hitTestNative!");
      }
      finally
      {
         if (rmlocation != null)
            rmlocation.release();
      }
      return strLocation;
   }

   private native boolean getWordBoundaryNative( long ptr, double x, double y, int hitTestFlags, long[]sLocation, double[] pdwordBounds, double[] documentwordBounds, int pageNum, boolean firstClick);

   /**
    * All arguments, including the arrays, are forwarded unchanged with the native handle.
    */
   public boolean getWordBoundary(double x, double y, int hitTestFlags, long[] sLocation, double[] pdwordBounds, double[] documentwordBounds, int pageNum, boolean firstClick)
   {
      RMSDK_JNI.checkThread();
      return getWordBoundaryNative( mNativeHandle, x, y, hitTestFlags, sLocation, pdwordBounds, documentwordBounds, pageNum, firstClick);
   }

   private native void jumpToLocationNative( long ptr, String location);

   private native double getFontSizeNative( long ptr);

   private native void setFontSizeNative( long ptr, double scaleFactor);

   private native double getPageCountNative( long ptr);

   private native double getCurrentPageNumberNative( long ptr);

   private native void jumpToPageNative( long ptr, double pageNumber);

   private native int getPageProgressionDirectionNative( long ptr);

   /**
    * A null or empty location is ignored.
    */
   public void jumpToLocation(String location)
   {
      if (location != null && location.length() != 0)
      {
         RMSDK_JNI.checkThread();
         jumpToLocationNative(mNativeHandle, location);
      }
   }

   public double getFontSize()
   {
      double retVal;
      RMSDK_JNI.checkThread();
      retVal = getFontSizeNative(mNativeHandle);

      return retVal;
   }

   public void setFontSize(double scaleFactor)
   {
      RMSDK_JNI.checkThread();
      setFontSizeNative(mNativeHandle, scaleFactor);
   }

   /**
    * The page count is returned as a double, exactly as native code supplies it.
    */
   public double getPageCount()
   {
      RMSDK_JNI.checkThread();
      return getPageCountNative(mNativeHandle);
   }

   public double getCurrentPageNumber()
   {
      RMSDK_JNI.checkThread();
      return getCurrentPageNumberNative(mNativeHandle);
   }

   /**
    * The int page number is widened to double for the native call.
    */
   public void jumpToPage(int pageNumber)
   {
      RMSDK_JNI.checkThread();
      jumpToPageNative(mNativeHandle, pageNumber);
   }

   public native String[] getBookInfo( long ptr);

   public boolean isLoaded()
   {
      return mLoaded;
   }

   public boolean isPasswordProtected()
   {
      return mPasswordProtected;
   }

   /**
    * Field order is 0 title, 1 creator, 2 publisher, 3 format, 4 language, 5 description, 6
    * identifier. Only a non-empty array is checked for. This must run before
    * initializePageProgressionDirection because that method falls back on the stored language.
    */
   public void getMetadata()
   {
      // Unlike most calls in this class, this native call has no thread check in front of it.
      String[] arrayString = getBookInfo(mNativeHandle);

      if (arrayString != null && arrayString.length > 0)
      {
         // Required fields.
         setTitle(arrayString[0]);
         setCreator(arrayString[1]);
         // Optional fields.
         setPublisher(arrayString[2]);
         setFormat(arrayString[3]);
         setLanguage(arrayString[4]);
         setDescription(arrayString[5]);
         setIdentifier(arrayString[6]);
      }
   }

   private native void setCSSMediaTypeNative( long ptr, String cType);

   /**
    * Sends the enum's lowercase name, for example "print".
    */
   public void setCSSMediaType(CSSMediaType mediaType)
   {
      RMSDK_JNI.checkThread();
      setCSSMediaTypeNative(mNativeHandle, mediaType.toString());
   }

   /**
    * Sends the name unchanged, without checking it against CSSMediaType.
    */
   public void setCSSMediaType(String name)
   {
      RMSDK_JNI.checkThread();
      setCSSMediaTypeNative(mNativeHandle, name);
   }

   public void setPageNumberDisplay(boolean displayPageNumbers)
   {
      RMSDK_JNI.checkThread();
      setPageNumberDisplayNative(mNativeHandle, displayPageNumbers);
   }

   private native RMLinkInfo getInternalLinkNative( long ptr, int iterator);

   private native RMLinkInfo getExternalLinkNative( long ptr, int iterator);

   // These two methods are currently not being used.
   @Deprecated
   private native RMLinkInfo [] getInternalLinksNative( long ptr);

   @Deprecated
   private native RMLinkInfo [] getExternalLinksNative( long ptr);

   /**
    * Internal links are fetched by index from 0 until native returns null, and then external links
    * the same way. For 2 internal and 1 external links the result is [i0, i1, e0]. With none it is
    * an empty array, never null.
    */
   public RMLinkInfo[] getPageLinks()
   {
      ArrayList<RMLinkInfo> allLinksArrayList = new ArrayList<RMLinkInfo>();
      int iterator = 0;
      RMLinkInfo link;
      RMLinkInfo[] allLinks;

      link = getInternalLinkNative( mNativeHandle, iterator);
      while ( link != null)
      {
         allLinksArrayList.add(link);
         iterator ++;
         link = getInternalLinkNative( mNativeHandle, iterator); 
      }
      
      iterator = 0;
      link = getExternalLinkNative(mNativeHandle, iterator);
      while ( link != null)
      {
         allLinksArrayList.add(link);
         iterator ++;
         link = getExternalLinkNative( mNativeHandle, iterator);
      }

      allLinks = new RMLinkInfo[allLinksArrayList.size()];
      // When the list is empty the array already has length 0, so the copy is skipped.
      if (allLinksArrayList.size() != 0)
      {
         allLinksArrayList.toArray(allLinks);
      }

      return allLinks;

   }
   
   /**
    * Reads the direction from native code and resolves it through setPageDirection. Call it after
    * getMetadata so the language fallback has a value.
    */
   public void initializePageProgressionDirection()
   {
      RMSDK_JNI.checkThread();
      setPageDirection(this.getPageProgressionDirectionNative(this.mNativeHandle));
   }

   /**
    * Forwards both bookmark strings unchanged. The integer result comes straight from native code.
    */
   public int compareLocations(String startLocation, String endLocation)
   {
      RMSDK_JNI.checkThread();
      return compareLocationsNative(mNativeHandle, startLocation, endLocation);
   }
   private native int compareLocationsNative( long ptr, String startLocation, String endLocation);

   private native void allowSearchNative( long ptr);

   private native void cancelSearchNative( long ptr);

   public native RMRange searchNative( long ptr, String startLocation, String endLocation, int searchFlags, String textToSearchFor);

   /**
    * The returned range comes straight from native code.
    */
   public RMRange search(String startLocation, String endLocation, int searchFlags, String textToSearchFor)
   {
      RMSDK_JNI.checkThread();
      return searchNative(mNativeHandle, startLocation, endLocation, searchFlags, textToSearchFor);
   }

   public native RMContentIterator getContentIteratorNative( long ptr, long locHandle); 
   /**
    * Passes the RMLocation's native handle, so startLoc must not be null.
    */
   public RMContentIterator getContentIterator(RMLocation startLoc)
   {
      RMSDK_JNI.checkThread();
      return getContentIteratorNative( mNativeHandle, startLoc.getHandle());
   }
   
   private native long getLocationFromBookmarkNative( long ptr, String bkMark);

   /**
    * Unlike the location getters above, the RMLocation is not released here. It is returned to the
    * caller, and any exception from the wrap is passed on.
    */
   public RMLocation getLocationFromBookmark(String bookmark) throws Exception
   {
      RMSDK_JNI.checkThread();

      RMLocation loc = new RMLocation(getLocationFromBookmarkNative(mNativeHandle, bookmark));
      return loc;
   }

   private native long getRangeInfoNative( long ptr, long startLocHandle, long endLocHandle);

   /**
    * Both locations supply their native handles, and the result handle is wrapped in RMRangeInfo.
    */
   public RMRangeInfo getRangeInfo(RMLocation startLocation, RMLocation endLocation)
   {
      RMSDK_JNI.checkThread();

      RMRangeInfo rangeInfo = new RMRangeInfo(getRangeInfoNative(mNativeHandle, startLocation.getHandle(), endLocation.getHandle()));
      return rangeInfo;
   }

   private native RMLicenseMetadata[] getMetadataForLicensesNative( long ptr);

   /**
    * Called without the thread check that most other native calls use.
    */
   public RMLicenseMetadata[] getMetadataForLicenses()
   {
      return getMetadataForLicensesNative(this.mNativeHandle);
   }

   private native float[] getNaturalSizeNative( long ptr);

   /**
    * Native order is left, right, top, bottom, while RectF takes left, top, right, bottom. For
    * example, {0, 600, 0, 800} becomes RectF(0, 0, 600, 800).
    */
   public RectF getNaturalSize()
   {
      RMSDK_JNI.checkThread();

      float[] rectVals = getNaturalSizeNative(this.mNativeHandle);
      // The native values are ordered (left, right, top, bottom)
      RectF naturalSize = new RectF(rectVals[0], rectVals[2], rectVals[1], rectVals[3]);

      return naturalSize;
   }

   private native void setDpiNative( long ptr, float dpi);

   public float getDpi()
   {
      return mDpi;
   }

   /**
    * Native code is updated first, and then the cached value that getDpi returns.
    */
   public void setDpi(float dpi)
   {
      RMSDK_JNI.checkThread();
      setDpiNative(mNativeHandle, dpi);
      mDpi = dpi;
   }

   /**
    * Called by setPageMode and createRenderer(PagingMode) with PagingMode.value.
    */
   private native void setPagingModeNative( long ptr, int pageMode);

}
