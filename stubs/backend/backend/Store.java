/*
 * Back-end stand-in (test code): the in-memory state of the wallet service that BackendServer
 * serves — users and their session tokens, merchants, wallets per merchant and location with their
 * balance and operations, pending recharges and messages, payments, QR codes and P2P transfers.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class Store {
    final Map<String, User> usersByName = new LinkedHashMap<>();
    final Map<String, User> usersByToken = new HashMap<>();
    final Map<Long, Merchant> merchants = new HashMap<>();
    final Map<Integer, Wallet> wallets = new LinkedHashMap<>();
    final Map<String, Payment> payments = new LinkedHashMap<>();
    final Map<String, QrCode> qrCodes = new HashMap<>();
    final Map<String, String> csrfTokens = new HashMap<>();
    final Map<String, String> machineInfo = new HashMap<>();
    final List<String[]> messagesToOperator = new ArrayList<>();
    /** P2P credits not redeemed yet. */
    final List<Recharge> p2pCredits = new ArrayList<>();
    final AtomicInteger ids = new AtomicInteger(1000);
    int paidPaymentsAhead;
    /** The back end's limit of wallets per user. */
    int maxWalletsPerUser = 2;

    public static final class User {
        public final long id;
        public final String userName;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String gender = "M";
        public String birthDate = "";
        public boolean confirmed = true;
        public boolean pwdSystemGenerated;
        public boolean forceResetPassword;
        public boolean userConditionAccepted = true;
        public boolean privacyAccepted = true;
        public String pushToken;
        String token;

        User(long id, String userName, String password) {
            this.id = id;
            this.userName = userName;
            this.password = password;
        }

        public String token() {
            return token;
        }
    }

    public static final class Merchant {
        public final long id;
        public String companyName;
        public String country = "IT";
        public String currency = "EUR";
        public long decimalPlaces = 2;
        public int scaleFactor = 1;
        public int maxCharge = 5000;
        /** The recharge amounts offered, in whole currency units, as the payment screens read them. */
        public int[] rechargeSizes = {5, 10, 20};
        public List<String> paymentMethods = new ArrayList<>(List.of("BRAINTREE", "PAYPAL", "SATISPAY", "STRIPE", "ZETA"));
        /** The Drop-in payment method types (DropInPaymentMethod names) accepted for card recharges. */
        public List<String> cardPaymentTypes = new ArrayList<>(List.of("VISA", "MASTERCARD", "MAESTRO", "AMEX", "DINERS_CLUB",
                "DISCOVER", "JCB", "PAYPAL"));
        public String email;
        public byte[] nfcKey = {1, 2, 3, 4};
        public byte[] nfcAck = {5, 6};
        /** Loyalty card: null when the merchant has none. */
        public Loyalty loyalty;
        /** Free products a wallet has each period (renewal 1 day, 2 week, 3 month), of one item or up to a price (both 0: any product); 0 when off. */
        public int freePurchases;
        public int renewal;
        public int freeItem;
        public int freePrice;
        /** Bonus on card recharges, percent and amount, and the birthday bonus; 0 when off. */
        public int bonusPercentage;
        public int bonusAmount;
        public int birthdayBonus;

        Merchant(long id) {
            this.id = id;
            this.companyName = "Merchant " + id;
            this.email = "operator" + id + "@merchant.example";
        }
    }

    /**
     * A merchant's loyalty card, with the codes the app reads: rechargeRule 0 purchases, 1 any
     * top-up, 2 cash top-ups, 3 card top-ups; currencyUnit 0 per operation, 1 per whole currency
     * unit, 2 per cent; points earned per unit; reward credited at threshold points; status 1 on.
     */
    public static final class Loyalty {
        public int status = 1;
        public int collectionType = 1;
        public int rechargeRule = 1;
        public int collectionRule = 0;
        public int currencyUnit = 0;
        public int points = 1;
        public int threshold = 10;
        public int reward = 100;
    }

    public static final class Wallet {
        public final int id;
        public final User user;
        public final long merchantId;
        public final long locationCode;
        public int balance;
        public int maxCharge;
        public boolean enabled = true;
        public int machineId;
        public int deviceId;
        public int policy;
        public String mobileUid;
        public int loyaltyPoints;
        public Long endPromotion;
        int transactionId;
        int lastTransactionType;
        int lastItemCode;
        int lastItemPrice;
        int promotionType;
        int promotionCounter;
        int promotionValue;
        int promotionPrice;
        int promotionItem;
        final String createdAt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new java.util.Date());
        /** Bonuses and refunds the app has not been told of yet. */
        final List<Recharge> pending = new ArrayList<>();
        /** Every operation applied to the balance: [timestamp ms, signed amount, type]. */
        final List<long[]> history = new ArrayList<>();
        final List<Recharge> loyaltyRecharges = new ArrayList<>();
        final List<String> genericMessages = new ArrayList<>();

        Wallet(int id, User user, long merchantId, long locationCode) {
            this.id = id;
            this.user = user;
            this.merchantId = merchantId;
            this.locationCode = locationCode;
        }

        /** Applies a signed amount to the balance and records it. */
        private void record(int amount, int type, long when) {
            balance += amount;
            transactionId++;
            lastTransactionType = type & 0x07;
            lastItemPrice = Math.abs(amount) & 0xFFFF;
            history.add(new long[]{when, amount, type});
        }
    }

    /** A credit waiting for the app: a bonus/refund from the operator (1, 2), a P2P credit (3), a message (10). */
    public static final class Recharge {
        public final long rechargeId;
        public final int type;
        public final int amount;
        public final String message;
        public final String senderEmail;
        public final long creationDate = System.currentTimeMillis();
        boolean redeemed;
        /** A P2P credit's receiver and merchant: it is redeemed once, into any of the receiver's wallets there. */
        User receiver;
        long merchantId;

        Recharge(long rechargeId, int type, int amount, String message, String senderEmail) {
            this.rechargeId = rechargeId;
            this.type = type;
            this.amount = amount;
            this.message = message;
            this.senderEmail = senderEmail;
        }
    }

    public static final class Payment {
        public final String id;
        public final String method;
        public final int walletId;
        public final int amount;
        Boolean paid;
        boolean credited;
        final String lastModified = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new java.util.Date());

        Payment(String method, int walletId, int amount) {
            this.id = method.toLowerCase() + "_" + UUID.randomUUID().toString().replace("-", "");
            this.method = method;
            this.walletId = walletId;
            this.amount = amount;
        }
    }

    /** A printed QR code: a recharge of some amount, or the policy mask of a machine group. */
    public static final class QrCode {
        public final String code;
        public final long merchantId;
        public final int amount;
        public final Integer policyMask;
        boolean used;

        QrCode(String code, long merchantId, int amount, Integer policyMask) {
            this.code = code;
            this.merchantId = merchantId;
            this.amount = amount;
            this.policyMask = policyMask;
        }
    }

    /**
     * Applies an operation (type as in SelfBlueTransactionType) to the wallet, and the loyalty
     * points it earns; a full card credits the reward.
     */
    void apply(Wallet w, int amount, int type, long when) {
        w.record(amount, type, when);
        Loyalty l = merchant(w.merchantId).loyalty;
        if (l == null || l.status != 1) return;
        boolean purchase = type == 0x01;
        boolean cash = type == 0x02;
        boolean card = type == 0x0c || type == 0x11 || type == 0x12 || type == 0x13;
        boolean counts = l.rechargeRule == 0 ? purchase : l.rechargeRule == 1 ? cash || card || type == 0x0b
                : l.rechargeRule == 2 ? cash : card;
        if (!counts) return;
        long units = l.currencyUnit == 0 ? 1 : l.currencyUnit == 2 ? Math.abs(amount)
                : Math.abs(amount) / (long) Math.pow(10, merchant(w.merchantId).decimalPlaces);
        w.loyaltyPoints += (int) (units * l.points);
        while (l.threshold > 0 && w.loyaltyPoints >= l.threshold) {
            w.loyaltyPoints -= l.threshold;
            w.record(l.reward, 0x04, when);
            w.loyaltyRecharges.add(new Recharge(ids.incrementAndGet(), 1, l.reward, "loyalty", null));
        }
    }

    Merchant merchant(long id) {
        return merchants.computeIfAbsent(id, Merchant::new);
    }

    User user(String userName, String password) {
        User u = new User(ids.incrementAndGet(), userName, password);
        usersByName.put(userName.toLowerCase(), u);
        return u;
    }

    User findUser(String userName) {
        return userName == null ? null : usersByName.get(userName.toLowerCase());
    }

    String login(User u) {
        if (u.token != null) usersByToken.remove(u.token);
        u.token = UUID.randomUUID().toString();
        usersByToken.put(u.token, u);
        return u.token;
    }

    Wallet wallet(User u, long merchantId, long locationCode) {
        for (Wallet w : wallets.values()) {
            if (w.user == u && w.merchantId == merchantId && w.locationCode == locationCode) return w;
        }
        Wallet w = new Wallet(ids.incrementAndGet(), u, merchantId, locationCode);
        w.maxCharge = merchant(merchantId).maxCharge;
        promote(w);
        wallets.put(w.id, w);
        return w;
    }

    /**
     * Puts the merchant's free products on the wallet's packets, the counter full: type 1 any
     * product, 3 an item, 4 up to a price (these two at the wallet's machine), value 100 (free).
     */
    void promote(Wallet w) {
        Merchant m = merchant(w.merchantId);
        w.promotionType = m.freePurchases == 0 ? 0 : m.freeItem != 0 ? 3 : m.freePrice != 0 ? 4 : 1;
        w.promotionCounter = m.freePurchases;
        w.promotionValue = w.promotionType == 0 ? 0 : 100;
        w.promotionItem = m.freeItem != 0 ? m.freeItem : m.freePrice;
    }

    /** The P2P credits waiting for the wallet's user at its merchant. */
    List<Recharge> p2pCreditsFor(Wallet w) {
        List<Recharge> list = new ArrayList<>();
        for (Recharge r : p2pCredits) if (r.receiver == w.user && r.merchantId == w.merchantId) list.add(r);
        return list;
    }

    List<Wallet> walletsOf(User u) {
        List<Wallet> list = new ArrayList<>();
        for (Wallet w : wallets.values()) if (w.user == u) list.add(w);
        return list;
    }

    void delete(User u) {
        usersByName.remove(u.userName.toLowerCase());
        if (u.token != null) usersByToken.remove(u.token);
        wallets.values().removeIf(w -> w.user == u);
    }
}
