/*
 * Drives the message-to-operator flow end to end under Robolectric. The chooser screen picks the
 * seeded wallet and a message type, and that choice starts the send screen. The test then fills
 * the title and body, attaches a PNG through the gallery picker's result and sends. It checks the
 * success dialog and the one record the server kept. A second test starts the chooser with no
 * wallet seeded and expects the dialog asking for one.
 */
package it.garnotix.myapplication.send_msg_to_operator;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.awaitDialog;
import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;
import it.garnotix.myapplication.util.PermissionsUtil;

/** Job 34: a message with a photo to the wallet's operator, chosen by operator and subject. */
@RunWith(RobolectricTestRunner.class)
public class MessageToOperatorTest {

    @Test
    public void aMessageWithAPhotoReachesTheChosenOperator() throws Exception {
        Store.Wallet wallet = WalletJobs.seed();
        WalletJobs.online();
        ChooseMessageTypeActivity choose = Robolectric.buildActivity(ChooseMessageTypeActivity.class, new Intent()).setup().get();
        ((AppCompatSpinner) choose.findViewById(R.id.activity_operator_choice_spinner)).setSelection(1);
        // Position 1 of the operator spinner holds the seeded wallet's name, so the operator
        // chosen is that wallet's.
        assertEquals(WalletJobs.localWallet(wallet.id).getName(),
                ((AppCompatSpinner) choose.findViewById(R.id.activity_operator_choice_spinner)).getSelectedItem());
        // Idling the main looper lets the posted selection callback of the operator spinner run
        // before the type spinner is changed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AppCompatSpinner) choose.findViewById(R.id.activity_choose_message_type_spinner)).setSelection(1);
        // Choosing a type starts the send screen; its recorded intent is then used to build that
        // screen, so the extras the chooser put in carry over.
        await(() -> shadowOf(choose).peekNextStartedActivity() != null);

        SendMsgToOperatorActivity send = Robolectric.buildActivity(SendMsgToOperatorActivity.class,
                shadowOf(choose).getNextStartedActivity()).setup().get();
        ((EditText) send.findViewById(R.id.send_msg_to_operator_title_edit_text)).setText("Jammed");
        ((EditText) send.findViewById(R.id.send_msg_to_operator_body_edit_text)).setText("Machine 12 keeps my coins");
        // A photo picked from the gallery.
        File photo = new File(WalletJobs.context().getCacheDir(), "photo.png");
        // A real 40x30 PNG on disk, so the app can read the picked file back and the width can be
        // checked after the round trip.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(WalletJobs.context()).grantPermissions(PermissionsUtil.IMAGE_FROM_GALLERY_LAUNCHER_PERMISSIONS);
        send.findViewById(R.id.send_msg_to_operator_pick_from_gallery_button).performClick();
        // Answers the picker the gallery button launched with RESULT_OK and the photo's file URI,
        // as a gallery returns a choice.
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        send.findViewById(R.id.send_msg_to_operator_button).performClick();

        assertEquals(string(R.string.send_msg_to_operator_success), awaitDialog());
        List<String[]> received = BackendServer.messagesToOperator();
        assertEquals(1, received.size());
        // Each received entry is [walletId, type, text, title, photo as base64], so index 2 is the
        // body and index 3 the title.
        assertEquals(String.valueOf(wallet.id), received.get(0)[0]);
        assertEquals("Machine 12 keeps my coins", received.get(0)[2]);
        assertEquals("Jammed", received.get(0)[3]);
        // Decoding the sent photo and reading width 40 shows that the picked bitmap itself reached
        // the server.
        byte[] sentPhoto = Base64.decode(received.get(0)[4], Base64.DEFAULT);
        assertEquals(40, BitmapFactory.decodeByteArray(sentPhoto, 0, sentPhoto.length).getWidth());
    }

    @Test
    public void withoutAWalletTheScreenAsksForOne() {
        // No wallet is seeded here, so the chooser has none to offer.
        Robolectric.buildActivity(ChooseMessageTypeActivity.class, new Intent()).setup();
        assertEquals(string(R.string.you_need_a_wallet), awaitDialog());
    }
}
