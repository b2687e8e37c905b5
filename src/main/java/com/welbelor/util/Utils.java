package com.welbelor.util;

import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.nullwire.trace.ExceptionHandler;
import com.pf.bruno.R;
import com.welbelor.core.Application;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;

/**
 * Static helpers shared by the app: streams, encoding, error reporting and small view effects.
 */
public class Utils {
	private static final String TAG = Application.TAG("Utils");

	/**
	 * 86,400,000 ms; a day taken as exactly 24 hours.
	 */
	public static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	/**
	 * Build flag of the media rewards edition (prices shown as credits); this build is not one.
	 */
	private static final boolean MEDIA_REWARDS = false;

	public static boolean isMediaRewards() {
		return MEDIA_REWARDS;
	}

	/**
	 * Sleeps without throwing; an interrupt ends the sleep early and keeps the interrupt flag.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restoring the flag lets callers further up still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * UTF-8 URL encoding, with spaces as %20 so the result fits both paths and query values.
	 */
	public static String encodeUrl(String value) {
		try {
			// URLEncoder does form encoding, where a space is '+'. %20 is read as a space in paths
			// too. '*' stays as is and '~' becomes %7E.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Logs the error and posts it, wrapped in a StackDump carrying the message, to the crash
	 * report server.
	 */
	public static void sendAndLog(String message, Throwable t) {
		Log.e(TAG, message, t);
		ExceptionHandler.postTrace(new StackDump(message, t));
	}

	/**
	 * Reads the stream to its end; the stream is left open.
	 */
	public static byte[] toByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// read blocks until data or end of stream, so a stream that never ends never returns.
		while ((read = is.read(buffer)) != -1) {
			os.write(buffer, 0, read);
		}
		return os.toByteArray();
	}

	public static void closeNoException(Closeable c) {
		if (c != null) {
			try {
				// Any exception from close is swallowed, runtime ones too, so it never replaces an
				// exception already under way.
				c.close();
			} catch (Exception e) {
				// nothing left to do with it
			}
		}
	}

	/**
	 * Consumes the entity so the pooled connection is released; null entities are ignored.
	 */
	@SuppressWarnings("deprecation")
	public static void consumeNoException(HttpEntity entity) {
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (Exception e) {
				// nothing left to do with it
			}
		}
	}

	/**
	 * Binary data as text for storing in preferences; bytesAsString reverses it.
	 */
	public static String bytesAsString(byte[] bytes) {
		// NO_WRAP keeps the text on one line, with no trailing newline.
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static byte[] stringAsBytes(String string) {
		return Base64.decode(string, Base64.NO_WRAP);
	}

	/**
	 * The thumbnail size asked of the API: the list cover width in pixels, as "{width}x".
	 */
	public static String getThumbSize() {
		int width = Application.getContext().getResources().getDimensionPixelSize(R.dimen.cover_image_landscape_list_w);
		// For example, 160 px gives "160x", with no height.
		return width + "x";
	}

	/**
	 * Rounds to the nearest multiple of step, e.g. 524 with 20 gives 520, 531 gives 540.
	 */
	public static int roundPixals(int pixels, int step) {
		// Ties round up: 530 with step 20 gives 540. A step of 0 gives 0.
		return Math.round(pixels / (float) step) * step;
	}

	/**
	 * Width over height, rounded: 2 for a landscape cover twice as wide as high, 1 for square, 0
	 * or 1 for portrait covers.
	 */
	public static int getDimensionRatio(Bitmap bitmap) {
		// A 300x200 cover gives 2 (1.5 rounds up); a 100x300 cover gives 0.
		return Math.round(bitmap.getWidth() / (float) bitmap.getHeight());
	}

	/**
	 * Shows the view and grows it a little and back, to draw the eye to a new or changed value.
	 */
	public static void pulseView(View view) {
		// Made visible first, so a hidden view can pulse.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(newPulse());
	}

	/**
	 * Pulses the view while fading it out, then hides it.
	 */
	public static void pulseAwayView(final View view) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(newPulse());
		set.addAnimation(new AlphaAnimation(1f, 0f));
		// The set's 600 ms is pushed down to both animations, replacing the pulse's own 300 ms.
		set.setDuration(600);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden only at the end. Animations do not persist, so otherwise the view would
				// snap back to full opacity.
				view.setVisibility(View.GONE);
			}
		});
		view.startAnimation(set);
	}

	private static Animation newPulse() {
		// Grows to 120% around the view's centre. One repeat in REVERSE mode shrinks it back, so a
		// pulse lasts twice the duration.
		ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pulse.setDuration(300);
		pulse.setRepeatCount(1);
		pulse.setRepeatMode(Animation.REVERSE);
		return pulse;
	}

	/**
	 * Makes the first occurrence of clickableText inside the view's text a link that calls
	 * listener with the view; text without it is left plain.
	 */
	public static void clickify(final TextView view, String clickableText, final View.OnClickListener listener) {
		CharSequence text = view.getText();
		// A plain, case-sensitive match on the text. The SpannableString copies any spans the text
		// already had.
		int start = text.toString().indexOf(clickableText);
		if (start < 0) {
			return;
		}
		SpannableString s = new SpannableString(text);
		s.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				listener.onClick(view);
			}
		}, start, start + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(s);
		// Without LinkMovementMethod the link is shown, but taps never reach the span.
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Wraps already URL-escaped javascript (for a "javascript:" URL) so a script error is logged to
	 * the console instead of stopping silently.
	 */
	public static String wrapAndLogErrors(String js) {
		// The added message uses %20 for spaces, as the whole script is already URL-escaped.
		return "try{" + js + "}catch(e){console.log('JS%20error:%20'+e);}";
	}

	/**
	 * Wraps an HTML fragment in a page with plain margins and font, for WebViews inside the
	 * detail screens.
	 */
	public static String wrapHtmlWithNormalziedStyle(String html) {
		// width=device-width lays the page out at screen width, and max-width keeps images inside
		// it.
		return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>"
				+ "<style>body{margin:0;padding:0;font-family:sans-serif;background:transparent;word-wrap:break-word;}"
				+ "img{max-width:100%;height:auto;}</style></head><body>" + html + "</body></html>";
	}
}
