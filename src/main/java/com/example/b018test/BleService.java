/*
 * Runs a Bluetooth LE GATT client as a bound service. initBluetoothDevice opens a connection, and
 * the shared callback then discovers services, picks a notify/write characteristic pair and writes
 * the CCCD to turn notifications on, broadcasting each step locally. Outgoing frames go through
 * writeValue into a queue that writeNext drains one write at a time; each onCharacteristicWrite
 * releases the next frame. The current gatt, the chosen characteristics and the queue flags are
 * shared between callers and GATT callbacks, with writeQueue as the lock for queue and
 * characteristic state. Frames passed to writeValue before a pair has been chosen are dropped, so
 * callers must wait for discovery to finish before writing.
 */
package com.example.b018test;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.LinkedList;
import java.util.UUID;

/**
 * GATT link to the band. Replies arrive as ACTION_DATA_AVAILABLE broadcasts on the
 * LocalBroadcastManager, and ActivityTrackerManager is told it is connected only once
 * notifications are on (ACTION_GATT_ENABLENOTIY).
 */
public class BleService extends Service {

    private static final String TAG = "BleService";

    /**
     * Connection events are broadcast in the order connected, services discovered, notifications
     * enabled; disconnected can come at any point.
     */
    public static final String ACTION_GATT_CONNECTED = "com.jstyle.ble.service.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.jstyle.ble.service.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.jstyle.ble.service.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.jstyle.ble.service.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_ENABLENOTIY = "com.jstyle.ble.service.ACTION_GATT_ENABLENOTIY";
    /**
     * Carries a copy of the notified bytes, so receivers cannot change the service's array.
     */
    public static final String EXTRA_DATA = "com.jstyle.ble.service.EXTRA_DATA";

    /** Standard client characteristic configuration descriptor. */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Hands out this service instance to clients binding in the same process.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Set on each initBluetoothDevice; while it is still null, broadcast falls back to the service
     * itself.
     */
    private Context context;
    /**
     * Looked up once and then reused across connections.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The only gatt whose callbacks are acted on; null when there is no connection. It is replaced
     * or nulled before the old one is closed.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Set together with notifyCharacteristic on service discovery and cleared on close or
     * disconnect, always under the writeQueue lock.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /** True while connectGatt runs, so callbacks it makes before returning the gatt are kept. */
    private boolean connecting;

