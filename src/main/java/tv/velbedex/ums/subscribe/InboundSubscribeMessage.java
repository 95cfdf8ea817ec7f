package tv.velbedex.ums.subscribe;

/**
 * Marker for the messages that arrive on a subscribe tunnel. Readers test the concrete class.
 */
public interface InboundSubscribeMessage {
}
