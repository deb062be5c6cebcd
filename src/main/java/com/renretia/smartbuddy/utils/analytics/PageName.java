/*
 * Holds analytics descriptors: each constant carries three strings, an account category, a page or
 * element name, and a destination label. Page constants fill the name and the destination, the
 * myapp constants fill only the name, and the sb_btn constants fill only the destination.
 * getCategory1 uses a fixed category when the constant has one, and otherwise works it out from
 * the account flag and parent id passed in. getDestination and getNamePageElement swap the literal
 * "<dynamic>" placeholder for a caller's string. The nested enums each map their constants to a
 * fixed display string through getValue.
 */
package com.renretia.smartbuddy.utils.analytics;

public enum PageName {

    // Before Login : Prefix = :pre
    pre_landing(null, ":pre:landing", "Landing"),
    /**
     * Constants in this group have a null category1, so getCategory1 decides their category at
     * call time from its two arguments rather than from the constant.
     */
    pre_landing_load_profile_error(null, ":pre:landing:load_profile_error", "Landing Error 1"),
    pre_login(null, ":pre:login", "Login"),
    pre_login_load_profile_error(null, ":pre:login:load_profile_error", "Login Error 2"),
    pre_sign_up(null, ":pre:sign_up", "Sign Up"),
    pre_verify_email(null, ":pre:verify_email", "Sign Up Verify"),
    pre_forgot_password(null, ":pre:forgot_password", "Forgot PWD"),
    /**
     * The whole destination is the placeholder, so getDestination("Abc") returns just "Abc" and
     * getDestination(null) returns the literal "<dynamic>".
     */
    pre_forgot_password_verify_email(null, ":pre:forgot_password:verify_email", "<dynamic>"),
    pre_change_password(null, ":pre:change_password", "Reset PWD"),

    // Common
    dashboard(null, ":dashboard", "Dashboard"),
    /**
     * A non-null, non-empty category1 such as ":full" makes getCategory1 return it unchanged,
     * whatever isFullAccount and parentId are.
     */
    dashboard_community_prompt(":full", ":dashboard:community_prompt", "Added Child Community Dialog"),

    // Spending
    spending_overview(":full", ":spending:overview", "Spending <dynamic>"),
    /**
     * Only the placeholder part is replaced, so getDestination("Week") yields "Transaction History
     * Week" and getDestination(null) keeps "Transaction History <dynamic>".
     */
    spending_transaction_history(":full", ":spending:transaction_history", "Transaction History <dynamic>"),

    // Savings
    savings_overview(":full", ":savings:overview", "Savings <dynamic>"),

    // Goals
    goals_overview(":full", ":goals:overview", "Goals"),
    goals_add_goal(":full", ":goals:add_goal", "Add Goal"),
    goals_add_picture(":full", ":goals:add_picture", "Add Goal Select Icon"),
    goals_edit_goal(":full", ":goals:edit_goal", "Goal Update"),
    goals_details(":full", ":goals:details", "Goal Achievement"),
    goals_no_goal(":full", ":goals:no_goal", "No Goal"),

    // Stamps
    stamps_overview(":full", ":stamps:overview", "Stamps"),
    stamps_no_stamps(":full", ":stamps:no_stamps", "No Stamp"),
    /**
     * The placeholder sits inside the element name, so getNamePageElement("abc") gives
     * ":stamps:abc:stamp_book", while the no-argument getNamePageElement returns the text with
     * "<dynamic>" still in it.
     */
    stamps_stamp_book(":full", ":stamps:<dynamic>:stamp_book", "Stamp Book <dynamic>"),

    // Watch
    watch_overview(":full", ":watch:overview", "Watch"),

    // Sync
    watch_sync(":full", ":watch:sync", "Sync Watch"),
    watch_sync_bluetooth_error(":full", ":watch:sync:bluetooth_error", "Sync Watch Bluetooth Error 1"),
    watch_sync_not_found(":full", ":watch:sync:not_found", "Sync Watch Error 1"),
    watch_sync_couldnot_connect(":full", ":watch:sync:couldnot_connect", "Sync Watch Error 2"),
    watch_sync_unable_to_sync(":full", ":watch:sync:unable_to_sync", "Sync Watch Error 3"),

