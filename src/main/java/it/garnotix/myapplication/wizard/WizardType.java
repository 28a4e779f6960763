package it.garnotix.myapplication.wizard;

/**
 * The flows ScreenSlidePagerActivity runs, passed as the serializable extra "WIZARD_TYPE".
 */
public enum WizardType {
    /**
     * numberOfPages is the pager's count. WELCOME's 3 must match the adapter's three welcome
     * texts.
     */
    WELCOME(3),
    CREATE_WALLET(1),
    WALLET_CREATED(1);

    private final int numberOfPages;

    WizardType(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }
}
