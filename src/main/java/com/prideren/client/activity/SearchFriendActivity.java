/*
 * Searches for users by the text typed into the search box and lists the results. Pressing the
 * keyboard's search action sends the text to the server through a ServerAsync task, which replaces
 * friendList with the parsed results. On code 1 a new FindFriendsAdapter over that list is set on
 * the ListView; otherwise the message is toasted. Tapping a result opens MyWebActivity on a
 * user-detail page built from that friend's ids and the current user's id.
 */
package com.prideren.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prideren.client.R;
import com.prideren.client.adapter.FindFriendsAdapter;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.entity.Friend;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.SearchFriendsList;
import com.prideren.client.network.ServerAsync;

import java.util.ArrayList;
import java.util.List;

public class SearchFriendActivity extends BaseActivity{
    private EditText serch_edi;
    private ListView friend_list;
    private ImageView goback;

    @Override
    protected void initData() {

    }
    /**
     * Replaced wholesale by each search; item clicks index into it, so it has to be the same list
     * the current adapter shows.
     */
    List<Friend> friendList = new ArrayList<>();
    @Override
    protected void bindListener() {
        goback.setOnClickListener(this);
        serch_edi.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action triggers a query. Returning true consumes it, while
                // false lets other actions keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch(serch_edi.getText().toString());
                    return true;
                }
                return false;
            }
        });
        friend_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The page address carries the tapped friend's user id and chat id, plus the
                // signed-in user's id, as query parameters; the nickname becomes the web screen's
                // title.
                String url = "http://api.interface.html.example/User/UserDetail.aspx?targetuserid="+friendList.get(position).frienduserid+"&targetchatid="+
                        friendList.get(position).chatid+"&userid="+MyApplication.getContext().getUserID();
                Intent intent = new Intent(SearchFriendActivity.this,MyWebActivity.class);
                intent.putExtra("title",friendList.get(position).nickname);
                intent.putExtra("url",url);
                startActivity(intent);

            }
        });
    }

    @Override
    protected void bindViews() {
        goback = (ImageView) findViewById(R.id.goback);
        serch_edi = (EditText) findViewById(R.id.serch_edi);
        friend_list = (ListView) findViewById(R.id.friend_list);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_friend);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.goback:
                finish();
                break;
        }
    }
    /**
     * Holds the last response or exception text for the failure toast; it is empty until a search
     * runs.
     */
    private String message = "";
    private void doSearch(final String phone) {
        ServerAsync server = new ServerAsync(this,"正在获取数据……") {
            @Override
            protected Integer doInBackground(String... params) {
                SearchFriendsList searchFriendsList = new SearchFriendsList();
                Integer responseCode = -1;
                try {
                    // The text is sent as typed, with no emptiness or format check before the
                    // request.
                    CuncResponse response = searchFriendsList.request(phone);
                    message = response.errorMsg;
                    friendList = searchFriendsList.getFriendsList(response.RespBody);
                    responseCode = response.RespCode;
                } catch (Exception e) {
                    message = e.getMessage();
                    responseCode = -1;
                }
                return responseCode;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                if(result==1){
                    // A fresh adapter is built for each successful search instead of refreshing
                    // the old one.
                    FindFriendsAdapter friendsAdapter = new FindFriendsAdapter(friendList,SearchFriendActivity.this);
                    friend_list.setAdapter(friendsAdapter);
                }else{
                    Toast.makeText(SearchFriendActivity.this,message,Toast.LENGTH_LONG).show();
                }
            }
        };
        server.execute("");
    }
}
