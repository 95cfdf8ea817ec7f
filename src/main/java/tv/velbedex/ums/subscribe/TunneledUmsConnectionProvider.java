package tv.velbedex.ums.subscribe;

/**
 * Hands out the tunnel for a UMS host. Each get is paired with a release by the same listener.
 */
interface TunneledUmsConnectionProvider {

    TunneledUmsConnection get(String umsHost, TunneledUmsConnection.Listener listener);

    void release(String umsHost, TunneledUmsConnection.Listener listener);

}
