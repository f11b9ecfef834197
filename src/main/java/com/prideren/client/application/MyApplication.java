/*
 * Sets up the app process: a centered custom toast and Baidu push, plus, in the main or
 * io.rong.push process, the RongIM chat kit with camera and image input. It acts as RongIM's user
 * and group info provider. A lookup first checks a local store; on a miss it returns null while an
 * async server fetch fills the store and the RongIM cache, so later lookups succeed. A portrait
 * click runs the same user fetch and then opens a detail screen. It also counts started
 * activities, keeps the user id in preferences and holds a case image path.
 */
package com.prideren.client.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.prideren.client.R;
import com.prideren.client.activity.DoctorDetailActivity;
import com.prideren.client.activity.MyWebActivity;
import com.prideren.client.db.util.ChartUserDBUtil;
import com.prideren.client.entity.ChartFrind;
import com.prideren.client.entity.Group;
import com.prideren.client.listener.RongReceiveMsgListener;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.GetGroupInfoByGroupId;
import com.prideren.client.network.GetUserInfoByChatId;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.utils.BDPushUtil;
import com.prideren.client.utils.SPUtil;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class MyApplication extends Application implements RongIM.UserInfoProvider, RongIM.GroupInfoProvider {
    /**
     * Set in onCreate and returned by getContext; it stays null until the application's onCreate
     * has run.
     */
    private static MyApplication mContext = null;
    public static IWXAPI mIwapi;
    private ChartFrind frind = null;
    private Group group = null;
    private String caseImgPath = "";

    /**
     * Goes up in onActivityStarted and down in onActivityStopped, so it counts activities
     * currently started.
     */
    private int activityCount;
    private boolean isForeground;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // ToastMgr must be initialized before any display call, since display uses the view and
        // toast created here.
        ToastMgr.builder.init(getApplicationContext());
        // Push is started in every process that creates this application, before the process-name
        // check below.
        PushManager.startWork(getApplicationContext(),
                0,
                BDPushUtil.getMetaValue(this, "baidu_push_key"));
        // RongIM is set up only in the process whose name equals the package name, or in
        // io.rong.push. getCurProcessName may return null, which fails both comparisons.
        if (getApplicationInfo().packageName.equals(getCurProcessName(getApplicationContext())) || "io.rong.push".equals(getCurProcessName(getApplicationContext()))) {
            RongIM.init(this);
            // One provider array is shared by all three conversation types, so each offers the
            // same camera and image extensions.
            InputProvider.ExtendProvider[] provider = {
                    new CameraInputProvider(RongContext.getInstance()),
                    new ImageInputProvider(RongContext.getInstance())
            };
            RongIM.resetInputExtensionProvider(
                    Conversation.ConversationType.GROUP, provider);
            RongIM.resetInputExtensionProvider(
                    Conversation.ConversationType.PRIVATE, provider);
            RongIM.resetInputExtensionProvider(
                    Conversation.ConversationType.CHATROOM, provider);
            RongIM.setOnReceiveMessageListener(new RongReceiveMsgListener());
            RongIM.setUserInfoProvider(this, true);
            RongIM.setGroupInfoProvider(this,true);
            RongIM.setConversationBehaviorListener(new RongIM.ConversationBehaviorListener() {
                @Override
                public boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
                    // Passing true makes the fetch open a detail screen once the user is loaded;
                    // returning false reports the click as not consumed.
                    getUserInfoByChatId(userInfo.getUserId(), true);
                    return false;
                }

                @Override
                public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo userInfo) {
                    return false;
                }

                @Override
                public boolean onMessageClick(Context context, View view, Message message) {
                    return false;
                }

                @Override
                public boolean onMessageLinkClick(Context context, String s) {
                    return false;
                }

                @Override
                public boolean onMessageLongClick(Context context, View view, Message message) {
                    return false;
                }
            });
        }

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Started increments pair with stopped decrements. The foreground flag is only ever
                // cleared and is never set true here.
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // With two activities started, stopping both takes the count from 2 to 0 and
                // clears isForeground.
                activityCount--;
                if(activityCount == 0){
                    isForeground = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    /**
     * Read from the "user_pre" key through SPUtil, giving 0 when nothing has been saved; the cast
     * needs the stored value to be an Integer.
     */
    public int getUserID() {
        return (int) SPUtil.getParam(mContext, "user_pre", 0);
    }

    public void setUserID(final int userID) {
        SPUtil.setParam(mContext, "user_pre", userID);
    }

    public static MyApplication getContext() {
        return mContext;
    }

    /**
     * A single-constant enum acts as a process-wide holder for one reusable Toast and its custom
     * view, so repeated display calls update the same toast.
     */
    public enum ToastMgr {
        builder;

        private Toast toast;
        private TextView tv;
        private View view;

        public void init(Context context) {
            view = LayoutInflater.from(context).inflate(R.layout.util_toast_view, null);
            tv = (TextView) view.findViewById(R.id.util_toast_view_tv);
            toast = new Toast(context);
            toast.setView(view);
        }

        public void display(CharSequence content, int duration) {
            // Empty text is skipped; content must not be null, since length() is called on it.
            if (content.length() != 0) {
                tv.setText(content);
                toast.setDuration(duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Matches this process's pid against the running app processes and returns that entry's name,
     * or null when none matches.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    @Override
    public io.rong.imlib.model.Group getGroupInfo(String s) {
        // Only the most recently fetched group is stored, under fixed keys in the "group"
        // preferences file, so a lookup for any other id misses.
        SharedPreferences user_pre = getSharedPreferences("group", 10010);
        String groupid = user_pre.getString("groupid", "");
        String titles = user_pre.getString("titles", "");
        String imgurl = user_pre.getString("imgurl", "");
        // A hit builds the group from the stored title and image URL. A miss starts the fetch and
        // returns null now; the fetch later refreshes RongIM's group cache.
        if(TextUtils.equals(groupid,s)){
            return new io.rong.imlib.model.Group(groupid,titles, Uri.parse(imgurl));
        }else{
            getGroupInfoByGroupId(s);
        }
        return null;
    }

    @Override
    public UserInfo getUserInfo(String s) {
        // Friends are cached in a local database keyed by chat id, and a cached row answers right
        // away.
        ChartUserDBUtil dbUtil = ChartUserDBUtil.getinstanse(this);
        ChartFrind frindCache = dbUtil.getFrindByChartId(s);
        if (frindCache != null) {
            return new UserInfo(s, frindCache.nickname, Uri.parse(frindCache.photo));
        } else {
            // false means the fetch only stores the friend and refreshes the cache, without
            // opening any screen.
            getUserInfoByChatId(s, false);
        }
        return null;
    }

    /**
     * The server request runs in doInBackground, off the main thread, and its result is applied in
     * onPostExecute on the main thread. Response code 1 means success; any exception becomes -1,
     * so nothing is applied.
     */
    private void getUserInfoByChatId(final String userId, final boolean isGoSomeWhere) {
        ServerAsync myAsycTask = new ServerAsync(MyApplication.this, null) {
            private ChartFrind frind;

            @Override
            protected Integer doInBackground(String... params) {
                GetUserInfoByChatId doGetUserInfo = new GetUserInfoByChatId();
                int code = -1;
                try {
                    CuncResponse resp = doGetUserInfo.request(userId);
                    // The result is kept in this task's own field, so overlapping fetches don't mix.
                    frind = doGetUserInfo.getMemberInfo(resp.RespBody);
                    code = resp.RespCode;
                } catch (Exception e) {
                    code = -1;
                }
                return code;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result == 1) {
                    if (frind != null) {
                        ChartUserDBUtil adatabase = ChartUserDBUtil.getinstanse(MyApplication.this);
                        // Saving to the database first lets the next getUserInfo call for this
                        // chat id answer from cache, while the RongIM refresh updates views
                        // already showing this user.
                        adatabase.insertOrUpdataUser(frind);
                        RongIM.getInstance().refreshUserInfoCache(new UserInfo(frind.chatid, frind.nickname, Uri.parse(frind.photo)));
                        if (isGoSomeWhere) {
                            // chat ids starting with "1" are ordinary users, others are doctors
                            if (frind.chatid.substring(0, 1).equals("1")) {
                                // The web page address is built from the target user id and chat
                                // id plus the current user id from getUserID, and is opened in
                                // MyWebActivity with the nickname as title.
                                String url = "http://api.example/User/UserDetail.aspx?targetuserid=" + frind.userid
                                        + "&targetchatid="
                                        + frind.chatid
                                        + "&userid="
                                        + getUserID();
                                Intent intent = new Intent(mContext, MyWebActivity.class);
                                intent.putExtra("title", frind.nickname);
                                intent.putExtra("url", url);
                                // FLAG_ACTIVITY_NEW_TASK is required because the activity is
                                // started from the application context rather than from an
                                // activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(mContext,
                                        DoctorDetailActivity.class);
                                intent.putExtra("doctor_id", frind.userid);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        }
                    }
                }
            }

        };
        myAsycTask.execute("");
    }

    /**
     * Follows the same pattern as the user fetch: the request runs in the background, and code 1
     * with a parsed group applies the result.
     */
    private void getGroupInfoByGroupId(final String groupId) {
        ServerAsync myAsycTask = new ServerAsync(MyApplication.this, null) {
            private Group group;

            @Override
            protected Integer doInBackground(String... params) {
                GetGroupInfoByGroupId doGetGroupInfo = new GetGroupInfoByGroupId();
                int code = -1;
                try {
                    CuncResponse resp = doGetGroupInfo.request(groupId);
                    // Also kept in this task's own field.
                    group = doGetGroupInfo.getMemberInfo(resp.RespBody);
                    code = resp.RespCode;
                } catch (Exception e) {
                    code = -1;
                }
                return code;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if (result == 1) {
                    if (group != null) {
                       RongIM.getInstance().refreshGroupInfoCache(new io.rong.imlib.model.Group(group.chatroomid,group.titles,Uri.parse(group.imgurl)));
                        // Overwrites the single stored group, so only the latest fetched group can
                        // be served from preferences.
                        SharedPreferences user_pre = MyApplication.this.getSharedPreferences("group", 10010);
                        SharedPreferences.Editor editor = user_pre.edit();
                        editor.putString("groupid",group.chatroomid);
                        editor.putString("titles",group.titles);
                        editor.putString("imgurl",group.imgurl);
                        editor.commit();
                    }
                }
            }

        };
        myAsycTask.execute("");
    }

    /**
     * Kept on the application instance so any code holding it can read the path back; it starts as
     * an empty string.
     */
    public void setCaseImgPath(String caseImgPath) {
        this.caseImgPath = caseImgPath;
    }

    public String getCaseImgPath() {
        return caseImgPath;
    }
}
