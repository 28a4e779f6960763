package it.garnotix.ble.core.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.ble.core.access_packet.AccessPacketsSet;
import it.garnotix.ble.core.advertisement.AdvertisementParser;

import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID;
import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK;
import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_11_ADVERTISED_SERVICE_UUID;
import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_7_ADVERTISED_SERVICE_UUID;
import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_8_ADVERTISED_SERVICE_UUID;
import static it.garnotix.ble.core.util.ConstantsBLE.FIRMWARE_9_ADVERTISED_SERVICE_UUID;

/**
 * Oggetto che rappresenta un singolo dispositivo BLE con cui l'app deve affrontare una connessione e una comunicazione.
 * Ogni dispositivo è rappresentato da un MAC address, un nome e un UUID del servizio SelfBlue BLE da esso fornito.
 * Le classi esterne interagiscono utilizzando i costruttori e i metodi pubblici forniti.
 */
public class Device {

    // BlueTooth device nativo
    private final BluetoothDevice bluetoothDevice;
    // Servizio SelfBlue Bluetooth Low Energy corrispondente al modello di macchinetta
    private final String advertisedServiceUUID;

    // Contiene i dati che la macchinetta annuncia in broadcast all'interno del pacchetto-annuncio.
    private final AdvertisementParser advertisementParser;

    // Vero nel momento in cui si è creata una connessione con una singola macchinetta
    private boolean connected;
    // Connessione GATT con la macchinetta
    private BluetoothGatt bluetoothGatt;
    // Stato di abbinamento: Vero quando la macchinetta SelfBlue è abbinata ad uno degli account dell'utente
    private boolean pairedToAUserWallet;
    // Numero di volte in cui l'app ha provato a connettersi ad un dispositivo
    private int connectionAttempts;

    // Pacchetti di accesso corrispondenti all'account di un utente
    private AccessPacketsSet pairedAccessPacketSet;

    // Se false, l'apertura non è autorizzata
    private boolean authorized = true;

    // Indica se il dispositivo è ritenuto attivo
    private boolean enabled;

    // Costruttore
    Device(BluetoothDevice bluetoothDevice, String advertisedServiceUUID, AdvertisementParser advertisementParser) {
        this.bluetoothDevice = bluetoothDevice;
        this.advertisedServiceUUID = advertisedServiceUUID;
        this.advertisementParser = advertisementParser;
        // Valori iniziali:
        this.connected = false;
        this.bluetoothGatt = null;
        this.pairedToAUserWallet = false;
        this.connectionAttempts = 0;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
    public AdvertisementParser getAdvertisementParser() {
        return advertisementParser;
    }
    public String getAdvertisedServiceUUID() {
        return advertisedServiceUUID;
    }
    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }
    public AccessPacketsSet getPairedAccessPacketSet() {
        return pairedAccessPacketSet;
    }

    /**
     * @return Il nome user-friendly della macchinetta, senza il prefisso "nfc" o "th9"
     */
    public String getReadableName() {
        // getName may be null. Both prefix checks return false on null, so null is returned
        // unchanged.
        String deviceName = bluetoothDevice.getName();
        if (DeviceUtil.hasNfcPrefix(deviceName)) {
            // Substring tronca i primi tre caratteri "nfc" da deviceName:
            return deviceName.substring(3);
        }
        // Substring tronca i primi tre caratteri "th9" da deviceName:
        if (DeviceUtil.hasTritechPrefix(deviceName)) {
            // Cutting 3 characters relies on both prefixes being exactly 3 characters long, e.g.
            // "th9Bar" becomes "Bar".
            return deviceName.substring(3);
        }
        else {
            return deviceName;
        }
    }
    public boolean isNfcDevice() {
        return DeviceUtil.hasNfcPrefix(this.bluetoothDevice.getName());
    }
    public boolean isTritechDevice() {
        return DeviceUtil.hasTritechPrefix(this.bluetoothDevice.getName());
    }

