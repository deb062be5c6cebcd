/*
 * Builds string-keyed maps describing a page view, element action or button click, and sends them
 * through Adobe Mobile Analytics. Page views use trackState with the page name as the state name;
 * element and button events use trackAction. For logged-in pages, user type, child count and
 * segment id are pulled from the ChildHubFragment shown in MainActivity, and they shape the
 * subcategories and page name. Every public track method builds its map first, passes it to
 * sendEvent, and then calls Analytics.
 */
package com.renretia.smartbuddy.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

import com.adobe.mobile.Analytics;
import com.renretia.smartbuddy.MyApplication;
import com.renretia.smartbuddy.activity.MainActivity;
import com.renretia.smartbuddy.enums.FragmentTag;
import com.renretia.smartbuddy.childfragment.ChildHubFragment;
import com.renretia.smartbuddy.model.Child;
import com.renretia.smartbuddy.model.user.UserProfile;
import com.renretia.smartbuddy.utils.analytics.PageName;

import java.util.HashMap;
import java.util.List;

/**
 * The unchecked-warning suppression covers the whole class.
 */
@SuppressWarnings({"unchecked"})
public class AnalyticsTracker {

    // Lazily created singleton; trackLogin goes through it.
    private static AnalyticsTracker instance;
    private Boolean trackingEnabled = null;

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    // buildPageMap always stores a lowercased concatenation under the page-name key, so the null
    // check passes for these maps and trackState always runs.
    public void trackPage(PageName pageName, String destination, Context context) {
        HashMap<String, Object> map = buildPageData(pageName, destination, context);
        sendEvent(map, context);
        if (map.get("app.page.pageInfo.pageName") != null) {
            Analytics.trackState(map.get("app.page.pageInfo.pageName").toString(), map);
        }
    }

    // Builds, sends and tracks the map in the same steps as trackPage.
    public void trackPageWithFlag(PageName pageName, String destination, boolean flag, Context context) {
        HashMap<String, Object> map = buildPageData(pageName, destination, context);
        sendEvent(map, context);
        if (map.get("app.page.pageInfo.pageName") != null) {
            Analytics.trackState(map.get("app.page.pageInfo.pageName").toString(), map);
        }
    }

    // Builds, sends and tracks the map in the same steps as trackPage.
    public void trackPageWithSegment(PageName pageName, String destination, String segmentId, Context context) {
        HashMap<String, Object> map = buildPageData(pageName, destination, context);
        sendEvent(map, context);
        if (map.get("app.page.pageInfo.pageName") != null) {
            Analytics.trackState(map.get("app.page.pageInfo.pageName").toString(), map);
        }
    }

    //region Page Tracking

    private PageUserInfo getPageInfo(Context context) {
        // Returns null unless the context is a MainActivity whose fragment under the child-manager
        // tag is a ChildHubFragment. Even then, any of the three values may be null when the
        // fragment has no children list or profile.
        PageUserInfo pageInfo = null;
        Integer numOfChildren = null;
        Integer userType = null;
        String segmentId = null;
        if (context instanceof MainActivity) {
            Activity activity = (Activity) context;
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(FragmentTag.ChildManagerFragment.getName());
            if (fragment instanceof ChildHubFragment) {
                ChildHubFragment childHubFragment = (ChildHubFragment) fragment;
                List<Child> children = childHubFragment.getChildren();
                UserProfile profile = childHubFragment.getUserProfile();
                if (children != null) {
                    numOfChildren = children.size();
                }
                if (profile != null) {
                    userType = profile.getUserType();
                    segmentId = profile.getSegmentId();
                }
                pageInfo = new PageUserInfo(userType, numOfChildren, segmentId);
            }
        }
        return pageInfo;
    }

    // A null pageInfo is allowed downstream and gives the same result as one with all fields null.
    private HashMap<String, Object> buildPageData(PageName pageName, String destination, Context context) {
        PageUserInfo pageInfo = getPageInfo(context);
        return buildPageMap(pageName, destination, pageInfo);
    }

    // Example with category1 resolving to "" and userType 0: subCategory1 is
    // "sg:en:smartbuddy:posb", subCategory2 is "sg:en:smartbuddy:posb:parent", and the page name
    // is "sg:en:smartbuddy:posb:login:parent" plus the lowercased element name.
    public HashMap<String, Object> buildPageMap(PageName pageName, String destination, PageUserInfo pageInfo) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("app.page.category.site", "sg:en:smartbuddy");
        map.put("app.page.category.primaryCategory", "sg:en:smartbuddy:posb");
        map.put("app.page.pageInfo.language", "en");
        map.put("app.page.category.pageType", getPageType(pageName));
        map.put("app.page.pageInfo.destinationURL", pageName.getDestination(destination));
        map.put("app.page.pageInfo.country", "sg");
        map.put("app.page.pageInfo.brand", "posb");

