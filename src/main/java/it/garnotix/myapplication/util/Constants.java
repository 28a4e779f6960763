/*
 * Holds only static final values and no state, so every member is a shared, unchanging name.
 * String keys name stored settings and other values passed around by name. Their string values,
 * not their Java names, are what gets stored or matched, so a value must stay the same for earlier
 * data to be found. Endpoint templates carry %s, %d or positional %1$s and %2$s slots that
 * String.format fills before use, and a few integer codes tag message types.
 */
package it.garnotix.myapplication.util;

/**
 * This class is a collection of constants used all over the application. The preferences file name
 * is here, as well as all the key for the actual preferences. The class has also all the urls for
 * the web requests to the back-end
 */

public class Constants {
    //the name of the shared preferences file
    public static final String PREFERENCES_FILE_NAME = "myPreferences";

    /**
     * Integer type codes, each distinct. The numbering jumps from 6 to 10 for FIREBASE_TYPE_INFO,
     * so a new code must avoid 1 to 6 and 10.
     */
    public static final int FIREBASE_TYPE_RICARICA_DA_GESTORE = 1;
    public static final int FIREBASE_TYPE_RIMBORSO_DA_GESTORE = 2;
    public static final int FIREBASE_TYPE_RICARICA_P2P = 3;
    public static final int FIREBASE_TYPE_PROMOZIONE_GIORNALIERA = 4;
    public static final int FIREBASE_TYPE_PROMOZIONE_SETTIMANALE = 5;
    public static final int FIREBASE_TYPE_PROMOZIONE_MENSILE = 6;
    public static final int FIREBASE_TYPE_INFO = 10;

    /**
     * Each of these values equals its constant's name. Renaming the constant is harmless, but
     * editing the string changes the key actually used.
     */
    public static final String TYPE_OF_MESSAGE = "TYPE_OF_MESSAGE";
    public static final String OPERATOR_NAME = "OPERATOR_NAME";
    public static final String EARNED_POINTS = "EARNED_POINTS";

    //Constants for promotions and delivery
    public static final String PAIRED_ACCESS_PACKET = "PAIRED_ACCESS_PACKET";
    /**
     * Names and values differ here; for example, SEND_TRANSACTIONS_FROM_NOTIFICATIONS holds
     * SYNC_NOTIFICATION. Search by value as well as by name when tracing where these keys are
     * read.
     */
    public static final String SEND_TRANSACTIONS_FROM_NOTIFICATIONS = "SYNC_NOTIFICATION";
    public static final String SEND_TRANSACTIONS_FROM_PROMOTION_NOTIFICATION = "SYNC_PROMOTION_NOTIFICATION";
    public static final String PROMOTION_NOTIFICATION_RECEIVED = "PROMOTION_NOTIFICATION_RECEIVED";

    //Constants for syncing satispay transaction
    public static final String WALLET_ID_SATISPAY = "WALLET_ID_SATISPAY";

    //Constants for syncing stripe transaction
    public static final String WALLET_ID_STRIPE = "WALLET_ID_STRIPE";

    //types of received notifications
    public static final String INFO_NOTIFICATION_RECEIVED = "INFO_NOTIFICATION_RECEIVED";
    public static final String P2P_NOTIFICATION_RECEIVED = "P2P_NOTIFICATION_RECEIVED";
    public static final String FRONT_END_BONUS_NOTIFICATION_RECEIVED = "FRONT_END_BONUS_NOTIFICATION_RECEIVED";
    public static final String UNKNOWN_NOTIFICATION_RECEIVED = "UNKNOWN_NOTIFICATION_RECEIVED";