    // Watch setup
    watch_setup_incomplete_profile(":full", ":watch:setup:incomplete_profile", "Watch Setup Child Profile Not Complete"),
    watch_setup_complete_profile(":full", ":watch:setup:complete_profile", "Watch Setup Child Profile Complete"),
    watch_setup_remind_save(":full", ":watch:setup:remind_save", "Watch Setup Remind Click Save"),
    watch_setup_bluetooth_error(":full", ":watch:setup:bluetooth_error", "Setup Watch Bluetooth Error 1"),
    watch_setup_scan(":full", ":watch:setup:scan", "Setup Watch Scan"),
    watch_setup_new_watch(":full", ":watch:setup:new_watch", "Setup New Watch"),
    watch_setup_couldnot_connect(":full", ":watch:setup:couldnot_connect", "Setup Watch Error 1"),
    watch_setup_unable_to_sync(":full", ":watch:setup:unable_to_sync", "Setup Watch Error 2"),

    // Steps
    watch_steps(":full", ":watch:steps", "Watch Steps <dynamic>"),

    // Heart Rate
    watch_heart_rate(":full", ":watch:heart_rate", "Watch Heart Rate <dynamic>"),

    // Alarms
    watch_alarms(":full", ":watch:alarms", "Watch Alarms"),
    watch_alarms_add_or_edit(":full", ":watch:alarms:add_or_edit", "Watch Alarm Add Or Edit"),

    // Stay active
    watch_stay_active(":full", ":watch:stay_active", "Watch Stay Active"),

    // Allowance
    allowance_overview(":full", ":allowance:overview", "<dynamic>"),
    /**
     * The overview and edit destinations are nothing but the placeholder, so their label comes
     * entirely from the string passed to getDestination.
     */
    allowance_edit(":full", ":allowance:edit", "<dynamic>"),
    allowance_edit_error(":full", ":allowance:edit:error", "Set Allowance Validation 1"),
    allowance_checklist_done(":full", ":allowance:checklist_done", "Added Child Checklist 1"),
    allowance_checklist_almost_there(":full", ":allowance:checklist_almost_there", "Added Child Checklist 2"),

    // Newsfeed
    newsfeed_home(null, ":newsfeed:home", "Newsfeed"),
    newsfeed_article(null, ":newsfeed:article", "Feed Content"),

    // Notifications
    notifications_overview(null, ":notifications:overview", "Notifications"),
    notifications_message(null, ":notifications:message", "Notification Content"),

    // Child Profile
    child_profile_edit(":full", ":child_profile:edit", "Child Profile"),
    /**
     * The access-on destination is fully dynamic, unlike the access-off and access-saved entries
     * below, which have fixed labels.
     */
    child_profile_edit_access_on(":full", ":child_profile:edit:access_on", "<dynamic>"),
    child_profile_edit_access_off(":full", ":child_profile:edit:access_off", "Child Access Off"),
    child_profile_edit_access_saved(":full", ":child_profile:edit:access_saved", "Child Access Saved"),
    child_profile_updated(":full", ":child_profile:updated", "Child Profile Updated"),
    child_profile_watch_setup(":full", ":child_profile:watch:setup", "Child Profile Setup Watch"),
    child_profile_watch_setup_later(":full", ":child_profile:watch:setup_later", "Child Profile Setup Watch Later"),
    child_profile_auto_transfer_on(":full", ":child_profile:auto_transfer:on", "Child Profile Auto-transfer On"),
    child_profile_auto_transfer_off(":full", ":child_profile:auto_transfer:off", "Child Profile Auto-transfer Off"),
    child_profile_account_disable(":full", ":child_profile:account:disable", "Child Profile Disabled Account"),
    child_profile_account_enable(":full", ":child_profile:account:enable", "Child Profile Enabled Account"),

