/*
 * Drives the app's social screens end to end under Robolectric against the shared stub server.
 * Each test creates accounts, seeds or publishes rows into the stub's store, signs in, clicks
 * through real activities, then checks both the views and what landed in the store. Helpers unwrap
 * list adapters so indexes count data rows only, fake pull gestures and gallery picks, and call
 * the page bridge by reflection. Started activities are not launched automatically: a test takes
 * the recorded intent, builds the target from it, and hands results back with receiveResult so the
 * caller's result handling runs.
 */
package com.prideren.client.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.prideren.client.AppTestSupport;
import com.prideren.client.R;
import com.prideren.client.activity.ConversationActivity;
import com.prideren.client.activity.DoctorDetailActivity;
import com.prideren.client.activity.FriendListActivity;
import com.prideren.client.activity.LoginActivity;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.activity.MessageListActivity;
import com.prideren.client.activity.MyWebActivity;
import com.prideren.client.activity.PublishActivity;
import com.prideren.client.activity.PublishPersonalActivity;
import com.prideren.client.activity.SearchFriendActivity;
import com.prideren.client.application.MyApplication;
import com.prideren.client.entity.Community;
import com.prideren.client.entity.CreatActivity;
import com.prideren.client.entity.Friend;
import com.prideren.client.entity.Message;
import com.prideren.client.network.Publish;
import com.prideren.client.utils.MD5Util;
import com.prideren.client.views.pulltorefresh.XListView;
import com.prideren.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

