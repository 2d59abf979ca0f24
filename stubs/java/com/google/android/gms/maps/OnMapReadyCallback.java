// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of Google Play services' maps client
// (which needs the Play services app on a device).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
