/*
 * Exercises the login screens against the BackendServer, after seedUserWithWallet has reset it and
 * added the user with a wallet. The flows covered are the first start's welcome wizard, email and
 * password login through EnterActivity and its error dialogs, and resuming a stored session. The
 * enter helper fills both fields and presses access without waiting, so each caller awaits the
 * activity start or dialog that follows. Within a test, state passes between screens through the
 * shared preferences.
 */
package it.garnotix.myapplication.login;

import static it.garnotix.myapplication.WalletJobs.EMAIL;
import static it.garnotix.myapplication.WalletJobs.PASSWORD;
import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.confirmDialog;
import static it.garnotix.myapplication.WalletJobs.dialogMessage;
import static it.garnotix.myapplication.WalletJobs.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import it.garnotix.myapplication.WalletJobs;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.forgotten_password.ChangePasswordActivity;
import it.garnotix.myapplication.wizard.ScreenSlidePagerActivity;
import it.garnotix.myapplication.wizard.WizardType;
import it.garnotix.self_db.DBManager;

/** Jobs 1-3: start, log in with email and password, resume a stored session. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void seed() {
        // Seeds only the server, permissions and network; the preferences hold no session, so each
        // test starts as on a fresh install.
        WalletJobs.seedUserWithWallet();
    }


    @Test
    public void firstStartShowsWelcomeWizard_ThenLoginScreenWithItsButtons() {
        // With no WIZARD_WAS_SHOWN flag stored, the login screen starts the welcome wizard before
        // anything else.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent wizard = shadowOf(login).getNextStartedActivity();
        assertEquals(ScreenSlidePagerActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(WizardType.WELCOME, wizard.getSerializableExtra("WIZARD_TYPE"));

        ScreenSlidePagerActivity slides = Robolectric.buildActivity(ScreenSlidePagerActivity.class, wizard).setup().get();
        ((ViewPager) slides.findViewById(R.id.pager)).setCurrentItem(WizardType.WELCOME.getNumberOfPages() - 1);
        // The pager is moved to its last page first, where finishing the wizard stores
        // WIZARD_WAS_SHOWN.
        slides.findViewById(R.id.finishButton).performClick();
        assertTrue(prefs().getBoolean("WIZARD_WAS_SHOWN", false));

        // Built again after the flag is stored, the login screen shows its own buttons instead of
        // starting the wizard.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_btn_enter).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_btn_register).getVisibility());
    }

    @Test
    public void loginStoresWalletsAndPushToken_ThenOpensMainScreen() throws Exception {
        EnterActivity enter = enter(EMAIL, PASSWORD);
        // peek leaves the intent queued, so the getNextStartedActivity below still returns it.
        await(() -> shadowOf(enter).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(enter).getNextStartedActivity().getComponent().getClassName());
        // Login copies the server's single wallet into the local database, stores the server's
        // user id and registers a push token with the server.
        assertEquals(1, DBManager.getInstance(RuntimeEnvironment.getApplication()).getAllWallets().size());
        assertEquals(BackendServer.user(EMAIL).id, prefs().getLong("id", 0));
        assertNotNull(BackendServer.user(EMAIL).pushToken);
    }

    @Test
    public void emptyFieldAndWrongPasswordAndUnknownUserShowTheirDialogs() throws Exception {
        EnterActivity enter = enter(EMAIL, "");
        // Asserted without waiting: the empty password is caught during the click itself, before
        // any server call.
        assertEquals(enter.getString(R.string.enter_user_password_to_login), dialogMessage());

        EnterActivity wrong = enter(EMAIL, "wrong");
        // Wrong-password and unknown-user replies come from the server asynchronously, so they are
        // awaited.
        await(() -> wrong.getString(R.string.wrong_password).equals(dialogMessage()));

        EnterActivity unknown = enter("bob@mail.example", PASSWORD);
        await(() -> unknown.getString(R.string.user_not_existing).equals(dialogMessage()));

        // Another account than the stored one is refused once: the dialog does not log in again.
        prefs().edit().putString("userName", "bob@mail.example").apply();
        EnterActivity other = enter(EMAIL, PASSWORD);
        await(() -> other.getString(R.string.login_user_mismatch_error, "bob@mail.example").equals(dialogMessage()));
        // After the mismatch dialog is confirmed, the looper runs for 2 seconds, idled every 50
        // ms, and no dialog may appear. A second login attempt would show one.
        confirmDialog();
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(dialogMessage());
        }
    }

    @Test
    public void storedSessionOpensMainScreen_OrPasswordChangeWhenResetIsForced() {
        // A stored token with the wizard already seen lets the enter button open the main screen
        // without typing credentials.
        prefs().edit().putBoolean("WIZARD_WAS_SHOWN", true)
                .putString("access_token", BackendServer.tokenFor(EMAIL)).apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.activity_login_btn_enter).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // With the same token, FORCE_RESET_PASSWORD sends the enter button to the password change
        // screen instead.
        prefs().edit().putBoolean("FORCE_RESET_PASSWORD", true).apply();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.activity_login_btn_enter).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Types both fields and presses access, then returns at once; the outcome is left for the
     * caller to await.
     */
    private static EnterActivity enter(String email, String password) {
        EnterActivity enter = Robolectric.buildActivity(EnterActivity.class).setup().get();
        ((EditText) enter.findViewById(R.id.activity_enter_email_edit_txt)).setText(email);
        ((EditText) enter.findViewById(R.id.activity_enter_psw_edit_txt)).setText(password);
        enter.findViewById(R.id.activity_enter_btn_access).performClick();
        return enter;
    }
}
