/*
 * Walks the app's screens end to end under Robolectric, saving a screenshot of each. It goes from
 * the manifest's launcher entry through the guide, sign-in, registration and the header screen,
 * then to each main tab. show builds an activity, shoots it and advances a shared step counter
 * that numbers the files. next follows the intent the previous screen started, so each step relies
 * on that screen having started one. Registration waits for the verification code StubServer
 * stores for the number, then types it in.
 */
package com.prideren.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.prideren.client.activity.MainActivity;
import com.prideren.client.application.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * Starts the app as a person would (README's start command): the backend stand-in, the real
 * MyApplication, the manifest's MAIN/LAUNCHER activity, then each screen it leads to, saved as
 * target/screens/start_*.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner extends AppTestSupport {
    /**
     * Pre-incremented in show, so the first file is start_1_...; the tab loop continues the same
     * numbering.
     */
    private int step;

    private Activity show(Class<? extends Activity> type, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        screenshot(activity, "start_" + (++step) + "_" + type.getSimpleName());
        System.out.println("screen " + step + ": " + type.getSimpleName());
        return activity;
    }

    @SuppressWarnings("unchecked")
    private Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // If the previous screen started nothing, getNextStartedActivity returns null and this
        // line throws.
        return show((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    @Test
    public void start() throws Exception {
        MyApplication app = MyApplication.getContext();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity that matches MAIN/LAUNCHER in this package; an empty result
        // throws here.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        // The activity is always built as MainActivity; the resolved launcher name only goes into
        // the intent's component.
        Activity main = show(MainActivity.class, launch);

        Activity guide = next(main);
        ((ViewPager) guide.findViewById(R.id.activity_guide_viewPager)).setCurrentItem(2);
        // Reuses the current step number with a _last suffix, so this shot sorts beside the
        // guide's first one.
        screenshot(guide, "start_" + step + "_GuideActivity_last");
        guide.findViewById(R.id.btn_go_home).performClick();
        final Activity login = next(guide);

        login.findViewById(R.id.register_but).performClick();
        final Activity register = next(login);
        ((EditText) register.findViewById(R.id.phone_num)).setText("13900000000");
        register.findViewById(R.id.get_code).performClick();
        // Polls until StubServer has stored a code for the number; reading it earlier would type
        // null.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stub.store.code("13900000000") != null;
            }
        });
        ((EditText) register.findViewById(R.id.code_number)).setText(stub.store.code("13900000000"));
        ((EditText) register.findViewById(R.id.password)).setText("start1");
        ((EditText) register.findViewById(R.id.re_password)).setText("start1");
        register.findViewById(R.id.register_but).performClick();
        // Registration counts as done once the register screen finishes. The next activity it
        // started is the header screen.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return register.isFinishing();
            }
        });
        final Activity head = next(register);
        ((EditText) head.findViewById(R.id.activity_updateheaderimg_edit)).setText("新用户");
        // Leaves the header screen after a nickname has been typed.
        head.findViewById(R.id.goback).performClick();

        // A second MainActivity is built from the same launch intent for the tab screenshots; next
        // is not used here.
        Activity home = show(MainActivity.class, launch);
        int[] tabs = {R.id.tab_health, R.id.tab_community, R.id.tab_profile};
        for (int tab : tabs) {
            home.findViewById(tab).performClick();
            // settle runs the main looper for a while so each tab's background work can finish.
            // The file name then uses the tab's resource entry name, such as tab_health.
            settle();
            screenshot(home, "start_" + (++step) + "_tab_" + home.getResources().getResourceEntryName(tab));
        }
    }
}
