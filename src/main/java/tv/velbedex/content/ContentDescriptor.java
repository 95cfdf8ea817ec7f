package tv.velbedex.content;

import javax.annotation.Nullable;

import quince.Preconditions;

/**
 * Names one piece of content: its id and whether it is a live channel or a recorded video.
 */
public final class ContentDescriptor {

    public final long contentId;
    public final ContentType contentType;

    public ContentDescriptor(long contentId, ContentType contentType) {
        this.contentId = contentId;
        this.contentType = Preconditions.checkNotNull(contentType);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContentDescriptor that = (ContentDescriptor) o;

        return contentId == that.contentId && contentType == that.contentType;
    }

    @Override
    public int hashCode() {
        int result = (int) (contentId ^ (contentId >>> 32));
        result = 31 * result + contentType.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ContentDescriptor{" +
                "contentId=" + contentId +
                ", contentType=" + contentType +
                '}';
    }
}
