package it.garnotix.myapplication.util;

/**
 * Request codes passed to startActivityForResult and matched in onActivityResult.
 */
public enum StartActivityForResultsCode {
    /**
     * The codes must stay distinct, because onActivityResult tells requests apart by them.
     */
    TAKE_PHOTO_FROM_CAMERA(1),
    PICK_IMAGE(2);

    private final int code;

    StartActivityForResultsCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