/** Issue 5: the community tab, publishing, chat, friends, messages and doctors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialTest extends AppTestSupport {

    /** A company activity as the apply screen would send it, through the app's own Publish. */
    private JSONObject publishActivity(String title, String end, int flag, String group) throws Exception {
        // Fills the entity a submission carries; contents, address, password and company name are
        // blanked together by one chained assignment.
        CreatActivity a = new CreatActivity();
        a.userid = "" + MyApplication.getContext().getUserID();
        a.titles = title;
        a.subTitles = title + "简介";
        a.contents = a.address = a.activityPwd = a.companyName = "";
        a.startTime = "2000-01-01 08:00";
        a.endTime = end;
        a.activityTemplateID = "1";
        a.flag = flag;
        a.groupNameList = group;
        // An empty picture list means no upload step. The row is then found by title, so titles
        // must be unique in the store or findOne may return another row.
        a.pathList = new ArrayList<>();
        // RespCode 1 is the success answer, so a rejected publish fails here rather than later at
        // a list count.
        assertEquals(1, new Publish().request(a).RespCode);
        return stub.store.findOne("communities", "titles", title);
    }

    /**
     * Lists with pull headers or load-more footers wrap their adapter in HeaderViewListAdapter.
     * Unwrapping it makes position 0 the first data row, so counts and titles ignore header and
     * footer.
     */
    private static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static int count(ListView list) {
        // Returns -1 while no adapter is set, so waitFor conditions can poll before the first load
        // without a null pointer and never take "not loaded" for an empty list.
        return list.getAdapter() == null ? -1 : rows(list).getCount();
    }

    private static String titleAt(ListView list, int i) {
        return ((Community) rows(list).getItem(i)).titles;
    }

    private static void pull(View list, float distance) {
        // Sends down, two moves and up, 50 ms apart at x 100. With distance 500 the y values are
        // 20, 270, 520, 520, so the last move reaches the full distance before release.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {20, 20 + distance / 2, 20 + distance, 20 + distance};
        for (int i = 0; i < actions.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 100, ys[i], 0));
        }
    }

    private static Object bridge(WebView web) {
        // The page's interface object is looked up under the name it was added with, prideren.
        return shadowOf(web).getJavascriptInterface("prideren");
    }

    private static void js(Object bridge, String method, String... args) throws Exception {
        // Every bridge method takes only strings, so the argument count alone picks the method:
        // js(bridge, "login") finds login(), and two strings find a two-string method.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method call = bridge.getClass().getMethod(method, types);
        // setAccessible lets the method run even when the bridge's class is not public; exceptions
        // thrown inside arrive wrapped in InvocationTargetException.
        call.setAccessible(true);
        call.invoke(bridge, (Object[]) args);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Answers a gallery pick with a real picture file. */
    private static void pickPicture(Activity activity, Intent pick) throws Exception {
        // The uptime in the name keeps two picks in one test from writing the same file.
        File file = new File(activity.getCacheDir(), "pick" + SystemClock.uptimeMillis() + ".jpg");
        // A 60 by 40 solid bitmap written as JPEG gives the screen a real, decodable image to
        // preview and upload.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff33aa66);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Checks that the screen asked with ACTION_PICK before answering; the reply carries the
        // file's URI as data, as a gallery result does.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static MainActivity communityTab(MainActivity main) throws Exception {
        // settle runs the tab switch's posted work, so the community views exist before callers
        // look them up.
        main.findViewById(R.id.tab_community).performClick();
        settle();
        return main;
    }

    // ---- job 1: company activities ----

    @Test
    public void companyActivitiesRefreshLoadMoreAndOpen() throws Exception {
        // Seven activities are published before the tab opens, so the first load has more rows
        // than fit on one page.
        account("13900000001", "pass01");
        MainActivity main = signIn("13900000001", "pass01");
        for (int i = 1; i <= 7; i++) {
            publishActivity("活动" + i, "2999-01-01 08:00", 0, "");
        }
        communityTab(main);
        final XListView list = main.findViewById(R.id.activty_list_compony);
        // The first page holds five rows, and the seventh published activity is at index 0.
        waitFor(() -> count(list) == 5);
        assertEquals("活动7", titleAt(list, 0));

        // the footer loads more: the whole list again, five longer
        HeaderViewListAdapter all = (HeaderViewListAdapter) list.getAdapter();
        ((ViewGroup) all.getView(all.getCount() - 1, null, list)).getChildAt(0).performClick();
        // Load-more replaces the list with all seven rows rather than appending only the two
        // missing ones, so the oldest ends at index 6.
        waitFor(() -> count(list) == 7);
        assertEquals("活动1", titleAt(list, 6));

        // back at the top, a short drag does nothing; a drag past the threshold reloads the first page
        JSONObject newest = publishActivity("活动8", "2999-01-01 08:00", 0, "");
        // A drag only counts as a pull when the list is at its top, so the selection is reset
        // first.
        list.setSelection(0);
        settle();
        // A 40 pixel drag stays under the refresh threshold; the count staying 7 shows no reload
        // ran.
        pull(list, 40);
        settle();
        assertEquals(7, count(list));
        pull(list, 500);
        // A 500 pixel drag reloads the first page only: the count falls back to 5 and the eighth
        // activity, published after the last load, is on top.
        waitFor(() -> count(list) == 5 && "活动8".equals(titleAt(list, 0)));
        screenshot(main, "social_community_list");

        // a row (position 1, after the header) opens its page with the signed query
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(MyWebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("活动8", open.getStringExtra("title"));
        // Building the web screen from the recorded intent runs its own URL assembly, so the
        // loaded URL shows what it adds to the row's link.
        MyWebActivity web = Robolectric.buildActivity(MyWebActivity.class, open).setup().get();
        String loaded = shadowOf((WebView) web.findViewById(R.id.myweb_view)).getLastLoadedUrl();
        int uid = MyApplication.getContext().getUserID();
        int id = newest.getIntValue("activitycompanyid");
        assertTrue(loaded, loaded.startsWith(newest.getString("linkurl") + "&userid=" + uid + "&timestamp="));
        Uri uri = Uri.parse(loaded);
        // The sign is MD5 over timestamp, the fixed salt string, user id and activity id joined in
        // that order; recomputing it from the parsed timestamp checks order and values at once.
        assertEquals(MD5Util.encode(uri.getQueryParameter("timestamp") + "SIGN_SALT_PLACEHOLDER" + uid + id),
                uri.getQueryParameter("sign"));

        // a failed reload or load-more ends its indicator, so either can be tried again
        stub.on("Activity/ActivityCompanyList.aspx", r -> StubServer.reply(0, "服务器忙"));
        // Header and footer come from the wrapping adapter, position 0 and the last position,
        // because the unwrapped rows hide them.
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        final TextView header = (TextView) rows.getView(0, null, list);
        final TextView footer = (TextView) ((ViewGroup) rows.getView(rows.getCount() - 1, null, list)).getChildAt(0);
        pull(list, 500);
        // The stub now answers code 0 with a message; the header text returning to its idle prefix
        // shows the refresh state ended despite the failure.
        waitFor(() -> header.getText().toString().startsWith("下拉刷新"));
        footer.performClick();
        // The footer label likewise returns to its idle text, and the toast shows the stub's
        // message.
        waitFor(() -> "点击加载更多".equals(footer.getText().toString()));
        assertEquals("服务器忙", lastToast());
    }

    // ---- job 2: personal dynamics page and its bridge ----

    @Test
    public void personalDynamicsPageAndBridge() throws Exception {
        account("13900000002", "pass02");
        MainActivity main = communityTab(signIn("13900000002", "pass02"));
        // The person button swaps the community list for the personal web page and shows the
        // publish button.
        main.findViewById(R.id.btn_person).performClick();
        WebView page = main.findViewById(R.id.my_activity_view);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.publish).getVisibility());
        String url = shadowOf(page).getLastLoadedUrl();
        // The prefix fixes host, path, user id and appType; the rest of the query is not checked.
        assertTrue(url, url.startsWith("https://api.interface.html.fitness-app.example/Dynamic/DynamicList.aspx?userid="
                + MyApplication.getContext().getUserID() + "&appType=1&version="));

        Object bridge = bridge(page);
        // Each bridge call is checked by the activity it starts: login opens the sign-in screen,
        // OpenHtml opens the web screen titled with its second argument.
        js(bridge, "login");
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        js(bridge, "OpenHtml", "http://api.interface.html.fitclub.example/News/NewList.aspx", "资讯");
        Intent html = shadowOf(main).getNextStartedActivity();
        assertEquals(MyWebActivity.class.getName(), html.getComponent().getClassName());
        assertEquals("资讯", html.getStringExtra("title"));
        // a page opened without a title shows the header with "more", which has no menu to show
        MyWebActivity untitled = Robolectric.buildActivity(MyWebActivity.class, html.putExtra("title", (String) null)).setup().get();
        // The click only has to run without throwing.
        untitled.findViewById(R.id.goods_more).performClick();
        // chat and startGroupChat: see chatTitlesAndDoNotDisturb
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", url);
        // Error -2 on the main page swaps in the bundled time-out page.
        assertEquals("file:///android_asset/time_out.html", shadowOf(page).getLastLoadedUrl());
    }

    // ---- job 3: publish a company activity and a personal post ----

    @Test
    public void publishCompanyActivityAndPersonalPost() throws Exception {
        account("13900000003", "pass03");
        MainActivity main = communityTab(signIn("13900000003", "pass03"));
        // The apply screen is started for result; applyIntent is kept so the tab can later be
        // answered with it.
        main.findViewById(R.id.apply).performClick();
        Intent applyIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        PublishPersonalActivity apply = Robolectric.buildActivity(PublishPersonalActivity.class, applyIntent).setup().get();
        type(apply, R.id.publish_titles, "城市夜跑");
        type(apply, R.id.publish_company, "普瑞公司");
        type(apply, R.id.publish_start, "2000-05-01 19:00");
        type(apply, R.id.publish_end, "2999-05-01 21:00");
        apply.findViewById(R.id.publish_submit).performClick();
        // Title, company and times alone are rejected before any request, with the template toast.
        assertEquals("请选择活动模板", lastToast());

        // the template page answers through either bridge call
        String[][] picks = {{"selectactivetemp", "6", "健步走"}, {"template", "7", "亲子跑"}};
        // Each pass opens the template page, calls one bridge method with an id and a name, and
        // forwards that page's result to the apply screen; the second pass, id 7, is the choice
        // submitted.
        for (String[] choice : picks) {
            apply.findViewById(R.id.publish_template).performClick();
            Intent pick = shadowOf(apply).getNextStartedActivityForResult().intent;
            MyWebActivity web = Robolectric.buildActivity(MyWebActivity.class, pick).setup().get();
            js(bridge((WebView) web.findViewById(R.id.myweb_view)), choice[0], choice[1], choice[2]);
            // The bridge call finishes the template page by itself.
            assertTrue(web.isFinishing());
            shadowOf(apply).receiveResult(pick, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
            assertEquals(choice[2], text(apply, R.id.publish_template));
        }
        apply.findViewById(R.id.publish_add_pic).performClick();
        pickPicture(apply, shadowOf(apply).getNextStartedActivityForResult().intent);
        // One picked picture leaves two children in the picture row.
        assertEquals(2, ((LinearLayout) apply.findViewById(R.id.publish_pics)).getChildCount());
        // The flag click and the group name typed next lead to a chat group row with that title,
        // checked below.
        apply.findViewById(R.id.publish_flag).performClick();
        type(apply, R.id.publish_groups, "夜跑群");
        screenshot(apply, "social_publish_activity");
        apply.findViewById(R.id.publish_submit).performClick();
        // Upload and publish run in the background; the screen finishes with RESULT_OK only after
        // success.
        waitFor(apply::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());

        JSONObject row = stub.store.findOne("communities", "titles", "城市夜跑");
        assertEquals("7", row.getString("activitytemplateid"));
        assertEquals("普瑞公司", row.getString("companyname"));
        // The stored image is a stub file URL, showing the upload ran before the publish request.
        assertTrue(row.getString("imgurl").startsWith("http://files.stub.example/files/"));
        // The group row is joined to the activity by its chatroomid.
        assertEquals("夜跑群", stub.store.findOne("groups", "chatroomid", row.getString("chatroomid")).getString("titles"));

        // back on the tab, the list shows the new activity
        shadowOf(main).receiveResult(applyIntent, Activity.RESULT_OK, null);
        final XListView list = main.findViewById(R.id.activty_list_compony);
        waitFor(() -> count(list) == 1);
        assertEquals("城市夜跑", titleAt(list, 0));

        // a personal post
        main.findViewById(R.id.btn_person).performClick();
        main.findViewById(R.id.publish).performClick();
        Intent postIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        PublishActivity post = Robolectric.buildActivity(PublishActivity.class, postIntent).setup().get();
        // An empty post is rejected with the content toast before any request.
        post.findViewById(R.id.publish_submit).performClick();
        assertEquals("请输入动态内容", lastToast());
        type(post, R.id.publish_content, "今天跑了十公里");
        type(post, R.id.publish_tags, "跑步");
        post.findViewById(R.id.publish_add_pic).performClick();
        pickPicture(post, shadowOf(post).getNextStartedActivityForResult().intent);
        screenshot(post, "social_publish_post");
        post.findViewById(R.id.publish_submit).performClick();
        waitFor(post::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
        JSONObject dynamic = stub.store.findOne("dynamics", "contents", "今天跑了十公里");
        assertEquals("跑步", dynamic.getString("tags"));
        assertEquals(MyApplication.getContext().getUserID(), dynamic.getIntValue("userid"));
        // The single picked picture is stored in the post's pictures array.
        assertEquals(1, dynamic.getJSONArray("pictures").size());

        WebView page = main.findViewById(R.id.my_activity_view);
        // Loading a blank page first means the next check proves that the post's result reloaded
        // the dynamic list.
        page.loadUrl("about:blank");
        shadowOf(main).receiveResult(postIntent, Activity.RESULT_OK, null);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/Dynamic/DynamicList.aspx?userid="));
    }

    // ---- job 4: chat and do-not-disturb ----

    @Test
    public void chatTitlesAndDoNotDisturb() throws Exception {
        account("13900000004", "pass04");
        MainActivity main = signIn("13900000004", "pass04");
        // Flag 1 with a group name makes the publish create a chat group; its chatroomid is the
        // group target id used below.
        String groupId = publishActivity("周末长跑", "2999-01-01 08:00", 1, "周末跑团").getString("chatroomid");
        communityTab(main).findViewById(R.id.btn_person).performClick();
        Object bridge = bridge((WebView) main.findViewById(R.id.my_activity_view));

        js(bridge, "chat", "18", "小李");
        Intent open = shadowOf(main).getNextStartedActivity();
        // The chat call builds a private conversation URI from the target id and the URL-encoded
        // title.
        assertEquals("rong://com.prideren.client/conversation/private?targetId=18&title=" + Uri.encode("小李"),
                open.getDataString());
        // Resolving through the package manager checks that the manifest routes that URI to
        // ConversationActivity.
        assertEquals(ConversationActivity.class.getName(),
                main.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        assertEquals("小李", text(chat, R.id.title));

        // With an empty title the screen fills the title later from the group look-up, hence the
        // wait, and registers the group info with RongIM.
        js(bridge, "startGroupChat", groupId, "");
        final ConversationActivity group = Robolectric.buildActivity(ConversationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> "周末跑团".equals(text(group, R.id.title)));
        assertNotNull(RongIM.getInstance().getGroupInfo(groupId));
        screenshot(group, "social_group_chat");

        // The choice is kept in the set_notify preferences, keyed by group id.
        SharedPreferences prefs = group.getSharedPreferences("set_notify", 0);
        group.findViewById(R.id.setting_notify).performClick();
        // Item 1 turns on do-not-disturb: the key is stored as true and that status is recorded
        // for the group.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(prefs.getBoolean(groupId, false));
        assertEquals(Conversation.ConversationNotificationStatus.DO_NOT_DISTURB, RongIM.getInstance().getRongIMClient()
                .getRecordedNotificationStatus(Conversation.ConversationType.GROUP, groupId));

        group.findViewById(R.id.setting_notify).performClick();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The reopened dialog preselects item 1 from the stored preference.
        assertEquals(1, again.getListView().getCheckedItemPosition());
        shadowOf(again).clickOnItem(0);
        // Item 0 removes the key rather than storing false, and records NOTIFY again.
        assertFalse(prefs.contains(groupId));
        assertEquals(Conversation.ConversationNotificationStatus.NOTIFY, RongIM.getInstance().getRongIMClient()
                .getRecordedNotificationStatus(Conversation.ConversationType.GROUP, groupId));
    }

    // ---- job 5: friends and search ----

    @Test
    public void friendListAndSearchOpenUserPages() throws Exception {
        // Two friend links for this account are written straight into the stub's friends table
        // before sign-in.
        JSONObject me = account("13900000005", "pass05");
        JSONObject li = account("13911110001", "x");
        li.put("sex", "2");
        JSONObject wang = account("13922220002", "x");
        for (JSONObject friend : new JSONObject[]{li, wang}) {
            JSONObject link = new JSONObject();
            link.put("userid", me.getIntValue("userid"));
            link.put("frienduserid", friend.getIntValue("userid"));
            stub.store.insert("friends", link);
        }
        signIn("13900000005", "pass05");

        FriendListActivity friends = Robolectric.setupActivity(FriendListActivity.class);
        final ListView list = friends.findViewById(R.id.friend_list);
        // Both linked users appear in the friend list.
        waitFor(() -> count(list) == 2);
        assertEquals("用户0001", ((Friend) list.getAdapter().getItem(0)).nickname);
        screenshot(friends, "social_friend_list");
        list.performItemClick(null, 0, 0);
        Intent page = shadowOf(friends).getNextStartedActivity();
        assertEquals("用户0001", page.getStringExtra("title"));
        // The friend page URL is built from the target user id, the target chat id and the
        // signed-in user id.
        assertEquals("http://api.example/User/UserDetail.aspx?targetuserid=" + li.get("userid") + "&targetchatid="
                + li.get("chatid") + "&userid=" + me.get("userid"), page.getStringExtra("url"));

        final SearchFriendActivity search = Robolectric.setupActivity(SearchFriendActivity.class);
        EditText box = search.findViewById(R.id.serch_edi);
        box.setText("13900009999");
        // The IME search action starts the look-up; a number with no account gives the not-found
        // toast.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> "没有找到该用户".equals(lastToast()));
        box.setText("13922220002");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView found = search.findViewById(R.id.friend_list);
        waitFor(() -> count(found) == 1);
        found.performItemClick(null, 0, 0);
        Intent user = shadowOf(search).getNextStartedActivity();
        // Search builds the same query as the friend list but on a different base address.
        assertEquals("http://api.interface.html.example/User/UserDetail.aspx?targetuserid=" + wang.get("userid")
                + "&targetchatid=" + wang.get("chatid") + "&userid=" + me.get("userid"), user.getStringExtra("url"));
    }

    // ---- job 6: messages ----

    @Test
    public void messagesListAndBackToProfile() throws Exception {
        JSONObject me = account("13900000006", "pass06");
        // Each row is title, content and status. The link id is the title's length, 4 for both
        // titles, which gives the id=4 checked below.
        String[][] texts = {{"活动提醒", "明天八点集合", "1"}, {"系统通知", "欢迎加入", "0"}};
        for (String[] t : texts) {
            stub.store.insert("messages", JSON.parseObject("{'userid':" + me.get("userid") + ",'titles':'" + t[0]
                    + "','contents':'" + t[1] + "','status':'" + t[2] + "','createtime':'2024-05-01 10:00:00',"
                    + "'linkurl':'http://api.interface.html.fitclub.example/News/NewList.aspx?id=" + t[0].length() + "'}"));
        }
        MainActivity main = signIn("13900000006", "pass06");
        main.findViewById(R.id.tab_profile).performClick();
        settle();
        main.findViewById(R.id.my_message).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        MessageListActivity messages = Robolectric.buildActivity(MessageListActivity.class, open).setup().get();
        final ListView list = messages.findViewById(R.id.message_list);
        waitFor(() -> count(list) == 2);
        // The second row inserted, status 0, is expected at position 0.
        assertEquals("系统通知", ((Message) list.getAdapter().getItem(0)).titles);
        screenshot(messages, "social_messages");
        list.performItemClick(null, 0, 0);
        Intent page = shadowOf(messages).getNextStartedActivity();
        assertEquals("系统通知", page.getStringExtra("title"));
        assertEquals("http://api.interface.html.fitclub.example/News/NewList.aspx?id=4", page.getStringExtra("url"));

        // Back finishes the message list and also starts MainActivity, which opens with the
        // profile tab checked.
        messages.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(messages.isFinishing());
        Intent back = shadowOf(messages).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        assertEquals(R.id.tab_profile, ((RadioGroup) again.findViewById(R.id.main_tabs)).getCheckedRadioButtonId());
    }

    // ---- job 7: doctor ----

    @Test
    public void doctorFromChatPortraitRateAndChat() throws Exception {
        account("13900000007", "pass07");
        // Inserting with the key name doctorid returns the row with its generated id filled in.
        JSONObject doctor = stub.store.insert("doctors", JSON.parseObject("{'doctorname':'张医生','doctorcode':'110101',"
                + "'doctorgood':'运动损伤','doctordepartment':'骨科','introduction':'从医二十年'}"), "doctorid");
        // The chat id is "2" followed by the doctor id, so doctor id 5 gives "25"; the portrait
        // tap names the doctor only by this chat id.
        doctor.put("chatid", "2" + doctor.getIntValue("doctorid"));
        // the doctor's chat account, which the chat's user look-up answers from
        stub.store.table("users").add(JSON.parseObject("{'nickname':'张医生','userid':" + doctor.get("doctorid")
                + ",'chatid':'" + doctor.get("chatid") + "'}"));
        signIn("13900000007", "pass07");

        // a portrait tap in a chat with the doctor opens the doctor's page
        final MyApplication app = MyApplication.getContext();
        // The app's conversation listener handles the tap and starts the detail screen from the
        // application context, so the wait watches the application's shadow.
        RongIM.getConversationBehaviorListener().onUserPortraitClick(app, Conversation.ConversationType.PRIVATE,
                new UserInfo(doctor.getString("chatid"), "张医生", null));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        final DoctorDetailActivity detail = Robolectric.buildActivity(DoctorDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> "张医生".equals(text(detail, R.id.doctor_name)));
        assertEquals("持证标号 : 110101", text(detail, R.id.doctor_num));
        final LinearLayout comments = detail.findViewById(R.id.doctor_comms);
        // A new doctor has no comments, so the list starts empty.
        assertEquals(0, comments.getChildCount());

        detail.findViewById(R.id.comment_but_layout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.comment_button).performClick();
        waitFor(() -> "请输入评价内容".equals(lastToast()));
        // An empty rating is rejected and the sheet stays open.
        assertTrue(sheet.isShowing());
        ((RadioGroup) sheet.findViewById(R.id.segment)).check(R.id.comment_good);
        ((EditText) sheet.findViewById(R.id.my_comment_content)).setText("很耐心");
        sheet.findViewById(R.id.comment_button).performClick();
        waitFor(() -> comments.getChildCount() == 1);
        assertFalse(sheet.isShowing());
        JSONObject stored = stub.store.findOne("doctor_comments", "doctorid", doctor.getIntValue("doctorid"));
        // The good level is stored as status 2, with the signed-in user's nickname.
        assertEquals(2, stored.getIntValue("status"));
        assertEquals("用户0007", stored.getString("nickname"));
        assertEquals("很耐心", ((TextView) comments.getChildAt(0).findViewById(R.id.comment_content)).getText().toString());
        screenshot(detail, "social_doctor");

        // a second rating, the level left as the new sheet shows it
        detail.findViewById(R.id.comment_but_layout).performClick();
        // The new sheet's default level is stored as status 1; the content with & and + arrives
        // unchanged, so the request encodes it.
        sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.my_comment_content)).setText("还不错 & 耐心+1");
        sheet.findViewById(R.id.comment_button).performClick();
        waitFor(() -> comments.getChildCount() == 2);
        stored = stub.store.find("doctor_comments", "doctorid", doctor.getIntValue("doctorid")).get(1);
        assertEquals(1, stored.getIntValue("status"));
        assertEquals("还不错 & 耐心+1", stored.getString("contents"));

        detail.findViewById(R.id.message_layout).performClick();
        // The message button opens a private chat with the doctor's chat id and encoded name.
        assertEquals("rong://com.prideren.client/conversation/private?targetId=" + doctor.getString("chatid") + "&title="
                + Uri.encode("张医生"), shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void doctorNotFoundLeavesCallAndRatingInert() throws Exception {
        account("13900000008", "pass08");
        signIn("13900000008", "pass08");
        // CALL_PHONE is granted, so a missing permission can't be why no call intent appears.
        shadowOf(MyApplication.getContext()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        DoctorDetailActivity detail = Robolectric.buildActivity(DoctorDetailActivity.class,
                new Intent().putExtra("doctor_id", "404")).setup().get();
        waitFor(() -> "医生不存在".equals(lastToast()));
        detail.findViewById(R.id.call_layout).performClick();
        detail.findViewById(R.id.comment_but_layout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.my_comment_content)).setText("很好");
        sheet.findViewById(R.id.comment_button).performClick();
        settle();
        assertTrue(stub.store.table("doctor_comments").isEmpty());
        // With no doctor loaded, neither the call nor the rating acts: no comment is stored and no
        // activity starts.
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
    }
}
