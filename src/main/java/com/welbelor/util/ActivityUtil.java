/*
 * Static helpers for Android UI work: alert and progress dialogs, soft-keyboard control, a
 * view-parent search, WebView setup, a system rotation setting and support email. Most entry
 * points first return without doing anything when given a null context or an Activity that is
 * finishing; a non-Activity context always passes that check. Every dialog that closes itself goes
 * through dismissNoException, which swallows failures. The one piece of shared state is
 * lastNetworkError, which spaces out network dialogs.
 */
package com.welbelor.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager.BadTokenException;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pf.bruno.R;
import com.pf.inktera.activities.account.HelpActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.welbelor.core.Application;
import com.welbelor.core.UserException;

import java.lang.reflect.Method;
import java.net.ConnectException;

public class ActivityUtil {

  public static final String TAG = Application.TAG("ActivityUtil");
  public static final boolean DEBUG = false;

  public static String UTIL_TITLE = "UtilTitle";
  public static String UTIL_MESSAGE = "UtilMessage";

  /**
   * Alert dialog with an OK button
   */
  public static void showErrorDialog(final Context context, String title, String message) {
    // An Activity that is finishing gets no dialog because its window is going away. Both Back
    // (cancel) and OK end in dismissNoException, so a dismiss on a window that is already gone
    // throws nothing.
    if (context != null) {
      if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
        new AlertDialog.Builder(context)
        .setTitle(title)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(message)
        .setOnCancelListener(new OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            ActivityUtil.dismissNoException(dialog);
          }
        })
        .setPositiveButton(R.string.okay, new OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            ActivityUtil.dismissNoException(dialog);
          }
        }).show();
      }
    }
  }

  /**
   * Works like showErrorDialog(Context, String, String), with the same guard and dismiss path, but
   * shows no alert icon.
   */
  public static void showMessage(final Context context, String title, String message) {
    if (context != null) {
      if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
        new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setOnCancelListener(new OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            ActivityUtil.dismissNoException(dialog);
          }
        })
        .setPositiveButton(R.string.okay, new OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            ActivityUtil.dismissNoException(dialog);
          }
        }).show();
      }
    }
  }

  public static void showConnectExceptionDialog(final Context context, ConnectException ce) {
    if (context != null) {
      if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
        try {
          // The dialog offers a Settings button only when Application.isIntentAvailable reports a
          // handler for the wireless settings intent, so the button never starts an intent that
          // nothing can receive. Otherwise it shows a single OK button.
          AlertDialog.Builder builder = new AlertDialog.Builder(context)
          .setTitle(R.string.no_internet)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setMessage(R.string.network_problem)
          .setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              ActivityUtil.dismissNoException(dialog);
            }
          });

          if (Application.isIntentAvailable(Settings.ACTION_WIRELESS_SETTINGS)) {
            builder
            .setPositiveButton(R.string.settings, new OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                // AlertDialog closes itself after a button click, so the settings screen is
                // started without an explicit dismiss.
                context.startActivity(intent);
              }
            })
            .setNegativeButton(R.string.cancel, new OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                ActivityUtil.dismissNoException(dialog);
              }
            });
          } else {
            builder.setPositiveButton(R.string.okay, new OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                ActivityUtil.dismissNoException(dialog);
              }
            });
          }
          // show() can throw BadTokenException when the context's window token is no longer valid;
          // catching it means a late call leaves no dialog instead of crashing.
          builder.show();
        } catch (BadTokenException bte) {
          // ignore, the dialog cannot be shown
        }
      }
    }
  }

  public static void showTimeDialog(final Context context, String message) {
    if (context != null) {
      if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
        try {
          // Follows the same pattern as showConnectExceptionDialog, offering the date and time
          // settings screen. The title and message come from string resources.
          AlertDialog.Builder builder = new AlertDialog.Builder(context)
          .setTitle(R.string.settings)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setMessage(R.string.E_ADEPT_REQUEST_EXPIRED)
          .setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              ActivityUtil.dismissNoException(dialog);
            }
          });

          if (Application.isIntentAvailable(Settings.ACTION_DATE_SETTINGS)) {
            builder
            .setPositiveButton(R.string.adjust_date_time, new OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                final Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                context.startActivity(intent);
              }
            })
            .setNegativeButton(R.string.cancel, new OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                ActivityUtil.dismissNoException(dialog);
              }
            });
          } else {
            builder.setPositiveButton(R.string.okay, new OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                ActivityUtil.dismissNoException(dialog);
              }
            });
          }
          builder.show();
        } catch (BadTokenException bte) {
        }
      }
    }
  }

  public static void showBrightnessDialog(final Context context) {
    if (context != null) {
      if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
        try {
          // Follows the same pattern again, offering the display settings screen for the
          // auto-brightness message.
          AlertDialog.Builder builder = new AlertDialog.Builder(context)
          .setTitle(R.string.settings)
          .setIcon(android.R.drawable.ic_dialog_alert)
          .setMessage(R.string.auto_brightness_setting)
          .setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              ActivityUtil.dismissNoException(dialog);
            }
          });

          if (Application.isIntentAvailable(Settings.ACTION_DISPLAY_SETTINGS)) {
            builder
            .setPositiveButton(R.string.display_settings, new OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                final Intent intent = new Intent(Settings.ACTION_DISPLAY_SETTINGS);
                context.startActivity(intent);
              }
            })
            .setNegativeButton(R.string.cancel, new OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                ActivityUtil.dismissNoException(dialog);
              }
            });
          } else {
            builder.setPositiveButton(R.string.okay, new OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                ActivityUtil.dismissNoException(dialog);
              }
            });
          }
          builder.show();
        } catch (BadTokenException bte) {
        }
      }
    }
  }

  public static void showErrorDialog(Context context, UserException ue) {
    if (context != null) {
      if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
        // Shows the exception's message under the user-error title; ue must be non-null because
        // getMessage is called on it.
        showErrorDialog(context, context.getString(R.string.user_error), ue.getMessage());
      }
    }
  }

  public static void showErrorDialog(Activity context, RestException re) {
    if (context != null) {
      if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
        // Shows the RestException's message under the generic error title.
        showErrorDialog(context, context.getString(R.string.error), re.getMessage());
      }
    }
  }

  /**
   * Time in milliseconds when the last network dialog was shown. Its start value of 0 lets the
   * first call always pass the throttle.
   */
  static long lastNetworkError = 0;

  public static void showNetworkDialog(Context context) {
    if (context != null) {
      if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
        // Suppresses repeats within 3500 ms. With the last dialog at 10000, a call at 12000 tests
        // 10000 > 8500 and returns; a call at 14000 tests 10000 > 10500, which is false, so it
        // shows.
        if (lastNetworkError > System.currentTimeMillis() - 3500) {
          return;
        }
        // The time is stamped before the dialog is built.
        lastNetworkError = System.currentTimeMillis();
        new AlertDialog.Builder(context)
        .setTitle(R.string.no_internet)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setMessage(R.string.network_required)
        .setOnCancelListener(new OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            ActivityUtil.dismissNoException(dialog);
          }
        })
        .setPositiveButton(R.string.okay, new OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            ActivityUtil.dismissNoException(dialog);
          }
        }).show();
      }
    }
  }

  /**
   * Helper function that spawns an indeterminate progress dialog.
   * 
   * @param context
   *            The context to spawn the dialog in.
   * @param msg
   *            The message to display to the user.
   * @return The spawned dialog. The caller must dismiss this dialog
   *         accordingly.
   */
  public static ProgressDialog spinner(final Activity context, final String msg) {
    // Returns null when the activity is null or finishing, and dismissNoException accepts that
    // null. The dialog is not cancelable, so Back cannot close it and the caller alone ends it.
    ProgressDialog dialog = null;
    if (context != null && !context.isFinishing()) {
      dialog = new ProgressDialog(context);
      dialog.setCancelable(false);
      dialog.setMessage(msg);
      dialog.setIndeterminate(true);
      if (context != null && !context.isFinishing()) {
        dialog.show();
      }
    }
    return dialog;
  }

  public static void showSoftKeyboard(Activity context) {
    if (context != null) {
      if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
        final InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED goes through toggleSoftInput, so a keyboard that is already shown is hidden
        // by this call.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
      }
    }
  }

  public static void hideSoftKeyboard(Context context, IBinder windowToken) {
    if (context != null) {
      if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
        final InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard of the window the token belongs to, for example a token from a view's
        // getWindowToken().
        mgr.hideSoftInputFromWindow(windowToken, 0);
      }
    }
  }

  public static void hideSoftKeyboard(Context context) {
    if (context != null) {
      if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
        try {
          // The cast fails for a non-Activity context; that failure, like any error in this block,
          // is swallowed and the call does nothing. It also does nothing when there is no focused
          // view or the view has no window token.
          Activity activity = (Activity) context;
          if (activity.getCurrentFocus() != null) {
            if (activity.getCurrentFocus().getWindowToken() != null) {
              final InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
              mgr.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            }
          }
        } catch (Throwable t) {
        }
      }
    }
  }

  /**
   * Ascends the parent hierarchy looking for the parent of the specified view
   * that is an instance of the supplied class.
   *
   * @param klass
   *            The desired class.
   * @param child
   *            The view.
   * @return Instance of the parent with the desired class or null.
   */
  @SuppressLint("NewApi")
  public static ViewParent findClassParent(Class<?> klass, View child) {
    // child must be non-null. The search starts at the direct parent, so the child is never
    // returned even if it matches klass. It climbs until a parent matches or getParent returns
    // null.
    ViewParent parent = child.getParent();
    while (true) {
      if (parent == null) {
        return null;
      }

      if (klass.isInstance(parent)) {
        return parent;
      }

      parent = parent.getParent();
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  public static void initWebViewFullBrowser(WebView webview) {

    WebSettings webSettings = webview.getSettings();
    // Most setters go through setBooleanIgnoreErrors, so a setter that the running API level lacks
    // is skipped without stopping the rest.
    setBooleanIgnoreErrors(webSettings, "setJavaScriptEnabled", true);

    try {
      // deprecated in api 18
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        // Above API 8 the enum setter is used; at 8 and below the older boolean setter is called
        // by reflection. Any throwable from this block is ignored.
        if (Build.VERSION.SDK_INT > 8) {
          webSettings.setPluginState(WebSettings.PluginState.ON);
        } else {
          setBooleanIgnoreErrors(webSettings, "setPluginsEnabled", true);
        }
      }
    } catch (Throwable t) {
    }

    setBooleanIgnoreErrors(webSettings, "setBuiltInZoomControls", true);
    // Pinch zoom stays on while the on-screen zoom buttons are hidden.
    setBooleanIgnoreErrors(webSettings, "setDisplayZoomControls", false);
    setBooleanIgnoreErrors(webSettings, "setDomStorageEnabled", true);
    setBooleanIgnoreErrors(webSettings, "setEnableSmoothTransition", true);

    webview.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks each console message as handled, so none reach the default console
        // output.
        return true;
      }
    });
    webSettings.setDomStorageEnabled(true);
    // App-cache files go in the application's cache directory; the path is set before the cache is
    // enabled.
    webSettings.setAppCachePath(Application.getContext().getCacheDir().toString());
    webSettings.setAllowFileAccess(true);
    webSettings.setAppCacheEnabled(true);
    // LOAD_DEFAULT uses cached resources while they are valid and the network otherwise.
    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static void setBooleanIgnoreErrors(WebSettings webSettings, String method, boolean trueOrFalse) {
    try {
      Class wsc = WebSettings.class;
      // Looks up a public WebSettings method with this name that takes one primitive boolean, then
      // invokes it. A missing method, an access failure or an exception inside the setter is
      // swallowed, so callers cannot tell whether the setting took effect.
      Method m = wsc.getMethod(method, boolean.class);
      m.invoke(webSettings, trueOrFalse);
    } catch (Throwable t) {
    }
  }

  public static void dismissNoException(DialogInterface dialog) {
    if (dialog != null) {
      try {
        // dismiss can throw if the dialog's window is already gone. Every throwable is ignored
        // here, and a null dialog is a no-op.
        dialog.dismiss();
      } catch (Throwable t) {
      }
    }
  }

  public static void dismissNoException(DialogFragment dialog) {
    if (dialog != null) {
      try {
        // Gives the support-library DialogFragment the same null check and swallowed failures.
        dialog.dismiss();
      } catch (Throwable t) {
      }
    }
  }

  public static void setAutoOrientationEnabled(Activity context, boolean enabled) {
    if (context != null) {
      // Writes the system-wide auto-rotate setting, 1 for on and 0 for off; it affects the whole
      // device, not only this activity.
      Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enabled ? 1 : 0);
    }
  }

  public static void showNetworkSSLError(final Activity activity, final Exception exception) {
    if (activity != null && !activity.isFinishing()) {
      // The dialog is not cancelable, so Back does not close it. Help opens a support email
      // holding the exception's message plus device details; OK only closes the dialog.
      new AlertDialog.Builder(activity)
      .setTitle(R.string.menu_help)
      .setMessage(activity.getString(R.string.network_problem_ssl, activity.getString(R.string.support_email))) 
      .setCancelable(false)
      .setNeutralButton(R.string.menu_help, new OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          startSupportEmail(activity, "Support Request", "Error: " + 
            exception.getMessage(), true);
        }
      })
      .setPositiveButton(R.string.okay, new OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
      }).show();
    }
  }

  public static void startSupportEmail(Activity activity, String subject, String body, boolean includeUserAgent) {
    if (activity != null && !activity.isFinishing()) {
      // Addresses a mailto intent to the support_email resource and lets the user pick a mail app
      // through a chooser.
      Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", 
        Application.getContext().getString(R.string.support_email), null));
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      if (includeUserAgent) {
        StringBuffer sb = new StringBuffer(body);
        String ua = genericUserAgentString();
        // With includeUserAgent, a body of "Error: x" becomes "Error: x", then three line breaks,
        // "---", the device lines and two more line breaks.
        sb.append("\n\n\n---\n").append(ua).append("\n\n");
        emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
      } else {
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
      }
      activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.send_to_support)));
    }
  }

  /**
   * Builds four labelled lines: package name, version name and version code joined by "b", OS
   * release and device name. A versionName of 2.1 with versionCode 40 gives "version: 2.1b40".
   */
  private static String genericUserAgentString() {
    PackageManager pm = Application.getContext().getPackageManager();
    String ua = null;
    StringBuffer sb = new StringBuffer();
    try {
      PackageInfo pi = pm.getPackageInfo(Application.getContext().getPackageName(), 0);
      sb.append("package: ").append(pi.packageName).append("\n");
      sb.append("version: ").append(pi.versionName).append("b").append(pi.versionCode).append("\n");
      sb.append("b.release: ").append(Build.VERSION.RELEASE).append("\n");
      sb.append("b.device: ").append(Build.DEVICE).append("\n");
      ua = sb.toString();
    } catch (NameNotFoundException t) {
      // getPackageInfo is the first call in the try block, so when it throws nothing has been
      // appended and the result is an empty string.
      Utils.sendAndLog("ignoring NameNotFoundException trying to build genericUserAgentString()", t);
      ua = sb.toString();
    }
    return ua;
  }
  
  public static void showOkGoToLibrary(final Activity activity, String message) {
    if (activity != null && !activity.isFinishing()) {
      // Shows a success dialog that is not cancelable. The neutral button opens
      // BookstoreActivity's library intent and OK only closes the dialog.
      new AlertDialog.Builder(activity)
      .setTitle(R.string.success)
      .setMessage(message)
      .setCancelable(false)
      .setNeutralButton(activity.getString(R.string.go_to_x, activity.getString(R.string.library)), new OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          activity.startActivity(BookstoreActivity.newIntentAtLibrary(activity));
        }
      })
      .setPositiveButton(R.string.okay, new OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
        }
      }).show();
    }
  }
  
  public static void showThrowableWithHelp(final Activity activity, Throwable throwable) {
    if (activity != null && !activity.isFinishing()) {
      // The message is a fixed resource string. Help opens HelpActivity, and the null OK listener
      // still lets the button close the dialog.
      new AlertDialog.Builder(activity)
        .setTitle(R.string.error)
        .setMessage(R.string.unexpected_error_occurred)
        .setCancelable(false)
        .setNeutralButton(R.string.menu_help, new OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            HelpActivity.startActivity(activity, 5);
          }
        })
        .setPositiveButton(R.string.okay, null)
        .show();
    }
  }

  public static void runOnUiThreadSafely(Activity activity, Runnable runnable) {
    if (activity != null && !activity.isFinishing()) {
      // Drops the runnable when the activity is null or finishing. Otherwise runOnUiThread runs it
      // at once if already on the UI thread, or posts it to the UI thread's queue.
      activity.runOnUiThread(runnable);
    }
  }
  
}
