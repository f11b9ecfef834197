/*
 * Drives the weight-supervision screens under Robolectric against the server in `stub`: every test
 * gets a signed-in account from the @Before method, seeds scale users and records, opens a screen,
 * and then checks views, toasts, dialogs, started intents and stored rows. The @Before method also
 * grants the Bluetooth permissions, reports BLE as supported, switches the shadow adapter on, and
 * resets two statics that would otherwise carry over between tests. The BLE tests call
 * connectScale first, which fills the fff1, fff4 and gatt fields that scaleSends then uses to push
 * notification frames into the app's GATT callback. Network results arrive asynchronously, so the
 * tests poll with waitFor and waitText before they assert.
 */
package com.prideren.client.weight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.prideren.client.AppTestSupport;
import com.prideren.client.R;
import com.prideren.client.activity.AddWeightUserActivity;
import com.prideren.client.activity.MyWebActivity;
import com.prideren.client.activity.UserWeightHistoryActivity;
import com.prideren.client.activity.UserWeightHistoryDetailActivity;
import com.prideren.client.activity.WeightSuperviseActivity;
import com.prideren.client.blu.weight.BlueSingleton;
import com.prideren.client.blu.weight.service.BluetoothLeService;
import com.prideren.client.entity.WeightUserDetailEntity;
import com.prideren.client.network.UploadWeightUserData;
import com.prideren.client.views.HorizontalListView;
import com.prideren.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Issue 7: the body-weight scale's users, measuring over BLE, manual entry, figures and history. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeightTest extends AppTestSupport {
    /**
     * Address of the simulated scale; the same string goes to getRemoteDevice and to
     * notifyConnection, so the connection reported belongs to the device the screen chose.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * January 1st thirty years before the current year, so a user born then has already turned 30
     * whenever the test runs; e.g. in year Y it reads (Y-30)-01-01.
     */
    private static final String BIRTHDAY = (Calendar.getInstance().get(Calendar.YEAR) - 30) + "-01-01";
    private Application app;
    private BluetoothAdapter adapter;
    /**
     * The signed-in account row, kept so scaleUser and record can read its userid.
     */
    private JSONObject account;
    /**
     * Set by open(); tests call controller.pause().resume() on it to make the screen load its user
     * list again.
     */
    private ActivityController<WeightSuperviseActivity> controller;
    private WeightSuperviseActivity screen;

    @Before
    public void bluetooth() throws Exception {
        // A fresh account for each test, signed in at once so the screens see its userid.
        account = account("13900000001", "123456");
        signIn("13900000001", "123456");
        // the band stays off: BLE is there only for the scale screen
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the permission checks for scanning and connecting pass under the
        // shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // On by default; refusingBluetoothClosesTheScreen switches it off again to reach the
        // enable request.
        shadowOf(adapter).setEnabled(true);
        // both live in statics that outlast a test
        setStatic(BlueSingleton.class, "uniqueInstance", null);
        setStatic(WeightSuperviseActivity.class, "receiverReleased", true);
    }

    /**
     * Writes a static field by reflection, ignoring private access; getDeclaredField does not
     * search superclasses, so type must declare the field itself or NoSuchFieldException is
     * thrown.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** A scale user of the signed-in account, 30 years old. */
    private int scaleUser(String name, String sex, String height) {
        // The true argument makes fastjson keep the keys in insertion order.
        JSONObject user = new JSONObject(true);
        // The user belongs to the signed-in account; listsTheAccountsUsers shows that rows with
        // another userid are left out of the strip.
        user.put("userid", account.getIntValue("userid"));
        user.put("truename", name);
        user.put("sex", sex);
        user.put("birthday", BIRTHDAY);
        user.put("bodyheight", height);
        user.put("goalweight", "60");
        // insert fills in the generated key under weightuserid, and that id is returned for record
        // and for intent extras.
        return stub.store.insert("weightusers", user, "weightuserid").getIntValue("weightuserid");
    }

    /** A scale record, uploaded as the screen uploads one. */
    private void record(int weightUserId, String weight, String bmi, String fat) throws Exception {
        // Goes through the app's own upload request rather than writing the store, so the stored
        // row has the same shape as one the screen uploads; RespCode must be 1, so a rejected
        // upload fails the test here.
        assertEquals(1, new UploadWeightUserData().request(weightUserId, account.getIntValue("userid"), "170", weight,
                bmi, "50", fat, "8", "1500", "55", "4", "1").RespCode);
    }

    private void open() throws Exception {
        // setup() runs create, start, post-create, resume and visible, so the screen's loads
        // begin; callers then wait for the results.
        controller = Robolectric.buildActivity(WeightSuperviseActivity.class).setup();
        screen = controller.get();
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if the
        // activity has no such view.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitText(final int id, final String expected) throws Exception {
        // Polls through waitFor until the screen's view shows exactly expected.
        waitFor(() -> expected.equals(text(screen, id)));
    }

    private HorizontalListView users() {
        return (HorizontalListView) screen.findViewById(R.id.activity_weight_supervise_lv);
    }

    /** A view in the topmost window (popups included) that has it. */
    private static <T extends View> T popupView(int id) {
        // The window roots are copied into a list, and the walk runs from the last root back, so a
        // popup above the activity is searched before the activity itself.
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null) {
                // Unchecked cast: a wrong T only fails where the caller assigns the result.
                return (T) view;
            }
        }
        // Fails the test instead of returning null when no window holds the id.
        throw new AssertionError("no view " + id);
    }

    /** A finger's tap in the middle of a view, given to its parent. */
    private static void tap(View view) {
        // Centre in the parent's coordinates, taken from getLeft and getTop, which is why the
        // events go to the parent and not to the view; e.g. left 100 and width 80 give x = 140.
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        // Down and up share one down time, and the up comes 50 ms later, well under the platform's
        // long-press timeout, so the pair reads as a tap.
        long now = SystemClock.uptimeMillis();
        // The view must be attached; a detached view has a null parent, and this line or the next
        // would fail.
        View parent = (View) view.getParent();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A range panel: its two bounds and the grade whose marker shows. */
    private static String panel(View include) {
        // Checks blue, then green, then orange, and reports the first visible marker, so if two
        // are visible the earlier colour wins; with none visible the grade is none.
        String grade = include.findViewById(R.id.include_weight_supervice_detail_blue_img).getVisibility() == View.VISIBLE
                ? "blue" : include.findViewById(R.id.include_weight_supervice_detail_green_img).getVisibility() == View.VISIBLE
                ? "green" : include.findViewById(R.id.include_weight_supervice_detail_orange_img).getVisibility() == View.VISIBLE
                ? "orange" : "none";
        // Joins the two bounds with a dash and appends the grade, e.g. bounds 18.5 and 24 with the
        // orange marker read "18.5-24 orange".
        return ((TextView) include.findViewById(R.id.include_weight_supervice_detail_one_num)).getText() + "-"
                + ((TextView) include.findViewById(R.id.include_weight_supervice_detail_two_num)).getText() + " " + grade;
    }

    private static boolean dialogShown(String message) {
        // The recorded list keeps dialogs that were shown earlier, so a dialog only counts if it
        // is still showing and its message matches exactly; String.valueOf turns a null message
        // into "null".
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listsTheAccountsUsersWithTheLatestRecordAndSwitches() throws Exception {
        // Two users of the account and one with userid 999 are seeded; the strip must list just
        // the account's two.
        int zhang = scaleUser("张三", "1", "170");
        int li = scaleUser("李四", "2", "160");
        JSONObject stranger = new JSONObject();
        stranger.put("userid", 999);
        stranger.put("truename", "别人");
        stub.store.insert("weightusers", stranger, "weightuserid");
        // Zhang gets two records; the screen must show the later upload (70, 24.2, 21), not 72.
        record(zhang, "72", "24.9", "22");
        record(zhang, "70", "24.2", "21");
        record(li, "55", "21.5", "25");
        open();
        // Waits for 70 specifically, so a screen showing the older 72 keeps waiting until the wait
        // gives up.
        waitText(R.id.activity_weight_supervise_weight_tv, "70");
        assertEquals(2, users().getAdapter().getCount());
        assertEquals("24.2", text(screen, R.id.activity_weight_supervise_bmi_num));
        assertEquals("21", text(screen, R.id.activity_weight_supervise_zhifang_tv));
        // With BMI 24.2 the feipang marker is visible; after switching to Li's 21.5, the biaozhun
        // marker is checked instead.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_weight_supervise_feipang).getVisibility());
        screenshot(screen, "weight_users");
        // Children are laid out in list order, so child 1 is the second user, Li.
        assertEquals("李四", ((TextView) users().getChildAt(1).findViewById(R.id.listitem_weight_tv)).getText());

        // A real touch sequence is used so the strip's own touch handling selects the item, not a
        // direct click call.
        tap(users().getChildAt(1));
        waitText(R.id.activity_weight_supervise_weight_tv, "55");
        assertEquals("21.5", text(screen, R.id.activity_weight_supervise_bmi_num));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activity_weight_supervise_biaozhun).getVisibility());
    }

    @Test
    public void choosingAUserWhileTheListReloads() throws Exception {
        scaleUser("张三", "1", "170");
        scaleUser("李四", "2", "160");
        open();
        waitFor(() -> users().getAdapter() != null && users().getAdapter().getCount() == 2);
        // The registered handler for the user list is read by reflection from the stub's handlers
        // map, where the key is the lower-case path, so the replacement below can wrap it.
        Field handlers = StubServer.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        StubServer.Handler list = ((Map<String, StubServer.Handler>) handlers.get(stub)).get("health/weightuserlist.aspx");
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // The wrapper signals asked when the request arrives, then blocks for up to 10 s on answer
        // before handing over to the original handler, so the reply's content is unchanged and
        // only its timing moves.
        stub.on("Health/WeightUserList.aspx", request -> {
            asked.countDown();
            answer.await(10, TimeUnit.SECONDS);
            return list.handle(request);
        });
        // Pause then resume makes the screen ask for its user list again, which is the request the
        // latch catches.
        controller.pause().resume();
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // The second item is clicked while the reload is still pending.
        users().performItemClick(null, 1, 1);
        answer.countDown();
        // Passes once the reply has been handled, the list is back at two entries, and the screen
        // is still open.
        waitFor(() -> users().getAdapter().getCount() == 2 && !screen.isFinishing());
    }

    @Test
    public void addsAUserAfterCheckingTheFields() throws Exception {
        open();
        // With no users the status view is visible and the strip is GONE.
        waitFor(() -> screen.findViewById(R.id.activity_weight_supervise_lv_status).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, users().getVisibility());
        screen.findViewById(R.id.activity_weight_supervise_add).performClick();
        // getNextStartedActivity removes the intent from the queue; Robolectric records the start
        // without launching anything, so the add screen is built from that intent on the next
        // line.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddWeightUserActivity.class.getName(), next.getComponent().getClassName());
        final AddWeightUserActivity add = Robolectric.buildActivity(AddWeightUserActivity.class, next).setup().get();
        View ok = add.findViewById(R.id.activity_add_weight_user_success);

        // Validation as this test walks through it: empty fields first; then height 90, outside
        // 100-225; then weight 200, outside 30-180; then the decimal weight 68.5. Each failed
        // check shows its own toast.
        ok.performClick();
        assertEquals("请填写完整后提交!", lastToast());
        ((EditText) add.findViewById(R.id.activity_add_weight_user_name)).setText("王五");
        ((EditText) add.findViewById(R.id.activity_add_weight_user_height)).setText("90");
        ((EditText) add.findViewById(R.id.activity_add_weight_user_weight)).setText("60");
        add.findViewById(R.id.activity_add_weight_user_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a 0-based month, so 4 is May and the field reads 1990-05-20.
        picker.updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted date callback so the field shows the chosen date before it is checked.
        ShadowLooper.idleMainLooper();
        assertEquals("1990-05-20", text(add, R.id.activity_add_weight_user_date));
        ok.performClick();
        assertEquals("身高要在 100cm - 225cm 之间", lastToast());
        ((EditText) add.findViewById(R.id.activity_add_weight_user_height)).setText("175");
        ((EditText) add.findViewById(R.id.activity_add_weight_user_weight)).setText("200");
        ok.performClick();
        assertEquals("体重要在 30kg--180kg 之间", lastToast());
        ((EditText) add.findViewById(R.id.activity_add_weight_user_weight)).setText("68.5");
        ok.performClick();
        assertEquals("身高和体重请填写整数", lastToast());

        ((EditText) add.findViewById(R.id.activity_add_weight_user_weight)).setText("68");
        ok.performClick();
        // The save completes asynchronously, so the test polls until the add screen is finishing
        // before it reads the toast and the store.
        waitFor(add::isFinishing);
        assertEquals("添加成功!", lastToast());
        JSONObject row = stub.store.findOne("weightusers", "truename", "王五");
        assertEquals(account.getString("userid"), row.getString("userid"));
        // Sex is 1 though the test never chose one, so that is the form's value as opened; the
        // entered weight 68 is stored as goalweight.
        assertEquals("1|175|1990-05-20|68", row.getString("sex") + "|" + row.getString("bodyheight") + "|"
                + row.getString("birthday") + "|" + row.getString("goalweight"));

        // Resuming reloads the list, which now has the new user, so the strip shows and the status
        // view hides.
        controller.pause().resume();
        waitFor(() -> users().getVisibility() == View.VISIBLE && users().getAdapter().getCount() == 1);
        assertEquals(View.GONE, screen.findViewById(R.id.activity_weight_supervise_lv_status).getVisibility());
    }

    /**
     * Filled by connectScale and used by scaleSends and the tests; null until a scale is
     * connected.
     */
    private BluetoothGattCharacteristic fff1;
    private BluetoothGattCharacteristic fff4;
    private BluetoothGatt gatt;

    /**
     * Expands a 16-bit id into the Bluetooth base UUID, e.g. fff0 gives
     * 0000fff0-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Finds the scale, chooses it and lets it connect; returns once notifications are on. */
    private void connectScale() throws Exception {
        // The service is created directly and its binder is registered for bindService, so the
        // screen's bind reaches this very instance.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(null));
        // the phone has a notification sound for the app to play
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // Service fff0 holds the writable fff1 and the notifying fff4; the app turns notifications
        // on by writing fff4's 2902 descriptor.
        final BluetoothGattService scale = new BluetoothGattService(uuid("fff0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        fff1 = new BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        fff4 = new BluetoothGattCharacteristic(uuid("fff4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        fff4.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        scale.addCharacteristic(fff1);
        scale.addCharacteristic(fff4);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Body Scale");
        // Runs when a GATT connection is made, and only then does the scale offer its service and
        // allow notifications on fff4.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(scale);
            shadowOf(g).allowCharacteristicNotification(fff4);
        });

        // The device button starts a scan; the test then feeds the scale to the one registered LE
        // scan callback, with RSSI -50 and an empty scan record.
        screen.findViewById(R.id.activity_weight_supervise_device).performClick();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        final ListView devices = popupView(R.id.pop_weight_superviser_devices_lv);
        waitFor(() -> devices.getAdapter().getCount() == 1);
        // Builds the row view through the adapter, so its name can be read without waiting for
        // layout.
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("Body Scale", text(row, R.id.device_name));
        devices.performItemClick(row, 0, 0);
        // Choosing the row makes the app open a GATT connection; waiting for exactly one shows
        // that it connected once.
        waitFor(() -> shadowOf(device).getBluetoothGatts().size() == 1);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(MAC);
        final BluetoothGattDescriptor cccd = fff4.getDescriptor(uuid("2902"));
        // The descriptor value stays null until the app writes it, so this waits for that write,
        // and the next line checks it holds the enable-notifications value.
        waitFor(() -> cccd.getValue() != null);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, cccd.getValue());
    }

    /**
     * Overload for views that are not in an activity, such as adapter rows.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void scaleSends(String hex) {
        // Two hex digits per byte, so an odd trailing digit is dropped; e.g. "cf00" gives {0xcf,
        // 0x00}, and the cast wraps values above 0x7f to negative bytes.
        byte[] frame = new byte[hex.length() / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The value is set before the callback fires, because the app reads the frame from the
        // characteristic.
        fff4.setValue(frame);
        // Calls the app's GATT callback directly, as a notification from the scale would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, fff4);
    }

    @Test
    public void measuresWithTheScaleAndUploadsTheRecord() throws Exception {
        scaleUser("张三", "1", "170");
        open();
        // The screen shows this toast when the user has no record yet; waiting for it means the
        // first load is done before connecting.
        waitFor(() -> "暂无测量数据".equals(lastToast()));
        connectScale();
        // profile: man, 170 cm, 30 years, xor check
        assertArrayEquals(new byte[]{(byte) 0xfe, 1, 1, 0, (byte) 0xaa, 0x1e, 1, (byte) 0xb5}, fff1.getValue());

        scaleSends("cf009e0002bc00d21c01f408022605dc");
        // The frame leads to an upload through the app, so the test waits until the stub store has
        // the row.
        waitFor(() -> stub.store.table("weights").size() == 1);
        JSONObject row = stub.store.table("weights").get(0);
        assertEquals("70|24.2|21|50|8|55|2.8|1500|1", row.getString("weight") + "|" + row.getString("bmi") + "|"
                + row.getString("fat") + "|" + row.getString("muscle") + "|" + row.getString("visceralfat") + "|"
                + row.getString("water") + "|" + row.getString("bone") + "|" + row.getString("basalmetabolism") + "|"
                + row.getString("flag"));
        waitText(R.id.activity_weight_supervise_bmi_num, "24.2");
        // Figures in display order: weight, fat, muscle, visceral fat, water, bone, kcal; each
        // text is followed by a space.
        int[] ids = {R.id.activity_weight_supervise_weight_tv, R.id.activity_weight_supervise_zhifang_tv,
                R.id.activity_weight_supervise_jirou_tv, R.id.activity_weight_supervise_neizang_tv,
                R.id.activity_weight_supervise_shuifen_tv, R.id.activity_weight_supervise_guliang_tv,
                R.id.activity_weight_supervise_kcal_tv};
        String shown = "";
        for (int id : ids) {
            shown += text(screen, id) + " ";
        }
        assertEquals("70 21 50 8 55 2.8 1500 ", shown);
        // Clicking the bone figure opens its range panel, where the bone value 2.8 falls in
        // 2.4-3.4 with the green marker.
        screen.findViewById(R.id.activity_weight_supervise_bone_ll).performClick();
        assertEquals("2.4-3.4 green", panel(screen.findViewById(R.id.activity_weight_supervise_bone_include)));
        assertTrue(dialogShown("数据获取成功!"));
        screenshot(screen, "weight_measured");
    }

    @Test
    public void scaleReportingAFailedConnectionUploadsNothing() throws Exception {
        scaleUser("张三", "1", "170");
        open();
        waitFor(() -> "暂无测量数据".equals(lastToast()));
        connectScale();
        // Two frames that differ only in their last byte; the test waits for the failure dialog
        // only after the second, and settle lets pending work end before it checks that no weight
        // row was stored.
        scaleSends("fd3100000000003f");
        settle();
        scaleSends("fd31000000000031");
        waitFor(() -> dialogShown("连接失败,请重新连接测量"));
        settle();
        assertTrue(stub.store.table("weights").isEmpty());
    }

    @Test
    public void manualEntryShowsLiveBmiAndStoresTheRecord() throws Exception {
        scaleUser("张三", "1", "170");
        open();
        waitFor(() -> users().getAdapter() != null && users().getAdapter().getCount() == 1);
        // Opens the manual-entry popup; height is prefilled from the user's 170 cm.
        screen.findViewById(R.id.activity_weight_supervise_intput).performClick();
        EditText height = popupView(R.id.popwindow_weight_intput_height);
        assertEquals("170", height.getText().toString());
        ((EditText) popupView(R.id.popwindow_weight_intput_weight)).setText("65");
        TextView bmi = popupView(R.id.popwindow_weight_intput_bmi);
        // 65 / 1.7² = 22.49, shown as 22.5.
        assertEquals("22.5", bmi.getText().toString());
        height.setText(".");
        // A height of "." cannot be parsed, and the BMI is blanked instead of failing.
        assertEquals("", bmi.getText().toString());
        height.setText("180");
        // 65 / 1.8² = 20.06, shown as 20.1.
        assertEquals("20.1", bmi.getText().toString());
        popupView(R.id.popwindow_weight_intput_success).performClick();

        waitText(R.id.activity_weight_supervise_weight_tv, "65");
        JSONObject row = stub.store.table("weights").get(0);
        // A manual record is stored with the edited height 180, the live BMI, and fat and flag
        // both 0.
        assertEquals("65|180|20.1|0|0", row.getString("weight") + "|" + row.getString("height") + "|"
                + row.getString("bmi") + "|" + row.getString("fat") + "|" + row.getString("flag"));
        assertEquals("20.1", text(screen, R.id.activity_weight_supervise_bmi_num));
    }

    @Test
    public void figuresOpenTheirRangesAndTheHistoryLinkOpensThePage() throws Exception {
        int zhang = scaleUser("张三", "1", "170");
        record(zhang, "70", "24.2", "21");
        open();
        waitText(R.id.activity_weight_supervise_weight_tv, "70");
        screen.findViewById(R.id.activity_weight_supervise_weight_ll).performClick();
        // Both panels can be open at once; a second click on weight then hides only its own panel.
        screen.findViewById(R.id.activity_weight_supervise_fat_ll).performClick();
        assertEquals("18.5-24 orange", panel(screen.findViewById(R.id.activity_weight_supervise_weight_include)));
        assertEquals("11-16 orange", panel(screen.findViewById(R.id.activity_weight_supervise_fat_include)));
        screenshot(screen, "weight_figures");
        screen.findViewById(R.id.activity_weight_supervise_weight_ll).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.activity_weight_supervise_weight_include).getVisibility());

        screen.findViewById(R.id.activity_weight_supervise_history).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(MyWebActivity.class.getName(), web.getComponent().getClassName());
        // The history link opens the web screen with the user's id in the url and the user's name
        // as the title.
        assertEquals("http://api.health.example/Health/WeightHistoryList.aspx?weightuserid=" + zhang,
                web.getStringExtra("url"));
        assertEquals("张三", web.getStringExtra("title"));
    }

    @Test
    public void historyListsTheRecordsAndOpensOne() throws Exception {
        int zhang = scaleUser("张三", "1", "170");
        record(zhang, "72", "24.9", "22");
        record(zhang, "66", "22.8", "15");
        // Extras the history screen is given: the scale user's id under "userid", plus name, sex,
        // birthday and height.
        Intent intent = new Intent(app, UserWeightHistoryActivity.class).putExtra("userid", zhang)
                .putExtra("username", "张三").putExtra("sex", "1").putExtra("birthday", BIRTHDAY)
                .putExtra("bodyheight", "170");
        UserWeightHistoryActivity history = Robolectric.buildActivity(UserWeightHistoryActivity.class, intent).setup().get();
        final ListView list = (ListView) history.findViewById(R.id.activity_user_weight_hirstory_listview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the newest record: 66, uploaded second, comes before 72.
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("66kg BMI 22.8", text(newest, R.id.item_weight_history_weight) + " "
                + text(newest, R.id.item_weight_history_bmi));
        screenshot(history, "weight_history");

        list.performItemClick(newest, 0, 0);
        Intent next = shadowOf(history).getNextStartedActivity();
        UserWeightHistoryDetailActivity detail = Robolectric.buildActivity(UserWeightHistoryDetailActivity.class, next)
                .setup().get();
        // The detail title is the createtime of the second stored row, which is the 66 record
        // opened from row 0.
        assertEquals(stub.store.table("weights").get(1).getString("createtime"),
                text(detail, R.id.activity_user_weight_hirstory_detail_title));
        assertEquals("66", text(detail, R.id.activity_weight_detail_weight_tv));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.activity_weight_detail_biaozhun).getVisibility());
        detail.findViewById(R.id.activity_weight_detail_fat_ll).performClick();
        assertEquals("11-16 green", panel(detail.findViewById(R.id.activity_weight_detail_fat_include)));
        screenshot(detail, "weight_record_detail");
    }

    @Test
    public void recordDetailAtTheEndOfAnAgeBracketWithBlankBmiAndBone() throws Exception {
        WeightUserDetailEntity record = new WeightUserDetailEntity();
        record.weight = "70";
        record.bmi = "";
        record.bone = "";
        // One entity is used twice with only basalmetabolism changed: a man aged 49 with 1500
        // kcal, then a woman aged 69 with 1110 kcal; the birthday falls on June 1st of the current
        // year minus the age.
        for (String[] sexAgeKcal : new String[][]{{"1", "49", "1500"}, {"2", "69", "1110"}}) {
            record.basalmetabolism = sexAgeKcal[2];
            String birthday = (Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(sexAgeKcal[1])) + "-06-01";
            Intent intent = new Intent(app, UserWeightHistoryDetailActivity.class).putExtra("detail", record)
                    .putExtra("sex", sexAgeKcal[0]).putExtra("birthday", birthday).putExtra("bodyheight", "170");
            UserWeightHistoryDetailActivity detail = Robolectric.buildActivity(UserWeightHistoryDetailActivity.class,
                    intent).setup().get();
            // Each getDrawable call returns a new Drawable, so the constant states are compared to
            // show it is the same resource.
            assertEquals(detail.getResources().getDrawable(R.drawable.ico_normal).getConstantState(),
                    detail.findViewById(R.id.activity_weight_detail_kcal_img).getBackground().getConstantState());
            detail.findViewById(R.id.activity_weight_detail_kcal_ll).performClick();
            // The kcal panel's two bounds both equal the entered figure, with the green marker.
            assertEquals(sexAgeKcal[2] + "-" + sexAgeKcal[2] + " green",
                    panel(detail.findViewById(R.id.activity_weight_detail_kcal_include)));
            detail.findViewById(R.id.activity_weight_detail_bone_ll).performClick();
            // A blank bone value shows this toast when its figure is clicked.
            assertEquals("暂无数据", lastToast());
        }
    }

    @Test
    public void refusingBluetoothClosesTheScreen() throws Exception {
        // With the adapter off, the screen starts ACTION_REQUEST_ENABLE for a result on opening.
        shadowOf(adapter).setEnabled(false);
        open();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Replying RESULT_CANCELED to that request makes the screen finish.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());
    }
}
