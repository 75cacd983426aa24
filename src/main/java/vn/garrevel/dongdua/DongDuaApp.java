/*
 * The Application subclass doubles as a process-wide static holder for the logged-in user, the
 * Authorization header for RestClient, lazily created Firebase handles and the emoticon map. It
 * also offers helpers for smiley rendering, distance, relative time, profile lists and activity
 * logs. All state is static and therefore shared by every caller. The Firebase getters recreate
 * their handles on the next call after onMainActivityDestroy clears them, but the user and the
 * header stay null until their setters run again. onCreate builds the AppContainer that owns
 * billing.
 */
package vn.garrevel.dongdua;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;

import esse.dongdua.common.Profile;
import esse.dongdua.common.Update;
import esse.dongdua.common.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import vn.garrevel.dongdua.billing.BillingDataSource;
import vn.garrevel.dongdua.client.RestClient;

public class DongDuaApp  extends Application {
    private static final String TAG =  "DongDuaApp";
    public static final String ENDPOINT= "https://app.example/api/";
    /**
     * Shared Gson instance, used here to log updates and by FetchAddressIntentService to parse API
     * responses.
     */
    public static Gson gson = new Gson();

    /**
     * Copied into every RestClient that getClient builds. It is null until
     * setRestClientAuthenticateHeader runs, and null again after onMainActivityDestroy.
     */
    private static String restClientAuthenticateHeader;

    private static User user ;
    public AppContainer appContainer;

    /**
     * Maps a regex to the bitmap that replaces its matches. The map starts empty, so addSmiles
     * changes nothing until setEmoticons supplies one.
     */
    private static Map<Pattern, Bitmap> emoticons = new HashMap<Pattern, Bitmap>();
    private static final android.text.Spannable.Factory spannableFactory = android.text.Spannable.Factory.getInstance();

    private static FirebaseAuth firebaseAuth;

    private static FirebaseDatabase database;
    private static FirebaseStorage firebaseStorage;

    private static LocationManager locationManager;
    public static void setRestClientAuthenticateHeader(String restClientAuthenticateHeader) {
        DongDuaApp.restClientAuthenticateHeader = restClientAuthenticateHeader;
    }

    public static FirebaseDatabase getFirebaseDatabase() {
        // Created on first use and reused afterwards. It is recreated after onMainActivityDestroy
        // nulls it.
        if (database == null) {
            database = FirebaseDatabase.getInstance();
        }
        return database;
    }

    /**
     * Ends the session state. After this, getLoggedInUser returns null, and callers that
     * dereference it fail until setUser runs again. Those callers include changeAvatarUpdateLog
     * and FetchAddressIntentService.
     */
    public static void onMainActivityDestroy() {
        user = null;
        database = null;
        firebaseAuth = null;
        restClientAuthenticateHeader = null;
        firebaseStorage = null;
    }

    public static FirebaseAuth getFirebaseAuth() {
        if (firebaseAuth == null) {
            firebaseAuth = FirebaseAuth.getInstance();
        }
        return firebaseAuth;
    }

