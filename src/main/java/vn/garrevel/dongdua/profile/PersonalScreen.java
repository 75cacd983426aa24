/*
 * Profile screen for the logged-in user: a swipeable pager of their uploaded images with an index
 * label, plus buttons to edit or view the profile, upload, delete, and make the shown image the
 * avatar. onActivityCreated finds every view, attaches every listener, builds the ImagePageAdapter
 * when none exists and, if it is empty, starts GetMyImageList to fill it from the server. The
 * avatar button's look and enabled state are updated on page selection, after the list loads,
 * after a successful set-avatar call and after a deletion. Network calls run in AsyncTasks off the
 * main thread, and views are touched only in their onPostExecute.
 */
package vn.garrevel.dongdua.profile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.google.gson.reflect.TypeToken;

import esse.dongdua.common.Image;
import esse.dongdua.common.RequestResponse;

import java.lang.reflect.Type;
import java.util.ArrayList;

import vn.garrevel.dongdua.AlertDialogFragment;
import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.SlidingLayer;
import vn.garrevel.dongdua.client.RestClient;

public class PersonalScreen extends CommonScreen {
    /**
     * These view fields are assigned in onActivityCreated and stay null until then.
     */
    TextView tvNoavatarNotify;
    View editProfileButton, viewProfileButton,addImageButton,delImageBt,setAvatar, closeSliding;
    ViewPager viewPager;
    SlidingLayer slidingLayer;
    ImagePageAdapter pagerAdapter;
    TextView tvImgIndex;
    TextView setAvatarTitle;
    ImageView setAvatarImg;
    /**
     * Holds the previous scroll state so onPageScrollStateChanged can recognise a drag that has
     * just settled to idle.
     */
    int lastViewPagerState=0;
    /**
     * Kept in a field so the dialog's own callbacks can dismiss it.
     */
    AlertDialogFragment alertDialogFragment;
    @Override
    public String myTitle(){
        // Reads the logged-in user on every call, so it assumes a user is set while this screen
        // exists.
        return "Hồ sơ - " +DongDuaApp.getLoggedInUser().getFullname();
    }
    public PersonalScreen()
    {
        super();
        // showSearchSettingButton is inherited from CommonScreen and is switched off for this
        // screen.
        showSearchSettingButton = false;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // rootView is the inherited field that every findViewById in this class searches.
        rootView = inflater.inflate(R.layout.personal_screen, container, false);
        return rootView;
    }
    /**
     * Shows the no-avatar notice only when the user's avatar id is zero or negative, and rewrites
     * the index label from the pager's current position and the adapter's count; it needs the
     * views wired in onActivityCreated.
     */
    void updateViewOnUpdateImage() {
        if (DongDuaApp.getLoggedInUser().getAvatar() <= 0) {
            tvNoavatarNotify.setText("Bạn chưa đặt ảnh đại diện," +
                    " vui lòng click Đặt Avatar để chọn một ảnh đại diện");
            rootView.findViewById(R.id.personal_screen_add_image_notify_frame).setVisibility(View.VISIBLE);
            setAvatar.setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.personal_screen_add_image_notify_frame).setVisibility(View.GONE);
            setAvatar.setVisibility(View.VISIBLE);
        }
        // Example: three images with current item 1 gives "2/3"; an empty adapter gives "0" with
        // no slash.
        tvImgIndex.setText(pagerAdapter.getCount() == 0 ? "0" : (viewPager.getCurrentItem() + 1) + "/" + pagerAdapter.getCount());
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "Personal onResume");
        updateViewOnUpdateImage();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MainActivity mainActivity = (MainActivity)getActivity();

        // Returning here leaves every view unwired, so nothing below runs without a live
        // MainActivity.
        if(mainActivity==null || mainActivity.isFinishing()) {
            Log.i(TAG, "Why activity is null:"+mainActivity);
            return;
        }
        mainActivity.setTitle(DongDuaApp.getLoggedInUser().getFullname());
        slidingLayer = rootView.findViewById(R.id.personal_screen_sliding_layout);

        closeSliding = rootView.findViewById(R.id.personal_screen_close_sliding);
        closeSliding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is requested only when the layer is open, so a tap on an already closed
                // layer does nothing.
                if(slidingLayer.isOpened())
                    slidingLayer.closeLayer(true);
            }
        });
        editProfileButton = rootView.findViewById(R.id.personal_screen_edit_profile);
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileFragment commonScreen = new EditProfileFragment();
                ((MainActivity) getActivity()).replaceFragment(commonScreen, true);
            }
        });


        viewProfileButton = rootView.findViewById(R.id.personal_screen_view_profile);
        viewProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile view is built and placed inside the sliding layer only when it
                // opens; bringToFront makes the layer draw above the pager and the rest of the
                // screen.
                if (!slidingLayer.isOpened()) {
                    slidingLayer.openLayer(true);
                    ViewProfileScreen viewProfileScreen = ViewProfileScreen.newInstance(DongDuaApp.getLoggedInUser());
                    ((MainActivity) getActivity()).replaceScreenInScreen(R.id.view_friend_screen_profile_fragment, viewProfileScreen);
                    slidingLayer.bringToFront();
                }
            }
        });
        tvNoavatarNotify = rootView.findViewById(R.id.personal_screen_add_image_notify_tv);
        addImageButton = rootView.findViewById(R.id.personal_screen_add_image_bt);
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guest account cannot upload images
                if(DongDuaApp.getLoggedInUser().getId() == 7){
                    ((MainActivity) getActivity()).showDialogFragment("",
                            "Bạn đang là Khách thăm quan. Vui lòng đăng ký tài khoản mới để thực hiện chức năng này!", false);
                    return ;
                }
                UploadImageScreen commonScreen = new UploadImageScreen();
                ((MainActivity) getActivity()).replaceScreen(commonScreen);
            }
        });

        setAvatar = rootView.findViewById(R.id.personal_screen_set_avatar_bt);
        setAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no images there is nothing to make the avatar, so an error dialog is shown
                // instead.
                if(pagerAdapter.getCount() == 0){
                    ((MainActivity)getActivity()).showDialogFragment("Lỗi", "Bạn chưa có ảnh. Vui lòng upload ảnh trước!");
                    return;
                }
                // The cast relies on the adapter returning ImageViewFragment pages; the image is
                // taken from the page showing now.
                ImageViewFragment imageViewFragment = (ImageViewFragment)pagerAdapter.getItem(viewPager.getCurrentItem());

                // On success the button switches to the "Avatar" tick and stays disabled; on
                // failure it is enabled again so the user can retry.
                SetAvatarTask setAvatarTask = new SetAvatarTask(getActivity(), imageViewFragment.getImage(), new OnTaskComplete() {
                    @Override
                    public void onSuccess(RequestResponse result) {
                        setAvatarTitle.setText("Avatar");
                        setAvatarImg.setImageResource(R.mipmap.cmd_yes_bt);
                        setAvatar.setEnabled(false);
                        updateViewOnUpdateImage();
                    }

                    @Override
                    public void onFail(RequestResponse result) {
                        setAvatar.setEnabled(true);
                    }
                });
                setAvatarTask.execute();
                // execute is asynchronous, so this runs before onPostExecute and blocks a second
                // tap from starting another request while one is pending.
                setAvatar.setEnabled(false);
            }
        });

        setAvatarImg = rootView.findViewById(R.id.personal_screen_set_avatar_bt_img);
        setAvatarTitle = rootView.findViewById(R.id.personal_screen_set_avatar_bt_title);
        // The adapter lives on in the field when only the view is rebuilt, so a returning screen
        // keeps its list and skips the fetch further down.
        if(pagerAdapter == null) {
            pagerAdapter = new ImagePageAdapter(getChildFragmentManager());
        }

        // Only the first image is compared because the pager starts on item 0 after setAdapter.
        if(pagerAdapter.getCount() > 0 && pagerAdapter.getItemAtIndex(0).getId() == DongDuaApp.getLoggedInUser().getAvatar()){
            setAvatarTitle.setText("Avatar");
            setAvatarImg.setImageResource(R.mipmap.cmd_yes_bt);
            setAvatar.setEnabled(false);
        }
        else {
            setAvatarTitle.setText("Đặt Avatar");
            setAvatarImg.setImageResource(R.mipmap.cmd_maybe_bt);
            setAvatar.setEnabled(true);
        }

        viewPager = rootView.findViewById(R.id.personal_screen_view_image_pager);
        viewPager.setAdapter(pagerAdapter);

        tvImgIndex = rootView.findViewById(R.id.personal_screen_img_index);
        // Same label format as updateViewOnUpdateImage: "0" when empty, otherwise the position
        // over the count, starting at "1/n".
        if(pagerAdapter.getCount() == 0)
            tvImgIndex.setText("0");
        else
            tvImgIndex.setText("1/" + pagerAdapter.getCount());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                // i is zero-based; for example, selecting page 0 of 4 shows "1/4".
                tvImgIndex.setText("" + (i + 1) + "/" + pagerAdapter.getCount());
                // The button shows "Avatar" and is disabled only when the selected image's id
                // equals the user's avatar id; every other page enables "Đặt Avatar".
                if (pagerAdapter.getItemAtIndex(i).getId() == DongDuaApp.getLoggedInUser().getAvatar()) {
                    setAvatarTitle.setText("Avatar");
                    setAvatarImg.setImageResource(R.mipmap.cmd_yes_bt);
                    setAvatar.setEnabled(false);
                }
                else {
                    setAvatarTitle.setText("Đặt Avatar");
                    setAvatarImg.setImageResource(R.mipmap.cmd_maybe_bt);
                    setAvatar.setEnabled(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int stateID) {
                Log.i(TAG, "Pager onPageScrollStateChanged:"+stateID);
               // With two pages or fewer there is no wrap-around, and the early return also leaves
               // lastViewPagerState unchanged.
               if (viewPager.getAdapter().getCount() <= 2) {
                   return;
               }
               // When a drag ends on the first or last page, wrap around to the other end
               if(lastViewPagerState == ViewPager.SCROLL_STATE_DRAGGING && stateID == ViewPager.SCROLL_STATE_IDLE) {

                   // Example with 5 pages: a drag that settles on page 0 jumps to page 4 without
                   // animation, and one that settles on page 4 jumps to page 0; a drag from page 1
                   // back to page 0 also triggers the jump.
                   int currentID = viewPager.getCurrentItem();

                   if (currentID == 0) {
                       viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1, false);
                   } else if (currentID >= viewPager.getAdapter().getCount() - 1) {
                       viewPager.setCurrentItem(0, false);
                   }
               }
                // Updated on every state change past the guard, so the next call always compares
                // against the state just before it.
                lastViewPagerState = stateID;
            }
        });

        delImageBt = rootView.findViewById(R.id.personal_screen_del_image);
        delImageBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to delete when the pager is empty.
                if(pagerAdapter.getCount() == 0){
                    return;
                }

                // A lone remaining image is never deleted; the toast explains it is in use as the
                // avatar.
                if (pagerAdapter.getCount() == 1) {
                    Toast.makeText(getActivity(), "Ảnh đang được sử dụng làm Avatar, không thể xóa!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The dialog callback's onSuccess deletes the image and onFail only closes the
                // dialog; either way the dialog is dismissed from its field.
                alertDialogFragment = AlertDialogFragment.newInstance("Đong đưa", "Bạn có chắc chắn xóa ảnh này không?",
                        "Chắc chắn", "Không", null, new OnTaskComplete() {
                            @Override
                            public void onSuccess(RequestResponse result) {
                               // The current page is read at confirmation time, not when the
                               // delete button was tapped.
                               ImageViewFragment imageViewFragment = (ImageViewFragment)pagerAdapter.getItem(viewPager.getCurrentItem());
                                DeleteImageTask deleteImageTask = new DeleteImageTask(imageViewFragment.getImage());
                                deleteImageTask.execute();
                                alertDialogFragment.dismiss();
                            }

                            @Override
                            public void onFail(RequestResponse result) {
                                alertDialogFragment.dismiss();
                            }
                        });
                ((MainActivity) getActivity()).showDialogFragment(alertDialogFragment, "thong_bao");
            }
        });
        // Shown as "district, province" from the logged-in user.
        TextView locationTextView = rootView.findViewById(R.id.personal_screen_location_tv);
        locationTextView.setText(DongDuaApp.getLoggedInUser().getDistrict() + ", " + DongDuaApp.getLoggedInUser().getProvince());

        // The list is fetched only when the adapter is empty, so a reused adapter keeps its images
        // without another request.
        if(pagerAdapter.getCount() == 0) {
            GetMyImageList getMyImageList = new GetMyImageList();
            getMyImageList.execute();
        }
    }


    /**
     * Calls delete_image for one image in the background, then on the main thread removes the
     * stored file, clears the avatar id if it pointed to this image, and drops the image from the
     * pager.
     */
    private class DeleteImageTask extends AsyncTask<Void, Integer, RequestResponse> {
        Image image;
        public DeleteImageTask(Image image_) {
            image = image_;
        }
        @Override
        protected RequestResponse doInBackground(Void... params) {
            Log.i(TAG, "doInBackground");
            // Triggers onProgressUpdate on the main thread, which only logs.
            publishProgress(1);
            RestClient client = DongDuaApp.getClient();
            RequestResponse requestResponse;
            try {
                // Parameters are added to the shared client before callAPI, which sends them with
                // the request.
                client.addParam("id", image.getId());
                String result = client.callAPI("delete_image");
                Log.i(TAG, "result:" + result);
                requestResponse = DongDuaApp.gson.fromJson(result, RequestResponse.class);
            }
            catch (Exception e){
                e.printStackTrace();
                // -999 marks a local exception, and the message goes into the description so
                // onPostExecute shows it through its non-zero branch.
                requestResponse = new RequestResponse(-999, e.getMessage());
            }

            return requestResponse;
        }

        @Override
        protected void onPostExecute(RequestResponse result) {
            Log.i(TAG, "onPostExecute");
            if (result.getCode() == 0) {
                Log.i(TAG, "Delete  Image ");
                // The storage file is deleted only after the server reports success; a storage
                // failure just shows a dialog, and the image is still removed from the list below.
                String photoURL = "gs://app-backend.example/upload/images/" + image.getLink();
                StorageReference uploadPhotoRef = DongDuaApp.getFirebaseStorage().getReferenceFromUrl(photoURL);
                uploadPhotoRef.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        if (getActivity() != null) ((MainActivity) getActivity()).showDialogFragment("Lỗi", exception.getMessage());
                    }
                });
                // The avatar id is reset to 0 locally so the check below and
                // updateViewOnUpdateImage see that no avatar is set.
                if (image.getId() == DongDuaApp.getLoggedInUser().getAvatar()) {
                    DongDuaApp.getLoggedInUser().setAvatar(0);
                }
                if(DongDuaApp.getLoggedInUser().getAvatar() <=0){
                    setAvatarTitle.setText("Đặt Avatar");
                    setAvatarImg.setImageResource(R.mipmap.cmd_maybe_bt);
                    setAvatar.setEnabled(true);
                }
                // The image leaves the adapter before the pager is refreshed, and
                // updateViewOnUpdateImage runs last so the label uses the new count.
                pagerAdapter.remove(image);
                pagerAdapter.notifyDataSetChanged();
                viewPager.removeAllViews();
                pagerAdapter.notifyDataSetChanged();
                updateViewOnUpdateImage();
                if (getActivity() != null) Toast.makeText(getActivity(),"Ảnh đã được xóa",Toast.LENGTH_LONG).show();
            } else if (getActivity() != null) {
                ((MainActivity) getActivity()).showDialogFragment("Lỗi", result.getDesc());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.i(TAG, "onProgressUpdate");
        }


    }
    /**
     * Fetches the user's image list; on code 0 the description holds a JSON array of Image objects
     * that replaces the adapter's contents.
     */
    class GetMyImageList extends AsyncTask<Void, Void, RequestResponse> {

        @Override
        protected RequestResponse doInBackground(Void... voids) {

            RequestResponse requestResponse;
            try {
                RestClient client = DongDuaApp.getClient();
                String result = client.callAPI("get_image_list");
                Log.d(TAG, "result=" + result);
                requestResponse = DongDuaApp.gson.fromJson(result, RequestResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                // Same -999 convention as DeleteImageTask, so a failed call ends in the error
                // dialog below when the fragment is still attached.
                requestResponse = new RequestResponse(-999, e.getMessage());
            }
            return requestResponse;

        }

        @Override
        protected void onPostExecute(RequestResponse requestResponse) {
            if (requestResponse.getCode() == 0) {
                // A TypeToken is needed because Gson cannot recover the element type of a generic
                // ArrayList from the class alone.
                Type listImageType = new TypeToken<ArrayList<Image>>() {
                }.getType();
                ArrayList<Image> arr = DongDuaApp.gson.fromJson(requestResponse.getDesc(), listImageType);
                // setImageList replaces the adapter's list, and notifyDataSetChanged makes the
                // pager rebuild its pages.
                pagerAdapter.setImageList(arr);
                pagerAdapter.notifyDataSetChanged();

                if(pagerAdapter.getCount()==0)
                    tvImgIndex.setText("0");
                else
                tvImgIndex.setText("1/"+pagerAdapter.getCount());

                // As in onActivityCreated, the first image decides the button state because the
                // pager shows item 0 first.
                if(pagerAdapter.getCount() > 0 && pagerAdapter.getItemAtIndex(0).getId() == DongDuaApp.getLoggedInUser().getAvatar()){
                    setAvatarTitle.setText("Avatar");
                    setAvatarImg.setImageResource(R.mipmap.cmd_yes_bt);
                    setAvatar.setEnabled(false);
                }
                else {
                    setAvatarTitle.setText("Đặt Avatar");
                    setAvatarImg.setImageResource(R.mipmap.cmd_maybe_bt);
                    setAvatar.setEnabled(true);
                }
            } else if (getActivity() != null) {
                ((MainActivity)getActivity()).showDialogFragment( "Lỗi", requestResponse.getDesc());
            }
        }
    }
}
