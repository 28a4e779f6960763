package it.garnotix.myapplication.network;

/**
 * HTTP verbs the tasks use; toString() is the verb as sent on the request line.
 */
public enum HttpRequestMethod {
    /**
     * The constant names are the verbs sent, so renaming one changes the request.
     */
    GET, POST, PUT, DELETE
}
