/*
 * Keeps server configuration as a process-wide singleton backed by the pbxware_config
 * SharedPreferences file. The constructor restores capabilities, enabled enhanced services and the
 * additional options from preferences, and save and setAdditionalConfig write them back.
 * Gson-mapped fields carry the option list, the SIP settings and the additional options.
 * loadOptions must run after configOptions is filled so that getOptionValue and getCountryPrefix
 * can see the values. Nested types parse the string-coded hide flags into enums.
 */
package com.zenvavan.glocomgo.pw.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.annotations.SerializedName;

public class PbxwareConfig extends PwResponse {
    /**
     * Created lazily by getInstance with the first Context passed; later calls ignore their
     * Context.
     */
    private static PbxwareConfig instance = null;

    @SerializedName("fields")
    private List<ConfigOption> configOptions = new ArrayList<>();
    /**
     * Lookup built from configOptions by loadOptions; it stays empty until that call.
     */
    private Map<String, String> optionValues = new HashMap<>();
    private SharedPreferences preferences;

    @SerializedName("sip_config")
    private SipConfig sipConfig;
    private Set<String> capabilities;
    private Set<String> enabledEnhancedServices;

    @SerializedName("additional_options")
    private AdditionalConfig additionalConfig;

    /**
     * Reads stored state at construction. Missing keys give empty sets and, through
     * fromPreferences, the "0" defaults for both hide flags.
     */
    private PbxwareConfig(Context context) {
        preferences = context.getSharedPreferences("pbxware_config", Context.MODE_PRIVATE);

        capabilities = preferences.getStringSet("capabilities", new HashSet<>());
        enabledEnhancedServices = preferences.getStringSet("enabledEnhancedServices", new HashSet<>());
        additionalConfig = AdditionalConfig.fromPreferences(preferences);
    }

