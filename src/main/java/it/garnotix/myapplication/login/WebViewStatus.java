package it.garnotix.myapplication.login;

/**
 * State of the OAuth WebView in LoginActivity; back presses are honoured only in CANCELABLE and
 * INVISIBLE.
 */
public enum WebViewStatus {
    INVISIBLE,
    /**
     * Transition state; back presses are ignored.
     */
    OPENING,
    CANCELABLE,
    CLOSING,
    NOT_CANCELABLE
}
