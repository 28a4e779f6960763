package it.garnotix.myapplication.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import it.garnotix.ble.core.access_packet.AccessPacketParser;
import it.garnotix.ble.core.access_packet.AccessPacketParserBuilder;
import it.garnotix.myapplication.R;
import it.garnotix.myapplication.util.ToastManager;
import it.garnotix.myapplication.util.Util;

public class BLEConnectionFragmentStandard extends BLEConnectionFragment
{
    /**
     * per il log
     */
    private static final String LOG_TAG = "BLEFragmentStandard";
    /**
     * valore fisso del progress primario della barra del wallet;
     * il saldo viene scalato su questo valore come progress secondario
     */
    private final static int MAX_VALUE_FIRST_PROGRESS = 75;
    /**
     * la barra di stato della connessione
     */
    private ConstraintLayout statusBar;
    /**
     * il listener collegato all'activity
     */
    private ConnectionFragmentListener listener;
    /**
     * il saldo mostrato dall'activity alla creazione
     */
    private int balance;
    /**
     * righe decimali del saldo
     */
    private int decimalPlaces;
    /**
     * il massimo credito possibile su questo wallet
     */
    private int walletMaxCharge;
    /**
     * il nome del device
     */
    private String deviceName;
    /**
     * flag booleano che indica se il device connesso è un device tritech
     */
    private boolean originalDeviceName;
    /**
     * il tipo di promozione disponibile per l'utente
     */
    private int availablePromotionType;
    /**
     * l'id del merchant collegato al wallet utilizzato
     */
    private long merchantId;
    /**
     * il nome del merchant collegato al wallet utilizzato
     */
    private String merchantName;
    /**
     * la valuta collegata al wallet usato
     */
    private String currency;
    /**
     * il label che mostra il merchant
     */
    private AppCompatTextView txtMerchant;
    /**
     * la view sul saldo disponibile
     */
    private AppCompatTextView txtCredit;
    /**
     * la view sul numero di secondi rimasti alla disconnessione dal device
     */
    private AppCompatTextView txtCounterRemains;
    /**
     * il progress bar per misurare il tempo di connessione
     */
    private ProgressBar progressBarTime;
    /**
     * handler per il task periodico che controlla il tempo di connessione
     * librerie {@link android.os.Handler}
     */
    private Handler statusHandler;
    /**
     * il task periodico per controllare costantemente il tempo rimasto e per gestire il
     * timeout gestito dall'handler statusHandler
     */
    private final Runnable connectionTimeChecker = new ConnectionTimeChecker();
    /**
     * badge della bottom navigation
     */
    private BadgeDrawable freeDrinksBadge;
    // label dei ricicli o delle promozioni
    private AppCompatTextView freeDrinksTextView;
    // label con il tipo di promozione
    private AppCompatTextView freeDrinksTypeTextView;
    // pacchetto di accesso dopo l'accoppiamento
    private String pairedAccessPacket;
    /**
     * i secondi rimasti
     */
    private int remainingTime;
    /**
     * la bottom navigation
     */
    private BottomNavigationView bottomNavigationView;
    /**
     * utility per Toast
     */
    private final ToastManager toastManager = new ToastManager();

    public BLEConnectionFragmentStandard()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This assumes the fragment was built through BLEConnectionFragmentBuilder. If there are
        // no arguments, getArguments() returns null and the next line throws.
        Bundle args = getArguments();

        //inizializzo il saldo
        this.balance = args.getInt("balance");
        this.decimalPlaces = args.getInt("decimalPlaces");
        this.walletMaxCharge = args.getInt("MAX_CHARGE_WALLET");

        //inizializzo la valuta
        this.currency = args.getString("currency");
        //il nome del merchant
        this.merchantName = args.getString("merchantName");
        //l'id del merchant
        this.merchantId =  args.getLong("merchantId");