    //Constants for SharedPreference values
    public static final String CURRENCY = "currency";
    /**
     * Values mix camelCase and upper case, and string matching is case-sensitive, so a key must be
     * reproduced exactly. Two settings sharing a value would overwrite each other in the same
     * preferences file.
     */
    public static final String DECIMAL_PLACES = "decimalPlaces";
    public static final String BALANCE = "balance";
    public static final String NUMBER_OF_WALLETS = "NUMBER_OF_WALLETS";
    public static final String USERNAME = "userName";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String RESPONSE_BODY = "response_body";
    public static final String STATUS_CODE = "status_code";
    public static final String NFC_CREDENTIALS = "NFC_CREDENTIALS";
    public static final String MAX_CHARGE= "maxCharge";
    public static final String MAX_CHARGE_WALLET= "MAX_CHARGE_WALLET";
    /**
     * Holds accountId rather than anything like its own name, so code must use the constant and
     * not a literal guessed from WALLET_ID.
     */
    public static final String WALLET_ID = "accountId";
    public static final String MERCHANT_ID = "merchantId";
    public static final String MACHINE_ID = "machineId";
    public static final String MERCHANT_NAME = "merchantName";
    public static final String MERCHANT_MESSAGE = "merchantMessage";
    /**
     * DEVICE_READABLE_NAME is stored under DEVICE_NAME, next to ORIGINAL_DEVICE_NAME. The two
     * device-name entries are kept apart only by these values.
     */
    public static final String DEVICE_READABLE_NAME = "DEVICE_NAME";
    public static final String ORIGINAL_DEVICE_NAME = "ORIGINAL_DEVICE_NAME";
    public static final String DEFAULT_MESSAGE = "defaultMessage";
    public static final String SELECTED_BRAINTREE_AMOUNT = "SELECTED_BRAINTREE_AMOUNT";
    public static final String SELECTED_QR_CODE_AMOUNT = "SELECTED_QR_CODE_AMOUNT";
    public static final String DATE_SELECTED = "dateSelected";
    public static final String PRIVACY_ACCEPTANCE_STATUS = "PRIVACY_ACCEPTANCE_STATUS";
    public static final String AVAILABLE_PROMOTION_TYPE = "AVAILABLE_PROMOTION_TYPE";

    //user data constants
    public static final String USER_ID = "id";
    /**
     * USER_ID holds the short value id. Any other key with that same value would share its entry.
     */
    public static final String USER_FIRST_NAME = "firstName";
    public static final String USER_LAST_NAME = "lastName";
    public static final String USER_EMAIL = "email";
    public static final String BIRTHDATE_YEAR = "BIRTHDATE_YEAR";
    public static final String BIRTHDATE_MONTH = "BIRTHDATE_MONTH";
    public static final String BIRTHDATE_DAY = "BIRTHDATE_DAY";
    public static final String USER_GENDER = "user_gender";
    public static final String CREATE_WALLET_WIZARD_JUST_SHOWN = "CREATE_WALLET_WIZARD_JUST_SHOWN";
    public static final String WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD = "WALLET_CREATED_WIZARD_JUST_SHOWN_WITH_LOYALTY_CARD";
    public static final String PASSWORD_SYSTEM_GENERATED = "PASSWORD_SYSTEM_GENERATED";
    public static final String USER_PHOTO_PATH = "userPhoto";
    public static final String USER_PHOTO_WAS_UPDATED = "userPhotoUpdated";
    public static final String LOYALTY_CARD_DATA = "LOYALTY_CARD_DATA";
    public static final String LOYALTY_PROGRAM_DATA = "LOYALTY_PROGRAM_DATA";
    public static final String HAS_LOYALTY_CARD = "HAS_LOYALTY_CARD";


    /**
     * Flags whose values differ in casing style (qrCodeOk, BraintreeOK). Lookups compare exact
     * strings, so the casing must be kept.
     */
    public static final String QR_CODE_OK = "qrCodeOk";
    public static final String BRAINTREE_OK = "BraintreeOK";

    public static final String DONT_ASK_AGAIN_GPS = "DONT_ASK_AGAIN_GPS";

    public static final String FORCE_RESET_PASSWORD = "FORCE_RESET_PASSWORD";

    //service names
    public static final String SERVICE_BRAINTREE = "BRAINTREE";
    public static final String SERVICE_SATISPAY = "SATISPAY";
    public static final String SERVICE_PAYPAL = "PAYPAL";
    public static final String SERVICE_STRIPE = "STRIPE";
    public static final String SERVICE_ZETA = "ZETA";

    /**
     * Status strings for request outcomes. The Braintree and QR-code groups each cover 400 or 401,
     * 409 and 500, plus a catch-all for any other status.
     */
    public static final String SERVER_ERROR = "server_error";
    public static final String HTTP_ERROR_400_OR_401 = "HTTP_ERROR_400_OR_401";
    public static final String HTTP_STATUS_CODE_UNEXPECTED = "http_status_code_unexpected";
    public static final String BRAINTREE_TASK_STATUS_400_401 = "BRAINTREE_TASK_STATUS_400_401";
    public static final String BRAINTREE_TASK_STATUS_409 = "BRAINTREE_TASK_STATUS_409";
    public static final String BRAINTREE_TASK_STATUS_500 = "BRAINTREE_TASK_STATUS_500";
    public static final String BRAINTREE_TASK_STATUS_UNEXPECTED = "BRAINTREE_TASK_STATUS_UNEXPECTED";

