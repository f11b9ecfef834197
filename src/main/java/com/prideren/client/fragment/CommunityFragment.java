/*
 * Shows a community tab in one of two modes, chosen by the type field: a pull-to-refresh list of
 * company activities fetched from the server, or a web page in a WebView that can call back into
 * the app. onClick sets type and reruns initData, which sets up the views for that mode and starts
 * loading. For the list, getActivityCompanyList fetches entries in the background into
 * activityCompanyList, and fillData then rebuilds the adapter and wires row taps to MyWebActivity.
 * The page reaches login, other pages and chats through WebAppInterface, and returning from the
 * publish or apply screens reloads the data.
 */
package com.prideren.client.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prideren.client.R;
import com.prideren.client.activity.LoginActivity;
import com.prideren.client.activity.MyWebActivity;
import com.prideren.client.activity.PublishActivity;
import com.prideren.client.activity.PublishPersonalActivity;
import com.prideren.client.adapter.CommunityListAdapter;
import com.prideren.client.application.MyApplication;
import com.prideren.client.base.BaseFragment;
import com.prideren.client.entity.Community;
import com.prideren.client.network.CommunityList;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.ServerAsync;
import com.prideren.client.utils.SignUtil;
import com.prideren.client.utils.ToastUtil;
import com.prideren.client.views.pulltorefresh.XListView;

