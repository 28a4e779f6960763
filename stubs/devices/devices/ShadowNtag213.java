/*
 * Stand-in for an NTAG213 NFC tag, as a Robolectric shadow of NfcA (android.nfc.tech.NfcA has no
 * shadow of its own). The tag is the 45 pages of 4 bytes of an NTAG213: user memory from page 4,
 * AUTH0 in page 0x29, ACCESS (PROT bit) in page 0x2A, PWD in page 0x2B, PACK in page 0x2C.
 * transceive answers READ (0x30, 16 bytes from a page) and PWD_AUTH (0x1B, the PACK); a wrong
 * password or a read of a protected page without authentication is a NAK, which Android reports as
 * an IOException. present() programs the tag a test puts in the field: its merchant id and machine
 * id in page 4, password and PACK, and all user pages protected against reading. Its superclass
 * ShadowTagConnection shadows connect and close; tests list both in @Config(shadows = ...).
 */
package devices;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(NfcA.class)
public class ShadowNtag213 extends ShadowTagConnection {

    private static final int PAGES = 45;
    private static final int AUTH0_PAGE = 0x29;
    private static final int ACCESS_PAGE = 0x2A;
    private static final int PWD_PAGE = 0x2B;
    private static final int PACK_PAGE = 0x2C;
    private static final int PROT_BIT = 0x80;

    /** The tag in the field, shared by every NfcA the app gets for it. */
    private static byte[] memory;
    private boolean authenticated;

    /** Puts a programmed tag in the field. */
    public static void present(int merchantId, int machineId, byte[] pwd, byte[] pack) {
        // Pages 0 to 3 stay zero here; on a real tag they hold the UID and the capability
        // container.
        memory = new byte[PAGES * 4];
        byte[] ids = {(byte) (merchantId >> 8), (byte) merchantId, (byte) (machineId >> 8), (byte) machineId};
        System.arraycopy(ids, 0, memory, 4 * 4, 4);
        memory[AUTH0_PAGE * 4 + 3] = 4;
        memory[ACCESS_PAGE * 4] = (byte) PROT_BIT;
        System.arraycopy(pwd, 0, memory, PWD_PAGE * 4, 4);
        System.arraycopy(pack, 0, memory, PACK_PAGE * 4, 2);
    }

    static boolean tagInField() {
        return memory != null;
    }

    @Resetter
    public static void reset() {
        memory = null;
    }

    @Implementation
    protected static NfcA get(Tag tag) {
        return memory == null ? null : Shadow.newInstanceOf(NfcA.class);
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (memory == null) {
            throw new IOException("Tag was lost.");
        }
        // Only READ and PWD_AUTH are answered here. WRITE, FAST_READ, GET_VERSION and every other
        // command a real NTAG213 accepts get a NAK.
        switch (data[0]) {
            case 0x1B:
                authenticated = Arrays.equals(Arrays.copyOfRange(data, 1, 5),
                        Arrays.copyOfRange(memory, PWD_PAGE * 4, PWD_PAGE * 4 + 4));
                if (!authenticated) {
                    throw new IOException("Transceive failed");
                }
                return Arrays.copyOfRange(memory, PACK_PAGE * 4, PACK_PAGE * 4 + 2);
            case 0x30:
                int page = data[1] & 0xFF;
                boolean readProtected = (memory[ACCESS_PAGE * 4] & PROT_BIT) != 0;
                if (page >= PAGES || (readProtected && page + 3 >= (memory[AUTH0_PAGE * 4 + 3] & 0xFF) && !authenticated)) {
                    throw new IOException("Transceive failed");
                }
                byte[] answer = new byte[16];
                for (int i = 0; i < 16; i++) {
                    // Reads roll over from the last page to page 0, as on the tag.
                    int at = (page * 4 + i) % (PAGES * 4);
                    // PWD and PACK always read back as zeros.
                    answer[i] = at >= PWD_PAGE * 4 ? 0 : memory[at];
                }
                return answer;
            default:
                throw new IOException("Transceive failed");
        }
    }
}
