/*
 * Shows the account management screen. onCreate looks up the views. onResume reloads the current
 * account from BrunoApi, and updateViews then fills in the Adobe ID, billing, registration and
 * subscription texts, or hides the account buttons for an anonymous user. addBalanceViews fetches
 * PIN balances in the background and inserts them as rows just below the edit account button.
 * Adobe emails are read on the RMSDK operation queue and posted back to the UI thread. Button
 * handlers open dialogs or other account screens, and the refresh button reloads the account over
 * the network and runs updateViews again.
 */
package com.pf.inktera.activities.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.Application;
import com.welbelor.core.DownloadService;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.core.UserException;
import com.welbelor.dialogs.PasswordDialog;
import com.welbelor.model.Account;
import com.welbelor.model.AdobeApi;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.PaymentMethod;
import com.welbelor.model.PinBalance;
import com.welbelor.rmsdk.JoinAccountDialog;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.NetworkUtil;
import com.welbelor.util.Theme;
import com.welbelor.util.ThemeUtils;

import java.util.List;

@NoLoginRequired
public class AccountActivity extends BaseActivity {
	private static final String TAG = Application.TAG("AccountActivity");
	
	private static final int CONFIRM_DEREGISTER = 1;

	/**
	 * Reloaded from BrunoApi in onResume and after a successful refresh, so the views follow the
	 * latest fetched account; it is null when BrunoApi has no current account.
	 */
	Account mAccount = null;
	String mEmailAddress;
	PaymentMethod paymentMethod;
	/**
	 * Only toggleSubscription changes this, and only updateViews reads it, to pick between the
	 * subscribe and unsubscribe texts, so a change shows after the next updateViews.
	 */
	boolean mSubscribed;
	TextView mRegisteredText;
	TextView mCreditCardSubText;
	TextView mUnsubscribeText;
	TextView mUnsubscribeSubText;
	TextView mAdobeSubText;
	/**
	 * Stays null until the first non-anonymous updateViews appends the preference boxes.
	 */
	CheckBox[] mSubscribeBoxes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account_manage_account);
		
		// registration info
    	mRegisteredText = (TextView) findViewById(R.id.registeredText);

    	// credit card
    	mCreditCardSubText = (TextView) findViewById(R.id.creditCardText);

    	// unsubscribe
    	mUnsubscribeText = (TextView) findViewById(R.id.unsubscribeText);
    	mUnsubscribeSubText = (TextView) findViewById(R.id.unsubscribeSubText); 
    	
    	// adobe email address
    	mAdobeSubText = (TextView) findViewById(R.id.adobeIdSub); 
    	
		// replace the placeholder text in the privacy policy box with the store name
		TextView privacyLink = (TextView) findViewById(R.id.privacy_link_text);
		// Guarded so the text is only set when the layout has this view.
		if (privacyLink != null) {
			privacyLink.setText(getString(R.string.account_manage_account_privacy_policy_text, getString(R.string.privacy_owner)));
		}
	}
	
	@Override
	protected String getActionBarTitle() {
		return getString(R.string.section_account_title);
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Read on every resume rather than once in onCreate, so the screen picks up any account
        // change made while another activity was in front.
        mAccount = BrunoApi.getInstance().getCurrentAccount();
		
        updateViews();
    }
	
	/**
	 * Rebuilds the screen from mAccount and the anonymous flag. It runs from onResume and again
	 * after a network refresh, so every step must tolerate repeating, which is why balance rows
	 * are reused by tag.
	 */
	private void updateViews() {
        if (mAccount != null) {
	        // adobe info
	        updateAdobeIdInfo();
        } else {
        	// Without an account there is no Adobe info to show, so the whole section is hidden.
        	View view = findViewById(R.id.adobeInfo);
        	if (view != null) {
        		view.setVisibility(View.GONE);
        	}
        }
        
        // The anonymous check comes from BrunoApi, not from mAccount, so it is made whether or not
        // mAccount is null.
        if (BrunoApi.isAnonymous()) {
        	// Don't offer account functionality if they're anonymous.
        	
        	for (int id : new int[] {
        			R.id.btnDeregisterDevice,
        			R.id.btnEditAccountInfo,
        			R.id.btnEditBillingInfo,
        			R.id.btnUnsubscribe}) {
        		View view = findViewById(id);
        		if (view != null) {
        			view.setVisibility(View.GONE);
        		}
        	}
        	
		} else {
			// grab the email and payment method from the account object
	        mEmailAddress = mAccount.email;
	    	paymentMethod = mAccount.paymentMethod;
	    	
	        // handle the credit card last four digits
	    	if(paymentMethod != null && paymentMethod.ccNumber != null) {
	    		
	   			String creditCard = paymentMethod.ccNumber;
	   			int l = creditCard.length();
	   			// Keeps only the last four characters. For a 16-character number, l is 16 and
	   			// substring(12, 16) gives the final four digits, which are appended after the
	   			// billing subtext.
	   			creditCard = creditCard.substring(l-4, l);
	   			mCreditCardSubText.setText(R.string.account_manage_account_billing_info_subtext);
	   			mCreditCardSubText.append(" " + creditCard);
	   			
			// otherwise the credit card info is empty	   			
	   		} else {
	   			mCreditCardSubText.setText(R.string.account_edit_billing_splash_page_no_card);
	   		}
	    	
	        // handle the registration email address
	    	mRegisteredText.setText(R.string.account_manage_account_deregister_text);
	    	mRegisteredText.append(" " + mEmailAddress);
	        
	        // get and display the unsubscribe text and subtext
	        if (!mSubscribed) {
	        	mUnsubscribeText.setText(R.string.account_manage_account_subscribe_text);
	        	mUnsubscribeSubText.setText(R.string.account_manage_account_subscribe_subtext);
	        } else {
	        	mUnsubscribeText.setText(R.string.account_manage_account_unsubscribe_text);
	        	mUnsubscribeSubText.setText(R.string.account_manage_account_unsubscribe_subtext);
	        }
	        
	        // hide the edit account info button if this is an access key account
	        if (BrunoApi.isAccessKey()) {
	        	View editAccount = findViewById(R.id.btnEditAccountInfo);
	        	if (editAccount != null) {
	        		editAccount.setVisibility(View.GONE);
	        	}
	        }
			
	        // add the subscription preferences, once: this runs on every resume and refresh
	        if (mSubscribeBoxes == null) {
	        	mSubscribeBoxes = ThemeUtils.appendSubscriptionPreferences(this, R.id.btnAbout);
	        }
	        
	        // Balances are only loaded for non-anonymous users, after the texts above are set.
	        addBalanceViews();
		}
    }
	
	/**
	 * Looks up the user's Adobe emails on the RMSDK operation queue, off the UI thread, then sets
	 * the subtext on the UI thread. An empty list gives the join prompt; otherwise the emails are
	 * joined with ", ". onBtnAdobeClick compares against that join prompt to choose its action.
	 */
	private void updateAdobeIdInfo() {
		Application.submitRMSDKOperation(new Runnable() {
			@Override
			public void run() {
				final List<String> names = AdobeApi.getUserAdobeEmails();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (names.isEmpty()) {
							mAdobeSubText.setText(R.string.adobe_join_subtext);
						} else {
							mAdobeSubText.setText(getString(R.string.adobe_joined_with_x, TextUtils.join(", ", names)));
						}
					}
				});
			}
		});
	}
	
	/**
	 * Does nothing without a network connection. Otherwise it finds the index just after
	 * btnEditAccountInfo in its parent LinearLayout, fetches the PIN balances in the background,
	 * and hands each balance to addBalanceView at consecutive indexes from there.
	 */
	private void addBalanceViews() {
		if (NetworkUtil.isNetworkConnected(this)) {
			Toast.makeText(this, R.string.refreshing, Toast.LENGTH_SHORT).show();
			
			View contentView = getWindow().getDecorView();
			View insertAfterView = contentView.findViewById(R.id.btnEditAccountInfo);
			
			final LinearLayout parentView = (LinearLayout)insertAfterView.getParent();
			// Stays 0 if the button is not found among the children, which puts the rows at the
			// top of the parent. Example: with the button at child 3 this becomes 4, so the first
			// balance goes at index 4 and the second at 5.
			int insertAfterIndex = 0;
			for (int i=0; i<parentView.getChildCount(); ++i) {
				if (parentView.getChildAt(i) == insertAfterView) {
					insertAfterIndex = i+1;
					break;
				}
			}
			// Copied into a final local so the anonymous Spinner subclass can read it.
			final int finalInsertAfter = insertAfterIndex;
			
			//run on background thread
			new Spinner<Void,List<PinBalance>>(this,null) {
				@Override
				protected void onSuccess(List<PinBalance> balances) {
					// add or update the rows for the balances, in list order
					int index = finalInsertAfter;
					for (PinBalance balance : balances) {
						addBalanceView(balance, parentView, index++);
					}
				}
				
				@Override
				protected List<PinBalance> run(Void... params) throws Exception {
					return BrunoApi.getInstance().pinSummary();
				}
			}.execute();
		}
	}
	
	/**
	 * Reuses the row whose tag equals the balance, so repeated refreshes update the texts in place
	 * instead of adding duplicates. Otherwise a new row is inflated, tagged, faded in and inserted
	 * at the given index. The title and subtitle also carry the balance as their tag, so
	 * onClickBalanceRow can read it from whichever of them is clicked.
	 */
	private void addBalanceView(PinBalance balance, LinearLayout parentView, int insertAfterIndex) {
		
		View balanceView = parentView.findViewWithTag(balance);
		if (balanceView == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			balanceView = inflater.inflate(R.layout.account_balance_row,null);
			balanceView.setTag(balance);
			balanceView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
			
			parentView.addView(balanceView, insertAfterIndex);
		}
		
		TextView title = (TextView)balanceView.findViewById(R.id.title);
		title.setText(balance.title);
		title.setTag(balance);
		
		TextView subtitle = (TextView)balanceView.findViewById(R.id.subtitle);
		subtitle.setText(getString(R.string.x_available, balance.humanValue));
		subtitle.setTag(balance);
	}
	
	/**
	 * The clicked view's tag must be the PinBalance set in addBalanceView for the cast to succeed;
	 * its history screen is then opened.
	 */
	public void onClickBalanceRow(View view) {
		
		PinBalance balance = (PinBalance)view.getTag();
		
		BalanceHistoryActivity.startActivity(getActivity(), balance);
	}
	
	/**
	 * Only records the choice in mSubscribed; nothing is sent or saved here, and the texts change
	 * on the next updateViews.
	 */
	private void toggleSubscription(boolean subscribe) {
		mSubscribed = subscribe;
	}

	/**
	 * Asks BrunoApi in the background to email the Adobe password to the account email, then shows
	 * a dialog chosen by whether the call returned true.
	 */
	private void sendAdobeIdEmail() {
		new Spinner<Void,Boolean>(this, getString(R.string.spinner_sending)) {
			@Override
			protected void onSuccess(Boolean result) {
				if (result) {
					ActivityUtil.showErrorDialog(
							AccountActivity.this,
							getString(R.string.adobe_credential),
							getString(R.string.adobe_credentials_sent, mAccount.email));
				} else {
					ActivityUtil.showErrorDialog(
							AccountActivity.this,
							"Problem emailing Adobe ID",
							"There was a problem emailing your Adobe ID to " + mAccount.email);
				}
			}
			
			@Override
			protected Boolean run(Void... params) throws Exception {
				return BrunoApi.getInstance().emailAdobePassword(mAccount.email);
			}
		}.execute();
	}
	
	
	public void onBtnDeregisterDeviceClick(View v) {
		showDeregisterDialog(this);
	}
	
	/**
	 * Static so any Context can show it. Continuing deregisters with BrunoApi, shuts down the
	 * DownloadService and then exits the application, in that order; cancelling or the negative
	 * button only dismisses the dialog.
	 */
	public static void showDeregisterDialog(final Context context) {
		new AlertDialog.Builder(context).
		setTitle("  " + context.getString(R.string.dialog_deregister_title)).
		setIcon( 0 ).
		setMessage(R.string.dialog_deregister_message).
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ActivityUtil.dismissNoException(dialog);
			}
		}).
		setPositiveButton(context.getString(R.string.dialog_deregister_continue), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				BrunoApi.getInstance().deregister();
				DownloadService.shutdown(context);
				Application.exit();
    		}
    	}).
    	setNegativeButton(R.string.dialog_deregister_cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) { 
    		   	ActivityUtil.dismissNoException(dialog);
    		}
		}).show();
	}

	/**
	 * This button and the billing button open their screens only from the callback passed to
	 * PasswordDialog.checkPassword.
	 */
	public void onBtnEditAccountInfoClick(View v) {
		PasswordDialog.checkPassword(this, new Runnable() {
			public void run() {
				startActivity(new Intent(AccountActivity.this, EditAccountInfoActivity.class));
			}
		});
	}
	
	public void onBtnEditBillingInfoClick(View v) {
		PasswordDialog.checkPassword(this, new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(AccountActivity.this,
						EditBillingInfoSplashActivity.class));
			}
		});
	}
	
	/**
	 * Yes sets the flag and No clears it, each only when the flag differs, so pressing the button
	 * that matches the current state changes nothing.
	 */
	public void onBtnUnsubscribeClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.dialog_subscription_message).setIcon( 0 ).
				setTitle(R.string.dialog_subscription_title).
				setCancelable(true).
				setPositiveButton(R.string.dialog_subscription_yes, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int whichButton) {
		            	   if(!mSubscribed) {
		            		   toggleSubscription(true);
		            		   ActivityUtil.dismissNoException(dialog);
		            	   }
		               }
		           }).setNegativeButton(R.string.dialog_subscription_no, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int whichButton) {
			            	   if(mSubscribed) {
			            		   toggleSubscription(false);
			            		   ActivityUtil.dismissNoException(dialog);
			            	   }
		               }
		           });
	    builder.show();
	}

	/**
	 * Shows the theme's redirect help text as a message when the theme defines one; otherwise it
	 * opens HelpActivity.
	 */
	@Override
	public void onBtnHelpClick(View v) {
		if (Theme.getInstance().redirectHelp() != null) {
			ActivityUtil.showMessage(this, getString(R.string.menu_help), Theme.getInstance().redirectHelp());
		} else {
			startActivity(new Intent(this, HelpActivity.class));
		}
	}

	public void onBtnLicenseAgreementClick(View v) {
		startActivity(new Intent(this, LicenseAgreementActivity.class));
	}

	public void onBtnAboutClick(View v) {
		startActivity(new Intent(this, AboutActivity.class));
	}
	
	/**
	 * Uses the Adobe subtext to decide. If it still shows the join prompt, JoinAccountDialog
	 * opens; on success it posts the joined user to BrunoApi, dismisses the dialog and refreshes
	 * the subtext. Otherwise the joined emails are shown as a message.
	 */
	public void onBtnAdobeClick(View v) {
		if (mAdobeSubText.getText().toString().equals(getText(R.string.adobe_join_subtext))) {
			JoinAccountDialog dialog = new JoinAccountDialog();
			dialog.setOnSuccess(new JoinAccountDialog.OnSuccessListener() {
				@Override
				public void onSuccess(DialogInterface dialog, String email, String userId, String vendor) {
					BrunoApi.getInstance().postAdobeJoinedUser(userId, email, vendor);
					dialog.dismiss();
					// The refresh is queued as an RMSDK operation, and updateAdobeIdInfo then
					// queues its own lookup and posts the text to the UI thread.
					Application.submitRMSDKOperation(new Runnable() {
						@Override
						public void run() {
							updateAdobeIdInfo();
						}
					});
				}
			});
			dialog.show(getSupportFragmentManager(), JoinAccountDialog.TAG);
		} else {
			ActivityUtil.showMessage(this, getString(R.string.adobe_email), mAdobeSubText.getText().toString());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSherlock().getMenuInflater();
		inflater.inflate(R.menu.account_menu, menu);
		return true;
	}
	
	/**
	 * Without a network connection this shows an error. Otherwise it refreshes the account in the
	 * background; on success it shows a toast if the activity is not finishing, then rereads the
	 * account and reruns updateViews.
	 */
	public void onBtnRefreshClick(View view) {
		if (Application.isNetworkConnected()) {
			new Spinner<Void, Void>(this, getString(R.string.refreshing)) {
				@Override
				protected void onSuccess(Void result) {
					if (AccountActivity.this != null && !AccountActivity.this.isFinishing()) {
						Toast.makeText(AccountActivity.this, R.string.data_refreshed_from_network, Toast.LENGTH_SHORT).show();
					}
					// Views are rebuilt from the account just refreshed.
					mAccount = BrunoApi.getInstance().getCurrentAccount();
					updateViews();
				}
				@Override
				protected Void run(Void... params) throws Exception {
					BrunoApi.getInstance().refreshAccount();
					return null;
				}
			}.execute();
		} else {
			ActivityUtil.showErrorDialog(this, new UserException(R.string.cant_refresh_without_network));
		}
	}

}
