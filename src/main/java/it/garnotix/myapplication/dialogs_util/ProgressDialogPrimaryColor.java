/*
 * A non-cancelable dialog that inflates primary_color_progress_dialog and fills its title and
 * message views. The one non-private constructor always passes the app name as title, so only the
 * message varies per caller. Both texts are applied in onCreate, which runs when the dialog is
 * first shown.
 */
package it.garnotix.myapplication.dialogs_util;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import it.garnotix.myapplication.R;

/**
 * A custom progress dialog showing a title and a customizable message text.
 *
 */
public class ProgressDialogPrimaryColor extends Dialog {

    private final String title;
    private final String message;

    /**
     * Instantiates a new Progress dialog primary color.
     *
     * @param context the context
     * @param message the message
     */
    ProgressDialogPrimaryColor(AppCompatActivity context, String message) {
        this(context, context.getString(R.string.app_name), message);
    }

    private ProgressDialogPrimaryColor(AppCompatActivity context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title request must come before setContentView, because window features can't be
        // changed once content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.primary_color_progress_dialog);
        Window window = getWindow();
        if (window != null) {
            //Retrieving views and setting properly
            final AppCompatTextView title_textView = window.findViewById(R.id.custom_dialog_title_text);
            final AppCompatTextView message_textView = window.findViewById(R.id.custom_dialog_message_text);
            if (title_textView != null) {
                // A null or empty title hides the title view instead of leaving a blank line.
                if (title != null && !title.isEmpty()) {
                    title_textView.setVisibility(View.VISIBLE);
                    title_textView.setText(title);
                } else {
                    title_textView.setVisibility(View.GONE);
                }
            }
            // A null or empty message keeps whatever text the layout itself defines.
            if (message_textView != null && message != null && !message.isEmpty()) {
                message_textView.setText(message);
            }
        }
        // With cancel disabled, the back key does not close the dialog; only code calling dismiss
        // or hide removes it.
        setCancelable(false);
    }
}
