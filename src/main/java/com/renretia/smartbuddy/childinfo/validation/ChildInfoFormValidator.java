/*
 * Validates the fields of the add-child form and formats card-number input. Each validate method
 * returns null for a valid value and an error message otherwise. Messages are localized strings
 * from the Context set by attach; without a context a failure returns "". The text watcher reads
 * formattedText, which the caller keeps current through setFormattedText, and reports the grouped
 * digits to the attached listener. It also derives the birth-date picker bounds from an age range.
 */
package com.renretia.smartbuddy.childinfo.validation;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.nets.smartbuddy.R;
import com.renretia.smartbuddy.ui.child.add.info.AddChildFragment;
import com.renretia.smartbuddy.dialog.base.PresenterHolder;
import com.renretia.smartbuddy.model.AppConfig;
import com.renretia.smartbuddy.password.PasswordValidator;
import com.renretia.smartbuddy.utils.CommonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChildInfoFormValidator extends PresenterHolder {

    private Context context;
    private TextFormatContract.TextFormatListener listener;
    /**
     * The last formatted card text, written only through setFormattedText; the watcher reads it to
     * decide whether an edit falls inside the existing text.
     */
    private String formattedText = "";

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An insertion or single-character deletion that starts before the end of the stored
            // text re-emits the stored text unchanged. Edits that replace two or more characters
            // match neither branch and emit nothing.
            String stringText = formattedText;

            //Change inside the existing text: keep the current formatting
            if ((start < stringText.length() && before == 0) ||
                    (start < stringText.length() && before == 1)) {
                if (listener != null)
                    listener.onTextFormatted(stringText);
            }
            else if (before < 2) {
                //Format the string
                String digits = s.toString().replaceAll(" ", "");

                // Grouping starts at four digits; with fewer, the stored text is emitted as it is.
                if ((s.toString().length() >= 4 || stringText.length() >= 4) && digits.length() >= 4) {

                    // Under 10 characters or under 8 digits, the text becomes one 4-digit group
                    // plus the rest, so raw "12345" after stored "1234" gives "1234 5". From 10
                    // characters with 8 or more digits it splits 4+4+rest, so "1234 56789" gives
                    // "1234 5678 9". Past 14 characters with 12 or more digits it splits
                    // 4+4+4+rest.
                    if (s.toString().length() < 10 || digits.length() < 8) {
                        // While both texts are at most four characters, exactly four digits show
                        // as "1234" with no trailing space.
                        if (stringText.length() <= 4 && s.toString().length() <= 4)
                            stringText = digits;
                        else
                            stringText = digits.substring(0, 4) + " " +
                                    digits.substring(4);
                    }
                    else {
                        //10 characters or more
                        if (s.toString().length() <= 14 || digits.length() < 12)
                            stringText = digits.substring(0, 4) + " " +
                                    digits.substring(4, 8) + " " +
                                    digits.substring(8);
                        else
                            stringText = digits.substring(0, 4) + " " +
                                    digits.substring(4, 8) + " " +
                                    digits.substring(8, 12) + " " +
                                    digits.substring(12);
                    }

                }

                if (listener != null)
                    listener.onTextFormatted(stringText);
            }
        }
    };

    /**
     * Supplies the Context that validation messages need and the listener that the watcher reports
     * to; until then failures return "" and formatted text goes nowhere.
     */
    public void attach(Context context,
                       TextFormatContract.TextFormatListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Undoes attach and releases the presenter set on this holder; failures then return "" again.
     */
    public void detach() {
        this.context = null;
        this.listener = null;
        onDestroy();
    }

    /**
     * Earliest selectable birth date, found as the current instant minus the maximum age in years;
     * for example, a maximum of 12 gives this moment twelve years ago, and a null range gives the
     * current instant.
     */
    public Long computeMinDateMillis(AppConfig.AgeRange ageRange) {
        int maxAge = 0;

        if (ageRange != null)
            maxAge = ageRange.getMax();

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -maxAge);
        return calendar.getTimeInMillis();
    }

    /**
     * Latest selectable birth date, the current instant minus the minimum age; with no range, both
     * bounds come out as the current instant.
     */
    public Long computeMaxDateMillis(AppConfig.AgeRange ageRange) {
        int minAge = 0;

        if (ageRange != null)
            minAge = ageRange.getMin();

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -minAge);
        return calendar.getTimeInMillis();
    }

    /**
     * A null nameRange skips every check. Otherwise length is checked first against the inclusive
     * min..max, then any character other than an ASCII letter, digit or space fails. nickname must
     * be non-null when a range is given.
     */
    public String validateNickname(String nickname, AppConfig.ChildNameRange nameRange) {
        if (nameRange != null) {
            int min = nameRange.getMin();
            int max = nameRange.getMax();

            if (nickname.length() < min || nickname.length() > max) {
                if (context != null)
                    return context.getString(R.string.error_nickname, min, max);
                return "";
            }

            Pattern pattern = Pattern.compile("[^a-zA-Z0-9 ]");
            Matcher matcher = pattern.matcher(nickname);
            if (matcher.find()) {
                if (context != null)
                    return context.getString(R.string.nickname_validation);
                return "";
            }
        }
        return null;
    }

    /**
     * The empty check and the must-be-in-the-past check both run before the age check, and every
     * failure uses the same message.
     */
    public String validateDateOfBirth(String dateOfBirth, AppConfig.AgeRange ageRange) {
        if (TextUtils.isEmpty(dateOfBirth)) {
            if (context != null)
                return context.getString(R.string.date_of_birth_empty);
            return "";
        }
        else {
            //Reject today or a future date
            String toValidate = CommonUtils.reformatDate(AddChildFragment.DATE_FORMAT_PATTERN,
                     "yyyyMMdd", dateOfBirth);
            // Both dates are fixed-width yyyyMMdd strings, so string order equals date order;
            // today's date compares equal and is rejected.
            String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(Calendar.getInstance().getTime());
            if (toValidate.compareTo(currentDate) >= 0) {
                if (context != null)
                    return context.getString(R.string.date_of_birth_empty);
                return "";
            }
        }

        // With no range, min and max are both 0, so only a computed age of 0 passes.
        int min = 0; //Default min age to meet requirement
        int max = 0;
        if (ageRange != null) {
            min = ageRange.getMin();
            max = ageRange.getMax();
        }

        // The age is computed from the original text in the fragment's pattern, not from the
        // reformatted string.
        long convertedAge = calculateAge(dateOfBirth);
        if (convertedAge < min || convertedAge > max) {
            //Child does not meet requirement
            if (context != null)
                return context.getString(R.string.date_of_birth_empty);
            return "";
        }

        return null;
    }

    /**
     * Whole years between the parsed date and today. The year difference drops by one while this
     * year's birthday is still ahead. For example, a birthday on the 15th of March checked on the
     * 10th of March ten years later gives 10 - 1 = 9.
     */
    public int calculateAge(String dateOfBirth) {
        Calendar dob = Calendar.getInstance();
        // An unparseable string leaves dob at the current time, so the result is 0.
        try {
            dob.setTime(new SimpleDateFormat(AddChildFragment.DATE_FORMAT_PATTERN,
                    Locale.ENGLISH).parse(dateOfBirth));
        } catch (ParseException ex) {
            //no-op
        }
        Calendar today = Calendar.getInstance();

        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

        // Months are compared first, and days only within the same month.
        if (dob.get(Calendar.MONTH) > today.get(Calendar.MONTH) ||
                (dob.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                        dob.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }

        return age;
    }

    /**
     * The prompt item counts as no selection. Without a context nothing is compared and null is
     * returned; the two methods below follow the same rule.
     */
    public String validateSchool(String selectedItem) {
        if (context != null && context.getString(R.string.school_prompt).equals(selectedItem))
            return context.getString(R.string.error_select_school);
        return null;
    }

    public String validateSchoolLevel(String selectedItem) {
        if (context != null && context.getString(R.string.school_level_prompt).equals(selectedItem))
            return context.getString(R.string.error_select_school_level);
        return null;
    }

    public String validateCardType(String code) {
        if (context != null && context.getString(R.string.card_type).equals(code))
            return context.getString(R.string.error_select_card_type);
        return null;
    }

    /**
     * Card type "None" needs no number. Otherwise the number with spaces removed must have exactly
     * cardNumberRange digits, so a formatted "1234 5678 9012" passes a range of 12. cardNumber
     * must be non-null.
     */
    public String validateCardNumber(String cardNumber, String cardType, int cardNumberRange) {
        if ("None".equals(cardType))
            return null;

        if (cardNumber.replaceAll(" ", "").length() != cardNumberRange) {
            if (context != null) {
                if ("SBCard".equals(cardType))
                    return context.getString(R.string.error_chip_number);

                return context.getString(R.string.error_card_number);
            }
            return "";
        }
        return null;
    }

    /**
     * An empty height passes only when includeHealthProfile is explicitly false. A null flag makes
     * an empty value fail with the health-profile message, and true makes it fail as an invalid
     * height.
     */
    public String validateHeight(String height, Boolean includeHealthProfile, AppConfig.HeightRange heightRange) {
        if (includeHealthProfile != null && !includeHealthProfile && TextUtils.isEmpty(height))
            return null;

        if (heightRange != null) {
            // The lower bound is exclusive: a range of 50..200 accepts 51 through 200.
            int min = heightRange.getMin() + 1;
            int max = heightRange.getMax();

            if (TextUtils.isEmpty(height)) {
                if (context != null) {
                    if (includeHealthProfile == null)
                        return context.getString(R.string.input_correct_child_health_profile);
                    return context.getString(R.string.invalid_height);
                }
                return "";
            }

            // A non-integer such as "12.5" makes parseInt throw, and it is reported as an invalid
            // height rather than propagated.
            try {
                if (Integer.parseInt(height) > max || Integer.parseInt(height) < min) {
                    if (context != null)
                        return context.getString(R.string.invalid_height);
                    return "";
                }
            } catch (Exception e) {
                if (context != null)
                    return context.getString(R.string.invalid_height);
                return "";
            }
        }
        return null;
    }

    /**
     * Follows validateHeight, except that the upper bound is the shifted one.
     */
    public String validateWeight(String weight, Boolean includeHealthProfile, AppConfig.WeightRange weightRange) {
        if (includeHealthProfile != null && !includeHealthProfile && TextUtils.isEmpty(weight))
            return null;

        if (weightRange != null) {
            int min = weightRange.getMin();
            // The upper bound is exclusive here: a range of 10..60 accepts 10 through 59.
            int max = weightRange.getMax() - 1; //Upperlimit

            if (TextUtils.isEmpty(weight)) {
                if (context != null) {
                    if (includeHealthProfile == null)
                        return context.getString(R.string.input_correct_child_health_profile);
                    return context.getString(R.string.invalid_weight);
                }
                return "";
            }

            try {
                if (Integer.parseInt(weight) > max || Integer.parseInt(weight) < min) {
                    if (context != null)
                        return context.getString(R.string.invalid_weight);
                    return "";
                }
            } catch (Exception e) {
                if (context != null)
                    return context.getString(R.string.invalid_weight);
                return "";
            }
        }
        return null;
    }

    /**
     * An empty username passes only when validateRequired is false. Otherwise the length is
     * checked before the content, and any character other than an ASCII letter or digit fails.
     */
    public String validateUsername(String username, int usernameMin, int usernameMax, boolean validateRequired) {
        if (!validateRequired && username.isEmpty())
            return null;

        if (username.length() < usernameMin) {
            if (context != null)
                return context.getString(R.string.username_contains_min_characters_at_least, 5);
            return "";
        }

        Pattern pattern = Pattern.compile("[^a-zA-Z0-9]");
        Matcher matcher = pattern.matcher(username);
        if (matcher.find()) {
            if (context != null)
                return context.getString(R.string.username_validation);
            return "";
        }

        return null;
    }

    /**
     * A new PasswordValidator is built for each call, and its checkPassword result is returned as
     * is.
     */
    public HashMap<String, Enum> loadEnums(String password) {
        PasswordValidator validator = new PasswordValidator();
        return validator.checkPassword(password);
    }

    /**
     * Copies both strings into char arrays, compares them, and overwrites both arrays with spaces
     * whatever the outcome before returning. Both arguments must be non-null.
     */
    public String validatePasswordMatch(String password, String confirmPassword) {
        //Convert string into char array buffer
        int len = password.length();
        char[] passwordArray = new char[len];
        password.getChars(0, len, passwordArray, 0);

        len = confirmPassword.length();
        char[] confirmPasswordArray = new char[len];
        confirmPassword.getChars(0, len, confirmPasswordArray, 0);

        if (!Arrays.equals(passwordArray, confirmPasswordArray)) {
            //Fill all the char arrays with spaces
            Arrays.fill(passwordArray, ' ');
            Arrays.fill(confirmPasswordArray, ' ');
            if (context != null)
                return context.getString(R.string.confirm_password_not_match);
            return "";
        }
        else {
            Arrays.fill(passwordArray, ' ');
            Arrays.fill(confirmPasswordArray, ' ');
        }
        return null;
    }

    /**
     * Returns null without checking while savedDetail is empty, otherwise the strength result for
     * userInput; savedDetail must be non-null.
     */
    public HashMap<String, Enum> loadEnumsIfValid(String userInput, String savedDetail) {
        //Nothing to check while the second field is empty
        if (savedDetail.isEmpty())
            return null;

        //Proceed with validation
        return loadEnums(userInput);
    }

    /**
     * An empty confirmPassword skips the check. Otherwise userInputPassword is compared with
     * savedPassword, so confirmPassword is used only for the emptiness test.
     */
    public String validateConfirmPassword(String userInputPassword, String savedPassword,
                                          String confirmPassword) {

        if (confirmPassword.isEmpty())
            return null;

        return validatePasswordMatch(userInputPassword, savedPassword);
    }

    /**
     * The watcher reads this value on its next change, so it should hold the text currently shown
     * in the field.
     */
    public void setFormattedText(String formattedText) {
        this.formattedText = formattedText;
    }

    /**
     * Every call returns the same watcher instance, which reports only while a listener is
     * attached.
     */
    public TextWatcher getTextWatcher() {
        return textWatcher;
    }
}
