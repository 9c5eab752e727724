// Stand-in for Huawei AGConnect (not served by a registry): the network access switch.
package com.huawei.agconnect.common.network;

public class AccessNetworkManager {
    private static final AccessNetworkManager INSTANCE = new AccessNetworkManager();
    public boolean accessNetwork;

    public static AccessNetworkManager getInstance() {
        return INSTANCE;
    }

    public void setAccessNetwork(boolean accessNetwork) {
        // Only stores the flag; no network access depends on it.
        this.accessNetwork = accessNetwork;
    }

}