        //il nome del device connesso
        this.deviceName = args.getString("DEVICE_NAME");
        //flag booleano sui device tritech
        this.originalDeviceName = args.getBoolean("ORIGINAL_DEVICE_NAME");
        //tipo di promozione disponibile
        this.availablePromotionType = args.getInt("AVAILABLE_PROMOTION_TYPE");
        //pacchetto di accesso dopo l'accoppiamento
        this.pairedAccessPacket = args.getString("PAIRED_ACCESS_PACKET");
        //inizializzo il tempo rimanente
        resetRemainingTime();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement ConnectionFragmentListener. Any other host fails fast
        // instead of hitting a null listener later.
        if (context instanceof ConnectionFragmentListener)
        {
            this.listener = (ConnectionFragmentListener) context;
            //inizializzo l'handler sul Looper del main thread
            statusHandler = new Handler(Looper.getMainLooper());
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement ConnectionFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_ble_connection, container, false);
        //assegno tutte le view dal layout xml:
        //mostra il credito disponibile
        txtCredit = root.findViewById(R.id.txtCredit);
        //mostra la valuta
        AppCompatTextView currencyTextView = root.findViewById(R.id.currency_connection_fragment);
        //mostra il nome del merchant
        txtMerchant = root.findViewById(R.id.txtMerchant);
        //mostra il numero di secondi che mancano alla fine del timeout
        txtCounterRemains = root.findViewById(R.id.txtCounterRemains);
        // mostra il credito massimo per questo wallet
        AppCompatTextView maxChargeTextView = root.findViewById(R.id.max_recharge_amount);
        //progress per mostrare il tempo rimanente alla disconnessione
        progressBarTime = root.findViewById(R.id.progress_bar_time);
        //mostra il saldo rispetto alla ricarica massima del wallet
        final ProgressBar progressWallet = root.findViewById(R.id.progress_bar_wallet);
        statusBar = root.findViewById(R.id.connection_status_bar);
        //label dei ricicli e delle promozioni
        freeDrinksTextView = root.findViewById(R.id.freeDrinksTextView);
        freeDrinksTypeTextView = root.findViewById(R.id.freeDrinksTypeTextView);

        // The packet is parsed here only to check it is valid and to read the promotion item for
        // the label below.
        AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(pairedAccessPacket).build();

        if(deviceName != null) {
            deviceName = deviceName.trim();
        }
        else{
            deviceName = "No Name";
        }

        // A missing currency, merchant or packet only triggers a disconnect. The view is still
        // built and returned, so the code below must tolerate these nulls.
        if(currency == null || merchantName == null || accessPacketParser == null){
            Log.e(LOG_TAG, "Controlli a null falliti: currency = " + currency + ", merchantName = " + merchantName + ", pairedAccessPacket = " + pairedAccessPacket);
            //mi disconnetto dal dispositivo
            listener.disconnectClicked();
        }

