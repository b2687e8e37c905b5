/*
 * Records the outcome of one DRM operation. It queues a JSON entry with the operation, params and
 * result to the account adobe log endpoint and starts the background pusher. The operation and
 * params can be changed between pushes, so one instance can report several steps under different
 * names.
 */
package com.welbelor.model;

import android.text.TextUtils;

import com.welbelor.activemodels.NetworkQueue;
import com.welbelor.core.BackgroundNetworkService;

import org.json.JSONException;
import org.json.JSONObject;

public class AdobeLog {
  public static final String SUCCESS = "success";
  String operation, params;

  public AdobeLog(String operation, String params) {
    this.operation = operation;
    this.params = params;
  }

  public void push(String result) {

    JSONObject json = new JSONObject();
    try {
      json.put("operation", operation);
      json.put("params", params);
      json.put("result", result);

    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }

    // Uses NetworkQueue.put, whereas the activation data in AdobeApi is sent with post.
    NetworkQueue.put("v1/account/adobe_log.json", json);
    BackgroundNetworkService.startPushing();
  }

  public void successful() {
    push(SUCCESS);
  }

  /**
   * Appends extras after a comma, so a result reads like 'success, E_X'; null or empty extras give
   * just success.
   */
  public void successful(String extras) {
    if(TextUtils.isEmpty(extras)) {
      push(SUCCESS);
    } else {
      push(SUCCESS + ", " + extras);
    }
  }

  public String getOperation() {
    return operation;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  public String getParams() {
    return params;
  }

  public void setParams(String params) {
    this.params = params;
  }
}
