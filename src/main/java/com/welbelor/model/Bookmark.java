/*
 * Holds one reader mark on an order item, which can be a dog-ear, a furthest-page marker or a
 * highlight. It is read from JSON and written back to JSON with snake_case keys. The same data is
 * turned into a LastPosition for reading-progress sync and into a HighlightDrawable for drawing on
 * the page. It also yields a key of the form oi:<id>:bm:<uuid>, which the migrators use to place
 * it in a shared sync dataset. Location checks and text lookup go through an RMBook, which
 * compares and resolves the location strings.
 */
package com.welbelor.model;

import android.graphics.RectF;

import com.peldevo.dlreader.TextRange;
import com.peldevo.dlreader.jni.RMBook;
import com.pf.inktera.activities.rmsdk.HighlightDrawable;
import com.welbelor.activemodels.LastPosition;
import com.welbelor.db.JsonHelper;
import com.welbelor.util.ISO8601DateParser;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bruno Bookmark model.
 */
public class Bookmark extends SyncModel implements Comparable<Bookmark>
{
  public Long orderItemId;

  /**
   * isDogEar() and isHighlight() combine these two flags: a true isFurthestPage overrides
   * isDogEar, and null counts as false.
   */
  public Boolean isFurthestPage;
  public Boolean isDogEar;

  /**
   * Zero-based page index, and getHumanPage adds one for display. Unlike the other fields it is
   * private, so it is reached through getPage and setPage.
   */
  private Integer page;
  public Integer endPage;

  public String snippet;
  public String annotation;

  public String startLocation;
  public String endLocation;

  public Integer currentChapter;
  public Integer totalChapters;

  public Integer totalPages;

  /**
   * Both timestamps default to construction time, and parse keeps these defaults when the JSON
   * lacks the date keys.
   */
  public Date createdAt = new Date();
  public Date updatedAt = new Date();

  @Override
  public void parse(JSONObject json) throws JSONException
  {
    super.parse(json);

    orderItemId = JsonHelper.optLong(json, "order_item_id");

    isFurthestPage = JsonHelper.optBoolean(json, "is_furthest_page");
    isDogEar = JsonHelper.optBoolean(json, "is_dog_ear");

    page = JsonHelper.optInteger(json, "page");
    endPage = JsonHelper.optInteger(json, "end_page");
    snippet = JsonHelper.optString(json, "snippet");
    annotation = JsonHelper.optString(json, "annotation");

    startLocation = JsonHelper.optString(json, "start_location");
    endLocation = JsonHelper.optString(json, "end_location");
    currentChapter = JsonHelper.optInteger(json, "current_chapter");
    totalChapters = JsonHelper.optInteger(json, "total_chapters");

    totalPages = JsonHelper.optInteger(json, "total_pages");

    // The current value is passed as the fallback, so a missing created_at or updated_at leaves
    // the earlier timestamp in place.
    createdAt = JsonHelper.optDateTime(json, "created_at", createdAt);
    updatedAt = JsonHelper.optDateTime(json, "updated_at", updatedAt);

  }
  
  @Override
  public JSONObject toJSON()
  {
    JSONObject o = new JSONObject();
    try
    {
      o.put("order_item_id", orderItemId);
      
      o.put("is_furthest_page", isFurthestPage);
      o.put("is_dog_ear", isDogEar);
      
      o.put("page", page);
      o.put("end_page", endPage);
      o.put("snippet", snippet);
      o.put("annotation", annotation);
      
      o.put("start_location", startLocation);
      o.put("end_location", endLocation);
      o.put("current_chapter", currentChapter);
      o.put("total_chapters", totalChapters);
      
      o.put("total_pages", totalPages);
      
      // Dates are written as ISO 8601 strings. A null date, like any other null field here, leaves
      // no key, since JSONObject.put with a null value removes the name.
      o.put("created_at", createdAt != null ? ISO8601DateParser.toString(createdAt) : null);
      o.put("updated_at", updatedAt != null ? ISO8601DateParser.toString(updatedAt) : null);
    }
    catch (JSONException e)
    {
      throw new IllegalArgumentException("Problem converting account data to JSONObject: " + e.getMessage(), e);
    }
    return o;
  }

