// Stand-in for the RongCloud IM SDK class io.rong.imlib.model.Conversation, written from this
// app's callers, with only the members the app uses: the two nested enums.
package io.rong.imlib.model;

public class Conversation {

    /** Conversation kinds the app names. getName() is the path segment of the chat URI. */
    public enum ConversationType {
        /**
         * Only three kinds; the SDK's enum has more, such as SYSTEM.
         */
        PRIVATE("private"),
        GROUP("group"),
        CHATROOM("chatroom");

        private final String name;

        ConversationType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum ConversationNotificationStatus {
        DO_NOT_DISTURB,
        NOTIFY
    }
}