    // E-commerce
    e_commerce_home(null, ":shop", "E-commerce"),

    // Settings
    settings_home(null, ":settings:home", "Settings"),

    // Add child
    add_child(null, ":<dynamic>:add_child", "Add Child"),
    /**
     * These names begin with the placeholder, so the leading segment must come from
     * getNamePageElement(String); for example, passing MainSection.DASHBOARD.getValue() gives
     * ":dashboard:add_child:otp".
     */
    add_child_otp(null, ":<dynamic>:add_child:otp", "Add Child OTP"),
    add_child_otp_expired(null, ":<dynamic>:add_child:otp_expired", "Add Child OTP Expired"),
    add_child_activation_success1(null, ":<dynamic>:add_child:activation_success1", "Add Child OTP Success 1"),
    add_child_activation_success2(null, ":<dynamic>:add_child:activation_success2", "Add Child OTP Success 2"),

    // Activity
    settings_activity(":full", ":settings:activity", "Activity"),

    // User profile
    settings_user_profile(null, ":settings:user_profile", "User Profile"),
    settings_user_profile_username(null, ":settings:user_profile:username", "Change Username"),
    settings_user_profile_username_success(null, ":settings:user_profile:username:success", "Change Username Success"),
    settings_user_profile_password(null, ":settings:user_profile:password", "Change PWD"),
    settings_user_profile_password_success(null, ":settings:user_profile:password:success", "Change PWD Success"),
    settings_user_profile_email(null, ":settings:user_profile:email", "Change Email"),
    settings_user_profile_email_password(null, ":settings:user_profile:email:password", "Change Email Enter PWD"),
    settings_user_profile_email_verify(null, ":settings:user_profile:email:verify", "Change Email Verify"),
    settings_user_profile_email_success(null, ":settings:user_profile:email:success", "Change Email Verify Success"),

    // Update watch software
    settings_update_watch(":full", ":settings:update_watch", "Check Watch Software"),
    settings_update_watch_error_bluetooth(":full", ":settings:update_watch:error:bluetooth", "Check Watch Software Bluetooth Error 1"),
    settings_update_watch_error_not_near(":full", ":settings:update_watch:error:not_near", "Check Watch Software Error 1"),
    settings_update_watch_error_connection(":full", ":settings:update_watch:error:connection", "Check Watch Software Error 2"),
    settings_update_watch_error_not_found(":full", ":settings:update_watch:error:not_found", "Check Watch Software Error 3"),
    settings_update_watch_error_up_to_date(":full", ":settings:update_watch:error:up_to_date", "Check Watch Software Up-to-date"),
    settings_update_watch_download(":full", ":settings:update_watch:download", "Update Watch Software Download File"),
    settings_update_watch_error_download(":full", ":settings:update_watch:error:download", "Update Watch Software Download Error 1"),
    settings_update_watch_error_update(":full", ":settings:update_watch:error:update", "Update Watch Software Failure"),
    settings_update_watch_success(":full", ":settings:update_watch:success", "Update Watch Software Success"),

    settings_locator_bus(":full", ":settings:locator_bus", "Locator Bus"),
    settings_locator_bus_boarding_history(":full", ":settings:locator_bus:boarding_history", "Locator Bus Settings"),
    settings_locator_bus_error_setup_watch(":full", ":settings:locator_bus:error:setup_watch", "Locator Bus Error 1"),
    settings_locator_bus_error_bus_not_found(":full", ":settings:locator_bus:error:bus_not_found", "Locator Bus Error 2"),

    // Locator in School
    settings_locator_school(":full", ":settings:locator_school", "Locator In-school"),
    settings_locator_school_map_location(":full", ":settings:locator_school:map_location", "Locator In-school Map"),
    settings_locator_school_error_setup_watch(":full", ":settings:locator_school:error:setup_watch", "Locator In-school Error 1"),

