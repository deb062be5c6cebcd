/*
 * Maps integer error codes to a small enum. Each enum constant's name serves as the message text,
 * and its boolean flag is what isEmailEnabled reports. The public int constants name the codes.
 * The private constructor registers most of them in a SparseArray against the ErrorCode constant
 * of the same name. getInstance builds that table on first use and returns the same object
 * afterwards, so callers always go through the singleton. getErrorMessage turns a code into the
 * lowercased enum name, and isEmailEnabled returns the enum's flag. A code with no table entry
 * yields an empty string and false rather than an exception.
 */
package com.renretia.smartbuddy.model;

import android.util.SparseArray;

public class ErrorCodes {

    /**
     * Lazily created by getInstance. It stays null until the first call, and every later call
     * returns this one object.
     */
    private static ErrorCodes instance;
    /**
     * Keyed by the int codes below, so a lookup is a binary search over sorted keys rather than a
     * hash. When two constants share a value, the later put in the constructor replaces the
     * earlier entry.
     */
    private SparseArray<ErrorCode> errorMap = new SparseArray<>();

    /**
     * These are plain values and need not be unique. Only codes put into errorMap in the
     * constructor get a message or flag, so adding a code means declaring it here, adding an
     * ErrorCode constant, and registering the pair.
     */
    public static final int ERROR_CODE_CLIENT_TIMEOUT  = 9199191;
    public static final int ERROR_CODE_MAINTENANCE_MODE = 8888;
    public static final int ERROR_CODE_SYSTEM = 9999;
    public static final int ERROR_CODE_EXECUTE_FAILED = 7777;
    public static final int ERROR_CODE_FATAL  = 1005;
    public static final int ERROR_CODE_INCOMPATIBLE_RUNNING_VERSION  = 1006;
    public static final int ERROR_CODE_FILE_NOT_FOUND  = 1007;
    public static final int ERROR_CODE_FILE_CANNOT_READ  = 1008;
    public static final int ERROR_CODE_FILE_EMPTY  = 1009;
    public static final int ERROR_CODE_FILE_INVALID_CHECKSUM = 1010;
    public static final int ERROR_CODE_FILE_TYPE_NOT_SUPPORTED  = 1011;
    public static final int ERROR_CODE_FILE_UPLOAD_FAILED  = 1012;

    public static final int ERROR_CODE_AUTH_NOT_VALID = 403;
    public static final int ERROR_CODE_ROUTE = 2001;
    public static final int ERROR_CODE_UNAUTHORIZED = 401;

    public static final int ERROR_CODE_COULD_NOT_EXTEND_TOKEN = 2003;

    public static final int ERROR_CODE_REQUEST_BAD_INPUT_DATA = 3000;

    public static final int ERROR_CODE_CRYPTO = 4000;
    public static final int ERROR_CODE_CRYPTO_CANNOT_CREATE_EXPO_MODULUS = 4001;
    public static final int ERROR_CODE_CRYPTO_INVALID_PAIRKEY = 4002;
    public static final int ERROR_CODE_CRYPTO_DECODE_FAIL = 4003;

    public static final int ERROR_CODE_CACHE_NOT_CREATED  = 5000;
    public static final int ERROR_CODE_USER_NOT_CREATED  = 5001;
    public static final int ERROR_CODE_USER_LOGIN_FAIL  = 5002;
    public static final int ERROR_CODE_USER_LOGOUT_FAIL  = 5003;
    public static final int ERROR_CODE_USER_NOT_FOUND  = 5004;
    public static final int ERROR_CODE_USER_EXISTED_CODE = 5005;
    public static final int ERROR_CODE_USER_CREATED_FAIL  = 5006;
    public static final int ERROR_CODE_USER_INVALID  = 5007;
    public static final int ERROR_CODE_PAN_INVALID  = 5008;
    public static final int ERROR_CODE_OTP_INVALID  = 5009;

    public static final int ERROR_CODE_ACCOUNT_INVALID_LOGIN_ID  = 5010;
    public static final int ERROR_CODE_ACCOUNT_EXISTED_LOGIN_ID = 5011;

    public static final int ERROR_CODE_GOAL_DEFAULT_EXISTED = 5012;
    public static final int ERROR_CODE_HEALTH_PROFILE_UPDATE_FAIL = 5013;
    public static final int ERROR_CODE_GOAL_COULD_NOT_DELETE = 5014;
    public static final int ERROR_CODE_USER_PASSWORD_INCORRECT = 5015;
    public static final int ERROR_CODE_USER_NO_CHILDREN = 5016;
    public static final int ERROR_CODE_HEALTH_PROFILE_NOT_EXISTED = 5017;
    public static final int ERROR_CODE_USER_IS_NOT_PARENT_OF_CHILD = 5018;
    public static final int ERROR_CODE_USER_NOT_YOUR_PROFILE = 5019;