    /** Frames waiting to be written; one write is in flight at a time. */
    private final LinkedList<byte[]> writeQueue = new LinkedList<byte[]>();
    /**
     * True from a started writeCharacteristic until its onCharacteristicWrite; while true,
     * writeNext sends nothing.
     */
    private boolean writing;
    /**
     * Re-entrancy guard: a nested writeNext on the same thread returns at once and leaves the
     * sending to the outer loop.
     */
    private boolean draining;

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * Clients reach the service only through LocalBinder.getService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Clears the queue and releases the gatt before the service goes away.
        closeGatt();
        super.onDestroy();
    }

    /**
     * Starts a GATT connection to address, closing any previous one. Returns false if Bluetooth is
     * not available or the address is invalid.
     */
    public boolean initBluetoothDevice(String address, Context context) {
        // The application context is preferred, so the service does not hold on to a shorter-lived
        // caller context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (bluetoothAdapter == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                bluetoothAdapter = manager.getAdapter();
            }
        }
        // On failure here any existing connection is left untouched.
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // The old gatt is closed and the field nulled first, so its late callbacks count as stale.
        closeGatt();
        // While connectGatt runs, bluetoothGatt is null; this flag makes isStale accept callbacks
        // delivered before connectGatt returns.
        connecting = true;
        try {
            bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "bad address " + address, e);
            return false;
        } finally {
            // Reset on every path, including the exception path, so later callbacks are judged
            // only by the gatt identity.
            connecting = false;
        }
        // connectGatt can return null, which is reported as false.
        return bluetoothGatt != null;
    }

    /**
     * Only requests the disconnect; the queue is cleared and the gatt closed later, in
     * onConnectionStateChange with STATE_DISCONNECTED.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /** Queues a frame. Dropped silently when there is no connection or write characteristic. */
    public void writeValue(byte[] frame) {
        synchronized (writeQueue) {
            if (frame == null || bluetoothGatt == null || writeCharacteristic == null) {
                return;
            }
            // The frame is cloned so that later changes to the caller's array do not alter what
            // gets sent.
            writeQueue.add(frame.clone());
        }
        // Called outside the lock, but writeNext takes the same lock itself.
        writeNext();
    }

    /**
     * Sends queued frames one at a time. A write callback that comes back synchronously (as the
     * Robolectric shadow does) re-enters here and is absorbed by the draining flag; the loop then
     * goes on with the next frame.
     */
    private void writeNext() {
        // Example: with frames A and B queued, A is started and writing becomes true, so the loop
        // stops; onCharacteristicWrite clears writing and calls writeNext again, which then sends
        // B.
        synchronized (writeQueue) {
            if (draining) {
                return;
            }
            draining = true;
            try {
                while (!writing && !writeQueue.isEmpty()) {
                    // The fields are read into locals once per frame, so one write uses a matching
                    // gatt and characteristic.
                    BluetoothGatt gatt = bluetoothGatt;
                    BluetoothGattCharacteristic c = writeCharacteristic;
                    // Once the connection or characteristic is gone, every queued frame is
                    // discarded.
                    if (gatt == null || c == null) {
                        writeQueue.clear();
                        break;
                    }
                    byte[] frame = writeQueue.poll();
                    // Set before the write call, so that a callback firing inside
                    // writeCharacteristic clears it afterwards rather than being overwritten and
                    // stalling the queue.
                    writing = true;
                    c.setValue(frame);
                    if (!gatt.writeCharacteristic(c)) {
                        // Not started: drop this frame and go on.
                        writing = false;
                    }
                }
            } finally {
                // Runs in finally so an exception cannot leave draining stuck at true, which would
                // block every later write.
                draining = false;
            }
        }
    }

    private void closeGatt() {
        // Queue and characteristic state are cleared under the lock that writeValue and writeNext
        // use.
        synchronized (writeQueue) {
            writeQueue.clear();
            writing = false;
            writeCharacteristic = null;
            notifyCharacteristic = null;
        }
        if (bluetoothGatt != null) {
            BluetoothGatt gatt = bluetoothGatt;
            // The field is nulled before close so that any callback from this gatt is treated as
            // stale.
            bluetoothGatt = null;
            gatt.close();
        }
    }

    private void broadcast(Intent intent) {
        // Broadcasts stay in-process through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context != null ? context : this).sendBroadcast(intent);
    }

    /** Events from a gatt that has been closed or replaced are ignored. */
    private boolean isStale(BluetoothGatt gatt) {
        // Example: after switching from gatt A to gatt B, events from A are stale because A != B.
        // During connectGatt, bluetoothGatt is null and connecting is true, so events are let
        // through.
        return gatt != bluetoothGatt && !(connecting && bluetoothGatt == null);
    }

    /**
     * One callback object serves every gatt this service opens, so each handler checks isStale
     * before acting.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (isStale(gatt)) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery is started only after the connected broadcast; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Applies the same cleanup as closeGatt, for a remote drop or after disconnect().
                synchronized (writeQueue) {
                    writeQueue.clear();
                    writing = false;
                    writeCharacteristic = null;
                    notifyCharacteristic = null;
                }
                // The field is nulled only if it still refers to this gatt.
                if (gatt == bluetoothGatt) {
                    bluetoothGatt = null;
                }
                gatt.close();
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery returns silently; no characteristics are set, so writeValue keeps
            // dropping frames.
            if (isStale(gatt) || status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            // The band's UUIDs are not known here: take the first service that has both a notify
            // and a write characteristic.
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic notify = null;
                BluetoothGattCharacteristic write = null;
                // Within one service, the first notifying and the first writable characteristic
                // are taken; a single characteristic with both properties can fill both roles.
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = c;
                    }
                    if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        write = c;
                    }
                }
                if (notify != null && write != null) {
                    // A characteristic that only supports write-without-response is switched to
                    // that write type so that writes are accepted.
                    if ((write.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                        write.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                    // Locked because writeValue and writeNext read these fields from other
                    // threads.
                    synchronized (writeQueue) {
                        writeCharacteristic = write;
                        notifyCharacteristic = notify;
                    }
                    enableNotification(gatt, notify);
                    // Stops at the first service that qualifies; later services are not examined.
                    return;
                }
            }
            Log.e(TAG, "no service with notify and write characteristics");
        }

        private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic notify) {
            // Notifications need both the local enable and the CCCD write to the device; this
            // method stops after logging if either prerequisite fails.
            if (!gatt.setCharacteristicNotification(notify, true)) {
                Log.e(TAG, "setCharacteristicNotification failed");
                return;
            }
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD);
            if (descriptor == null) {
                Log.e(TAG, "notify characteristic has no 2902 descriptor");
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The outcome of this write arrives in onDescriptorWrite.
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (isStale(gatt)) {
                return;
            }
            // Only a successful write of the CCCD produces the notifications-enabled broadcast;
            // other descriptor writes are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && CCCD.equals(descriptor.getUuid())) {
                broadcast(new Intent(ACTION_GATT_ENABLENOTIY));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (isStale(gatt)) {
                return;
            }
            synchronized (writeQueue) {
                // Cleared whatever the status is, so a failed write still lets the next frame go.
                writing = false;
            }
            writeNext();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Older callback form; the value is read from the characteristic itself.
            dataAvailable(gatt, characteristic.getValue());
        }

        // API 33+ calls only this one; it does not call the two-argument form, so each change is
        // broadcast once.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value) {
            dataAvailable(gatt, value);
        }

        private void dataAvailable(BluetoothGatt gatt, byte[] value) {
            if (isStale(gatt) || value == null) {
                return;
            }
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // Null values are skipped, and a copy is broadcast rather than the callback's array.
            intent.putExtra(EXTRA_DATA, value.clone());
            broadcast(intent);
        }
    };
}