        //region ids
        map.put("app.visitor.marketingcloudid", MyApplication.analyticsId);
        map.put("app.page.pageInfo.apptype", "native");
        //endregion

        String child = ":child";
        String parent = ":parent";

        Integer numOfChildren = null;
        Integer userType = null;
        String segmentId = null;

        if (pageInfo != null) {
            numOfChildren = pageInfo.childCount;
            userType = pageInfo.userType;
            segmentId = pageInfo.segmentId;
        }

        // getCategory1 receives possibly-null counts and types; a null result is turned into "" so
        // the concatenations below never contain "null".
        String category1 = pageName.getCategory1(numOfChildren, userType);
        if (category1 == null) {
            category1 = "";
        }
        // subCategory1 is written before the user-type suffix is appended, so only subCategory2
        // and the page name carry ":parent" or ":child".
        map.put("app.page.category.subCategory1", "sg:en:smartbuddy:posb" + category1);
        // The null check must come first, because comparing a null Integer with 0 would throw when
        // unboxed. Type 0 means parent; any other non-null value is treated as child.
        if (userType != null) {
            if (userType == 0) {
                category1 += parent;
            } else {
                category1 += child;
            }
        } else {
            category1 += "";
        }
        map.put("app.page.category.subCategory2", "sg:en:smartbuddy:posb" + category1);

        //region SegmentId
        if (segmentId != null) {
            map.put("app.user.segment.additionalId", segmentId);
        }
        //endregion

        // Page Name format: sg : en : smartbuddy : posb : login [: category] [: user type] [: element name]
        String frontName = "sg:en:smartbuddy:posb";
        String pageName2 = pageName.getNamePageElement(destination);
        // Uses category1 after the user-type suffix has been added, so the page name also includes
        // the user type.
        String final_page_name = frontName + ":login" + category1 + pageName2;
        // The whole page name is lowercased, including the element name and segment text.
        map.put("app.page.pageInfo.pageName", final_page_name.toLowerCase());

