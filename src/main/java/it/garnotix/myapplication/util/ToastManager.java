/*
 * Shows short toasts in the app's toast colour, optionally centred, with the colouring applied by
 * hand only below API 30. The static show methods all funnel into showColouredToast, which builds,
 * styles, shows and returns the Toast. The one instance method keeps the last toast it showed and
 * cancels it before showing the next.
 */
package it.garnotix.myapplication.util;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import it.garnotix.myapplication.R;

public class ToastManager {
    // showCustomToast() costruisce un Toast personalizzato.-

    private Toast nonOverlappingToast = null;

    public static Toast showCustomToast(String message, @NonNull Context context) {
        @ColorInt int backgroundColor = ContextCompat.getColor(context, R.color.toastColor);
        return showColouredToast(backgroundColor, message, context, false);
    }
    public static Toast showCustomToast(int messageRid, @NonNull Context context) {
        return showCustomToast(context.getResources().getString(messageRid), context);
    }

    public static void showCenteredCustomToast(String message, @NonNull Context context) {
        @ColorInt int backgroundColor = ContextCompat.getColor(context, R.color.toastColor);
        showColouredToast(backgroundColor, message, context, true);
    }
    public static void showCenteredCustomToast(int messageRid, @NonNull Context context) {
        showCenteredCustomToast(context.getResources().getString(messageRid), context);
    }

    /**
     * Cancelling first keeps rapid repeats from queueing up; the field then holds the new toast
     * for the next call.
     */
    public void showNonOverlappingCustomToast(int messageRid, @NonNull Context context) {
        if (nonOverlappingToast != null) {
            nonOverlappingToast.cancel();
            nonOverlappingToast = null;
        }
        nonOverlappingToast = showCustomToast(messageRid, context);
    }

    public static void showCustomToastForUnexpectedException(String logTag, AppCompatActivity activity) {
        Log.d(logTag, "showCustomToastForUnexpectedException()");
        showCustomToast(R.string.unexpected_exception, activity);
    }

    // A volte è meglio centrare il toast
    public static Toast showColouredToast(int backgroundColor, @NonNull String message, @NonNull Context context, boolean center) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        // From API 30 on, the colour and text styling are skipped and the default system toast
        // appears.
        if (Build.VERSION.SDK_INT < 30) {
            // Toast.getView() is deprecated from API 30, so the toast is only coloured below it
            try {
                // API 29 uses BlendModeColorFilter, added at that level; older levels use the
                // PorterDuff overload.
                if (Build.VERSION.SDK_INT == 29) {
                    colourBackgroundQ(toast, backgroundColor);
                } else {
                    colourBackgroundPreQ(toast, backgroundColor);
                } // Colour the background with the API available on this version
                TextView toastTextView;
                toastTextView = (toast.getView().findViewById(android.R.id.message));
                // The message view is found by its platform id and styled only if present.
                if (toastTextView != null) {
                    toastTextView.setTextColor(Color.WHITE);
                    toastTextView.setGravity(Gravity.CENTER_HORIZONTAL);

                }
            }
            catch(java.lang.NullPointerException e)
            {
                // If the background drawable is missing, the tint throws, and the whole view is
                // painted instead.
                toast.getView().setBackgroundColor(backgroundColor);
            }
        }
        toast.show();
        // Returned so callers such as showNonOverlappingCustomToast can cancel it later.
        return toast;
    }

    @Deprecated
    private static void colourBackgroundQ(Toast toast, int backgroundColor) throws NullPointerException {
        // SRC_ATOP draws the colour only over the background's existing pixels, so its shape is
        // kept; SRC_IN below does the same.
        toast.getView().getBackground().setColorFilter(new BlendModeColorFilter(backgroundColor,BlendMode.SRC_ATOP));
    }
    @Deprecated
    private static void colourBackgroundPreQ(Toast toast, int backgroundColor) throws NullPointerException {
        toast.getView().getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
    }
}
