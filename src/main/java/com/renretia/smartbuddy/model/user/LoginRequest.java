package com.renretia.smartbuddy.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the login call. The same body also carries the device details for the device update
 * and, with only the user id and encrypted password, the password check.
 */
public class LoginRequest {

    /**
     * Username or email for a password login, the provider's user id for a social login.
     */
    @SerializedName("username")
    private String username;
    /**
     * RSA-encrypted password; null for a social login.
     */
    @SerializedName("password")
    private String password;
    @SerializedName("osVersion")
    private String osVersion;
    @SerializedName("deviceToken")
    private String deviceToken;
    @SerializedName("deviceId")
    private String deviceId;
    @SerializedName("deviceModel")
    private String deviceModel;
    @SerializedName("manufacturer")
    private String manufacturer;
    /**
     * "username", "fb" or "google" on login; the device update sends 1.
     */
    @SerializedName("loginType")
    private String loginType;
    /**
     * The provider's access token for a social login.
     */
    @SerializedName("accessToken")
    private String accessToken;
    @SerializedName("appVersion")
    private String appVersion;
    /**
     * Neither platform nor deviceName is set by a constructor; only their setters fill them.
     */
    @SerializedName("platform")
    private String platform;
    @SerializedName("deviceName")
    private String deviceName;

    /**
     * Empty body filled through the setters, as for the device update.
     */
    public LoginRequest() {
    }

    /**
     * Only user id and encrypted password: the password-check form.
     */
    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Password login: no provider access token, so accessToken stays null.
     */
    public LoginRequest(String username, String password, String osVersion, String deviceToken,
                        String deviceId, String deviceModel, String manufacturer, String loginType,
                        String appVersion) {
        this(username, password, osVersion, deviceToken, deviceId, deviceModel, manufacturer,
                loginType, null, appVersion);
    }

    /**
     * A social login passes the provider's access token; password is null then.
     */
    public LoginRequest(String username, String password, String osVersion, String deviceToken,
                        String deviceId, String deviceModel, String manufacturer, String loginType,
                        String accessToken, String appVersion) {
        this.username = username;
        this.password = password;
        this.osVersion = osVersion;
        this.deviceToken = deviceToken;
        this.deviceId = deviceId;
        this.deviceModel = deviceModel;
        this.manufacturer = manufacturer;
        this.loginType = loginType;
        this.accessToken = accessToken;
        this.appVersion = appVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Stored as text so the field keeps one JSON type: 1 is sent as "1".
     */
    public void setLoginType(int loginType) {
        this.loginType = String.valueOf(loginType);
    }
}