    public static final String QR_CODE_TASK_STATUS_400_401 = "QR_CODE_TASK_STATUS_400_401";
    public static final String QR_CODE_TASK_STATUS_409 = "QR_CODE_TASK_STATUS_409";
    public static final String QR_CODE_TASK_STATUS_500 = "QR_CODE_TASK_STATUS_500";
    public static final String QR_CODE_TASK_STATUS_UNEXPECTED = "QR_CODE_TASK_STATUS_UNEXPECTED";

    public static final String REMIND_LATER_DATE = "REMIND_LATER_DATE";

    /** Life-long app instance ID */
    public static final String APP_INSTANCE_ID = "PREF_UNIQUE_ID";
    /**
     * Separate from APP_INSTANCE_ID: it is stored under PREF_MOBILE_ID, while the other uses
     * PREF_UNIQUE_ID. The two must stay distinct or one identifier would replace the other.
     */
    public static final String PREF_MOBILE_UUID = "PREF_MOBILE_ID";

    public static final String LAST_NOTIFY_POLICY_CHANGES_DATE = "LAST_NOTIFY_POLICY_CHANGES_DATE";
    public static final String LAST_NOTIFY_APP_UPDATE = "LAST_NOTIFY_APP_UPDATE";
    //constants for user agreement and privacy
    public static final String USER_AGREEMENT_ACCEPTED = "https://api.wallet-backend.example/wallet/v4/users/%d/user-conditions/%s";
    public static final String PRIVACY_ACCEPTED = "https://api.wallet-backend.example/wallet/v4/users/%d/privacy/%s";
    public static final String USER_AGREEMENT_AND_PRIVACY_ACCEPTED = "https://api.wallet-backend.example/wallet/v4/users/%d/user-conditions-and-privacy/%s";

    /**
     * The scheme and host are kept private and exposed only in joined form through
     * OAUTH_CALLBACK_URL.
     */
    private static final String OAUTH_CALLBACK_SCHEME = "walletservercallback";
    private static final String OAUTH_CALLBACK_HOST   = "wallet-callback.example";
    /**
     * Built as scheme, then ://, then host. Since every operand is a constant, the result is a
     * compile-time constant inlined at each use.
     */
    public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME+"://"+OAUTH_CALLBACK_HOST;


    /** Backend endpoints */
    public static final String SELFBLUE_GET_CSRF_TOKEN_URL = "https://api.wallet-backend.example/uaa/oauth/authorize?client_id=YOUR_CLIENT_ID&redirect_uri=" + Constants.OAUTH_CALLBACK_URL + "&scope=UAPP&response_type=token";
    public static final String SELFBLUE_RESET_TOKEN = "https://api.wallet-backend.example/uaa/user/resetToken";
    public static final String SELFBLUE_LOGIN_URL = "https://api.wallet-backend.example/uaa/login";
    /**
     * %s is filled with the value following merchant/.
     */
    public static final String USER_PROMOTIONS = "https://api.wallet-backend.example/wallet/v7/promotions/merchant/%s";

    public static final String SELFBLUE_REGISTER_URL = "https://api.wallet-backend.example/uaa/user/registration";
    public static final String SELFBLUE_ACTIVATE_WALLET = "https://api.wallet-backend.example/wallet/v7/accounts";
    /**
     * Each endpoint fixes its own version segment (v1, v3, v7 and so on). Changing one URL's
     * version leaves the others untouched.
     */
    public static final String SELFBLUE_ENABLE_MACHINE_GROUP = "https://api.wallet-backend.example/wallet/v3/accounts/%s/policy/qrcode";
    public static final String SELFBLUE_SEND_TOKEN_FIREBASE = "https://api.wallet-backend.example/wallet/v1/accounts/notification/token";
    public static final String SELFBLUE_SEND_TRANSACTIONS_AND_GET_MERCHANT_BONUSES = "https://api.wallet-backend.example/wallet/v7/accounts/%s/requests";
    public static final String SELFBLUE_SEND_P2P_BONUS = "https://api.wallet-backend.example/wallet/v3/accounts/p2p/send/%s";
    /**
     * Positional specifiers: %1$s fills the segment after receive/ and %2$s the one after
     * recharge/, so String.format arguments must come in that order.
     */
    public static final String SELFBLUE_REDEEM_P2P_BONUS_URL = "https://api.wallet-backend.example/wallet/v3/accounts/p2p/receive/%1$s/recharge/%2$s";
    public static final String SELFBLUE_DELETE_ACCOUNT = "https://api.wallet-backend.example/wallet/v1/user/%s";
    public static final String SELFBLUE_PASSWORD_RECOVERY = "https://api.wallet-backend.example/uaa/user/passwordRecovery";
    //URL where backup transactions are sent
    public static final String SELFBLUE_SEND_BACKUP_TRANSACTIONS = "https://api.wallet-backend.example/wallet/v3/accounts/transactions/recovery/%s";

