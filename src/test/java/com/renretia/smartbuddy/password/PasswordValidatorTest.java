/*
 * Unit tests of PasswordValidator with no Android runner. checkPassword returns null when every
 * rule passes; otherwise it returns a map from rule keys to each rule's CORRECT or INCORRECT
 * value. validate reduces the same check to a boolean.
 */
package com.renretia.smartbuddy.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renretia.smartbuddy.enums.PasswordRules;

import java.util.HashMap;

import org.junit.Test;

/** The password rules that sign-up and password changes check. */
public class PasswordValidatorTest {

    private final PasswordValidator validator = new PasswordValidator();

    @Test
    public void aPasswordMeetingEveryRuleGivesNoResults() {
        assertNull(validator.checkPassword("Abcdef1!"));
        assertTrue(validator.validate("Abcdef1!"));
    }

    @Test
    public void aFailedCheckMarksEachRule() {
        // Eight lowercase letters and a digit, nine characters: length, number and lowercase pass,
        // while uppercase and special character fail.
        HashMap<String, Enum> results = validator.checkPassword("abcdefgh1");

        assertEquals(PasswordRules.LengthRule.CORRECT, results.get("character_key"));
        assertEquals(PasswordRules.NumberRule.CORRECT, results.get("number_key"));
        assertEquals(PasswordRules.UppercaseRule.INCORRECT, results.get("uppercase_key"));
        assertEquals(PasswordRules.LowercaseRule.CORRECT, results.get("lowercase_key"));
        assertEquals(PasswordRules.SpecialCharacterRule.INCORRECT, results.get("special_character_key"));
        assertFalse(validator.validate("abcdefgh1"));
    }

    @Test
    public void tooLongAndEmptyPasswordsFail() {
        // Twenty-two characters that meet every other rule, so the length rule alone is marked
        // INCORRECT.
        assertEquals(PasswordRules.LengthRule.INCORRECT,
                validator.checkPassword("Abcdefghij1!Abcdefghij").get("character_key"));
        HashMap<String, Enum> empty = validator.checkPassword("");
        // Even the empty password yields one entry per rule, five in all, rather than an empty or
        // null map.
        assertEquals(5, empty.size());
        assertEquals(PasswordRules.NumberRule.INCORRECT, empty.get("number_key"));
    }
}
