// Stand-in for the DRM engine of libdlreader-jni (Adobe Reader Mobile SDK) behind
// com.peldevo.dlreader.jni.RMDRMProcessorClient. Activation is the Adobe ID sign-in: it records the
// user it is given in activation.xml under <external storage>/.adobe-digital-editions (where the
// SDK keeps it on a device) and lists it in getListOfActivations. ACSM fulfilment is the licence
// server: it always refuses. Callbacks reach the client before the native call returns.
package stubs.rmsdk;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.peldevo.dlreader.jni.RMActivationRecord;
import com.peldevo.dlreader.jni.RMDRMProcessorClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(RMDRMProcessorClient.class)
public class ShadowRMDRMProcessorClient {

	/** The error every fulfilment gets: the licence server stays closed. */
	public static final String FULFILLMENT_REFUSED = "E_LIC_FULFILLMENT_REFUSED";

	private static final Pattern CREDENTIALS = Pattern.compile("<credentials><user>(.*?)</user><username[^>]*>(.*?)</username></credentials>");
	private static final List<String> joined = new ArrayList<String>();

	@Resetter
	public static void reset() {
		joined.clear();
	}

	static File activationFile() {
		return new File(new File(Environment.getExternalStorageDirectory(), ".adobe-digital-editions"), "activation.xml");
	}

	/** {userID, username} of each recorded activation. */
	private static List<String[]> records() {
		List<String[]> out = new ArrayList<String[]>();
		try {
			if (activationFile().isFile()) {
				Matcher m = CREDENTIALS.matcher(new String(Files.readAllBytes(activationFile().toPath()), StandardCharsets.UTF_8));
				while (m.find()) out.add(new String[] {unescape(m.group(1)), unescape(m.group(2))});
			}
		} catch (Exception ignored) {
		}
		return out;
	}

	private static void record(String userID, String username) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?>\n<activationInfo xmlns=\"http://ns.adobe.com/adept\">\n");
		for (String[] r : records()) {
			if (!r[0].equals(userID)) sb.append(credentials(r[0], r[1]));
		}
		sb.append(credentials(userID, username)).append("</activationInfo>\n");
		activationFile().getParentFile().mkdirs();
		Files.write(activationFile().toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String credentials(String userID, String username) {
		return "<credentials><user>" + escape(userID) + "</user><username method=\"AdobeID\">" + escape(username) + "</username></credentials>\n";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static byte[] sha1(String s) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			return new byte[20];
		}
	}

	@Implementation protected void activateDevice(String userName, String password, String activationURL, Object redirectManager) {
		RMDRMProcessorClient cb = (RMDRMProcessorClient) redirectManager;
		try {
			if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) cb.receiveErrorFromJNI("E_AUTH_FAILED " + activationURL);
			else record("urn:uuid:" + UUID.nameUUIDFromBytes(("AdobeID:" + userName.toLowerCase()).getBytes(StandardCharsets.UTF_8)), userName);
		} catch (Exception e) {
			cb.receiveErrorFromJNI("E_ADEPT_IO " + e.getMessage());
		}
		cb.activationFinished();
	}

	/** Activates the accounts joined since the last call (their user IDs from joinAccounts). */
	@Implementation protected void activateJoinedAccounts(Object redirectManager) {
		RMDRMProcessorClient cb = (RMDRMProcessorClient) redirectManager;
		try {
			for (String userID : joined) record(userID, userID);
		} catch (Exception e) {
			cb.receiveErrorFromJNI("E_ADEPT_IO " + e.getMessage());
		}
		joined.clear();
		cb.activationFinished();
	}

	@Implementation protected void deactivateDevice(Object redirectManager) {
		activationFile().delete();
		joined.clear();
		((RMDRMProcessorClient) redirectManager).deactivationFinished();
	}

	/** Always refused: one error, then fulfillmentFinished with no file. */
	@Implementation protected void fulfillBook(String url, Object redirectManager, String fulfillmentUrl) {
		RMDRMProcessorClient cb = (RMDRMProcessorClient) redirectManager;
		cb.receiveErrorFromJNI(FULFILLMENT_REFUSED + " " + url);
		cb.fulfillmentFinished();
	}

	@Implementation protected byte[] getDeviceFingerprint() { return sha1("device:" + Build.MODEL + ":" + Build.FINGERPRINT); }

	@Implementation protected String[] getListOfActivatedUsers() {
		List<String> ids = new ArrayList<String>();
		for (String[] r : records()) ids.add(r[0]);
		return ids.toArray(new String[0]);
	}

	@Implementation protected RMActivationRecord[] getListOfActivations() {
		List<RMActivationRecord> out = new ArrayList<RMActivationRecord>();
		for (String[] r : records()) out.add(new RMActivationRecord(r[0], r[1], true));
		return out.toArray(new RMActivationRecord[0]);
	}

	/**
	 * Called as joinAccounts(book user ID, operator URL, title, callback): needs an activation, then
	 * hands back the operator's URL as the join page and remembers the user ID for
	 * activateJoinedAccounts.
	 */
	@Implementation protected void joinAccounts(String userID, String operatorURL, String title, Object callback) {
		RMDRMProcessorClient cb = (RMDRMProcessorClient) callback;
		if (records().isEmpty()) {
			cb.receiveErrorFromJNI("E_ADEPT_CORE_USER_NOT_ACTIVATED " + userID + " " + operatorURL);
		} else {
			if (!joined.contains(userID)) joined.add(userID);
			cb.receiveURLFromJNI(operatorURL);
		}
		cb.joinAccountsFinished();
	}

	@Implementation protected byte[] signChallenge(String challenge, String sessionKey) { return sha1(challenge + ":" + sessionKey + ":" + Build.FINGERPRINT); }
}