    /**
     * Uses the positional %1$s even though there is only one slot. With a single argument it
     * behaves exactly like %s.
     */
    public static final String SELFBLUE_SEND_MSG_TO_THE_OPERATOR = "https://api.wallet-backend.example/wallet/v1/accounts/%1$s/notification";

    /**
     * Despite its name, this holds the key string URL_LOGIN, not an address.
     */
    public static final String URL_LOGIN = "URL_LOGIN";

    /**
     * %s is the value placed after accounts/.
     */
    public static final String SELFBLUE_QRCODE = "https://api.wallet-backend.example/wallet/v3/accounts/%s/qrCode";

    /**
     * URL of the speak operators server returning the info of a machine tag.
     */
    public static final String SPEAK_MACHINE_INFO = "https://machine-info.example/v1/info?tag=%s";


    //Braintree constants

    public static final String BRAINTREE_GET_TOKEN = "braintreeGetToken";
    public static final String BRAINTREE_GET_PAYMENT_METHODS = "braintreeGetPaymentMethods";
    /**
     * %s is appended as the last path segment after token/.
     */
    public static final String SELFBLUE_FETCH_BRAINTREE_CLIENT_TOKEN = "https://api.wallet-backend.example/braintree/v1/token/%s";
    //Braintree checkout URL
    public static final String SELFBLUE_BRAINTREE_CHECKOUT_URL = "https://api.wallet-backend.example/braintree/v3/checkout";
    //URL fetching the Braintree payment methods available for a merchant
    public static final String SELFBLUE_PAYMENT_METHOD_LIST = "https://api.wallet-backend.example/braintree/v2/payment/type/%s";
    public static final String SELFBLUE_BRAINTREE_RECHARGE_SIZES = "https://api.wallet-backend.example/braintree/v1/recharges/merchant/%s";
    public static final String SELFBLUE_GET_ACCEPTED_PAYMENT_METHODS = "https://api.wallet-backend.example/braintree/v1/paymentMethods/%s";
    public static final String SELFBLUE_PAYPAL_CREATE_PAYMENT = "https://api.wallet-backend.example/braintree/v1/paypal/payment/create";
    //PayPal checkout URL
    public static final String SELFBLUE_PAYPAL_CHECKOUT = "https://api.wallet-backend.example/uaa/paypal/checkout";
    //URL executing an approved PayPal payment
    public static final String SELFBLUE_PAYPAL_EXECUTE_PAYMENT = "https://api.wallet-backend.example/braintree/v3/paypal/payment/execute";
    /**
     * Each payment service has its own recharge-sizes endpoint ending in merchant/%s. All take the
     * same kind of merchant value but are formatted separately.
     */
    public static final String SELFBLUE_PAYPAL_RECHARGE_SIZES = "https://api.wallet-backend.example/braintree/v1/paypal/recharges/merchant/%s";

    //SATISPAY constants
    public static final String SELFBLUE_SATISPAY_GET_NEW_PACKET = "https://api.wallet-backend.example/braintree/v3/satispay/balance";
    public static final String SELFBLUE_SATISPAY_CHECKOUT = "https://api.wallet-backend.example/braintree/v1/satispay/checkout";
    public static final String SELFBLUE_SATISPAY_RECHARGE_SIZES = "https://api.wallet-backend.example/braintree/v1/satispay/recharges/merchant/%s";
    public static final String SATISPAY_SERVICE_USED = "SATISPAY_SERVICE_USED";
    //URL for getting the status of a recharge
    public static final String SELFBLUE_SATISPAY_GET_RECHARGE_STATUS = "https://api.wallet-backend.example/braintree/v1/satispay/transactions/approved/%s";

    //Pending ZETA payment constants
    public static final String THERE_IS_A_PENDING_ZETA_PAYMENT = "THERE_IS_A_PENDING_ZETA_PAYMENT";

