/*
 * Generates a numeric identifier that persists through storage supplied by a subclass, and
 * colon-joined session identifiers built from random base-36 characters. The session part is held
 * per instance, so getRsidForSession must run before getRsidForMediaChange, or the media-change
 * identifier starts with "null".
 */
package tv.velbedex.ums.util;

import java.util.Locale;
import java.util.Random;

import javax.annotation.Nullable;

public abstract class RpinRsidManager {

    private static final long RND_BASE = 1000000000000000L;

    private static final char[] VALID_RSID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz".toCharArray();

    private final Random random = new Random();

    private String rsidSessionPart;

    public final String getRpin() {
        // Returns the stored value when there is one, so a new number is generated and stored only
        // on the first call.
        String rpin = getStoredRpin();
        if (rpin != null) return rpin;

        rpin = String.format(Locale.US, "rpin.%d", genNumericRandom());
        storeRpin(rpin);
        return rpin;
    }

    public final String getRsidForSession() {
        // Replaces the shared session part, so later media changes reuse it until the next session
        // starts.
        rsidSessionPart = genAlphaNumericRandom(10);
        String rsidMediaPart = genAlphaNumericRandom(9);
        // The result is always 20 characters: 10 session characters, a colon, then 9 media
        // characters.
        return formatRsid(rsidSessionPart, rsidMediaPart);
    }

    public final String getRsidForMediaChange() {
        String rsidMediaPart = genAlphaNumericRandom(9);
        return formatRsid(rsidSessionPart, rsidMediaPart);
    }

    @Nullable
    protected abstract String getStoredRpin();

    protected abstract void storeRpin(String rpin);

    private String genAlphaNumericRandom(int length) {
        char[] result = new char[length];
        for (int i = 0; i < result.length; i++) {
            int randomCharIndex = random.nextInt(VALID_RSID_CHARS.length);
            result[i] = VALID_RSID_CHARS[randomCharIndex];
        }
        return new String(result);
    }

    // Random 16-digit number in [RND_BASE, 10 * RND_BASE)
    private long genNumericRandom() {
        return (long) Math.floor(random.nextDouble() * (9 * RND_BASE) + RND_BASE);
    }

    private String formatRsid(String sessionPart, String mediaPart) {
        return String.format(Locale.US, "%s:%s", sessionPart, mediaPart);
    }

}
