package tv.velbedex.ums.subscribe;

/**
 * A message sent on a subscribe tunnel under the cmd that commandName gives.
 */
public interface OutboundSubscribeMessage {

    String commandName();

}
