/*
 * Tests the profile tab and the screens it leads to: the signed-in user with an unread badge,
 * editing personal information and the head image, the case list with camera upload, paging and
 * presenter callbacks, the signed web pages, and sign-out. Pictures are solid-colour PNGs made on
 * the fly, served through the stub's kept files. They are checked by drawing the image view's
 * drawable and sampling its centre pixel. Activities are launched from the intents the app starts,
 * which next() takes one at a time. After each test, ImageLoader's singleton is destroyed so that
 * cached images do not carry over.
 */
package com.prideren.client.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jauker.widget.BadgeView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.prideren.client.AppTestSupport;
import com.prideren.client.R;
import com.prideren.client.activity.DeviceScanActivity;
import com.prideren.client.activity.LoginActivity;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.activity.MessageListActivity;
import com.prideren.client.activity.MyWebActivity;
import com.prideren.client.activity.PersonalInfoActivity;
import com.prideren.client.application.MyApplication;
import com.prideren.client.activity.UpdateHeadImgActivity;
import com.prideren.client.cases.SubmitCaseActivity;
import com.prideren.client.cases.SubmitCaseContract;
import com.prideren.client.cases.SubmitCasePresenter;
import com.prideren.client.entity.CaseBean;
import com.prideren.client.db.util.UserInfoDBUtil;
import com.prideren.client.entity.User;
import com.prideren.client.manager.SleepDateManager;
import com.prideren.client.network.OkHttpClientManager;
import com.prideren.client.utils.MD5Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestSupport {

    @After
    public void dropImageCache() {
        // the image loader is a singleton: a stub file URL of an earlier test must not be served from its cache
        if (ImageLoader.getInstance().isInited()) {
            // This runs only when the loader was initialised, because a test that never shows an
            // image leaves it uninitialised.
            ImageLoader.getInstance().destroy();
        }
    }

    /**
     * Returns a 40 by 40 PNG of one colour, at quality 100. The bytes serve both as stub-hosted
     * pictures and as files the app reads.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static File write(File file, byte[] bytes) throws Exception {
        // The parent directories are made first because crop and camera output paths may point
        // into folders that do not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static File picture(int color) throws Exception {
        // The file is placed in the app's cache directory, so a file URI to it reads back as the
        // picked picture.
        return write(File.createTempFile("pick", ".png", MyApplication.getContext().getCacheDir()), png(color));
    }

    /** Whether the image view shows a picture of that colour (drawn as the screen would). */
    private static boolean shows(View view, int color) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // No drawable, or one with no intrinsic size, means nothing has loaded yet. Returning
        // false lets waitFor keep polling instead of failing.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        // The centre pixel is compared per channel with a tolerance below 8, which allows for
        // decoding and scaling. For example, a pixel (3, 0, 250) counts as Color.BLUE (0, 0, 255).
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(color)) < 8 && Math.abs(Color.green(pixel) - Color.green(color)) < 8
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 8;
    }

    private static Intent next() {
        // This reads from the application's shadow, so it sees activities started by any activity
        // of the app. It also removes the intent it returns.
        return shadowOf(MyApplication.getContext()).getNextStartedActivity();
    }

    private static MainActivity openProfile(MainActivity main) throws Exception {
        main.findViewById(R.id.tab_profile).performClick();
        settle();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills one field of the personal information screen through its dialog. */
    private static void edit(Activity info, int row, String value) {
        // Each personal-information row opens the same dialog layout. The value goes into
        // R.id.nickname_edit and is confirmed with R.id.get_nickname, whichever field the row
        // edits.
        info.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nickname_edit)).setText(value);
        dialog.findViewById(R.id.get_nickname).performClick();
    }

    private void addCase(JSONObject user, int color) {
        JSONObject row = new JSONObject();
        row.put("userid", user.getString("userid"));
        // keepFile stores the PNG on the stub and gives back the URL the app loads the picture
        // from.
        row.put("imgurl", stub.keepFile(png(color), ".png"));
        stub.store.insert("cases", row);
    }

    /**
     * The system's media scanner, which Robolectric lacks (a camera intent's file output goes
     * through it): the file stays the file.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers the scan call with the same path as a file URI under EXTRA_STREAM. The camera's
         * output file is therefore used as is.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        /**
         * The provider's other operations are inert because the tests only use call().
         */
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void profileShowsSignedInUserAndUnreadBadge() throws Exception {
        JSONObject user = account("13900000001", "secret1");
        user.put("nickname", "小明");
        user.put("photo", stub.keepFile(png(Color.RED), ".png"));
        // Two of the three messages have status 0, so the badge is expected to read 2.
        for (int status : new int[]{0, 0, 1}) {
            JSONObject message = new JSONObject();
            message.put("userid", user.getIntValue("userid"));
            message.put("titles", "通知");
            message.put("status", status);
            stub.store.insert("messages", message);
        }
        final MainActivity main = openProfile(signIn("13900000001", "secret1"));

        assertEquals("小明", text(main, R.id.nick_name_txt));
        assertEquals("13900000001", text(main, R.id.phone_num_txt));
        ViewGroup badgeHolder = (ViewGroup) main.findViewById(R.id.my_message).getParent();
        // The badge view is taken as the last child of the parent of R.id.my_message.
        final BadgeView badge = (BadgeView) badgeHolder.getChildAt(badgeHolder.getChildCount() - 1);
        waitFor(() -> "2".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        waitFor(() -> shows(main.findViewById(R.id.is_login_image), Color.RED));
        screenshot(main, "profile_tab");
    }

    @Test
    public void personalInfoEditsAndHeadImageReachStubAndLocalProfile() throws Exception {
        final JSONObject user = account("13900000002", "secret1");
        MainActivity main = openProfile(signIn("13900000002", "secret1"));
        main.findViewById(R.id.login_layout).performClick();
        // The activity is built from the intent the profile row started, so it receives the same
        // extras the app sends.
        final PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, next()).setup().get();

        // head image: gallery answer, then the crop app writes its output
        info.findViewById(R.id.header).performClick();
        // The local-album choice must start an ACTION_PICK. Its result is a file URI to a blue
        // picture, after which the app starts a crop.
        ShadowDialog.getLatestDialog().findViewById(R.id.selecte_local).performClick();
        Intent pick = next();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(Color.BLUE))));
        Intent crop = next();
        // The crop's output file is written before its result is delivered, since the app reads
        // that file when the result arrives.
        write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), png(Color.BLUE));
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
        waitFor(() -> shows(info.findViewById(R.id.header), Color.BLUE));
        int userId = user.getIntValue("userid");
        // After the upload, the local profile database holds the same photo URL as the stub's user
        // row.
        assertEquals(user.getString("photo"), UserInfoDBUtil.getinstanse(info).getProfile(userId).photo);

        edit(info, R.id.nickname_layout, "新昵称");
        edit(info, R.id.user_name_layout, "张三");
        edit(info, R.id.activity_target, "8000");
        // With an empty weight the save is refused with a toast. The weight is then filled in
        // properly before saving again.
        edit(info, R.id.weight_layout, "");
        info.findViewById(R.id.save_personal).performClick();
        assertEquals("运动目标和体重请填写数字", lastToast());
        edit(info, R.id.weight_layout, "65.5");
        edit(info, R.id.heigth_layout, "172");
        edit(info, R.id.user_email_layout, "zs@mail.example");
        info.findViewById(R.id.sex_layout).performClick();
        // The second sex item maps to sex value 2, as the assertions below expect.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        info.findViewById(R.id.birthday_layout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (1990, 2, 5) is expected to be saved as 1990-03-05.
        date.updateDate(1990, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screenshot(info, "personal_info_edited");
        info.findViewById(R.id.save_personal).performClick();
        // The screen finishes only after the save has gone through, so the checks below see the
        // saved state.
        waitFor(info::isFinishing);

        // The checks read the object that account() returned, after the save. This shows that the
        // edits reached the stub's user row; the local database is checked next.
        assertEquals("新昵称", user.getString("nickname"));
        assertEquals("张三", user.getString("truename"));
        assertEquals(2, user.getIntValue("sex"));
        assertEquals(8000, user.getIntValue("goalstep"));
        assertEquals(65.5, user.getDoubleValue("weight"), 0.001);
        assertEquals("172", user.getString("height"));
        assertEquals("zs@mail.example", user.getString("email"));
        assertEquals("1990-03-05", user.getString("birthday"));
        User local = UserInfoDBUtil.getinstanse(info).getProfile(userId);
        assertEquals("新昵称", local.nickname);
        assertEquals(2, local.sex);
        assertEquals(8000, local.goalstep);
        assertEquals("1990-03-05", local.birthday);
    }

    @Test
    public void casesShowUserPicturesAndTakenPictureIsUploadedAndAppears() throws Exception {
        JSONObject user = account("13900000003", "secret1");
        addCase(user, Color.GREEN);
        // This case belongs to another account, so the list must show only the signed-in user's
        // single case.
        addCase(account("13900000013", "secret1"), Color.RED); // someone else's
        MainActivity main = openProfile(signIn("13900000003", "secret1"));
        main.findViewById(R.id.submit_case).performClick();
        final SubmitCaseActivity cases = Robolectric.buildActivity(SubmitCaseActivity.class, next()).setup().get();
        final RecyclerView list = (RecyclerView) cases.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        // Camera permission and a media-store provider let the camera option start an
        // ACTION_IMAGE_CAPTURE with a file output.
        shadowOf(MyApplication.getContext()).grantPermissions(Manifest.permission.CAMERA);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        cases.findViewById(R.id.add_case).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.selecte_camera).performClick();
        Intent camera = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The taken picture is written to the EXTRA_OUTPUT path before the result is delivered, as
        // a camera app would do.
        write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), png(Color.BLUE));
        shadowOf(cases).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Two rows on the stub show that the taken picture was uploaded as a new case for this
        // user.
        assertEquals(2, stub.store.find("cases", "userid", user.getString("userid")).size());
        // newest first: the taken picture heads the list
        waitFor(() -> list.getChildCount() == 2 && shows(list.getChildAt(0), Color.BLUE) && shows(list.getChildAt(1), Color.GREEN));
        screenshot(cases, "submit_case");
    }

    @Test
    public void casePresenterAnswersTheViewOnTheMainThreadAndOnFailure() throws Exception {
        JSONObject user = account("13900000007", "secret1");
        addCase(user, Color.GREEN);
        final List<Object> seen = new ArrayList<>();
        // The view records each bean it receives. If a callback does not run on the main looper,
        // it records a marker string instead, and the assertions would then fail.
        SubmitCaseContract.View view = new SubmitCaseContract.View() {
            public void showData(CaseBean bean) {
                seen.add(Looper.myLooper() == Looper.getMainLooper() ? bean : "off the main thread");
            }

            public void showMore(CaseBean bean) {
                // A later page goes through the same recording as the first page.
                showData(bean);
            }

            public void setPresenter(Object presenter) {
            }
        };
        SubmitCasePresenter presenter = new SubmitCasePresenter(MyApplication.getContext(), view);
        // Loading from offset 0 with page size 10 should deliver the one stored case through
        // showData.
        presenter.loadData(0, 10, user.getString("userid"), false);
        waitFor(() -> seen.size() == 1);
        assertEquals(1, ((CaseBean) seen.get(0)).getDatas().size());
        // An HTML reply that is not JSON makes the next load fail. That failure must still reach
        // the view, on the main thread, as a null bean.
        stub.on("health/UpLoadDiseaseList.aspx", r -> "<html>busy</html>");
        presenter.loadData(10, 10, user.getString("userid"), true);
        waitFor(() -> seen.size() == 2);
        assertEquals(null, seen.get(1));
    }

    @Test
    public void headImageWithoutACropAppIsNotUploaded() throws Exception {
        UpdateHeadImgActivity head = Robolectric.setupActivity(UpdateHeadImgActivity.class);
        // With checkActivities on, starting an activity that nothing handles throws. This stands
        // in for a device with no crop app.
        shadowOf(MyApplication.getContext()).checkActivities(true);
        ((EditText) head.findViewById(R.id.activity_updateheaderimg_edit)).setText("小红");
        // the camera's shot (1001) and the album's pick (1003), with no app to crop them
        for (int request : new int[]{1001, 1003}) {
            // Toasts are reset each round so lastToast reflects this round's click only.
            org.robolectric.shadows.ShadowToast.reset();
            // Request 1001 is the camera shot and 1003 the album pick, as the comment above notes.
            // Each comes with a file URI.
            shadowOf(head).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(Color.BLUE))));
            head.findViewById(R.id.activity_updateheaderimg_success).performClick();
            assertEquals("还没有选择头像哦!", lastToast());
        }
    }

    @Test
    public void casesLoadTheNextPageOnScrolling() throws Exception {
        JSONObject user = account("13900000004", "secret1");
        // Twelve cases make the first page hold 10, the second page 2, and leave nothing after
        // that.
        for (int i = 0; i < 12; i++) {
            addCase(user, Color.GREEN);
        }
        signIn("13900000004", "secret1");
        SubmitCaseActivity cases = Robolectric.setupActivity(SubmitCaseActivity.class);
        final RecyclerView list = (RecyclerView) cases.findViewById(R.id.recyclerview);
        // The first page holds 10 items. Scrolling to the last of them should load the remaining
        // 2.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        // Scrolling to the end again must not add items, because no further page exists.
        settle();
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void entriesOpenBandMessagesAndSignedPages() throws Exception {
        int userId = account("13900000005", "secret1").getIntValue("userid");
        MainActivity main = openProfile(signIn("13900000005", "secret1"));
        main.findViewById(R.id.bund_ble).performClick();
        assertEquals(DeviceScanActivity.class.getName(), next().getComponent().getClassName());
        main.findViewById(R.id.my_message).performClick();
        assertEquals(MessageListActivity.class.getName(), next().getComponent().getClassName());

        // Rows and pages are paired by index, so both arrays must stay in the same order.
        int[] rows = {R.id.my_activity, R.id.gift_lay, R.id.my_campaign, R.id.home_health_wxsport, R.id.about_us, R.id.home_feedback};
        String[] pages = {"Activity/MyActivityList.aspx", "Shop/ShopList.aspx", "Run/RunList.aspx", "News/NewList.aspx",
                "Other/About.aspx", "Other/FeedBack.aspx"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            MyWebActivity web = Robolectric.buildActivity(MyWebActivity.class, next()).setup().get();
            String url = shadowOf((WebView) web.findViewById(R.id.myweb_view)).getLastLoadedUrl();
            // Each page opens at its path on the fitclub base URL. Its query carries the userid
            // and a sign equal to the MD5 of the timestamp, the salt and the userid joined in that
            // order.
            assertTrue(url, url.startsWith("http://api.interface.html.fitclub.example/" + pages[i] + "?"));
            Uri loaded = Uri.parse(url);
            assertEquals("" + userId, loaded.getQueryParameter("userid"));
            assertEquals(MD5Util.encode(loaded.getQueryParameter("timestamp") + "SIGN_SALT_PLACEHOLDER" + userId),
                    loaded.getQueryParameter("sign"));
        }
    }

    @Test
    public void signOutClearsTheSessionAndNextStartGoesToSignIn() throws Exception {
        account("13900000006", "secret1");
        MainActivity main = openProfile(signIn("13900000006", "secret1"));
        main.findViewById(R.id.login_layout).performClick();
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, next()).setup().get();
        // The HTTP client's cookie manager is a private static field. Through reflection, a
        // session cookie is added here so that sign-out can be shown to clear it.
        Field field = OkHttpClientManager.class.getDeclaredField("cookieManager");
        field.setAccessible(true);
        CookieStore cookies = ((CookieManager) field.get(null)).getCookieStore();
        cookies.add(URI.create("http://api.server.example/"), new HttpCookie("ASP.NET_SessionId", "s1"));
        // A 16-byte sleep frame starting with 0x43 is queued in SleepDateManager, so that clearing
        // pending sleep data on sign-out can be observed.
        byte[] frame = new byte[16];
        frame[0] = 0x43;
        frame[2] = 0x24;
        frame[3] = 0x05;
        frame[4] = 0x01;
        SleepDateManager.getInstance().addSleepData(frame);
        // The IM client is kept to show that sign-out replaces it.
        RongIMClient im = RongIM.getInstance().getRongIMClient();

        info.findViewById(R.id.loginout_but).performClick();
        settle();
        // Sign-out resets the user id to 0, empties the cookies and the pending sleep data, and
        // opens the sign-in screen. It also finishes both the info screen and the main screen.
        assertEquals(0, MyApplication.getContext().getUserID());
        assertTrue(cookies.getCookies().isEmpty());
        assertEquals(0, SleepDateManager.getInstance().getDate4JSON().length());
        assertNotSame(im, RongIM.getInstance().getRongIMClient());
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(info.isFinishing());
        assertTrue(main.isFinishing());

        // A fresh main screen after sign-out must finish at once and send the user to sign-in,
        // because no session remains.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());
    }
}
