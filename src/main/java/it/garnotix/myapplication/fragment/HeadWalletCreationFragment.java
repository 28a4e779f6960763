package it.garnotix.myapplication.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import it.garnotix.myapplication.R;

/**
 * Intestazione della schermata principale quando l'utente non ha ancora un wallet.
 */
public class HeadWalletCreationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_head_wallet_creation, container, false);
    }
}
