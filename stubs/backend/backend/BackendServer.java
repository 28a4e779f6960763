/*
 * Back-end stand-in (test code): a small HTTPS server that does the work of the wallet service the
 * app talks to (login pages and tokens, users, wallets and their access packets, transaction sync,
 * recharges and payments, QR codes, P2P, loyalty, promotions, messages, the PayPal and Zeta pages).
 * It serves every placeholder host on <backend.ip>:443 with the key store the build makes
 * (tools/backend-certs.sh); the app reaches it through jdk.net.hosts.file and the trust store set in
 * surefire's argLine. State is in memory (Store). A payment is unpaid unless a test calls payNext()
 * before it happens. Tests call ensureStarted() once; the static methods below seed state.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.stripe.android.PaymentSession;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static final String SERVER_KEY = "backend.stand-in.server";
    private static final String CALLBACK = "walletservercallback://wallet-callback.example";
    private static final Gson GSON = new Gson();
    private static Store store = new Store();

    private BackendServer() {}

    // ------------------------------------------------------------------ start and test hooks

    /**
     * Starts the server once per JVM. Robolectric may load this class again in another sandbox: the
     * running server (kept in the system properties) is then reused and its handler swapped to this
     * copy's state.
     */
    public static synchronized void ensureStarted() {
        Object running = System.getProperties().get(SERVER_KEY);
        initJsseWithoutSandboxProviders();
        try {
            HttpsServer server;
            if (running instanceof HttpsServer) {
                server = (HttpsServer) running;
                server.removeContext("/");
            } else {
                String ip = System.getProperty("backend.ip", "127.0.0.1");
                char[] pass = System.getProperty("backend.keyStorePassword", "changeit").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("backend.keyStore", "target/backend/keystore.p12"))) {
                    ks.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(ks, pass);
                SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
                ssl.init(kmf.getKeyManagers(), null, null);
                server = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
                System.getProperties().put(SERVER_KEY, server);
            }
            server.createContext("/", BackendServer::handle);
        } catch (Exception e) {
            throw new IllegalStateException("back-end stand-in did not start", e);
        }
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS classes fail
     * to initialise their EC groups through it. They are initialised once here with the JDK's own
     * providers (for the server and for the HTTPS client default), then the providers are restored.
     */
    private static void initJsseWithoutSandboxProviders() {
        Provider[] providers = Security.getProviders();
        List<Provider> removed = new ArrayList<>();
        for (Provider p : providers) {
            if (p.getClass().getName().startsWith("org.conscrypt") || p.getClass().getName().startsWith("org.bouncycastle")) {
                Security.removeProvider(p.getName());
                removed.add(p);
            }
        }
        try {
            SSLContext.getDefault().createSSLEngine();
            HttpsURLConnection.getDefaultSSLSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            for (int i = removed.size() - 1; i >= 0; i--) {
                Provider p = removed.get(i);
                int at = java.util.Arrays.asList(providers).indexOf(p) + 1;
                Security.insertProviderAt(p, at);
            }
        }
    }

    /** Forgets every user, wallet and payment. */
    public static synchronized void reset() {
        store = new Store();
    }

    /** A confirmed user, as if registered and confirmed by mail. */
    public static synchronized Store.User addUser(String email, String password) {
        Store.User u = store.user(email, password);
        u.firstName = "Name";
        u.lastName = "Surname";
        return u;
    }

    /** Logs the user in as the login page would and returns the access token. */
    public static synchronized String tokenFor(String email) {
        return store.login(store.findUser(email));
    }

    /** The user's wallet at a merchant and location, with the given balance, made if missing. */
    public static synchronized Store.Wallet addWallet(String email, long merchantId, long locationCode, int balance) {
        Store.Wallet w = store.wallet(store.findUser(email), merchantId, locationCode);
        w.balance = balance;
        return w;
    }

    public static synchronized Store.User user(String email) {
        return store.findUser(email);
    }

    public static synchronized Store.Wallet wallet(int walletId) {
        return store.wallets.get(walletId);
    }

    /** The merchant's settings (recharge sizes, payment methods, loyalty card, ...), made if missing. */
    public static synchronized Store.Merchant merchant(long merchantId) {
        return store.merchant(merchantId);
    }

    /**
     * The merchant's promotions (see Store.Merchant; 0 turns one off); its wallets' packets carry
     * the free products from now on.
     */
    public static synchronized void setPromotions(long merchantId, int freePurchases, int renewal, int freeItem, int freePrice,
                                                  int bonusPercentage, int bonusAmount, int birthdayBonus) {
        Store.Merchant mer = store.merchant(merchantId);
        mer.freePurchases = freePurchases;
        mer.renewal = renewal;
        mer.freeItem = freeItem;
        mer.freePrice = freePrice;
        mer.bonusPercentage = bonusPercentage;
        mer.bonusAmount = bonusAmount;
        mer.birthdayBonus = birthdayBonus;
        for (Store.Wallet w : store.wallets.values()) if (w.merchantId == merchantId) store.promote(w);
    }

    /**
     * The next payment to happen is paid: a Braintree checkout, a card charged at Stripe's payment
     * step or confirmed in the app, a Satispay charge paid in the Satispay app, a PayPal execution,
     * a Zeta payment page.
     */
    public static synchronized void payNext() {
        store.paidPaymentsAhead++;
    }

    /** A bonus (type 1) or refund (type 2) from the operator: credited now, told to the app at its next sync. */
    public static synchronized long giveBonus(int walletId, int type, int amount, String message) {
        Store.Wallet w = store.wallets.get(walletId);
        store.apply(w, amount, type, System.currentTimeMillis());
        Store.Recharge r = new Store.Recharge(store.ids.incrementAndGet(), type, amount, message, null);
        r.redeemed = true;
        w.pending.add(r);
        return r.rechargeId;
    }

    /** A message from the operator, delivered with the next sync. */
    public static synchronized void sendGenericMessage(int walletId, String message) {
        store.wallets.get(walletId).genericMessages.add(message);
    }

    /** A printed recharge QR code (its uuid) of a merchant. */
    public static synchronized void addRechargeQrCode(String uuid, long merchantId, int amount) {
        store.qrCodes.put(uuid, new Store.QrCode(uuid, merchantId, amount, null));
    }

    /** A printed machine-group QR code (its encrypted policy) that enables the policy mask. */
    public static synchronized void addPolicyQrCode(String encryptedPolicy, long merchantId, int policyMask) {
        store.qrCodes.put(encryptedPolicy, new Store.QrCode(encryptedPolicy, merchantId, 0, policyMask));
    }

    /** The info page of a machine (tag = its machine id). */
    public static synchronized void addMachineInfo(String tag, String html) {
        store.machineInfo.put(tag, html);
    }

    /** Messages sent to operators so far: [walletId, type, text, title, photo (base64, empty for none)]. */
    public static synchronized List<String[]> messagesToOperator() {
        return new ArrayList<>(store.messagesToOperator);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private static final class Call {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final String body;
        Matcher m;

        Call(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) {
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) query.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(out);
            this.body = out.toString(StandardCharsets.UTF_8);
        }

        boolean is(String verb, String regex) {
            if (!method.matches(verb)) return false;
            m = Pattern.compile(regex).matcher(path);
            return m.matches();
        }

        String g(int i) {
            return m.group(i);
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** The bearer token of the Authorization header, or of XAuth where the app sends it there. */
        String token() {
            String h = ex.getRequestHeaders().getFirst("Authorization");
            if (h == null) h = ex.getRequestHeaders().getFirst("XAuth");
            return h != null && h.startsWith("Bearer ") ? h.substring(7) : null;
        }
    }

    /** An answer that is not 200, with an optional body: thrown out of the route. */
    private static final class Status extends RuntimeException {
        final int code;
        final String body;

        Status(int code) {
            this(code, "");
        }

        Status(int code, String body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json";
        String out;
        try {
            Call c = new Call(ex);
            synchronized (BackendServer.class) {
                Object r = route(c);
                if (r instanceof Page) {
                    type = "text/html; charset=utf-8";
                    out = ((Page) r).html;
                } else if (r instanceof Redirect) {
                    ex.getResponseHeaders().set("Location", ((Redirect) r).location);
                    code = 302;
                    out = "";
                } else {
                    out = r instanceof String ? (String) r : GSON.toJson(r);
                }
            }
        } catch (Status s) {
            code = s.code;
            out = s.body;
        } catch (RuntimeException e) {
            code = 500;
            out = "";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        // As a real server does, so the client does not reuse the connection this server closes.
        if ("close".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Connection"))) {
            ex.getResponseHeaders().set("Connection", "close");
        }
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static final class Page {
        final String html;

        Page(String html) {
            this.html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>";
        }
    }

    private static final class Redirect {
        final String location;

        Redirect(String location) {
            this.location = location;
        }
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "OK");
        m.put("error", 0);
        return m;
    }

    private static Map<String, Object> ko(int error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", "KO");
        m.put("error", error);
        m.put("errorMessage", "error " + error);
        return m;
    }

    // ------------------------------------------------------------------ routes

    private static Object route(Call c) {
        Object r = uaa(c);
        if (r == null) r = wallet(c);
        if (r == null) r = payments(c);
        if (r == null) r = pages(c);
        if (r == null) throw new Status(404);
        return r;
    }

    private static Store.User auth(Call c) {
        Store.User u = c.token() == null ? null : store.usersByToken.get(c.token());
        if (u == null) throw new Status(401);
        return u;
    }

    /** The caller's own wallet; 401 without a valid token, 404 for a wallet of another user. */
    private static Store.Wallet ownWallet(Call c, Object walletId) {
        Store.User u = auth(c);
        Store.Wallet w = store.wallets.get(toInt(walletId));
        if (w == null || w.user != u) throw new Status(404);
        return w;
    }

    /** 409 when the wallet is in use on another phone (its mobile uid differs from the caller's). */
    private static void sameMobile(Store.Wallet w, String mobileUid) {
        if (otherMobile(w, mobileUid)) throw new Status(409);
    }

    /** Whether the wallet is in use on another phone; the first phone to use it keeps it. */
    private static boolean otherMobile(Store.Wallet w, String mobileUid) {
        if (mobileUid == null || mobileUid.isEmpty()) return false;
        if (w.mobileUid == null) w.mobileUid = mobileUid;
        return !w.mobileUid.equals(mobileUid);
    }

    private static Object uaa(Call c) {
        if (c.is("GET", "/uaa/oauth/authorize") || c.is("GET", "/uaa/login")) {
            return loginPage(c.query.getOrDefault("redirect_uri", CALLBACK), c.query.containsKey("error"));
        }
        if (c.is("POST", "/uaa/login")) {
            Map<String, String> form = multipart(c);
            String redirect = store.csrfTokens.remove(String.valueOf(form.get("_csrf")));
            if (redirect == null) throw new Status(403);
            Store.User u = store.findUser(String.valueOf(form.get("username")));
            if (u == null || !u.confirmed || !u.password.equals(form.get("password"))) {
                // As the login form does on bad credentials: the page again, with the error.
                return loginPage(redirect, true);
            }
            String token = store.login(u);
            return new Redirect(redirect + "#access_token=" + token + "&token_type=bearer&expires_in=43199&scope=UAPP"
                    + "&userName=" + u.userName + "&userRole=USER&jti=" + UUID.randomUUID());
        }
        if (c.path.equals("/uaa/user/resetToken")) {
            Store.User u = store.findUser(firstOf(c, "userName", "username", "email"));
            Map<String, Object> m = new LinkedHashMap<>();
            if (u == null) {
                m.put("message", "KO");
                m.put("error", "USER_NOT_FOUND");
            } else if (u.confirmed) {
                m.put("message", "KO");
                m.put("error", "USER_ALREADY_CONFIRMED");
            } else {
                m.put("message", "OK");
                m.put("error", "");
            }
            return m;
        }
        if (c.is("POST", "/uaa/user/registration.*")) {
            JsonObject b = c.json();
            String email = str(b, "email");
            Map<String, Object> m = new LinkedHashMap<>();
            if (store.findUser(email) != null) {
                m.put("message", "failure");
                m.put("error", "100");
            } else if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
                m.put("message", "failure");
                m.put("error", "101");
            } else if (!String.valueOf(str(b, "password")).equals(str(b, "matchingPassword"))) {
                throw new Status(400);
            } else {
                Store.User u = store.user(email, str(b, "password"));
                u.firstName = str(b, "firstName");
                u.lastName = str(b, "lastName");
                u.birthDate = str(b, "birthDate");
                u.gender = b.has("gender") ? b.get("gender").getAsString() : "";
                u.confirmed = false;
                m.put("message", "success");
                m.put("error", "");
            }
            return m;
        }
        if (c.is("POST", "/uaa/user/passwordRecovery")) {
            // An address it does not know is a server error, which the app reads as "email not valid".
            Store.User u = store.findUser(c.query.get("userName"));
            if (u == null) throw new Status(500);
            u.password = UUID.randomUUID().toString().substring(0, 8);
            u.pwdSystemGenerated = true;
            return "OK";
        }
        if (c.is("PUT", "/uaa/user/password")) {
            Store.User u = auth(c);
            JsonObject b = c.json();
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("message", "KO");
            if (b.has("userId") && b.get("userId").getAsLong() != u.id) m.put("error", "102");
            else if (!String.valueOf(str(b, "newPassword")).equals(str(b, "confirmPassword"))) m.put("error", "100");
            else if (!u.password.equals(str(b, "oldPassword"))) m.put("error", "101");
            else {
                u.password = str(b, "newPassword");
                u.pwdSystemGenerated = false;
                u.forceResetPassword = false;
                m.put("message", "OK");
                m.put("error", "");
            }
            return m;
        }
        if (c.path.matches("/uaa/(user/)?(logout|revoke)")) {
            // Logging out frees the user's wallets for another phone (see otherMobile).
            Store.User u = auth(c);
            store.usersByToken.remove(u.token);
            u.token = null;
            for (Store.Wallet w : store.walletsOf(u)) w.mobileUid = null;
            return Map.of("result", "OK");
        }
        if (c.is("GET", "/uaa/(user/(me|info)|userinfo)")) {
            return userInfo(c);
        }
        return null;
    }

    /** The login form, with a fresh csrf token remembered with the callback it leads to. */
    private static Page loginPage(String redirect, boolean error) {
        String csrf = UUID.randomUUID().toString();
        store.csrfTokens.put(csrf, redirect);
        return new Page("<form method=\"post\" action=\"/uaa/login\" enctype=\"multipart/form-data\">"
                + (error ? "<p class=\"error\">Bad credentials</p>" : "")
                + "<input type=\"text\" name=\"username\"/><input type=\"password\" name=\"password\"/>"
                + "<input type=\"hidden\" id=\"csrf_token\" name=\"_csrf\" value=\"" + csrf + "\"/>"
                + "<input type=\"submit\" value=\"Login\"/></form>");
    }

    private static Object wallet(Call c) {
        if (c.is("GET", "/wallet/v\\d+/(users?/(me|info)|accounts/user(/info)?)")) {
            return userInfo(c);
        }
        if (c.is("POST", "/wallet/v\\d+/accounts")) {
            return activate(c);
        }
        if (c.is("POST", "/wallet/v\\d+/accounts/(\\d+)/requests")) {
            Store.Wallet w = ownWallet(c, c.g(1));
            JsonObject b = c.json();
            sameMobile(w, mobileUid(b));
            applyTransactions(w, b);
            return syncAnswer(w);
        }
        if (c.is("POST", "/wallet/v\\d+/accounts/transactions/recovery/(\\d+)")) {
            // Packets saved in the phone's backup file: applied like a sync, those already known skipped.
            Store.Wallet w = ownWallet(c, c.g(1));
            JsonObject b = c.json();
            sameMobile(w, mobileUid(b));
            applyTransactions(w, b);
            return syncAnswer(w);
        }
        if (c.is("POST", "/wallet/v\\d+/accounts/notification/token")) {
            Store.User u = auth(c);
            JsonObject b = c.json();
            if (b.has("userId") && b.get("userId").getAsLong() != u.id) throw new Status(400);
            u.pushToken = str(b, "registrationToken");
            return "OK";
        }
        if (c.is("POST", "/wallet/v\\d+/accounts/(\\d+)/notification")) {
            Store.Wallet w = ownWallet(c, c.g(1));
            String text = firstOf(c, "message", "text", "body");
            if (text == null || text.trim().isEmpty()) return ko(100);
            store.messagesToOperator.add(new String[]{String.valueOf(w.id), firstOf(c, "type", "messageType"), text,
                    firstOf(c, "title"), firstOf(c, "image")});
            Map<String, Object> m = ok();
            m.put("message", "OK");
            return m;
        }
        if (c.is("PUT|POST|GET", "/wallet/v\\d+/users/(\\d+)/(user-conditions|privacy|user-conditions-and-privacy)/(\\w+)")) {
            Store.User u = auth(c);
            if (Long.parseLong(c.g(1)) != u.id) throw new Status(400);
            boolean accepted = Boolean.parseBoolean(c.g(3));
            if (!c.g(2).equals("privacy")) u.userConditionAccepted = accepted;
            if (!c.g(2).equals("user-conditions")) u.privacyAccepted = accepted;
            Map<String, Object> m = ok();
            m.put("accepted", accepted);
            return m;
        }
        if (c.is("DELETE|POST|PUT", "/wallet/v\\d+/user/(\\d+)")) {
            Store.User u = auth(c);
            if (Long.parseLong(c.g(1)) != u.id) return ko(102);
            store.delete(u);
            return ok();
        }
        if (c.is("GET", "/wallet/v\\d+/promotions/merchant/(\\d+)")) {
            auth(c);
            Store.Merchant mer = store.merchant(Long.parseLong(c.g(1)));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("bonusCardRecharge", Map.of("amount", mer.bonusAmount, "percentage", mer.bonusPercentage,
                    "enabled", mer.bonusPercentage > 0 || mer.bonusAmount > 0));
            m.put("userPromotion", Map.of("freePurchases", mer.freePurchases, "price", mer.freePrice, "item", mer.freeItem,
                    "renewal", mer.renewal, "enabled", mer.freePurchases > 0));
            m.put("birthday", Map.of("amount", mer.birthdayBonus, "enabled", mer.birthdayBonus > 0));
            return m;
        }
        if (c.is("GET", "/wallet/v\\d+/accounts/(\\d+)/fidelity-card")) {
            return loyalty(ownWallet(c, c.g(1)));
        }
        if (c.is("GET", "/wallet/v\\d+/accounts/(\\d+)/fidelity-card/recharges")) {
            Store.Wallet w = ownWallet(c, c.g(1));
            List<Object> list = new ArrayList<>();
            for (Store.Recharge r : w.loyaltyRecharges) list.add(recharge(w, r));
            Map<String, Object> m = ok();
            m.put("loyaltyRechargeList", list);
            return m;
        }
        if (c.is("GET", "/wallet/v\\d+/accounts/activity/(\\d+)")) {
            Store.Wallet w = ownWallet(c, c.g(1));
            Calendar now = Calendar.getInstance();
            Calendar when = Calendar.getInstance();
            long recharges = 0, expenses = 0;
            for (long[] h : w.history) {
                when.setTimeInMillis(h[0]);
                if (when.get(Calendar.YEAR) != now.get(Calendar.YEAR) || when.get(Calendar.MONTH) != now.get(Calendar.MONTH)) continue;
                if (h[1] >= 0) recharges += h[1];
                else expenses -= h[1];
            }
            Map<String, Object> m = ok();
            m.put("recharges", recharges);
            m.put("expenses", expenses);
            return m;
        }
        if (c.is("POST", "/wallet/v\\d+/accounts/(\\d+)/qrCode")) {
            Store.Wallet w = ownWallet(c, c.g(1));
            JsonObject b = c.json();
            sameMobile(w, str(b, "mobileUid"));
            Store.QrCode q = store.qrCodes.get(str(b, "uuid"));
            int error = q == null || q.policyMask != null ? 204 : q.used ? 201 : q.merchantId != w.merchantId ? 205
                    : w.balance + q.amount > w.maxCharge ? 202 : 0;
            Map<String, Object> m = walletAnswer(w);
            if (error != 0) {
                m.put("error", "KO");
                m.put("errorCode", error);
                return m;
            }
            q.used = true;
            store.apply(w, q.amount, 0x0b, System.currentTimeMillis());
            m = walletAnswer(w);
            m.put("error", "");
            m.put("errorCode", 0);
            return m;
        }
        if (c.is("POST", "/wallet/v\\d+/accounts/(\\d+)/policy/qrcode")) {
            Store.Wallet w = ownWallet(c, c.g(1));
            JsonObject b = c.json();
            sameMobile(w, mobileUid(b));
            Store.QrCode q = store.qrCodes.get(str(b, "encryptedPolicy"));
            String status = q == null || q.policyMask == null ? "INVALID_CODE" : q.merchantId != w.merchantId ? "INVALID_MERCHANT" : "OK";
            if (status.equals("OK")) w.policy = q.policyMask;
            Map<String, Object> m = walletAnswer(w);
            m.put("status", status);
            return m;
        }
        if (c.is("POST", "/wallet/v\\d+/accounts/p2p/send/(\\d+)")) {
            Store.Wallet w = ownWallet(c, c.g(1));
            JsonObject b = c.json();
            String to = null;
            for (Map.Entry<String, JsonElement> e : b.entrySet()) {
                if (e.getValue().isJsonPrimitive() && e.getValue().getAsString().contains("@")) to = e.getValue().getAsString();
            }
            int amount = toInt(firstOf(c, "amount", "credit", "value"));
            String text = firstOf(c, "message", "text", "msg");
            Store.User receiver = store.findUser(to);
            Store.Wallet target = null;
            if (receiver != null) {
                for (Store.Wallet rw : store.walletsOf(receiver)) if (rw.merchantId == w.merchantId) target = rw;
            }
            String status = receiver == null ? "RECEIVER_NOT_FOUND" : target == null ? "RECEIVER_HAS_NO_WALLET_WITH_THIS_MERCHANT"
                    : text == null || text.trim().isEmpty() ? "MESSAGE_TEXT_NOT_VALID"
                    : amount <= 0 || amount > w.balance ? "INSUFFICIENT_CREDIT" : "OK";
            Map<String, Object> m = walletAnswer(w);
            m.put("status", status);
            if (!status.equals("OK")) return m;
            store.apply(w, -amount, 0x0f, System.currentTimeMillis());
            Store.Recharge r = new Store.Recharge(store.ids.incrementAndGet(), 3, amount, text, w.user.userName);
            r.receiver = receiver;
            r.merchantId = w.merchantId;
            store.p2pCredits.add(r);
            m = walletAnswer(w);
            m.put("status", "OK");
            m.put("id", r.rechargeId);
            m.put("amount", amount);
            m.put("creationDate", r.creationDate);
            return m;
        }
        if (c.is("(POST|GET|PUT)", "/wallet/v\\d+/accounts/p2p/receive/(\\d+)/recharge/(\\d+)")) {
            Store.Wallet w = ownWallet(c, c.g(1));
            Store.Recharge r = null;
            for (Store.Recharge p : store.p2pCreditsFor(w)) if (p.rechargeId == Long.parseLong(c.g(2))) r = p;
            Map<String, Object> m = walletAnswer(w);
            if (r == null) {
                m.put("status", "PENDING_RECHARGE_NOT_FOUND");
                return m;
            }
            store.p2pCredits.remove(r);
            store.apply(w, r.amount, 0x10, System.currentTimeMillis());
            m = walletAnswer(w);
            m.put("status", "OK");
            m.put("id", r.rechargeId);
            m.put("amount", r.amount);
            m.put("creationDate", r.creationDate);
            m.put("senderEmail", r.senderEmail);
            return m;
        }
        if (c.is("GET", "/wallet/v\\d+/(merchants?|accounts)/(email|merchant-?email)(/.*)?")) {
            // The address of the operator of the user's (first) wallet.
            Store.User u = auth(c);
            List<Store.Wallet> ws = store.walletsOf(u);
            if (ws.isEmpty()) throw new Status(404);
            Map<String, Object> m = ok();
            m.put("email", store.merchant(ws.get(0).merchantId).email);
            return m;
        }
        return null;
    }

    private static Object payments(Call c) {
        if (c.is("GET", "/braintree/v\\d+/(paypal/|satispay/)?recharges/merchant/(\\d+)")) {
            auth(c);
            Store.Merchant mer = store.merchant(Long.parseLong(c.g(2)));
            String method = c.g(1) == null ? null : c.g(1).replace("/", "").toUpperCase();
            if (method != null && !mer.paymentMethods.contains(method)) return ko(105);
            Map<String, Object> m = ok();
            m.put("recharges", mer.rechargeSizes);
            m.put("maxCharge", mer.maxCharge);
            return m;
        }
        if (c.is("GET", "/braintree/v\\d+/(paymentMethods|payment/type)/(\\d+)")) {
            auth(c);
            long id = Long.parseLong(c.g(2));
            Store.Wallet w = store.wallets.get((int) id);
            Store.Merchant mer = store.merchant(w != null ? w.merchantId : id);
            List<Object> list = new ArrayList<>();
            // The payment method types the card screen checks the Drop-in's choice against.
            for (String p : mer.cardPaymentTypes) list.add(Map.of("paymentMethodType", p, "type", p, "name", p, "enabled", true));
            Map<String, Object> m = ok();
            m.put("paymentMethods", mer.paymentMethods);
            m.put("payments", list);
            m.put("maxCharge", w != null ? w.maxCharge : mer.maxCharge);
            return m;
        }
        if (c.is("GET", "/braintree/v\\d+/token/(\\d+)")) {
            Store.Wallet w = ownWallet(c, c.g(1));
            Map<String, Object> m = walletAnswer(w);
            m.put("token", "client_token_" + w.id + "_" + UUID.randomUUID());
            return m;
        }
        if (c.is("POST", "/braintree/v\\d+/checkout")) {
            JsonObject b = c.json();
            Store.Wallet w = ownWallet(c, b.get("accountId"));
            if (otherMobile(w, str(b, "mobileUid"))) return ko(108);
            if (!store.merchant(w.merchantId).cardPaymentTypes.contains(str(b, "paymentType"))) return ko(101);
            Store.Payment p = new Store.Payment("BRAINTREE", w.id, toInt(b.get("amount")));
            return settle(p, w, 0x0c);
        }
        if (c.is("POST", "/braintree/v\\d+/(paypal|satispay|zeta)/(payment/create|checkout)")) {
            JsonObject b = c.json();
            Store.Wallet w = ownWallet(c, firstOf(c, "accountId", "walletId"));
            if (otherMobile(w, str(b, "mobileUid"))) return ko(108);
            String method = c.g(1).toUpperCase();
            // Zeta's checkout sends whole currency units, the others minor units.
            int amount = toInt(firstOf(c, "amount")) * (method.equals("ZETA") ? minorUnits(w) : 1);
            if (!store.merchant(w.merchantId).paymentMethods.contains(method)) return ko(105);
            if (w.balance + amount > w.maxCharge) return ko(103);
            Store.Payment p = new Store.Payment(method, w.id, amount);
            store.payments.put(p.id, p);
            Map<String, Object> m = walletAnswer(w);
            m.put("id", p.id);
            m.put("paymentId", p.id);
            m.put("chargeId", p.id);
            m.put("transactionId", p.id);
            m.put("redirectUserTo", "https://vending.example/uaa/zeta/pay?transactionId=" + p.id);
            return m;
        }
        if (c.is("POST", "/braintree/v\\d+/(paypal/payment/execute|satispay/balance|zeta/balance|stripe/balance)")) {
            JsonObject b = c.json();
            Store.Wallet w = ownWallet(c, firstOf(c, "accountId", "walletId"));
            if (otherMobile(w, str(b, "mobileUid"))) return ko(108);
            Store.Payment p = store.payments.get(firstOf(c, "paymentId", "chargeId", "transactionId", "id", "paymentID"));
            if (p == null || p.walletId != w.id) return ko(c.g(1).startsWith("satispay") ? 113 : 106);
            int type = c.g(1).startsWith("paypal") ? 0x11 : c.g(1).startsWith("satispay") ? 0x12 : c.g(1).startsWith("zeta") ? 0x13 : 0x0c;
            // A Stripe payment that needed authentication happens when the app's confirmation succeeds.
            if (p.method.equals("STRIPE") && p.paid == null && !"succeeded".equals(str(b, "paymentStatus"))) p.paid = false;
            return settle(p, w, type);
        }
        if (c.is("GET", "/braintree/v\\d+/stripe/public-key/(\\d+)")) {
            Store.Wallet w = ownWallet(c, c.g(1));
            Map<String, Object> m = walletAnswer(w);
            m.put("pk", "pk_test_merchant" + w.merchantId);
            return m;
        }
        if (c.is("POST", "/braintree/v\\d+/stripe/payment")) {
            JsonObject b = c.json();
            Store.Wallet w = ownWallet(c, firstOf(c, "accountId", "walletId"));
            if (otherMobile(w, str(b, "mobileUid"))) return ko(108);
            // Stripe's payment sends whole currency units.
            int amount = toInt(firstOf(c, "amount")) * minorUnits(w);
            if (w.balance + amount > w.maxCharge) return ko(103);
            Store.Payment p = new Store.Payment("STRIPE", w.id, amount);
            store.payments.put(p.id, p);
            // A card that needs authentication is confirmed in the app (Stripe's screen) first; any
            // other the back end charges now, and a declined card is told at once.
            boolean requiresAction = needsAuthentication(str(b, "paymentMethodId"));
            if (!requiresAction && !paidNow(p)) return ko(127);
            Map<String, Object> m = walletAnswer(w);
            m.put("clientSecret", p.id + "_secret_" + UUID.randomUUID().toString().replace("-", ""));
            m.put("paymentId", p.id);
            m.put("requiresAction", requiresAction);
            return m;
        }
        if (c.is("POST", "/braintree/v\\d+/stripe/ephemeral-?key(/\\d+)?")) {
            Store.User u = auth(c);
            Map<String, Object> ek = new LinkedHashMap<>();
            ek.put("id", "ephkey_" + UUID.randomUUID());
            ek.put("object", "ephemeral_key");
            ek.put("secret", "ek_test_" + u.id);
            ek.put("associated_objects", List.of(Map.of("id", "cus_" + u.id, "type", "customer")));
            Map<String, Object> m = ok();
            m.put("ek", ek);
            return m;
        }
        if (c.is("GET", "/braintree/v\\d+/(stripe/transactions/succeeded|satispay/transactions/approved)/(\\d+)")) {
            Store.Wallet w = ownWallet(c, c.g(2));
            String method = c.g(1).startsWith("stripe") ? "STRIPE" : "SATISPAY";
            List<Object> list = new ArrayList<>();
            for (Store.Payment p : store.payments.values()) {
                if (p.walletId != w.id || !p.method.equals(method)) continue;
                // A Satispay charge is paid in the Satispay app: the back end finds out when it first looks at it.
                if (method.equals("SATISPAY")) paidNow(p);
                if (Boolean.TRUE.equals(p.paid) && !p.credited) {
                    list.add(Map.of("paymentId", p.id, "accountId", w.id, "amount", p.amount, "lastModified", p.lastModified));
                }
            }
            Map<String, Object> m = ok();
            m.put("transactions", list);
            return m;
        }
        return null;
    }

    /**
     * Whether the payment is paid, decided once, when it happens (or, for a Satispay charge paid in
     * the Satispay app, when the back end first looks at it): paid if a test called payNext() before.
     */
    private static boolean paidNow(Store.Payment p) {
        if (p.paid == null) {
            p.paid = store.paidPaymentsAhead > 0;
            if (p.paid) store.paidPaymentsAhead--;
        }
        return p.paid;
    }

    /**
     * The start of the payment method ids the Stripe stand-in makes for Stripe's test card that needs
     * authentication for a one-time payment: "pm_<card fingerprint>_".
     */
    private static final String STRIPE_AUTHENTICATION_REQUIRED_CARD_ID = "pm_" + PaymentSession.cardFingerprint("4000002500003155") + "_";

    /** Whether the card of a Stripe payment method needs authentication, as Stripe's server knows. */
    private static boolean needsAuthentication(String paymentMethodId) {
        return paymentMethodId != null && paymentMethodId.startsWith(STRIPE_AUTHENTICATION_REQUIRED_CARD_ID);
    }

    /**
     * A payment's balance step: a payment not decided yet happens now (see paidNow); a paid one
     * credits the wallet once.
     * Unpaid answers carry each method's code the app handles: Braintree 102 (transaction error),
     * Satispay 117 (not paid, try again), Zeta 121, Stripe 127 (declined), PayPal 102; a Satispay
     * charge already credited answers 116 (duplicate).
     */
    private static Map<String, Object> settle(Store.Payment p, Store.Wallet w, int type) {
        if (!paidNow(p)) {
            int code = p.method.equals("SATISPAY") ? 117 : p.method.equals("ZETA") ? 121 : p.method.equals("STRIPE") ? 127 : 102;
            Map<String, Object> m = ko(code);
            m.putAll(walletInfoOnly(w));
            m.put("message", "KO");
            return m;
        }
        if (p.credited && p.method.equals("SATISPAY")) return ko(116);
        if (!p.credited) {
            if (w.balance + p.amount > w.maxCharge) return ko(103);
            p.credited = true;
            store.apply(w, p.amount, type, System.currentTimeMillis());
        }
        Map<String, Object> m = walletAnswer(w);
        m.put("message", "OK");
        return m;
    }

    private static Object pages(Call c) {
        if (c.is("GET", "/uaa/paypal/checkout")) {
            // The checkout page: a PayPal button stand-in with the paypal.Button.render and
            // paypal.Promise the app's injected script uses; the buyer's approval is simulated and
            // the back end's execute step decides whether the payment is paid.
            return new Page("<h1>PayPal</h1><div id=\"paypal-button-container\"></div><script>"
                    + "window.paypal = {Promise: Promise, Button: {render: function(o, sel) {"
                    + " var b = document.createElement('button'); b.id = 'paypal-button'; b.textContent = 'PayPal';"
                    + " b.onclick = function() { o.payment().then(function(id) {"
                    + "  return o.onAuthorize({paymentID: id, payerID: 'payer-' + id}); }); };"
                    + " document.querySelector(sel).appendChild(b); }}};</script>");
        }
        if (c.is("GET", "/uaa/zeta/pay")) {
            Store.Payment p = store.payments.get(c.query.get("transactionId"));
            if (p == null) throw new Status(404);
            paidNow(p);
            return new Redirect("https://" + c.ex.getRequestHeaders().getFirst("Host")
                    + (p.paid ? "/uaa/zeta/success?transactionId=" : "/uaa/zeta/failure?transactionId=") + p.id);
        }
        if (c.is("GET", "/uaa/zeta/(success|failure)")) {
            return new Page("<p>" + c.g(1) + "</p>");
        }
        if (c.is("GET", "/v\\d+/info")) {
            // Info is known for the machines wallets were activated at and those a test added;
            // for any other tag the server has no content (200 with an empty body).
            String info = store.machineInfo.get(c.query.get("tag"));
            return info == null ? "" : new Page(info);
        }
        if (c.method.equals("GET") && c.ex.getRequestHeaders().getFirst("Host") != null
                && c.ex.getRequestHeaders().getFirst("Host").startsWith("portal.example")) {
            return new Page("<h1>" + c.path + "</h1>");
        }
        return null;
    }

    // ------------------------------------------------------------------ wallet work

    private static Object activate(Call c) {
        Store.User u = auth(c);
        JsonObject b = c.json();
        // The machine's ids come as the hex text of its advertisement.
        long merchantId = hex(b, "merchantId");
        long locationCode = hex(b, "locationCode");
        String mobileUid = mobileUid(b);
        Store.Wallet existing = null;
        for (Store.Wallet w : store.walletsOf(u)) if (w.merchantId == merchantId && w.locationCode == locationCode) existing = w;
        if (existing != null && existing.mobileUid != null && mobileUid != null && !existing.mobileUid.equals(mobileUid)) {
            throw new Status(409, GSON.toJson(Map.of("message", "You must be logged out by your previous App installation")));
        }
        if (existing == null && store.walletsOf(u).size() >= store.maxWalletsPerUser) {
            throw new Status(409, GSON.toJson(Map.of("message", "Max number of allowed wallets is: " + store.maxWalletsPerUser)));
        }
        boolean created = existing == null;
        Store.Wallet w = store.wallet(u, merchantId, locationCode);
        w.machineId = (int) hex(b, "machineId");
        store.machineInfo.putIfAbsent(String.valueOf(w.machineId), "<h1>" + store.merchant(merchantId).companyName
                + "</h1><p>Machine " + w.machineId + ", location " + locationCode + "</p>");
        w.policy = (int) hex(b, "policyMask");
        w.mobileUid = mobileUid;
        Map<String, Object> m = walletAnswer(w);
        m.put("rechargeResponseList", rechargeList(w));
        m.put("merchantInfo", merchantInfo(store.merchant(merchantId)));
        m.put("account", account(w));
        m.put("fidelityCard", loyalty(w));
        m.put("fidelityCardActive", store.merchant(merchantId).loyalty != null);
        if (created) throw new Status(201, GSON.toJson(m));
        return m;
    }

    private static void applyTransactions(Store.Wallet w, JsonObject b) {
        if (!b.has("selfBlueRequests")) return;
        for (JsonElement e : b.getAsJsonArray("selfBlueRequests")) {
            JsonObject t = e.getAsJsonObject();
            String packet = str(t, "devicePacket");
            long when = t.has("mobileTimestampCreated") ? toLong(t.get("mobileTimestampCreated")) : System.currentTimeMillis();
            if (packet != null && packet.length() == 126 && !packet.startsWith("FFFFFFFFFFFFFFFFFFFF")) {
                // 63 bytes: the machine's packet holds the transaction and the balance after it.
                if (Packets.field(packet, 18, 24) != w.id) continue;
                int transactionId = Packets.field(packet, 24, 30);
                if (transactionId <= w.transactionId) continue;
                int balance = Packets.field(packet, 32, 36);
                int type = Packets.field(packet, 30, 32) & 0x07;
                store.apply(w, balance - w.balance, type, when);
                w.transactionId = transactionId;
                w.lastItemCode = Packets.field(packet, 36, 40);
                w.promotionCounter = Packets.field(packet, 46, 48);
            } else if (packet != null && packet.length() == 80 && !packet.startsWith("FFFFFFFFFFFFFFFFFFFF")) {
                // 40 bytes: the transaction's type and price, applied to the balance.
                if (Packets.field(packet, 0, 6) != w.id) continue;
                int transactionId = Packets.field(packet, 8, 14);
                if (transactionId <= w.transactionId) continue;
                int type = Packets.field(packet, 6, 8) & 0x07;
                int price = Packets.field(packet, 30, 34);
                store.apply(w, type == 1 ? -price : price, type, when);
                w.transactionId = transactionId;
                w.lastItemCode = Packets.field(packet, 26, 30);
            }
        }
    }

    private static Map<String, Object> syncAnswer(Store.Wallet w) {
        Map<String, Object> m = walletAnswer(w);
        m.put("rechargeResponseList", rechargeList(w));
        w.pending.removeIf(r -> r.redeemed);
        m.put("endPromotion", w.endPromotion);
        m.put("appUpgrade", Map.of("available", false));
        m.put("userCondition", Map.of("id", 1, "accepted", w.user.userConditionAccepted, "url", "https://portal.example/user-agreement"));
        m.put("privacy", Map.of("id", 1, "accepted", w.user.privacyAccepted, "url", "https://portal.example/privacy"));
        // Always present, with an empty message when there is none: the app reads it unchecked.
        m.put("generic", w.genericMessages.isEmpty() ? Map.of("id", 0, "message", "")
                : Map.of("id", store.ids.incrementAndGet(), "message", w.genericMessages.remove(0)));
        m.put("fidelityCard", loyalty(w));
        return m;
    }

    private static List<Object> rechargeList(Store.Wallet w) {
        List<Object> list = new ArrayList<>();
        for (Store.Recharge r : w.pending) list.add(recharge(w, r));
        for (Store.Recharge r : store.p2pCreditsFor(w)) list.add(recharge(w, r));
        return list;
    }

    private static Map<String, Object> recharge(Store.Wallet w, Store.Recharge r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rechargeId", r.rechargeId);
        m.put("id", r.rechargeId);
        m.put("type", r.type);
        m.put("amount", r.amount);
        m.put("message", r.message);
        m.put("title", r.type == 3 ? "P2P" : "Bonus");
        m.put("senderEmail", r.senderEmail);
        m.put("creationDate", r.creationDate);
        m.put("date", r.creationDate);
        m.put("accountId", w.id);
        m.put("merchantId", w.merchantId);
        m.put("locationCode", w.locationCode);
        m.put("balance", w.balance);
        m.put("devicePacketV2", Packets.packet63(w));
        return m;
    }

    /** status, error, walletInfo, both packets and maxCharge: the part every wallet answer shares. */
    private static Map<String, Object> walletAnswer(Store.Wallet w) {
        Map<String, Object> m = ok();
        m.putAll(walletInfoOnly(w));
        m.put("devicePacketV1", Packets.packet40(w));
        m.put("devicePacketV2", Packets.packet63(w));
        m.put("maxCharge", w.maxCharge);
        return m;
    }

    private static Map<String, Object> walletInfoOnly(Store.Wallet w) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("accountNumber", w.id);
        info.put("balance", w.balance);
        info.put("merchantId", w.merchantId);
        info.put("locationCode", w.locationCode);
        return Map.of("walletInfo", info);
    }

    private static Map<String, Object> loyalty(Store.Wallet w) {
        Store.Loyalty l = store.merchant(w.merchantId).loyalty;
        Map<String, Object> m = new LinkedHashMap<>();
        if (l == null) {
            m.put("status", 0);
            return m;
        }
        m.put("status", l.status);
        m.put("collectionType", l.collectionType);
        m.put("rechargeRule", l.rechargeRule);
        m.put("collectionRule", l.collectionRule);
        m.put("currencyUnit", l.currencyUnit);
        m.put("points", l.points);
        m.put("threshold", l.threshold);
        m.put("reward", l.reward);
        m.put("walletPoints", w.loyaltyPoints);
        return m;
    }

    private static Map<String, Object> merchantInfo(Store.Merchant mer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("companyName", mer.companyName);
        m.put("country", mer.country);
        m.put("currency", mer.currency);
        m.put("decimalPlaces", mer.decimalPlaces);
        m.put("scaleFactor", mer.scaleFactor);
        m.put("maxCharge", mer.maxCharge);
        m.put("nfcKey", mer.nfcKey);
        m.put("nfcAck", mer.nfcAck);
        m.put("email", mer.email);
        return m;
    }

    private static Map<String, Object> profile(Store.User u) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", u.id);
        p.put("userId", u.id);
        p.put("userName", u.userName);
        p.put("email", u.userName);
        p.put("firstName", u.firstName);
        p.put("lastName", u.lastName);
        p.put("gender", u.gender);
        p.put("birthDate", u.birthDate);
        p.put("pwdSystemGenerated", u.pwdSystemGenerated);
        p.put("isPwdSystemGenerated", u.pwdSystemGenerated);
        p.put("forceResetPassword", u.forceResetPassword);
        return p;
    }

    private static Map<String, Object> account(Store.Wallet w) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("id", w.id);
        a.put("accountNumber", w.id);
        a.put("merchantId", w.merchantId);
        a.put("locationCode", w.locationCode);
        a.put("machineId", (long) w.machineId);
        a.put("balance", w.balance);
        a.put("enabled", w.enabled);
        a.put("createdAt", w.createdAt);
        a.put("userProfile", profile(w.user));
        return a;
    }

    /** The user's profile and wallets; 409 when the caller's phone (mobileUid, if sent) is not the one holding them. */
    private static Map<String, Object> userInfo(Call c) {
        Store.User u = auth(c);
        String mobileUid = c.query.get("mobileUid");
        if (mobileUid == null) mobileUid = c.ex.getRequestHeaders().getFirst("mobileUid");
        if (mobileUid == null) mobileUid = mobileUid(c.json());
        for (Store.Wallet w : store.walletsOf(u)) {
            if (w.mobileUid != null && mobileUid != null && !w.mobileUid.equals(mobileUid)) throw new Status(409);
        }
        List<Object> wallets = new ArrayList<>();
        for (Store.Wallet w : store.walletsOf(u)) {
            Map<String, Object> m = new LinkedHashMap<>(account(w));
            m.remove("userProfile");
            m.put("accountId", w.id);
            m.put("merchantInfo", merchantInfo(store.merchant(w.merchantId)));
            m.put("devicePacketV1", Packets.packet40(w));
            m.put("devicePacketV2", Packets.packet63(w));
            m.put("endPromotion", w.endPromotion);
            m.put("maxCharge", w.maxCharge);
            wallets.add(m);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userInfo", Map.of("userProfile", profile(u)));
        m.put("wallets", wallets);
        return m;
    }

    // ------------------------------------------------------------------ small readers

    private static String mobileUid(JsonObject b) {
        if (b.has("mobileUid")) return str(b, "mobileUid");
        if (b.has("mobileDetails") && b.get("mobileDetails").isJsonObject()) return str(b.getAsJsonObject("mobileDetails"), "mobileUid");
        return null;
    }

    /** The first of these names found in the query or the JSON body. */
    private static String firstOf(Call c, String... names) {
        JsonObject b = c.json();
        for (String n : names) {
            if (c.query.containsKey(n)) return c.query.get(n);
            if (b.has(n) && !b.get(n).isJsonNull()) return b.get(n).isJsonPrimitive() ? b.get(n).getAsString() : b.get(n).toString();
        }
        return null;
    }

    private static long hex(JsonObject b, String name) {
        try {
            return b.has(name) ? Long.parseLong(b.get(name).getAsString().trim(), 16) : 0;
        } catch (NumberFormatException e) {
            throw new Status(400);
        }
    }

    private static String str(JsonObject b, String name) {
        return b.has(name) && !b.get(name).isJsonNull() ? b.get(name).getAsString() : null;
    }

    /** Minor units in one whole unit of the wallet's currency. */
    private static int minorUnits(Store.Wallet w) {
        return (int) Math.pow(10, store.merchant(w.merchantId).decimalPlaces);
    }

    private static int toInt(Object o) {
        return (int) toLong(o);
    }

    private static long toLong(Object o) {
        if (o == null) return 0;
        String s = o instanceof JsonElement ? (((JsonElement) o).isJsonNull() ? "0" : ((JsonElement) o).getAsString()) : o.toString();
        try {
            return Math.round(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            throw new Status(400);
        }
    }

    /** The fields of a multipart/form-data body. */
    private static Map<String, String> multipart(Call c) {
        Map<String, String> form = new HashMap<>();
        String ct = c.ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || !ct.contains("boundary=")) throw new Status(400);
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).trim();
        for (String part : c.body.split(Pattern.quote(boundary))) {
            Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(part);
            int split = part.indexOf("\r\n\r\n");
            if (!name.find() || split < 0) continue;
            String value = part.substring(split + 4);
            // The line break before the next boundary belongs to the boundary.
            value = value.replaceFirst("\r\n$", "");
            form.put(name.group(1), value);
        }
        return form;
    }
}