    // feed
    public static final int ERROR_CODE_FEED_NOT_FOUND = 5020;
    /**
     * Registered in the constructor beside 5020 rather than with the feed group. Grouping in
     * either list has no effect, since each put names its own key.
     */
    public static final int ERROR_CODE_WEARABLE_NOT_FOUND = 5021;
    public static final int ERROR_CODE_CANNOT_CREATE_FEED = 5022;
    public static final int ERROR_CODE_CANNOT_UPDATE_FEED = 5023;
    public static final int ERROR_CODE_CANNOT_DELETE_FEED = 5024;
    public static final int ERROR_CODE_CANNOT_UPDATE_FIRMWARE_STATUS = 5025;

    public static final int ERROR_CODE_CANNOT_DELETE_FIRMWARE_STATUS = 5026;
    public static final int ERROR_CODE_CANNOT_SYNC_TO_OTHER_OWNED_WEARABLE = 5027;

    /**
     * Neither 5028 nor 5029 is put in errorMap, so getErrorMessage returns an empty string and
     * isEmailEnabled returns false for them. The same holds for 5033, 5035 and 5039 through 5043
     * below.
     */
    public static final int ERROR_CODE_SOCIAL_REGISTRATION_REQUIRE_EMAIL = 5028;
    public static final int ERROR_CODE_ACCOUNT_EXISTED_EMAIL_IN_SOCIAL_PROFILES = 5029;

    public static final int ERROR_CODE_ACCOUNT_WAS_DISABLED = 5030;
    public static final int ERROR_CODE_ACCOUNT_IS_INACTIVATED = 5031;

    public static final int ERROR_CODE_USER_INVALID_LOGIN_INPUT = 5032;
    public static final int ERROR_CODE_USER_READY_TO_USE = 5033;
    public static final int ERROR_CODE_USER_COULD_NOT_ACTIVATE = 5034;
    public static final int ERROR_CODE_USER_ACCOUNT_CREATED_BEFORE = 5035;

    public static final int ERROR_CODE_SOCIAL_REGISTRATION_USAGED_EMAIL = 5036;
    public static final int ERROR_CODE_SOCIAL_REGISTRATION_USAGED_EMAIL_READY_TO_LOGIN = 5037;
    public static final int ERROR_CODE_SOCIAL_REGISTRATION_NOT_THE_SAME = 5039;
    public static final int ERROR_CODE_USER_ACCOUNT_REQUIRE_MERGE_ACTION = 5040;
    public static final int ERROR_CODE_ONLY_SUPPORT_SOCIAL_METHOD = 5041;
    public static final int ERROR_CODE_SOCIAL_PROFILE_CREATED_BEFORE = 5042;
    public static final int ERROR_CODE_SOCIAL_PROFILE_USING_IN_OTHER_ACCOUNT = 5043;

    public static final int ERROR_CODE_USER_NAME_IS_USED_BEFORE = 5044;
    public static final int ERROR_CODE_ACCOUNT_IS_NOT_ALLOW_TO_SET_PASSWORD = 5045;
    public static final int ERROR_CODE_ACCOUNT_SET_PASSWORD_FAILED = 5046;

    /**
     * Codes 5047 through 5051 have no map entry either and resolve to an empty message and false.
     */
    public static final int ERROR_CODE_ACCOUNT_WAS_CLAIMED_BEFORE = 5047;
    public static final int ERROR_CODE_ACCOUNT_WAS_CLAIMED_FAILED = 5048;
    public static final int ERROR_CODE_ACCOUNT_IS_CLAIMING = 5049;
    public static final int ERROR_CODE_ACCOUNT_COULD_NOT_CLAIM_YOURSELF = 5050;
    public static final int ERROR_CODE_ACCOUNT_COULD_NOT_CLAIM_TO_ACCOUNT_HAS_SOCIAL = 5051;

    public static final int ERROR_CODE_NOTIFICATION_TASK_NOT_ALLOW_TO_DELETE = 5052;
    public static final int ERROR_CODE_NOTIFICATION_TASK_NOT_ALLOW_TO_EDIT = 5053;
    public static final int ERROR_CODE_NOTIFICATION_TASK_NAME_EXISTING = 5054;

    /**
     * 5055 is also absent from errorMap, so it gets the empty-message, false-flag result.
     */
    public static final int ERROR_CODE_SCHOOL_NOT_FOUND = 5055;