    // Touch ID
    settings_touch_id_not_supported(null, ":settings:touch_id:not_supported", "Fingerprint Login Not Support"),
    settings_touch_id_password(null, ":settings:touch_id:password", "Fingerprint Login Enter PWD"),
    settings_touch_id_enabled(null, ":settings:touch_id:enabled", "Fingerprint Login Enabled"),

    // Analytics events
    my_app_login(null, "myapp.Login", null),
    /**
     * The myapp constants keep a dotted event name in namePageElement and have null category1 and
     * destination, so only getCategory1 and the name getters carry data for them.
     */
    my_app_login_failure(null, "myapp.Login.failure", null),
    my_app_logout(null, "myapp.Logout", null),

    /**
     * Button constants leave category1 and namePageElement null; their data is the destination
     * string, which here matches the constant name.
     */
    sb_btnTermsAndConditions(null, null,"sb_btnTermsAndConditions"),
    sb_btnResend(null, null,"sb_btnResend"),
    sb_btnVerify(null, null,"sb_btnVerify"),
    sb_btnPasswordChange_OK(null, null,"sb_btnPasswordChange_OK"),

    sb_btnProfile(null, null,"sb_btnProfile"),
    sb_btnGetChildSchoolOnboard(null, null,"sb_btnGetChildSchoolOnboard"),

    //Activate Watch Lite UI
    sb_btnActivateWatchLiteUser(null, null,"sb_btnActivateWatchLiteUser"),

    //Visit SB website
    sb_btnVisitSbWebsite(null, null,"sb_btnVisitSbWebsite"),

    //View list of schools
    sb_btnViewListOfSchools(null, null,"sb_btnViewListOfSchools"),

    //Join Now
    sb_btnJoinNow(null, null,"sb_btnJoinNow"),
    sb_btnLater(null, null,"sb_btnLater"),

    sb_btnChangeImage(null, null,"sb_btnChangeImage"),
    sb_btnEditChildProfile_Save_Yes(null, null,"sb_btnEditChildProfile_Save_Yes"),
    sb_btnEditChildProfile_Save_No(null, null,"sb_btnEditChildProfile_Save_No"),

    sb_btnSwitchProfile(null, null,"sb_btnSwitchProfile"),
    //Action Bar
    sb_btnHome(null, null,"sb_btnHome"),
    sb_btnNewsFeed(null, null,"sb_btnNewsFeed"),
    sb_btnFBParentsCommunity(null, null,"sb_btnFBParentsCommunity"),
    sb_btnNotifications(null, null,"sb_btnNotifications"),
    sb_btnSettings(null, null,"sb_btnSettings"),


    //Tabs/Pills: Today, Week,.. /Goals, Alarms,...
    sb_btnToday(null, null,"sb_btnToday"),
    sb_btnWeek(null, null,"sb_btnWeek"),
    sb_btnMonth(null, null,"sb_btnMonth"),
    sb_btnRange(null, null,"sb_btnRange"),
    sb_btnSearch(null, null,"sb_btnSearch"),
    sb_btnEcommerce(null, null,"sb_btnEcommerce"),
    sb_btnInfo(null, null,"sb_btnInfo"),
    sb_btnComplete(null, null,"sb_btnComplete"),
    sb_btnEditGoal(null, null,"sb_btnEditGoal"),
    sb_btnAddGoal(null, null,"sb_btnAddGoal"),
    sb_btnSubmit(null, null,"sb_btnSubmit"),
    sb_btnUpdate(null, null,"sb_btnUpdate"),
    sb_btnDelete(null, null,"sb_btnDelete"),
    sb_btnEditGoal_Delete_Yes(null, null,"sb_btnEditGoal_Delete_Yes"),
    sb_btnEditGoal_Delete_No(null, null,"sb_btnEditGoal_Delete_No"),
    sb_btnSetCustomImage(null, null,"sb_btnSetCustomImage"),

