/*
 * Declares a UMS transport that connects and reports lifecycle events, parsed inbound messages and
 * parse failures to a listener.
 */
package tv.velbedex.ums;

public interface UmsAdapter {

  void connect(AdapterListener listener);

  /**
   * Returns an adapter, so the host can be set in the same expression as connect.
   */
  UmsAdapter setUmsUrlForHost(String host);

  public interface AdapterListener {

    void onConnected();
    void onDisconnected();
    void onMessage(InboundUmsMessage message);
    void onConnectionError();
    void onConnectionOpened(UmsConnection connection);
    void onMessageParseError(String messageJson, Exception ex);

  }

}
