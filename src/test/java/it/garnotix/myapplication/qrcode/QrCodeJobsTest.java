/*
 * Feeds QR codes to the QR screen through CameraSource.showCode and checks three outcomes: a
 * recharge code, a machine group code and unrecognised text. setUp grants the camera permission
 * before the activity starts. It then fires surfaceCreated on every callback of the camera view's
 * holder, so scanning is running before a test shows a code. Recharge and policy codes are
 * registered with BackendServer beforehand, under the ids that the QR JSON carries.
 */
package it.garnotix.myapplication.qrcode;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.awaitDialog;
import static it.garnotix.myapplication.WalletJobs.confirmDialog;
import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;

/** Job 28: a QR code recharges the wallet or enables a machine group; the camera stand-in shows it. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeJobsTest {
    private Store.Wallet wallet;
    private QrCodeActivity activity;

    @Before
    public void setUp() {
        wallet = WalletJobs.seed();
        // The permission is granted before the activity starts, so the screen finds it already
        // held.
        shadowOf(WalletJobs.context()).grantPermissions(Manifest.permission.CAMERA);
        activity = WalletJobs.start(QrCodeActivity.class, wallet.id);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.activity_qr_code_camera_view)).getFakeSurfaceHolder();
        // Robolectric creates no real surface, so each registered callback is told by hand that
        // the surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Test
    public void aRechargeCodeIsConfirmedAndCreditsTheWallet() {
        BackendServer.addRechargeQrCode("qr-1", WalletJobs.MERCHANT, 300);
        CameraSource.showCode("{\"uuid\":\"qr-1\",\"amount\":300}");
        // The confirmation shows the amount of 300 as 3.
        assertTrue(awaitDialog().contains("3"));
        confirmDialog();

        // The screen finishes once the recharge is done, so waiting for isFinishing puts the
        // balance check after it: 1500 plus 300 gives 1800.
        await(activity::isFinishing);
        assertEquals(1800, wallet.balance);
    }

    @Test
    public void aMachineGroupCodeEnablesTheGroup() {
        BackendServer.addPolicyQrCode("enc-1", WalletJobs.MERCHANT, 5);
        // policyMask carries the id registered above, and friendlyName is the name the
        // confirmation quotes.
        CameraSource.showCode("{\"friendlyName\":\"Office\",\"policyMask\":\"enc-1\"}");
        assertEquals(string(R.string.qr_code_policy_mask_confirmation, "Office"), awaitDialog());
        confirmDialog();

        assertEquals(string(R.string.qr_code_policy_mask_success), awaitDialog());
        // The wallet takes policy 5, the value registered for enc-1.
        assertEquals(5, wallet.policy);
    }

    @Test
    public void aCodeOfAnotherKindIsUnknown() {
        CameraSource.showCode("just some text");
        // Text that is no known code is reported with qrCodeUnknown, formatted with the
        // upper-cased app name.
        assertEquals(String.format(string(R.string.qrCodeUnknown), string(R.string.app_name).toUpperCase()), awaitDialog());
    }
}
