package tv.velbedex.content;

/**
 * The kind of content a player opens: a live channel or a recorded video.
 */
public enum ContentType {

    LIVE,
    RECORDED

}
