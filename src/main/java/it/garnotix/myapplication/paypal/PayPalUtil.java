package it.garnotix.myapplication.paypal;

/**
 * Builds the script PayPalActivity injects into the checkout page: it renders the PayPal button,
 * creates and executes the payment through the back end and reports each outcome to the
 * activity's JavaScript interface.
 */
public class PayPalUtil {

    /**
     * Positional: 1 environment, 2 locale, 3 wallet id, 4 mobile uid, 5 amount in minor units,
     * 6 access token, 7 JavaScript interface name, 8 payment creation URL, 9 payment execution URL.
     */
    private static final String JAVASCRIPT =
            "(function() {\n" +
            "  var bridge = window['%7$s'];\n" +
            "  function post(url, body, onSuccess, onError) {\n" +
            "    var request = new XMLHttpRequest();\n" +
            "    request.open('POST', url);\n" +
            "    request.setRequestHeader('Content-Type', 'application/json');\n" +
            "    request.setRequestHeader('Authorization', 'Bearer %6$s');\n" +
            "    request.onload = function() {\n" +
            "      if (request.status == 200) onSuccess(request.responseText); else onError(request.responseText);\n" +
            "    };\n" +
            "    request.onerror = function() { onError(request.responseText); };\n" +
            "    request.send(JSON.stringify(body));\n" +
            "  }\n" +
            "  paypal.Button.render({\n" +
            "    env: '%1$s',\n" +
            "    locale: '%2$s',\n" +
            "    commit: true,\n" +
            "    payment: function() {\n" +
            "      return new paypal.Promise(function(resolve, reject) {\n" +
            "        post('%8$s', {accountId: %3$s, amount: %5$s, mobileUid: '%4$s'}, function(text) {\n" +
            "          var response = JSON.parse(text);\n" +
            "          var status = response.status == 'OK' ? 'OK' : String(response.error);\n" +
            "          bridge.responseCreatePayment(status);\n" +
            "          if (status == 'OK') resolve(response.id); else reject(new Error(status));\n" +
            "        }, function(text) {\n" +
            "          bridge.errorCreatePayment(text);\n" +
            "          reject(new Error(text));\n" +
            "        });\n" +
            "      });\n" +
            "    },\n" +
            "    onAuthorize: function(data) {\n" +
            "      return new paypal.Promise(function(resolve) {\n" +
            "        post('%9$s', {accountId: %3$s, paymentId: data.paymentID, payerId: data.payerID, mobileUid: '%4$s'}, function(text) {\n" +
            "          bridge.responseExecutePayment(text);\n" +
            "          resolve();\n" +
            "        }, function(text) {\n" +
            "          bridge.errorExecutePayment(text);\n" +
            "          resolve();\n" +
            "        });\n" +
            "      });\n" +
            "    }\n" +
            "  }, '#paypal-button-container');\n" +
            "})();";

    private PayPalUtil() {
    }

    /**
     * The nine values are taken in the order documented on JAVASCRIPT.
     */
    public static String getJavascript(String[] coeffs) {
        // coeffs needs at least nine elements, or String.format throws
        // MissingFormatArgumentException. Values are inserted as they are: values 3 and 5 go in
        // unquoted, so they must be numeric literals. The others sit inside quotes, so they must
        // not contain a quote or a backslash. In the script, only a 200 answer counts as success.
        // A creation body whose status is not 'OK' rejects the payment, while execution always
        // resolves after reporting.
        return String.format(JAVASCRIPT, (Object[]) coeffs);
    }
}
