/*
 * Drives the account screens end to end under Robolectric against the stub server held in
 * `stub.store`, inherited from AppTestSupport along with `account`, `signIn`, `waitFor`, `settle`,
 * `lastToast` and `screenshot`. Each test seeds rows in the stub, clicks through real activities,
 * polls until the background request lands, and then checks three places: the stub's rows, the
 * signed-in user ID in MyApplication, and the local database. Registration leads into the
 * head-image screen, whose gallery and crop results are fed back by hand through the activity's
 * shadow. The remaining tests cover password sign-in, WeChat sign-in, password recovery and reset,
 * the upgrade check, and chat look-ups that must be answered from the local store once fetched.
 */
package com.prideren.client.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.prideren.client.AppTestSupport;
import com.prideren.client.R;
import com.prideren.client.activity.FindPwdActivity;
import com.prideren.client.activity.LoginActivity;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.activity.ReSetPswActivity;
import com.prideren.client.activity.RegisterActivity;
import com.prideren.client.activity.UpdateHeadImgActivity;
import com.prideren.client.application.MyApplication;
import com.prideren.client.db.util.ChartUserDBUtil;
import com.prideren.client.db.util.UserInfoDBUtil;
import com.prideren.client.entity.UpGradeApp;
import com.prideren.client.network.CuncResponse;
import com.prideren.client.network.UpdateAPPVersion;
import com.prideren.client.wxapi.WXEntryActivity;
import com.prideren.stub.AccountApi;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestSupport {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Poll condition for `waitFor`: it turns true once the screen has called `finish()`, which
     * these flows do only after their request has succeeded.
     */
    private static Callable<Boolean> finishing(final Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /**
     * Poll condition that turns true once the stub has recorded a verification code for this
     * phone, meaning the send-code request reached it.
     */
    private Callable<Boolean> codeSent(final String phone) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return stub.store.code(phone) != null;
            }
        };
    }

    @Test
    public void registerThenChooseHeadImage() throws Exception {
        Robolectric.setupActivity(LoginActivity.class);
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        type(register, R.id.phone_num, "2345");
        register.findViewById(R.id.get_code).performClick();
        // The four-digit number is refused before any request is made, so the toast is checked at
        // once without waiting.
        assertEquals("手机号码不合法", lastToast());

        type(register, R.id.phone_num, "13800000001");
        register.findViewById(R.id.get_code).performClick();
        waitFor(codeSent("13800000001"));
        // The test enters the code the stub issued, read straight from the store, so this step
        // checks only the round trip.
        type(register, R.id.code_number, stub.store.code("13800000001"));
        type(register, R.id.password, "secret1");
        type(register, R.id.re_password, "secret1");
        System.setProperty("http.proxyPort", "1"); // plain http no longer reaches the stand-in
        register.findViewById(R.id.register_but).performClick();
        waitFor(finishing(register));
        // Points plain http back at the same proxy port that https uses, so the later steps in
        // this test can reach the stub again.
        System.setProperty("http.proxyPort", System.getProperty("https.proxyPort"));

        // This row is kept and read again after the head-image step; the `truename` and `photo`
        // asserts further down read from it.
        JSONObject account = stub.store.findOne("users", "loginid", "13800000001");
        int userId = account.getIntValue("userid");
        assertEquals(userId, MyApplication.getContext().getUserID());
        // Registration also writes the profile into the local user table, not only the signed-in
        // ID.
        assertNotNull(UserInfoDBUtil.getinstanse(register).getProfile(userId));
        Intent next = shadowOf(register).getNextStartedActivity();
        assertEquals(UpdateHeadImgActivity.class.getName(), next.getComponent().getClassName());

        // Built from the exact intent registration started, so any extras it carried reach the
        // head-image screen.
        UpdateHeadImgActivity head = Robolectric.buildActivity(UpdateHeadImgActivity.class, next).setup().get();
        File picture = new File(head.getCacheDir(), "gallery.jpg");
        writePicture(picture);
        // Tapping the frame opens a popup; choosing the album there starts a picker for a result,
        // which the next call answers with the prepared JPEG.
        head.findViewById(R.id.activity_updateheaderimg_frame).performClick();
        shadowOf(head.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_selector_album).performClick();
        shadowOf(head).receiveResult(shadowOf(head).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // The picked image leads to a crop request whose EXTRA_OUTPUT names where the cropped file
        // is expected, so a picture is written there before the crop result is delivered.
        Intent crop = shadowOf(head).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(cropped.getPath()));
        shadowOf(head).receiveResult(crop, Activity.RESULT_OK, new Intent());
        type(head, R.id.activity_updateheaderimg_edit, "小明");
        screenshot(head, "head_image");
        head.findViewById(R.id.activity_updateheaderimg_success).performClick();
        waitFor(finishing(head));

        assertEquals(MainActivity.class.getName(),
                shadowOf(head).getNextStartedActivity().getComponent().getClassName());
        assertEquals("小明", account.getString("truename"));
        // The upload went to the stub's file host, and the same URL was stored both in the stub
        // row and in the local profile.
        assertTrue(account.getString("photo").startsWith("http://files.stub.example/files/"));
        assertEquals(account.getString("photo"), UserInfoDBUtil.getinstanse(head).getProfile(userId).photo);

        // A fresh sign-in must load the nickname back onto the profile tab, showing that the name
        // was saved and not only displayed.
        MainActivity again = signIn("13800000001", "secret1");
        again.findViewById(R.id.tab_profile).performClick();
        settle();
        assertEquals("小明", ((TextView) again.findViewById(R.id.nick_name_txt)).getText().toString());
    }

    /**
     * Writes a 40×40 single-colour JPEG at quality 90. It creates the parent folders first because
     * the crop output path may point into a directory that does not exist yet.
     */
    private static void writePicture(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void upgradeCheckOffersOnlyANewerVersion() throws Exception {
        // Two published versions, "1.10" and "1.4.2", are seeded into the stub's versions table.
        for (String version : new String[]{"1.10", "1.4.2"}) {
            JSONObject row = new JSONObject();
            row.put("url", "http://files.stub.example/app-" + version + ".apk");
            row.put("version", version);
            row.put("contents", "修复问题");
            stub.store.table("versions").add(row);
        }
        UpdateAPPVersion upgrade = new UpdateAPPVersion();
        // From "1.9", the answer must be "1.10": compared part by part, 10 > 9, whereas a plain
        // string comparison would rank "1.10" below "1.9".
        CuncResponse older = upgrade.response("1.9");
        assertEquals(1, older.RespCode);
        UpGradeApp newest = upgrade.getAppInfo(older.RespBody);
        assertEquals("1.10", newest.version);
        assertEquals("http://files.stub.example/app-1.10.apk", newest.url);
        assertEquals("修复问题", newest.contents);
        // Both an equal version and a higher one ("2.0.1") get code 0 with the "already latest"
        // message.
        for (String version : new String[]{"1.10", "2.0.1"}) {
            CuncResponse upToDate = upgrade.response(version);
            assertEquals(0, upToDate.RespCode);
            assertEquals("已是最新版本", upToDate.errorMsg);
        }
    }

    @Test
    public void passwordSignIn() throws Exception {
        JSONObject account = account("13800000002", "secret2");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Empty fields are checked in order, user name first and then password, each with its own
        // toast and no request.
        login.findViewById(R.id.login_but).performClick();
        assertEquals("用户名不能为空", lastToast());
        type(login, R.id.user_name, "13800000002");
        login.findViewById(R.id.login_but).performClick();
        assertEquals("密码不能为空", lastToast());
        // Neither volume key nor the first back press changes the last toast.
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_BACK}) {
            login.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertEquals("密码不能为空", lastToast());
        }
        // Only this next back press raises the press-again-to-exit prompt.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", lastToast());

        type(login, R.id.password, "wrong");
        login.findViewById(R.id.login_but).performClick();
        // A wrong password needs a server round trip, so the error toast is polled for; the user
        // ID stays 0 afterwards.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "用户名或密码错误".equals(lastToast());
            }
        });
        assertEquals(0, MyApplication.getContext().getUserID());

        MainActivity main = signIn("13800000002", "secret2");
        assertEquals(account.getIntValue("userid"), MyApplication.getContext().getUserID());
        assertTrue(!main.isFinishing());
        screenshot(main, "main_after_sign_in");
    }

    @Test
    public void weixinSignIn() throws Exception {
        // Sign-in screens of earlier tests are never destroyed: start with a fresh local broadcast manager.
        Field shared = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The singleton field is private and static, hence `setAccessible` and a null target.
        shared.setAccessible(true);
        shared.set(null, null);
        // Seeds the stub so that code "wxcode1" maps to this WeChat identity and profile.
        AccountApi.weixinUser(stub.store, "wxcode1", "openid-1", "微信用户", 2, "http://img.example/wx.png");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.login_weixin).performClick();
        // Tapping the WeChat button must create the shared WeChat API object.
        assertNotNull(MyApplication.mIwapi);
        login.sendBroadcast(new Intent("authlogin").putExtra("wx_code", "wxcode1")); // not from WeChat's reply
        // Several settle rounds give any handler of that broadcast a chance to run. The token
        // staying null then shows the code was never exchanged.
        for (int i = 0; i < 7; i++) {
            settle();
        }
        assertNull(stub.store.findOne("weixin", "code", "wxcode1").get("access_token"));

        WXEntryActivity entry = Robolectric.setupActivity(WXEntryActivity.class);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wxcode1";
        // An OK reply carrying the code, delivered through the entry activity, is the path that
        // must complete sign-in and close the login screen.
        entry.onResp(resp);
        waitFor(finishing(login));

        // The stub created a user row for the openid, and the nickname came from the WeChat
        // profile.
        JSONObject account = stub.store.findOne("users", "openid", "openid-1");
        assertEquals("微信用户", account.getString("nickname"));
        assertEquals(account.getIntValue("userid"), MyApplication.getContext().getUserID());
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void findAndResetPassword() throws Exception {
        account("13800000003", "oldpass");
        FindPwdActivity find = Robolectric.setupActivity(FindPwdActivity.class);
        type(find, R.id.phone_num, "13800000003");
        find.findViewById(R.id.get_code).performClick();
        waitFor(codeSent("13800000003"));
        type(find, R.id.code_number, stub.store.code("13800000003"));
        System.setProperty("http.proxyPort", "1"); // plain http no longer reaches the stand-in
        // The proxy port is still pointed away here, so the reset request below must go over
        // https.
        type(find, R.id.password, "newpass1");
        type(find, R.id.re_password, "newpass1");
        find.findViewById(R.id.register_but).performClick();
        waitFor(finishing(find));
        // Signing in with the new password proves the recovery changed it in the stub.
        signIn("13800000003", "newpass1");

        // The reset screen is used while signed in and asks for no code, only the new password
        // twice.
        ReSetPswActivity reset = Robolectric.setupActivity(ReSetPswActivity.class);
        type(reset, R.id.password, "newpass2");
        type(reset, R.id.re_password, "newpass2");
        reset.findViewById(R.id.register_but).performClick();
        waitFor(finishing(reset));
        signIn("13800000003", "newpass2");
    }

    @Test
    public void chatLookUpsFetchOnceThenAnswerFromStore() throws Exception {
        JSONObject friend = account("13800000004", "secret4");
        JSONObject group = new JSONObject();
        group.put("chatroomid", "g1");
        group.put("titles", "跑步群");
        group.put("imgurl", "http://img.example/g1.png");
        stub.store.table("groups").add(group);
        signIn("13800000004", "secret4");
        final MyApplication app = MyApplication.getContext();
        final String chatId = friend.getString("chatid");

        // The first look-ups return null, and they also start background fetches that fill the
        // chat-user table and group cache.
        assertNull(app.getUserInfo(chatId));
        assertNull(app.getGroupInfo("g1"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ChartUserDBUtil.getinstanse(app).getFrindByChartId(chatId) != null
                        && app.getGroupInfo("g1") != null;
            }
        });
        // Emptying the stub tables forces the next answers to come from what was stored locally.
        stub.store.table("users").clear();
        stub.store.table("groups").clear();
        assertEquals(chatId, app.getUserInfo(chatId).getUserId());
        assertEquals("g1", app.getGroupInfo("g1").getId());
    }
}