import io.rong.imkit.RongIM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommunityFragment extends BaseFragment {

    private View mCommunity;
    private XListView mListView;
    private CommunityListAdapter mAdapter;
    private boolean mHasLoadedOnce = false;
    private LinearLayout btn_person,btn_company;
    private WebView my_activity_view;
    private TextView text_person,text_company,publish,apply;
    private View bottom_person,bottom_company;
    private LayoutInflater inflater;
    /**
     * Selects the mode: 1 shows the activity list, and any other value shows the WebView page.
     * onClick only ever sets 1 or 2.
     */
    private int type=1;
    /**
     * Replaced as a whole whenever a response body is parsed, and cleared on pull-to-refresh. List
     * rows map to it by position.
     */
    List<Community> activityCompanyList = new ArrayList<Community>();
    /**
     * Paging window passed to the request. index stays 0 in this class, and count grows by 5 on
     * each load-more, for example 5, then 10, then 15.
     */
    private int index = 0;
    private int count =5;
    /**
     * Text toasted when a request fails. It is overwritten with the server's errorMsg as soon as a
     * response arrives, so the preset or previous text shows only if the request throws first.
     */
    String commessage = "获取数据失败";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the views, attaches the listeners, then loads data for the current type.
        // bindListener and initData rely on the views that bindViews looks up, so this order is
        // required.
        mCommunity = LayoutInflater.from(mActivity).inflate(R.layout.fragment_community, null);
        bindViews(mCommunity);
        bindListener();
        initData();
        return mCommunity;
    }

    private void bindViews(View v) {
        mListView = (XListView) v.findViewById(R.id.activty_list_compony);
        btn_person = (LinearLayout)v.findViewById(R.id.btn_person);
        btn_company = (LinearLayout)v.findViewById(R.id.btn_company);
        my_activity_view = (WebView) v.findViewById(R.id.my_activity_view);
        text_person = (TextView) v.findViewById(R.id.text_person);
        text_company = (TextView) v.findViewById(R.id.text_company);
        publish = (TextView) v.findViewById(R.id.publish);
        apply = (TextView) v.findViewById(R.id.apply);
        bottom_person = v.findViewById(R.id.bottom_person);
        bottom_company = v.findViewById(R.id.bottom_company);
        inflater = LayoutInflater.from(mActivity);
        // Enables both pull-to-refresh and pull-to-load, with automatic loading switched off.
        mListView.setPullRefreshEnable(true);
        mListView.setAutoLoadEnable(false);
        mListView.setPullLoadEnable(true);
    }

    private void bindListener() {
        // The fragment itself handles clicks on both tab buttons and on the publish and apply
        // links; see onClick.
        btn_person.setOnClickListener(this);
        btn_company.setOnClickListener(this);
        publish.setOnClickListener(this);
        apply.setOnClickListener(this);
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Resets the window to the first five entries before fetching again.
                activityCompanyList.clear();
                index = 0;
                count = 5;
                getActivityCompanyList(MyApplication.getContext().getUserID(), index, count);
            }

            @Override
            public void onLoadMore() {
                // Grows count before the call, so the request starts again from index 0 and asks
                // for five more rows than last time. The first load-more sends count 10.
                getActivityCompanyList(MyApplication.getContext().getUserID(), index, count = count + 5);
            }
        });

    }

    private void initData() {
        // Type 1 shows the company list and starts its first fetch of five entries; any other type
        // switches to the WebView.
        if (type == 1) {
            my_activity_view.setVisibility(View.GONE);
            // Marks the company tab as active: its text takes mainColor and its bottom view
            // becomes visible.
            text_person.setTextColor(getResources().getColor(R.color.title_color));
            text_company.setTextColor(getResources().getColor(R.color.mainColor));
            bottom_person.setVisibility(View.GONE);
            bottom_company.setVisibility(View.VISIBLE);
            getActivityCompanyList(MyApplication.getContext().getUserID(), 0, 5);
        } else {

            // The list is hidden here and shown again only by fillData after a successful list
            // fetch.
            mListView.setVisibility(View.GONE);
            my_activity_view.setVisibility(View.VISIBLE);
            bottom_person.setVisibility(View.VISIBLE);
            bottom_company.setVisibility(View.GONE);
            WebSettings settings = my_activity_view.getSettings();
            settings.setDefaultTextEncodingName("UTF-8");
            // JavaScript must be enabled for the page to call the bridge registered just below.
            settings.setJavaScriptEnabled(true);
            // Each run of this branch creates a new bridge and registers it under the name
            // prideren, so page script can call its methods.
            webAppInterface = new WebAppInterface(getActivity());
            my_activity_view.addJavascriptInterface(webAppInterface, "prideren");
            // The page URL carries the user id, followed by the text returned from
            // SignUtil.getSin().
            final String pageUrl = "https://api.interface.html.fitness-app.example/Dynamic/DynamicList.aspx?userid=" + MyApplication.getContext().getUserID() + SignUtil.getSin();
            my_activity_view.loadUrl(pageUrl);
            my_activity_view.setWebViewClient(new WebViewClient()
            {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Links that pass isPageUrl stay in this WebView. Any other link goes to
                    // another app through ACTION_VIEW, and if no app can open it the exception is
                    // swallowed.
                    if (isPageUrl(url, pageUrl)) {
                        view.loadUrl(url);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {

                        }
                    }
                    // Returning true tells the WebView not to load the URL itself, since both
                    // branches have already handled it.
                    return true;
                }
                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {
                    view.loadUrl("file:///android_asset/time_out.html");

                }
            });
        }
    }

    /**
     * Decides which links stay inside the WebView: asset pages, or http and https URLs whose host
     * equals the page's host, ignoring case. For example, an https link to the same host with
     * another path returns true, while a mailto link, which has no host, returns false.
     */
    private boolean isPageUrl(String url, String pageUrl) {
        if (url == null) {
            return false;
        }
        if (url.startsWith("file:///android_asset/")) {
            return true;
        }
        Uri target = Uri.parse(url);
        Uri page = Uri.parse(pageUrl);
        return target.getHost() != null
                && target.getHost().equalsIgnoreCase(page.getHost())
                && ("http".equalsIgnoreCase(target.getScheme()) || "https".equalsIgnoreCase(target.getScheme()));
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        @JavascriptInterface
        public void login() {//跳转到登录界面
            Intent intent = new Intent(mActivity, LoginActivity.class);
            // Uses request code 10086, which onActivityResult does not handle, so returning from
            // login does not reload the page.
            startActivityForResult(intent, 10086);
        }
        @JavascriptInterface
        public void OpenHtml(String  urlString,String tittle){//跳转到某个界面
            // Opens the given URL in MyWebActivity with the given title, also under request code
            // 10086.
            Intent intent = new Intent(mActivity, MyWebActivity.class);
            intent.putExtra("title", tittle);
            intent.putExtra("url",urlString);
            startActivityForResult(intent, 10086);
        }
        @JavascriptInterface
        public void chat(String chatid, String loginid) {//跳转到单聊界面
            // The private chat starts only when the RongIM instance exists; any exception from
            // starting it is ignored.
            if (RongIM.getInstance() != null) {
                try {
                    RongIM.getInstance().startPrivateChat(mActivity, chatid, loginid);
                } catch (Exception e) {

                }
            }
        }
        @JavascriptInterface
        public void startGroupChat(String chatid, String loginid){//跳转到群聊界面
            // Same guard as chat, but opens a group conversation for the given id.
            if (RongIM.getInstance() != null) {
                try {
                    RongIM.getInstance().startGroupChat(mActivity, chatid, loginid);
                } catch (Exception e) {

                }
            }
        }


    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only 10020, the code used by the publish and apply screens, reloads data through
        // initData.
        switch (requestCode) {
            case 10020:
                initData();
                break;
        }

    }

    private WebAppInterface webAppInterface;
    @Override
    protected void lazyLoad() {

    }

    /**
     * Fetches one window of activity entries off the UI thread. On response code 1 it shows them
     * through fillData. On any other code, or -1 after an exception, it stops the list's refresh
     * and load indicators and toasts commessage.
     */
    private void getActivityCompanyList(final int userId, final int index, final int count) {
        ServerAsync async = new ServerAsync(getActivity(), "正在获取数据……") {
            @Override
            protected Integer doInBackground(String... params) {
                int result = -1;
                CommunityList perActivityList = new CommunityList();
                CuncResponse resp;
                try {
                    // errorMsg is stored even on success, and the parsed body replaces the whole
                    // list rather than adding to it.
                    resp = perActivityList.request(userId, index, count);
                    commessage = resp.errorMsg;
                    activityCompanyList = perActivityList.getMemberInfo(resp.RespBody);
                    result = resp.RespCode;
                } catch (Exception ex) {
                    result = -1;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                // Only RespCode 1 counts as success.
                if (result == 1) {
                    fillData(null);
                } else {
                    mListView.stopRefresh();
                    mListView.stopLoadMore();
                    ToastUtil.toast(commessage);
                }

            }
        };
        // The single empty-string argument is not read by doInBackground.
        async.execute(new String[]{""});
    }

    @Override
    public void onClick(View view) {
        // Each tab click sets type and which of publish or apply is visible, then rebuilds the
        // view through initData. publish and apply open their screens under 10020, so a result
        // reloads the data.
        switch (view.getId()) {
            case R.id.btn_person:
                type = 2;
                apply.setVisibility(View.GONE);
                publish.setVisibility(View.VISIBLE);
                initData();
                break;
            case R.id.btn_company:
                type = 1;
                apply.setVisibility(View.VISIBLE);
                publish.setVisibility(View.GONE);
                initData();
                break;
            case R.id.publish:
                Intent publish = new Intent(getActivity(), PublishActivity.class);
                startActivityForResult(publish, 10020);
                break;
            case R.id.apply:
                Intent apply = new Intent(getActivity(), PublishPersonalActivity.class);
                startActivityForResult(apply, 10020);
                break;
        }

    }


    public String getTime() {
        // Used as the list's last-refresh label, formatted in the device's default locale and time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        return format.format(new Date());
    }


    /**
     * In type 1 this shows the list, rebuilds its adapter from the whole current list, ends both
     * loading indicators and stamps the refresh time. Otherwise it only hides the WebView.
     */
    private void fillData(List<Activity> addresses) {
        if (type == 1) {
            mListView.setVisibility(View.VISIBLE);
            my_activity_view.setVisibility(View.GONE);
            mAdapter = new CommunityListAdapter(activityCompanyList,getActivity());
            mListView.setAdapter(mAdapter);
            // Scrolls to five rows before the end, where the latest batch of five begins. With 10
            // entries after a load-more, it selects row 5.
            mListView.setSelection(activityCompanyList.size() >= 0 ? activityCompanyList.size() - 5 : 0);
            mListView.stopRefresh();
            mListView.stopLoadMore();
            mListView.setRefreshTime(getTime());
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position 0 is the list header, so items start at 1
                    if (position > 0) {
                        // Passes the title, link and activity id of the tapped entry to
                        // MyWebActivity.
                        Intent intent = new Intent(getActivity(), MyWebActivity.class);
                        intent.putExtra("title", activityCompanyList.get(position-1).titles);
                        intent.putExtra("url", "" + activityCompanyList.get(position-1).linkurl);
                        intent.putExtra("activityId", activityCompanyList.get(position-1).activitycompanyid);
                        startActivity(intent);
                    } else {
                        // A tap on position 0 opens the first entry of the list.
                        Intent intent = new Intent(getActivity(), MyWebActivity.class);
                        intent.putExtra("title", activityCompanyList.get(position).titles);
                        intent.putExtra("url", "" + activityCompanyList.get(position).linkurl);
                        intent.putExtra("activityId", activityCompanyList.get(position).activitycompanyid);
                        startActivity(intent);
                    }
                }
            });
        } else {
            my_activity_view.setVisibility(View.GONE);
        }
    }
}
