/*
 * Startup screen that sends a signed-in user on to the home screen or to registration, and a
 * signed-out user to login. onActivityCreated reads the Firebase user into currentUser, starts
 * emoticon loading and sets a first auth header. Once location permission is granted, onStart or
 * the permission callback runs GetMyUserInfo, which reads currentUser and asks the server for the
 * account. On success it replaces the header and swaps in the next screen. The fragment lifecycle
 * calls onActivityCreated before onStart, so currentUser is set before the task reads it.
 */
package vn.garrevel.dongdua;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.User;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import vn.garrevel.dongdua.client.RestClient;
import vn.garrevel.dongdua.common.Emoticon;
import vn.garrevel.dongdua.home.HomeTabHost;
import vn.garrevel.dongdua.login.LoginScreen;
import vn.garrevel.dongdua.login.RegistrationScreen;

public class LoadingScreen extends CommonScreen {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "LoadingScreen onCreateView ------------------------------------------------");
        rootView = inflater.inflate(R.layout.loading_screen, container, false);
        return rootView;
    }

    @Override
    public boolean hasShowToolBar() {
        return false;
    }

    @Override
    public String myTitle() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "LoadingScreen onActivityCreated ");
        // A null user means nobody is signed in, so the login screen replaces this one.
        currentUser = DongDuaApp.getFirebaseAuth().getCurrentUser();
        if (currentUser == null) {
            // User is signed out
            // replace LoadingScreen = LoginScreen
            LoginScreen login = new LoginScreen();
            ((MainActivity) getActivity()).replaceScreen(login, false);
        } else {
            // Emoticon loading runs in the background and does not hold up the header setup below
            // or the account lookup.
            new LoadEnvironmentTask().execute();

            //Create auth header
            try {
                // The header is "email|uid" encrypted with the bundled public key and
                // Base64-encoded with NO_WRAP, which keeps it on one line as a header value needs;
                // any failure is only logged, and the header is then not set.
                Cipher cipher = creatEncryptCipher();
                DongDuaApp.setRestClientAuthenticateHeader(
                        Base64.encodeToString(
                                cipher.doFinal((currentUser.getEmail() + "|" + currentUser.getUid()).getBytes("UTF-8")),
                                Base64.NO_WRAP));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Set in onActivityCreated and read by GetMyUserInfo on its background thread.
     */
    FirebaseUser currentUser;

    class GetMyUserInfo extends AsyncTask<Void, Void, RequestResponse> {

        @Override
        protected RequestResponse doInBackground(Void... voids) {
            try {
                RestClient client = DongDuaApp.getClient();
                // The stored id is keyed by Firebase uid, so each account on the device keeps its
                // own; the fid parameter is sent only when an id is stored.
                String facebook_id = prefs.getString("facebook_id" + currentUser.getUid(), null);
                if (facebook_id != null) client.addParam("fid", facebook_id);
                String result = client.callAPI("get_my_account");
                Log.d(TAG, "result=" + result);
                return DongDuaApp.gson.fromJson(result, RequestResponse.class);

            } catch (Exception e) {
                e.printStackTrace();
                // -999 marks a local failure; like any nonzero code, it ends in onPostExecute's
                // error dialog, which shows the exception message.
                return new RequestResponse(-999, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(RequestResponse result) {
            // Nothing is shown once the user has left the screen.
            if (getActivity() == null) return;
            // Code 0 is success, and desc carries the account as JSON; Gson returns null for a
            // null desc, which takes the registration branch.
            if (result.getCode() == 0) {
                String value = result.getDesc();
                User user = DongDuaApp.gson.fromJson(value, User.class);
                CommonScreen screen;
                if (user != null) {
                    //Login success
                    Cipher cipher = creatEncryptCipher();
                    // Starts empty, so that if encryption throws, an empty header is still set
                    // below.
                    byte[] header = new byte[0];
                    // The second header adds the server's user id to the first; the whole string
                    // must fit in one RSA block, since doFinal on this cipher encrypts a single
                    // block.
                    String data = user.getEmail() + "|" + currentUser.getUid()+"|"+user.getId();
                    try {
                        header = cipher.doFinal(data.getBytes("UTF-8"));
                    } catch (IllegalBlockSizeException e) {
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    DongDuaApp.setRestClientAuthenticateHeader(Base64.encodeToString(header, Base64.NO_WRAP));
                    //set user profile
                    DongDuaApp.setUser(user);
                    //Get Location Address
                    ((MainActivity) getActivity()).getLocationAddress();
                    ((MainActivity) getActivity()).loadMenuHeader();
                    //update TIM
                    ((MainActivity) getActivity()).updateTIM();

                    // Home opens only after the user is stored and the main activity's location,
                    // menu header and TIM updates have been called.
                    screen = new HomeTabHost();
                } else {
                    //Need registration
                    Log.i(TAG, "Chua dang ky user len Cloud");
                    screen = new RegistrationScreen();
                }
                ((MainActivity) getActivity()).replaceScreen(screen, false);
            } else {
                //error
                ((MainActivity) getActivity()).showDialogFragment("Lỗi", result.getDesc());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location permission request is handled here. Other codes go to super only.
        if (requestCode == MainActivity.REQUEST_PERMISSIONS_REQUEST_CODE) {
            // Only the first grant result is read; the account lookup starts once it is granted.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted.
                new GetMyUserInfo().execute();
            } else {
                // Permission denied.

                // Notify the user via a SnackBar that they have rejected a core permission,
                // offering a shortcut to the app settings screen.
                ((MainActivity) getActivity())
                        .showSnackbar("Bạn vừa từ chối cho phép xác định vị trí, nhưng app không thể hoạt động nếu không được cho phép xác định vị trí",
                                "Cài đặt", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Build intent that displays the App settings screen.
                                        Intent intent = new Intent();
                                        intent.setAction(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // Package URI for this app's settings screen; the name is
                                        // written out, so it has to match the application id.
                                        Uri uri = Uri.fromParts("package",
                                                "vn.garrevel.dongdua", null);
                                        intent.setData(uri);
                                        // NEW_TASK opens the settings screen in its own task.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the account lookup repeats each time this screen becomes visible
        // with permission granted; without permission, the result arrives in
        // onRequestPermissionsResult instead.
        if (!((MainActivity) getActivity()).checkPermissions()) {
            ((MainActivity) getActivity()).requestPermissions();
        } else {
            if (DongDuaApp.getFirebaseAuth().getCurrentUser() != null)
                new GetMyUserInfo().execute();
        }
    }

    /**
     * Reads exactly 294 bytes of X.509-encoded RSA public key from assets and returns a cipher
     * that encrypts with it using PKCS#1 padding. readFully throws if the asset is shorter, and
     * any error makes the method return null.
     */
    Cipher creatEncryptCipher() {
        try {
            DataInputStream dis = new DataInputStream(getActivity().getAssets().open("public_key.der"));
            byte[] publicKeyBytes = new byte[294];
            dis.readFully(publicKeyBytes);
            dis.close();
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //Load DongDua enviroment
    class LoadEnvironmentTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            //Load Default Emoticon
            if (DongDuaApp.getEmoticons().size() == 0) {
                loadEmoticon();
            }
            return null;
        }
    }

    void loadEmoticon() {
        try {
            String strJSON = loadJSONFromAsset();
            ArrayList<Emoticon> listEmo = new Gson().fromJson(strJSON, new TypeToken<ArrayList<Emoticon>>() {
            }.getType());
            //create emoticons hash
            Map<Pattern, Bitmap> emoticons = new HashMap<>();
            // Each text alias of an emoticon becomes its own key pointing at the same image file,
            // which is decoded once per alias. Pattern.quote makes symbols such as ":)" match
            // literally rather than as regex syntax, and an image that fails to decode is stored
            // as null.
            for (Emoticon emo : listEmo) {
                for (String str : emo.getText()) {
                    String path = "emoticon/yahoo/" + emo.getImg();
                    emoticons.put(Pattern.compile(Pattern.quote(str)), getBitmapFromAssert(path));
                }
            }
            // The map is published only after it is fully built, so other code never sees it
            // partly filled.
            DongDuaApp.setEmoticons(emoticons);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole asset into a buffer sized by available() and builds a String with the
     * platform default charset; on IOException it returns null, which makes the parse in
     * loadEmoticon fail and its catch end the load.
     */
    public String loadJSONFromAsset() {
        String json = null;
        try {
            InputStream is = getActivity().getAssets().open("emo.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Returns null when the asset cannot be opened or decoded; the finally block closes the stream
     * and ignores close errors, including the one raised when open failed and istr is still null.
     */
    Bitmap getBitmapFromAssert(String fileName) {
        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            AssetManager assetManager = getActivity().getAssets();
            istr = assetManager.open(fileName);
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                istr.close();
            } catch (Exception e) {
            }
        }

        return bitmap;
    }
}
