/*
 * Declares a listener hook that receives EventReceiver.NetStatus values when the network status
 * changes.
 */
package com.obletec.howler.service;

import com.obletec.howler.event.EventReceiver;

public interface NetworkReachability {
    void setListener(NetworkReachabilityListener listener);

    interface NetworkReachabilityListener {
        void onNetworkStatusChanged(EventReceiver.NetStatus newStatus);
    }
}
