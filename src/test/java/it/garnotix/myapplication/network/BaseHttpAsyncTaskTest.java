/*
 * Pins how BaseHttpAsyncTask turns responses into NetworkTaskResult values, with BackendServer
 * answering the requests. It covers which status codes yield parsed results, how a String type
 * gets the raw body, and how a 302 is recorded in shared preferences. It also covers what an empty
 * body and a plain http URL give. The back end is started once per class and reset before each
 * test, leaving one user whose token the authorised calls send. Every request goes through run,
 * which executes the task and blocks for its result.
 */
package it.garnotix.myapplication.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;
import it.garnotix.myapplication.dto.PromotionsDTO;

/** The network rules every back-end call rests on, through BaseHttpAsyncTask against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaseHttpAsyncTaskTest {
    private static final String HOST = "https://api.wallet-backend.example";
    private final Context context = RuntimeEnvironment.getApplication();
    private String token;

    @BeforeClass
    public static void startBackend() {
        BackendServer.ensureStarted();
    }

    @Before
    public void seedUser() {
        BackendServer.reset();
        BackendServer.addUser("ann@mail.example", "secret1");
        token = BackendServer.tokenFor("ann@mail.example");
    }

    /**
     * An anonymous subclass of the task is built for each call. Calling get right after execute
     * blocks until the result is ready, so assertions never see a pending task.
     */
    private <R> NetworkTaskResult<R> run(HttpAsyncTaskParametersBuilder builder) throws Exception {
        return new BaseHttpAsyncTask<R>(context) {}.execute(builder).get();
    }

    /**
     * Wraps the five request parts in a builder lambda so tests can pass them directly. R is
     * inferred from the variable the result is assigned to.
     */
    private <R> NetworkTaskResult<R> run(String url, HttpRequestMethod method, Type type, HashMap<String, String> headers, String body) throws Exception {
        return run(() -> new BaseHttpAsyncTaskParameters<R>(url, method, type, headers, body));
    }

    @Test
    public void only200And201Succeed_StringIsRawBody_OtherTypesParsedByGson() throws Exception {
        NetworkTaskResult<String> page = run(HOST + "/uaa/oauth/authorize?client_id=x", HttpRequestMethod.GET,
                new TypeToken<String>() {}.getType(), NetworkUtils.createBaseHeaders(), null);
        // With a String type the body arrives unparsed, so the HTML page can be searched for its
        // csrf field.
        assertTrue(page.getResults().contains("id=\"csrf_token\""));

        NetworkTaskResult<PromotionsDTO> promotions = run(HOST + "/wallet/v7/promotions/merchant/7", HttpRequestMethod.GET,
                new TypeToken<PromotionsDTO>() {}.getType(), NetworkUtils.createDefaultHeaders(token), null);
        // With a DTO type, Gson fills the object from the JSON body.
        assertTrue(promotions.getResults().getBirthday() != null);

        String activation = "{\"merchantId\":\"7\",\"locationCode\":\"3\",\"machineId\":\"12\",\"policyMask\":\"0\"}";
        NetworkTaskResult<Map<String, Object>> created = run("https://api.service.example/wallet/v7/accounts", HttpRequestMethod.POST,
                new TypeToken<Map<String, Object>>() {}.getType(), NetworkUtils.createDefaultHeaders(token), activation);
        // This success leaves the status code null, while the 302 and 401 cases below carry
        // theirs.
        assertNull(created.getHttpStatusCode());
        assertEquals("OK", created.getResults().get("status"));
    }

    @Test
    public void a302StoresItsLocation_OtherCodesComeBackBare() throws Exception {
        NetworkTaskResult<String> page = run(HOST + "/uaa/oauth/authorize", HttpRequestMethod.GET,
                new TypeToken<String>() {}.getType(), NetworkUtils.createBaseHeaders(), null);
        // The regex keeps only the value attribute after id="csrf_token", and (?s) lets .* cross
        // the page's newlines. For example, id="csrf_token" type="hidden" value="abc" reduces to
        // abc.
        String csrf = page.getResults().replaceAll("(?s).*id=\"csrf_token\"[^>]*value=\"([^\"]+)\".*", "$1");
        HashMap<String, String> multipart = new HashMap<>();
        multipart.put("Content-Type", "multipart/form-data; boundary=B");
        StringBuilder form = new StringBuilder();
        String[][] fields = {{"username", "ann@mail.example"}, {"password", "secret1"}, {"_csrf", csrf}};
        // Each field becomes one multipart part opened by --B, matching boundary=B in the header.
        // The closing --B-- is appended when the body is passed.
        for (String[] f : fields) {
            form.append("--B\r\nContent-Disposition: form-data; name=\"").append(f[0]).append("\"\r\n\r\n").append(f[1]).append("\r\n");
        }
        NetworkTaskResult<String> login = run("https://api.vending.example/uaa/login", HttpRequestMethod.POST,
                new TypeToken<String>() {}.getType(), multipart, form.append("--B--\r\n").toString());
        // A 302 gives no parsed result. Instead, the redirect target is saved under URL_LOGIN in
        // myPreferences, which the next lines read back.
        assertEquals(Integer.valueOf(302), login.getHttpStatusCode());
        assertNull(login.getResults());
        String location = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("URL_LOGIN", "");
        assertTrue(location.contains("access_token=") && location.contains("userName=ann@mail.example"));

        NetworkTaskResult<PromotionsDTO> unauthorized = run(HOST + "/wallet/v7/promotions/merchant/7", HttpRequestMethod.GET,
                new TypeToken<PromotionsDTO>() {}.getType(), NetworkUtils.createDefaultHeaders("stale-token"), null);
        // A stale token draws a 401, which comes back with only its code: no result and no
        // exception.
        assertEquals(Integer.valueOf(401), unauthorized.getHttpStatusCode());
        assertNull(unauthorized.getResults());
        assertNull(unauthorized.getException());
    }

    @Test
    public void anEmptyBodyIsAnEmptyResultAndAPlainHttpUrlIsAnError() throws Exception {
        NetworkTaskResult<String> empty = run("https://machine-info.example/v1/info?tag=999", HttpRequestMethod.GET,
                new TypeToken<String>() {}.getType(), NetworkUtils.createBaseHeaders(), null);
        // An empty body under a String type yields the empty string, not null and not an
        // exception.
        assertTrue(empty.getException() == null && "".equals(empty.getResults()));

        NetworkTaskResult<String> plain = run("http://machine-info.example/v1/info?tag=1", HttpRequestMethod.GET,
                new TypeToken<String>() {}.getType(), NetworkUtils.createBaseHeaders(), null);
        // A plain http URL returns no status. The result carries a ClassCastException instead, and
        // this test pins that.
        assertTrue(plain.getException() instanceof ClassCastException);
    }
}
