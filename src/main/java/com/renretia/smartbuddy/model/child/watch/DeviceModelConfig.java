/*
 * Answers per-model questions from a list of device configs, each naming model entries, an MCU
 * model, a hardware version and feature keys. Each static lookup walks the list in order and stops
 * at the first config whose entry matches the given model, with both trimmed and uppercased.
 * isNordicForModel, getHardwareVersion and getModelName match by substring, while
 * getSupportedFeatures and isCm2Device match by prefix. The feature methods read the list from
 * AppUtils options and enable the matched keys on fresh settings. They then switch alarm and
 * sedentary off for CM2-class devices below CM2_FIRMWARE.
 */
package com.renretia.smartbuddy.model.child.watch;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renretia.smartbuddy.model.ChildProfileWearable;
import com.renretia.smartbuddy.utils.AppUtils;

import java.util.ArrayList;

public class DeviceModelConfig {
    public static final String B01_PREFIX = "B01";
    public static final String CM2_PREFIX = "CM2";
    public static final String CC_PREFIX = "CC";
    public static final String HR3_PREFIX = "HR3";
    /**
     * Hardware version that marks a config as CM2-class in isCm2Device, compared ignoring case.
     */
    private static final String OTA_CM2 = "OTA_CM2";
    private static final String MCU_NORDIC_MODEL = "Nordic";
    private static final String PHY6202_NORDIC_MODEL = "PhY6202";

    public static final String CM2_FIRMWARE = "1.6.9";

    @SerializedName("mcuModel")
    @Expose
    private String mcuModel;

    @SerializedName("models")
    @Expose
    private ArrayList<String> models = null;
    @SerializedName("hardwareVersion")
    @Expose
    private String hardwareVersion;
    @SerializedName("supportedFeatures")
    @Expose
    private ArrayList<String> supportedFeatures = null;

    DeviceModelConfig() {

    }

    /**
     * Leaves mcuModel and supportedFeatures null, so isNordic on such a config returns true and a
     * match enables no features.
     */
    public DeviceModelConfig(String hardwareVersion, ArrayList<String> models) {
        this.hardwareVersion = hardwareVersion;
        this.models = models;
    }

    /**
     * Returns false only when mcuModel is exactly PhY6202. Null, empty, Nordic, a different case
     * such as phy6202, or any other value all give true.
     */
    public boolean isNordic() {
        //NOTE: if mcu model is empty => nordic
        String mcuModel = this.mcuModel;
        // Needed before the switch, because switching on a null String throws
        // NullPointerException.
        if (mcuModel == null || mcuModel.isEmpty()) {
            return true;
        }

        switch (mcuModel) {
            case MCU_NORDIC_MODEL:
                return true;
            case PHY6202_NORDIC_MODEL:
                return false;
        }

        //NOTE: if mcu doesnt target any case => nordic
        return true;
    }

