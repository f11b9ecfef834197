// Stand-in for the RongCloud IM SDK class io.rong.imkit.RongIM, written from this app's callers,
// with only the members the app calls (plus a few read accessors, marked below, so what the app
// hands in can be seen). No network and no chat UI: chats are opened by an implicit
// rong://<package>/conversation/<type>?targetId=..&title=.. intent that the app's own
// ConversationActivity handles; user and group info live in an in-memory cache.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    private static final RongIM INSTANCE = new RongIM();

    private volatile UserInfoProvider userInfoProvider;
    private volatile boolean cacheUserInfo;
    private volatile GroupInfoProvider groupInfoProvider;
    private volatile boolean cacheGroupInfo;
    private volatile RongIMClient.OnReceiveMessageListener onReceiveMessageListener;
    private volatile ConversationBehaviorListener conversationBehaviorListener;
    private final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> inputProviders =
            new EnumMap<Conversation.ConversationType, InputProvider.ExtendProvider[]>(Conversation.ConversationType.class);

    private final Map<String, UserInfo> userCache = new ConcurrentHashMap<String, UserInfo>();
    private final Map<String, Group> groupCache = new ConcurrentHashMap<String, Group>();
    private volatile RongIMClient client = new RongIMClient();

    private RongIM() {
    }

    /** Keeps the application context; RongContext.getInstance() is non-null afterwards. */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        RongContext.init(context);
    }

    /** The singleton; never null. */
    public static RongIM getInstance() {
        return INSTANCE;
    }

    /**
     * Only keeps a copy; the SDK also changes the extra inputs of the chat input bar, and this
     * stub has no UI for that.
     */
    public static void resetInputExtensionProvider(Conversation.ConversationType conversationType,
                                                   InputProvider.ExtendProvider[] providers) {
        if (conversationType == null) {
            return;
        }
        synchronized (INSTANCE.inputProviders) {
            if (providers == null) {
                INSTANCE.inputProviders.remove(conversationType);
            } else {
                INSTANCE.inputProviders.put(conversationType, providers.clone());
            }
        }
    }

    /**
     * Only stored: with no network this stub never calls the listener, whereas the SDK calls it
     * for each message received.
     */
    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        INSTANCE.onReceiveMessageListener = listener;
    }

    /** @param isCacheUserInfo whether answers from the provider are kept in the cache */
    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        INSTANCE.userInfoProvider = provider;
        INSTANCE.cacheUserInfo = isCacheUserInfo;
    }

    /** @param isCacheGroupInfo whether answers from the provider are kept in the cache */
    public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
        INSTANCE.groupInfoProvider = provider;
        INSTANCE.cacheGroupInfo = isCacheGroupInfo;
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        INSTANCE.conversationBehaviorListener = listener;
    }

    /** Opens the private chat with targetId (see startConversation). */
    public void startPrivateChat(Context context, String targetId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, targetId, title);
    }

    /** Opens the group chat with groupId (see startConversation). */
    public void startGroupChat(Context context, String groupId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, groupId, title);
    }

    /**
     * Sends ACTION_VIEW rong://<package>/conversation/<type>?targetId=<id>&title=<title>, limited
     * to the caller's package, with FLAG_ACTIVITY_NEW_TASK when context is not an Activity. The
     * query values are encoded by Uri.Builder; a null title is sent as "". A null context or a
     * null/empty id throws IllegalArgumentException; a missing handler throws
     * ActivityNotFoundException (the app's callers catch both).
     */
    private static void startConversation(Context context, Conversation.ConversationType type,
                                          String targetId, String title) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (targetId == null || targetId.length() == 0) {
            throw new IllegalArgumentException("targetId is empty");
        }
        String packageName = context.getPackageName();
        Uri uri = new Uri.Builder()
                .scheme("rong")
                .authority(packageName)
                .appendPath("conversation")
                .appendPath(type.getName())
                .appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", title == null ? "" : title)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage(packageName);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public RongIMClient getRongIMClient() {
        return client;
    }

    /** Puts userInfo in the in-memory cache under its user id (null info or id is ignored). */
    public void refreshUserInfoCache(UserInfo userInfo) {
        if (userInfo != null && userInfo.getUserId() != null) {
            userCache.put(userInfo.getUserId(), userInfo);
        }
    }

    /** Puts group in the in-memory cache under its id (null group or id is ignored). */
    public void refreshGroupInfoCache(Group group) {
        if (group != null && group.getId() != null) {
            groupCache.put(group.getId(), group);
        }
    }

    /**
     * Ends the session: empties the user and group caches and drops the client state
     * (notification settings). Providers and listeners stay registered, as they are set once
     * by the Application.
     */
    public void logout() {
        // No connection is closed here: the SDK's logout also disconnects from the server and
        // stops push messages, while this stub only drops in-memory state.
        userCache.clear();
        groupCache.clear();
        client = new RongIMClient();
    }

    // ---- Stand-in read accessors for the tests, which play the IM screens: the app does not call these. ----

    /**
     * The cached group, else the GroupInfoProvider's answer (cached when the provider was set
     * with caching on), else null.
     */
    public Group getGroupInfo(String groupId) {
        if (groupId == null) {
            return null;
        }
        Group group = groupCache.get(groupId);
        GroupInfoProvider provider = groupInfoProvider;
        if (group == null && provider != null) {
            group = provider.getGroupInfo(groupId);
            if (group != null && cacheGroupInfo) {
                groupCache.put(groupId, group);
            }
        }
        return group;
    }

    public static ConversationBehaviorListener getConversationBehaviorListener() {
        return INSTANCE.conversationBehaviorListener;
    }

    // ---- Callback interfaces the app implements. ----

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface GroupInfoProvider {
        Group getGroupInfo(String groupId);
    }

    public interface ConversationBehaviorListener {
        boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo);

        boolean onMessageClick(Context context, View view, Message message);

        boolean onMessageLinkClick(Context context, String link);

        boolean onMessageLongClick(Context context, View view, Message message);
    }
}
