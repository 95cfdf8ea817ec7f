package tv.velbedex.content;

/**
 * Names one piece of content: its id and whether it is a live channel or a recorded video.
 */
public final class ContentDescriptor {

    public final long contentId;
    public final ContentType contentType;

    public ContentDescriptor(long contentId, ContentType contentType) {
        this.contentId = contentId;
        this.contentType = contentType;
    }

    @Override
    public String toString() {
        return "ContentDescriptor{" +
                "contentId=" + contentId +
                ", contentType=" + contentType +
                '}';
    }
}
