package it.garnotix.myapplication.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import it.garnotix.myapplication.R;

public class PaymentMethodFragment extends DialogFragment
{
    /**
     * Tag per il log
     */
    private static final String LOG_TAG = "PaymentMethodFragment";
    /**
     * Interfaccia di ascolto di eventi.
     * Deve essere implementata dall' activity collegata.
     */
    public interface PaymentMethodInteractionListener
    {
        /**
         * Chiamato quando si clicca sul tasto PayPal
         * @param maxAmount Ricarica massima.
         */
        void launchPayPalActivity(int maxAmount);
        /**
         * Chiamato quando si clicca sul tasto Satispay
         */
        void launchSatispayActivity();
        /**
         * Chiamato quando si clicca sul tasto Zeta
         */
        void launchZetaActivity();
        /**
         * Chiamato quando si clicca sul tasto Stripe
         */
        void safelyLaunchStripeActivity();
        /**
         * Chiamato quando si clicca sul tasto BrainTree
         */
        void launchBrainTreeActivity(int accountId);
    }

    /**
     * Costruttore di default.
     */
    public PaymentMethodFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is true, so inflate returns the container when one is given, not the layout
        // root. The later lookup still finds the main layout inside it.
        View promptsView = inflater.inflate(R.layout.fragment_payment_method, container, true);
        LinearLayout mainLayout = promptsView.findViewById(R.id.fragment_payment_methods_main_layout);

        //toglie il titolo alla finestra e rende trasparente lo sfondo
        if(getDialog() != null && getDialog().getWindow() != null)
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window is changed before its content is set, the order requestFeature needs.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        Bundle args = getArguments();

        // Missing arguments, payment methods or activity each close the dialog with no buttons.
        // The view is still returned, as onCreateView requires.
        if(args == null)
        {
            Log.e(LOG_TAG, "Errore: args = null");
            dismiss();
            return  promptsView;
        }

        //pesco la ricarica massima
        final int maxAmount = args.getInt("maxCharge");
        final int accountId = args.getInt("accountId");
        //pesco i gateway di pagamento disponibili
        final String[] paymentMethods = args.getStringArray("paymentMethods");

        if(paymentMethods == null)
        {
            Log.e(LOG_TAG, "Errore: paymentMethods = null");
            dismiss();
            return promptsView;
        }
        //vedo se ottiene activity ospitante il fragment
        AppCompatActivity activityOwner = (AppCompatActivity)getActivity();
        if(activityOwner == null)
        {
            Log.e(LOG_TAG, "Errore: activity = null");
            dismiss();
            return promptsView;
        }
        // Buttons are added in array order. Duplicate entries give duplicate buttons.
        for(String s : paymentMethods)
        {
            addPaymentServiceButtonChoice(activityOwner, mainLayout, maxAmount, accountId, s);
        }
        return promptsView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Aggiunge il pulsante per la scelta del pagamento.
     * In base al "paymentService" ottenuto dal wallet, costruisce
     * il bottone con il testo corretto.
     * @param owner L'activity che utilizza il dialog
     * @param main Il layout principale
     * @param maxAmount La ricarica massima, utilizzata solo da PayPal
     * @param accountId L'ID usato solo da BrainTree
     * @param paymentService Il metodo di pagamento ottenuto dal wallet
     */
    private void addPaymentServiceButtonChoice(AppCompatActivity owner, LinearLayout main, int maxAmount, int accountId, String paymentService)
    {
        // il titolo del bottone
        String paymentServiceName;
        View.OnClickListener listener;
        // scelgo titolo e listener del bottone in base al servizio di pagamento;
        // i servizi sconosciuti non aggiungono nessun bottone
        switch (paymentService)
        {
            case "BRAINTREE":
                paymentServiceName = getString(R.string.cards_payment_service);
                listener = new BrainTreeButtonListener(owner, accountId);
                break;

            case "SATISPAY":
                paymentServiceName = getString(R.string.satispay_payment_service);
                listener = new SatispayButtonListener(owner);
                break;

            case "PAYPAL":
                paymentServiceName = getString(R.string.paypal_payment_service);
                listener = new PayPalButtonListener(owner, maxAmount);
                break;
            case "STRIPE":
                paymentServiceName = getString(R.string.stripe_payment_service);
                listener = new StripeButtonListener(owner);
                break;
            case "ZETA":
                paymentServiceName = getString(R.string.zeta_payment_service);
                listener = new ZetaButtonListener(owner);
                break;
            default:
                return;
        }
        // creo il bottone con lo stile del dialog
        AppCompatButton button = new AppCompatButton(new ContextThemeWrapper(owner, R.style.button_style_choose_dialog), null, R.style.button_style_choose_dialog);
        button.setText(paymentServiceName);
        button.setOnClickListener(listener);
        // aggiunge il tasto alla view con i margini
        main.addView(button);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins and elevation are raw pixel values, not dp.
        layoutParams.setMargins(8, 0, 8, 8);
        button.setLayoutParams(layoutParams);
        button.setElevation(4);
    }
    /**
     * Permette di collegare le carte dell'utente mediante BrainTree.
     */
    private class BrainTreeButtonListener implements View.OnClickListener
    {
        /**
         * L'activity che utilizza il dialog
         */
        private final AppCompatActivity owner;
        /**
         *  L'accountId integer dell'utente loggato
         */
        private final int accountId;

