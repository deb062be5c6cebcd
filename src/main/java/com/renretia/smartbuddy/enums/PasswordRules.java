/*
 * Supplies password-rule results, each pairing a localized requirement message with whether that
 * rule passed.
 */
package com.renretia.smartbuddy.enums;

import android.content.Context;

import com.nets.smartbuddy.R;

public enum PasswordRules {

    /**
     * Has no constants: the outer enum only groups the five rule enums below and cannot be
     * instantiated.
     */
    ;

    /**
     * Both constants share one message resource and differ only in status, so choosing CORRECT or
     * INCORRECT changes the pass flag but not the text shown.
     */
    public enum LengthRule {

        CORRECT(R.string.valid_password_length, true),
        INCORRECT(R.string.valid_password_length, false);

        /**
         * String resource id of the requirement message, not the message itself.
         */
        private int value;
        private boolean status;

        LengthRule(int value, boolean status) {
            this.value = value;
            this.status = status;
        }

        /**
         * Resolves the resource on every call and returns an empty string when context is null,
         * rather than throwing.
         */
        public String getValue(Context context) {
            return context != null ? context.getString(value) : "";
        }

        public boolean getStatus() {
            return status;
        }

    }

    /**
     * NumberRule, UppercaseRule, LowercaseRule and SpecialCharacterRule follow LengthRule exactly.
     * Each has its own message resource and the same null-context behaviour in getValue.
     */
    public enum NumberRule {

        CORRECT(R.string.valid_number, true),
        INCORRECT(R.string.valid_number, false);

        private int value;
        private boolean status;

        NumberRule(int value, boolean status) {
            this.value = value;
            this.status = status;
        }

        public String getValue(Context context) {
            return context != null ? context.getString(value) : "";
        }

        public boolean getStatus() {
            return status;
        }

    }

    public enum UppercaseRule {

        CORRECT(R.string.valid_uppercase, true),
        INCORRECT(R.string.valid_uppercase, false);

        private int value;
        private boolean status;

        UppercaseRule(int value, boolean status) {
            this.value = value;
            this.status = status;
        }

        public String getValue(Context context) {
            return context != null ? context.getString(value) : "";
        }

        public boolean getStatus() {
            return status;
        }

    }

    public enum LowercaseRule {

        CORRECT(R.string.valid_lowercase, true),
        INCORRECT(R.string.valid_lowercase, false);

        private int value;
        private boolean status;

        LowercaseRule(int value, boolean status) {
            this.value = value;
            this.status = status;
        }

        public String getValue(Context context) {
            return context != null ? context.getString(value) : "";
        }

        public boolean getStatus() {
            return status;
        }

    }

    public enum SpecialCharacterRule {

        CORRECT(R.string.valid_special_character, true),
        INCORRECT(R.string.valid_special_character, false);

        private int value;
        private boolean status;

        SpecialCharacterRule(int value, boolean status) {
            this.value = value;
            this.status = status;
        }

        public String getValue(Context context) {
            return context != null ? context.getString(value) : "";
        }

        public boolean getStatus() {
            return status;
        }

    }

}
