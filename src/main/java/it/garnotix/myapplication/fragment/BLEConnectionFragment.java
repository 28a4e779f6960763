/*
 * Abstract base that lets the hosting activity drive a machine-connection screen without knowing
 * its concrete class: balance display, countdown reset, free-drinks badge, colours, back-button
 * lock and a full reset.
 */
package it.garnotix.myapplication.fragment;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

/**
 * Schermata mostrata durante la connessione a una macchinetta; si costruisce con
 * {@link BLEConnectionFragmentBuilder}.
 */
public abstract class BLEConnectionFragment extends Fragment {

    public abstract void setCreditWithFixedDefaultScaleFactor(int balance);

    public abstract void resetRemainingTime();

    public abstract void updateFreeDrinksBadge(String accessPacketAsTextHex);

    public abstract Drawable getUnclickedColorDrawable();

    public abstract Drawable getClickedColorDrawable();

    public abstract boolean backButtonIsLocked();

    public abstract int getUnresolvedColor();

    public abstract void unlockUserInterfaceAndResetAll();
}