  @Override
  public int compareTo(Bookmark another)
  {
    // Sorts by ascending page only, so page 3 comes before page 7, and two bookmarks on one page
    // compare as 0 whatever their locations.
    return another.page > this.page ? -1 : another.page < this.page ? 1 : 0;
  }

  public LastPosition toLastPosition()
  {
    LastPosition p = new LastPosition();
    p.setItemKey("order_item-" + orderItemId);
    p.setDevice("Android Device");
    p.setLocator(startLocation);
    // Progress is the zero-based page divided by the total, so page 49 of 200 gives 0.245, while
    // the human label reads Page 50.
    p.setProgress(page / (double) totalPages);
    p.setHumanProgress("Page " + (page + 1));
    p.setCreatedAt(createdAt);
    p.setUpdatedAt(updatedAt);
    return p;
  }

  /**
   * Check if this bookmark contains a specific location
   * 
   * @param book book used to compare the locations
   * @param range location to test
   * @return boolean true if contains
   */
  public boolean contains(RMBook book, String range)
  {
    boolean contains = false;

    if (book != null && startLocation != null && range != null)
    {
      int starts = book.compareLocations(startLocation, range);
      // A null endLocation sets ends to -1, so such a bookmark never contains any range. A null
      // book, start or range also gives false.
      int ends = endLocation == null ? -1 : book.compareLocations(endLocation, range);

      // The range counts as contained when comparing startLocation against it gives at most zero
      // and comparing endLocation against it gives at least zero.
      if (starts <= 0 && ends >= 0)
      {
        contains = true;
      }
    }

    return contains;
  }

  public HighlightDrawable toHighlightDrawable(RMBook book)
  {
    // Builds the text range the bookmark spans, its boxes on the page and the trimmed text between
    // the two locations, then passes all three with this bookmark to the drawable. The local
    // snippet shadows the field, so the stored snippet is neither used nor changed.
    TextRange theFeeling = new TextRange(startLocation, endLocation);
    List<RectF> coordinates = theFeeling.getTextBoxes(book, false);
    String snippet = book.getTextAtLocation(startLocation, endLocation);
    if (snippet != null)
    {
      snippet = snippet.trim();
    }
    return new HighlightDrawable(this, theFeeling, coordinates, snippet);
  }

  public Integer getPage()
  {
    return page;
  }

  /**
   * Since in our data model we start counting from zero, but
   * for humans you start counting from 1, all of our pages are
   * offset from the user interface by 1. So here we provide a
   * page number that is correct for human consumption.
   * 
   * @return Integer - page number (human style)
   */
  public Integer getHumanPage()
  {
    return page + 1;
  }

  public void setPage(int page)
  {
    this.page = page;
  }

  @Override
  public String toString()
  {
    return startLocation;
  }

  public boolean isDogEar()
  {
    // A furthest-page marker is never reported as a dog-ear, even when isDogEar is true.
    return isFurthestPage != null && isFurthestPage == true
      ? false
      : isDogEar != null && isDogEar == true;
  }

  public boolean isHighlight()
  {
    // Anything that is neither a furthest-page marker nor a dog-ear counts as a highlight, so a
    // bookmark with both flags null is a highlight.
    return (isFurthestPage != null && isFurthestPage == true) ? false : (isDogEar == null || isDogEar == false);
  }


  public static String getDataSupersetPrefix(Object orderItemId)
  {
    // For order item 42 this gives oi:42:bm:. The id is taken as Object, so a Long and the digit
    // string matched in BookmarkMigrator1to2 give the same prefix.
    return "oi:" + orderItemId.toString() + ":bm:";
  }

  public String getDataSupersetKey()
  {
    // Appends the value returned by ensureSyncUuid to the prefix, giving a key such as
    // oi:42:bm:<uuid> for the shared bookmark superset.
    return getDataSupersetPrefix(orderItemId) + ensureSyncUuid();
  }

}
