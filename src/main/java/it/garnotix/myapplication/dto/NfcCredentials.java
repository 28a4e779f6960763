package it.garnotix.myapplication.dto;

/**
 * Password and expected acknowledge for the NTAG213 PWD_AUTH command of a wallet's tags.
 */
public class NfcCredentials {

    /**
     * Both arrays are stored and returned as given, with no copy, so later changes by the caller
     * show here.
     */
    private final byte[] pwd;

    private final byte[] ack;

    public NfcCredentials(byte[] pwd, byte[] ack) {
        this.pwd = pwd;
        this.ack = ack;
    }

    public byte[] getPwd() {
        return pwd;
    }

    public byte[] getAck() {
        return ack;
    }

    /**
     * PWD_AUTH takes a 4-byte password and answers with a 2-byte acknowledge.
     */
    public boolean areInvalid() {
        // The null checks come first, so length is never read on a null array.
        return pwd == null || ack == null || pwd.length != 4 || ack.length != 2;
    }
}
