/*
 * Shows one image from an ImagePageAdapter as a page inside a pager. newInstance stores the
 * adapter and position in fields, onCreateView inflates the page layout, and onResume looks up the
 * Image at that position and hands it to Glide. On mobile data with the low-image setting on (it
 * defaults to true), Glide loads a backend URL built from the image id; otherwise it loads the
 * Firebase Storage object named by the image link. Any exception during that lookup and load is
 * shown in a dialog through MainActivity.
 */
package vn.garrevel.dongdua.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.firebase.storage.StorageReference;

import esse.dongdua.common.Image;

import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.GlideApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;

public class ImageViewFragment extends Fragment {
    static final String TAG = ImageViewFragment.class.getCanonicalName();
    ImagePageAdapter adapter;
    View rootView;
    int index;
    SharedPreferences prefs;
    public Image getImage()
    {
        // The image is looked up in the adapter on each call rather than kept, so the result
        // follows whatever the adapter currently holds at this index.
        return adapter.getItemAtIndex(index);
    }
    private void setImagePageAdapter(ImagePageAdapter pagerAdapter, int index)
    {
        // These fields are set only here, through newInstance; a fragment built with the plain
        // constructor keeps adapter null and onResume then skips loading.
        adapter = pagerAdapter;
        this.index = index;
    }
    static public ImageViewFragment newInstance(ImagePageAdapter pagerAdapter, int index)
    {
        ImageViewFragment fragment = new ImageViewFragment();
        fragment.setImagePageAdapter(pagerAdapter, index);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.imageview, container, false);
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        Log.i(TAG, "onResume");
        // Without an adapter there is no Image to show, so the page stays empty instead of
        // throwing.
        if(adapter == null) {
            Log.i(TAG, "Why adapter is null");
            return;
        }
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            Image image = adapter.getItemAtIndex(index);
            // rootView was set in onCreateView, which runs before onResume.
            ImageView imageView = rootView.findViewById(R.id.imageview_img);

            // On mobile data, load the reduced image unless the user turned that setting off
            boolean isMobileConnection = ((MainActivity)getActivity()).isMobileDataNetworkConnection();
            // Starts as true so that only the mobile-data case reads the preference; for example,
            // on Wi-Fi isMobileConnection is false, the condition below fails and the Firebase
            // branch runs.
            boolean isLowImage = true;
           if(isMobileConnection)
            isLowImage = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(getString(R.string.setting_low_image_3g), true);

           if(isMobileConnection && isLowImage) {
                // Only the image id travels here, as a query parameter, so this branch does not
                // depend on the image link.
                String url = "https://app-backend.example/images?id="+image.getId();
                GlideApp.with(getActivity()).load(url)
                        .placeholder(R.mipmap.loading_image)
                        .error(R.mipmap.default_avatar)
                        .into(imageView);
           }
           else {
                StorageReference httpsReference = DongDuaApp.getFirebaseStorage().getReferenceFromUrl("gs://app-backend.example/upload/images/" + image.getLink());
                GlideApp.with(getActivity()).load(httpsReference)
                        .placeholder(R.mipmap.loading_image)
                        .error(R.mipmap.default_avatar)
                        .into(imageView);
            }
        }
        catch (Exception e){
            ((MainActivity)getActivity()).showDialogFragment("Lỗi", e.getMessage());
        }
    }
}
