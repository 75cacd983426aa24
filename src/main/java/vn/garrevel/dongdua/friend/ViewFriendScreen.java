/*
 * Shows another user's profile: an image pager, a location line with distance, online state, and
 * buttons to like, chat, block, send a gift or open the full profile in a sliding layer.
 * onCreateView restores the user from the fragment arguments when the field is empty.
 * onActivityCreated then binds the views, starts the image-list request and, on a fresh start
 * only, the visit request whose reply sets connection_status. setViewWithConnectionStatus turns
 * that status into button visibility and a prompt; the like callback and the saved-state restore
 * also call it. The three AsyncTasks are started only after every view field is found, and their
 * results update those shared fields on the UI thread.
 */
package vn.garrevel.dongdua.friend;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.reflect.TypeToken;

import esse.dongdua.common.Image;
import esse.dongdua.common.RequestResponse;
import esse.dongdua.common.User;

import java.util.ArrayList;
import java.util.Calendar;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.OnTaskComplete;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.SlidingLayer;
import vn.garrevel.dongdua.client.RestClient;
import vn.garrevel.dongdua.gift.SendGiftScreen;
import vn.garrevel.dongdua.message.ChatScreen;
import vn.garrevel.dongdua.profile.ImagePageAdapter;
import vn.garrevel.dongdua.profile.ViewProfileScreen;

public class ViewFriendScreen extends CommonScreen {

    /**
     * Hidden in statuses 1, 3 and 4; the click listener for liking sits on likeButtonAfterLoad,
     * which is shown only once a status has been applied.
     */
    View likeButon;
    View likeButtonAfterLoad;
    /**
     * Made visible by the visit request's progress callback and hidden again when that request
     * finishes, whatever its result.
     */
    ProgressBar progresBarLikeButtonLoading;
    TextView tvLocation;
    TextView likeButtonTitle;
    View chatButton;

    View blockButton;
    TextView blockButtonTitle;

    View sendGiftButton;

    /**
     * Set by newInstance or parsed from the arguments in onCreateView; every click handler and
     * request reads it.
     */
    User viewUser;

    ImagePageAdapter pagerAdapter;
    TextView tvImgIndex;
    ViewPager viewPager;
    View viewProfileButton;

    SlidingLayer slidingLayer;
    View closeSliding;

    TextView tvQuestion;

    /**
     * Previous ViewPager scroll state, kept so the page listener can tell a drag that ended
     * directly in idle.
     */
    int lastViewPagerState = 0;

//    0: no connection
//    1: like each other
//    2: viewed user likes current user
//    3: current user likes viewed user
//    4: blocked
    int connection_status = 0;

    private void setViewUser(User user_){
        viewUser = user_;
    }

    /**
     * The user is stored in a field and, as JSON, in the fragment arguments, from which a screen
     * that the system recreates reads it back.
     */
    public static ViewFriendScreen newInstance(User user_) {
        ViewFriendScreen screen = new ViewFriendScreen();
        screen.setViewUser(user_);
        Bundle args = new Bundle();
        args.putString("viewUser", DongDuaApp.gson.toJson(user_));
        screen.setArguments(args);
        return screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A fragment the system recreates is built without newInstance, so the field is null and
        // the user is parsed from the JSON that newInstance stored.
        if (viewUser == null) setViewUser(DongDuaApp.gson.fromJson(getArguments().getString("viewUser"), User.class));
        rootView = inflater.inflate(R.layout.view_friend_screen, container, false);
        return rootView;
    }