    public static final int ERROR_CODE_ACCOUNT_COULD_NOT_CHANGE_EMAIL = 5056;

    public static final int ERROR_CODE_GOAL_NO_DEFAULT_EXISTED = 5057;

    public static final int ERROR_CODE_CHILD_ACCOUNT_COULD_NOT_UPDATE_CONFIG_PURCHASE = 5058;
    public static final int ERROR_CODE_CHILD_ACCOUNT_COULD_NOT_UPDATE_CONFIG_SAVING = 5059;

    /**
     * Registered with a false flag. The value sits far outside the other ranges, but a SparseArray
     * accepts any int key.
     */
    public static final int ERROR_CODE_BLOCK_CARD = 69430;

    /**
     * All three constants equal 5065. The constructor puts INVALID and then CANT_SAVE under that
     * key, so the second replaces the first. A lookup of 5065 yields
     * ERROR_CODE_WATCH_SETTINGS_CANT_SAVE, whose message is "error_code_watch_settings_cant_save".
     * RETRIEVED adds no entry of its own.
     */
    public static final int ERROR_CODE_WATCH_SETTINGS_INVALID = 5065;
    public static final int ERROR_CODE_WATCH_SETTINGS_CANT_SAVE = 5065;
    public static final int ERROR_CODE_RETRIEVED_WATCH_SETTING = 5065;

    public static final int ERROR_CODE_PROXY_SERVER_COULD_NOT_CONNECT = 6001;
    public static final int ERROR_CODE_PROXY_SERVER_COULD_NOT_PROCESS = 6002;

    public static final int ERROR_CODE_PAN_INVALID_NOT_IN_DB  = 6003;
    public static final int ERROR_CODE_PAN_IS_BLOCKED  = 6004;
    public static final int ERROR_CODE_OTP_COULD_NOT_PROCESS  = 6005;

    /**
     * Declared after the 6000-range codes but registered in the constructor like the rest.
     * Position in this list does not affect lookup.
     */
    public static final int ERROR_CODE_FORCE_CHANGE_PASSWORD_FAILURE  = 5062;
    public static final int ERROR_CODE_FORCE_CHANGE_PASSWORD_FAILURE_BY_INVALID_TOKEN  = 5064;

    /**
     * None of 5067 through 5074 is registered. These codes therefore return an empty string from
     * getErrorMessage and false from isEmailEnabled.
     */
    public static final int ERROR_CODE_EXPIRED_PASSWORD = 5067;
    public static final int ERROR_CODE_LOCKED_PASSWORD = 5068;
    public static final int ERROR_CODE_INVALID_PASSWORD_LENGTH = 5069;
    public static final int ERROR_CODE_INVALID_PASSWORD_UPPERCASE = 5070;
    public static final int ERROR_CODE_INVALID_PASSWORD_LOWERCASE = 5071;
    public static final int ERROR_CODE_INVALID_PASSWORD_NUMBER = 5072;
    public static final int ERROR_CODE_INVALID_PASSWORD_SPECIAL = 5073;
    public static final int ERROR_CODE_INVALID_PASSWORD_DIFFERENCE = 5074;

    /**
     * 6011 and 6016 are registered with a true flag, but getErrorMessage special-cases them to an
     * empty string. Only isEmailEnabled sees their entries.
     */
    public static final int ERROR_CODE_CARD_ACTIVATED  = 6010;
    public static final int ERROR_CODE_CC_CARD_EXISTED  = 6011;
    public static final int ERROR_CODE_EZL_CARD_EXISTED  = 6016;
    public static final int ERROR_CODE_CHILD_ALREADY_LINK_SB_CARD  = 6017;

    /**
     * 6012 through 6015 are not registered and resolve to an empty message and false.
     */
    public static final int ERROR_CODE_NO_EXISTING_CARD_TO_REMOVE = 6012;
    public static final int ERROR_CODE_CAN_NOT_REMOVE_ACTIVE_SB_CARD = 6013;
    public static final int ERROR_CODE_CAN_NOT_REMOVE_CARD = 6014;
    public static final int ERROR_CODE_COULD_NOT_LINK_CARD_TO_CHILD  = 6015;

