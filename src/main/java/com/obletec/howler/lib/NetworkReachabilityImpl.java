/*
 * Only stores the reachability listener set on it; nothing in this class invokes it.
 */
package com.obletec.howler.lib;

import com.obletec.howler.service.NetworkReachability;

public class NetworkReachabilityImpl implements NetworkReachability {
    NetworkReachabilityListener listener;

    public NetworkReachabilityListener getListener() {
        return listener;
    }

    @Override
    public void setListener(NetworkReachabilityListener listener) {
        this.listener = listener;
    }
}
