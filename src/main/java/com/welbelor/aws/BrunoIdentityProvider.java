/*
 * Supplies developer-authenticated Cognito identities in the US_EAST_1 region, reading the
 * developer id, identity pool id and provider name from app string resources. The identity id and
 * token come from the backend through BrunoApi.postCognito whenever refresh is called.
 */
package com.welbelor.aws;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.pf.bruno.R;
import com.welbelor.core.Application;
import com.welbelor.model.BrunoApi;
import com.welbelor.model.Cognito;
import com.welbelor.util.RestException;

import java.net.ConnectException;

public class BrunoIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

    private static final boolean DEBUG = false;
    private static final String TAG = Application.TAG("CognitoProvider");

    public BrunoIdentityProvider() {
        super(getDeveloperId(),
                getIdentifierPoolId(), // identifierPoolId
                Regions.US_EAST_1);
    }

    private static String getIdentifierPoolId() {
        // The identity pool Id for the developer account
        return Application.getContext().getString(R.string.cognito_pool_id);
    }

    private static String getDeveloperId() {
        return Application.getContext().getString(R.string.cognito_developer_id);
    }

    @Override
    public String getProviderName() {
        return Application.getContext().getString(R.string.cognito_provider_name);
    }

    /**
     * Returns the new token after storing it with the identity through update; a null response, a
     * ConnectException or a RestException all yield null and leave the stored identity unchanged.
     */
    @Override
    public String refresh() {
        try {
            Cognito cog = BrunoApi.getInstance().postCognito();
            if (cog != null) {
                // Store the identity and token issued by the backend
                update(cog.identifier, cog.token);

                return cog.token;
            }
        } catch (ConnectException e) {
        } catch (RestException e) {
        }
        return null;
    }
}