    /**
     * Private, so getInstance is the only way to build the table. Each put pairs an int constant
     * with the enum constant of the same name. The pairing is by reference, so reordering the enum
     * leaves lookups unchanged, but renaming an enum constant changes the text getErrorMessage
     * produces.
     */
    private ErrorCodes(){
        errorMap.put(ERROR_CODE_CLIENT_TIMEOUT, ErrorCode.ERROR_CODE_CLIENT_TIMEOUT);

        errorMap.put(ERROR_CODE_MAINTENANCE_MODE, ErrorCode.ERROR_CODE_MAINTENANCE_MODE);
        errorMap.put(ERROR_CODE_SYSTEM, ErrorCode.ERROR_CODE_SYSTEM);
        errorMap.put(ERROR_CODE_EXECUTE_FAILED, ErrorCode.ERROR_CODE_EXECUTE_FAILED);

        errorMap.put(ERROR_CODE_FATAL, ErrorCode.ERROR_CODE_FATAL);
        errorMap.put(ERROR_CODE_INCOMPATIBLE_RUNNING_VERSION, ErrorCode.ERROR_CODE_INCOMPATIBLE_RUNNING_VERSION);

        errorMap.put(ERROR_CODE_FILE_NOT_FOUND, ErrorCode.ERROR_CODE_FILE_NOT_FOUND);
        errorMap.put(ERROR_CODE_FILE_CANNOT_READ, ErrorCode.ERROR_CODE_FILE_CANNOT_READ);
        errorMap.put(ERROR_CODE_FILE_EMPTY, ErrorCode.ERROR_CODE_FILE_EMPTY);
        errorMap.put(ERROR_CODE_FILE_INVALID_CHECKSUM, ErrorCode.ERROR_CODE_FILE_INVALID_CHECKSUM);
        errorMap.put(ERROR_CODE_FILE_TYPE_NOT_SUPPORTED, ErrorCode.ERROR_CODE_FILE_TYPE_NOT_SUPPORTED);
        errorMap.put(ERROR_CODE_FILE_UPLOAD_FAILED, ErrorCode.ERROR_CODE_FILE_UPLOAD_FAILED);

        errorMap.put(ERROR_CODE_AUTH_NOT_VALID, ErrorCode.ERROR_CODE_AUTH_NOT_VALID);
        errorMap.put(ERROR_CODE_ROUTE, ErrorCode.ERROR_CODE_ROUTE);
        errorMap.put(ERROR_CODE_UNAUTHORIZED, ErrorCode.ERROR_CODE_UNAUTHORIZED);
        errorMap.put(ERROR_CODE_COULD_NOT_EXTEND_TOKEN, ErrorCode.ERROR_CODE_COULD_NOT_EXTEND_TOKEN);

        errorMap.put(ERROR_CODE_REQUEST_BAD_INPUT_DATA, ErrorCode.ERROR_CODE_REQUEST_BAD_INPUT_DATA);

        errorMap.put(ERROR_CODE_CRYPTO, ErrorCode.ERROR_CODE_CRYPTO);
        errorMap.put(ERROR_CODE_CRYPTO_CANNOT_CREATE_EXPO_MODULUS, ErrorCode.ERROR_CODE_CRYPTO_CANNOT_CREATE_EXPO_MODULUS);
        errorMap.put(ERROR_CODE_CRYPTO_INVALID_PAIRKEY, ErrorCode.ERROR_CODE_CRYPTO_INVALID_PAIRKEY);
        errorMap.put(ERROR_CODE_CRYPTO_DECODE_FAIL, ErrorCode.ERROR_CODE_CRYPTO_DECODE_FAIL);

        errorMap.put(ERROR_CODE_CACHE_NOT_CREATED, ErrorCode.ERROR_CODE_CACHE_NOT_CREATED);
        errorMap.put(ERROR_CODE_USER_NOT_CREATED, ErrorCode.ERROR_CODE_USER_NOT_CREATED);
        errorMap.put(ERROR_CODE_USER_LOGIN_FAIL, ErrorCode.ERROR_CODE_USER_LOGIN_FAIL);
        errorMap.put(ERROR_CODE_USER_LOGOUT_FAIL, ErrorCode.ERROR_CODE_USER_LOGOUT_FAIL);
        errorMap.put(ERROR_CODE_USER_NOT_FOUND, ErrorCode.ERROR_CODE_USER_NOT_FOUND);
        errorMap.put(ERROR_CODE_USER_EXISTED_CODE, ErrorCode.ERROR_CODE_USER_EXISTED_CODE);
        errorMap.put(ERROR_CODE_USER_CREATED_FAIL, ErrorCode.ERROR_CODE_USER_CREATED_FAIL);
        errorMap.put(ERROR_CODE_USER_INVALID, ErrorCode.ERROR_CODE_USER_INVALID);
        errorMap.put(ERROR_CODE_PAN_INVALID, ErrorCode.ERROR_CODE_PAN_INVALID);
        errorMap.put(ERROR_CODE_OTP_INVALID, ErrorCode.ERROR_CODE_OTP_INVALID);

        errorMap.put(ERROR_CODE_ACCOUNT_INVALID_LOGIN_ID, ErrorCode.ERROR_CODE_ACCOUNT_INVALID_LOGIN_ID);
        errorMap.put(ERROR_CODE_ACCOUNT_EXISTED_LOGIN_ID, ErrorCode.ERROR_CODE_ACCOUNT_EXISTED_LOGIN_ID);

        errorMap.put(ERROR_CODE_GOAL_DEFAULT_EXISTED, ErrorCode.ERROR_CODE_GOAL_DEFAULT_EXISTED);
        errorMap.put(ERROR_CODE_HEALTH_PROFILE_UPDATE_FAIL, ErrorCode.ERROR_CODE_HEALTH_PROFILE_UPDATE_FAIL);
        errorMap.put(ERROR_CODE_GOAL_COULD_NOT_DELETE, ErrorCode.ERROR_CODE_GOAL_COULD_NOT_DELETE);
        errorMap.put(ERROR_CODE_USER_PASSWORD_INCORRECT, ErrorCode.ERROR_CODE_USER_PASSWORD_INCORRECT);
        errorMap.put(ERROR_CODE_USER_NO_CHILDREN, ErrorCode.ERROR_CODE_USER_NO_CHILDREN);
        errorMap.put(ERROR_CODE_HEALTH_PROFILE_NOT_EXISTED, ErrorCode.ERROR_CODE_HEALTH_PROFILE_NOT_EXISTED);

        errorMap.put(ERROR_CODE_USER_IS_NOT_PARENT_OF_CHILD, ErrorCode.ERROR_CODE_USER_IS_NOT_PARENT_OF_CHILD);
        errorMap.put(ERROR_CODE_USER_NOT_YOUR_PROFILE, ErrorCode.ERROR_CODE_USER_NOT_YOUR_PROFILE);
        errorMap.put(ERROR_CODE_FEED_NOT_FOUND, ErrorCode.ERROR_CODE_FEED_NOT_FOUND);
        // The feed-group comment below starts after this line; 5020 and 5021 are registered here
        // with the user codes.
        errorMap.put(ERROR_CODE_WEARABLE_NOT_FOUND, ErrorCode.ERROR_CODE_WEARABLE_NOT_FOUND);

        // feed
        errorMap.put(ERROR_CODE_CANNOT_CREATE_FEED, ErrorCode.ERROR_CODE_CANNOT_CREATE_FEED);
        errorMap.put(ERROR_CODE_CANNOT_UPDATE_FEED, ErrorCode.ERROR_CODE_CANNOT_UPDATE_FEED);
        errorMap.put(ERROR_CODE_CANNOT_DELETE_FEED, ErrorCode.ERROR_CODE_CANNOT_DELETE_FEED);
        errorMap.put(ERROR_CODE_CANNOT_UPDATE_FIRMWARE_STATUS, ErrorCode.ERROR_CODE_CANNOT_UPDATE_FIRMWARE_STATUS);
        errorMap.put(ERROR_CODE_CANNOT_DELETE_FIRMWARE_STATUS, ErrorCode.ERROR_CODE_CANNOT_DELETE_FIRMWARE_STATUS);
        errorMap.put(ERROR_CODE_CANNOT_SYNC_TO_OTHER_OWNED_WEARABLE, ErrorCode.ERROR_CODE_CANNOT_SYNC_TO_OTHER_OWNED_WEARABLE);

        // Account
        errorMap.put(ERROR_CODE_ACCOUNT_WAS_DISABLED, ErrorCode.ERROR_CODE_ACCOUNT_WAS_DISABLED);
        errorMap.put(ERROR_CODE_ACCOUNT_IS_INACTIVATED, ErrorCode.ERROR_CODE_ACCOUNT_IS_INACTIVATED);

        // User Login
        errorMap.put(ERROR_CODE_USER_INVALID_LOGIN_INPUT, ErrorCode.ERROR_CODE_USER_INVALID_LOGIN_INPUT);
        errorMap.put(ERROR_CODE_USER_COULD_NOT_ACTIVATE, ErrorCode.ERROR_CODE_USER_COULD_NOT_ACTIVATE);

        // Social login
        errorMap.put(ERROR_CODE_SOCIAL_REGISTRATION_USAGED_EMAIL, ErrorCode.ERROR_CODE_SOCIAL_REGISTRATION_USAGED_EMAIL);
        errorMap.put(ERROR_CODE_SOCIAL_REGISTRATION_USAGED_EMAIL_READY_TO_LOGIN, ErrorCode.ERROR_CODE_SOCIAL_REGISTRATION_USAGED_EMAIL_READY_TO_LOGIN);

        errorMap.put(ERROR_CODE_USER_NAME_IS_USED_BEFORE, ErrorCode.ERROR_CODE_USER_NAME_IS_USED_BEFORE);
        errorMap.put(ERROR_CODE_ACCOUNT_IS_NOT_ALLOW_TO_SET_PASSWORD, ErrorCode.ERROR_CODE_ACCOUNT_IS_NOT_ALLOW_TO_SET_PASSWORD);
        errorMap.put(ERROR_CODE_ACCOUNT_SET_PASSWORD_FAILED, ErrorCode.ERROR_CODE_ACCOUNT_SET_PASSWORD_FAILED);

        errorMap.put(ERROR_CODE_NOTIFICATION_TASK_NOT_ALLOW_TO_DELETE, ErrorCode.ERROR_CODE_NOTIFICATION_TASK_NOT_ALLOW_TO_DELETE);
        errorMap.put(ERROR_CODE_NOTIFICATION_TASK_NOT_ALLOW_TO_EDIT, ErrorCode.ERROR_CODE_NOTIFICATION_TASK_NOT_ALLOW_TO_EDIT);

        errorMap.put(ERROR_CODE_NOTIFICATION_TASK_NAME_EXISTING, ErrorCode.ERROR_CODE_NOTIFICATION_TASK_NAME_EXISTING);

        errorMap.put(ERROR_CODE_ACCOUNT_COULD_NOT_CHANGE_EMAIL, ErrorCode.ERROR_CODE_ACCOUNT_COULD_NOT_CHANGE_EMAIL);

        errorMap.put(ERROR_CODE_GOAL_NO_DEFAULT_EXISTED, ErrorCode.ERROR_CODE_GOAL_NO_DEFAULT_EXISTED);

        errorMap.put(ERROR_CODE_CHILD_ACCOUNT_COULD_NOT_UPDATE_CONFIG_PURCHASE, ErrorCode.ERROR_CODE_CHILD_ACCOUNT_COULD_NOT_UPDATE_CONFIG_PURCHASE);
        errorMap.put(ERROR_CODE_CHILD_ACCOUNT_COULD_NOT_UPDATE_CONFIG_SAVING, ErrorCode.ERROR_CODE_CHILD_ACCOUNT_COULD_NOT_UPDATE_CONFIG_SAVING);

        errorMap.put(ERROR_CODE_BLOCK_CARD, ErrorCode.ERROR_CODE_BLOCK_CARD);

        // Both this key and the next equal 5065, so this entry is overwritten one line later.
        errorMap.put(ERROR_CODE_WATCH_SETTINGS_INVALID, ErrorCode.ERROR_CODE_WATCH_SETTINGS_INVALID);
        errorMap.put(ERROR_CODE_WATCH_SETTINGS_CANT_SAVE, ErrorCode.ERROR_CODE_WATCH_SETTINGS_CANT_SAVE);

        errorMap.put(ERROR_CODE_PROXY_SERVER_COULD_NOT_CONNECT, ErrorCode.ERROR_CODE_PROXY_SERVER_COULD_NOT_CONNECT);
        errorMap.put(ERROR_CODE_PROXY_SERVER_COULD_NOT_PROCESS, ErrorCode.ERROR_CODE_PROXY_SERVER_COULD_NOT_PROCESS);
        errorMap.put(ERROR_CODE_PAN_INVALID_NOT_IN_DB, ErrorCode.ERROR_CODE_PAN_INVALID_NOT_IN_DB);
        errorMap.put(ERROR_CODE_PAN_IS_BLOCKED, ErrorCode.ERROR_CODE_PAN_IS_BLOCKED);
        errorMap.put(ERROR_CODE_OTP_COULD_NOT_PROCESS, ErrorCode.ERROR_CODE_OTP_COULD_NOT_PROCESS);

        errorMap.put(ERROR_CODE_FORCE_CHANGE_PASSWORD_FAILURE, ErrorCode.ERROR_CODE_FORCE_CHANGE_PASSWORD_FAILURE);
        errorMap.put(ERROR_CODE_FORCE_CHANGE_PASSWORD_FAILURE_BY_INVALID_TOKEN, ErrorCode.ERROR_CODE_FORCE_CHANGE_PASSWORD_FAILURE_BY_INVALID_TOKEN);

        // The three card codes here carry false, true and true flags respectively.
        errorMap.put(ERROR_CODE_CARD_ACTIVATED, ErrorCode.ERROR_CODE_CARD_ACTIVATED);
        errorMap.put(ERROR_CODE_CC_CARD_EXISTED, ErrorCode.ERROR_CODE_CC_CARD_EXISTED);
        errorMap.put(ERROR_CODE_EZL_CARD_EXISTED, ErrorCode.ERROR_CODE_EZL_CARD_EXISTED);

        errorMap.put(ERROR_CODE_CHILD_ALREADY_LINK_SB_CARD, ErrorCode.ERROR_CODE_CHILD_ALREADY_LINK_SB_CARD);

    }

