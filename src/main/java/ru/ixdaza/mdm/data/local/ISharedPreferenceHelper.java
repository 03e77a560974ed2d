package ru.ixdaza.mdm.data.local;

import java.util.List;

/**
 * Written in Java so Kotlin callers can use both getToken() and the token property.
 */
public interface ISharedPreferenceHelper {
    void saveEnrollment();

    boolean isDeviceEnrolled();

    void saveKioskMode(boolean isEnabled);

    boolean isKioskEnabled();

    void saveToken(String token);

    /**
     * May return null. SharedPreferenceHelper returns null when no token is saved.
     */
    String getToken();

    void saveExpiryTime(String expiryTime);

    String getExpiryTime();

    void saveServerUrl(String url);

    String getServerUrl();

    void clearData();

    void saveStatusBarDisabled(boolean disabled);

    boolean isStatusBarDisabled();

    /**
     * The Kotlin implementation returns an empty list, not null, when none are stored.
     */
    List<String> getApprovedApps();

    int getDebugModeValue();
}
