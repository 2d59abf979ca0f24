// Stand-in for com.google.android.gms.maps.GoogleMapOptions of Google Play services' maps client
// (which needs the Play services app on a device). The project sets no option.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public GoogleMapOptions() {
    }
}
