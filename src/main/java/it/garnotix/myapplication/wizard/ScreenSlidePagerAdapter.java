/*
 * Supplies the wizard's pages to a ViewPager. The wizard type decides both how many pages exist
 * and which fragment each position shows. Text pages are built through
 * TextSlideFragment.newInstance, which puts the string resource id and an optional detail in the
 * fragment arguments, so a recreated fragment can rebuild its text.
 */
package it.garnotix.myapplication.wizard;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import it.garnotix.myapplication.R;

/**
 * One page per slide of the wizard type: the welcome texts, the create-wallet instructions, or the
 * wallet-created message with the merchant's name.
 */
public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    private final WizardType wizardType;
    private final String merchantName;

    public ScreenSlidePagerAdapter(FragmentManager fragmentManager, int behavior, WizardType wizardType,
                                   String merchantName) {
        super(fragmentManager, behavior);
        this.wizardType = wizardType;
        this.merchantName = merchantName;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (wizardType) {
            // Single-page types ignore position; WizardType gives each of them one page.
            case CREATE_WALLET:
                return new CreateWalletSlideFragment();
            case WALLET_CREATED:
                return TextSlideFragment.newInstance(R.string.wallet_created, merchantName);
            default:
                int[] welcomeTexts = {R.string.wizard_welcome_slide_1, R.string.wizard_welcome_slide_2,
                        R.string.wizard_welcome_slide_3};
                // getCount returns 3 for WELCOME, so positions 0 to 2 index the three texts;
                // WELCOME's page count must not exceed this array's length.
                return TextSlideFragment.newInstance(welcomeTexts[position], null);
        }
    }

    @Override
    public int getCount() {
        return wizardType.getNumberOfPages();
    }

    /**
     * A slide showing one text, followed by an optional detail line.
     */
    public static class TextSlideFragment extends Fragment {

        /**
         * Data travels in the arguments rather than in fields because the framework recreates
         * fragments through the no-argument constructor and restores their arguments.
         */
        static TextSlideFragment newInstance(int textId, String detail) {
            TextSlideFragment fragment = new TextSlideFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("textId", textId);
            arguments.putString("detail", detail);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            AppCompatTextView textView = new AppCompatTextView(requireContext());
            textView.setGravity(Gravity.CENTER);
            String text = getString(requireArguments().getInt("textId"));
            String detail = requireArguments().getString("detail");
            // A null detail shows the text alone; otherwise the detail follows on a new line, as
            // when the wallet-created text is followed by the merchant name.
            textView.setText(detail == null ? text : text + "\n" + detail);
            return textView;
        }
    }
}
