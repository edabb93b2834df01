/*
 * Network helpers: reading airplane mode, querying mobile data through reflection, and resolving a
 * URL's host to an IPv4 address with retries. pingHost chains extractHost, which cuts a URL down
 * to its host name, with resolveIpv4 inside a retry loop, and errors go to the logger of the
 * ServiceRegistry given to the constructor.
 */
package com.pelvabex.sugarsync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtil {

    private ServiceRegistry services;

    public NetworkUtil(ServiceRegistry registry) {
        services = registry;
    }

    private String extractHost(String url) {
        String hostName = url;
        int schemeEnd = hostName.indexOf("://");
        if (schemeEnd > 0) {
            hostName = hostName.substring(schemeEnd + 3);
        }
        int ixPort = hostName.indexOf(':');
        if (ixPort >= 0) {
            hostName = hostName.substring(0, ixPort);
        }
        int ixPath = hostName.indexOf('/');
        if (ixPath >= 0) {
            hostName = hostName.substring(0, ixPath);
        }
        int ixQuestion = hostName.indexOf('?');
        if (ixQuestion >= 0) {
            hostName = hostName.substring(0, ixQuestion);
        }
        return hostName;
    }

    public boolean isReachable(String url) {
        return false;
    }

    private int resolveIpv4(String host) {
        InetAddress apiAddress;
        try {
            apiAddress = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return -1;
        }
        byte[] addrBytes = apiAddress.getAddress();
        return ((addrBytes[3] & 0x000000FF) << 24)
                   | ((addrBytes[2] & 0x000000FF) << 16)
                   | ((addrBytes[1] & 0x000000FF) << 8)
                   | (addrBytes[0] & 0x000000FF);
    }

    /**
     * A missing setting defaults to 0, meaning off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isMobileDataEnabled() {
        Context context = AndroidApp.getContext();
        if (isAirplaneModeOn(context)) {
            return false;
        }
        // Looks up getMobileDataEnabled on the manager's runtime class, where getDeclaredMethod
        // only sees methods declared on that exact class, and makes it accessible; any failure is
        // logged and reported as false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean)method.invoke(cm);
        } catch (Exception x) {
            services.logger.error("Exception", x);
            return false;
        }
    }

    /**
     * Resolves up to 10 times with a 2 s pause after each failure, so an unresolvable host takes
     * about 20 s and gives -1. An empty extracted host falls back to the raw addr, and an
     * interrupt ends the loop early.
     */
    public int pingHost(String addr) {
        String host = extractHost(addr);
        services.logger.debug("Source address: " + addr);
        services.logger.debug("Destination host address to route: " + host);
        if (TextUtils.isEmpty(host)) {
            host = addr;
        }
        int counter = 10;
        int result = -1;
        while (counter > 0) {
            try {
                result = resolveIpv4(host);
                if (-1 != result) {
                    break;
                }
                // wait before the next resolve attempt
                Thread.sleep(2000L);
                --counter;
            } catch (InterruptedException e) {
                services.logger.error("Exception", e);
                break;
            }
        }
        return result;
    }


}