    /**
     * Runs the constructor on the first call only. Later calls return the stored instance, so the
     * map is filled once and never modified afterwards.
     */
    public static ErrorCodes getInstance(){
        if (instance == null){
            instance = new ErrorCodes();
        }
        return instance;
    }

    /**
     * Returns the enum constant's name, lowercased, as the message. For example, 5002 finds
     * ERROR_CODE_USER_LOGIN_FAIL and yields "error_code_user_login_fail", while 1234, which has no
     * entry, yields an empty string. The result is never null.
     */
    public String getErrorMessage(int errorCode){
        // The card-existed codes 6011 and 6016 skip the lookup and get the empty string, even
        // though both are in the map.
        if (errorCode != ERROR_CODE_CC_CARD_EXISTED
                && errorCode != ERROR_CODE_EZL_CARD_EXISTED) {
            // An enum without a toString override returns its declared name. The null check covers
            // any int never put in the map, including values not declared in this class.
            return errorMap.get(errorCode) == null ? "" : errorMap.get(errorCode).toString().toLowerCase();
        }
        return "";
    }

    /**
     * Reports the flag stored on the code's ErrorCode constant. For example, 9999 maps to
     * ERROR_CODE_SYSTEM(true) and gives true, and 8888 maps to ERROR_CODE_MAINTENANCE_MODE(false)
     * and gives false. An unregistered code such as 5067 gives false. Unlike getErrorMessage, 6011
     * and 6016 are not excluded here and return true.
     */
    public boolean isEmailEnabled(int errorCode) {
        // The ternary's type is boolean, so the Boolean from getValue is unboxed. Every constant
        // below is built with a literal true or false, so the unboxed value is never null.
        return errorMap.get(errorCode) == null ? false : errorMap.get(errorCode).getValue();
    }

