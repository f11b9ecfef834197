// Stand-in for the RongCloud IM SDK class io.rong.imkit.RongContext, written from this app's
// callers, with only the members the app calls: a ContextWrapper around the application
// context, created by RongIM.init.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

public class RongContext extends ContextWrapper {

    private static volatile RongContext instance;

    private RongContext(Context base) {
        super(base);
    }

    /** Called by RongIM.init. */
    static void init(Context context) {
        Context app = context.getApplicationContext();
        instance = new RongContext(app != null ? app : context);
    }

    /** The context kept by RongIM.init, or null before init. */
    public static RongContext getInstance() {
        return instance;
    }
}
