/*
 * An IntentService that reverse-geocodes a Location passed in the intent on its worker thread. It
 * fills the logged-in user's location fields and posts them to the update_location API through
 * RestClient. Country, province and district are each taken from the first of up to 10 geocoder
 * results that supplies them. The intent must carry a ResultReceiver extra, or the work is
 * skipped. Nothing is stored unless a country name is found, and API failures are only shown as
 * toasts and logged.
 */
package vn.garrevel.dongdua;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import esse.dongdua.common.RequestResponse;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import vn.garrevel.dongdua.client.RestClient;

public class FetchAddressIntentService extends IntentService {
    private static final String TAG = "FetchAddressIService";
    private ResultReceiver mReceiver;
    public FetchAddressIntentService() {
        super(TAG);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The receiver is checked before any geocoding, so an intent without one ends here with no
        // network or API calls.
        mReceiver = intent.getParcelableExtra(RECEIVER);

        if (mReceiver == null) {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }
        // Get the location passed to this service through an extra.
        android.location.Location location = intent.getParcelableExtra(
                LOCATION_DATA_EXTRA);
        // Asks the geocoder for place names in Vietnamese where it has them.
        Geocoder geocoder = new Geocoder(this, new Locale("Vi"));

        // Stays null when geocoding throws, which leads to the empty branch below where nothing
        // happens.
        List<Address> addressList = null;

        try {
            // A blocking call, which runs here on the IntentService worker thread rather than the
            // main thread.
            addressList = geocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(),
                    10);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            Log.e(TAG, ioException.getMessage(), ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            // Catch invalid latitude or longitude values.
            Log.e(TAG, illegalArgumentException.getMessage()
                    + ". Latitude = " + location.getLatitude()
                    + ", Longitude = " +
                    location.getLongitude(), illegalArgumentException);
        }

        // Handle case where no address was found.
        if (addressList == null || addressList.size() == 0) {

        } else {
            // Each part comes from the first address that supplies it, so the parts may come from
            // different results. For example, if result 1 has country and province but no
            // sub-admin area and result 2 has one, the district comes from result 2.
            String province = null;
            String district = null;
            String nation = null;
            for(Address address: addressList) {
                if(nation == null) {
                    nation = address.getCountryName();
                }
                if(province == null) {
                    province = address.getAdminArea();
                }

                if(district == null)
                    district = address.getSubAdminArea();

                if(nation != null && province != null && district != null)
                    break;
            }

            // Only the country is required. Province and district may still be null, and they are
            // stored and sent as they are.
            if(nation != null) {
                // Requires DongDuaApp's user to be set; otherwise getLoggedInUser returns null here.
                DongDuaApp.getLoggedInUser().setLatitude(location.getLatitude());
                DongDuaApp.getLoggedInUser().setLongitude(location.getLongitude());
                DongDuaApp.getLoggedInUser().setDistrict(district);
                DongDuaApp.getLoggedInUser().setProvince(province);
                DongDuaApp.getLoggedInUser().setNation(nation);

                RestClient client = DongDuaApp.getClient();

                // Parameters l1 to l3 carry district, province and country, while lat and long
                // carry the raw coordinates just stored on the user.
                client.addParam("l1",DongDuaApp.getLoggedInUser().getDistrict());
                client.addParam("l2",DongDuaApp.getLoggedInUser().getProvince());
                client.addParam("l3",DongDuaApp.getLoggedInUser().getNation());
                client.addParam("lat",DongDuaApp.getLoggedInUser().getLatitude());
                client.addParam("long",DongDuaApp.getLoggedInUser().getLongitude());
                try {
                    // A synchronous call on the worker thread. The shared Gson parses the reply,
                    // and code 0 counts as success with nothing more to do.
                    String resultStr = client.callAPI("update_location");
                    RequestResponse requestResponse = DongDuaApp.gson.fromJson(resultStr, RequestResponse.class);
                    if(requestResponse.getCode() == 0) {

                    } else {
                        Toast.makeText(this, "Fail to update location:"+ requestResponse.getDesc(), Toast.LENGTH_LONG).show();
                    }
                }catch(Exception ee) {
                    ee.printStackTrace();
                    Toast.makeText(this, "Fail to update location:"+ ee.getMessage(), Toast.LENGTH_LONG).show();
                    Log.i(TAG, ee.getMessage(), ee);
                }
            }
        }

    }
    private static final String PACKAGE_NAME = "vn.garrevel.dongdua";
    /**
     * Extra keys are built from the package name. Callers must put the receiver and the location
     * under these exact keys.
     */
    static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";

    static final int SUCCESS_RESULT = 0;

    static final int FAILURE_RESULT = 1;

}
