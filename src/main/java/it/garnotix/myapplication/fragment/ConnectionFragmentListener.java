package it.garnotix.myapplication.fragment;

/**
 * Implemented by the activity that shows a BLEConnectionFragment.
 */
public interface ConnectionFragmentListener {
    void selectionClicked(int selection, int preselection);

    /**
     * The argument order is the reverse of selectionClicked, and preselection is boxed here, so it
     * may be null.
     */
    void selectionAndPreselectionClicked(Integer preselection, int selection);

    void disconnectClicked();
}
