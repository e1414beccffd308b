/*
 * Stand-in for AMap's location SDK: AMapLocationClient, which locates with Android's own
 * LocationManager: startLocation takes the newest last known location of the providers the mode
 * allows (Battery_Saving: network and passive; Device_Sensors: gps; Hight_Accuracy: all), finds its
 * city with Android's Geocoder, and hands the result to the listener on the main thread. Without a
 * fix (or without permission) the result carries an error code. Each start gives one result; the
 * callers only locate once.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {

    private final Context context;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        final AMapLocation result = locate();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(result);
                }
            }
        });
    }

    private boolean allowed(String provider) {
        switch (option.getLocationMode()) {
            case Battery_Saving:
                return !LocationManager.GPS_PROVIDER.equals(provider);
            case Device_Sensors:
                return LocationManager.GPS_PROVIDER.equals(provider);
            default:
                return true;
        }
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getAllProviders()) {
                if (!allowed(provider)) {
                    continue;
                }
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            AMapLocation failure = new AMapLocation("lbs");
            failure.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
            failure.setErrorInfo("缺少定位权限");
            return failure;
        }
        if (best == null) {
            AMapLocation failure = new AMapLocation("lbs");
            failure.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES);
            failure.setErrorInfo("定位失败，没有可用的位置信息");
            return failure;
        }
        AMapLocation result = new AMapLocation(best);
        result.setCity(findCity(best));
        return result;
    }

    private String findCity(Location location) {
        if (!Geocoder.isPresent()) {
            return "";
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                if (address.getLocality() != null) {
                    return address.getLocality();
                }
                if (address.getSubAdminArea() != null) {
                    return address.getSubAdminArea();
                }
                if (address.getAdminArea() != null) {
                    return address.getAdminArea();
                }
            }
        } catch (Exception e) {
            // no city for this point
        }
        return "";
    }
}