    //STRIPE constants
    public static final String STRIPE_GET_PUBLISHABLE_KEY = "https://api.wallet-backend.example/braintree/v1/stripe/public-key/%s";
    public static final String STRIPE_GET_PAYMENT_INTENT = "https://api.wallet-backend.example/braintree/v1/stripe/payment";
    public static final String STRIPE_UPDATE_WALLET = "https://api.wallet-backend.example/braintree/v1/stripe/balance";
    public static final String STRIPE_GET_RECHARGE_STATUS = "https://api.wallet-backend.example/braintree/v1/stripe/transactions/succeeded/%s";
    public static final String STRIPE_SERVICE_USED = "STRIPE_SERVICE_USED";
    /**
     * Keys for recharge ids and for the lists of selectable wallets, held as ids and as display
     * strings.
     */
    public static final String TAPPED_NOTIFICATION_RECHARGE_ID = "TAPPED_NOTIFICATION_RECHARGE_ID";
    public static final String P2P_TAPPED_RECHARGE_ID = "P2P_TAPPED_RECHARGE_ID";
    public static final String P2P_SELECTABLE_WALLETS_IDS = "P2P_SELECTABLE_WALLETS_IDS";
    public static final String P2P_SELECTABLE_WALLETS_STRINGS = "P2P_SELECTABLE_WALLETS_STRINGS";

    //ZETA constants
    public static final String SELFBLUE_ZETA_SUCCESS = "https://api.wallet-backend.example/uaa/zeta/success";
    public static final String SELFBLUE_ZETA_FAILURE = "https://api.wallet-backend.example/uaa/zeta/failure";
    public static final String SELFBLUE_ZETA_CHECKOUT = "https://api.wallet-backend.example/braintree/v1/zeta/checkout";
    public static final String SELFBLUE_ZETA_BALANCE = "https://api.wallet-backend.example/braintree/v3/zeta/balance";

    public static final String USERNAME_FOR_PASSWORD_RECOVERY = "USERNAME_FOR_PASSWORD_RECOVERY";
    public static final String SELFBLUE_CHANGE_PASSWORD = "https://api.wallet-backend.example/uaa/user/password";

    //send message to the operator constants
    public static final String SEND_MSG_SELECTABLE_WALLETS_IDS = "SEND_MSG_SELECTABLE_WALLETS_IDS";
    /**
     * The selectable wallets are held in two keys, one for ids and one for operator names.
     */
    public static final String SEND_MSG_SELECTABLE_OPERATORS_NAMES_STRINGS = "SEND_MSG_SELECTABLE_OPERATORS_NAMES_STRINGS";

    /**
     * The lowercase value message differs from MERCHANT_MESSAGE (merchantMessage) and
     * DEFAULT_MESSAGE (defaultMessage), so the three do not collide.
     */
    public static final String SINGLE_MESSAGE = "message";

    public static final String REGISTRATION = "registration";

    public static final String WIZARD_TYPE = "WIZARD_TYPE";
    public static final String WIZARD_WAS_SHOWN = "WIZARD_WAS_SHOWN";

    //constants related to social drinks
    public static final String CUP_OF_COFFEE = "☕";
    /**
     * Package-private, unlike the public members. Formatting %s yields a separate key for each
     * value passed, so each expiration time is stored under its own key.
     */
    static final String SOCIAL_DRINKS_EXPIRATION_TIME = "SOCIAL_DRINKS_EXPIRATION_TIME_%s";


    /**
     * Keys telling the first and second operator apart, each equal to its own name.
     */
    public static final String FIRST_OPERATOR = "FIRST_OPERATOR";
    public static final String SECOND_OPERATOR = "SECOND_OPERATOR";

    //URL for the monthly activity totals
    public static final String SELFBLUE_GET_MONTHLY_TOTALS = "https://api.wallet-backend.example/wallet/v1/accounts/activity/%s";



    //constants related to fidelity program

    public static final String FIDELITY_CARD_RECHARGES_LIST = "https://api.wallet-backend.example/wallet/v5/accounts/%s/fidelity-card/recharges";

    public static final String FIDELITY_POINTS_DETAILS = "https://api.wallet-backend.example/wallet/v5/accounts/%s/fidelity-card";

    /**
     * Value begins with a digit and does not follow the naming style of the status strings above.
     */
    public static final String ERROR_409_NEW_FLUX = "409Flux";

}
