// Stand-in for the AWS SDK's com.amazonaws.regions.Regions (the Cognito sign-in and sync service is
// replaced by a plain stand-in that keeps everything on the device).
package com.amazonaws.regions;

public enum Regions {
	/**
	 * One region only; the SDK lists every region.
	 */
	US_EAST_1
}
