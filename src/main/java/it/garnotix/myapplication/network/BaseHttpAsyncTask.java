/*
 * Runs a single HTTPS request on a background thread and wraps every outcome in a
 * NetworkTaskResult instead of throwing. doInBackground takes the URL, method, headers, optional
 * body and response type from one parameters builder. It sends the request and reads the status
 * code. On a 302 it stores the redirect target in shared preferences. Only 200 and 201 go on to
 * have the body read, which is then returned as raw text or parsed with Gson into the requested
 * type. Any other status code is returned on its own.
 */
package it.garnotix.myapplication.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.garnotix.myapplication.util.AsyncTaskWithContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

public class BaseHttpAsyncTask<Results> extends AsyncTaskWithContext<Results> {

    private static final String LOG_TAG = "BaseHttpAsyTask";
    /**
     * Obtained once in the constructor and used only to store the "URL_LOGIN" value after a 302
     * response.
     */
    private final SharedPreferences.Editor sharedPreferencesEditor;

    protected BaseHttpAsyncTask(Context context) {
        super(context);
        sharedPreferencesEditor = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
                .edit();
    }

    @Override
    protected NetworkTaskResult<Results> doInBackground(HttpAsyncTaskParametersBuilder... httpAsyncTaskParametersBuilders) {
        // Exactly one builder is accepted; calling execute() with none yields a result holding "0
        // args were passed to doInBackground()".
        if (httpAsyncTaskParametersBuilders.length != 1) {
            return new NetworkTaskResult<>(new WrongArgsNumberException(httpAsyncTaskParametersBuilders.length));
        }

        BaseHttpAsyncTaskParameters baseHttpAsyncTaskParameters;
        try {
            baseHttpAsyncTaskParameters =
                    httpAsyncTaskParametersBuilders[0].getHttpAsyncTaskParameters();
        } catch (Exception e) {
            return new NetworkTaskResult<>(e);
        }

        HttpsURLConnection connection;
        try {
            URL url = new URL(baseHttpAsyncTaskParameters.getUrl());
            // The cast requires an https URL; a plain http URL gives a connection of another
            // class, and the resulting ClassCastException is returned as the result.
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(baseHttpAsyncTaskParameters.getRequestMethod().toString());
        } catch (Exception e) {
            return new NetworkTaskResult<>(e);
        }
        connection.setDoInput(true);
        // Both timeouts are 10000 ms, that is 10 seconds for connecting and 10 seconds between
        // reads.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);

        if (baseHttpAsyncTaskParameters.getHeaders() != null) {
            for (Map.Entry<String, String> entry :
                    baseHttpAsyncTaskParameters.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (baseHttpAsyncTaskParameters.getRequestBody() != null) {
            connection.setDoOutput(true);
            // getBytes() and OutputStreamWriter both use the default charset, so the fixed length
            // matches the bytes written; for example "é" counts as 2 bytes in UTF-8, not 1.
            int contentLength =
                    baseHttpAsyncTaskParameters.getRequestBody().getBytes().length;
            connection.setFixedLengthStreamingMode(contentLength);
            OutputStreamWriter out;
            try {
                out = new OutputStreamWriter(connection.getOutputStream());
                out.write(baseHttpAsyncTaskParameters.getRequestBody());
                out.flush();
            } catch (UnknownHostException e) {
                return new NetworkTaskResult<>(new ConnectionFailedException());
            } catch (Exception e) {
                return new NetworkTaskResult<>(e);
            }
        }

        int responseCode;
        try {
            connection.connect();
            responseCode = connection.getResponseCode();
            Map<String, List<String>> stringListMap = connection.getHeaderFields();

        } catch (SocketTimeoutException e) {
            return new NetworkTaskResult<>(new ConnectionFailedException());
        } catch (IOException e) {
            return new NetworkTaskResult<>(e);
        }

        if (responseCode == 302) {
            // Remember the redirect target for later login requests
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            List<String> lst = Objects.requireNonNull(headerFields.get("Location"));
            String URL_FROM_LOGIN = lst.get(0);

            // apply() writes the preference asynchronously; only the first Location value is kept.
            sharedPreferencesEditor.putString("URL_LOGIN", URL_FROM_LOGIN);
            sharedPreferencesEditor.apply();
            Log.d(LOG_TAG, URL_FROM_LOGIN);
        }
        // Only 200 and 201 count as success; a 204, or the 302 just handled, returns a result
        // holding only the code, and the body is never read.
        if (responseCode != 200 && responseCode != 201) {
            return new NetworkTaskResult<>(responseCode);
        }

        String baseApiResult;
        //noinspection TryFinallyCanBeTryWithResources
        try {
            // The stream is closed by try-with-resources, and the finally block disconnects
            // whether reading succeeds or fails.
            try (InputStream inputStream = connection.getInputStream()) {
                Objects.requireNonNull(inputStream);
                baseApiResult = inputStreamToString(inputStream);
                Log.d(LOG_TAG, baseApiResult);
            }
        } catch (Exception e) {
            return new NetworkTaskResult<>(e);
        } finally {
            connection.disconnect();
        }

        // When the requested type is String, the raw body is returned without Gson; the generic
        // cast is unchecked, so it does not fail at this point.
        if (baseHttpAsyncTaskParameters.getResponseType().equals(
                new TypeToken<String>() {
                }.getType())
        ) {
            try {
                return new NetworkTaskResult<>((Results) baseApiResult);
            } catch (Exception e) {
                return new NetworkTaskResult<>(e);
            }
        }
        try {
            // Any other type is parsed from JSON, and a parse failure is returned as the result's
            // exception.
            Results result = new Gson().fromJson(baseApiResult,
                    baseHttpAsyncTaskParameters.getResponseType());
            return new NetworkTaskResult<>(result);
        } catch (Exception e) {
            return new NetworkTaskResult<>(e);
        }
    }

    @Override
    protected void onPostExecute(NetworkTaskResult<Results> networkTaskResult) {
        super.onPostExecute(networkTaskResult);
    }

    /**
     * Reads line by line and rejoins with '\n', so "\r\n" endings become "\n" and the final
     * newline is removed; for example "a\r\nb\n" becomes "a\nb".
     */
    private String inputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line).append('\n');
        }
        // On an empty body the builder is empty and an empty string is returned.
        if (stringBuilder.length() > 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    /**
     * Its message carries the count received, for example "2 args were passed to
     * doInBackground()".
     */
    private static class WrongArgsNumberException extends Exception {
        WrongArgsNumberException(int nArgs) {
            super(nArgs + " args were passed to doInBackground()");
        }
    }

    /**
     * Public so callers can tell connectivity failures (an unresolved host while sending, or a
     * socket timeout) apart from other exceptions.
     */
    public static class ConnectionFailedException extends Exception {}
}
