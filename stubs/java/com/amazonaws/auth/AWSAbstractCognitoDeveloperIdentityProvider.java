// Stand-in for the AWS SDK's com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider (the
// Cognito sign-in service is replaced by a plain stand-in): the subclass's refresh() gets the
// identity from the app's own backend and hands it over with update().
package com.amazonaws.auth;

import com.amazonaws.regions.Regions;

public abstract class AWSAbstractCognitoDeveloperIdentityProvider {
	private String mIdentityId;

	public AWSAbstractCognitoDeveloperIdentityProvider(String accountId, String identityPoolId, Regions region) {
	}

	public abstract String getProviderName();

	public abstract String refresh();

	/**
	 * Drops the token, which the SDK keeps.
	 */
	protected void update(String identityId, String token) {
		mIdentityId = identityId;
	}

	public String getIdentityId() {
		return mIdentityId;
	}
}
