/*
 * Holds the app's remote configuration as read by Gson. Each top-level JSON key fills a nested
 * settings or range object, and the getters return those objects as they are, so any section
 * missing from the JSON comes back as null. getMinHeight and getMaxWeight, and
 * RangeConfig.getFilterMonths, are the only accessors that compute a value, and each falls back to
 * a fixed number when data is missing. Fields without @SerializedName (appTexts, appActions,
 * exclusiveOffer) are matched by their exact field names.
 */
package com.renretia.smartbuddy.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class AppConfig {

    /**
     * The JSON key is spelled "weareable" while the getter is getWearableConfig; changing the
     * annotation value would leave this section null after parsing.
     */
    @SerializedName("weareable")
    private WearableConfig weareableConfig;
    /**
     * Primitive field, so it reads 0 when the key is absent rather than signalling missing data.
     */
    @SerializedName("chipNumber")
    private int chipNumber;
    @SerializedName("childName")
    private ChildNameRange childNameConfig;
    @SerializedName("allowance")
    private AllowanceRange allowanceConfig;
    @SerializedName("healthProfile")
    private HealthProfileConfig healthProfileConfig;
    @SerializedName("range")
    private RangeConfig rangeConfig;
    @SerializedName("watch")
    private WatchConfig watchConfig;
    @SerializedName("goal")
    private GoalConfig goalConfig;
    @SerializedName("calendar")
    private CalendarConfig calendarConfig;
    /**
     * No annotation here, so the JSON key must be exactly "appTexts"; no getter for it exists in
     * this class.
     */
    private AppTexts appTexts;
    private AppActions appActions;

    @SerializedName("wearableSedentary")
    private SedentaryConfig wearableSedentary;

    private ExclusiveOffer exclusiveOffer;

    public class AppTexts {
        private String savingsInfo;
    }

    public class ExclusiveOffer {
        private int status;

        public int getStatus() {
            return status;
        }
    }

    public class AppActions {
        private int joinSBCommunityDialogForNewChildAdded;

        public int getJoinSBCommunityDialogForNewChildAdded() {
            return joinSBCommunityDialogForNewChildAdded;
        }
    }

    public class CalendarConfig {
        private int displayTimeScale;
        private int startOfWeek;

        public int getDisplayTimeScale() {
            return displayTimeScale;
        }

        public int getStartOfWeek() {
            return startOfWeek;
        }
    }

    /**
     * This and the other min/max classes (WeightRange, HeightRange, AgeRange, ChildNameRange,
     * AllowanceRange) share one shape but stay separate types. None checks that min <= max, and a
     * missing key reads as 0.
     */
    public class AmountRange {
        private int min;
        private int max;

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    public class GoalConfig {
        private AmountRange name;
        private AmountRange targetMoney;
        /**
         * limit is parsed but has no getter in this class.
         */
        private int limit;

        public AmountRange getName() {
            return name;
        }

        public AmountRange getTargetMoney() {
            return targetMoney;
        }
    }

    public class WatchConfig {

        private int numberOfRowPerSync;

        public int getNumberOfRowPerSync() {
            return numberOfRowPerSync;
        }
    }

    /**
     * Only filterMonthLength feeds getFilterMonths; month has no accessor here.
     */
    public class RangeConfig {
        private int month;
        private String filterMonthLength;

        /**
         * Parses the string as a float and truncates toward zero, so "6.9" gives 6 and "-3" gives
         * -3. A null or empty string, or text such as "abc", gives 24. A huge value like "1e20"
         * saturates to Integer.MAX_VALUE through the int cast.
         */
        public int getFilterMonths() {
            if (!TextUtils.isEmpty(filterMonthLength)) {
                float length;
                try {
                    length = Float.parseFloat(filterMonthLength);
                } catch (Exception e) {
                    return 24;
                }
                return (int) length;
            }
            return 24;
        }
    }

    public class WeightRange {
        private int min;
        private int max;

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    public class HeightRange {
        private int min;
        private int max;

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    public class AgeRange {
        private int min;
        private int max;

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    /**
     * Groups the three body-measure ranges under the "healthProfile" key; getMinHeight and
     * getMaxWeight read through it.
     */
    public class HealthProfileConfig {

        @SerializedName("height")
        private HeightRange heightConfig;
        @SerializedName("age")
        private AgeRange ageConfig;
        @SerializedName("weight")
        private WeightRange weightConfig;

        public HeightRange getHeightConfig() {
            return heightConfig;
        }

        public AgeRange getAgeConfig() {
            return ageConfig;
        }

        public WeightRange getWeightConfig() {
            return weightConfig;
        }
    }

    public class ChildNameRange {
        private int min;
        private int max;

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    public class AllowanceRange {
        private int min;
        private int max;

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    /**
     * Static nested, unlike most siblings, so Gson can build it without an enclosing AppConfig.
     * Only the heart-rate interval has a getter; the scan interval, mcuModels and
     * supportedFirmwares are parsed but not exposed here.
     */
    public static class WearableConfig {

        @SerializedName("hrAutoMeasurementInterval")
        private int hrAutoMeasurementInterval;
        @SerializedName("autoScanWatchInterval")
        private int autoScanWatchInterval;
        @SerializedName("mcuModels")
        private String mcuModels;
        @SerializedName("supportedFirmwares")
        private String supportedFirmwares;

        public int getHrAutoMeasurementInterval() {
            return hrAutoMeasurementInterval;
        }
    }

    public WearableConfig getWearableConfig() {
        return weareableConfig;
    }

    public AllowanceRange getAllowanceConfig() {
        return allowanceConfig;
    }

    public ChildNameRange getChildNameConfig() {
        return childNameConfig;
    }

    public int getChipNumber() {
        return chipNumber;
    }

    public HealthProfileConfig getHealthProfileConfig() {
        return healthProfileConfig;
    }

    public RangeConfig getRangeConfig() {
        return rangeConfig;
    }

    public WatchConfig getWatchConfig() {
        return watchConfig;
    }

    public GoalConfig getGoalConfig() {
        return goalConfig;
    }

    public CalendarConfig getCalendarConfig() {
        return calendarConfig;
    }

    public AppActions getAppActions() {
        return appActions;
    }

    /**
     * Falls back to 20 only when the health profile or its height section is null. If the height
     * section exists but lacks "min", the int default 0 is returned instead.
     */
    public int getMinHeight() {
        if (healthProfileConfig != null && healthProfileConfig.getHeightConfig() != null) {
            return healthProfileConfig.getHeightConfig().getMin();
        }
        return 20;
    }

    /**
     * Same pattern as getMinHeight: 200 when the section is missing, but 0 when the weight section
     * exists without "max".
     */
    public int getMaxWeight() {
        if (healthProfileConfig != null && healthProfileConfig.getWeightConfig() != null) {
            return healthProfileConfig.getWeightConfig().getMax();
        }
        return 200;
    }

    public ExclusiveOffer getExclusiveOffer() {
        return exclusiveOffer;
    }

    public SedentaryConfig getWearableSedentary() {
        return wearableSedentary;
    }

    /**
     * Static nested defaults for the wearable's sedentary reminder, read from "wearableSedentary";
     * both values read 0 if their keys are absent.
     */
    public static class SedentaryConfig {

        @SerializedName("defaultSteps")
        private int defaultSteps;
        @SerializedName("defaultInterval")
        private int defaultInterval;

        public int getDefaultInterval() {
            return defaultInterval;
        }

        public int getDefaultSteps() {
            return defaultSteps;
        }
    }

}
