package it.garnotix.ble.core.connection;

import it.garnotix.ble.core.device.Device;

/**
 * BLEChannel registers for these events through the service binder and forwards each one to its
 * own listener.
 */
public interface BLEConnectionServiceListener {
    void gattConnected(Device device);

    void gattDisconnected();

    void gattConnectionError();

    /**
     * @param pairedAccessPacket il pacchetto scritto sulla macchinetta, oppure null
     * @param responsePacket il nuovo pacchetto inviato dalla macchinetta
     */
    void responsePacketAvailable(String pairedAccessPacket, String responsePacket);
}