        bottomNavigationView = root.findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setOnItemSelectedListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.bottom_navigation_view_home:
                case R.id.bottom_navigation_view_menu:
                case R.id.bottom_navigation_view_wallets:
                case R.id.bottom_navigation_view_notifications:
                case R.id.bottom_navigation_view_gifts:
                    bottomNavigationView.setClickable(false);
                    break;
            }
            // Returning false leaves every item unselected, so the bottom navigation cannot change
            // the screen while connected.
            return false;
        });

        // progress bar del tempo di connessione
        initProgressBar();
        //mostra il nome del merchant e il saldo
        initCreditTextWithDefaultScaleFactor(this.balance, merchantName);

        ((AppCompatTextView) (root.findViewById(R.id.vending_machine_name))).setText(deviceName);
        maxChargeTextView.setText(getString(R.string.max_charge, Util.formatToStringAmount(walletMaxCharge, decimalPlaces, ""), currency));

        //mostro la valuta
        currencyTextView.setText(currency);
        //assegno il badge dei premi e il background dello stesso
        freeDrinksBadge = bottomNavigationView.getOrCreateBadge(R.id.bottom_navigation_view_gifts);
        // This must run before updateFreeDrinksBadge, which dereferences freeDrinksBadge.
        freeDrinksBadge.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        updateFreeDrinksBadge(pairedAccessPacket);

        if(!originalDeviceName && accessPacketParser != null){//non sono device tritech
            // Promotion types 1, 2 and 5 apply to all drinks. Types 3 and 6 name a selection.
            // Types 4 and 7 carry a price in the wallet's smallest unit. Any other type leaves the
            // label text unchanged.
            switch(availablePromotionType){
                case 1:
                case 2:
                case 5:
                {
                    freeDrinksTypeTextView.setText(getString(R.string.free_drinks_all));
                    break;
                }
                case 3:
                case 6:
                {
                    freeDrinksTypeTextView.setText(getString(R.string.free_drinks_selection, accessPacketParser.getPromotionItem()));
                    break;
                }
                case 4:
                case 7:
                {
                    String drinkPrice = Util.formatToStringAmount(accessPacketParser.getPromotionItem(), decimalPlaces, currency);
                    freeDrinksTypeTextView.setText(getString(R.string.free_drinks_with_price, drinkPrice));
                    break;
                }
            }
        }

        //setta progress primario e secondario della barra del wallet
        final int defaultScaleWalletProgress = this.walletMaxCharge != 0 ? (this.balance * MAX_VALUE_FIRST_PROGRESS)/this.walletMaxCharge : 0;
        progressWallet.setProgress(MAX_VALUE_FIRST_PROGRESS);
        progressWallet.setSecondaryProgress(defaultScaleWalletProgress);

        //il bottone parte disabilitato, viene abilitato dal timer avviato in onStart
        final AppCompatButton btn = root.findViewById(R.id.btnDisconnect);
        // The button starts disabled and startConnectionTimer enables it after 5 seconds.
        btn.setEnabled(false);
        btn.setBackgroundResource(R.drawable.button_shade_background);
        btn.setTextColor(getResources().getColor(R.color.textColorDisabledButton));
        btn.setOnClickListener((View v) ->
        {
            //tolgo subito il listener
            //per evitare di premerlo più volte
            btn.setOnClickListener(null);
            //nascondo la barra di stato
            if(statusBar != null)
            {
                statusBar.setVisibility(View.INVISIBLE);
            }

            listener.disconnectClicked();
        });

        return root;
    }

    /**
     * avvia il timer di controllo del tempo di connessione
     */
    @Override
    public void onStart()
    {
        super.onStart();
        startConnectionTimer();
    }

    @Override
    public void onStop()
    {
        // Only the repeating checker is removed. The 5-second enable task can still fire after
        // stop.
        stopStatusRepeatingTask();
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        //azzero l'handler dello stato
        statusHandler = null;
        //tolgo il listener
        listener = null;
        super.onDetach();
    }

    /**
     * aggiorna il saldo mostrato. Il saldo è un intero espresso
     * nell'unità minima della valuta (vedi decimalPlaces)
     */
    @Override
    public void setCreditWithFixedDefaultScaleFactor(int balance) {
        //aggiorno  la variabile interna con l'ultimo saldo ottenuto
        this.balance = balance;
        //formatto l'importo
        String creditPrice = Util.formatToStringAmount(this.balance, decimalPlaces, "");
        // The balance is formatted with no currency symbol, because the currency is shown in its
        // own view.
        Util.shrinkCurrencySymbolAndSetInTextView(txtCredit, creditPrice);
    }

    @Override
    public void resetRemainingTime() {
        remainingTime = getMaxConnectionTime();
    }

    @Override
    public void updateFreeDrinksBadge(String accessPacketAsTextHex) {
        AccessPacketParser accessPacketParser = new AccessPacketParserBuilder(accessPacketAsTextHex).build();
        // Recycles are shown as "n. " followed by the reserved byte of the packet.
        String typeString = accessPacketParser == null ? "" : "n. " + accessPacketParser.getReservedByte();

        // Tritech devices always show recycles and hide the badge, whatever the promotion type.
        if (originalDeviceName && accessPacketParser != null){
            //sono device tritech
            freeDrinksTextView.setVisibility(View.VISIBLE);
            freeDrinksTypeTextView.setVisibility(View.VISIBLE);
            freeDrinksBadge.setVisible(false);

            freeDrinksTextView.setText(getString(R.string.recycles_available));
            freeDrinksTypeTextView.setText(typeString);
        }
        else {
            //non sono device tritech
            if(availablePromotionType == 0 ||
                    accessPacketParser == null){
                freeDrinksTextView.setVisibility(View.INVISIBLE);
                freeDrinksTypeTextView.setVisibility(View.INVISIBLE);

                freeDrinksBadge.setVisible(false);
            } else {
                freeDrinksTextView.setVisibility(View.VISIBLE);
                freeDrinksTextView.setText(getString(R.string.free_drinks));

                freeDrinksTypeTextView.setVisibility(View.VISIBLE);

                freeDrinksBadge.setVisible(true);
                freeDrinksBadge.setNumber(accessPacketParser.getPromotionCounter());
            }
        }
    }

    @Override
    public Drawable getUnclickedColorDrawable() {
        return ContextCompat.getDrawable(getContext(), R.drawable.background_secondary_color);
    }

    @Override
    public Drawable getClickedColorDrawable() {
        return ContextCompat.getDrawable(getContext(), R.drawable.background_primary_color);
    }

    /**
     * restituisce il tempo massimo di connessione sulla base del merchantId
     */
    private int getMaxConnectionTime()
    {
        // Merchant 173 uses its own connection-time resource. Every other merchant uses the
        // default.
        if(merchantId != 173)
        {
            return getResources().getInteger(R.integer.ble_connection_time_default);
        }
        else
        {
            return getResources().getInteger(R.integer.ble_connection_time_aqvagold);
        }


    }

    /**
     * avvia il timer per controllare il tempo di connessione
     * (chiamato in onStart)
     **/
    private void startConnectionTimer()
    {
        //recupero il riferimento della view
        final View v = getView();
        // When there is no view yet, no timer starts. That leaves the button disabled and the
        // countdown stopped.
        if(v == null)
        {
            return;
        }

        //abilito il bottone disconnect dopo 5 secondi
        final AppCompatButton btn = v.findViewById(R.id.btnDisconnect);
        statusHandler.postDelayed(() ->
        {
            btn.setEnabled(true);
            btn.setBackgroundResource(R.drawable.button_shade_background);
            btn.setTextColor(v.getContext().getResources().getColor(R.color.defaultTextColor));
        },5000);

        //reimposto il tempo rimanente
        resetRemainingTime();
        //avvio il controllo periodico, ripetuto ogni secondo
        connectionTimeChecker.run();
    }

    private void stopStatusRepeatingTask()
    {
        statusHandler.removeCallbacks(connectionTimeChecker);
    }

    private class ConnectionTimeChecker implements Runnable
    {
        @Override
        public void run()
        {
            if(statusHandler != null) {
                    // The checker reposts before it updates, so the loop continues even after the
                    // time hits 0. The countdown then goes negative and calls disconnectClicked
                    // only once, at exactly 0.
                    statusHandler.postDelayed(this, 1000);
                    if (txtCounterRemains != null) {
                        progressBarTime.setProgress(remainingTime);
                        txtCounterRemains.setText(String.format(getString(R.string.secondsRemains), String.valueOf(remainingTime)));
                        if (remainingTime == 0) {
                            //tempo scaduto: mi disconnetto
                            listener.disconnectClicked();
                        }
                    }
                    // The decrement runs even when the views are not bound yet.
                    remainingTime--; //diminuisco di uno ogni secondo
            }
        }
    }


    private void initProgressBar()
    {
        if(getContext() == null)
        {
            return;
        }
        // The bar's max equals the starting remainingTime, so it starts full and drains to 0.
        progressBarTime.setMax(getMaxConnectionTime());
        progressBarTime.setProgress(remainingTime);
    }

    /**
     * mostra il nome del merchant e il saldo
     * @param bValue il valore saldo in integer
     * @param merchantName il nome del merchant
     */
    private void initCreditTextWithDefaultScaleFactor(int bValue, String merchantName)
    {
        txtMerchant.setText(merchantName);
        //formatto l'importo
        String creditPrice = Util.formatToStringAmount(bValue, decimalPlaces, "");
        Util.shrinkCurrencySymbolAndSetInTextView(txtCredit, creditPrice);
    }

    @Override
    public boolean backButtonIsLocked() {
        // The back button is always locked while this fragment is shown.
        return true;
    }

    @Override
    public int getUnresolvedColor() {
        return R.color.primaryColor;
    }

    @Override
    public void unlockUserInterfaceAndResetAll() {
        //non facciamo nulla: il bottone viene abilitato dal timer avviato in onStart
    }
}
