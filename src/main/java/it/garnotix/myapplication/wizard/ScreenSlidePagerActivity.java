/*
 * Runs a paged wizard whose kind arrives as the WIZARD_TYPE extra and whose page count comes from
 * that WizardType. onCreate wires the ViewPager, dot tabs and buttons, then adapts the screen to
 * the kind: WELCOME may hide the content behind an intro slide that onStart reveals in timed
 * steps, and asks for gallery permissions, while CREATE_WALLET and WALLET_CREATED show the finish
 * button at once. The next button and the back key move between pages, and the page listener swaps
 * next for finish on the last page. Finishing writes a flag per kind into "myPreferences" and
 * closes the activity.
 */
package it.garnotix.myapplication.wizard;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.garnotix.myapplication.R;
import it.garnotix.myapplication.dialogs_util.ActivityWithDialogs;
import it.garnotix.myapplication.util.PermissionsUtil;

public class ScreenSlidePagerActivity
        extends ActivityWithDialogs {

    private WizardType wizardType;
    private ViewPager mPager;
    private AppCompatImageButton scrollPageButton;
    private AppCompatImageButton finishButton;
    private ConstraintLayout contentLayout;
    private ConstraintLayout slideZero;
    private AppCompatImageView machineLogo;
    private AppCompatImageView selfBlueLogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);
        // The launching intent must carry extras with WIZARD_TYPE; a null type would make the
        // switch below and the check in onStart throw NullPointerException.
        wizardType = (WizardType) getIntent().getExtras().getSerializable("WIZARD_TYPE");
        String merchantName = getIntent().getExtras().getString("merchantName");


        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        scrollPageButton = findViewById(R.id.next_slide_button);
        finishButton = findViewById(R.id.finishButton);
        contentLayout = findViewById(R.id.activity_screen_slide_contents);
        slideZero = findViewById(R.id.activity_screen_slide_0);
        machineLogo = findViewById(R.id.tutorial_slide_0_machine_logo);
        selfBlueLogo = findViewById(R.id.tutorial_slide_0_selfblue_logo);


        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed; the adapter
        // is also handed the wizard kind and the merchant name from the extras.
        PagerAdapter pagerAdapter =
                new ScreenSlidePagerAdapter(getSupportFragmentManager(),
                        FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT,
                        wizardType,
                        merchantName);
        mPager.setAdapter(pagerAdapter);
        mPager.addOnPageChangeListener(new WizardPageChangeListener());
        TabLayout tabLayout = findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(mPager, true);

        scrollPageButton.setOnClickListener(new ScrollPageButtonListener());
        finishButton.setOnClickListener(new FinishAndSaveDataListener());

        switch(wizardType) {
            case WELCOME:
                // The intro slide covers the content and both logos start hidden so the timed
                // steps in onStart can reveal them; with the flag off the pages show straight
                // away.
                if (getResources().getBoolean(R.bool.show_wizard_animation)) {
                    contentLayout.setVisibility(View.INVISIBLE);
                    slideZero.setVisibility(View.VISIBLE);
                    machineLogo.setVisibility(View.INVISIBLE);
                    selfBlueLogo.setVisibility(View.INVISIBLE);
                }
                safelyLaunchGetImageIntent();
                break;
            case CREATE_WALLET:
            case WALLET_CREATED:
                // These kinds hide the dots and the next button and show finish at once, without
                // waiting for the last page.
                tabLayout.setVisibility(View.INVISIBLE);
                scrollPageButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (wizardType.equals(WizardType.WELCOME)) {
            if (getResources().getBoolean(R.bool.show_wizard_animation)) {
                // Delays count from each onStart: the machine logo appears after 1000 ms, the
                // other logo after 2000 ms, and at 4000 ms the intro slide is removed and the
                // wizard content shown.
                Handler handler = new Handler(Looper.getMainLooper());

                handler.postDelayed(() -> machineLogo.setVisibility(View.VISIBLE), 1000);
                handler.postDelayed(() -> selfBlueLogo.setVisibility(View.VISIBLE), 2000);
                handler.postDelayed(() -> {
                    slideZero.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);

                }, 4000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Moves one page back instead of calling super, so the back key does not close the wizard;
        // on the first page there is no page to move to.
        mPager.arrowScroll(View.FOCUS_LEFT);
    }

    public void safelyLaunchGetImageIntent() {
        // Requests the gallery permissions only when hasPermissions reports them missing; the
        // outcome comes back through the permission result callback under the request code passed
        // here, and nothing is launched by this method.
        if (!PermissionsUtil.hasPermissions(this,
                PermissionsUtil.IMAGE_FROM_GALLERY_LAUNCHER_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this,
                    PermissionsUtil.IMAGE_FROM_GALLERY_LAUNCHER_PERMISSIONS,
                    5);
        }
    }

    private class ScrollPageButtonListener implements View.OnClickListener {

        public void onClick(View v) {
            mPager.arrowScroll(View.FOCUS_RIGHT);
        }
    }

    private class FinishAndSaveDataListener implements View.OnClickListener {

        public void onClick(View v) {
            // Clearing the listener first keeps repeated taps from writing the flags and calling
            // finish more than once.
            finishButton.setOnClickListener(null);
            SharedPreferences sharedPref = getSharedPreferences("myPreferences", MODE_PRIVATE);
            // WELCOME records that the wizard was shown; CREATE_WALLET sets
            // CREATE_WALLET_WIZARD_JUST_SHOWN; WALLET_CREATED stores the HAS_LOYALTY_CARD extra,
            // which Bundle.getBoolean reads as false when the extra is absent.
            switch(wizardType) {
                case WELCOME:
                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putBoolean("WIZARD_WAS_SHOWN", true);
                    editor.apply();
                    break;
                case CREATE_WALLET:
                    editor = sharedPref.edit();
                    editor.putBoolean("CREATE_WALLET_WIZARD_JUST_SHOWN", true);
                    editor.apply();
                case WALLET_CREATED:
                    editor = sharedPref.edit();
                    editor.putBoolean("WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD",
                            getIntent().getExtras().getBoolean("HAS_LOYALTY_CARD"));
                    editor.apply();
                    break;
            }
            finishButton.setOnClickListener(null);
            finish();
        }
    }

    private class AllowExternalStoragePermissionListener
            implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog,
                            int which) {
            Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
            startActivity(intent);
        }
    }

    private class WizardPageChangeListener
            extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // The last index is the page count minus one: with 4 pages, selecting position 3 shows
            // finish and hides next, while positions 0 to 2 do the reverse.
            if (position == wizardType.getNumberOfPages() - 1) {
                scrollPageButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
            }
            else {
                scrollPageButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
            }
        }
    }
}