        return map;
    }

    //endregion

    //region Pre Login Page

    public void trackPreLoginPage(PageName pageName, String destination, Context context) {
        // This map has no user or segment data, so it needs no context lookup.
        HashMap<String, Object> map = buildPreLoginMap(pageName, destination);
        sendEvent(map, context);
        if (map.get("app.page.pageInfo.pageName") != null) {
            Analytics.trackState(map.get("app.page.pageInfo.pageName").toString(), map);
        }
    }

    public HashMap<String, Object> buildPreLoginMap(PageName pageName, String destination) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("app.page.category.site", "sg:en:smartbuddy");
        map.put("app.page.category.primaryCategory", "sg:en:smartbuddy:posb");

        // getPreElement returns "" for every page except the three error or verify pages, so most
        // pre-login pages get the bare prefix in both subcategories.
        String category1 = getPreElement(pageName);
        String pre_category = "";
        if (category1 != null && !category1.isEmpty()) {
            if (category1.contains(":pre")) {
                // Keeps the text after the first ":pre". For "a:pre:b", indexOf gives 1, plus 4 is
                // 5, and the substring is ":b".
                int pos = category1.indexOf(":pre") + 4;
                pre_category = category1.substring(pos);
            } else {
                pre_category = "";
            }
        } else {
            pre_category = "";
        }
        map.put("app.page.category.subCategory1", "sg:en:smartbuddy:posb" + pre_category);

        // Both subcategories get the same value, because pre-login pages carry no user type.
        map.put("app.page.category.subCategory2", "sg:en:smartbuddy:posb" + pre_category);
        map.put("app.page.pageInfo.language", "en");
        map.put("app.page.category.pageType", getPageType(pageName));
        map.put("app.page.pageInfo.destinationURL", pageName.getDestination(destination));
        map.put("app.page.pageInfo.country", "sg");
        map.put("app.page.pageInfo.brand", "posb");
        //region ids
        map.put("app.visitor.marketingcloudid", MyApplication.analyticsId);
        map.put("app.page.pageInfo.apptype", "native");
        //endregion

        //region Page Name format: sg : en : smartbuddy : posb [: element name]
        String frontName = "sg:en:smartbuddy:posb";
        String pageName2 = pageName.getNamePageElement(destination);
        // Unlike buildPageMap, no ":login" segment is inserted.
        String final_page_name = frontName + pageName2;
        map.put("app.page.pageInfo.pageName", final_page_name.toLowerCase());
        //endregion

        return map;
    }

    //endregion

    //region Helper functions

    private String getPageType(PageName pageName) {
        // Lists the five pre-login pages that count as login pages, and the dashboard as the
        // section home. Every other page is "content - info".
        switch (pageName) {
            case pre_landing:
            case pre_landing_load_profile_error:
            case pre_login:
            case pre_login_load_profile_error:
            case pre_sign_up:
                return "login page";
            case dashboard:
                return "section home";
            default:
                return "content - info";
        }
    }

    // Maps an error or verify page to its base page's element name, so buildPreLoginMap can derive
    // a subcategory from it.
    private String getPreElement(PageName pageName) {
        switch (pageName) {
            case pre_landing_load_profile_error:
                return PageName.pre_landing.getNamePageElement();
            case pre_login_load_profile_error:
                return PageName.pre_login.getNamePageElement();
            case pre_forgot_password_verify_email:
                return PageName.pre_forgot_password.getNamePageElement();
            default:
                return "";
        }
    }

    //endregion

    public void trackPageElement(PageName pageName, String messageId, Context context) {
        // The map holds the segment id only when messageId is non-empty, so trackLoginFailure,
        // which passes null, sends an empty map.
        HashMap<String, Object> map = buildSegmentMap(messageId);
        sendEvent(map, context);
        // The action is named by the page's element name, built with a null destination.
        Analytics.trackAction(pageName.getNamePageElement(null), map);
    }

    public HashMap<String, Object> buildSegmentMap(String messageId) {
        HashMap<String, Object> map = new HashMap<>();
        if (messageId != null && !messageId.isEmpty()) {
            map.put("app.user.segment.additionalId", messageId);
        }
        return map;
    }

    public void trackLoginFailure(Context context) {
        trackPageElement(PageName.my_app_login_failure, null, context);
    }

    public void trackLogin(Context context, String messageId) {
        // Calls through the singleton rather than this object; with the usual single instance
        // these are the same.
        getInstance().trackPageElement(PageName.my_app_login, messageId, context);
    }

    public void trackButtonClick(PageName pageName, String buttonName, Context context) {
        HashMap<String, Object> map = buildButtonMap(pageName, buttonName);
        sendEvent(map, context);
        // All button clicks share one action name, and the button is told apart only by the value
        // in the map.
        Analytics.trackAction("myapp.genericButtonClickthrough", map);
    }

    public HashMap<String, Object> buildButtonMap(PageName pageName, String buttonName) {
        HashMap<String, Object> map = new HashMap<>();
        // The button name is turned into the stored value by the page's getDestination.
        map.put("app.button.buttonName", pageName.getDestination(buttonName));
        return map;
    }

    private void sendEvent(HashMap<String, Object> adobeMap, Context context) {
        // Only logged in the "sit" build; this build is "prod"
        if ("prod".equals("sit")) {
            HashMap<String, Object> eventMap = new HashMap<>();
            if (adobeMap.get("app.page.pageInfo.pageName") != null) {
                // Page maps are logged under their page name. Maps with no page name, from both
                // button clicks and element actions, fall under the generic click key.
                eventMap.put(adobeMap.get("app.page.pageInfo.pageName").toString(), adobeMap);
            } else {
                eventMap.put("myapp.genericButtonClickthrough", adobeMap);
            }
            EventLogger.LogEntry logEntry = new EventLogger.LogEntry(eventMap);
            EventLogger.getInstance(context).appendLine(logEntry.toString());
        }
    }

    //region debug
    public void logEvent(String event) {
    }
    //endregion

    public static class PageUserInfo {
        /**
         * These fields are private but read directly by the enclosing class, which Java allows for
         * nested classes.
         */
        private Integer userType;
        private Integer childCount;
        private String segmentId;

        /**
         * Leaves all three fields null, which buildPageMap treats the same as a null PageUserInfo.
         */
        public PageUserInfo() {
        }

        public PageUserInfo(Integer userType, Integer childCount, String segmentId) {
            this.userType = userType;
            this.childCount = childCount;
            this.segmentId = segmentId;
        }
    }

}
