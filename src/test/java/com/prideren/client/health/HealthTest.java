/*
 * Tests the health tab against a simulated band and the stub server. Before each test a
 * BandSimulator is made and an account is created. Each test then signs in, opens the tab and
 * clicks its entries. The checks look at the activities started, the stub's stored rows, shared
 * preferences, SleepDateManager and toasts. The band is made first so that the app's BleService
 * binding and MainActivity's static band fields start fresh in every test.
 */
package com.prideren.client.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;

import com.prideren.client.AppTestSupport;
import com.prideren.client.R;
import com.prideren.client.activity.MainActivity;
import com.prideren.client.activity.MyWebActivity;
import com.prideren.client.activity.WeightSuperviseActivity;
import com.prideren.client.application.MyApplication;
import com.prideren.client.band.BandSimulator;
import com.prideren.client.fragment.HealthManagerFragment;
import com.prideren.client.manager.SleepDateManager;
import com.prideren.client.utils.SPUtil;
import com.prideren.client.utils.MD5Util;
import com.prideren.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Issue 8: the health tab's jobs, from the start: sign in, health tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HealthTest extends AppTestSupport {
    private BandSimulator band;

    @Before
    public void setUpBand() throws Exception {
        // This must come before signIn creates MainActivity. The constructor registers
        // BleService's binder and clears MainActivity.isConnect and MainActivity.manager, which an
        // activity made earlier would already have used.
        band = new BandSimulator();
        account("13800000008", "health8");
    }

    /**
     * Settling after sign-in and again after the tab click lets the fragment build its views and
     * run any band connection before a test looks up R.id.sleep_measure and the other entries.
     */
    private MainActivity healthTab() throws Exception {
        MainActivity main = signIn("13800000008", "health8");
        settle();
        main.findViewById(R.id.tab_health).performClick();
        settle();
        return main;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls in one test read
     * successive page openings in click order.
     */
    private static String openedUrl(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyWebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    @Test
    public void sleepSyncUploadsAndOpensTheSleepPage() throws Exception {
        // One 15-minute slot (slot 3) of today's sleep with two samples, 1 and 2. The band answers
        // a 0x43 request for today with exactly this one frame.
        band.sleep(0, 3, 1, 2);
        // Saving the band as the bound device makes the app connect to it when the main screen
        // starts, which the isConnect assertion relies on.
        band.saveAsBound();
        final MainActivity main = healthTab();
        assertTrue(MainActivity.isConnect);
        main.findViewById(R.id.sleep_measure).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        screenshot(main, "health_sleep_sync");
        // Sixty seconds of main-looper time lets the band's answers and any sync timeouts run.
        // waitFor then polls until the sleep page has been started, which marks the end of the
        // sync.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        // A successful sync leaves one uploaded row, stores today's date as sleep_date, empties
        // SleepDateManager's pending data and only then opens the page.
        assertEquals(1, stub.store.table("sleepdatas").size());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), SPUtil.getParam(main, "sleep_date", ""));
        assertEquals(0, ((org.json.JSONArray) SleepDateManager.getInstance().getDate4JSON()).length());
        assertTrue(openedUrl(main).endsWith("Health/Sleep.aspx"));
    }

    @Test
    public void sleepSyncAfterTheViewIsMadeAgainRunsOnceAndARefusalKeepsTheData() throws Exception {
        // The stub answers every sleep upload with status 0, so the app sees a refusal.
        stub.on("UpLoadSleepList.aspx", r -> StubServer.reply(0, "服务器繁忙"));
        band.sleep(0, 3, 1, 2);
        band.saveAsBound();
        final MainActivity main = healthTab();
        FragmentManager tabs = main.getSupportFragmentManager();
        // The fragment list is copied because detach and attach change it. Detaching and
        // reattaching the health fragment rebuilds its view, which would register a second
        // SLEEP_DATA receiver if the old one were kept.
        for (Fragment tab : new ArrayList<>(tabs.getFragments())) {
            if (tab instanceof HealthManagerFragment) {
                tabs.beginTransaction().detach(tab).commitNow();
                tabs.beginTransaction().attach(tab).commitNow();
            }
        }
        // Exactly one receiver means the rebuilt view's sync runs once.
        assertEquals(1, shadowOf(main.getApplication()).getReceiversForIntent(new Intent("SLEEP_DATA")).size());
        main.findViewById(R.id.sleep_measure).performClick();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // After a refusal, sleep_date stays unset, the pending sleep data is kept for a later try,
        // and no success toast appears.
        assertEquals("", SPUtil.getParam(main, "sleep_date", ""));
        assertTrue(SleepDateManager.getInstance().getDate4JSON().length() > 0);
        assertTrue(!"数据同步成功".equals(lastToast()));
    }

    @Test
    public void withoutBandSleepOpensAtOnceAndHeartRateIsRefused() throws Exception {
        // No band was saved as bound, so the sleep entry opens its page without syncing and
        // starting a heart measurement gives the no-band toast.
        MainActivity main = healthTab();
        main.findViewById(R.id.sleep_measure).performClick();
        assertTrue(openedUrl(main).endsWith("Health/Sleep.aspx"));
        main.findViewById(R.id.tv_health_start).performClick();
        assertEquals("您当前还没有连接手环设备", lastToast());
    }

    @Test
    public void pagesOpenWithTheSignedQuery() throws Exception {
        MainActivity main = healthTab();
        int userId = MyApplication.getContext().getUserID();
        main.findViewById(R.id.tv_health_stop).performClick();
        assertEquals("https://api.healthcenter.example/UserHealthCenter/HeartRateList.aspx?userid=" + userId, openedUrl(main));
        main.findViewById(R.id.blood_pressure_scheme).performClick();
        assertTrue(openedUrl(main).endsWith("Health/BloodPress.aspx"));
        main.findViewById(R.id.blood_glucose_scheme).performClick();
        assertTrue(openedUrl(main).endsWith("Health/BloodSugar.aspx"));
        main.findViewById(R.id.health_scheme).performClick();
        Intent plan = shadowOf(main).getNextStartedActivity();

        MyWebActivity web = Robolectric.buildActivity(MyWebActivity.class, plan).setup().get();
        String loaded = shadowOf((WebView) web.findViewById(R.id.myweb_view)).getLastLoadedUrl();
        String timestamp = loaded.replaceAll(".*timestamp=(\\d+).*", "$1");
        assertTrue(loaded.startsWith(plan.getStringExtra("url") + "?&userid=" + userId + "&timestamp="));
        assertTrue(loaded.contains("&sign=" + MD5Util.encode(timestamp + "SIGN_SALT_PLACEHOLDER" + userId) + "&"));
    }

    @Test
    public void weightLinkOpensTheScale() throws Exception {
        MainActivity main = healthTab();
        main.findViewById(R.id.weigth_measure).performClick();
        assertEquals(WeightSuperviseActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
