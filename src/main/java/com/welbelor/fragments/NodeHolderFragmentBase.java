/*
 * Base fragment holding a public node id, read back through getNodeId.
 */
package com.welbelor.fragments;

import android.support.v4.app.Fragment;

public class NodeHolderFragmentBase extends Fragment {

    public String mNodeId;
    public String getNodeId(){
        return mNodeId;
    }
}
