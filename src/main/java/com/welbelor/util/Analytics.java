/*
 * Sends screen views, events, transactions and raw hits to Google Analytics through the default
 * tracker and, for the length of one call, through extra trackers. The first call of any method
 * that reaches tracker() initializes the library, which then sends a home screen view and a
 * Startup event. Extra tracking ids live in one static field. Each method that uses them sets them
 * from a GaHolder, sends its hits through getAllTrackers and then clears them, so the ids apply
 * only to those hits.
 */
package com.welbelor.util;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nullwire.trace.ExceptionHandler;
import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.model.Edition;
import com.welbelor.model.Node;
import com.welbelor.model.OrderItem;
import com.welbelor.model.Title;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Analytics tracking helpers.
 */
public class Analytics {

  /**
   * The shown code passes Node, Edition and OrderItem instances as holders.
   */
  public interface GaHolder
  {
    public String[] getGaId();
  }

  public static final boolean DEBUG = false;
  public static final String TAG = "Inktera";
   /**
    * Becomes true on the first tracker() call, before startup runs.
    */
   private static boolean started = false;

  /**
   * Extra tracking ids that also receive the hits while set.
   */
  private static String[] otherGaIds = null;
  
  private static void startup()
  {
    // startup runs once from tracker(). Its viewingScreen and uxEvent calls reach tracker() again,
    // and those inner calls do not restart initialization because started is already true.
    initGoogle();
    viewingScreen("Tab / Home");
    uxEvent("Startup", null, null);
  }
  
  private static void initGoogle() {
    String trackingId = Application.getContext().getString(R.string.ga_tracking_id);
    GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.getContext());
    // This tracker, created from the ga_tracking_id resource, is the first one created, so
    // getDefaultTracker returns it later.
    analytics.getTracker(trackingId);
    
    // Queued hits are dispatched every 5 seconds.
    GAServiceManager.getInstance().setLocalDispatchPeriod(5); // seconds
  }
  
  public static void setOtherGaIds(GaHolder gaHolder)
  {
    // A null holder leaves the current list in place.
    if (gaHolder != null)
      otherGaIds = gaHolder.getGaId();
  }
  public static void clearOtherGaIds()
  {
    otherGaIds = null;
  }
  private static Tracker[] getAllTrackers()
  {
    // The default tracker comes first, then one tracker per extra id. ArrayUtils.add returns a new
    // array each time, so two extra ids give three trackers.
    Tracker[] ttt = {tracker()};
    if (otherGaIds != null)
    {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application.getContext());
      for (String id : otherGaIds)
      {
        Tracker tracker = analytics.getTracker(id);
        ttt = ArrayUtils.add(ttt, tracker);
      }
    }
    return ttt;
  }
  public static void viewingScreen(String screenName) {
    for (Tracker tracker : getAllTrackers())
    {
      if (tracker != null)
      {
        // The screen name stays set on each tracker for its later hits, then an app-view hit is
        // sent.
        tracker.set(Fields.SCREEN_NAME, screenName);
        tracker.send(MapBuilder.createAppView().build());
      }
    }
  }

  public static void viewingNode(Node node) {
    if (node != null) {
      // The node's extra ids are set, used for this one hit, then cleared.
      setOtherGaIds(node);
      viewingScreen("Node / " + node.analyticKey());
      clearOtherGaIds();
    }
  }

  public static void viewingCover(Title title) {
  }

  public static void viewingEdition(Edition e) {
    if (e != null) {
      setOtherGaIds(e);
      viewingScreen("Edition / " + e.analyticKey());
      clearOtherGaIds();
    }
  }

  public static void reading(OrderItem oi) {
    setOtherGaIds(oi);
    viewingScreen("Reading / " + oi.analyticKeyReading());
    clearOtherGaIds();
  }

  public static void sendOrder(OrderItem order) {
    if (order != null) {
      setOtherGaIds(order);
      // Each tracker gets a transaction hit and then an item hit. A failure is reported through
      // ExceptionHandler and the loop moves on to the next tracker.
      for (Tracker tracker : getAllTrackers())
      {
        if (tracker != null) {
          try
          {
            tracker.send(order.toGaTransaction()); // Encode transaction data.
            tracker.send(order.toGaTransactionItem()); // Encode item data.
          }
          catch (Throwable t)
          {
            ExceptionHandler.postTrace(t);
          }
        }
      }
      clearOtherGaIds();
    }
  }
  
  private static Tracker tracker() {
    if (started == false) {
      started = true;
      startup();
    }
    GoogleAnalytics analytics = GoogleAnalytics.getInstance(Application
        .getContext());
    // Calling startup before reading the default tracker makes sure the tracker exists.
    Tracker tracker = analytics.getDefaultTracker();
    return tracker;
  }

  public static void setRegLevel(String bool) {
    Tracker tracker = tracker();
    if (tracker != null) {
      // Custom dimension 1 is set only on the default tracker, not on extra-id trackers, and stays
      // set for its later hits.
      tracker.set(Fields.customDimension(1), bool);
    }
  }
  
  public static void setSubLevel(String subscription) {
    Tracker tracker = tracker();
    if (tracker != null) {
      // Custom dimension 2 is set the same way, on the default tracker only.
      tracker.set(Fields.customDimension(2), subscription);
    }
  }
  
  public static void event(String category, String action, String label, Long value)
  {
    for (Tracker tracker : getAllTrackers())
    {
      if (tracker != null) {
        // value may be null to send an event without a value.
        tracker.send(MapBuilder.createEvent(category, action, label, value).build());
      }
    }
  }
  
  public static void txEvent(String action, String label, Long value) {
    event("TX", action, label, value);
  }
  
  public static void uxEvent(String action, String label, Long value) {
    event("UX", action, label, value);
  }

  public static void uxEvent(String action, String label) {
    // Defaults the event value to 1.
    uxEvent(action, label, 1L);
  }

  static void viewEvent(String action, String label, Long value) {
    event("View", action, label, value);
  }

  public static void tapEvent(String label, Long value) {
    uxEvent("Tap", label, value);
  }
  public static void tapEvent(String label) {
    uxEvent("Tap", label, 1L);
  }

  public static void processHeaders(Header pfInktaEvent) {
    if (pfInktaEvent != null) {
      String ae = pfInktaEvent.getValue();
      try {
        // The header value must be a JSON array of flat objects. Each object's keys and values,
        // read as strings by getString, become one raw hit sent to every tracker, so a two-element
        // array sends two hits per tracker. A parse error ends processing, but hits for earlier
        // elements have already been sent.
        JSONArray parray = new JSONArray(ae);
        for (int i=0; i < parray.length(); i++) {
          JSONObject jobj = parray.getJSONObject(i);
          Map<String, String> map = new HashMap<String, String>(jobj.length());
          for (Iterator<?> iter = jobj.keys(); iter.hasNext();) {
            String key = (String)iter.next();
            String value = jobj.getString(key);
            map.put(key, value);
          }
          for (Tracker tracker : getAllTrackers())
          {
            if (tracker != null) {
              tracker.send(map);
            }
          }
        }
      } catch (Exception e) {
      }
    }
  }

}
