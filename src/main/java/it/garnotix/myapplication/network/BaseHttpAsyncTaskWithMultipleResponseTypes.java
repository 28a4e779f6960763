/*
 * Runs one HTTP or HTTPS request in the background and, unlike BaseHttpAsyncTask, parses error
 * responses too. doInBackground sends the request and treats any 2xx status as success. It reads
 * the body from the input stream on success and from the error stream otherwise. It then looks up
 * the parse type for that exact status code in the parameters' SparseArray. Once the status code
 * is known, every result carries it alongside the parsed body or the exception, so callers can
 * tell a typed error reply apart from a transport failure.
 */
package it.garnotix.myapplication.network;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Objects;

public class BaseHttpAsyncTaskWithMultipleResponseTypes<Results>
        extends AsyncTaskWithContextAndMultipleResponseTypes<Results> {

    public BaseHttpAsyncTaskWithMultipleResponseTypes(Context context) {
        super(context);
    }

    @Override
    protected NetworkTaskResultsWithMultipleResponseTypes<Results>
    doInBackground(HttpAsyncTaskParametersBuilderWithMultipleResponseTypes... paramsArray) {
        // Exactly one parameter object is accepted; any other count yields a
        // WrongArgsNumberException result without a status code.
        if (paramsArray.length != 1) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(
                    new WrongArgsNumberException(paramsArray.length));
        }
        BaseHttpAsyncTaskParametersWithMultipleResponseTypes params;
        try {
            params = paramsArray[0].getHttpAsyncTaskParameters();
        } catch (Exception e) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(e);
        }

        HttpURLConnection connection;
        try {
            URL url = new URL(params.getUrl());
            // Casting to HttpURLConnection works for both http and https URLs.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(params.getRequestMethod().toString());
        } catch (Exception e) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(e);
        }
        connection.setDoInput(true);
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);

        if (params.getHeaders() != null) {
            for (Map.Entry<String, String> entry :
                    params.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (params.getRequestBody() != null) {
            connection.setDoOutput(true);
            // Both the length and the writer use the default charset, so the fixed-length mode
            // receives exactly the declared number of bytes.
            int contentLength = params.getRequestBody().getBytes().length;
            connection.setFixedLengthStreamingMode(contentLength);
            OutputStreamWriter out;
            try {
                out = new OutputStreamWriter(connection.getOutputStream());
                out.write(params.getRequestBody());
                out.flush();
            } catch (UnknownHostException e) {
                return new NetworkTaskResultsWithMultipleResponseTypes<>(
                        new ConnectionFailedException());
            } catch (Exception e) {
                return new NetworkTaskResultsWithMultipleResponseTypes<>(e);
            }
        }

        int responseCode;
        boolean correctCode;
        try {
            connection.connect();
            responseCode = connection.getResponseCode();
            // Any 2xx counts as success; for example 204 does, while 302 and 404 do not.
            correctCode = responseCode >= 200 && responseCode <= 299;
        } catch (SocketTimeoutException e) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(
                    new ConnectionFailedException());
        } catch (IOException e) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(e);
        }

        String baseApiResult;
        //noinspection TryFinallyCanBeTryWithResources
        try {
            InputStream inputStream;
            if (correctCode) {
                inputStream = connection.getInputStream();
            } else {
                // Error replies are read from the error stream so their body can be parsed with
                // the type mapped for that code; getErrorStream can return null when there is no
                // error body, and requireNonNull then turns that into an exception result.
                inputStream = connection.getErrorStream();
            }
            try {
                Objects.requireNonNull(inputStream);
                baseApiResult = inputStreamToString(inputStream);
            } finally {
                // The stream is closed in the inner finally, and the outer finally disconnects on
                // every path.
                if (inputStream != null) inputStream.close();
            }
        } catch (Exception e) {
            // Reaching this point means the status was received, so the code is kept next to the
            // read failure.
            return new NetworkTaskResultsWithMultipleResponseTypes<>(
                    responseCode, e);
        } finally {
            connection.disconnect();
        }
        // A status code with no mapped type cannot be parsed, so the result holds
        // ResponseDTOClassNotFoundException together with that code.
        if (params.getResponseTypes().get(responseCode) == null) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(
                    responseCode, new ResponseDTOClassNotFoundException());
        }

        // A String mapping returns the raw body text unparsed.
        if (params.getResponseTypes().get(responseCode).equals(
                new TypeToken<String>() {}.getType())
        ) {
            try {
                return new NetworkTaskResultsWithMultipleResponseTypes<>(
                        responseCode, (Results) baseApiResult);
            } catch (Exception e) {
                return new NetworkTaskResultsWithMultipleResponseTypes<>(
                        responseCode, e);
            }
        }
        try {
            // Otherwise the body is parsed as JSON into the type mapped for this code; a parse
            // error is returned with the code.
            Results result = (Results) new Gson().fromJson(baseApiResult,
                    params.getResponseTypes().get(responseCode));
            return new NetworkTaskResultsWithMultipleResponseTypes<>(
                    responseCode, result);
        } catch (Exception e) {
            return new NetworkTaskResultsWithMultipleResponseTypes<>(
                    responseCode, e);
        }
    }

    @Override
    protected void onPostExecute(
            NetworkTaskResultsWithMultipleResponseTypes<Results> resultsList) {
        super.onPostExecute(resultsList);
    }

    /**
     * Joins lines with '\n' and drops the last one, so "x\r\ny\n" becomes "x\ny".
     */
    private String inputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line).append('\n');
        }
        // An empty body leaves nothing to delete, so the trailing newline is removed only when
        // present.
        if (stringBuilder.length() > 0) stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

    private static class WrongArgsNumberException extends Exception {
        WrongArgsNumberException(int nArgs) {
            super(nArgs + " args were passed to doInBackground()");
        }
    }

    public static class ConnectionFailedException extends Exception {}

    /**
     * Signals that the response types hold no entry for the received status code.
     */
    private static class ResponseDTOClassNotFoundException extends Exception {}

}
