/*
 * Base class for the app's activity screens. It handles login, network and password gating, action
 * bar setup, queued error dialogs, a count of started activities, shared navigation, a popup
 * navigation menu and a password reset request. On create and again on resume (until a pass
 * succeeds), it first finishes itself if the static deregistration flag is set. Otherwise it reads
 * marker annotations from the concrete activity class named in the launching intent to decide
 * whether to continue, finish, or relaunch after a check. Static fields are shared by every
 * instance: the queued error messages, the deregistration flag and the click timer.
 */
package com.pf.inktera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.appevents.AppEventsLogger;
import com.pf.bruno.R;
import com.pf.inktera.activities.account.AccountActivity;
import com.pf.inktera.activities.account.BaseAccountActivity;
import com.pf.inktera.activities.account.CreateNewAccountActivity;
import com.pf.inktera.activities.account.HelpActivity;
import com.pf.inktera.activities.account.LicenseAgreementActivity;
import com.pf.inktera.activities.account.LoginActivity;
import com.pf.inktera.activities.account.LostPasswordActivity;
import com.pf.inktera.activities.account.PrivacyPolicyActivity;
import com.pf.inktera.activities.rmsdk.ContentsAndMarksActivity;
import com.pf.inktera.activities.rmsdk.EditNoteActivity;
import com.pf.inktera.activities.rmsdk.ReaderActivity;
import com.pf.inktera.activities.store.BaseStoreActivity;
import com.pf.inktera.activities.store.BookstoreActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.BackgroundNetworkService;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.core.RequireNetwork;
import com.welbelor.core.RequirePassword;
import com.welbelor.dialogs.PasswordDialog;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.OrderItem;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Analytics;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.RestException;
import com.welbelor.util.Theme;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base activity for all bruno activities.  Handles authentication checks,
 * applies common annotation logic, etc.
 */
public abstract class BaseActivity extends SherlockFragmentActivity {

  public static final String TAG = Application.TAG("BaseActivity");
  public static final boolean DEBUG = false;

  /**
   * Shared by all activities. Messages queued here by flashError are shown by whichever instance
   * next reaches onPostResume, then cleared.
   */
  private static final List<String> flashErrors = new ArrayList<String>();
  /**
   * While true, every instance finishes in onCreate or onResume before any annotation check runs.
   * Nothing in this class resets it.
   */
  public static boolean isDeregistering = false;

  /**
   * Time in milliseconds of the last click that isSingleClick accepted. It is static, so one timer
   * covers every activity.
   */
  static long singleClickTimer = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When deregistering, the annotation checks, search listeners and metrics step are all
    // skipped, because the activity is already finishing.
    if (!killIfDeregistering()) {

      processAllAnnotations();

      // Hides the soft keyboard whenever the system search UI is cancelled or dismissed. Without
      // this, the keyboard could stay up over the activity.
      SearchManager searchManager = (SearchManager)getSystemService(SEARCH_SERVICE);
      if (searchManager != null) {
        searchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
          public void onCancel() {
            hideKeyboard();
          }
        });
  
