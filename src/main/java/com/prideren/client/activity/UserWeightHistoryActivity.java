/*
 * Lists the weight history of the user whose id arrives in the "userid" intent extra. initData
 * reads the extras and starts one background request, and the adapter is built only when the
 * response code is 1. Tapping a row opens the detail screen with that record plus the sex,
 * birthday and body height taken from this activity's intent. bindViews must run before initData,
 * which sets the title.
 */
package com.prideren.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.adapter.UserWeightHistoryAdapter;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.entity.WeightUserDetailEntity;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.RequestUserWeightHistory;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class UserWeightHistoryActivity extends BaseActivity {

    private ImageView mBack;
    private TextView mTitle;
    private ListView mList;

    private List<WeightUserDetailEntity> lists;
    private UserWeightHistoryAdapter adapter;
    /**
     * 999999999 marks "no user id"; it is also the getIntExtra default, so a missing extra skips
     * the request.
     */
    private int weightUserID = 999999999;
    private String mWeightUserName = "历史纪录";
    /**
     * sex defaults to "0"; birthday and bodyheight stay null if their extras are absent.
     */
    private String message, sex="0",birthday,bodyheight;

    @Override
    protected void initData() {
        weightUserID = getIntent().getIntExtra("userid", 999999999);
        // A missing "username" or "sex" extra keeps the default title or sex.
        mWeightUserName = getIntent().hasExtra("username") ? getIntent().getStringExtra("username") : mWeightUserName;
        sex = getIntent().hasExtra("sex") ? getIntent().getStringExtra("sex") : sex;
        birthday = getIntent().getStringExtra("birthday");
        bodyheight = getIntent().getStringExtra("bodyheight");
        mTitle.setText(mWeightUserName);
        lists = new ArrayList<>();
        if (weightUserID != 999999999) {
            // Passes 100 as count and 0 as startIndex, so one request fetches the list.
            requestList(weightUserID, 100, 0);
        }
    }

    private void requestList(final int weightUserID, final int count, final int startIndex) {
        ServerAsync async = new ServerAsync(this, "正在查询数据...") {

            RequestUserWeightHistory history = new RequestUserWeightHistory();

            @Override
            protected Integer doInBackground(String... strings) {

                Integer integer;
                try {
                    CuncResponse response = history.request(weightUserID, count, startIndex);
                    // lists is replaced in the background before the code is checked; if
                    // getUserList throws, lists keeps its empty value from initData.
                    lists = history.getUserList(response.RespBody);
                    message = response.errorMsg;
                    integer = response.RespCode;
                } catch (Exception e) {
                    // Any exception gives -1, so the list is not shown, and its text is toasted.
                    message = e.getMessage();
                    integer = -1;
                }
                return integer;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                // Only code 1 builds the adapter; otherwise the list view keeps any adapter it
                // already had.
                if (integer == 1) {
                    adapter = new UserWeightHistoryAdapter(UserWeightHistoryActivity.this,lists);
                    mList.setAdapter(adapter);
                }
                // The toast runs on every result, showing either the server's errorMsg or the
                // exception text.
                ToastUtil.toast(message);
            }
        };
        async.execute("");
    }

    @Override
    protected void bindListener() {
        mBack.setOnClickListener(this);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(UserWeightHistoryActivity.this,UserWeightHistoryDetailActivity.class);
                // lists.get(i) reads the list last stored by requestList.
                intent.putExtra("detail",lists.get(i));
                // These fields come from this activity's intent, not from the tapped record.
                intent.putExtra("sex",sex);
                intent.putExtra("birthday",birthday);
                intent.putExtra("bodyheight",bodyheight);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void bindViews() {
        mBack = (ImageView) findViewById(R.id.activity_user_weight_hirstory_back);
        mTitle = (TextView) findViewById(R.id.activity_user_weight_hirstory_title);
        mList = (ListView) findViewById(R.id.activity_user_weight_hirstory_listview);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_weight_history);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.activity_user_weight_hirstory_back:
                finish();
                break;
        }
    }

}