        /**
         * Costruisce il listener per il pulsante BrainTree, impostando l'activity
         * che utilizza il dialog.
         * @param owner L'activity che utilizza il dialog
         * @param accountId L'ID dell'utente loggato
         */
        BrainTreeButtonListener(AppCompatActivity owner, int accountId)
        {
            this.owner = owner;
            this.accountId = accountId;
        }

        @Override
        public void onClick(View v)
        {
            ((PaymentMethodFragment.PaymentMethodInteractionListener)owner).launchBrainTreeActivity(accountId);
            // The dialog closes right after the owner handles the launch request.
            dismiss();
        }
    }

    /**
     * Permette di collegare il wallet mediante PayPal.
     */
    private class PayPalButtonListener implements View.OnClickListener
    {
        /**
         * L'activity che utilizza il dialog
         */
        private final AppCompatActivity owner;
        /**
         * La ricarica massima.
         */
        private final int maxAmount;

        /**
         * Costruisce il listener per il pulsante PayPal, impostando l'activity
         * che utilizza il dialog.
         * @param owner L'activity che utilizza il dialog
         * @param maxAmount La ricarica massima
         */
        PayPalButtonListener(AppCompatActivity owner, int maxAmount)
        {
            this.owner = owner;
            this.maxAmount = maxAmount;
        }

        @Override
        public void onClick(View v)
        {
            ((PaymentMethodFragment.PaymentMethodInteractionListener)owner).launchPayPalActivity(maxAmount);
            dismiss();
        }
    }

    /**
     * La classe che permette di collegare il wallet mediante Stripe.
     */
    private class StripeButtonListener implements View.OnClickListener
    {
        /**
         * L'activity che utilizza il dialog
         */
        private final AppCompatActivity owner;

        /**
         * Costruisce il listener per il pulsante Stripe, impostando l'activity
         * che utilizza il dialog.
         * @param owner L'activity che utilizza il dialog
         */
        StripeButtonListener(AppCompatActivity owner)
        {
            this.owner = owner;
        }

        @Override
        public void onClick(View v)
        {
            ((PaymentMethodFragment.PaymentMethodInteractionListener)owner).safelyLaunchStripeActivity();
            dismiss();
        }
    }

    /**
     * La classe che permette di collegare il wallet mediante Zeta.
     */
    private class ZetaButtonListener implements View.OnClickListener
    {
        /**
         * L'activity che utilizza il dialog
         */
        private final AppCompatActivity owner;

        /**
         * Costruisce il listener per il pulsante Zeta, impostando l'activity
         * che utilizza il dialog.
         * @param owner L'activity che utilizza il dialog
         */
        ZetaButtonListener(AppCompatActivity owner)
        {
            this.owner = owner;
        }

        @Override
        public void onClick(View v)
        {
            ((PaymentMethodFragment.PaymentMethodInteractionListener)owner).launchZetaActivity();
            dismiss();
        }
    }

    /**
     * La classe che permette di collegare il wallet mediante Satispay.
     */
    private class SatispayButtonListener implements View.OnClickListener
    {
        /**
         * L'activity che utilizza il dialog
         */
        private final AppCompatActivity owner;

        /**
         * Costruisce il listener per il pulsante Satispay, impostando l'activity
         * che utilizza il dialog.
         * @param owner L'activity che utilizza il dialog
         */
        SatispayButtonListener(AppCompatActivity owner)
        {
            this.owner = owner;
        }

        @Override
        public void onClick(View v)
        {
            ((PaymentMethodFragment.PaymentMethodInteractionListener)owner).launchSatispayActivity();
            dismiss();
        }
    }
}
