/*
 * Abstracts one open connection: sends outbound messages and closes it.
 */
package tv.velbedex.ums;

public interface UmsConnection {

    void send(OutboundUmsMessage message);

    void disconnect();

}