    /**
     * Status 0 keeps the like button with its first-like label and hides gifts; 2 relabels it as
     * an accept and shows gifts; 1 hides the like button and shows gifts; 4 empties the prompt,
     * disables the block button and hides like, gift and chat. Status 3 and any value outside 0 to
     * 4 take the final branch. For example, a visit reply of "2" leaves the like button visible
     * with the accept label.
     */
    private void setViewWithConnectionStatus(){
        String desc;

        String he_she = "cô ấy";
        // Gender 0 selects the other pronoun; the chosen one is spliced into every prompt below.
        if(viewUser.getGender() == 0){
            he_she = "anh ấy";
        }
        // Runs for every status, so the clickable like area appears only after a status has been
        // applied.
        likeButtonAfterLoad.setVisibility(View.VISIBLE);
        if (connection_status == 0) {
            likeButtonTitle.setText("Đong đưa");
            desc = "Bạn và " + viewUser.getFullname() + " chưa quen biết nhau. Bạn có muốn đong đưa với " + he_she + " không?";
            sendGiftButton.setVisibility(View.GONE);
        } else if (connection_status == 1) {
            likeButon.setVisibility(View.GONE);
            desc = "Bạn và " + viewUser.getFullname() + " đã đong đưa nhau. Hãy tặng quà để gây ấn tượng với "+he_she;
            sendGiftButton.setVisibility(View.VISIBLE);
        } else if (connection_status == 2) {
            desc = viewUser.getFullname() + " đang đong đưa bạn. Bạn có ưng "+he_she+" không?";
            likeButtonTitle.setText("Ưng");
            sendGiftButton.setVisibility(View.VISIBLE);
        } else if (connection_status == 4) {
            desc = "";
            blockButtonTitle.setText("Đã bị chặn");
            blockButton.setEnabled(false);
            likeButon.setVisibility(View.GONE);
            sendGiftButton.setVisibility(View.GONE);
            chatButton.setVisibility(View.GONE);
        } else {
            likeButon.setVisibility(View.GONE);
            desc = "Bạn đang đong đưa "+viewUser.getFullname()+". Hãy tặng "+he_she+" một món quà để thu hút "+he_she;
            sendGiftButton.setVisibility(View.VISIBLE);
        }

        tvQuestion.setText(desc);
    }

