package com.welbelor.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.pf.bruno.R;
import com.welbelor.core.Application;

import java.lang.reflect.Field;

public class AdobeHelper {
  public static final String TAG = Application.TAG("AdobeHelper");
  private static final boolean DEBUG = false;

  private static AdobeHelper adobeHelper;

  private AdobeHelper() {
  }

  public static AdobeHelper getInstance() {
    if (AdobeHelper.adobeHelper == null) {
      AdobeHelper.adobeHelper = new AdobeHelper();
    }
    return AdobeHelper.adobeHelper;
  }

  /**
   * Convert Adobe's message from the SDK into something suitable for the user
   * 
   * @param sourceMessage - Adobe's message from the SDK
   * @return An error message suitable for the user to see, null if the error code
   *         has no string resource, or the source message if it has no error code
   */
  @SuppressLint("DefaultLocale")
  private String getHumanReadableMessage(String sourceMessage) {
    String message = null;
    // Splits on a bracketed prefix followed by " , "; the error code is the first space-separated
    // word after that.
    String[] parts = TextUtils.split(sourceMessage, "\\[.+( , )");
    if (parts.length >= 2) {
      String errorCode = parts[1].split(" ")[0];
      Field[] fields = R.string.class.getFields();
      // Scans string resource fields for one named exactly like the error code. If none matches,
      // the result stays null rather than falling back to the source message.
      for (int i = (fields.length-1); i>=0; i--) {
        Field field = fields[i];
        if (field.getName().equals(errorCode)) {
          int id = -1;
          try {
            id = field.getInt(null);
          } catch (IllegalArgumentException e) {
          } catch (IllegalAccessException e) {
          }
          if (id != -1) {
            message = Application.getContext().getString(id);
            break;
          }
        }
      }
    } else {
      // Messages that do not match the split pattern are returned unchanged.
      message = sourceMessage;
    }
    return message;
  }
}
