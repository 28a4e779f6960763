/*
 * Runs a bound Android service that connects to one BLE device, walks it through a fixed GATT
 * exchange and reports each outcome to a listener registered through the binder. A delayed connect
 * opens or reuses the device's BluetoothGatt, and discovery fills selfblueCharacteristics from one
 * service. Indications are then enabled on the credit characteristic and, once that descriptor
 * write completes, on the error characteristic, after which the paired access packet is written
 * and the listener is told the device is connected. Disconnection mirrors this: indications are
 * disabled one at a time before the link is dropped. The listener must be registered through the
 * binder before any of this runs, because every step reads observerWeakReference.
 */
package it.garnotix.ble.core.connection;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import it.garnotix.ble.core.device.Device;
import it.garnotix.ble.core.device.DeviceManager;
import it.garnotix.ble.core.util.Converters;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BLEConnectionService extends Service {

    private final static String LOG_TAG = "BLEConnectionService";

    /**
     * One binder instance per service, returned on every bind.
     */
    private final IBinder mBinder = new SelfBlueBLEServiceBinder();
    /**
     * Every callback and public method reads the listener from here and stops early when it has
     * been collected.
     */
    private WeakReference<BLEConnectionServiceListener> observerWeakReference;
    /**
     * A single callback object serves every GATT opened by connect, so each callback maps the
     * BluetoothGatt it receives back to a Device through DeviceManager.
     */
    private final BluetoothGattCallback mGattCallback = new SelfBlueGattCallback();

    /**
     * Keyed by the lowercase text of each characteristic UUID, as produced by UUID.toString, so
     * lookups must use lowercase literals. It is filled only in onServicesDiscovered and replaced
     * on bind and on every connect attempt.
     */
    private Map<String, BluetoothGattCharacteristic> selfblueCharacteristics;
    /**
     * Set only when a STATE_CONNECTED event arrives. A disconnect clears its connected flag but
     * leaves the reference, so later calls still see the last device.
     */
    private Device connectedDevice;

    /**
     * Bound to the main looper, so the delayed connect work runs on the main thread even when a
     * retry is started from a GATT callback thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Applied before every connect attempt, including the retries started by tryingReconnection.
     */
    private static final int SAFETY_SELFBLUE_DELAY_MILLISECONDS = 300;

    public class SelfBlueBLEServiceBinder extends Binder {
        public BLEConnectionService getService() {
            return BLEConnectionService.this;
        }

        /**
         * Replaces any earlier listener. Only a weak reference is kept, so the caller must hold
         * the listener itself.
         */
        public void setServiceObserver(BLEConnectionServiceListener observer) {
            observerWeakReference = new WeakReference<>(observer);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Starts each binding with an empty map, so characteristics from an earlier binding are
        // not reused.
        selfblueCharacteristics = new HashMap<>();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // close shuts every device known to DeviceManager, not only connectedDevice.
        close();
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called
        // such that resources are cleaned up properly. In this particular example,
        // close() is
        // invoked when the UI is disconnected from the Service.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Closes all devices again in case the service is destroyed without an unbind.
        close();
        stopSelf();
        super.onDestroy();
    }

    //region public

    // Gestiamo il delay di avvio connessione in caso di reconnect dopo un 133.
    public void connect(Device device) {
        Log.i(LOG_TAG, "connecting device");
        // Returns at once. The caller learns the result only through listener callbacks that
        // arrive after the 300 ms delay and the GATT events that follow.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A fresh map per attempt, so characteristics found on an earlier GATT are not
                // looked up on this one.
                selfblueCharacteristics = new HashMap<>();
                // This counter is what tryingReconnection compares with 3 when a status 133
                // disconnect arrives.
                device.incrementConnectionAttempts();
                Log.d(LOG_TAG, "ConnectionAttempts: " + device.getConnectionAttempts());

                // An existing BluetoothGatt is reused with connect(); a new one is created only
                // when the device has none. A disconnect closes the GATT and clears it from the
                // Device.
                if (device.getBluetoothGatt() == null) {
                    BluetoothGatt bluetoothGatt;
                    // We want to directly connect to the device, so we are setting the autoConnect
                    // parameter to false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 the overload with a transport argument exists, and
                        // TRANSPORT_LE requests the LE transport explicitly.
                        bluetoothGatt = device.getBluetoothDevice().connectGatt(BLEConnectionService.this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    } else {
                        bluetoothGatt = device.getBluetoothDevice().connectGatt(BLEConnectionService.this, false, mGattCallback);
                    }
                    // Stored on the Device so later callbacks can resolve the Device from this
                    // GATT and a retry can reuse it.
                    device.setBluetoothGatt(bluetoothGatt);
                } else {
                    BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
                    // Reconnects on the kept GATT. This is the path a status 133 retry takes,
                    // because that branch does not close or clear the GATT.
                    bluetoothGatt.connect();
                }
            }
        }, SAFETY_SELFBLUE_DELAY_MILLISECONDS);
    }

    /**
     * Writes a hex-encoded selection to the selection characteristic. Its write completion is
     * ignored in onCharacteristicWrite, so the listener hears nothing when the write succeeds;
     * only a missing device or characteristic is reported, as gattConnectionError.
     */
    public void writeSelectionOnConnectedDevice(String selection) {
        Log.i(LOG_TAG, "writeSelectionOnConnectedDevice()");
        // observerWeakReference is set only through the binder's setServiceObserver; the weak reference
        // does not keep the listener alive.
        BLEConnectionServiceListener observer = observerWeakReference.get();

        if (observer == null ) {
            Log.e(LOG_TAG,"Errore: observer = null in writeSelectionOnConnectedDevice()");
            return;
        }

        if (connectedDevice == null) {
            Log.e(LOG_TAG,"Errore: connectedDevice == null in writeSelectionOnConnectedDevice()");
            observer.gattConnectionError();
            return;
        }

        // Present only after onServicesDiscovered found the expected service on the current
        // connection.
        BluetoothGattCharacteristic selectionCharacteristic = selfblueCharacteristics.get("467cc72b-e592-40f6-813d-374a42540d51");

        if (selectionCharacteristic == null) {
            Log.e(LOG_TAG,"Errore: selectionCharacteristic == null in writeSelectionOnConnectedDevice()");
            observer.gattConnectionError();
            return;
        }

        // The selection string is decoded from hex with Converters.hexToBytes before it is set on
        // the characteristic.
        selectionCharacteristic.setValue(Converters.hexToBytes(selection));
        connectedDevice.getBluetoothGatt().writeCharacteristic(selectionCharacteristic);

    }

    /**
     * For five advertised service UUIDs, disconnection starts by disabling the credit indication,
     * and the descriptor callbacks finish the chain. The other listed UUID and any unlisted one
     * drop the link directly.
     */
    public void unsubscribeFromBLECharacteristicsAndDisconnect() {
        if (connectedDevice ==  null) {
            Log.e(LOG_TAG,"Errore: connectedDevice == null in unsubscribeFromBLECharacteristicsAndDisconnect()");
            return;
        }

        // The switch matches the advertised UUID text exactly, including letter case.
        switch (connectedDevice.getAdvertisedServiceUUID()) {
            case "61638842-bb05-4a55-9d72-c5b88ae8d29c":
            case "c986c85b-ea8e-4dcc-9681-063e53173a64":
            case "7d1b149f-78a0-4bf2-9b4e-5d59813b6038":
            case "65a7daed-c24e-4e5f-b9a1-55ad1092a0ea":
            case "46b33cf9-bcd9-4b0a-b6b0-8656b00a2072":
                BluetoothGatt bluetoothGatt = connectedDevice.getBluetoothGatt();
                BluetoothGattCharacteristic creditCharacteristic = selfblueCharacteristics.get("ff627610-3e4b-4187-80c6-552cb3232350");

                // Without a GATT or a credit characteristic the unsubscribe chain cannot start, so
                // the link is dropped directly.
                if ((bluetoothGatt == null) || (creditCharacteristic == null)) {
                    disconnect(connectedDevice);
                } else {
                    // The disable write completes in onDescriptorWrite, which sees the disable
                    // value and continues with continueWithTheDisconnectionSequence. That
                    // unsubscribes the error characteristic and then disconnects.
                    unsubscribeFromIndicateCharacteristic(bluetoothGatt, creditCharacteristic);
                }

                break;

            // Devices advertising this UUID, which is also the service searched in discovery, skip
            // unsubscribing.
            case "15cee831-f3b1-4713-af20-d6dbdd4c37aa":
                disconnect(connectedDevice);
                break;

            default:
                Log.e(LOG_TAG, "Errore: disconnessione da dispositivo con UUID non previsto");
                disconnect(connectedDevice);
        }
    }
    //endregion

    // SelfBlue GATT Callback
    // region BluetoothGattCallback

    private class SelfBlueGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            Log.i(LOG_TAG, "onConnectionStateChange()");

            // With no listener the whole event is dropped, including the close and clean-up steps
            // below.
            BLEConnectionServiceListener observer = observerWeakReference.get();
            if (observer == null) {
                Log.e(LOG_TAG,"Errore: observer = null in onConnectionStateChange");
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(LOG_TAG, "onConnectionStateChange, status = GATT_SUCCESS");
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        Log.i(LOG_TAG, "onConnectionStateChange, newState = STATE_CONNECTED");
                        // The GATT is mapped back to the Device through DeviceManager.
                        Device device = DeviceManager.getInstance().getDevice(bluetoothGatt);

                        if (device == null) {
                            Log.e(LOG_TAG,"Errore: device = null");
                            return;
                        }

                        // Recorded before discovery because the later steps, such as the credit
                        // write and the gattConnected report, read connectedDevice.
                        connectedDevice = device;
                        connectedDevice.setConnected(true);
                        // Discovery completes asynchronously in onServicesDiscovered, which starts
                        // the subscriptions.
                        bluetoothGatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.i(LOG_TAG, "onConnectionStateChange, newState = STATE_DISCONNECTED");
                        if (connectedDevice != null) {
                            connectedDevice.setConnected(false);
                        }

                        try {
                            bluetoothGatt.close();
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Errore in deleteAllDevices(): eccezione su deviceBluetoothGatt.close() - " + e.getMessage());
                        }
                        // Clearing the closed GATT from its Device makes the next connect create a
                        // new one rather than reuse a closed one.
                        forgetClosedGatt(bluetoothGatt);
                        observer.gattDisconnected();
                        break;
                    default:
                        // Status is success, but newState is neither DISCONNECTED nor CONNECTED
                        Log.e(LOG_TAG, "onConnectionStateChange, newState inaspettato: " + newState);
                        break;
                }
            } else if (status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED && tryingReconnection(bluetoothGatt, status, newState)) {
                Log.w(LOG_TAG, "Attenzione: status = 133, ritento connessione");
            } else {
                // Evento di disconnessione, o con GATT_ERROR o con newState = BluetoothProfile.STATE_DISCONNECTED
                Log.e(LOG_TAG, "Errore: disconnessione con errore o avviata dalla macchina\n- status: " + status + " - new state: " + newState);
                // This branch covers every non-success status that is not retried, whatever
                // newState is.
                if (connectedDevice != null) {
                    connectedDevice.setConnected(false);
                }

                try {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "Errore: eccezione su gatt.disconnect() on newState == BluetoothProfile.STATE_DISCONNECTED");
                }
                // As in the clean disconnect, the closed GATT is cleared so a later connect starts
                // over.
                forgetClosedGatt(bluetoothGatt);

                // Notifico l'errore
                observer.gattConnectionError();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery only a log line is written, and the listener receives no
            // callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();

                for (BluetoothGattService service : services) {

                    // Only this service is used. If it is absent nothing further happens and the
                    // connection stays up with no listener callback.
                    if (service.getUuid().toString().equals("15cee831-f3b1-4713-af20-d6dbdd4c37aa")) {
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            String characteristicStringUUID = characteristic.getUuid().toString();
                            // Every characteristic of the service is stored, including the
                            // selection, credit-write and error characteristics looked up later.
                            selfblueCharacteristics.put(characteristicStringUUID, characteristic);
                        }

                        BluetoothGattCharacteristic creditCharacteristic = selfblueCharacteristics.get("ff627610-3e4b-4187-80c6-552cb3232350");
                        if (creditCharacteristic == null) {
                            Log.e(LOG_TAG, "Errore: Il dispositivo bluetooth NoN contiene la caratteristica relativa al credito utente");
                            return;
                        }
                        // The first link of the connection chain: its descriptor write completes
                        // in onDescriptorWrite, which continues to the error characteristic.
                        subscribeToIndicateCharacteristic(gatt, creditCharacteristic);
                    }
                }
            } else {
                Log.e(LOG_TAG, "onServicesDiscovered - status: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            Log.d(LOG_TAG, "onCharacteristicWrite: " + characteristic.getUuid().toString());
            String characteristicUUID = characteristic.getUuid().toString();
            // Selection writes end here without any report, so this callback reports only the
            // credit write made by writeCreditOnConnectedDevice.
            if (characteristicUUID.equals("467cc72b-e592-40f6-813d-374a42540d51")) {
                return;
            }

            BLEConnectionServiceListener observer = observerWeakReference.get();
            if (observer == null) {
                Log.e(LOG_TAG,"Errore: observer = null in onCharacteristicWrite");
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(LOG_TAG,"Errore: onCharacteristicWrite - status: " + status);
                observer.gattConnectionError();
                return;
            }

            if (connectedDevice == null) {
                Log.e(LOG_TAG,"Errore: connectedDevice == null in onCharacteristicWrite()");
                observer.gattConnectionError();
                return;
            }

            // The last step of a successful connection: discovery, both subscriptions and the
            // access packet write have completed.
            observer.gattConnected(connectedDevice);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            Log.i(LOG_TAG, "onDescriptorWrite - status: " + status + "  - UUID: " + descriptor.getUuid());
            // Only a successful descriptor write moves a sequence forward. On failure the chain
            // stops after the log line, and the listener is not told.
            Boolean goodStatus = (status == BluetoothGatt.GATT_SUCCESS);
            // Compares the content of the value set before the write. Only the disable value
            // selects the disconnection sequence, and any other value, such as the indication
            // value, selects the connection sequence.
            boolean descriptorDisabled = Arrays.equals(
                    descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            );

            if (goodStatus) {
                if (descriptorDisabled) {
                     continueWithTheDisconnectionSequence(gatt, descriptor);
                }
                else {
                     continueWithTheConnectionSequence(gatt, descriptor);
                }
            } else {
                Log.e(LOG_TAG, "onDescriptorWrite, descriptorDisabled: " + descriptorDisabled);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            Log.i(LOG_TAG, "onCharacteristicChanged - UUID: " + characteristic.getUuid());

            BLEConnectionServiceListener observer = observerWeakReference.get();
            if (observer == null) {
                Log.e(LOG_TAG,"Errore: observer = null in onCharacteristicChanged");
                return;
            }

            // Only the credit characteristic's changes are forwarded, with the raw bytes
            // hex-encoded through Converters.bytesToHex.
            if ("ff627610-3e4b-4187-80c6-552cb3232350".equals(characteristic.getUuid().toString())) {
                String payload = Converters.bytesToHex(characteristic.getValue());
                // The first argument is the connected device's paired access packet, or null when
                // there is no device or no packet.
                observer.responsePacketAvailable((connectedDevice != null) && (connectedDevice.getPairedAccessPacket() != null) ? connectedDevice.getPairedAccessPacket() : null, payload);
            }
        }

        // region CONNESSIONE E DISCONNESSIONE
        // Nb: Le condizioni come characteristicWritten sono inserite perché siamo di fronte ad
        // una sorta di macchina a stati asincrona, in cui le chiamate a queste funzioni
        // possono avvenire in ordini imprevedibili.
        private void continueWithTheConnectionSequence(BluetoothGatt gatt,
                                                       BluetoothGattDescriptor descriptor) {
            // The characteristic that owns the written descriptor is compared by reference with
            // the objects stored in selfblueCharacteristics to tell which step just finished.
            BluetoothGattCharacteristic characteristicWritten = descriptor.getCharacteristic();

            BluetoothGattCharacteristic creditNotifyCharacteristic = selfblueCharacteristics.get("ff627610-3e4b-4187-80c6-552cb3232350");
            BluetoothGattCharacteristic errorNotifyCharacteristic = selfblueCharacteristics.get("256c62bc-dedd-4c5c-b32c-cd9ba6c8c51b");

            // Dopo aver sottoscritto alla characteristic creditNotifyCharacteristic, sottoscriviamo a errorNotifyCharacteristic
            if (characteristicWritten == creditNotifyCharacteristic) {
                // Descriptor writes are chained one at a time: the error characteristic is
                // subscribed only after the credit descriptor write completes, because a GATT
                // client runs one operation at a time. If the error characteristic is absent, the
                // credit is written directly.
                if (errorNotifyCharacteristic == null) {
                    Log.e(LOG_TAG, "Errore: Il dispositivo bluetooth NoN contiene la caratteristica relativa agli errori");
                    writeCreditOnConnectedDevice();
                    return;
                }
                subscribeToIndicateCharacteristic(gatt, errorNotifyCharacteristic);
            }
            // Sottoscrizioni completate: scriviamo il credito dell'utente
            else if (characteristicWritten == errorNotifyCharacteristic) {
                Log.d(LOG_TAG, "connectionSequence - getDevice GATT_SUCCESS and descriptors written");
                writeCreditOnConnectedDevice();
            }
        }

        // Non esiste una chiamata unica che disinscrive da tutte le notifiche:
        // ci disinscriviamo una characteristic alla volta
        private void continueWithTheDisconnectionSequence(BluetoothGatt gatt,
                                                          BluetoothGattDescriptor descriptor) {
            // Mirrors the connection sequence: after the credit descriptor is disabled, the error
            // one is, and then the link is dropped.
            BluetoothGattCharacteristic characteristicWritten = descriptor.getCharacteristic();

            BluetoothGattCharacteristic creditNotifyCharacteristic = selfblueCharacteristics.get("ff627610-3e4b-4187-80c6-552cb3232350");
            BluetoothGattCharacteristic errorNotifyCharacteristic = selfblueCharacteristics.get("256c62bc-dedd-4c5c-b32c-cd9ba6c8c51b");

            if (characteristicWritten == creditNotifyCharacteristic) {
                if (errorNotifyCharacteristic == null) {
                    Log.e(LOG_TAG, "Errore: Il dispositivo bluetooth NoN contiene la caratteristica relativa agli errori");
                    // disconnect checks for a null device and GATT, so this is reached even when
                    // the error characteristic was never found.
                    disconnect(connectedDevice);
                    return;
                }
                unsubscribeFromIndicateCharacteristic(gatt, errorNotifyCharacteristic);
            } else if (characteristicWritten == errorNotifyCharacteristic) {
                Log.d(LOG_TAG, "disconnectionSequence - getDevice GATT_SUCCESS and descriptors written");
                // Only requests the disconnect; closing and clearing the GATT happens when
                // STATE_DISCONNECTED arrives.
                disconnect(connectedDevice);
            }
        }

        /** The next connect to the device of a closed GATT creates a new one. */
        private void forgetClosedGatt(BluetoothGatt bluetoothGatt) {
            // The Device is looked up again from the GATT, because connectedDevice may be unset.
            Device disconnectedDevice = DeviceManager.getInstance().getDevice(bluetoothGatt);
            if (disconnectedDevice != null) {
                disconnectedDevice.setBluetoothGatt(null);
            }
        }

        /**
         * Returns true only when a Device is found and its attempt count is below 3, and in that
         * case it has already scheduled connect. For example, counts 1 and 2 retry, while count 3
         * returns false and the caller reports an error.
         */
        private Boolean tryingReconnection(BluetoothGatt bluetoothGatt, int status, int newState) {
            Boolean toReturn = false;
            Device device = DeviceManager.getInstance().getDevice(bluetoothGatt);
            if (device == null) {
                return toReturn;
            }
            int oldConnectionAttempts = device.getConnectionAttempts();
            Log.e(LOG_TAG, "Connection Error - status: " + status + " - new state: " + newState + "old connectionAttempts: " + oldConnectionAttempts);

            if (oldConnectionAttempts < 3) {
                connect(device);
                return true;
            }
            return toReturn;
        }
        //endregion

    } // End of Bluetooth Gatt callback
    //endregion

    // private region
    //region private

    private void close() {
        // Closing is delegated to DeviceManager for every device it holds.
        Log.d(LOG_TAG, "close()");
        DeviceManager.getInstance().closeAllDevices();
    }

    /**
     * Only asks the GATT to disconnect. The close and the listener report follow in
     * onConnectionStateChange once the disconnected state arrives.
     */
    private void disconnect(Device device) {
        Log.d(LOG_TAG, "disconnect(Device device)");

        if (device == null) {
            Log.e(LOG_TAG, "device == null");
            return;
        }

        BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
        if (bluetoothGatt == null) {
            Log.e(LOG_TAG, "bluetoothGatt of device == null");
            return;
        }

        bluetoothGatt.disconnect();
    }

    //endregion

    // region private BLE ISC
    private void writeCreditOnConnectedDevice() {
        Log.i(LOG_TAG, "writeCreditOnConnectedDevice()");

        BLEConnectionServiceListener observer = observerWeakReference.get();
        if (observer == null) {
            Log.e(LOG_TAG,"Errore: observer = null in writeCreditOnConnectedDevice()");
            return;
        }

        if (connectedDevice == null) {
            Log.e(LOG_TAG,"Errore: connectedDevice == null in writeCreditOnConnectedDevice()");
            observer.gattConnectionError();
            return;
        }

        String pairedAccessPacket = connectedDevice.getPairedAccessPacket();

        if (pairedAccessPacket == null) {
            Log.e(LOG_TAG,"Errore: pairedAccessPacket == null in writeCreditOnConnectedDevice()");
            observer.gattConnectionError();
            return;
        }

        // Looked up from the map filled during discovery. If it is absent, the connection chain
        // ends with an error rather than gattConnected.
        BluetoothGattCharacteristic creditWriteTypeCharacteristic = selfblueCharacteristics.get("9d8f30d6-3a7e-4129-8847-ad22118ad16c");

        if (creditWriteTypeCharacteristic == null) {
            Log.e(LOG_TAG,"Errore: creditWriteCharacteristic == null in writeCreditOnConnectedDevice()");
            observer.gattConnectionError();
            return;
        }

        // Inserendo l'Access Packet nella caratteristica creditWriteTypeCharacteristic
        // la macchina scatena la callback onCharacteristicWrite
        byte[] valueToWrite = Converters.hexToBytes(pairedAccessPacket);
        // The access packet is decoded from hex with Converters.hexToBytes before it is written.
        creditWriteTypeCharacteristic.setValue(valueToWrite);
        // Completion arrives in onCharacteristicWrite, which turns a successful write into
        // gattConnected.
        connectedDevice.getBluetoothGatt().writeCharacteristic(creditWriteTypeCharacteristic);
    }

    /* Enable indications of changes on the characteristic */
    private void subscribeToIndicateCharacteristic(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        // Enabling writes the indication value, which onDescriptorWrite routes to the connection
        // sequence.
        setNotificationStateToIndicateCharacteristic(true, bluetoothGatt, characteristic);
    }

    /* Disable notifications of changes on the characteristic */
    private void unsubscribeFromIndicateCharacteristic(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        // Disabling writes the disable value, which onDescriptorWrite routes to the disconnection
        // sequence.
        setNotificationStateToIndicateCharacteristic(false, bluetoothGatt, characteristic);
    }

    /**
     * Two steps are needed: setCharacteristicNotification only changes local delivery, while the
     * descriptor write tells the device itself to start or stop sending indications.
     */
    private void setNotificationStateToIndicateCharacteristic(Boolean enabled, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // Client Characteristic Configuration Descriptor
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        // The value chosen here is what onDescriptorWrite compares with DISABLE_NOTIFICATION_VALUE
        // to decide which sequence to continue.
        descriptor.setValue((enabled) ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // The write is asynchronous, and its result arrives in onDescriptorWrite, so the next
        // subscription waits for that callback.
        bluetoothGatt.writeDescriptor(descriptor);
    }
    //endregion private

}
