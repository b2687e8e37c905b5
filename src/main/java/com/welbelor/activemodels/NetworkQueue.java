/*
 * A persistent outbox of HTTP requests. Each factory builds a row with the method, a relative uri
 * and an optional body, sets createdAt and nextTryAt to now, saves it at once and returns the
 * saved row. Nothing merges duplicates: two put calls for the same uri store two rows.
 */
package com.welbelor.activemodels;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

import org.json.JSONObject;

// todo? At some point in the future, could we just make this a queue and rules to process
// rules could be things like make sure we don't post one to PUT book.json and then PUT book.json again.
@Table(name = "network_queues")
public class NetworkQueue extends Model {

  @Override
  public String toString() {
    // Gives, for example, "PUT v1/account/last_positions/abc.json".
    return action + " " + uri;
  }

  public static NetworkQueue post(String uri, JSONObject body) {
    // The JSON is turned into a string here, so the stored body is a snapshot and is unaffected by
    // later changes to the object.
    return post(uri, body.toString());
  }
  public static NetworkQueue post(String uri, String body) {
    NetworkQueue row = new NetworkQueue();
    row.action = "POST";
    row.uri = uri;
    row.bodyJson = body;
    row.createdAt = new Date();
    // Setting nextTryAt to the creation time makes the row due immediately.
    row.nextTryAt = new Date();
    row.save();
    return row;
  }

  public static NetworkQueue put(String uri, JSONObject body) {
    return put(uri, body.toString());
  }
  public static NetworkQueue put(String uri, String body) {
    NetworkQueue row = new NetworkQueue();
    row.action = "PUT";
    row.uri = uri;
    row.bodyJson = body;
    row.createdAt = new Date();
    row.nextTryAt = new Date();
    row.save();
    return row;
  }

  /**
   * bodyJson stays null for deletes.
   */
  public static NetworkQueue delete(String uri) {
    NetworkQueue row = new NetworkQueue();
    row.action = "DELETE";
    row.uri = uri;
    row.createdAt = new Date();
    row.nextTryAt = new Date();
    row.save();
    return row;
  }




	/**
	 * The factories set only "POST", "PUT" or "DELETE", but setAction accepts any string.
	 */
	@Column(name = "action")
  String action;

  @Column(name = "uri")
  String uri;

  @Column(name = "body_json")
  String bodyJson;

  @Column(name = "created_at")
  Date createdAt;

  /**
   * Time from which the request may be attempted. It is set only by the factories and
   * setNextTryAt.
   */
  @Column(name = "next_try_at")
  Date nextTryAt;

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public String getBodyJson() {
    return bodyJson;
  }

  public void setBodyJson(String bodyJson) {
    this.bodyJson = bodyJson;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Date createdAt) {
    this.createdAt = createdAt;
  }

  public Date getNextTryAt() {
    return nextTryAt;
  }

  public void setNextTryAt(Date nextTryAt) {
    this.nextTryAt = nextTryAt;
  }
}
