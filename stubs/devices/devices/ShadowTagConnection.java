/*
 * Stand-in for the link to an NFC tag: a Robolectric shadow of android.nfc.tech.BasicTagTechnology
 * (NfcA's package-private superclass, which declares connect, isConnected and close). connect
 * fails as on a phone when no tag is in the field (see ShadowNtag213.present).
 */
package devices;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowTagConnection {

    private boolean connected;

    @Implementation
    protected void connect() throws IOException {
        if (!ShadowNtag213.tagInField()) {
            throw new IOException("Tag was lost.");
        }
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void close() {
        connected = false;
    }
}