    sb_btnFindOutMore(null, null,"sb_btnFindOutMore"),
    sb_btnSetup(null, null,"sb_btnSetup"),
    sb_btnSyncWatch(null, null,"sb_btnSyncWatch"),
    sb_btnPurchaseWatch_Later(null, null,"sb_btnPurchaseWatch_Later"),
    sb_btnPurchaseWatch_VisitNow(null, null,"sb_btnPurchaseWatch_VisitNow"),

    sb_btnDaily(null, null,"sb_btnDaily"),
    sb_btnWeekly(null, null,"sb_btnWeekly"),
    sb_btnMonthly(null, null,"sb_btnMonthly"),
    sb_btnLinkNow(null, null,"sb_btnLinkNow"),
    sb_btnEditAlarm(null, null,"sb_btnEditAlarm"),
    sb_btnNewAlarm(null, null,"sb_btnNewAlarm"),
    sb_btnSetAlarms_LinkNow(null, null,"sb_btnSetAlarms_LinkNow"),
    sb_btnSetAlarms_Cancel(null, null,"sb_btnSetAlarms_Cancel"),
    sb_btnSave(null, null,"sb_btnSave"),

    sb_btnUpdateChildProfile_Yes(null, null,"sb_btnUpdateChildProfile_Yes"),
    sb_btnUpdateChildProfile_No(null, null,"sb_btnUpdateChildProfile_No"),

    sb_btnUpdateWatchSoftware_Yes(null, null,"sb_btnUpdateWatchSoftware_Yes"),
    sb_btnUpdateWatchSoftware_No(null, null,"sb_btnUpdateWatchSoftware_No"),

    sb_btnRefresh(null, null,"sb_btnRefresh"),

    sb_btnEditAllowance_Cancel(null, null,"sb_btnEditAllowance_Cancel"),
    sb_btnEditAllowance_Ok(null, null,"sb_btnEditAllowance_Ok"),

    sb_btnDeleteAllMessages(null, null,"sb_btnDeleteAllMessages"),
    sb_btnDeleteAllMessages_Ok(null, null,"sb_btnDeleteAllMessages_Ok"),
    sb_btnDeleteMessage(null, null,"sb_btnDeleteMessage"),

    /**
     * Here the destination text is not the constant name, so callers that log the destination
     * record "sb_btnVisiteShoppeNow_Cancel" rather than the enum name.
     */
    sb_btnVisitEcommerceSite_Cancel(null, null,"sb_btnVisiteShoppeNow_Cancel"),
    sb_btnVisitEcommerceSite_Ok(null, null,"sb_btnVisiteShoppeNow_Ok"),

    sb_btnWebsite(null, null,"sb_btnWebsite"),
    sb_btnLinkePOSBkidsAccount(null, null,"sb_btnLinkePOSBkidsAccount"),

    sb_btnFAQ(null, null,"sb_btnFAQ"),
    sb_btnFeedback(null, null,"sb_btnFeedback"),
    sb_btnMobileAppGuide(null, null,"sb_btnMobileAppGuide"),

    sb_btnLogout(null, null,"sb_btnLogout"),
    sb_btnLogout_Ok(null, null,"sb_btnLogout_Ok"),
    sb_btnLogout_Cancel(null, null,"sb_btnLogout_Cancel"),

    sb_btnTouchID_Enable(null, null,"sb_btnTouchID_Enable"),
    sb_btnTouchID_Disable(null, null,"sb_btnTouchID_Disable"),

    sb_btnAddChild_Cancel_Yes(null, null,"sb_btnAddChild_Cancel_Yes"),
    sb_btnResendOTP(null, null,"sb_btnResendOTP"),
    /**
     * The destination is the same as sb_btnSubmit's, so two constants log the same label and that
     * label alone cannot tell which constant produced it.
     */
    sb_btnSubmit_otp(null, null,"sb_btnSubmit"),
    /**
     * The destination matches sb_btnAddChild_Cancel_Yes, so the two constants produce the same
     * logged label.
     */
    sb_btnAddChild_Cancel_Yes_otp(null, null,"sb_btnAddChild_Cancel_Yes"),
    sb_btnAddChild_Cancel_No_otp(null, null,"sb_btnAddChild_Cancel_No"),

