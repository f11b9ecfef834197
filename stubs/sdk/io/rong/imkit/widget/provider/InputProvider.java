// Stand-in for the RongCloud IM SDK class io.rong.imkit.widget.provider.InputProvider, written
// from this app's callers, with only the members the app uses: the nested ExtendProvider.
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public abstract class InputProvider {

    /** An extra input (camera, image, ...) for the chat input bar. The stand-in has no UI. */
    public abstract static class ExtendProvider {
        private final RongContext context;

        public ExtendProvider(RongContext context) {
            this.context = context;
        }
    }
}
