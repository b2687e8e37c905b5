/*
 * Wraps the DRM processor client for activating and deactivating the device with an Adobe ID,
 * reads the activation and salt files from the adept directory, and turns RMSDK error strings into
 * dialogs and log entries. The single instance is created eagerly, and its constructor initializes
 * the RMSDK and queues a refresh of activation records. activateAdobe and deactivateAdobe clear
 * the shared rmsdkErrors list, then run their work through Application.executeRMSDKOperation with
 * a temporary listener that fills that list and pushes an AdobeLog result. activateAdobe then
 * posts the outcome and the activation XML to the backend queue. The static error helpers read
 * that same list, so callers check hasErrors or getWorstError after an operation.
 */
package com.welbelor.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;

import com.peldevo.dlreader.DLReaderApplication;
import com.peldevo.dlreader.DRMProcessorClient;
import com.peldevo.dlreader.DRMProcessorClientAdapter;
import com.peldevo.dlreader.DRMProcessorClientListener;
import com.peldevo.dlreader.jni.RMActivationRecord;
import com.nullwire.trace.ExceptionHandler;
import com.pf.bruno.R;
import com.pf.inktera.activities.account.HelpActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.activemodels.NetworkQueue;
import com.welbelor.core.Application;
import com.welbelor.core.BackgroundNetworkService;
import com.welbelor.preference.AccountPref;
import com.welbelor.preference.PreferenceManager;
import com.welbelor.rmsdk.JoinAccountDialog;
import com.welbelor.rmsdk.MultiActAccountDialog;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.DeviceKey;
import com.welbelor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AdobeApi {
  private static final String TAG = Application.TAG("AdobeApi");
  private static final boolean DEBUG = false;

  /**
   * Built when the class is initialized, so the RMSDK setup in the constructor runs on first use
   * of any member of AdobeApi, static ones included.
   */
  private static final AdobeApi instance = new AdobeApi();

  /**
   * Shared error list for the most recent activate or deactivate call. Each of those calls clears
   * it first, so errors from earlier runs do not carry over. toString joins the entries with
   * commas so the list can be logged directly.
   */
  List<String> rmsdkErrors = new ArrayList<String>() {
    @Override
    public String toString() {
      return TextUtils.join(", ", this);
    }
  };

  /**
   * Private, so the eager instance is the only one; the activation record refresh is queued as an
   * RMSDK operation rather than called directly.
   */
  private AdobeApi() {
    Application.getDLReader().initializeRMSDK();
    Application.executeRMSDKOperation(new Runnable() {
      public void run() {
        DRMProcessorClient.getInstance().updateActivationRecords();
      }
    });
  }

  public static synchronized AdobeApi getInstance() {
    return instance;
  }

  public String getUUID() {
    return Application.getUUID();
  }

  public byte[] getDeviceKey() {
    DeviceKey crypt = new DeviceKey();
    return crypt.getKey();
  }

  public boolean isActivated(String email) {
    String accountTag = ">" + email + "<";
    String activationData = getAdobeActivateFileData();
    return activationData != null && activationData.contains(accountTag);
  }

  /**
   * reason is sent as the event field of the backend post, for example repair or migrate-dl from
   * the migration path.
   */
  public void activateAdobe(final String email, final String password, final String reason) {
    final AdobeLog adobeLog = new AdobeLog("activateDevice", email);

    rmsdkErrors.clear();

    if(DEBUG) Log.d(TAG, "activateDevice email: " + email);

    Application.executeRMSDKOperation(new Runnable() {
      public void run() {

        final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();

        DRMProcessorClientListener drmListener;
        // The listener is registered before activateDevice so the finish callback is caught, and
        // it is removed at the end of this runnable. An activation counts as a success only when
        // the credentialed activation list is non-null and non-empty and the activation file names
        // this email. Each failing branch adds the joined RMSDK errors to rmsdkErrors and pushes a
        // log line that starts with its own reason.
        drmClient.registerListener(drmListener = new DRMProcessorClientAdapter() {
          public void onActivationFinished(Set<String> errors) {
            if(DEBUG) Log.d(TAG, "[onActivationFinished] errors = " + errors);
            String allErrors = joinAndLogErrors(errors);
            List<RMActivationRecord> activations = drmClient.getActivationsWithCredentials();
            if (activations == null) {
              String error = "activations is null; " + allErrors;
              rmsdkErrors.add(allErrors);
              adobeLog.push(error);
            } else if (activations.isEmpty()) {
              String error = "activations is empty; " + allErrors;
              rmsdkErrors.add(allErrors);
              adobeLog.push(error);
            } else if (!isActivated(email)) {
              String error = "activations does not contain user; " + allErrors;
              rmsdkErrors.add(allErrors);
              adobeLog.push(error);
            } else {
              adobeLog.successful(allErrors);
            }
          }
        });

        drmClient.activateDevice(email, password, getString(R.string.auth_provider));

        // Joined accounts are activated only when the main activation recorded no errors. The log
        // object is retargeted first, so any later entry it pushes carries the new operation name
        // and no params.
        if(rmsdkErrors.isEmpty()) {
          adobeLog.setOperation("activateJoinedAccounts");
          adobeLog.setParams(null);

          // Activates other Adobe ID accounts joined with a contentServer.
          drmClient.activateJoinedAccounts();
        }

        drmClient.unregisterListener(drmListener);
      }
    });

    // The state field is okay when no errors were recorded, and otherwise holds the comma-joined
    // error strings.
    if (rmsdkErrors.isEmpty()) {
      postActivationData(email, reason, "okay");
    } else {
      postActivationData(email, reason, TextUtils.join(", ", rmsdkErrors));
    }
  }

  /**
   * Builds a JSON body with the email, the event, the state, the Android ID as devicekey and the
   * current activation XML, which is null when the file is missing. It queues the body for
   * v1/adobe_activation and starts the background pusher. A JSONException is only printed, so the
   * post still goes out with the fields set before the failure.
   */
  private void postActivationData(final String email, String event, String state) {
    // Push the activation file to the backend
    String androidId = Settings.Secure.getString(Application.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    AdobeApi adobe = AdobeApi.getInstance();
    JSONObject json = new JSONObject();
    try {

      json.put("email", email);
      json.put("event", event);
      json.put("state", state);
      json.put("devicekey", androidId);
      json.put("activation_xml", adobe.getAdobeActivateFileData());

    } catch (JSONException e) {
      e.printStackTrace();
    }
    NetworkQueue.post("v1/adobe_activation", json);
    BackgroundNetworkService.startPushing();
  }

  private String getString(int resourceId) {
    return Application.getContext().getString(resourceId);
  }

  public File getActivationFile() {
    return new File(Application.PATH_TO_ADEPT, "activation.xml");
  }

  /**
   * Reads the whole activation file into a string using the platform default charset, and returns
   * null when the file is missing or a read fails. The buffer is sized from available(), and one
   * read call is made into it.
   */
  public String getAdobeActivateFileData() {
    String activationData = null;
    File activationFile = getActivationFile();
    try {
      if (activationFile.exists()) {
        FileInputStream fis = new FileInputStream(activationFile);
        byte[] data = new byte[fis.available()];
        fis.read(data);
        fis.close();
        activationData = new String(data);
      }
    } catch (IOException e) {
      Utils.sendAndLog("could not read activationFile: " + activationFile + ". returning null", e);
    }
    return activationData;
  }

  /**
   * Follows the same pattern as the activation file but returns the raw bytes of the devicesalt
   * file, or null when it is absent or unreadable.
   */
  public byte[] getDeviceSaltFileData() {
    byte[] salt = null;
    File saltFile = new File(Application.PATH_TO_ADEPT, "devicesalt");
    try {
      if (saltFile.exists()) {
        FileInputStream fis = new FileInputStream(saltFile);
        salt = new byte[fis.available()];
        fis.read(salt);
        fis.close();
      }
    } catch (IOException e) {
      Utils.sendAndLog("could not read saltFile: " + saltFile + ". returning null", e);
    }
    return salt;
  }

  /**
   * Unlike activateAdobe, the listener unregisters itself inside the callback, and nothing is
   * posted to the backend. Each reported message is added to rmsdkErrors and logged on its own; a
   * null or empty set logs success.
   */
  public void deactivateAdobe() {
    rmsdkErrors.clear();
    final AdobeLog adobeLog = new AdobeLog("deactivateDevice", null);
    final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();

    Application.executeRMSDKOperation(new Runnable() {
      public void run() {
        DRMProcessorClientListener drmListener;
        drmClient.registerListener(drmListener = new DRMProcessorClientAdapter() {
          public void onDeactivationFinished(Set<String> errorMessage) {
            if (errorMessage != null && !errorMessage.isEmpty()) {
              for (String message : errorMessage) {
                Log.d(TAG, "[onDeactivationFinished] message => " + message);
                rmsdkErrors.add(message);
                adobeLog.push(message);
              }
            } else {
              adobeLog.successful();
            }
            drmClient.unregisterListener(this);
          }
        });
        drmClient.deactivateDevice();
      }
    });
  }

  /**
   * Read from preferences rather than from the RMSDK; null when no ID has been stored.
   */
  public static String getAdobeId() {
    return PreferenceManager.getInstance().getString(AccountPref.ADOBE_ID, null);
  }

  public String getExternalStoragePath() {
    return Environment.getExternalStorageDirectory().getAbsolutePath();
  }

  public String getPackageName() {
    return Application.getContext().getPackageName();
  }

  /**
   * Reads the shared instance list, so the result reflects the most recent activate or deactivate
   * call.
   */
  public static boolean hasErrors() {
    return instance.rmsdkErrors != null && !instance.rmsdkErrors.isEmpty();
  }

  /**
   * Returns the live field rather than a copy, so later operations clear and refill what the
   * caller holds.
   */
  public static List<String> getErrors() {
    return instance.rmsdkErrors;
  }

  public static String getWorstError() {
    return getWorstError(getErrors());
  }


  /**
   * Asks the reader application for the most severe code, then for its localized text. A localized
   * text equal to the general error is replaced by the more specific general activation error, and
   * when there is no localized text the raw code is returned. showWorstError shows nothing when
   * this result is null.
   */
  public static String getWorstError(Collection<String> errors) {
    DLReaderApplication dlreader = Application.getDLReader();
    String m = dlreader.getMostSevereError(errors);
    String localized = dlreader.formatErrorMessage(m);
    if (localized != null) {
      if (localized.equals(dlreader.getString(R.string.general_error))) {
        m = dlreader.getString(R.string.general_activation_error);
      } else {
        m = localized;
      }
    }
    return m;
  }

  public static void showWorstError(Activity activity) {
    showWorstError(activity, getErrors());
  }

  /**
   * The dialog is built in a runnable handed to ActivityUtil.runOnUiThreadSafely rather than being
   * shown directly.
   */
  public static void showWorstError(final Activity activity, final Collection<String> errors) {
    final String maxSeverityMessage = getWorstError(errors);
    if (maxSeverityMessage != null) {
      ActivityUtil.runOnUiThreadSafely(activity, new Runnable() {
        @Override
        public void run() {
          ActivityUtil.showErrorDialog(activity, activity.getString(R.string.adobe_error), maxSeverityMessage);
        }
      });
    }
  }

  /**
   * Each entry is logged only when DEBUG is on.
   */
  public static void logErrors(Collection<String> errors) {
    for (final String s : errors) {
      if (DEBUG) Log.d(TAG, "adobe error: " + s);
    }
  }

  /**
   * Returns null rather than an empty string for a null or empty collection. Callers concatenate
   * the result, so a message then reads like 'activations is empty; null'.
   */
  public static String joinAndLogErrors(Collection<String> errors) {
    String allErrors = null;
    if (errors != null && !errors.isEmpty()) {
      allErrors = TextUtils.join("; ", errors);
      logErrors(errors);
    }
    return allErrors;
  }

  /**
   * Runs only when an account is signed in, and starts a spinner task in one of two cases. A
   * user-managed account with no stored Adobe email gets a repaired Adobe ID from the server; the
   * device is deactivated and then activated with the new credentials. Otherwise, a device that is
   * not activated and whose account has both an email and a password is activated with them.
   * Errors are read from the shared list in onSuccess and shown only while the activity is alive.
   */
  public void migrateToDatalogicIfNeeded(final Activity activity) {
    final Account account = BrunoApi.getInstance().getCurrentAccount();
    if (account != null) {
      final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();

      Application.executeRMSDKOperation(new Runnable() {
        public void run() {
          drmClient.updateActivationRecords();
        }
      });

      if (account.isUserManagedAdobe() && TextUtils.isEmpty(account.adobeEmail)) {
        if(DEBUG) Log.d(TAG, "activating adobe during user-managed migration");
        new Spinner<Void, Void>(activity, activity.getString(R.string.adobe_activating_this_could_take_a_minute)) {
          @Override
          protected Void run(Void... params) throws Exception {
            Account updatedAccount = BrunoApi.getInstance().repairAdobeId();
            Application.executeRMSDKOperation(new Runnable() {
              public void run() {
                drmClient.deactivateDevice();
              }
            });

            // No activation is attempted when the repaired account has no Adobe email; the
            // exception ends the task instead.
            if (updatedAccount.adobeEmail != null) {
              activateAdobe(updatedAccount.adobeEmail, updatedAccount.adobePassword, "repair");
            } else {
              throw new Exception("repair did not return an Adobe ID");
            }
            return null;
          }

          @Override
          protected void onSuccess(Void result) {
            // Keeps the dialog from being shown on an activity that is closing.
            if (activity != null && !activity.isFinishing()) {
              if (hasErrors()) {
                String error = getWorstError();
                ActivityUtil.showErrorDialog(activity, activity.getString(R.string.adobe_error), error);
              }
            }
          }
        }.execute();
      } else if (!drmClient.isDeviceActivated() && !TextUtils.isEmpty(account.adobeEmail) && !TextUtils.isEmpty(account.adobePassword)) {
        if(DEBUG) Log.d(TAG, "migrating to peldevo, activating Adobe for no reason");
        new Spinner<Void, Void>(activity, activity.getString(R.string.adobe_activating_this_could_take_a_minute)) {
          @Override
          protected Void run(Void... params) throws Exception {
            activateAdobe(account.adobeEmail, account.adobePassword, "migrate-dl");
            return null;
          }

          @Override
          protected void onSuccess(Void result) {
            if (activity != null && !activity.isFinishing()) {
              if (hasErrors()) {
                String error = getWorstError();
                ActivityUtil.showErrorDialog(activity, activity.getString(R.string.adobe_error), error);
              }
            }
          }
        }.execute();
      }
    }
  }


  public interface OnRetryWithNewUserListener {
    void onRetryWithNewUser(String username);
  }

  /**
   * Acts and returns true only when some entry contains E_ACT_TOO_MANY_ACTIVATIONS, found through
   * containsError's regex search. It then shows a non-cancelable dialog with the worst error, a
   * help button that opens HelpActivity with argument 4 and an OK button that only dismisses. It
   * also queues a feedback post listing all the errors; any exception while building or queuing
   * that post is reported through ExceptionHandler and does not change the result.
   */
  public boolean handleTooManyActivations(final Activity activity, final Collection<String> errors) {
    boolean has = containsError("E_ACT_TOO_MANY_ACTIVATIONS", errors) != null;
    if (has) {
      ActivityUtil.runOnUiThreadSafely(activity, new Runnable() {
        @Override
        public void run() {
          new AlertDialog.Builder(activity).setTitle(R.string.adobe_error).setMessage(getWorstError(errors)).setCancelable(false).setNeutralButton(R.string.menu_help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              HelpActivity.startActivity(activity, 4);
            }
          }).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              // dismiss
            }
          }).show();
        }
      });

      try {
        // create a customer support ticket here
        Feedback feedback = new Feedback();
        feedback.accountId = BrunoApi.getAccountId();
        feedback.message = "received RMSDK Error: " + TextUtils.join(", ", errors);
        feedback.subject = "Auto Ticket";
        NetworkQueue.post("v1/account/feedback.json", feedback.toJSON());
        BackgroundNetworkService.startPushing();
      } catch (Exception e) {
        ExceptionHandler.postTrace(e);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Refreshes activation records directly on the calling thread, unlike the callers that queue the
   * refresh through executeRMSDKOperation. Returns an empty list when there are no activations.
   */
  public static List<String> getUserAdobeEmails() {
    DRMProcessorClient drmClient = DRMProcessorClient.getInstance();
    drmClient.updateActivationRecords();

    List<String> names = new ArrayList<String>();
    // null while the device has no activation
    List<RMActivationRecord> activations = drmClient.getActivations();
    for (RMActivationRecord act : activations == null ? new ArrayList<RMActivationRecord>() : activations) {
      String username = act.getUsername();
      // Usernames on this host's domain (the generated Adobe IDs, see Account.isUserManagedAdobe)
      // are left out, so only accounts the user added are listed.
      if (username != null && !username.endsWith("@readerhost.example")) {
        names.add(username);
      }
    }
    return names;
  }

  /**
   * Finds the activation record whose username exactly equals the current account's Adobe email,
   * with case counting. Returns null when there is no account, no email or no match.
   */
  public static RMActivationRecord getPfActivation() {
    DRMProcessorClient drmClient = DRMProcessorClient.getInstance();
    drmClient.updateActivationRecords();
    Account account = BrunoApi.getInstance().getCurrentAccount();
    if (account != null && !TextUtils.isEmpty(account.adobeEmail)) {
      List<RMActivationRecord> activations = drmClient.getActivations();
      for (RMActivationRecord act : activations == null ? new ArrayList<RMActivationRecord>() : activations) {
        if (account.adobeEmail.equals(act.getUsername())) {
          return act;
        }
      }
    }
    return null;
  }

  // Positive result is used to hold the already fulfilled user id.
  public static String isFulfilledByAnotherUserError(Collection<String> errors) {
    String username = null;
    if (errors != null) {
      for (String error : errors) {
        if (error.startsWith("E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER")) {
          String[] parts = error.split(" ");
          if (parts.length == 4) {
            username = parts[3];
            break;
          }
        }
      }
    }
    return username;
  }

  /**
   * @return returns the activation record for the given email or null
   */
  public static RMActivationRecord isEmailActivated(String email) {
    // The refresh is queued, then the credentialed activation list is read twice, once for the
    // null check and once to iterate. A record matches only when its username equals the email
    // exactly.
    final DRMProcessorClient drmClient = DRMProcessorClient.getInstance();

    Application.executeRMSDKOperation(new Runnable() {
      public void run() {
        drmClient.updateActivationRecords();
      }
    });

    if (drmClient != null && drmClient.getActivationsWithCredentials() != null) {
      for (RMActivationRecord rec : drmClient.getActivationsWithCredentials()) {
        String username = rec.getUsername();
        if (username.equals(email)) {
          return rec;
        }
      }
    }
    return null;
  }

  /**
   * The regexp is wrapped as .*(regexp).* and must match the whole string, so it works as an
   * unanchored search: 'TOO_MANY' finds 'E_ACT_TOO_MANY_ACTIVATIONS extra'. The argument is used
   * as a regex, so its special characters are not literal. Returns the first matching entry, or
   * null when nothing matches or either argument is null.
   */
  public static String containsError(String regexp, Collection<String> errors) {
    String found = null;
    if (regexp != null && errors != null) {

      Pattern pattern = Pattern.compile(".*(" + regexp + ").*");

      for (String error : errors) {
        Matcher matcher = pattern.matcher(error);
        if (matcher.matches()) {
          found = error;
          break;
        }
      }
    }
    return found;
  }

  /**
   * Tries the handlers in order: too many activations first, then a fulfilled-by-another-user
   * error, which opens the multiple-activation account dialog with the given success listener. Any
   * other case shows the worst-error dialog, so each call produces exactly one of the three
   * reactions.
   */
  public void handleErrors(final FragmentActivity activity, final Collection<String> errors,
                           final JoinAccountDialog.OnSuccessListener onMultActSuccessListener) {

    boolean handled = handleTooManyActivations(activity, errors);
    if (!handled) {

      String username = isFulfilledByAnotherUserError(errors);

      if (username != null) {
        ActivityUtil.runOnUiThreadSafely(activity, new Runnable() {
          @Override
          public void run() {
            MultiActAccountDialog act = new MultiActAccountDialog();
            act.setReason(getString(R.string.adobe_fulfill_as_another_user));
            act.setOnSuccess(onMultActSuccessListener);
            act.show(activity.getSupportFragmentManager(), MultiActAccountDialog.TAG);
          }
        });
      } else {
        showWorstError(activity, errors);
      }
    }
  }
}
