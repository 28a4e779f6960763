/*
 * Builds a tutorial page that greets the user by the first name saved in the "myPreferences" store
 * and shows create-wallet instructions worded by the saved gender.
 */
package it.garnotix.myapplication.wizard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import it.garnotix.myapplication.R;

import java.util.Objects;

public class CreateWalletSlideFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tutorial_create_wallet, container, false);

        SharedPreferences sharedPref = getContext().
                getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // Both reads return null when the key was never written, so the name view can end up
        // showing no name.
        String userName = sharedPref
                .getString("firstName", null);
        String userGender = sharedPref
                .getString("user_gender", null);

        String welcome = getString(R.string.hi);
        // Only the exact value "1" selects the female text; Objects.equals accepts a null gender,
        // so a missing or any other value picks the male text.
        String instructions = Objects.equals(userGender, "1") ?
                getContext().getString(R.string.tutorial_create_wallet_instructions_female) :
                getContext().getString(R.string.tutorial_create_wallet_instructions_male);

        AppCompatTextView contentWelcome =  rootView.findViewById(R.id.tutorial_create_wallet_welcome);
        AppCompatTextView contentUserName =  rootView.findViewById(R.id.tutorial_create_wallet_user_name);
        AppCompatTextView contentInstructions =  rootView.findViewById(R.id.tutorial_create_wallet_instructions_text_view);

        contentWelcome.setText(welcome);
        contentUserName.setText(userName);
        contentInstructions.setText(instructions);

        return rootView;
    }

}
