package it.garnotix.myapplication.nfc;

import android.nfc.tech.NfcA;

import it.garnotix.myapplication.dto.ReadTagDTO;

import java.io.IOException;
import java.util.Arrays;

/**
 * NTAG213 commands over NfcA. The tag keeps merchant id and machine id (2 bytes each, big endian)
 * in page 4, readable only after PWD_AUTH.
 */
public class NTAG213_Commands {

    private static final byte PWD_AUTH = (byte) 0x1B;
    private static final byte READ = (byte) 0x30;
    private static final byte DATA_PAGE = 0x04;

    /**
     * Throws IOException when the tag refuses the password (NAK), answers with another PACK, or is
     * lost.
     */
    public static ReadTagDTO authenticateAndReadData(NfcA nfcA, byte[] pwd, byte[] ack) throws IOException {
        byte[] authCommand = new byte[5];
        authCommand[0] = PWD_AUTH;
        // The command is 0x1B followed by the 4 password bytes. A pwd shorter than 4 bytes throws
        // IndexOutOfBoundsException.
        System.arraycopy(pwd, 0, authCommand, 1, 4);
        byte[] pack = nfcA.transceive(authCommand);
        // Compares the whole answer, so ack must hold exactly the expected PACK bytes.
        if (!Arrays.equals(pack, ack)) {
            throw new IOException("PACK inatteso dal tag");
        }
        // READ answers with four pages (16 bytes) starting from the one asked.
        byte[] data = nfcA.transceive(new byte[]{READ, DATA_PAGE});
        // Example: bytes 0x01 0x2C give merchant id 300, in the range 0 to 65535.
        int merchantId = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        int machineId = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        return new ReadTagDTO(merchantId, machineId);
    }
}
