/*
 * An ActiveAndroid row in the last_positions table that holds one position record per item key: a
 * locator, a numeric progress, a readable progress text and a device name. parse and toJson
 * convert between a row and the server's JSON. find and findOrCreate look the row up in the local
 * table by item_key. remoteGet and remoteList fetch from the REST API on the calling thread.
 * remotePost, remotePut and remoteDelete only save a NetworkQueue row and start the background
 * push service, so they return before any request is sent.
 */
package com.welbelor.activemodels;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.welbelor.core.BackgroundNetworkService;
import com.welbelor.db.JsonHelper;
import com.welbelor.db.RestJsonConnectionAdapter;
import com.welbelor.util.RestException;
import com.welbelor.util.Utils;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name="last_positions")
public class LastPosition extends Model {

  /**
   * The id, account_id, item_key, locator, progress, human_progress and device keys are read with
   * getX, so any missing one throws JSONException. The two timestamps go through
   * JsonHelper.optDateTime. The row is neither saved nor matched to an existing local row, so the
   * caller decides whether to merge or save it.
   */
  public static LastPosition parse(JSONObject json) throws JSONException {
    LastPosition row = new LastPosition();

    row.remoteId = json.getLong("id");
    row.accountId = json.getLong("account_id");
    row.itemKey = json.getString("item_key");

    row.locator = json.getString("locator");
    row.progress = json.getDouble("progress");
    row.humanProgress = json.getString("human_progress");
    row.device = json.getString("device");

    row.createdAt = JsonHelper.optDateTime(json,"created_at");
    row.updatedAt = JsonHelper.optDateTime(json,"updated_at");

    return row;
  }

  /**
   * remoteId is sent only when set, so a row created locally posts without an id. Timestamps are
   * never sent. JSONException is rethrown unchecked, so callers need no throws clause.
   */
  public JSONObject toJson() {
    JSONObject result = new JSONObject();
    try {
      if (remoteId != null) {
        result.put("id",remoteId);
      }
      result.put("account_id", accountId);
      result.put("item_key",itemKey);
      result.put("locator",locator);
      result.put("progress",progress);
      result.put("human_progress",humanProgress);
      result.put("device",device);
      return result;
    } catch (JSONException e) {
      throw new IllegalArgumentException("Could not convert to JSON Object "+ e.getMessage(),e);
    }
  }
  
  /**
   * executeSingle yields one matching row, or null when no row has this key.
   */
  public static LastPosition find(String itemKey) {
    return new Select().from(LastPosition.class).where("item_key = ?",itemKey).executeSingle();
  }

  /**
   * A newly created row has only its item key set and is not saved; the caller must fill it and
   * call save().
   */
  public static LastPosition findOrCreate(String itemKey) {
    LastPosition row = find(itemKey);
    if ( row == null) {
      row = new LastPosition();
      row.setItemKey(itemKey);
    }
    return row;
  }

  /**
   * The key is URL-encoded into the path. A null or empty body returns null instead of failing in
   * the JSONObject parse.
   */
  public static LastPosition remoteGet(String itemKey)  throws ConnectException, RestException, IOException, JSONException {

    RestJsonConnectionAdapter rest = new RestJsonConnectionAdapter();
    String body = rest.doGet(String.format("v1/account/last_positions/%s.json",Utils.encodeUrl(itemKey)));
    if (body != null && body.length() > 0)   {
      return LastPosition.parse(new JSONObject(body));
    } else {
      return null;
    }

  }

  /**
   * An empty body gives an empty list. If any element fails parse, the exception aborts the call
   * and the rows parsed so far are lost.
   */
  public static List<LastPosition> remoteList()  throws ConnectException, RestException, IOException, JSONException {
    RestJsonConnectionAdapter rest = new RestJsonConnectionAdapter();
    List<LastPosition> result = new ArrayList<LastPosition>();

    String body = rest.doGet("v1/account/last_positions.json");
    if (body != null && body.length() > 0)   {
      JSONArray array = new JSONArray(body);
      for(int i=0; i<array.length();i++) {
        LastPosition parsed = LastPosition.parse(array.getJSONObject(i));
        result.add(parsed);
      };
    }

    return result;

  }


  /**
   * toJson() is turned into a string inside NetworkQueue.post at this moment, so field changes
   * made after this call are not sent. The queue row is saved before startPushing, so the service
   * can find it.
   */
  public void remotePost() {
    NetworkQueue.post("v1/account/last_positions.json", toJson());
    BackgroundNetworkService.startPushing();
  }

  public void remotePut() {
    // The item key, not remoteId, addresses the server record.
    NetworkQueue.put(String.format("v1/account/last_positions/%s.json",Utils.encodeUrl(itemKey)), toJson());
    BackgroundNetworkService.startPushing();
  }

  public void remoteDelete() {
    // Queued with no body.
    NetworkQueue.delete(String.format("v1/account/last_positions/%s.json",Utils.encodeUrl(itemKey)));
    BackgroundNetworkService.startPushing();
  }



	/**
	 * Filled from the server's "id" by parse; null for rows built locally.
	 */
	@Column(name = "remote_id")
  Long remoteId;

	@Column(name = "account_id")
  Long accountId;

  @Column(name = "item_key")
  String itemKey;


  @Column(name = "locator")
  String locator;

  /**
   * Nullable. LibraryItemAdapter multiplies it by 100 for its progress bar.
   */
  @Column(name = "progress")
  Double progress;

  @Column(name = "human_progress")
  String humanProgress;

  @Column(name="device")
  String device;

  @Column(name = "created_at")
  Date createdAt;

  @Column(name = "updated_at")
  Date updatedAt;

  public Long getRemoteId() {
    return remoteId;
  }

  public void setRemoteId(Long remoteId) {
    this.remoteId = remoteId;
  }

  public Long getAccountId() {
    return accountId;
  }

  public void setAccountId(Long accountId) {
    this.accountId = accountId;
  }

  public String getItemKey() {
    return itemKey;
  }

  public void setItemKey(String itemKey) {
    this.itemKey = itemKey;
  }

  public String getLocator() {
    return locator;
  }

  public void setLocator(String locator) {
    this.locator = locator;
  }

  public Double getProgress() {
    return progress;
  }

  public void setProgress(Double progress) {
    this.progress = progress;
  }

  public String getHumanProgress() {
    return humanProgress;
  }

  public void setHumanProgress(String humanProgress) {
    this.humanProgress = humanProgress;
  }

  public String getDevice() {
    return device;
  }

  public void setDevice(String device) {
    this.device = device;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public Date getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Date updatedAt) {
    this.updatedAt = updatedAt;
  }

}
