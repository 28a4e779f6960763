/*
 * Validation helpers and input filters for Android form fields. The static checks return true when
 * input fails (too short, invalid, too young), so callers warn on a true result.
 * showOrangeWarningAndGoToView pairs a centred toast from ToastManager with showSoftKeyboard to
 * send the user back to the field. Each nested filter is attached to an EditText and called by the
 * framework on every edit: returning null keeps the edit, and returning a string inserts that
 * string instead.
 */
package it.garnotix.myapplication.util;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormUtil {
    /**
     * The password must be non-null; lengths 0 to 4 are too short, so "abcd" fails and "abcde"
     * passes.
     */
    public static boolean isPasswordTooShort(String password) { return password.length() < 5; }

    public static boolean isEmailInvalid(CharSequence target) {
        // Empty or null input is invalid before the pattern is tried, and matches() requires the
        // whole sequence to fit the pattern, not just a part of it.
        return (TextUtils.isEmpty(target) || !Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    public static void showSoftKeyboard(View view, Context context) {
        // requestFocus returns false when the view can't take focus, and then no keyboard is
        // requested.
        if (view.requestFocus()) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager == null) return;
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showOrangeWarningAndGoToView(String warningMessage, View viewToFocus, Context context) {
        ToastManager.showCenteredCustomToast(warningMessage, context);
        FormUtil.showSoftKeyboard(viewToFocus, context);
    }

    public static boolean isUserTooYoung(Date date) {
        // The threshold is now minus 14 years, time of day included; a date strictly after it is
        // too young, and a date equal to it is not.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -14);
        Date threshold = c.getTime();
        return date.after(threshold);
    }

    /**
     * Returning "" rejects the typed text and returning null keeps it unchanged. The pattern is
     * checked against the field content as it would be after this edit is applied.
     */
    public static class DecimalDigitsInputFilter implements InputFilter {
        private final Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsAfterZero) {
            // The quantifier is digitsAfterZero, so 3 allows up to 3 digits after a '.' or ','.
            // The "||" adds an empty alternative, so an empty field also matches.
            mPattern = Pattern.compile("([0-9]+)?"+"(([\\.\\,][0-9]{0," + digitsAfterZero + "})?)||([\\.\\,])?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Builds the text the field would hold after the edit: the prefix before dstart, the
            // inserted part of source, then the suffix after dend. With digitsAfterZero 2, typing
            // "5" after "1.2" gives "1.25", which matches and is kept; typing "6" next gives
            // "1.256", which fails and is rejected.
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            Matcher matcher = mPattern.matcher(result);
            if (!matcher.matches())
                return "";
            return null;
        }
    }

    public static class AlphanumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder();
            // Only the inserted range is scanned, so existing text is not re-checked;
            // isLetterOrDigit accepts Unicode letters and digits, not just ASCII.
            for (int i = start; i < end; i++) {
                char currentChar = source.charAt(i);
                if (Character.isLetterOrDigit(currentChar)) {
                    builder.append(currentChar);
                }
            }
            // Se il testo non contiene caratteri speciali, viene accettato così com'è
            boolean sourceContainsOnlyAlphanumericCharacters = builder.length() == (end - start);
            // Equal lengths mean nothing was dropped, so null keeps the original edit; pasting
            // "ab-1" gives "ab1", length 3 against 4, and "ab1" is inserted instead.
            if (sourceContainsOnlyAlphanumericCharacters) {
                return null;
            }
            // Altrimenti viene mantenuto solo con i caratteri alfanumerici
            return builder.toString();
        }
    }

    public static class AlphanumericInputFilterWithSpace implements InputFilter {
        Pattern pattern = Pattern.compile("[']");
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder();
            for (int i = start; i < end; i++) {
                char currentChar = source.charAt(i);
                // Digits are dropped too: only letters and the plain space pass, so "Anna 2"
                // becomes "Anna ".
                if (Character.isLetter(currentChar) || currentChar == ' ') {
                    builder.append(currentChar);
                }
            }
            // Se il testo contiene solo lettere e spazi, viene accettato così com'è
            boolean sourceContainsOnlyAlphanumericCharacters = builder.length() == (end - start);
            if (sourceContainsOnlyAlphanumericCharacters) {
                return null;
            }
            // Altrimenti viene mantenuto solo con lettere e spazi
            return builder.toString();
        }
    }

    public static class EmailInputFilter implements InputFilter {
        // Characters accepted while typing an e-mail address
        Pattern pattern = Pattern.compile("[a-zA-Z0-9@.!#$%&'*+/=?`{|}~^_-]");
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder();
            for (int i = start; i < end; i++) {
                char currentChar = source.charAt(i);
                // Each character is matched alone against the one-character class, so typing "a
                // b@c" keeps "ab@c".
                Matcher matcher = pattern.matcher(String.valueOf(currentChar));
                if (matcher.matches()) {
                    builder.append(currentChar);
                }
            }
            boolean sourceContainsOnlyValidCharacters = builder.length() == (end - start);
            if (sourceContainsOnlyValidCharacters) {
                return null;
            }
            return builder.toString();
        }
    }

    /**
     * Accepts every edit unchanged, for places that need a filter object without a restriction.
     */
    public static class AllInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return null;
        }
    }

    public static class NoInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The inserted text is always replaced with nothing, so typing and pasting add
            // nothing; a deletion, whose replacement is already empty, still applies.
            return "";
        }
    }
}
