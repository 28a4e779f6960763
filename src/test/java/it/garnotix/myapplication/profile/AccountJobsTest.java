/*
 * Runs the account screens under Robolectric against an in-process BackendServer. Each test starts
 * from the user WalletJobs seeds, drives an activity by setting text fields and clicking buttons,
 * and waits with await for the dialog message the activity shows. It then checks the backend
 * record, the shared preferences and the next started activity. Registration, password recovery,
 * the forced password change, the profile password change, the camera photo and account deletion
 * each have one test; dialogs are dismissed with pressDialogButton before the next step in the
 * same test.
 */
package it.garnotix.myapplication.profile;

import static it.garnotix.myapplication.WalletJobs.EMAIL;
import static it.garnotix.myapplication.WalletJobs.PASSWORD;
import static it.garnotix.myapplication.WalletJobs.await;
import static it.garnotix.myapplication.WalletJobs.dialogMessage;
import static it.garnotix.myapplication.WalletJobs.loggedIn;
import static it.garnotix.myapplication.WalletJobs.prefs;
import static it.garnotix.myapplication.WalletJobs.pressDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import backend.BackendServer;
import it.garnotix.myapplication.WalletJobs;
import it.garnotix.myapplication.MainActivity;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.forgotten_password.ChangePasswordActivity;
import it.garnotix.myapplication.forgotten_password.PasswordRecoveryActivity;
import it.garnotix.myapplication.login.LoginActivity;
import it.garnotix.myapplication.registration.RegisterActivityStep5;
import it.garnotix.myapplication.registration.RegisterActivityStep6;
import it.garnotix.myapplication.util.PermissionsUtil;

