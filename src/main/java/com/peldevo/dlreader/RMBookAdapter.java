/*
 * Wraps an RMBook so that its reading, navigation, layout, text and selection calls run as tasks
 * given to DLReaderApplication.submitRMSDKOperation. Each method builds a Callable or Runnable
 * around one book call, submits it, and blocks in Future.get() until the task has run. Any
 * exception from the submission, the task or the wait is printed and swallowed, and a preset
 * fallback value is returned instead. Callers therefore never see an exception, only fallbacks
 * such as false, null, 0, -1.0 or an empty object. Where it matters, the caller has to tell these
 * fallbacks apart from real results. The only shared state is the wrapped book, which the tasks
 * read when they run on the RMSDK thread.
 */
package com.peldevo.dlreader;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMContentIterator;
import com.peldevo.dlreader.jni.RMLocation;
import com.peldevo.dlreader.jni.RMTocItem;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

// Provides a layer between the RMBook methods and the calling class
public class RMBookAdapter {

    /**
     * Set once in the constructor and never reassigned here; every method except getBook and
     * isRightToLeft reaches it only from a task running on the RMSDK thread.
     */
    private RMBook mBook;

    /**
     * Log tag, used only by the error log inside getLocationFromBookmark.
     */
    private static final String TAG = "DL Reader [BookAdapter]";

    public RMBookAdapter(RMBook book)
    {
        mBook = book;
    }

    /**
     * Hands out the wrapped book itself, so calls made on it directly skip the submit-and-wait
     * pattern the other methods use.
     */
    public RMBook getBook(){
        return mBook;
    }

