// Stand-in for the grid statistics client's router helper factory (only the members the project calls).
package com.ibm.ws.xs.stats.client.routing;

public class RouterHelperFactory {
    private static final RouterHelper HELPER = new RouterHelper();

    public static RouterHelper getRouterHelper() {
        return HELPER;
    }
}
