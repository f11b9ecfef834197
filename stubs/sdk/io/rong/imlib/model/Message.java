// Stand-in for the RongCloud IM SDK class io.rong.imlib.model.Message, written from this app's
// callers, with only the members the app uses. The app uses it only as a parameter type.
package io.rong.imlib.model;

/**
 * Empty here; the SDK's Message carries content, sender and target.
 */
public class Message {
}