    /**
     * Returns isNordic of the first config with an entry contained in the model, else true, also
     * for a null or empty list. For example " cm2-ab " becomes CM2-AB, which contains CM2; XCM2
     * matches too, since this is a substring test.
     */
    public static boolean isNordicForModel(ArrayList<DeviceModelConfig> configList,
                                           String model) {
        if (configList != null && configList.size() > 0) {
            for (int i = 0; i < configList.size(); i++) {
                ArrayList<String> models = configList.get(i).models;
                if (models != null && models.size() > 0) {
                    for (int j = 0; j < models.size(); j++) {
                        if (model.trim().toUpperCase().
                                contains(models.get(j).trim().toUpperCase())) {
                            return configList.get(i).isNordic();
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Flattens every config's entries, trimmed and uppercased, in config order and keeping
     * duplicates; a null or empty list gives an empty result.
     */
    private static ArrayList<String> getAllModels(ArrayList<DeviceModelConfig> configList) {
        ArrayList<String> allModels = new ArrayList<>();

        if (configList != null && configList.size() > 0) {
            for (int i = 0; i < configList.size(); i++) {
                ArrayList<String> models = configList.get(i).models;
                if (models != null && models.size() > 0) {
                    for (int j = 0; j < models.size(); j++) {
                        allModels.add(models.get(j).trim().toUpperCase());
                    }
                }
            }
        }

        return allModels;
    }

    /**
     * Returns the matched config's hardwareVersion, which may be null. Without a match the raw,
     * untrimmed model is prefixed, so XYZ1 gives OTA_XYZ1.
     */
    public static String getHardwareVersion(ArrayList<DeviceModelConfig> configList,
            String model) {
        if (configList != null && configList.size() > 0) {
            for (int i = 0; i < configList.size(); i++) {
                ArrayList<String> models = configList.get(i).models;
                if (models != null && models.size() > 0) {
                    for (int j = 0; j < models.size(); j++) {
                        if (model.trim().toUpperCase().
                                contains(models.get(j).trim().toUpperCase())) {
                            return configList.get(i).hardwareVersion;
                        }
                    }
                }
            }
        }
        return "OTA_" + model;
    }

    /**
     * Returns the matched entry as stored, not trimmed or uppercased. Without a match, a model
     * longer than three characters is cut to three, so HR3-PLUS gives HR3; shorter models come
     * back unchanged.
     */
    public static String getModelName(ArrayList<DeviceModelConfig> configList,
            String model) {
        String hardwareVer = model;
        if (configList != null && configList.size() > 0) {
            for (int i = 0; i < configList.size(); i++) {
                ArrayList<String> models = configList.get(i).models;
                if (models != null && models.size() > 0) {
                    for (int j = 0; j < models.size(); j++) {
                        if (model.trim().toUpperCase().
                                contains(models.get(j).trim().toUpperCase())) {
                            return models.get(j);
                        }
                    }
                }
            }
        }
        if (model.length() > 3) {
            return model.substring(0, 3);
        }
        return hardwareVer;
    }

    /**
     * Needs the model to start with an entry: cm2 matches CM2X but not XCM2. Without a match, or
     * for an empty model, the fresh NotificationSettings is returned as constructed.
     */
    public static NotificationSettings getSupportedFeatures
            (ArrayList<DeviceModelConfig> configList,
             String model) {
        NotificationSettings notificationSettings = new NotificationSettings();
        if (configList != null && configList.size() > 0) {
            for (int i = 0; i < configList.size(); i++) {
                ArrayList<String> models = configList.get(i).models;
                if (models != null && models.size() > 0) {
                    // TextUtils.isEmpty treats null as empty, so a null or empty model is never
                    // trimmed below.
                    if (TextUtils.isEmpty(model)) {
                        break;
                    }
                    for (int j = 0; j < models.size(); j++) {
                        if (model.trim().toUpperCase().
                                startsWith(models.get(j).trim().toUpperCase())) {
                            return addFeatures(configList.get(i).supportedFeatures,
                                    notificationSettings);
                        }
                    }
                }
            }
        }
        return notificationSettings;
    }

    /**
     * Only configs whose hardwareVersion equals OTA_CM2 are searched, by prefix, and each config
     * reached must have a non-null hardwareVersion because it is trimmed. Without a match the
     * prefixes decide: cc-01 becomes CC-01 and gives true.
     */
    public static Boolean isCm2Device(ArrayList<DeviceModelConfig> configList,
                                      String model) {
        if (configList != null && configList.size() > 0) {
            for (int i = 0; i < configList.size(); i++) {
                if (configList.get(i).hardwareVersion.trim().toUpperCase().
                        equalsIgnoreCase(OTA_CM2)) {
                    ArrayList<String> models = configList.get(i).models;
                    if (models != null && models.size() > 0) {
                        for (int j = 0; j < models.size(); j++) {
                            if (model.trim().toUpperCase().
                                    startsWith(models.get(j).trim().toUpperCase())) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return model.trim().toUpperCase().startsWith(CM2_PREFIX)
                || model.trim().toUpperCase().startsWith(CC_PREFIX);
    }

    /**
     * Enables each key in list order and returns the same instance; null or empty features leave
     * it unchanged.
     */
    private static NotificationSettings addFeatures(ArrayList<String> features,
                                                    NotificationSettings notificationSettings) {
        if (features != null && features.size() > 0) {
            for (int i = 0; i < features.size(); i++) {
                notificationSettings.enableByKey(features.get(i));
            }
        }
        return notificationSettings;
    }

    /**
     * The model name must be non-null, since isEmpty is called on it. The CM2 check overrides the
     * looked-up features, so a CM2-class watch below CM2_FIRMWARE loses alarm and sedentary even
     * when its config enables them.
     */
    public static NotificationSettings getFeaturesForWearable(ChildProfileWearable wearable) {
        NotificationSettings notificationSettings = new NotificationSettings();
        if (wearable != null && !wearable.getModelName().isEmpty()) {
            Boolean isCm2 = isCm2Device(AppUtils.getInstance().getOptions(), wearable.getModelName());
            notificationSettings = getSupportedFeatures(AppUtils.getInstance().getOptions(),
                    wearable.getModelName());
            if (isCm2 == true
                    && (isCm2 == true && !AppUtils.getInstance()
                    .isVersionAtLeast(wearable.getFirmwareVersion(), CM2_FIRMWARE))) {
                notificationSettings.setAlarm(false);
                notificationSettings.setSedentary(false);
            }
        }
        return notificationSettings;
    }

    /**
     * Same flow for a bare model and firmware; both must be non-empty, otherwise fresh settings
     * return without any lookup.
     */
    public static NotificationSettings getFeaturesForDevice
            (String model, String firmware) {
        NotificationSettings notificationSettings = new NotificationSettings();
        if (model != null && !model.isEmpty() && firmware != null && !firmware.isEmpty()) {
            Boolean isCm2 = isCm2Device(AppUtils.getInstance().getOptions(), model);
            notificationSettings = getSupportedFeatures(AppUtils.getInstance().getOptions(),
                    model);
            if (isCm2 == true && (isCm2 == true &&
                    !AppUtils.getInstance().isVersionAtLeast(firmware, CM2_FIRMWARE))) {
                notificationSettings.setAlarm(false);
                notificationSettings.setSedentary(false);
            }
        }
        return notificationSettings;
    }

    /**
     * Prefers every entry from the configs in AppUtils options. Only when there are none does it
     * fall back to the fixed list, which splits into B01, CM2, SM2, CC and TM.
     */
    public static ArrayList<String> getDefaultModels() {
        ArrayList<String> models = new ArrayList<>();
        ArrayList<String> allModels = DeviceModelConfig.
                getAllModels(AppUtils.getInstance().getOptions());
        if (allModels != null && allModels.size() > 0) {
            models.clear();
            models.addAll(allModels);
        } else {
            String s = "B01,CM2,SM2,CC,TM";
            String[] arr = s.split(",");
            if (arr != null) {
                for (String element : arr) {
                    if (!element.isEmpty() && element != null)
                        models.add(element.trim());
                }
            }
        }

        return models;
    }
}
