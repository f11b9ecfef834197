// Stand-in for the RongCloud IM SDK class io.rong.imkit.widget.provider.ImageInputProvider,
// written from this app's callers, with only the members the app calls (the constructor).
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class ImageInputProvider extends InputProvider.ExtendProvider {
    public ImageInputProvider(RongContext context) {
        super(context);
    }
}