        searchManager.setOnDismissListener(new SearchManager.OnDismissListener() {
          public void onDismiss() {
            hideKeyboard();
          }
        });
      }
      
      dumpScreenMetrics();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    // Runs in onPostCreate, after the subclass's onCreate has finished, so getActionBarTitle can
    // use state the subclass set up there.
    initActionBar();
  }

  protected void initActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_TITLE);
      
      actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      actionBar.setDisplayShowHomeEnabled(true);
  
      actionBar.setTitle(getActionBarTitle());
  
      initLogoIfNeeded(actionBar);
    }
  }
  
  protected void initLogoIfNeeded(ActionBar actionBar) {
    Configuration cfg = getResources().getConfiguration();
    // The logo is shown if the bookstore_sidebar resource is true, or the platform is API 13
    // (HONEYCOMB_MR2) or later, or the screen is landscape. So only older platforms in portrait
    // without the sidebar flag keep the default home icon.
    if (getResources().getBoolean(R.bool.bookstore_sidebar) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ||
        cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      actionBar.setLogo(R.drawable.ic_logo);
      actionBar.setDisplayUseLogoEnabled(true);
    }
  }

  /**
   * Each subclass supplies the title that initActionBar puts on the action bar.
   */
  protected abstract String getActionBarTitle();

  @Override
  protected void onResume() {
    super.onResume();
    
    if (Application.hasFacebookId()) {
      AppEventsLogger.activateApp(this);
    }

    // Retries the gate on resume when no earlier pass finished, for example when onCreate left the
    // flag false because the user was not logged in or the network was missing.
    if (!annotationsProcessed) {
      if (killIfDeregistering()) {
        return;
      }
      processAllAnnotations();
      
      
    }
    // Closes any navigation popup still open when the activity comes back. Passing null is fine
    // because onBtnDismissDialogClick never reads its view.
    onBtnDismissDialogClick(null);
  }

  @Override
  protected void onPause() {
    super.onPause();
    
    if (Application.hasFacebookId()) {
      AppEventsLogger.deactivateApp(this);
    }
  }

  @Override
  protected void onPostResume() {
    super.onPostResume();

    if (!flashErrors.isEmpty()) {
      // A single message is shown as is. Three queued messages, for example, become one dialog
      // body with the messages separated by newlines.
      String errorMessage = flashErrors.size() == 1 ? flashErrors.get(0) : TextUtils.join("\n", flashErrors);
      ActivityUtil.showErrorDialog(this, getString(R.string.error), errorMessage);
      flashErrors.clear();
    }
  }

  /**
   * Queues the message instead of showing it, so it can be called without an activity at hand. It
   * appears on the next onPostResume of any BaseActivity.
   */
  public static void flashError(String message) {
    flashErrors.add(message);
  }

  @Override
  protected void onStart() {
    try {
      super.onStart();
    } catch (IllegalArgumentException e) {
      // The exception is caught whatever its message, so execution always reaches
      // incrementActivities below. That keeps the count paired with the decrement in onStop.
      if (e.getMessage().contains("No view found for id")) {
        // ignore: occurs when an Action bar view reference is no longer valid... in some case, such as rotating the device
        // The action bar is rebuilt and needs to check for a new id on this superclass to kickoff a callback.
      }
    }
    Application.incrementActivities();
  }

  @Override
  protected void onStop() {
    super.onStop();

    
    // Starts background pushing on every stop of any activity, before the activity count is
    // lowered.
    BackgroundNetworkService.startPushing(); // pay BrunoApi forward
    Application.decrementActivities();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Return true and finish() if deregistration is pending.
   *
   * @return true if deregistration is pending
   */
  public boolean killIfDeregistering() {
    // The flag is left set, so every activity created or resumed afterwards also finishes itself.
    boolean killed = false;
    if (isDeregistering) {
      killed = true;
      finish();
    }
    return killed;
  }

  /**
   * Set true only when the login check passes without an early return. After that, onResume skips
   * the whole gate.
   */
  private boolean annotationsProcessed = false;

  /**
   * Process the annotations on this activity's class.
   */
  protected void processAllAnnotations() {
    // if we don't have our annotations, then process them.
    if (! annotationsProcessed ) {
      Intent i = getIntent();
      ComponentName componentName = i.getComponent();
      
      Class<?> klass;
      try {
        // Uses the class named in the intent's component, which is the concrete subclass, so
        // annotations on that class are the ones read. A name that cannot be loaded is rethrown as
        // IllegalArgumentException.
        klass = Class.forName(componentName.getClassName());
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException(e);
      }
  
      // Screens marked NoLoginRequired pass, and so do all screens when a user is logged in.
      // Otherwise the else branch opens LoginActivity and finishes this one, leaving
      // annotationsProcessed false.
      if (klass.isAnnotationPresent(NoLoginRequired.class) || BrunoApi.getInstance().isLoggedIn()) {
        if (klass.isAnnotationPresent(RequireNetwork.class)) {
          // A RequireNetwork screen with no connection shows a toast and finishes. The return
          // skips setting annotationsProcessed.
          if (!NetworkUtil.isNetworkConnected(this)) {
            Toast.makeText(this, R.string.network_required, Toast.LENGTH_LONG).show();
            finish();
            return;
          }
        }
  
  
        if (klass.isAnnotationPresent(RequirePassword.class)) {
          // When a password check is due, this instance finishes at once. The same intent is
          // started again only when PasswordDialog runs the callback. Otherwise only the nag timer
          // is touched. In both cases annotationsProcessed becomes true.
          if (PasswordDialog.isCheckRequired()) {
            finish();
  
            PasswordDialog.checkPassword(BaseActivity.this, new Runnable() {
              @Override
              public void run() {
                startActivity(i);
              }
            });
          } else {
            PasswordDialog.touchPasswordNag();
          }
        }
        annotationsProcessed = true;
      } else {
        // user doesnt go through authentication routine.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
      }
    }
  }
  
  protected void touchPasswordNag() {
    PasswordDialog.touchPasswordNag();
  }

  /**
   * Accepts a click only if more than 500 ms have passed since the last accepted one, and rejected
   * calls do not move the timer. Example: with the timer at 0, a call at 1000 returns true, one at
   * 1300 returns false (300 ms), and one at 1600 returns true (600 ms since 1000).
   */
  public static boolean isSingleClick() {
    boolean successful = false;
    if (System.currentTimeMillis() - singleClickTimer > 500) {
      singleClickTimer = System.currentTimeMillis();
      successful = true;
    }

    return successful;
  }

  public void debug(String string, Object... o) {
    for (Object object : o) {
      
    }
  }
  
  /**
   * Compares the pixel size of the default display instead of reading the configuration
   * orientation. A square display counts as portrait.
   */
  public boolean isLandscape() {
    boolean landscape = false;

    DisplayMetrics display = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(display);
    landscape = display.widthPixels > display.heightPixels;
    return landscape;
  }

  // === Activity Navigation ===

  public void startCreateNewAccountActivity() {
    startActivity(new Intent(this, CreateNewAccountActivity.class));
  }

  public void startHelpActivity() {
    // If the theme supplies a help redirect, its text is shown in a message instead of opening
    // HelpActivity. The menu handlers below follow the same rule.
    if ( Theme.getInstance().redirectHelp() != null ) {
      ActivityUtil.showMessage(this, getString(R.string.menu_help), Theme.getInstance().redirectHelp());
    } else {
      startActivity(new Intent(this, HelpActivity.class));
    }
  }


  public void startLicenseAgreementActivity() {
    startActivity(new Intent(this, LicenseAgreementActivity.class));
  }

  public void startLostPasswordActivity() {
    startActivity(new Intent(this, LostPasswordActivity.class));
  }


  public void startPrivacyPolicyActivity() {
    startActivity(new Intent(this, PrivacyPolicyActivity.class));
  }


  public void startBookstoreActivity(View e) {
    Intent i = new Intent(this, BookstoreActivity.class);
    // REORDER_TO_FRONT brings an existing BookstoreActivity in the task forward instead of
    // stacking a new one. The unused view parameter lets a layout bind this method as an onClick
    // handler.
    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(i);
  }

  @Override
  public boolean onKeyDown(int keycode, KeyEvent e) {
    return super.onKeyDown(keycode, e);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Starts as handled, so only unknown item ids fall through to false, which leaves them to
    // other handlers.
    boolean handled = true;
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      Intent i = new Intent(this, BookstoreActivity.class);
      // CLEAR_TOP removes every activity above an existing BookstoreActivity in the task, so the
      // home button returns there.
      i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
    } else if (itemId == R.id.library) {
      Analytics.viewingScreen("Tab / " + getString(R.string.menu_library));
      BookstoreActivity.startActivityAtLibrary(this);
    } else if (itemId == R.id.account) {
      Analytics.viewingScreen("Tab / " + getString(R.string.menu_account));
      startAccount();
    } else if (itemId == R.id.store) {
      Analytics.viewingScreen("Tab / " + getString(R.string.menu_store));
      BookstoreActivity.startActivityAtStore(this);
    } else if (itemId == R.id.now_reading) {
      Analytics.viewingScreen("Tab / " + getString(R.string.menu_reading));
      try {
        launchNowReading();
      } catch (ConnectException e) {
        Toast.makeText(this, getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
      } catch (RestException e) {
        Toast.makeText(this, getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
      }
    } else if (itemId == R.id.help) {
      Analytics.viewingScreen("Tab / " + getString(R.string.menu_help));
      if ( Theme.getInstance().redirectHelp() != null ) {
          ActivityUtil.showMessage(this, getString(R.string.menu_help), Theme.getInstance().redirectHelp());
      } else {
          Intent intent = new Intent(this, HelpActivity.class);
          startActivity(intent);
      }
    } else {
      handled = false;
    }

    return handled;
  }


  public void startAccount()
  {
    Intent intent = new Intent(this, AccountActivity.class);
    startActivity(intent);
  }



  protected void launchNowReading() throws ConnectException, RestException {
    // Has three outcomes. A downloaded last-read book opens the reader with its id under
    // "libraryItemId". A book that is not downloaded falls through to the checks on locally known
    // order items: if there are any, the user is told to download one; if there are none, the user
    // is told nothing has been purchased.
    OrderItem book = BrunoApi.getInstance().getLastReadBook();

    if (book != null && book.isDownloaded()) {
      Intent intent = new Intent(this, ReaderActivity.class);
      intent.putExtra("libraryItemId", book.id);
      startActivity(intent);
    } else if ( BrunoApi.getInstance().getLocalOrderItems().size() > 0 ) {

      Toast.makeText(this, "No books have been downloaded to this device!  Select an archived item to download it.", Toast.LENGTH_SHORT).show();

    } else {
      Toast.makeText(this, "You have not purchased any books.  Go to the eBookstore to download items.", Toast.LENGTH_SHORT).show();
    }
  }


  protected Activity getActivity() {
    return this;
  }


  protected void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    // Takes the window token from the root content view, so the keyboard is hidden for the whole
    // window whatever view has focus.
    View searchButtonView = findViewById(android.R.id.content);
    imm.hideSoftInputFromWindow(searchButtonView.getWindowToken(), 0);
  }



  // ========================================================================
  // start navbar menu popup

  private Dialog dialog;

  /**
   * Builds a fresh menu dialog on every call and stores it in the dialog field, replacing any
   * earlier one, which onBtnDismissDialogClick later closes.
   */
  protected void showMenuDialog() {
    LayoutInflater inflater = LayoutInflater.from(this);
    View menu = inflater.inflate(R.layout.navbar_menu, null);

    // Hides the entry and divider for the section the current screen belongs to, and the first
    // matching type wins. Screens of any other type see every entry.
    if ( this instanceof BaseStoreActivity ) {
      menu.findViewById(R.id.navmenu_store).setVisibility(View.GONE);
      menu.findViewById(R.id.navmenu_divider_store).setVisibility(View.GONE);
    } else if ( this instanceof ReaderActivity ||
        this instanceof ContentsAndMarksActivity ||
        this instanceof EditNoteActivity ) {
          menu.findViewById(R.id.navmenu_reading).setVisibility(View.GONE);
          menu.findViewById(R.id.navmenu_divider_reading).setVisibility(View.GONE);
        } else if ( this instanceof BaseAccountActivity ) {
          menu.findViewById(R.id.navmenu_account).setVisibility(View.GONE);
          menu.findViewById(R.id.navmenu_divider_account).setVisibility(View.GONE);
        } else if ( this instanceof HelpActivity ) {
          menu.findViewById(R.id.navmenu_help).setVisibility(View.GONE);
          menu.findViewById(R.id.navmenu_divider_help).setVisibility(View.GONE);
        }

    dialog = new Dialog(this, R.style.InkteraNavbarMenuTheme);
    dialog.setContentView(menu);
    // Dismissing the menu in any way turns the carat back to point up. This needs navmenu_carat in
    // the activity's own layout, because findViewById is called on the activity.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface d) {
        ImageView caratImage = (ImageView)findViewById(R.id.navmenu_carat);
        caratImage.setImageResource(R.drawable.navmenu_carat_up);
      }
    });
    dialog.show();

  }



  /**
   * Does nothing until a menu has been shown. The dialog field is not cleared, so later calls,
   * such as the one in every onResume, dismiss the old dialog again through dismissNoException.
   */
  public void onBtnDismissDialogClick(View v) {
    if (dialog != null) {
      ActivityUtil.dismissNoException(dialog);
      ImageView caratImage = (ImageView)findViewById(R.id.navmenu_carat);
      caratImage.setImageResource(R.drawable.navmenu_carat_up);
    }
  }


  /**
   * Each menu button closes the popup before navigating, so it is not left showing over the old
   * screen.
   */
  public void onBtnLibraryClick(View v) {
    onBtnDismissDialogClick(v);
    BookstoreActivity.startActivityAtLibrary(this);
  }


  public void onBtnStoreClick(View v) {
    onBtnDismissDialogClick(v);
    // Unlike startBookstoreActivity, this sets no intent flags.
    startActivity(new Intent(this, BookstoreActivity.class));
  }

  public void onBtnReadingClick(View v) {
    onBtnDismissDialogClick(v);
    try {
      // Uses the same now-reading logic as the options menu, with the same toast on network
      // failure.
      launchNowReading();
    } catch (ConnectException e) {
      Toast.makeText(this, getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
    } catch (RestException e) {
      Toast.makeText(this, getString(R.string.connect_error), Toast.LENGTH_SHORT).show();
    }
  }


  public void onBtnAccountClick(View v) {
    onBtnDismissDialogClick(v);
    startAccount();
  }


  public void onBtnHelpClick(View v) {
    onBtnDismissDialogClick(v);
    if ( Theme.getInstance().redirectHelp() != null ) {
        ActivityUtil.showMessage(this, getString(R.string.menu_help), Theme.getInstance().redirectHelp());
    } else {
        startActivity(new Intent(this, HelpActivity.class));
    }
  }

  /**
   * Shows the menu, then turns the carat to point down. The dismiss listener set in showMenuDialog
   * turns it back.
   */
  public void onBtnShowMenuClick(View v) {
    showMenuDialog();
    ImageView caratImage = (ImageView)findViewById(R.id.navmenu_carat);
    caratImage.setImageResource(R.drawable.navmenu_carat_down);
  }

  public void onIgnoreClick(View v) {
    // pass, used to disable navmenu clicks when touching the navmenu bar.
  }

  // end navbar menu popup
  // ========================================================================



  // ========================================================================
  // start forgot password dialog

  /**
   * Execute a password reset request and close the activity.
   * If successful, display a confirmation.
   *
   * @param email email to send reset to
   */
  public void submitPasswordReset(final String email) {
    (new Spinner<Void,Void>(this) {

      @Override
      protected Void run(Void... params) throws Exception {
        // The reset request runs inside Spinner.run. onSuccess below is reached only after
        // resetPassword returns without throwing.
        BrunoApi api = BrunoApi.getInstance();
        api.resetPassword(email);

        return null;
      }

      @Override
      protected void onSuccess(Void result) {
        // Skips the dialog if the activity is already finishing, since it would have no live
        // window to show in.
        if (!BaseActivity.this.isFinishing()) {
          new AlertDialog.Builder(BaseActivity.this)
          .setTitle(R.string.section_password_reset_title)
          .setMessage(BaseActivity.this.getString(R.string.section_password_reset_success, email))
          .setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancelling the dialog, like pressing OK, finishes the activity, so any successful
              // reset ends this screen.
              BaseActivity.this.finish();
            }
          })
          .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              ActivityUtil.dismissNoException(dialog);
              BaseActivity.this.finish();
            }
          }).show();
        }
      }
    }).execute();
  }

  // end forgot password dialog
  // ========================================================================


  /**
   * Handle when information button is pressed for Adobe Digital Rights Management.
   *
   * @param view digital rights button
   */
  public void onClickAdobeHelp(View view) {
    // Shows a fixed title and message from resources. It takes no action on the view that was
    // tapped.
    ActivityUtil.showMessage(this, getString(R.string.adobe_help),
        getString(R.string.adobe_help_message));
  }

  public void dumpScreenMetrics() {
  }

  public void onBtnPrivacyPolicyClick(View v) {
    startActivity(new Intent(this, PrivacyPolicyActivity.class));
  }

  public void onBtnBack(View v) {
    // Lets a layout button trigger the same handling as the system back key.
    onBackPressed();
  }

}
