/*
 * Single-method callback taking one int, named for reporting bytes received.
 */
package com.welbelor.rmsdk;

public interface RmsdkDownloadProgress {
   void ReceivedBytes(int i);
}
