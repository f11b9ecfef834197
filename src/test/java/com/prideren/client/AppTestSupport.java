package com.prideren.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.example.b018test.BleService;
import com.prideren.client.activity.LoginActivity;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.application.MyApplication;
import com.prideren.client.utils.MD5Util;
import com.prideren.client.utils.SPUtil;
import com.prideren.stub.StubServer;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: a fresh backend stand-in per test, waiting for background work, signing in
 * through the sign-in screen, and saving what a screen shows.
 */
public abstract class AppTestSupport {
    protected StubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = new StubServer().start();
        // The band's service runs in the app's process: hand its binder to the binding manager.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BleService.class),
                new ComponentName(app, BleService.class), Robolectric.setupService(BleService.class).onBind(null));
    }

    @After
    public void stopStub() throws Exception {
        stub.stop();
    }

    /** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Runs the main looper a while, for work that ends in nothing to wait on. */
    public static void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The text of the last toast, the app's own toast view or a plain one. */
    public static String lastToast() {
        ShadowLooper.idleMainLooper();
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            android.widget.TextView text = toast.getView().findViewById(R.id.util_toast_view_tv);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Makes an account at the stand-in with a password, as registering would. */
    protected JSONObject account(String phone, String password) {
        JSONObject user = new JSONObject(true);
        user.put("loginid", phone);
        user.put("phone", phone);
        user.put("nickname", "用户" + phone.substring(7));
        user.put("pwd", MD5Util.encode(password));
        user.put("goalstep", 10000);
        user = stub.store.insert("users", user, "userid");
        user.put("chatid", "1" + user.getIntValue("userid"));
        return user;
    }

    /** Signs in through LoginActivity, past the guide, and returns the main screen it opens. */
    protected MainActivity signIn(String phone, String password) throws Exception {
        SPUtil.setParam(MyApplication.getContext(), "isFirst", false);
        final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.user_name)).setText(phone);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_but).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        return main.get();
    }

    /** Saves what the activity's window shows as target/screens/NAME.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
