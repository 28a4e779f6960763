/*
 * Builds the device-selection screen: it inflates the layout, hands its two grids to the hosting
 * activity to fill, and picks the heading text from the wallet count passed in the arguments.
 * onCreateView relies on the listener reference that onAttach stores, so the host must implement
 * DevicesFragmentListener. A TextToSpeech engine is created with each view and released in
 * onDestroyView.
 */
package it.garnotix.myapplication.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import it.garnotix.myapplication.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class DevicesFragment extends Fragment
{
    /**
     * The host is held weakly so this fragment does not keep it alive; get() can return null,
     * which onCreateView checks before calling it.
     */
    private WeakReference<DevicesFragmentListener> listenerWeakReference;
    private static final String LOG_TAG = "DevicesFragment";

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if(context instanceof DevicesFragmentListener)
        {
            //salvo il listener
            this.listenerWeakReference = new WeakReference<>((DevicesFragmentListener)context);
        }
        else
        {
            // Only logs; no listener is stored in this case.
            Log.e(LOG_TAG, "Errore: context non implementa OnFragmentInteractionListener");
        }
    }

    private TextToSpeech textToSpeech;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_ble_devices, container, false);
        SharedPreferences sharedPref = getContext().getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

        sharedPref.getString("firstName", null);
        sharedPref.getString("lastName", null);

        //Text to Speech
        textToSpeech = new TextToSpeech(getActivity(), (int i)->{
            // The init callback runs after the engine starts; the language is set only on a
            // successful start.
            if(i == TextToSpeech.SUCCESS)
            {
                //set speech language
                if(Locale.getDefault().getLanguage().equals("en") || Locale.getDefault().getLanguage().equals("fr") || Locale.getDefault().getLanguage().equals("it")){
                    textToSpeech.setLanguage(Locale.getDefault());
                }
                else{
                    textToSpeech.setLanguage(Locale.ENGLISH);
                }
            }
        });


        // label sopra le griglie
        final AppCompatTextView devicesLabel = root.findViewById(R.id.devicesLabel);
        // griglia delle info
        final GridView infoGrid = root.findViewById(R.id.devicesInfoGrid);
        // griglia dei device
        final GridView devicesGrid = root.findViewById(R.id.devicesGrid);
        // passo le griglie al listener
        if(listenerWeakReference.get() != null)
        {
            // The host fills both grids itself; this fragment only supplies them.
            listenerWeakReference.get().onDevicesFragmentViewCreated(infoGrid, devicesGrid);
        }

        //scelgo il testo in base al numero di wallet
        final int walletCount = getArguments().getInt("NUMBER_OF_WALLETS", 0);

        // NUMBER_OF_WALLETS defaults to 0 when absent, so a missing argument shows the activation
        // prompt.
        if(walletCount == 0)
        {
            devicesLabel.setText(R.string.walletActivation);
        }
        else
        {
            devicesLabel.setText(R.string.connectTo);
        }

        return root;
    }

    @Override
    public void onDestroyView()
    {
        // Stopping before shutdown ends any speech in progress; nulling the field makes the guard
        // skip an engine already released.
        if(textToSpeech != null)
        {
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        super.onDestroyView();
    }

    /**
     * Implemented by the context this fragment attaches to.
     */
    public interface DevicesFragmentListener
    {
        void onDevicesFragmentViewCreated(GridView infoGrid, GridView devicesGrid);
    }
}
