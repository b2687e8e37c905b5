package com.pf.inktera.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pf.bruno.R;
import com.pf.inktera.BaseActivity;
import com.pf.inktera.activities.utils.Spinner;
import com.welbelor.core.NoLoginRequired;
import com.welbelor.model.Account;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Feedback;
import com.welbelor.util.ActivityUtil;
import com.welbelor.util.Strings;

/**
 * Help screen: the help text for a topic, feedback sent to the store, and an email to support.
 * Opens without an account, since errors before sign-in offer help too.
 */
@NoLoginRequired
public class HelpActivity extends BaseActivity {

	public static final String EXTRA_TOPIC = "topic";
	public static final int TOPIC_GENERAL = 0;
	public static final int TOPIC_TOO_MANY_ACTIVATIONS = 4;
	public static final int TOPIC_UNEXPECTED_ERROR = 5;

	int mTopic;
	EditText mEmailEditText;
	EditText mMessageEditText;

	public static void startActivity(Context context, int topic) {
		Intent intent = new Intent(context, HelpActivity.class);
		intent.putExtra(EXTRA_TOPIC, topic);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTopic = getIntent().getIntExtra(EXTRA_TOPIC, TOPIC_GENERAL);

		setContentView(R.layout.account_help);

		TextView helpText = (TextView) findViewById(R.id.help_text);
		helpText.setText(getString(getTopicText(), getString(R.string.support_email)));
		mEmailEditText = (EditText) findViewById(R.id.help_feedback_email);
		mMessageEditText = (EditText) findViewById(R.id.help_feedback_message);

		// Replies go to a registered account's email unless the user enters another.
		Account account = BrunoApi.getInstance().getCurrentAccount();
		if (account != null && !BrunoApi.isAnonymous()) {
			mEmailEditText.setText(account.email);
		}
	}

	@Override
	protected String getActionBarTitle() {
		return getString(R.string.menu_help);
	}

	private int getTopicTitle() {
		switch (mTopic) {
		case TOPIC_TOO_MANY_ACTIVATIONS:
			return R.string.help_topic_too_many_activations;
		case TOPIC_UNEXPECTED_ERROR:
			return R.string.help_topic_unexpected_error;
		default:
			return R.string.menu_help;
		}
	}

	private int getTopicText() {
		switch (mTopic) {
		case TOPIC_TOO_MANY_ACTIVATIONS:
			return R.string.help_text_too_many_activations;
		case TOPIC_UNEXPECTED_ERROR:
			return R.string.help_text_unexpected_error;
		default:
			return R.string.help_text_general;
		}
	}

	public void onBtnSendFeedbackClick(View v) {
		final String message = mMessageEditText.getText().toString().trim();
		final String email = mEmailEditText.getText().toString().trim();
		if (message.length() == 0) {
			Toast.makeText(this, R.string.help_feedback_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!isSingleClick()) {
			return;
		}
		ActivityUtil.hideSoftKeyboard(this);

		new Spinner<Void, Void>(this, getString(R.string.spinner_sending)) {
			@Override
			protected Void run(Void... params) throws Exception {
				Feedback feedback = new Feedback();
				feedback.accountId = BrunoApi.getAccountId();
				feedback.subject = getString(getTopicTitle());
				feedback.message = message;
				feedback.replyType = "email";
				feedback.replyTo = email;
				Feedback sent = BrunoApi.getInstance().postFeedback(feedback);
				// The device's log goes with the feedback when it can be read.
				String dump = readLogDump();
				if (sent != null && sent.id != null && dump != null) {
					BrunoApi.getInstance().postLogDump(sent.id, dump);
				}
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
				mMessageEditText.setText("");
				ActivityUtil.showMessage(HelpActivity.this, getString(R.string.thank_you), getString(R.string.help_feedback_sent));
			}
		}.execute();
	}

	public void onBtnEmailSupportClick(View v) {
		ActivityUtil.startSupportEmail(this, getString(getTopicTitle()), mMessageEditText.getText().toString(), true);
	}

	private static String readLogDump() {
		try {
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			return Strings.parseString(process.getInputStream(), "utf-8");
		} catch (Exception e) {
			return null;
		}
	}
}