    /**
     * Builds a new RestClient on every call and adds the header value current at that moment. A
     * header set later does not reach clients already built.
     */
    public static RestClient getClient() {
        RestClient client = new RestClient();
        client.addHeader("Authorization",restClientAuthenticateHeader);
        return client;
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes affect later addSmiles calls.
     */
    public static Map<Pattern, Bitmap> getEmoticons() {
        return emoticons;
    }

    public static void setEmoticons(Map<Pattern, Bitmap> emoticons) {
        DongDuaApp.emoticons = emoticons;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds the AppContainer, whose field initializer obtains the BillingDataSource once per
        // application start.
        appContainer = new AppContainer();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    public static FirebaseStorage getFirebaseStorage() {
        if (firebaseStorage == null) {
            firebaseStorage = FirebaseStorage.getInstance();
        }
        return firebaseStorage;
    }

    public static final String FIREBASE_IMAGE_URL = "gs://app.example/upload/images/";
    /**
     * Earth radius in kilometres, which makes calculateDistance return kilometres.
     */
    public static final double AVERAGE_RADIUS_OF_EARTH = 6371;



    public static final String PREFS_KEY_FACEBOOK_ID =  "facebook_id";


    public static final String PREFS_KEY_LAST_LATITUDE =  "last_latitude";
    public static final String PREFS_KEY_LAST_LONGTITUDE =  "last_longtitude";
    public static final String PREFS_KEY_LAST_DISTRICT =  "last_district";
    public static final String PREFS_KEY_LAST_PROVINCE =  "last_province";
    public static final String PREFS_KEY_LAST_NATION =  "last_nation";

    public static final String CLOUD_IMAGE_AVATAR_URL =  "https://app.example/images?s=64&c=true&id=";
    public static final String CLOUD_IMAGE_LOW_3G_URL =  "https://app.example/images?id=";
    public static final String CLOUD_IMAGE_AVATAR_FROM_USER_ID_URL =  "https://app.example/avatars?id=";


    public static final String CHAT_MESSAGE_CHILD = "messages";



    public static User getLoggedInUser() {
        return user;
    }
    public static void setUser(User user_) {
        user = user_;
    }

    /**
     * Turns every match of every emoticon pattern into an ImageSpan and returns true if at least
     * one span was set. Each pattern scans the whole text in turn. When two patterns match the
     * same characters, the later pattern meets the earlier one's span: a span lying fully inside
     * the new match is replaced, while a span reaching outside it blocks the new span.
     */
    public static boolean addSmiles(Context context, Spannable spannable) {
        boolean hasChanges = false;
        for (Map.Entry<Pattern, Bitmap> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
                boolean set = true;
                // Drop image spans inside the match; stop at the first one that reaches outside it
                for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else {
                        // Spans removed earlier in this loop stay removed, even though this match
                        // now gets no image.
                        set = false;
                        break;
                    }
                if (set) {
                    hasChanges = true;
                    Bitmap bmp = entry.getValue();
                    int width = bmp.getWidth(), height = bmp.getHeight();
                    // Each side is raised to at least 32 and then treated as dp. For example, a
                    // 20x40 bitmap becomes 32x40 dp, which on a screen of density 2.0 is scaled to
                    // 64x80 pixels.
                    if(width<32) width =32;
                    if(height<32) height =32;

                    // A scaled copy is made for each match, so a text with many smileys creates
                    // one bitmap per occurrence.
                    bmp = Bitmap.createScaledBitmap(bmp, dpToPx(context,width), dpToPx(context,height), true);
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps characters typed at either edge of the match
                    // out of the image span.
                    spannable.setSpan(new ImageSpan(context, bmp), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return hasChanges;
    }

    /**
     * Wraps the text in a new Spannable and decorates it. The hasChanges result is dropped, so
     * callers get a Spannable even when no pattern matched.
     */
    public static android.text.Spannable getSmiledText(Context context, CharSequence text) {
        Spannable spannable = spannableFactory.newSpannable(text);
        addSmiles(context, spannable);
        return spannable;
    }


    /**
     * Haversine distance in kilometres, not rounded. Example: points 1 degree of
     * latitude apart give about 111.19. Returns -1 when either coordinate differs by more than 1000, which
     * real degree values cannot reach.
     */
    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
        if(Math.abs(lat1-lat2)>1000 || Math.abs(lon1-lon2)>1000) {
            return -1;
        }
        // These lines apply the haversine formula: a is the haversine of the central angle and c
        // is that angle in radians. For example, for (0,0) and (0,90), lonDistance is pi/2, a is
        // 0.5 and c is pi/2, so the result is 6371 * pi/2, about 10007.5 km.
        double latDistance = Math.toRadians(lat1 - lat2);
        double lonDistance = Math.toRadians(lon1 - lon2);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return AVERAGE_RADIUS_OF_EARTH * c;
    }
    /**
     * Shared formatter, used only for entries older than 14 days. It formats in the device's
     * default time zone.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    public static String calculateTime(long created_time) {
        try {
            long now = System.currentTimeMillis();
            Date time = new Date();
            time.setTime(created_time);
            // Elapsed time in whole minutes, truncated toward zero. A created_time in the future
            // gives a negative period and falls into the first branch.
            long period = (now - time.getTime()) / 60000;
            long numOfDays = 0;
            // Integer division picks the unit. For example, 150 minutes gives 2 hours and 3000
            // minutes gives 2 days. From 20160 minutes (14 days) on, the absolute date is printed
            // instead.
            if (period <= 1) {
                return "vài giây trước";
            } else if (period < 60) {
                return period + " phút trước";
            } else if (period < 1440) {
                period = period / 60;
                return period + " giờ trước";
            } else if (period < 1440 * 14) {
                numOfDays = period / 1440;
                return numOfDays + " ngày trước";
            } else {
                return sdf.format(time);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
            return "không rõ thời điểm";
        }
    }

    /**
     * Scales by the display density and truncates to int. For example, 32 dp at density 1.5 gives
     * 48 pixels.
     */
    public static int dpToPx(Context context,int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }



    /**
     * A linear scan that returns the first profile whose type equals key, or null for an empty
     * list or when nothing matches.
     */
    public static Profile getProfileFromKey(ArrayList<Profile> mProfileList, int key) {
        for(int i = 0 ; i< mProfileList.size(); i++) {
            Profile profile = mProfileList.get(i);
            if(profile.getProfile_type() == key) {
                return profile;
            }
        }
        return null;
    }
    /**
     * Sets the content on every profile of that type, not just the first, and leaves their names
     * unchanged. Only when none match does it append a new profile carrying the name.
     */
    public static void setProfileFromKey(ArrayList<Profile> mProfileList, int key,String name, String content) {
        boolean found = false;
        for(int i = 0 ; i< mProfileList.size(); i++) {
            Profile profile = mProfileList.get(i);
            if(profile.getProfile_type() == key) {
               profile.setContent(content);
                found = true;
            }
        }
        if(!found) {
            Profile profile = new Profile();
            profile.setProfile_type(key);
            profile.setContent(content);
            profile.setName(name);
            mProfileList.add(profile);
        }
    }

    /**
     * Requires setUser to have run, because getLoggedInUser is dereferenced here.
     */
    public static void changeAvatarUpdateLog(long image_id) {
        Update update = new Update();
        update.setImage(image_id);
        update.setUpdate_content("đã thay đổi hình đại diện");
        update.setUpdate_type(Update.UPDATE_TYPE_CHANGE_AVATAR);
        update.setUser(getLoggedInUser());
        update.setUser_id(getLoggedInUser().getId());
        updateLog(update);
    }
    public static void changeProfileUpdateLog(String key,String content) {
        Update update = new Update();
        update.setUpdate_type(Update.UPDATE_TYPE_CHANGE_PROFILE);
        // The text is the prefix plus key, a colon and content, so a null key or content appears
        // as the word null. Like the avatar log, this needs a logged-in user.
        update.setUpdate_content("đã cập nhật " + key +":"+content);
        update.setUser_id(getLoggedInUser().getId());
        update.setUser(getLoggedInUser());
        updateLog(update);
    }
    /**
     * Reads only the newest child under "updates"; Firebase push keys sort by creation time, so
     * orderByKey with limitToLast(1) finds it. If that entry belongs to the same user, it is
     * overwritten; otherwise a new child is pushed. Consecutive updates by one user therefore
     * collapse into one entry, while an update by anyone else in between starts a new one. The
     * write happens later, on the listener callback, not before this method returns.
     */
    private static void updateLog(final Update update) {
        Log.i(TAG, "update=" + gson.toJson(update));
        final DatabaseReference mDatabaseReference = getFirebaseDatabase().getReference().child("updates");
        mDatabaseReference.orderByKey().limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                boolean found = false;
                for (DataSnapshot updateSnapshot : dataSnapshot.getChildren()) {
                    Log.i(TAG, updateSnapshot.toString());
                    Update latestUpdate =  updateSnapshot.getValue(Update.class);
                    Log.i(TAG,  "updateSnapshot.getKey()=" + gson.toJson(latestUpdate));
                    if(latestUpdate.getUser_id() == update.getUser_id()) {
                        found = true;
                        mDatabaseReference.child(updateSnapshot.getKey()).setValue(update);
                        break;
                    }
                }
                if(!found) {
                    // Reached when the node is empty or when the last entry belongs to another
                    // user.
                    mDatabaseReference.push().setValue(update);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }


    /**
     * Failures, such as calling from a thread without a Looper, are logged instead of thrown.
     */
    public static void toastMakeText(Context context, String msg) {
        try {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } catch (Exception ee) {
            Log.d(TAG, "Toast error=" + ee.getMessage());
        }
    }
    /**
     * A non-static inner class, so it can pass DongDuaApp.this as the Context. It requests a
     * billing source for three product ids, with the last two arguments null.
     */
    public class AppContainer {
        public final BillingDataSource billingDataSource = BillingDataSource.getInstance(
                DongDuaApp.this, new String[]{"tim", "tim1", "tim2"}, null, null);

        public AppContainer() {

        }
    }
}