    /**
     * Getter per il MAC-address fornito dal suo BluetoothDevice.
     */
    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    /**
     * Returns null when no access packet set is paired. Firmware 10, 10 speak and 11 get the
     * 63-byte packet. Firmware 7, 8, 9 and any unrecognised UUID fall through to the 40-byte
     * packet.
     */
    public String getPairedAccessPacket() {
        if (pairedAccessPacketSet == null) {
            return null;
        }
        // Seleziona il pacchetto-accesso di 63 bytes oppure 40 bytes in base al firmware della macchinetta:
        // firmware 10 or 11 -> 63 bytes, oppure
        // firmware 7,8 o 9 -> 40 bytes.
        switch (advertisedServiceUUID) {
            case FIRMWARE_10_ADVERTISED_SERVICE_UUID:
            case FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK:
            case FIRMWARE_11_ADVERTISED_SERVICE_UUID:
                return pairedAccessPacketSet.getAccessPacket63bytes();
            case FIRMWARE_7_ADVERTISED_SERVICE_UUID:
            case FIRMWARE_8_ADVERTISED_SERVICE_UUID:
            case FIRMWARE_9_ADVERTISED_SERVICE_UUID:
            default:
                return pairedAccessPacketSet.getAccessPacket40bytes();
        }
    }
    public int getConnectionAttempts() {
        return connectionAttempts;
    }
    public boolean isConnected() {
        return connected;
    }
    public boolean isPairedToAUserWallet() {
        return pairedToAUserWallet;
    }
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Indica se il set di pacchetti di accesso abbinato è scaduto; il pacchetto controllato
     * dipende dal firmware della macchinetta.
     */
    public boolean accessPacketSetNeedsToBeUpdated() {
        // The set is used without a null check, so call this only after setPairedAccessPacketSet
        // with a non-null set. Otherwise it throws NullPointerException. A null
        // advertisedServiceUUID also throws, because switching on a null String does.
        switch (advertisedServiceUUID) {
            case FIRMWARE_10_ADVERTISED_SERVICE_UUID:
            case FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK:
            case FIRMWARE_11_ADVERTISED_SERVICE_UUID:
                return pairedAccessPacketSet.accessPacket63bytesIsOutdated();
            case FIRMWARE_7_ADVERTISED_SERVICE_UUID:
            case FIRMWARE_8_ADVERTISED_SERVICE_UUID:
            case FIRMWARE_9_ADVERTISED_SERVICE_UUID:
            default:
                return pairedAccessPacketSet.accessPacket40bytesIsOutdated();
        }
    }

    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Restituisce il tipo della promozione Free Drinks non ancora conclusa valida per questa macchinetta,
     * oppure 0 se non ce n'è nessuna.
     */
    public int getAvailablePromotionType() {
        // getPairedAccessPacket is called twice, so the packet is parsed from its second result. A
        // null packet or a failed parse both mean no promotion (0).
        if (getPairedAccessPacket() == null) {
            return 0;
        }
        AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(getPairedAccessPacket()).build();
        if (accessPacketParser == null) {
            return 0;
        }
        if (!accessPacketParser.hasUnfinishedFreeDrinksPromotion()) {
            return 0;
        }

        // Tenendo conto del tipo di promozione (a quale macchina è dedicata)...
        switch (accessPacketParser.getPromotionType()) {

            // Promozione legata all'ID della macchina:
            case 2:
            // Types 2 to 4 must match the advertised machine id, and types 5 to 7 the advertised
            // machine type. Any other type is returned without a machine check.
            case 3:
            case 4:
                // ... e dell'ID della macchinetta puntata:
                if (accessPacketParser.getPromotionMachine() != advertisementParser.getMachineId()) {
                    return 0;
                }
                // Altrimenti esci dallo switch e restituisci "promotionType"
                break;

            // Promozione legata al tipo di macchina:
            case 5:
            case 6:
            case 7:
                if (accessPacketParser.getPromotionMachine() != advertisementParser.getMachineType()) {
                    return 0;
                }
                // Altrimenti esci dallo switch e restituisci "promotionType"
                break;
        }
        // Reached only when the promotion is unfinished and its machine check, if any, passed.
        return accessPacketParser.getPromotionType();
    }

    /**
     * Only the two firmware 10 UUIDs count here. Firmware 11 returns false even though
     * getPairedAccessPacket gives it the 63-byte packet.
     */
    public boolean hasExtendedPacketFirmware() {
        switch (advertisedServiceUUID) {
            case FIRMWARE_10_ADVERTISED_SERVICE_UUID:
            case FIRMWARE_10_ADVERTISED_SERVICE_UUID_SPEAK:
                return true;
        }
        return false;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }
    public void setConnected(boolean connected) {
        this.connected = connected;
    }
    public void setIsPaired(boolean pairedToAUserWallet) {
        this.pairedToAUserWallet = pairedToAUserWallet;
    }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    /**
     * No upper bound is enforced here; the counter only grows while this Device lives.
     */
    public void incrementConnectionAttempts() { connectionAttempts++; }
    public void setPairedAccessPacketSet(AccessPacketsSet pairedAccessPacketSet) {
        this.pairedAccessPacketSet = pairedAccessPacketSet;
    }
    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }
}
