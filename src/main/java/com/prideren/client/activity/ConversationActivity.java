/*
 * Hosts a chat conversation whose type and target id come from the launching intent's data Uri,
 * and lets the user switch notifications for that target between normal and do-not-disturb. The
 * choice is sent to the RongIM client and also saved in the "set_notify" preferences under the
 * target id, which is what the dialog reads to preselect its option. When the Uri carries no
 * title, the screen fetches the group by the target id in the background, refreshes RongIM's group
 * cache and shows the group's name.
 */
package com.prideren.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.entity.Group;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.GroupInfoByGroupId;
import com.prideren.client.network.ServerAsync;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class ConversationActivity extends FragmentActivity {
    /**
     * Stays null when the Uri text contains neither "private" nor "group".
     */
    private Conversation.ConversationType mConversationType;
    private String mTargetId;
    private String mTargetIds;
    TextView mTitle;
    Group group = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        Uri uri = getIntent().getData();
        // Matches anywhere in the Uri's full text, and "private" is tested first, so a Uri
        // containing both words opens a private conversation.
        if(uri.toString().contains("private")){
            mConversationType = Conversation.ConversationType.PRIVATE;
        }else if(uri.toString().contains("group")){
            mConversationType = Conversation.ConversationType.GROUP;
        }
        String title = uri.getQueryParameter("title").toString();
        mTargetId = uri.getQueryParameter("targetId").toString();


        mTitle = (TextView)findViewById(R.id.title);

        ImageView back = (ImageView)findViewById(R.id.goback);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView setting_notify = (ImageView)findViewById(R.id.setting_notify);
        setting_notify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences set_notify=getSharedPreferences("set_notify",MODE_PRIVATE);
                // A missing key reads as false, so a target that was never set preselects the
                // first option, 提示.
                boolean not_Notify = set_notify.getBoolean(mTargetId, false);

                new AlertDialog.Builder(ConversationActivity.this).setTitle("是否设置免打扰")
                        .setSingleChoiceItems(new String[]{"提示","免打扰"},
                                (!not_Notify)?0:1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Option 0 removes the key instead of storing false; the default
                                // read then gives the same result.
                                if (which==0){
                                    // The RongIM callbacks do nothing with either outcome, and the
                                    // preference below is written without waiting for them.
                                    setNotifyState(Conversation.ConversationNotificationStatus.NOTIFY,mTargetId,mConversationType);
                                    SharedPreferences notifyPrefs =getSharedPreferences("set_notify",MODE_PRIVATE);
                                    SharedPreferences.Editor editor = notifyPrefs.edit();
                                    editor.remove(mTargetId);
                                    // commit writes synchronously, so the next dialog opened reads
                                    // the new value.
                                    editor.commit();
                                }else {
                                    setNotifyState(Conversation.ConversationNotificationStatus.DO_NOT_DISTURB,mTargetId,mConversationType);
                                    SharedPreferences notifyPrefs =getSharedPreferences("set_notify",MODE_PRIVATE);
                                    SharedPreferences.Editor editor = notifyPrefs.edit();
                                    editor.putBoolean(mTargetId, true);
                                    editor.commit();
                                }
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        // An empty title means the group name must be loaded; a given title is shown without any
        // network call.
        if(!TextUtils.isEmpty(title)){
            mTitle.setText(title);
        }else{
            getGroupInfoByGroupId(mTargetId);
        }


    }
    private void setNotifyState(Conversation.ConversationNotificationStatus notifyState, String targetId,Conversation.ConversationType conversationType){
        RongIM.getInstance().getRongIMClient().setConversationNotificationStatus(conversationType, targetId, notifyState, new RongIMClient.ResultCallback<Conversation.ConversationNotificationStatus>() {
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
            }

            @Override
            public void onSuccess(Conversation.ConversationNotificationStatus conversationNotificationStatus) {

            }
        });
    }


    private void getGroupInfoByGroupId(final String groupId){
        ServerAsync server = new ServerAsync(this,null){
            @Override
            protected Integer doInBackground(String... params) {

                GroupInfoByGroupId groupInfoByGroupId = new GroupInfoByGroupId();
                try {
                    CuncResponse resp = groupInfoByGroupId.request(groupId);
                    // group is a field written here in the background and read in onPostExecute.
                    group = groupInfoByGroupId.getMemberInfo(resp.RespBody);
                    return resp.RespCode;
                }catch (Exception e){
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // On any code other than 1, or when parsing gave no group, the title stays as the
                // layout left it and the cache is not touched.
                if(result == 1&&group!=null) {
                    // Builds RongIM's own Group from the app's entity: chatroomid becomes the id,
                    // titles the name and imgurl the portrait Uri, so conversation views can show
                    // them.
                    RongIM.getInstance().refreshGroupInfoCache(new io.rong.imlib.model.Group(group.chatroomid,group.titles,Uri.parse(group.imgurl)));
                    mTitle.setText(group.titles);
                }
            }
        };

        server.execute("");

    }

}
