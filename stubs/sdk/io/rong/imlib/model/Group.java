// Stand-in for the RongCloud IM SDK class io.rong.imlib.model.Group, written from this app's
// callers, with only the members the app calls (plus getId, which the stand-in's RongIM cache
// uses as its key).
package io.rong.imlib.model;

import android.net.Uri;

/**
 * Unlike the SDK's Group, name and portrait have no getters.
 */
public class Group {
    private final String id;
    private final String name;
    private final Uri portraitUri;

    public Group(String id, String name, Uri portraitUri) {
        this.id = id;
        this.name = name;
        this.portraitUri = portraitUri;
    }

    /** Used by the stand-in RongIM group cache; the app itself does not call it. */
    public String getId() {
        return id;
    }
}
