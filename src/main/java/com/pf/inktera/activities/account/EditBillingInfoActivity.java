package com.pf.inktera.activities.account;

import com.pf.inktera.activities.store.StoreUpdateBillingActivity;
import com.welbelor.core.RequireNetwork;

/**
 * Enters or replaces the card on file, from the account screens (after sign-up and from
 * EditBillingInfoSplashActivity). This is the store's StoreUpdateBillingActivity under the account
 * section's name: same layout, checks and update. Its callers do not ask for a result.
 */
@RequireNetwork
public class EditBillingInfoActivity extends StoreUpdateBillingActivity {
}
