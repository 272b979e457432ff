/*
 * Holds the event name strings that bridge modules send, grouped into one static nested class per
 * module. Each value is a dotted "prefix.event" string that has to be used exactly as written,
 * because modules compare names with equals.
 */
package com.talribex.mobile.android.core.bridge.modules;

public class Events {

    public static class LocalNotificationModule {
        public static final String LOCAL_NOTIFICATIONS_RECEIVED = "localnotifications.received";
    }

    public static class MenuHandlerModule {
        public static final String CUSTOM_ITEMS_UPDATED = "mainMenuHandler.customItemsUpdated";
        /**
         * Its prefix is "mainMenu", while CUSTOM_ITEMS_UPDATED uses "mainMenuHandler", so the two
         * names share no common prefix.
         */
        public static final String CUSTOM_ITEMS_SELECTED = "mainMenu.customItemSelected";
    }

    public static class AuthenticateModule {
        public static final String AUTHENTICATION_USERNAME_CHANGED = "authentication.usernameChanged";
    }

    public static class BatteryModule {
        public static final String BATTERY_STATE = "battery.state";
    }

    public static class NfcModule {
        public static final String NFC_NDEF = "nfc.ndef";
        /**
         * The spelling of this value is part of the name and must be matched exactly by observers.
         */
        public static final String NFC_NDEF_FORMATTABLE = "nfc.ndefformatable";
        public static final String NFC_TAG_DISCOVERED = "nfc.tagdiscovered";
        public static final String NFC_MIMETYPE = "nfc.mimetype";
    }

    /**
     * DeviceModule sends DEVICE_RESUME on activity start and DEVICE_PAUSE on activity stop, and
     * its addObserver and removeObserver accept only these two names.
     */
    public static class DeviceModule {
        public static final String DEVICE_RESUME = "device.resume";
        public static final String DEVICE_PAUSE = "device.pause";
    }

    public static class AudioRecordModule {
        public static final String AUDIO_STATE = "audio.state";
        public static final String AUDIO_PROGRESS = "audio.progress";
    }

    public static class ShakeModule {
        /**
         * The prefix is "shakeDetector", not "shake", so callers cannot derive it from the module
         * name.
         */
        public static final String SHAKE_DETECTED = "shakeDetector.shakeDetected";
    }

    public static class PushModule {
        public static final String PUSH_ENABLED = "pushNotifications.enabled";
        public static final String PUSH_TOKEN = "pushNotifications.token";
        public static final String PUSH_NOTIFICATION = "pushNotifications.notification";
    }

    public static class ConnectionModule {
        public static final String CONNECTION_STATE = "connection.state";
        public static final String CONNECTION_TYPE = "connection.type";
        public static final String MONITOR_AVAILABLE_CHANGED = "connection.monitorAvailableChanged";
    }
}
