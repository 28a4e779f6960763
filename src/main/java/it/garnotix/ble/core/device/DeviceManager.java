package it.garnotix.ble.core.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import it.garnotix.ble.core.advertisement.AdvertisementParser;

import java.util.Vector;

/**
 * Singleton che contiene la lista viva dei dispositivi trovati dalla scansione; gli adapter delle
 * griglie leggono direttamente questo Vector.
 */
public class DeviceManager {

    private static final String LOG_TAG = "DeviceManager";
    private static DeviceManager instance;

    /**
     * Vector locks each call on itself, but iteration is not locked unless the caller holds the
     * Vector's lock.
     */
    private final Vector<Device> devices = new Vector<>();

    private DeviceManager() {
    }

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /**
     * Returns the live list, not a copy; the grids see every add and clear.
     */
    public Vector<Device> getAllDevices() {
        return devices;
    }

    public boolean devicesWereFound() {
        return !devices.isEmpty();
    }

    /**
     * Crea e aggiunge il dispositivo; restituisce null se un dispositivo con lo stesso MAC address
     * è già nella lista.
     */
    public synchronized Device addDevice(BluetoothDevice bluetoothDevice, String advertisedServiceUUID, AdvertisementParser advertisementParser) {
        for (Device device : devices) {
            if (device.getAddress().equals(bluetoothDevice.getAddress())) {
                return null;
            }
        }
        Device device = new Device(bluetoothDevice, advertisedServiceUUID, advertisementParser);
        devices.add(device);
        return device;
    }

    /**
     * Il dispositivo è cercato per MAC address, così da trovarlo anche quando la callback GATT
     * arriva prima che la connessione sia stata salvata nel Device.
     */
    public Device getDevice(BluetoothGatt bluetoothGatt) {
        String address = bluetoothGatt.getDevice().getAddress();
        // Locking the Vector makes concurrent adds wait during the lookup.
        synchronized (devices) {
            for (Device device : devices) {
                if (device.getAddress().equals(address)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * With duplicate machine ids, the first listed device wins.
     */
    public Device getDevice(int machineId) {
        for (Device device : devices) {
            if (device.getAdvertisementParser().getMachineId() == machineId) {
                return device;
            }
        }
        return null;
    }

    public void closeAllDevices() {
        for (Device device : devices) {
            BluetoothGatt bluetoothGatt = device.getBluetoothGatt();
            if (bluetoothGatt == null) {
                continue;
            }
            try {
                bluetoothGatt.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Errore in closeAllDevices(): eccezione su deviceBluetoothGatt.close() - " + e.getMessage());
            }
            // Cleared even when close threw, so the device never keeps a reference to a closed
            // connection.
            device.setBluetoothGatt(null);
        }
    }

    public void deleteAllDevices() {
        // Connections are closed before the devices are dropped from the list.
        closeAllDevices();
        devices.clear();
    }
}
