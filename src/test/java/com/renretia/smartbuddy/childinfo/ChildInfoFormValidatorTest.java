/*
 * Checks `ChildInfoFormValidator` against an `AppConfig` that Gson parses from inline JSON. The
 * config sets a name length of 2–10, a height of 50–200, a weight of 10–100 and an age of 4–12.
 * Each validate call returns null when the input is accepted, or an error string that the tests
 * compare with the matching resource text.
 */
package com.renretia.smartbuddy.childinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.Gson;
import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.childinfo.validation.ChildInfoFormValidator;
import com.renretia.smartbuddy.model.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the child form (add child, child profile), with the ranges the server's config gives. */
@RunWith(RobolectricTestRunner.class)
public class ChildInfoFormValidatorTest {

    private final ChildInfoFormValidator validator = new ChildInfoFormValidator();
    private Context context;
    private AppConfig config;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The validator is given the application context before any validate call; the second
        // argument is null.
        validator.attach(context, null);
        config = new Gson().fromJson("{\"childName\":{\"min\":2,\"max\":10},"
                + "\"healthProfile\":{\"height\":{\"min\":50,\"max\":200},"
                + "\"weight\":{\"min\":10,\"max\":100},\"age\":{\"min\":4,\"max\":12}}}", AppConfig.class);
    }

    @Test
    public void nicknamesKeepToTheRangeAndPlainCharacters() {
        AppConfig.ChildNameRange names = config.getChildNameConfig();
        assertNull(validator.validateNickname("Ann Lee", names));
        // "A" is one character, below the minimum of 2, and the message is formatted with both
        // bounds.
        assertEquals(context.getString(R.string.error_nickname, 2, 10), validator.validateNickname("A", names));
        // "Ann!" has an allowed length, but the "!" is rejected, while the space in "Ann Lee"
        // passes.
        assertEquals(context.getString(R.string.nickname_validation), validator.validateNickname("Ann!", names));
    }

    @Test
    public void heightAndWeightBoundsAndOptionalHealthProfile() {
        AppConfig.HeightRange height = config.getHealthProfileConfig().getHeightConfig();
        AppConfig.WeightRange weight = config.getHealthProfileConfig().getWeightConfig();
        assertNull(validator.validateHeight("120", true, height));
        // 201 is above the maximum of 200.
        assertEquals(context.getString(R.string.invalid_height), validator.validateHeight("201", true, height));
        // 12.5 is also below the minimum of 50, and it gets the same message.
        assertEquals(context.getString(R.string.invalid_height), validator.validateHeight("12.5", true, height));
        // An empty height passes when the flag is false; an empty weight with a null flag gets the
        // health-profile message instead.
        assertNull(validator.validateHeight("", false, height));
        assertEquals(context.getString(R.string.input_correct_child_health_profile), validator.validateWeight("", null, weight));
        // 10 equals the weight minimum, so the lower bound is inclusive.
        assertNull(validator.validateWeight("10", true, weight));
    }

    @Test
    public void cardNumbersIgnoreSpacesAndNeedTheExactLength() {
        // "1234 5678" has 8 digits once the space is dropped, which matches the length of 8. "123"
        // is too short, and an empty number with type "None" passes.
        assertNull(validator.validateCardNumber("1234 5678", "Concession", 8));
        assertEquals(context.getString(R.string.error_chip_number), validator.validateCardNumber("123", "SBCard", 8));
        assertNull(validator.validateCardNumber("", "None", 8));
    }

    @Test
    public void dateOfBirthMustGiveAnAgeInRange() {
        AppConfig.AgeRange ages = config.getHealthProfileConfig().getAgeConfig();
        assertNull(validator.validateDateOfBirth(yearsAgo(8), ages));
        // An age of 2 is below the minimum of 4, and it gets the same message as an empty date.
        assertEquals(context.getString(R.string.date_of_birth_empty), validator.validateDateOfBirth(yearsAgo(2), ages));
        assertEquals(context.getString(R.string.date_of_birth_empty), validator.validateDateOfBirth("", ages));
    }

    /**
     * Goes back the given number of years plus one day, so the birthday has already passed and the
     * age is exactly that many full years. The date is formatted with the add-child screen's
     * pattern in English.
     */
    private static String yearsAgo(int years) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -years);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return new SimpleDateFormat(
                com.renretia.smartbuddy.ui.child.add.info.AddChildFragment.DATE_FORMAT_PATTERN, Locale.ENGLISH)
                .format(calendar.getTime());
    }
}
