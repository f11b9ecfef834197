/*
 * Shows the signed-in user's track history. initData starts one ServerAsync request for up to 200
 * entries from index 0. The background step replaces histories with the parsed list, and on code 1
 * the UI step binds a TrackHistoryAdapter to the ListView. Tapping a row opens
 * TrackHistoryLineActivity with that entry as the "line" extra. On any other code the list stays
 * empty and nothing is shown.
 */
package com.prideren.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.prideren.client.R;
import com.prideren.client.adapter.TrackHistoryAdapter;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseActivity;
import com.prideren.client.entity.TrackHistory;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.RequestTrackHistory;
import com.prideren.client.network.ServerAsync;

import java.util.ArrayList;
import java.util.List;

public class TrackHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private ImageView mBack;
    private ListView mListView;
    private List<TrackHistory> histories;
    private TrackHistoryAdapter adapter;

    @Override
    protected void initData() {
        // Starts empty so the field is non-null before the request returns.
        histories = new ArrayList<TrackHistory>();
        // Asks for a single page of 200 entries starting at index 0; no further pages are
        // requested here.
        requestTrackHistory(MyApplication.getContext().getUserID(), 200, 0);
    }

    private void requestTrackHistory(final int userID, final int count, final int startIndex) {

        ServerAsync async = new ServerAsync(this, "正在查询历史记录...") {

            RequestTrackHistory history = new RequestTrackHistory();

            @Override
            protected Integer doInBackground(String... strings) {
                try {
                    CuncResponse response = history.request(userID, count, startIndex);
                    // Assigned before the response code is checked, so on a non-success code the
                    // parsed list still replaces the empty one but is never bound.
                    histories = history.getUserList(response.RespBody);
                    message = response.errorMsg;
                    return response.RespCode;
                } catch (Exception e) {
                    // Any exception, from the request or from parsing, maps to -1, which skips
                    // binding the adapter.
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                if (integer == 1) {
                    adapter = new TrackHistoryAdapter(TrackHistoryActivity.this, histories);
                    mListView.setAdapter(adapter);
                }
            }
        };
        async.execute("");
    }

    @Override
    protected void bindListener() {
        mBack.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void bindViews() {
        mBack = (ImageView) findViewById(R.id.activity_trackhistory_back);
        mListView = (ListView) findViewById(R.id.activity_trackhistory_lv);
    }

    @Override
    protected void initContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_track_history);
    }

    private String message = "";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_trackhistory_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent(this, TrackHistoryLineActivity.class);
        // The position indexes the same list given to the adapter, so the tapped row and the entry
        // match. Passing a custom type to putExtra requires TrackHistory to be Parcelable or
        // Serializable.
        intent.putExtra("line", histories.get(position));
        startActivity(intent);

    }
}