/** Jobs 4-9: registration, password recovery, forced and profile password change, profile photo, account deletion. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void seed() {
        // Runs before each test, so the user with EMAIL exists; registering that address is
        // refused and logging in with PASSWORD works.
        WalletJobs.seedUserWithWallet();
    }


    @Test
    public void registrationConfirmsNewUser_AndRefusesAnExistingOne() throws Exception {
        // The birth date step stops listening for the picked date when it goes.
        Robolectric.buildActivity(RegisterActivityStep5.class).setup().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("dateSelected")).isEmpty());
        // A new address succeeds: the success dialog with the close button appears and the backend
        // stores the user.
        RegisterActivityStep6 step6 = register("new@mail.example");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_close_dialog) != null);
        assertNotNull(BackendServer.user("new@mail.example"));

        // The seeded address is refused with the already-exists message instead of a second
        // record.
        RegisterActivityStep6 again = register(EMAIL);
        await(() -> again.getString(R.string.userAlreadyExists).equals(dialogMessage()));
    }

    @Test
    public void passwordRecoverySendsTheLink_OrRefusesAnUnknownAddress() throws Exception {
        // An unknown address is refused first; after the dialog is dismissed, the same activity is
        // reused for the seeded address.
        PasswordRecoveryActivity recovery = Robolectric.buildActivity(PasswordRecoveryActivity.class).setup().get();
        ((EditText) recovery.findViewById(R.id.activity_password_recovery_email_edit_txt)).setText("nobody@mail.example");
        recovery.findViewById(R.id.activity_password_recovery_btn_access).performClick();
        await(() -> recovery.getString(R.string.email_not_valid).equals(dialogMessage()));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        ((EditText) recovery.findViewById(R.id.activity_password_recovery_email_edit_txt)).setText(EMAIL);
        recovery.findViewById(R.id.activity_password_recovery_btn_access).performClick();
        await(() -> recovery.getString(R.string.link_forgotten_psw).equals(dialogMessage()));
        // Sending the link marks the stored password as system generated.
        assertTrue(BackendServer.user(EMAIL).pwdSystemGenerated);
    }

    @Test
    public void forcedPasswordChangeClearsTheFlagsAndOpensMainScreen() throws Exception {
        loggedIn();
        // The flag that makes ChangePasswordActivity demand the seeded password as the temporary
        // one.
        prefs().edit().putBoolean("FORCE_RESET_PASSWORD", true).apply();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        ((EditText) change.findViewById(R.id.temporary_password_edit_txt)).setText(PASSWORD);
        ((EditText) change.findViewById(R.id.new_password_edit_txt)).setText("newsecret2");
        ((EditText) change.findViewById(R.id.repeat_new_password_edit_txt)).setText("newsecret2");
        change.findViewById(R.id.activity_change_password_btn_send).performClick();
        await(() -> change.getString(R.string.profile_password_change_success).equals(dialogMessage()));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // The default true means this passes only if the activity stores false; removing the key
        // would fail it.
        assertFalse(prefs().getBoolean("FORCE_RESET_PASSWORD", true));
        // After the success dialog the activity opens the main screen, not the login.
        assertEquals(MainActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertEquals("newsecret2", BackendServer.user(EMAIL).password);
    }

    @Test
    public void profilePasswordChangeShowsSuccess_OrTheWrongOldPassword() throws Exception {
        loggedIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The change password button shows the save button, which changeInProfile clicks.
        profile.findViewById(R.id.activity_profile_button_change_password).performClick();
        assertEquals(android.view.View.VISIBLE, profile.findViewById(R.id.activity_profile_button_save).getVisibility());
        // A wrong old password gives the invalid-old-password dialog and leaves the stored
        // password unchanged; the retry with PASSWORD then changes it.
        changeInProfile(profile, "wrongold");
        await(() -> profile.getString(R.string.profile_error_invalid_old_password).equals(dialogMessage()));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        changeInProfile(profile, PASSWORD);
        await(() -> profile.getString(R.string.profile_password_change_success).equals(dialogMessage()));
        assertEquals("newsecret3", BackendServer.user(EMAIL).password);
    }

    @Test
    public void profilePhotoFromCameraIsShownInProfileAndSidebarHeader() throws Exception {
        loggedIn();
        // With the camera permissions granted, the photo click goes straight to the capture intent
        // instead of a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionsUtil.CAMERA_LAUNCHER_PERMISSIONS);
        // A camera activity with a matching filter lets the capture intent resolve, so the
        // activity starts it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Capture"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(
                new ComponentName("camera.app", "camera.app.Capture"), cameraFilter());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.profileCircleImageView).performClick();
        // Started for a result; receiveResult below answers this same intent.
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The camera writes its picture into the file the app reserved.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The click stored the reserved file path in "userPhoto"; a null path makes this
        // FileOutputStream throw, so the test fails if the path wasn't stored.
        try (FileOutputStream out = new FileOutputStream(prefs().getString("userPhoto", null))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // No data intent is returned: the activity must load the picture from the reserved file.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);

        assertTrue(((ImageView) profile.findViewById(R.id.profileCircleImageView)).getDrawable() instanceof BitmapDrawable);
        // The flag a later screen reads to reload the photo.
        assertTrue(prefs().getBoolean("userPhotoUpdated", false));
        it.garnotix.myapplication.SidebarActivity sidebar = Robolectric.buildActivity(it.garnotix.myapplication.SidebarActivity.class).setup().get();
        // The sidebar header loads the photo through the main looper, so it is idled before the
        // check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ImageView header = sidebar.findViewById(R.id.sidebar_header_image_view);
        assertTrue(header.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void accountDeletionResetsDataAndReturnsToLogin() throws Exception {
        loggedIn();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The first dialog asks to confirm the deletion; the second reports the success.
        profile.findViewById(R.id.activity_profile_button_eliminate_account).performClick();
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        await(() -> profile.getString(R.string.profile_delete_account_success).equals(dialogMessage()));
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(BackendServer.user(EMAIL));
        // Deletion clears the stored access token as well as the backend user.
        assertNull(prefs().getString("access_token", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    private static IntentFilter cameraFilter() {
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit activity starts are matched with the default category added, so a filter
        // without it would not resolve the capture intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Sets the old password and the same new password "newsecret3" twice, then saves; only the old
     * password differs between calls.
     */
    private static void changeInProfile(ProfileActivity profile, String oldPassword) {
        ((EditText) profile.findViewById(R.id.activity_profile_input_old_password)).setText(oldPassword);
        ((EditText) profile.findViewById(R.id.activity_profile_input_new_password)).setText("newsecret3");
        ((EditText) profile.findViewById(R.id.activity_profile_input_confirm_password)).setText("newsecret3");
        profile.findViewById(R.id.activity_profile_button_save).performClick();
    }

    private static RegisterActivityStep6 register(String email) {
        // Supplies the extras that the earlier registration steps pass to step 6.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivityStep6.class)
                .putExtra("FirstName", "Bea").putExtra("LastName", "Rossi").putExtra("Email", email)
                .putExtra("Password", "pass12").putExtra("RepeatedPassword", "pass12").putExtra("BirthDate", "1/2/1990");
        RegisterActivityStep6 step6 = Robolectric.buildActivity(RegisterActivityStep6.class, intent).setup().get();
        RadioButton female = step6.findViewById(R.id.female_choice);
        // setChecked fires no click, so onRadioButtonClicked is called by hand to record the
        // chosen gender.
        female.setChecked(true);
        step6.onRadioButtonClicked(female);
        step6.findViewById(R.id.btn_create_profile).performClick();
        return step6;
    }
}