    /**
     * The destination is the shorter "sb_btnCancel", with no suffix to show the email context.
     */
    sb_btnCancel_email(null, null,"sb_btnCancel"),
    /**
     * The destination matches sb_btnResend, so both constants produce the same logged label.
     */
    sb_btnResend_email_verify(null, null,"sb_btnResend"),
    sb_btnCancelSoftwareUpdate_Yes(null, null,"sb_btnCancelSoftwareUpdate_Yes"),
    sb_btnCancelSoftwareUpdate_No(null, null,"sb_btnCancelSoftwareUpdate_No"),

    sb_btnNotifications_Enable(null, null,"sb_btnNotifications_Enable"),
    sb_btnNotifications_Disable(null, null,"sb_btnNotifications_Disable"),

    sb_btnHeartRateMonitoring_LinkNow(null, null,"sb_btnHeartRateMonitoring_LinkNow"),
    sb_btnHeartRateMonitoring_Cancel(null, null,"sb_btnHeartRateMonitoring_Cancel"),

    sb_btnRaiseToWake_LinkNow(null, null,"sb_btnRaiseToWake_LinkNow"),
    sb_btnRaiseToWake_Cancel(null, null,"sb_btnRaiseToWake_Cancel"),

    sb_btnStayActive_LinkNow(null, null,"sb_btnStayActive_LinkNow"),
    sb_btnStayActive_Cancel(null, null,"sb_btnStayActive_Cancel"),
    sb_btnStayActive_Save(null, null,"sb_btnStayActive_Save")

    ;

    /**
     * Fixed account category for the constant, or null when the category has to be worked out per
     * call by getCategory1.
     */
    private String category1;
    /**
     * Page or element path that may contain the "<dynamic>" placeholder; null for button
     * constants.
     */
    private String namePageElement;
    /**
     * Label that may contain the "<dynamic>" placeholder; a single "<dynamic>" means the caller
     * supplies the whole label, and it is null for the myapp constants.
     */
    private String destination;

    /**
     * Stores the three strings exactly as given; nulls and empty strings are kept, and the getters
     * handle them as described there.
     */
    private PageName(String category1, String namePageElement, String destination) {
        this.category1 = category1;
        this.namePageElement = namePageElement;
        this.destination = destination;
    }

    /**
     * E.g.
     * null - unknown
     * :lite - Lite account
     * :full - Full account
     */
    public String getCategory1(Integer isFullAccount, Integer parentId) {

        // An empty string is treated like null, so it falls through to the argument-based rules
        // instead of being returned. When isFullAccount is null, the parent id decides: (null,
        // null) gives null and (null, 0) gives ":lite". When isFullAccount is 0, (0, null) gives
        // ":lite" and (0, 7) gives ":full". Any other isFullAccount, for example (1, 0), gives
        // ":full".
        if (category1 != null && !category1.isEmpty())
            return category1;
        else if (isFullAccount == null)
            return getCategory1DueToParentId(parentId);
        else if (isFullAccount == 0) {

            // With the flag at 0 and no parent id, the flag alone decides ":lite"; a non-null
            // parent id still goes through the helper, so (0, 0) gives ":lite" and (0, 3) gives
            // ":full".
            if (parentId == null) return ":lite";
            return getCategory1DueToParentId(parentId);
        }
        // Reached for every non-null isFullAccount other than 0, including negative values,
        // without looking at parentId.
        return ":full";
    }

    /**
     * Maps a parent id to a category: null gives null (category unknown), exactly 0 gives ":lite",
     * and any other value, negative ones included, gives ":full".
     */
    private String getCategory1DueToParentId(Integer parentId) {

        if (parentId == null)
            return null;
        else if (parentId == 0)
            return ":lite";
        else
            return ":full";
    }

