/*
 * Robolectric tests of app start-up on top of the per-test StubServer from AppTestSupport. One
 * test walks the first launch from MainActivity through the three-page guide to sign-in, then
 * checks that a later launch goes straight to sign-in. The other checks that the application
 * brought up its toast manager, Baidu push and the chat SDK.
 */
package com.prideren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.prideren.client.activity.GuideActivity;
import com.prideren.client.activity.LoginActivity;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestSupport {

    @Test
    public void firstStartShowsTheGuideThenSignIn() throws Exception {
        // On a fresh start the main screen must start GuideActivity and finish itself.
        MainActivity first = Robolectric.setupActivity(MainActivity.class);
        Intent guideIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        assertTrue(first.isFinishing());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent).setup().get();
        ViewPager pager = guide.findViewById(R.id.activity_guide_viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // Moves to the last of the three pages before the screenshot and the tap.
        pager.setCurrentItem(2);
        screenshot(guide, "guide_last_page");
        guide.findViewById(R.id.btn_go_home).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());

        // A second launch within the same test must skip the guide and start LoginActivity
        // directly.
        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void applicationStartsToastPushAndChat() throws Exception {
        // Displays through the same builder ToastUtil uses and reads it back through lastToast,
        // which prefers the text of the app's own toast view.
        MyApplication.ToastMgr.builder.display("你好", Toast.LENGTH_SHORT);
        assertEquals("你好", lastToast());
        // Checks that push was started with exactly this API key string.
        assertEquals("BAIDU_PUSH_KEY_PLACEHOLDER", PushManager.getStartedApiKey());
        // Both the chat context and the RongIM instance must exist once the application has
        // started.
        assertTrue(RongContext.getInstance() != null && RongIM.getInstance() != null);
    }
}
