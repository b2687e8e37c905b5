// Stand-in for the AWS SDK's com.amazonaws.auth.CognitoCachingCredentialsProvider (the Cognito
// sign-in service is replaced by a plain stand-in): refresh() asks the app's identity provider, and
// the last identity id it gave is kept in the device's preferences.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class CognitoCachingCredentialsProvider {
	private static final String IDENTITY_ID = "identityId";

	private final AWSAbstractCognitoDeveloperIdentityProvider mProvider;
	private final SharedPreferences mCache;

	/**
	 * The role ARNs are ignored, and no AWS credentials are fetched, unlike the SDK.
	 */
	public CognitoCachingCredentialsProvider(Context context, AWSAbstractCognitoDeveloperIdentityProvider provider,
			String unauthRoleArn, String authRoleArn) {
		mProvider = provider;
		mCache = context.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
	}

	public void refresh() {
		mProvider.refresh();
		getIdentityId();
	}

	/** The provider's current identity id, else the cached one (null when none was ever given). */
	public String getIdentityId() {
		String identityId = mProvider.getIdentityId();
		if (identityId == null) {
			return mCache.getString(IDENTITY_ID, null);
		}
		mCache.edit().putString(IDENTITY_ID, identityId).apply();
		return identityId;
	}
}