    /**
     * Returns the destination with "&lt;dynamic&gt;" replaced by the given string, if one is given.
     */
    public String getDestination(String dynamicString) {

        // String.replace matches the placeholder literally, not as a regex, and replaces every
        // occurrence. An empty dynamicString therefore removes the placeholder, so "Spending
        // <dynamic>" becomes "Spending " with the trailing space kept.
        if (dynamicString != null)
            return destination.replace("<dynamic>", dynamicString);
        else
            return destination;
    }

    /**
     * Returns the page element name with "&lt;dynamic&gt;" replaced by the given string, if one is given.
     */
    public String getNamePageElement(String dynamicString) {

        // Uses the same literal replacement as getDestination; with ":<dynamic>:add_child" and
        // "settings" the result is ":settings:add_child".
        if (dynamicString != null)
            return namePageElement.replace("<dynamic>", dynamicString);
        else
            return namePageElement;
    }

    /**
     * Returns the stored name with no substitution, so any "<dynamic>" placeholder is left in the
     * result.
     */
    public String getNamePageElement() {
        return namePageElement;
    }

    /**
     * Fixed labels for the two outcomes of the forgot-password verification step, kept apart from
     * the main constants as plain text values.
     */
    public enum ForgotPasswordEvent {
        VERIFY("Forgot PWD Verify"),
        VERIFY_EXPIRED("Forgot PWD Verify Expired");

        /**
         * The display text returned by getValue; it differs from name(), so callers that need the
         * label should use getValue rather than toString.
         */
        private String value;

        private ForgotPasswordEvent(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Lower-case section identifiers, in the same form as the segments in names such as
     * ":dashboard" and ":settings:home", which makes them usable as substitutions for a leading
     * placeholder.
     */
    public enum MainSection {
        DASHBOARD("dashboard"),
        SETTINGS("settings");

        /**
         * Lower-case text, so MainSection.SETTINGS.getValue() is "settings", not the constant name
         * "SETTINGS".
         */
        private String value;

        private MainSection(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Title-case labels for the statistics tabs; getValue turns TODAY into "Today", which can be
     * substituted into destinations such as "Watch Steps <dynamic>".
     */
    public enum StatsTab {
        TODAY("Today"),
        WEEK("Week"),
        MONTH("Month"),
        RANGE("Range"),
        INFO("Info");

        /**
         * Returned as-is by getValue; the constant name is upper case while this value is title
         * case.
         */
        private String value;

        private StatsTab(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Title-case goal status labels, for example COMPLETED maps to "Completed".
     */
    public enum GoalStatus {
        OPEN("Open"),
        COMPLETED("Completed"),
        CLOSED("Closed");

        private String value;

        private GoalStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Period labels; DAILY, WEEKLY and MONTHLY map to "Daily", "Weekly" and "Monthly" through
     * getValue.
     */
    public enum Period {
        DAILY("Daily"),
        WEEKLY("Weekly"),
        MONTHLY("Monthly");

        private String value;

        private Period(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Two labels that can fill a fully dynamic destination, such as the allowance_overview
     * placeholder, through getDestination.
     */
    public enum AllowanceSource {
        ADDED_CHILD_ALLOWANCE("Added Child Allowance"),
        ALLOWANCE("Allowance");

        private String value;

        private AllowanceSource(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Labels for setting an allowance, either in the add-child flow or on its own, available as
     * text for the dynamic allowance_edit destination.
     */
    public enum AllowanceAction {
        ADDED_CHILD_SET_ALLOWANCE("Added Child Set Allowance"),
        SET_ALLOWANCE("Set Allowance");

        private String value;

        private AllowanceAction(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Labels that can fill the fully dynamic destination of child_profile_edit_access_on; for
     * example, CHILD_ACCESS_ON gives "Child Access On".
     */
    public enum ChildAccessEvent {
        CHILD_ACCESS_CHANGE("Child Access Change PWD"),
        CHILD_ACCESS_ON("Child Access On");

        private String value;

        private ChildAccessEvent(String value) {
            this.value = value;
        }

        /**
         * Returns the fixed label given to the constructor, with no placeholder handling.
         */
        public String getValue() {
            return value;
        }
    }
}
