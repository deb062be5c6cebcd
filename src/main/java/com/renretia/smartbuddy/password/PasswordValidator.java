/*
 * Checks a password against five rules: length 8 to 20, a digit, an uppercase letter, a lowercase
 * letter and one of a listed set of punctuation or space characters. checkPassword first tries one
 * combined pattern and returns null when it matches. Otherwise it returns a map from a fixed rule
 * key to that rule's CORRECT or INCORRECT value. validate turns this into a boolean and, when a
 * FragmentManager was supplied, passes the map to ValidationDialog.
 */
package com.renretia.smartbuddy.password;

import android.app.FragmentManager;

import com.renretia.smartbuddy.enums.PasswordRules;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordValidator {

    /**
     * Null when the no-argument constructor is used, in which case validate reports failure
     * without showing any dialog.
     */
    private FragmentManager fragmentManager;

    public PasswordValidator(FragmentManager fm){
        this.fragmentManager = fm;
    }

    public PasswordValidator(){
    }

    public boolean validate(String password){

        // A null map is the only passing outcome; any non-null map counts as failure.
        HashMap<String, Enum> results = checkPassword(password);

        if(results != null){

            if(fragmentManager != null) {
                ValidationDialog validationDialog = new ValidationDialog();
                validationDialog.setResults(results);
                validationDialog.show(fragmentManager, ValidationDialog.class.getSimpleName());
            }
            return false;
        }

        return true;
    }

    public HashMap<String, Enum> checkPassword(String password){

        HashMap<String, Enum> results = new HashMap<>();

        // Null or empty input skips every pattern and reports all five rules INCORRECT in the else
        // branch.
        if(password != null && !password.isEmpty()){

            // Four lookaheads each require one character class anywhere, and the anchored .{8,20}
            // bounds the whole length, so a match means all five rules hold at once.
            String passwordPattern = "^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)(?=.*[ !\"#$%&'()*+,-./:;<=>?@\\[\\]\\\\^_`{|}~]).{8,20}$";
            Pattern pattern = Pattern.compile(passwordPattern);
            Matcher matcher = pattern.matcher(password);

            // a password meeting every rule yields no result map
            if(matcher.find()){
                return null;
            }

            // Reached only when the combined pattern failed, so each rule is now recorded
            // separately. For example, "abc" gives length, number, uppercase and special INCORRECT
            // and only lowercase CORRECT.
            if(password.length() >= 8 && password.length() <= 20){
                results.put("character_key", PasswordRules.LengthRule.CORRECT);
            }else{
                results.put("character_key", PasswordRules.LengthRule.INCORRECT);
            }

            passwordPattern = "\\d+";
            pattern = Pattern.compile(passwordPattern);
            matcher = pattern.matcher(password);

            if(!matcher.find()){
                results.put("number_key", PasswordRules.NumberRule.INCORRECT);
            }else{
                results.put("number_key", PasswordRules.NumberRule.CORRECT);
            }

            passwordPattern = "[A-Z]+";
            pattern = Pattern.compile(passwordPattern);
            matcher = pattern.matcher(password);

            if(!matcher.find()){
                results.put("uppercase_key", PasswordRules.UppercaseRule.INCORRECT);
            }else{
                results.put("uppercase_key", PasswordRules.UppercaseRule.CORRECT);
            }

            passwordPattern = "[a-z]+";
            pattern = Pattern.compile(passwordPattern);
            matcher = pattern.matcher(password);

            if(!matcher.find()){
                results.put("lowercase_key", PasswordRules.LowercaseRule.INCORRECT);
            }else{
                results.put("lowercase_key", PasswordRules.LowercaseRule.CORRECT);
            }

            // Same character set as the combined pattern's last lookahead, so this outcome agrees
            // with that rule.
            passwordPattern = "[ !\"#$%&'()*+,-./:;<=>?@\\[\\]\\\\^_`{|}~]+";
            pattern = Pattern.compile(passwordPattern);
            matcher = pattern.matcher(password);

            if(!matcher.find()){
                results.put("special_character_key", PasswordRules.SpecialCharacterRule.INCORRECT);
            }else{
                results.put("special_character_key", PasswordRules.SpecialCharacterRule.CORRECT);
            }

        }else{
            results.put("character_key", PasswordRules.LengthRule.INCORRECT);
            results.put("number_key", PasswordRules.NumberRule.INCORRECT);
            results.put("uppercase_key", PasswordRules.UppercaseRule.INCORRECT);
            results.put("lowercase_key", PasswordRules.LowercaseRule.INCORRECT);
            results.put("special_character_key", PasswordRules.SpecialCharacterRule.INCORRECT);
        }

        return results;
    }

    /**
     * check if the key is one expected for password validation
     */
    public boolean isValidationKey(int key){
        // True only for the six consecutive values 5069 through 5074; any other int, including
        // zero and negatives, gives false.
        return key == 5069 || key == 5070 ||
                key == 5071 || key == 5072 ||
                key == 5073 || key == 5074;
    }
}
