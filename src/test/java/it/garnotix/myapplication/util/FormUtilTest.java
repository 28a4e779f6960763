/*
 * Checks FormUtil's validators and input filters directly, with no screen involved. The filter
 * tests call InputFilter.filter with the source, the range to insert, the field's current text and
 * the cursor position. They read the standard result: null keeps the typed text as it is, and a
 * string replaces it.
 */
package it.garnotix.myapplication.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The input rules that registration applies to its fields. */
@RunWith(RobolectricTestRunner.class)
public class FormUtilTest {

    @Test
    public void passwordsShorterThanFiveAreTooShort() {
        assertTrue(FormUtil.isPasswordTooShort("abcd"));
        // Five characters is the shortest accepted.
        assertFalse(FormUtil.isPasswordTooShort("abcde"));
    }

    @Test
    public void emailMustMatchWhole() {
        assertTrue(FormUtil.isEmailInvalid(""));
        // An address with no domain after the @ is rejected.
        assertTrue(FormUtil.isEmailInvalid("mario.rossi@"));
        assertFalse(FormUtil.isEmailInvalid("mario.rossi@example.com"));
    }

    @Test
    public void usersUnderFourteenAreTooYoung() {
        // Thirteen and fifteen years before now fall on either side of the fourteen-year limit,
        // away from the exact birthday.
        Calendar thirteen = Calendar.getInstance();
        thirteen.add(Calendar.YEAR, -13);
        Calendar fifteen = Calendar.getInstance();
        fifteen.add(Calendar.YEAR, -15);
        assertTrue(FormUtil.isUserTooYoung(thirteen.getTime()));
        assertFalse(FormUtil.isUserTooYoung(fifteen.getTime()));
    }

    @Test
    public void inputFiltersKeepOnlyTheirCharacters() {
        SpannableString empty = new SpannableString("");
        // Every character is allowed, so the filter returns null and the text is kept as typed.
        assertNull(new FormUtil.AlphanumericInputFilter().filter("ab12", 0, 4, empty, 0, 0));
        // The hyphen and the space are dropped.
        assertEquals("ab12", new FormUtil.AlphanumericInputFilter().filter("a-b 12", 0, 6, empty, 0, 0));
        assertEquals("Anna Maria", new FormUtil.AlphanumericInputFilterWithSpace().filter("Anna Maria1", 0, 11, empty, 0, 0));
        assertEquals("a@b.it", new FormUtil.EmailInputFilter().filter("a@b.it ", 0, 7, empty, 0, 0));
        // NoInputFilter replaces any input with the empty string.
        assertEquals("", new FormUtil.NoInputFilter().filter("x", 0, 1, empty, 0, 0));
    }

    @Test
    public void decimalFilterChecksTheFieldBeforeTheEdit() {
        // With three decimals allowed, a 5 at the end of "12,3" is accepted. "12,345" already has
        // three digits after the comma, so the edit is refused with the empty string.
        FormUtil.DecimalDigitsInputFilter filter = new FormUtil.DecimalDigitsInputFilter(3);
        assertNull(filter.filter("5", 0, 1, new SpannableString("12,3"), 4, 4));
        assertEquals("", filter.filter("5", 0, 1, new SpannableString("12,345"), 6, 6));
    }
}