    /**
     * Returns null until viewUser is set. Age is the current year minus the birth year, so before
     * the birthday in a given year it reads one more than the user's actual age.
     */
    @Override
    public String myTitle(){
        String title = null;
        if(viewUser!=null){
            Calendar calendar = Calendar.getInstance();
            int nam_hientai = calendar.get(Calendar.YEAR);
            int age = nam_hientai - viewUser.getBirth_year();
            title = viewUser.getFullname()+","+age+" tuổi";
        }
        return title;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast assumes the host is MainActivity; every handler below makes the same cast.
        final MainActivity activity = (MainActivity) getActivity();
        // Returning here skips all view binding, leaving the view fields null.
        if (activity == null || activity.isFinishing()) {
            Log.i(TAG, "Why activity is null:" + activity);
            return;
        }

        progresBarLikeButtonLoading = rootView.findViewById(R.id.view_friend_screen_like_bt_loading);
        likeButtonAfterLoad = rootView.findViewById(R.id.view_friend_screen_like_bt_after_load);

        tvLocation = rootView.findViewById(R.id.view_friend_screen_location_tv);


        likeButtonTitle = rootView.findViewById(R.id.view_friend_screen_like_bt_title);
        likeButon = rootView.findViewById(R.id.view_friend_screen_like_bt);

        chatButton = rootView.findViewById(R.id.view_friend_screen_chat_bt);

        slidingLayer = rootView.findViewById(R.id.view_friend_screen_sliding);

        closeSliding = rootView.findViewById(R.id.view_friend_screen_close_sliding);

        closeSliding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingLayer.isOpened()) {
                    slidingLayer.closeLayer(true);
                }
            }
        });

        blockButton = rootView.findViewById(R.id.view_friend_screen_block_bt);
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                // The block request runs only when the dialog confirms; onFail is empty, so
                // declining does nothing.
                activity.showDialogFragment("Đong đưa", "Bạn có chắc chắn chặn mọi liên hệ đến " + viewUser.getFullname() + " không?", "Chắc chắn", "Không", null, new OnTaskComplete() {
                    @Override
                    public void onSuccess(RequestResponse result) {
                        // The buttons are not changed after blocking; BlockUserRequestTask only
                        // shows a toast or an error dialog.
                        new BlockUserRequestTask().execute(new Long[]{viewUser.getId()});
                    }

                    @Override
                    public void onFail(RequestResponse result) {

                    }
                });
            }
        });
        blockButtonTitle = rootView.findViewById(R.id.view_friend_screen_block_bt_title);

        sendGiftButton = rootView.findViewById(R.id.view_friend_screen_send_gift_bt);
        sendGiftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendGiftScreen sendGiftScreen = SendGiftScreen.newInstance(viewUser);
                MainActivity activity = (MainActivity) getActivity();
                activity.showDialogFragment(sendGiftScreen, "send_gift");
            }
        });


        tvImgIndex = rootView.findViewById(R.id.view_friend_screen_img_index);
        tvQuestion = rootView.findViewById(R.id.view_friend_screen_question_tv);

        viewPager = rootView.findViewById(R.id.view_friend_screen_image_pager);

        viewProfileButton = rootView.findViewById(R.id.view_friend_screen_view_profile_bt);
        viewProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only opens when closed, so repeated taps do not keep replacing the profile
                // fragment.
                if (!slidingLayer.isOpened()) {
                    slidingLayer.openLayer(true);
                    ViewProfileScreen viewProfileScreen = ViewProfileScreen.newInstance(viewUser);
                    MainActivity activity = (MainActivity) getActivity();
                    // The profile fragment is placed in a container inside this screen, and
                    // bringToFront makes the layer draw above the pager.
                    activity.replaceScreenInScreen(R.id.view_friend_screen_profile_fragment, viewProfileScreen);
                    slidingLayer.bringToFront();
                }
            }
        });

        // Created before the request, but attached to the pager only once the image list arrives.
        pagerAdapter = new ImagePageAdapter(getChildFragmentManager());
        new GetImagesList().execute();

        Calendar calendar = Calendar.getInstance();
        int nam_hientai = calendar.get(Calendar.YEAR);
        // Same year-only age as myTitle, with a different separator in the activity title.
        int age = nam_hientai - viewUser.getBirth_year();
        getActivity().setTitle(viewUser.getFullname() + " - " + age + " tuổi");

        // The visit request runs only on a fresh start; on restore the saved status is applied at
        // the end of this method.
        if (savedInstanceState == null) {
            VisitFriendRequest visitFriendRequest = new VisitFriendRequest(activity);
            visitFriendRequest.execute(new Long[]{viewUser.getId()});
        }

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chat is refused only for status 0; in status 4 the button is already hidden by
                // setViewWithConnectionStatus.
                if (connection_status == 0) {
                    String he_she = "cô ấy";
                    if(viewUser.getGender() == 0){
                        he_she = "anh ấy";
                    }
                    String desc = "Bạn chỉ có thể chat được sau khi đã đong đưa với " + viewUser.getFullname() + ". Hãy đong đưa "+he_she+"!";

                    MainActivity activity = (MainActivity) getActivity();
                    activity.showDialogFragment("Thông báo", desc);
                } else {
                    ChatScreen chatScreen = ChatScreen.newInstance(viewUser, false);
                    MainActivity activity = (MainActivity) getActivity();
                    activity.replaceScreen(chatScreen);
                }
            }
        });

        likeButtonAfterLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is updated from local state without asking the server again: 2 becomes
                // 1 and 0 becomes 3; for any other status the view stays unchanged.
                LikeUserTask likeUserTask = new LikeUserTask(ViewFriendScreen.this, new OnTaskComplete() {
                    @Override
                    public void onSuccess(RequestResponse result) {
                        if (connection_status == 2) {  //user 2 liked user 1
                            connection_status = 1;   //like each others
                        } else if (connection_status == 0) {   //no connection, before user 1 like
                            connection_status = 3;   //user 1 liked user 2
                        } else {
                            return; //others, do nothing
                        }
                        setViewWithConnectionStatus();
                    }

                    @Override
                    public void onFail(RequestResponse result) {

                    }
                });
                // The id and the status before the callback changes it are both sent as longs.
                likeUserTask.execute(new Long[]{viewUser.getId(), (long) connection_status}); //request to like him (to be liked)
            }
        });


        // District and province by default; a nation other than the one named below switches to
        // province and nation; a null nation gives a fixed placeholder and no distance.
        String locationString = viewUser.getDistrict() + ", " + viewUser.getProvince();
        if(viewUser.getNation()==null){
            locationString = "đâu đó";
        }
        else{
            if((viewUser.getNation()!=null)&&(!viewUser.getNation().equalsIgnoreCase("Việt Nam"))){
                locationString = viewUser.getProvince() + ", " + viewUser.getNation();
            }


            // Distance is treated as kilometres, per the branch comments. Values of -1 or lower
            // add nothing. Below 1 it is truncated to metres, e.g. 0.4567 gives 456 m; under one
            // metre the whole line becomes the nearby text. From 1 upward it is truncated to whole
            // kilometres, e.g. 12.9 gives 12 km.
            double distance = DongDuaApp.calculateDistance(viewUser.getLatitude(), viewUser.getLongitude(), DongDuaApp.getLoggedInUser().getLatitude(), DongDuaApp.getLoggedInUser().getLongitude());

            if (distance > -1) {
                if (distance < 1) { // < 1km
                    int distance_int_m = (int) (distance * 1000);
                    if (distance_int_m == 0) {
                        locationString = "-> kế bên";
                    } else {
                        locationString = locationString + " -> " + distance_int_m + "m";
                    }
                } else { // > 1km
                    int distance_int_km = (int) distance;
                    locationString = locationString + " ->" + distance_int_km + "km";
                }

            }
        }

        tvLocation.setText(locationString);

        ImageView online_img = rootView.findViewById(R.id.view_friend_screen_online_img);
        TextView online_tv = rootView.findViewById(R.id.view_friend_screen_online_tv);

        // An online value of 0 picks the online icon and text; any other value shows offline.
        if (viewUser.getOnline() == 0) {
            online_img.setImageResource(R.mipmap.online_icon);
            online_tv.setText("Online");
        } else {
            online_img.setImageResource(R.mipmap.ic_offline);
            online_tv.setText("Offline");
        }

        // On restore the visit request is skipped, so the view is set here from the saved status.
        if (savedInstanceState != null) {
            connection_status = savedInstanceState.getInt("connection_status");
            setViewWithConnectionStatus();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved so that a recreated screen can skip the visit request and restore the view from
        // this value.
        bundle.putInt("connection_status", connection_status);
    }

    /**
     * Fetches the viewed user's images with get_image_list. A reply code of 0 means desc holds a
     * JSON array of Image; any exception becomes code -999 with its message.
     */
    class GetImagesList extends AsyncTask<Void, Void, RequestResponse> {

        @Override
        protected RequestResponse doInBackground(Void... params) {
            try {
                RestClient restClient = DongDuaApp.getClient();
                restClient.addParam("uid", viewUser.getId());
                String result = restClient.callAPI("get_image_list");
                Log.i(TAG, "result for uid " + viewUser.getId() + "=" + result);
                return DongDuaApp.gson.fromJson(result, RequestResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                return new RequestResponse(-999, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(RequestResponse requestResponse) {
            // On failure an error dialog is shown only while the fragment is still attached.
            if (requestResponse.getCode() == 0) {
                ArrayList<Image> images = DongDuaApp.gson.fromJson(requestResponse.getDesc(),
                        new TypeToken<ArrayList<Image>>() {
                        }.getType());

                images.size();
                pagerAdapter.setImageList(images);
                viewPager.setAdapter(pagerAdapter);
                // The pager starts on its first page, so a non-empty list shows "1/N"; an empty
                // list shows just "0".
                if (pagerAdapter.getCount() == 0) {
                    tvImgIndex.setText("0");
                } else {
                    String text = "1" + "/" + pagerAdapter.getCount();
                    tvImgIndex.setText(text);
                }

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // position is zero-based: position 2 of 5 pages shows "3/5".
                        String text = position + 1 + "/" + pagerAdapter.getCount();
                        tvImgIndex.setText(text);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        Log.i(TAG, "Pager onPageScrollStateChanged:" + state);
                        // With two pages or fewer there is no wrap-around.
                        if (viewPager.getAdapter().getCount() <= 2) {
                            return;
                        }

                        // wrap around when a drag ends on the first or last page
                        if (lastViewPagerState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_IDLE) {
                            int currentPagerPosition = viewPager.getCurrentItem();
                            if (currentPagerPosition == 0) {
                                viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1, false);
                            } else if (currentPagerPosition >= viewPager.getAdapter().getCount() - 1) {
                                viewPager.setCurrentItem(0, false);
                            }
                        }
                        // Recorded after the check, so the next call compares against this state.
                        lastViewPagerState = state;

                    }
                });
            } else if (getActivity() != null) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showDialogFragment("Lỗi", requestResponse.getDesc());
            }
        }
    }

    /**
     * Blocks the user whose id is the first argument. Its progress callback only logs, and
     * exceptions become code -999.
     */
    private class BlockUserRequestTask extends AsyncTask<Long, Integer, RequestResponse> {

        @Override
        protected RequestResponse doInBackground(Long... longs) {

            Log.i(TAG, "doInBackground");
            publishProgress(1);

            try {
                RestClient restClient = DongDuaApp.getClient();
                restClient.addParam("uid", longs[0].longValue());
                String result = restClient.callAPI("block_user");
                Log.i(TAG, "result:" + result);

                return DongDuaApp.gson.fromJson(result, RequestResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                return new RequestResponse(-999, e.getMessage());
            }

        }

        @Override
        protected void onPostExecute(RequestResponse requestResponse) {
            // Nothing is shown once the user has left the screen.
            if (getActivity() == null) return;
            // On success only a toast is shown; connection_status and the buttons stay as they
            // were.
            if (requestResponse.getCode() == 0) {
                Toast.makeText(getActivity(), "Bạn đã chặn " + viewUser.getFullname(), Toast.LENGTH_LONG).show();
            } else {
                MainActivity activity = (MainActivity) getActivity();
                activity.showDialogFragment("Lỗi", requestResponse.getDesc());
            }

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG, "onProgressUpdate");

        }
    }

    /**
     * Reports the visit with visit_friend for viewUser rather than its arguments, and on success
     * reads the connection status from the reply's desc.
     */
    private class VisitFriendRequest extends AsyncTask<Long, Integer, RequestResponse> {

        Activity activity;

        public VisitFriendRequest(Activity context) {
            activity = context;
        }

        @Override
        protected RequestResponse doInBackground(Long... longs) {

            Log.i(TAG, "doInBackground");
            // onProgressUpdate runs on the UI thread, which is where the spinner is shown.
            publishProgress(1);


            try {
                RestClient restClient = DongDuaApp.getClient();
                restClient.addParam("uid", viewUser.getId());
                String result = restClient.callAPI("visit_friend");
                Log.i(TAG, "result:" + result);

                return DongDuaApp.gson.fromJson(result, RequestResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                return new RequestResponse(-999, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(RequestResponse requestResponse) {
            if (requestResponse.getCode() == 0) {
                // desc must be a decimal integer; it replaces the status and the view is redrawn
                // from it.
                connection_status = Integer.parseInt(requestResponse.getDesc());
                setViewWithConnectionStatus();
            } else if (getActivity() != null) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showDialogFragment("Lỗi", requestResponse.getDesc());
            }
            // Reached on success and on failure, so the spinner never stays visible after the
            // reply.
            progresBarLikeButtonLoading.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.i(TAG, "onProgressUpdate");

            progresBarLikeButtonLoading.setVisibility(View.VISIBLE);

        }
    }

}
