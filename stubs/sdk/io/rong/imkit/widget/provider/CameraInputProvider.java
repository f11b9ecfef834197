// Stand-in for the RongCloud IM SDK class io.rong.imkit.widget.provider.CameraInputProvider,
// written from this app's callers, with only the members the app calls (the constructor).
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class CameraInputProvider extends InputProvider.ExtendProvider {
    public CameraInputProvider(RongContext context) {
        super(context);
    }
}
