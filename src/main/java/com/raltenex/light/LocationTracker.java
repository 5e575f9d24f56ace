/*
 * Tracks the device location through the GPS and network providers of LocationManager. The
 * constructor gets the manager and at once registers this object for updates, so a tracker keeps
 * listening until stopUpdates removes it. Meanwhile onLocationChanged replaces the one stored
 * Location. Callers test canGetLocation before reading coordinates, and can call showSettingsAlert
 * to offer the system location settings when there is none.
 */
package com.raltenex.light;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Keeps the latest location from the enabled GPS and network providers.
 */
public class LocationTracker implements LocationListener {

    private Context context;
    private LocationManager locationManager;
    private Location location;

    public LocationTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        requestLocation();
    }

    /**
     * Asks the enabled providers for updates and takes their last known location. Without the
     * location permission the providers refuse, and there is no location.
     */
    public void requestLocation() {
        // GPS is asked first and network second, so when both have a last known location the
        // network one overwrites the GPS one.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    // Updates come at most every 60000 ms and only after a move of 10 m. A
                    // SecurityException is caught per provider, so a refusal for one still lets
                    // the other register.
                    locationManager.requestLocationUpdates(provider, 60000, 10, this);
                    Location lastKnown = locationManager.getLastKnownLocation(provider);
                    if (lastKnown != null) {
                        location = lastKnown;
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        // A missing location gives 0, which is also a real coordinate, so only canGetLocation
        // tells the two cases apart.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    public void stopUpdates() {
        locationManager.removeUpdates(this);
    }

    /**
     * Tells that there is no location and offers the location settings.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Location");
        builder.setMessage("Location is not enabled. Do you want to go to the settings?");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
