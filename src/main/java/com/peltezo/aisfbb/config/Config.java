package com.peltezo.aisfbb.config;

import android.content.Context;

import com.peltezo.aisfbb.UserSettings;

/**
 * The proxy and thermal printer settings that SettingActivity saves.
 */
public class Config {
    public static final String KEY_PROXY = "proxy";
    public static final String KEY_HOST = "proxy-host";
    public static final String KEY_PORT = "proxy-port";
    public static final String KEY_IP_THERMAL = "ip-thermal";
    public static final String DEFAULT_PORT = "8080";

    private final UserSettings settings;

    public Config(Context context) {
        settings = new UserSettings(context);
    }

    /** "proxy" when the proxy is on, "" when it is off. */
    public String getProxy() {
        return settings.get(KEY_PROXY);
    }

    public String getHost() {
        return settings.get(KEY_HOST);
    }

    /** The proxy port, always a number. */
    public String getPort() {
        String port = settings.get(KEY_PORT);
        return port.matches("\\d+") ? port : DEFAULT_PORT;
    }

    public String getIpThermal() {
        return settings.get(KEY_IP_THERMAL);
    }
}
