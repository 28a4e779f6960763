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
    final Map<String, Payment> payments = new HashMap<>();
    final Map<String, QrCode> qrCodes = new HashMap<>();
    final Map<String, String> csrfTokens = new HashMap<>();
    final Map<String, String> machineInfo = new HashMap<>();
    final List<String[]> messagesToOperator = new ArrayList<>();
    final AtomicInteger ids = new AtomicInteger(1000);
    int paidPaymentsAhead;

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
        public int[] rechargeSizes = {500, 1000, 2000};
        public List<String> paymentMethods = new ArrayList<>(List.of("BRAINTREE", "PAYPAL", "SATISPAY", "STRIPE", "ZETA"));
        public String email;
        public byte[] nfcKey = {1, 2, 3, 4};
        public byte[] nfcAck = {5, 6};
        /** Loyalty card: null when the merchant has none. */
        public Loyalty loyalty;
        /** Percent bonus on card recharges, 0 when off. */
        public int bonusPercentage;
        public int freePurchases;

        Merchant(long id) {
            this.id = id;
            this.companyName = "Merchant " + id;
            this.email = "operator" + id + "@merchant.example";
        }
    }

    public static final class Loyalty {
        public String collectionType = "POINTS";
        public String rechargeRule = "1";
        public String collectionRule = "1";
        public String currencyUnit = "100";
        public int points = 1;
        public int threshold = 10;
        public int reward = 100;
        public String status = "ACTIVE";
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
        int packetNumber;
        int lastTransactionType;
        int lastItemCode;
        int lastItemPrice;
        int promotionType;
        int promotionCounter;
        int promotionValue;
        int promotionPrice;
        final String createdAt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new java.util.Date());
        /** Recharges, bonuses and P2P credits the app has not been told of yet. */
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

        /** Applies a signed amount to the balance, records it and issues a new packet number. */
        void apply(int amount, int type, long when) {
            balance += amount;
            transactionId++;
            packetNumber = (packetNumber + 1) & 0x0F;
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
        wallets.put(w.id, w);
        return w;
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