    /**
     * Package-private lookup target for errorMap. Each constant's name becomes the message after
     * lowercasing, and its argument is the flag isEmailEnabled returns. A constant never put in
     * the map cannot be reached through either method.
     */
    enum ErrorCode {
        ERROR_CODE_CLIENT_TIMEOUT(true),
        ERROR_CODE_MAINTENANCE_MODE(false),
        ERROR_CODE_SYSTEM(true),
        ERROR_CODE_EXECUTE_FAILED(true),
        ERROR_CODE_FATAL(true),
        ERROR_CODE_INCOMPATIBLE_RUNNING_VERSION(false),
        ERROR_CODE_FILE_NOT_FOUND(true),
        ERROR_CODE_FILE_CANNOT_READ(true),
        ERROR_CODE_FILE_EMPTY(true),
        ERROR_CODE_FILE_INVALID_CHECKSUM(false),
        ERROR_CODE_FILE_TYPE_NOT_SUPPORTED(false),
        ERROR_CODE_FILE_UPLOAD_FAILED(false),
        ERROR_CODE_AUTH_NOT_VALID(false),
        ERROR_CODE_ROUTE(false),
        ERROR_CODE_UNAUTHORIZED(true),
        ERROR_CODE_COULD_NOT_EXTEND_TOKEN(false),
        ERROR_CODE_REQUEST_BAD_INPUT_DATA(true),
        ERROR_CODE_CRYPTO(true),
        ERROR_CODE_CRYPTO_CANNOT_CREATE_EXPO_MODULUS(true),
        ERROR_CODE_CRYPTO_INVALID_PAIRKEY(true),
        ERROR_CODE_CRYPTO_DECODE_FAIL(true),
        ERROR_CODE_CACHE_NOT_CREATED(true),
        ERROR_CODE_USER_NOT_CREATED(true),
        ERROR_CODE_USER_LOGIN_FAIL(true),
        ERROR_CODE_USER_LOGOUT_FAIL(false),
        ERROR_CODE_USER_NOT_FOUND(false),
        ERROR_CODE_USER_EXISTED_CODE(false),
        ERROR_CODE_USER_CREATED_FAIL(true),
        ERROR_CODE_USER_INVALID(false),
        ERROR_CODE_PAN_INVALID(false),
        ERROR_CODE_OTP_INVALID(false),
        ERROR_CODE_ACCOUNT_INVALID_LOGIN_ID(false),
        ERROR_CODE_ACCOUNT_EXISTED_LOGIN_ID(false),
        ERROR_CODE_GOAL_DEFAULT_EXISTED(false),
        ERROR_CODE_HEALTH_PROFILE_UPDATE_FAIL(true),
        ERROR_CODE_GOAL_COULD_NOT_DELETE(true),
        ERROR_CODE_USER_PASSWORD_INCORRECT(false),
        ERROR_CODE_USER_NO_CHILDREN(false),
        ERROR_CODE_HEALTH_PROFILE_NOT_EXISTED(false),
        ERROR_CODE_USER_IS_NOT_PARENT_OF_CHILD(true),
        ERROR_CODE_USER_NOT_YOUR_PROFILE(true),
        ERROR_CODE_FEED_NOT_FOUND(false),
        ERROR_CODE_WEARABLE_NOT_FOUND(true),
        ERROR_CODE_CANNOT_CREATE_FEED(false),
        ERROR_CODE_CANNOT_UPDATE_FEED(false),
        ERROR_CODE_CANNOT_DELETE_FEED(false),
        ERROR_CODE_CANNOT_UPDATE_FIRMWARE_STATUS(false),
        ERROR_CODE_CANNOT_DELETE_FIRMWARE_STATUS(false),
        ERROR_CODE_CANNOT_SYNC_TO_OTHER_OWNED_WEARABLE(false),
        ERROR_CODE_ACCOUNT_WAS_DISABLED(false),
        ERROR_CODE_ACCOUNT_IS_INACTIVATED(true),
        ERROR_CODE_USER_INVALID_LOGIN_INPUT(false),
        ERROR_CODE_USER_COULD_NOT_ACTIVATE(true),
        ERROR_CODE_SOCIAL_REGISTRATION_USAGED_EMAIL(false),
        ERROR_CODE_SOCIAL_REGISTRATION_USAGED_EMAIL_READY_TO_LOGIN(false),
        ERROR_CODE_USER_NAME_IS_USED_BEFORE(false),
        ERROR_CODE_ACCOUNT_IS_NOT_ALLOW_TO_SET_PASSWORD(true),
        ERROR_CODE_ACCOUNT_SET_PASSWORD_FAILED(true),
        ERROR_CODE_NOTIFICATION_TASK_NOT_ALLOW_TO_DELETE(false),
        ERROR_CODE_NOTIFICATION_TASK_NOT_ALLOW_TO_EDIT(false),
        ERROR_CODE_NOTIFICATION_TASK_NAME_EXISTING(false),
        ERROR_CODE_ACCOUNT_COULD_NOT_CHANGE_EMAIL(true),
        ERROR_CODE_GOAL_NO_DEFAULT_EXISTED(true),
        ERROR_CODE_CHILD_ACCOUNT_COULD_NOT_UPDATE_CONFIG_PURCHASE(true),
        ERROR_CODE_CHILD_ACCOUNT_COULD_NOT_UPDATE_CONFIG_SAVING(true),
        ERROR_CODE_BLOCK_CARD(false),
        /**
         * Only CANT_SAVE is reachable through 5065 because its put comes last. This INVALID
         * constant is never returned by a lookup, though both flags are true.
         */
        ERROR_CODE_WATCH_SETTINGS_INVALID(true),
        ERROR_CODE_WATCH_SETTINGS_CANT_SAVE(true),
        ERROR_CODE_PROXY_SERVER_COULD_NOT_CONNECT(true),
        ERROR_CODE_PROXY_SERVER_COULD_NOT_PROCESS(true),
        ERROR_CODE_PAN_INVALID_NOT_IN_DB(false),
        ERROR_CODE_PAN_IS_BLOCKED(false),
        ERROR_CODE_OTP_COULD_NOT_PROCESS(true),
        ERROR_CODE_FORCE_CHANGE_PASSWORD_FAILURE(true),
        ERROR_CODE_FORCE_CHANGE_PASSWORD_FAILURE_BY_INVALID_TOKEN(true),
        ERROR_CODE_CARD_ACTIVATED(false),
        /**
         * True here, yet getErrorMessage returns an empty string for 6011 and 6016 regardless of
         * this entry.
         */
        ERROR_CODE_CC_CARD_EXISTED(true),
        ERROR_CODE_EZL_CARD_EXISTED(true),
        ERROR_CODE_CHILD_ALREADY_LINK_SB_CARD(false),
        ;


        /**
         * Set once from the constructor argument and never reassigned.
         */
        private Boolean isOpenEmail;
        ErrorCode(Boolean isOpenEmail) {
            this.isOpenEmail = isOpenEmail;
        }

        /**
         * Read by isEmailEnabled, which receives it as a boxed Boolean.
         */
        public Boolean getValue() {
            return isOpenEmail;
        }
    }

}