    public boolean laterPagesAvailable()
    {
        // Fallback: if the task or the wait fails, this reports no later pages, which a caller
        // cannot tell apart from being on the last screen.
        boolean retVal = false;
        // Check for the last screen on the RMSDK thread
        Callable<Boolean> laterPagesAvailable =
            new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Inverts isLastScreen, so true means at least one screen follows the current
                    // one.
                    return !mBook.isLastScreen();
                }
         };

        Future<Boolean> laterPagesFuture = DLReaderApplication.submitRMSDKOperation(laterPagesAvailable);
        try {
            // get() blocks the calling thread until the task has run; an ExecutionException
            // wrapping a book failure, an interruption or a cancellation all end in the catch
            // below.
            retVal = laterPagesFuture.get().booleanValue();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public boolean earlierPagesAvailable()
    {
        // Same fallback as laterPagesAvailable: a failure reads as being on the first screen.
        boolean retVal = false;
        // Check for the first screen on the RMSDK thread
        Callable<Boolean> earlierPagesAvailable =
            new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !mBook.isFirstScreen();
                }
            };

        Future<Boolean> earlierPagesFuture = DLReaderApplication.submitRMSDKOperation(earlierPagesAvailable);
        try {
            retVal = earlierPagesFuture.get().booleanValue();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public void moveToNextLocation() {
        // Move next on the RMSDK thread
        Runnable nextScreen = new Runnable(){
            public void run()
            {
                mBook.nextScreen();
            }
        };

        // Waiting on the Future makes the move synchronous, so any position query submitted after
        // this returns is issued only once the move has finished.
        Future<?> nextScreenFuture = DLReaderApplication.submitRMSDKOperation(nextScreen);
        try {
            nextScreenFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void moveToPreviousLocation() {
        // Move previous on the RMSDK thread
        Runnable prevScreen = new Runnable(){
            public void run()
            {
                mBook.previousScreen();
            }
        };

        // Synchronous for the same reason as moveToNextLocation; a failure leaves the caller with
        // no sign that the move did not happen.
        Future<?> prevScreenFuture = DLReaderApplication.submitRMSDKOperation(prevScreen);
        try {
            prevScreenFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCurrentLocation() {
        // Stays null if the task or the wait fails, so callers must handle null as well as any
        // location string the book returns.
        String retVal = null;

        // Get current location on the RMSDK thread
        Callable<String> getCurrentLocation =
            new Callable<String>() {
                @Override
                public String call() {
                    return mBook.getCurrentLocation();
                }
         };

        Future<String> laterPagesFuture = DLReaderApplication.submitRMSDKOperation(getCurrentLocation);

        try {
            retVal = laterPagesFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public String getStartOfCurrentScreen() {
        // Null on failure, like the other location getters in this class.
        String retVal = null;

        // Get start of current screen on the RMSDK thread
        Callable<String> getStartOfScreen =
                new Callable<String>() {
                    @Override
                    public String call() {
                        return mBook.getStartOfCurrentScreen();
                    }
                };

        Future<String> getStartScreenFuture = DLReaderApplication.submitRMSDKOperation(getStartOfScreen);

        try {
            retVal = getStartScreenFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public String getEndOfCurrentScreen() {
        // Null on failure, like getStartOfCurrentScreen.
        String retVal = null;

        // Get end of current screen on the RMSDK thread
        Callable<String> getEndOfScreen =
                new Callable<String>() {
                    @Override
                    public String call() {
                        return mBook.getEndOfCurrentScreen();
                    }
                };

        Future<String> getEndScreenFuture = DLReaderApplication.submitRMSDKOperation(getEndOfScreen);

        try {
            retVal = getEndScreenFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public String getBeginningLocation() {
        // Null on failure; the value comes from the book on the RMSDK thread, not from the current
        // position.
        String retVal = null;

        // Get beginning location on the RMSDK thread
        Callable<String> getBeginningLocation =
            new Callable<String>() {
                @Override
                public String call() {
                    return mBook.getBeginningLocation();
                }
         };

        Future<String> getBeginningLocFuture = DLReaderApplication.submitRMSDKOperation(getBeginningLocation);

        try {
            retVal = getBeginningLocFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public String getEndLocation() {
        // Null on failure, like getBeginningLocation.
        String retVal = null;

        // Get end location on the RMSDK thread
        Callable<String> getEndLocation =
            new Callable<String>() {
                @Override
                public String call() {
                    return mBook.getEndLocation();
                }
         };

        Future<String> getEndLocFuture = DLReaderApplication.submitRMSDKOperation(getEndLocation);

        try {
            retVal = getEndLocFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * loc1 and loc2 are final so that the anonymous Callable can capture them, and they reach the
     * book unchanged.
     */
    public int  compareLocations(final String loc1, final String loc2) {
        // The fallback 0 cannot be told apart from a real result of 0: if the task throws for two
        // locations, the caller receives 0, exactly as if the book's compareLocations had returned
        // 0.
        int retVal = 0;

        // Compare locations on the RMSDK thread
        Callable<Integer> compareLocations =
            new Callable<Integer>() {
                @Override
                public Integer call() {
                    return mBook.compareLocations(loc1, loc2);
                }
         };

        Future<Integer> compareLocFuture = DLReaderApplication.submitRMSDKOperation(compareLocations);

        try {
            retVal = compareLocFuture.get().intValue();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public void jumpToLocation(final String loc) {
        // Jump to location on the RMSDK thread
        Runnable jumpToLoc = new Runnable(){
            public void run()
            {
                mBook.jumpToLocation(loc);
            }
        };

        // Blocks until the jump finishes, so position or page-number queries made afterwards are
        // issued after the new location is set.
        Future<?> jumpToLocFuture = DLReaderApplication.submitRMSDKOperation(jumpToLoc);
        try {
            jumpToLocFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isRightToLeft() {
        // Reads the direction on the calling thread, not through submitRMSDKOperation. The enum is
        // compared by identity, so any other direction, or a null result, gives false.
        return mBook.getPageDirection() == RMBook.PageProgressionDirection.RIGHT_TO_LEFT;
    }

    public double getCurrentPageNumber(){
        // -1.0 remains the result if the task or the wait fails.
        Double retVal = (double)-1.0;

        // Get current page number on the RMSDK thread
        Callable<Double> getCurrentPageNumber =
            new Callable<Double>() {
                @Override
                public Double call() {
                    return mBook.getCurrentPageNumber();
                }
            };

        Future<Double> getPageNumberFuture = DLReaderApplication.submitRMSDKOperation(getCurrentPageNumber);

        try {
            retVal = getPageNumberFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public double getPageCount(){
        // -1.0 remains the result if the task or the wait fails, as in getCurrentPageNumber.
        Double retVal = (double)-1.0;

        // Get page count on the RMSDK thread
        Callable<Double> getPageCount =
            new Callable<Double>() {
                @Override
                public Double call() {
                    return mBook.getPageCount();
                }
            };

        Future<Double> getPageCountFuture = DLReaderApplication.submitRMSDKOperation(getPageCount);

        try {
            retVal = getPageCountFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    // Jump to specific page in book
    public void jumpToPage(final int pageNum) {
        // Jump to page on the RMSDK thread
        Runnable jumpToPage = new Runnable(){
            public void run()
            {
                // pageNum is an int, while the page queries above return doubles; the number is
                // handed to the book unchanged.
                mBook.jumpToPage(pageNum);
            }
        };

        Future<?> jumpToPageFuture = DLReaderApplication.submitRMSDKOperation(jumpToPage);
        try {
            jumpToPageFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Width and height reach setRendererViewport unchanged. Because of the wait, the viewport is
     * set before any later hitTest, text-box or word-boundary task is submitted from this thread.
     */
    public void setViewport(final double width, final double height){
        // Set viewport on the RMSDK thread
        Runnable setViewport = new Runnable(){
            public void run()
            {
                mBook.setRendererViewport(width, height);
            }
        };

        Future<?> setViewportFuture = DLReaderApplication.submitRMSDKOperation(setViewport);
        try {
            setViewportFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFontSize(final double size){
        // Set font size on the RMSDK thread
        Runnable setFontSize = new Runnable(){
            public void run()
            {
                // The size is passed to the book as given; the wait means a getFontSize issued
                // afterwards runs after this task.
                mBook.setFontSize(size);
            }
        };

        Future<?> setFontSizeFuture = DLReaderApplication.submitRMSDKOperation(setFontSize);
        try {
            setFontSizeFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public double getFontSize() {

        // 0.0 is returned if the task or the wait fails.
        Double retVal = 0.0;

        // Get font size on the RMSDK thread
        Callable<Double> getFontSize =
            new Callable<Double>() {
                @Override
                public Double call() {
                    return mBook.getFontSize();
                }
            };

        Future<Double> getFontSizeFuture = DLReaderApplication.submitRMSDKOperation(getFontSize);

        try {
            retVal = getFontSizeFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public void setPageMode(final RMBook.PagingMode pageMode) {

        // Like the other setters, this blocks until the book has taken the new mode; an exception
        // on the RMSDK thread is only printed.
        Runnable setPageMode = new Runnable(){
            public void run()
            {
                mBook.setPageMode(pageMode);
            }
        };

        Future<?> setPageModeFuture = DLReaderApplication.submitRMSDKOperation(setPageMode);
        try {
            setPageModeFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RMBook.PagingMode getPageMode() {

        // Null on failure, so callers must null-check before switching on the mode.
        RMBook.PagingMode retVal = null;

        // Get page mode on the RMSDK thread
        Callable<RMBook.PagingMode> getPageMode =
            new Callable<RMBook.PagingMode>() {
                @Override
                public RMBook.PagingMode call() {
                    return mBook.getPageMode();
                }
            };

        Future<RMBook.PagingMode> getPageModeFuture = DLReaderApplication.submitRMSDKOperation(getPageMode);

        try {
            retVal = getPageModeFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public RectF getNaturalSize() {

        // Starts as an empty RectF with all fields zero, so a failure yields a zero-sized
        // rectangle instead of null.
        RectF retVal = new RectF();

        // Get natural size on the RMSDK thread
        Callable<RectF> getNaturalSize =
            new Callable<RectF>() {
                @Override
                public RectF call() {
                    return mBook.getNaturalSize();
                }
            };

        Future<RectF> getNaturalSizeFuture = DLReaderApplication.submitRMSDKOperation(getNaturalSize);

        try {
            retVal = getNaturalSizeFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public String getTextAtLocation(final String startLocation, final String endLocation) {

        // Null on failure; both locations are passed to the book unchanged.
        String retVal = null;

        // Get text between the locations on the RMSDK thread
        Callable<String> getTextAtLocation =
            new Callable<String>() {
                @Override
                public String call() {
                    return mBook.getTextAtLocation(startLocation, endLocation);
                }
            };

        Future<String> getTextAtLocationFuture = DLReaderApplication.submitRMSDKOperation(getTextAtLocation);

        try {
            retVal = getTextAtLocationFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public ArrayList<RectF> getTextBoxes(final TextRange textRange, final boolean withTransform) {

        // An empty list is the fallback in two cases: when textRange is null, where no task is
        // submitted at all, and when the task or the wait fails.
        ArrayList<RectF> results = new ArrayList<RectF>();

        if(textRange!= null){

            Callable<ArrayList<RectF>> getTextBoxes =
                    new Callable<ArrayList<RectF>>() {
                        @Override
                        public ArrayList<RectF> call() {
                            // The range computes its boxes against the wrapped book, and this
                            // happens on the RMSDK thread; withTransform is passed through
                            // unchanged.
                            return textRange.getTextBoxes(mBook, withTransform);
                        }
                    };
            Future<ArrayList<RectF>> getTextBoxesFuture = DLReaderApplication.submitRMSDKOperation(getTextBoxes);
            try {
                results = getTextBoxesFuture.get();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    public String hitTest(final double x, final double y, final int hitTestFlags) {

        // Null on failure; x, y and the flags reach the book unchanged.
        String retVal = null;

        // Hit test on the RMSDK thread
        Callable<String> hitTest =
            new Callable<String>() {
                @Override
                public String call() {
                    return mBook.hitTest(x,y,hitTestFlags);
                }
            };

        Future<String> hitTestFuture = DLReaderApplication.submitRMSDKOperation(hitTest);

        try {
            retVal = hitTestFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public RMLocation getLocationFromBookmark(final String bookmark) {

        RMLocation retVal = null;

        // Get location from bookmark on the RMSDK thread
        Callable<RMLocation> getLocationFromBookmark =
            new Callable<RMLocation>() {
                @Override
                public RMLocation call() {
                    RMLocation loc;
                    // Exceptions from the bookmark lookup are caught here on the RMSDK thread and
                    // logged under TAG, and the task completes normally with null. The outer catch
                    // therefore only sees failures of the submission or the wait itself.
                    try {
                        loc = mBook.getLocationFromBookmark(bookmark);
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR thrown in getLocationFromBookmark: " + e.toString());
                        loc = null;
                    }

                    return loc;
                }
            };

        Future<RMLocation> getLocationFromBookmarkFuture = DLReaderApplication.submitRMSDKOperation(getLocationFromBookmark);

        try {
            retVal = getLocationFromBookmarkFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public RMContentIterator getContentIterator(final RMLocation location) {

        // Null on failure; the location object is passed to the book as given.
        RMContentIterator retVal = null;

        // Get content iterator on the RMSDK thread
        Callable<RMContentIterator> getContentIterator =
            new Callable<RMContentIterator>() {
                @Override
                public RMContentIterator call() {
                    return mBook.getContentIterator(location);
                }
            };

        Future<RMContentIterator> getContentIteratorFuture = DLReaderApplication.submitRMSDKOperation(getContentIterator);

        try {
            retVal = getContentIteratorFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * The three arrays are passed by reference to the book on the RMSDK thread. Because completing
     * Future.get() gives a happens-before edge with the task, anything the book writes into them
     * is visible to the caller once this returns.
     */
    public boolean getWordBoundary(final double x, final double y, final int hitTestFlags,
                                     final long[] locations, final double[] wordBoundsDevice,
                                     final double[] wordBoundsDocument,
                                     final int pageNum, final boolean initSelection) {

        // Stays false if the task or the wait fails, and is unboxed to the primitive on return.
        Boolean retVal = false;

        // Get word boundary on the RMSDK thread
        Callable<Boolean> getWordBoundary =
            new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mBook.getWordBoundary(x, y, hitTestFlags, locations, wordBoundsDevice, wordBoundsDocument, pageNum, initSelection);
                }
            };

        Future<Boolean> getWordBoundaryFuture = DLReaderApplication.submitRMSDKOperation(getWordBoundary);

        try {
            retVal = getWordBoundaryFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public Matrix getNavigationMatrix(){
        // Null on failure; otherwise this is whatever Matrix object the book returns.
        Matrix retVal = null;

        // Get matrix on the RMSDK thread
        Callable<Matrix> getNavigationMatrix =
            new Callable<Matrix>() {
                @Override
                public Matrix call() {
                    return mBook.getNavigationMatrix();
                }
            };

        Future<Matrix> getNavigationMatrixFuture = DLReaderApplication.submitRMSDKOperation(getNavigationMatrix);

        try {
            retVal = getNavigationMatrixFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

    public void setNavigationMatrix(final Matrix m){
        // The matrix is handed to the book on the RMSDK thread; the wait below keeps the call
        // synchronous.
        Runnable setNavigationMatrix =
            new Runnable() {
                @Override
                public void run() {
                    mBook.setNavigationMatrix(m);
                }
            };

        Future<?> setNavigationMatrixFuture = DLReaderApplication.submitRMSDKOperation(setNavigationMatrix);

        try {
            setNavigationMatrixFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * retVal starts as false, so if the task or the wait fails this returns false.
     */
    public boolean createRenderer() {
        Boolean retVal = false;

        // Create renderer on the RMSDK thread
        Callable<Boolean> createRenderer =
            new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mBook.createRenderer();
                }
            };

        Future<Boolean> createRendererFuture = DLReaderApplication.submitRMSDKOperation(createRenderer);

        try {
            retVal = createRendererFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;

    }

    public void setMargins(final double top, final double right, final double bottom, final double left) {
        // The arguments go in top, right, bottom, left order, matching the book's setMargins, and
        // are passed unchanged.
        Runnable setMargins =
            new Runnable() {
                @Override
                public void run() {
                    mBook.setMargins(top,right,bottom,left);
                }
            };

        Future<?> setMarginsFuture = DLReaderApplication.submitRMSDKOperation(setMargins);

        try {
            setMarginsFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public RMTocItem getRootOfToc() {
        // Null on failure, so callers must null-check the root before walking the contents.
        RMTocItem retVal = null;

        // Get root of the table of contents on the RMSDK thread
        Callable<RMTocItem> getRootOfToc =
            new Callable<RMTocItem>() {
                @Override
                public RMTocItem call() {
                    return mBook.getRootOfToc();
                }
            };

        Future<RMTocItem> getRootOfTocFuture = DLReaderApplication.submitRMSDKOperation(getRootOfToc);

        try {
            retVal = getRootOfTocFuture.get();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return retVal;
    }

}
