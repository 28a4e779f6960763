/*
 * Checks that credentials stored from a login response open and read an NTAG213 tag, and that
 * wrong keys do not. ShadowNtag213.present gives the tag a merchant id, a machine id, a password
 * and an acknowledge. NfcUtils writes and reads the credentials through the myPreferences file,
 * keyed by account id. The reading test must store the credentials before looking them up, and the
 * tag is presented before NfcA.get wraps the mock tag.
 */
package it.garnotix.myapplication.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.tech.NfcA;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;

import devices.ShadowNtag213;
import devices.ShadowTagConnection;
import it.garnotix.myapplication.dto.NfcCredentials;
import it.garnotix.myapplication.dto.ReadTagDTO;
import it.garnotix.myapplication.dto.UserInfoWithWalletResponseDTO;

/** Reading a machine's NTAG213 tag with the credentials stored at login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowNtag213.class, ShadowTagConnection.class})
public class NTAG213_CommandsTest {

    private final SharedPreferences sharedPreferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

    @Test
    public void storedCredentialsOfTheWalletOpenTheTagOfItsMerchant() throws IOException {
        // The JSON holds one wallet, account 3 of merchant 42. Its nfcKey and nfcAck are the same
        // bytes as the password and acknowledge the tag gets next.
        NfcUtils.initNfcCredentials(sharedPreferences, new Gson().fromJson(
                "{\"wallets\":[{\"accountId\":3,\"merchantId\":42,\"locationCode\":5,"
                        + "\"merchantInfo\":{\"nfcKey\":[0,42,0,5],\"nfcAck\":[0,42]}}]}", UserInfoWithWalletResponseDTO.class));
        ShadowNtag213.present(42, 7, new byte[]{0, 42, 0, 5}, new byte[]{0, 42});
        // Credentials are looked up by account id, so 3 finds the wallet stored above.
        NfcCredentials credentials = NfcUtils.getNfcCredentials(sharedPreferences, 3);

        ReadTagDTO readTag = NTAG213_Commands.authenticateAndReadData(
                NfcA.get(ShadowNfcAdapter.createMockTag()), credentials.getPwd(), credentials.getAck());

        assertEquals(42, readTag.getMerchantId());
        assertEquals(7, readTag.getMachineId());
        // No stored wallet has account 4, so the lookup gives null rather than another wallet's
        // keys.
        assertNull(NfcUtils.getNfcCredentials(sharedPreferences, 4));
    }

    @Test
    public void wrongPasswordOrAcknowledgeReadsNothing() {
        ShadowNtag213.present(42, 7, new byte[]{0, 42, 0, 5}, new byte[]{0, 42});
        NfcA nfcA = NfcA.get(ShadowNfcAdapter.createMockTag());
        // First both keys are wrong, then only the acknowledge is wrong. Each makes the read throw
        // IOException, so a correct password alone reads nothing.
        assertThrows(IOException.class, () -> NTAG213_Commands.authenticateAndReadData(nfcA, new byte[]{0, 43, 0, 5}, new byte[]{0, 43}));
        assertThrows(IOException.class, () -> NTAG213_Commands.authenticateAndReadData(nfcA, new byte[]{0, 42, 0, 5}, new byte[]{0, 43}));
    }
}
