package vn.garrevel.dongdua;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Test side only: stands in for the phone's geocoder; answers the address set last (Robolectric's keeps one per Geocoder instance). */
@Implements(Geocoder.class)
public class HostGeocoder {
    static List<Address> addresses;

    static void at(String district, String province, String nation) {
        Address address = new Address(new Locale("vi"));
        address.setSubAdminArea(district);
        address.setAdminArea(province);
        address.setCountryName(nation);
        addresses = Collections.singletonList(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
        return addresses;
    }
}