    /**
     * Every call after the first returns the same object, so state changed through one caller is
     * visible to all callers.
     */
    public static PbxwareConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PbxwareConfig(context);
        }

        return instance;
    }

    public AdditionalConfig getAdditionalConfig() {
        return additionalConfig;
    }

    /**
     * Parses the country_prefix option: "44" gives 44, while a missing, null or empty value gives
     * 0. A non-numeric value makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public int getCountryPrefix() {

        int prefix = 0;

        String prefixStr = getOptionValue("country_prefix");

        if (prefixStr != null && !prefixStr.equals("")) {
            prefix = Integer.parseInt(prefixStr);
        }

        return prefix;
    }

    public String getOptionValue(String optionName) {
        // A missing name gives an empty string, but a name that is present with a null value
        // returns null.
        return optionValues.containsKey(optionName) ? optionValues.get(optionName) : "";
    }

    public SipConfig getSipConfig() {
        return sipConfig;
    }

    /**
     * Reflects the set restored from preferences or the one last passed to
     * setEnabledEnhancedServices.
     */
    public boolean isEnhancedServiceEnabled(String serviceName) {
        return enabledEnhancedServices.contains(serviceName);
    }

    public void loadOptions() {
        // Replacing the map drops options from an earlier load. If two options share a name, the
        // later one in the list wins.
        optionValues = new HashMap<>();

        for (ConfigOption option : configOptions) {
            optionValues.put(option.getName(), option.getValue());
        }
    }

    /**
     * Only the two sets are written here; the additional options are saved by setAdditionalConfig.
     * apply writes asynchronously.
     */
    public void save() {
        preferences
                .edit()
                .putStringSet("capabilities", capabilities)
                .putStringSet("enabledEnhancedServices", enabledEnhancedServices)
                .apply();
    }

    public void setAdditionalConfig(AdditionalConfig additionalConfig) {
        // A null argument resets the current options to "0" in place instead of storing null, so
        // getAdditionalConfig keeps returning an object.
        if (additionalConfig == null) {
            this.additionalConfig.reset();
        } else {
            this.additionalConfig = additionalConfig;
        }

        // Both branches end by persisting, so the stored flags match the object held here.
        this.additionalConfig.save(preferences);
    }

    /**
     * Only replaces the set in memory and returns this for chaining; call save to persist it.
     */
    public PbxwareConfig setEnabledEnhancedServices(Set<String> enabledEnhancedServices) {
        this.enabledEnhancedServices = enabledEnhancedServices;

        return this;
    }

    /**
     * Stores the hide flags as the raw strings received from the server or preferences and parses
     * them into enums on each read. An unexpected string is kept as it is and read as VISIBLE.
     */
    public static class AdditionalConfig {
        @SerializedName("hide_call_recording")
        private String hideCallRecording = "0";

        @SerializedName("hide_conferences")
        private String hideConferences = "0";

        public static AdditionalConfig fromPreferences(SharedPreferences preferences) {
            String hideCallRecording = preferences.getString("hideCallRecording", "0");
            String hideConferences = preferences.getString("hideConferences", "0");

            return new AdditionalConfig(hideCallRecording, hideConferences);
        }

        public HideCallRecording getHideCallRecording(){
            return HideCallRecording.parse(hideCallRecording);
        }

        public HideConferences getHideConferences() {
            return HideConferences.parse(hideConferences);
        }

        public void reset() {
            hideCallRecording = "0";
            hideConferences = "0";
        }

        public void save(SharedPreferences preferences) {
            preferences
                    .edit()
                    .putString("hideCallRecording", hideCallRecording)
                    .putString("hideConferences", hideConferences)
                    .apply();
        }

        @Override
        public String toString() {
            return "AdditionalConfig{" +
                    "hideCallRecording=" + getHideCallRecording() +
                    "\nhideConferences=" + getHideConferences() +
                    "\n}";
        }

        public AdditionalConfig() {

        }

        public AdditionalConfig(String hideCallRecording, String hideConferences) {
            this.hideCallRecording = hideCallRecording;
            this.hideConferences = hideConferences;
        }

        public enum HideConferences {
            VISIBLE, HIDDEN;

            /**
             * Any parse failure, including null, prints the stack trace and falls back to 0. The
             * default label shares the case-0 branch, so "1" gives HIDDEN, while "0", "7" or "abc"
             * give VISIBLE.
             */
            public static HideConferences parse(String value) {
                int intVal;

                try {
                    intVal = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    intVal = 0;
                }

                switch (intVal) {
                    default:
                    case 0:
                        return VISIBLE;
                    case 1:
                        return HIDDEN;
                }
            }
        }

        public enum HideCallRecording {
            VISIBLE, HIDDEN, VISIBLE_FOR_RECORDING_CONTROLLER;

            /**
             * Same parsing as HideConferences but with a third value: "2" gives
             * VISIBLE_FOR_RECORDING_CONTROLLER, "1" gives HIDDEN, and anything else gives VISIBLE.
             */
            public static HideCallRecording parse(String value) {
                int intVal;

                try {
                    intVal = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    intVal = 0;
                }

                switch (intVal) {
                    default:
                    case 0:
                        return VISIBLE;
                    case 1:
                        return HIDDEN;
                    case 2:
                        return VISIBLE_FOR_RECORDING_CONTROLLER;
                }
            }
        }
    }

    /**
     * SIP connection settings from the sip_config object; the ports are ints, with 0 as the Java
     * default when nothing sets them.
     */
    public static class SipConfig {
        @SerializedName("server")
        private String server;

        @SerializedName("tcp_port")
        private int tcpPort;

        @SerializedName("tls_port")
        private int tlsPort;

        @SerializedName("udp_port")
        private int udpPort;

        @SerializedName("external")
        private boolean external;

        @SerializedName("srv_domain")
        private String srvDomain;

        public String getServer() {
            return server;
        }

        public String getSrvDomain() {
            return srvDomain;
        }

        public int getTcpPort() {
            return tcpPort;
        }

        public int getTlsPort() {
            return tlsPort;
        }
    }

    /**
     * One name-value entry from the fields list; loadOptions copies each entry into optionValues.
     */
    public static class ConfigOption {
        @SerializedName("name")
        private String name;

        @SerializedName("value")
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
