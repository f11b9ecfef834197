// Stand-in for the RongCloud IM SDK class io.rong.imlib.RongIMClient, written from this app's
// callers, with only the members the app calls. No network: notification settings are kept in
// memory.
package io.rong.imlib;

import java.util.HashMap;
import java.util.Map;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public class RongIMClient {

    private final Map<String, Conversation.ConversationNotificationStatus> notificationStatus =
            new HashMap<String, Conversation.ConversationNotificationStatus>();

    /**
     * Records the status for (conversationType, targetId) and answers callback.onSuccess(status).
     * A null conversationType is accepted (its own key). A null or empty targetId or a null
     * status is refused with onError(ErrorCode.PARAMETER_ERROR). The callback is answered
     * synchronously on the calling thread; it may be null.
     */
    public void setConversationNotificationStatus(Conversation.ConversationType conversationType,
                                                  String targetId,
                                                  Conversation.ConversationNotificationStatus status,
                                                  ResultCallback<Conversation.ConversationNotificationStatus> callback) {
        if (targetId == null || targetId.length() == 0 || status == null) {
            if (callback != null) {
                callback.onError(ErrorCode.PARAMETER_ERROR);
            }
            return;
        }
        synchronized (notificationStatus) {
            notificationStatus.put(key(conversationType, targetId), status);
        }
        if (callback != null) {
            callback.onSuccess(status);
        }
    }

    /**
     * Stand-in accessor (not called by the app): the status last recorded for
     * (conversationType, targetId), or null if none was set.
     */
    public Conversation.ConversationNotificationStatus getRecordedNotificationStatus(
            Conversation.ConversationType conversationType, String targetId) {
        synchronized (notificationStatus) {
            return notificationStatus.get(key(conversationType, targetId));
        }
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return (type == null ? "" : type.getName()) + '\u0000' + targetId;
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    /** Error codes; the stand-in only ever reports PARAMETER_ERROR. */
    public enum ErrorCode {
        PARAMETER_ERROR
    }

    public interface OnReceiveMessageListener {
        /** @param left number of messages still to be delivered after this one */
        boolean onReceived(Message message, int left);
    }
}
