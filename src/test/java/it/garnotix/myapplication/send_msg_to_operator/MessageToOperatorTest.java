package it.garnotix.myapplication.send_msg_to_operator;

import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.awaitDialog;
import static it.garnotix.myapplication.WalletJobs.string;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;
import backend.Store;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.WalletJobs;

/** Job 34: a message to the wallet's operator, chosen by operator and subject. */
@RunWith(RobolectricTestRunner.class)
public class MessageToOperatorTest {

    @Test
    public void aMessageReachesTheChosenOperator() {
        Store.Wallet wallet = WalletJobs.seed();
        WalletJobs.online();
        ChooseMessageTypeActivity choose = Robolectric.buildActivity(ChooseMessageTypeActivity.class, new Intent()).setup().get();
        ((AppCompatSpinner) choose.findViewById(R.id.activity_operator_choice_spinner)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AppCompatSpinner) choose.findViewById(R.id.activity_choose_message_type_spinner)).setSelection(1);
        await(() -> shadowOf(choose).peekNextStartedActivity() != null);

        SendMsgToOperatorActivity send = Robolectric.buildActivity(SendMsgToOperatorActivity.class,
                shadowOf(choose).getNextStartedActivity()).setup().get();
        ((EditText) send.findViewById(R.id.send_msg_to_operator_title_edit_text)).setText("Jammed");
        ((EditText) send.findViewById(R.id.send_msg_to_operator_body_edit_text)).setText("Machine 12 keeps my coins");
        send.findViewById(R.id.send_msg_to_operator_button).performClick();

        assertEquals(string(R.string.send_msg_to_operator_success), awaitDialog());
        List<String[]> received = BackendServer.messagesToOperator();
        assertEquals(1, received.size());
        assertEquals(String.valueOf(wallet.id), received.get(0)[0]);
        assertEquals("Machine 12 keeps my coins", received.get(0)[2]);
    }
}
