/*
 * Post-processes Gson-decoded URIs so that an empty URI string reads as null while any non-empty
 * URI passes through; writing is unchanged.
 */
package tv.velbedex.ums.json;

import java.net.URI;

import javax.annotation.Nullable;

public class URITypeAdapterFactory extends ReadConverterTypeAdapterFactory<URI> {

    public URITypeAdapterFactory() {
        super(URI.class);
    }

    @Nullable
    @Override
    protected <T> T readConvert(@Nullable URI decoded) {
        //noinspection unchecked
        return decoded == null || decoded.toString().equals("") ? null : (T)decoded;
    }
}
