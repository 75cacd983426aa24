/*
 * Collects the profile of an already signed-in Firebase user (gender, birth day, month and year,
 * and full name) and sends it, with the Facebook id stored for that user, to the backend's
 * create_my_account call. The uid and the stored id are read once, when the view is built. The
 * button handler validates the spinners and the name, and only then starts SendUserInfo, which
 * sends the request off the main thread. Code 0 moves on to the loading screen; any other code
 * shows a generic error dialog.
 */
package vn.garrevel.dongdua.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import esse.dongdua.common.RequestResponse;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.LoadingScreen;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;
import vn.garrevel.dongdua.client.RestClient;

public class RegistrationScreen extends CommonScreen {
    EditText edtFullname;
    Button btSend;
    Spinner spinDateOfBirth, spinMonthOfBirth, spinYearOfBirth, spinGender;
    String facebookId;
    int gender = -1;
    String uid;

    @Override
    public boolean hasShowToolBar() {
        return false;
    }

    @Override
    public String myTitle() {
        return "Đăng ký";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        dongduaApp = (DongDuaApp) getActivity().getApplication();
        rootView = inflater.inflate(R.layout.registration_screen, container, false);

        // getCurrentUser() must be non-null here, so this screen only works after sign-in. The
        // stored Facebook id is keyed by uid, and when none is stored the literal text "null" is
        // what gets sent.
        uid = DongDuaApp.getFirebaseAuth().getCurrentUser().getUid();
        facebookId = prefs.getString("facebook_id" + uid, "null");
        spinGender = rootView.findViewById(R.id.spinner_gender);
        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.gender, android.R.layout.simple_spinner_item);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinGender.setAdapter(genderAdapter);
        // Each spinner is left on its last entry when the view opens.
        spinGender.setSelection(genderAdapter.getCount() - 1);

        spinDateOfBirth = rootView.findViewById(R.id.spinner_birth_date);
        ArrayAdapter<CharSequence> dateOfBirthAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.date_of_month, android.R.layout.simple_spinner_item);
        dateOfBirthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinDateOfBirth.setAdapter(dateOfBirthAdapter);
        spinDateOfBirth.setSelection(dateOfBirthAdapter.getCount() - 1);

        spinMonthOfBirth = rootView.findViewById(R.id.spinner_birth_month);
        ArrayAdapter<CharSequence> monthOfBirthAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.month_of_year, android.R.layout.simple_spinner_item);
        monthOfBirthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinMonthOfBirth.setAdapter(monthOfBirthAdapter);
        spinMonthOfBirth.setSelection(monthOfBirthAdapter.getCount() - 1);

        spinYearOfBirth = rootView.findViewById(R.id.spinner_birth_year);
        ArrayAdapter<CharSequence> yearOfBirthAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.reg_age, android.R.layout.simple_spinner_item);
        yearOfBirthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinYearOfBirth.setAdapter(yearOfBirthAdapter);
        spinYearOfBirth.setSelection(40);

        // This last-entry selection replaces the position 40 set just above, so the year spinner
        // opens on its final entry.
        spinYearOfBirth.setSelection(yearOfBirthAdapter.getCount() - 1);
        edtFullname = rootView.findViewById(R.id.registration_screen_fullname);

        btSend = rootView.findViewById(R.id.registration_screen_ok_button);
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gender position 2 is refused as no choice; the other positions pass and are
                // later sent unchanged as the g parameter.
                if (spinGender.getSelectedItemPosition() == 2) {
                    ((MainActivity) getActivity()).showDialogFragment("Lỗi", "Vui lòng chọn giới tính!");
                    return;
                }

                // Day position 31, month position 12 or year position 56 each count as a missing
                // part of the birth date, and any one of them stops the request.
                if ((spinDateOfBirth.getSelectedItemPosition() == 31)
                        || (spinMonthOfBirth.getSelectedItemPosition() == 12)
                        || (spinYearOfBirth.getSelectedItemPosition() == 56)) {
                    ((MainActivity) getActivity()).showDialogFragment("Lỗi", "Vui lòng điền đủ thông tin ngày sinh!");
                    return;
                }

                // The name needs at least four characters, so 'Anh' (3) is refused.
                if (edtFullname.getText().length() <= 3) {
                    ((MainActivity) getActivity()).showDialogFragment("Lỗi", "Tên đăng ký không thể để trống hoặc quá ngắn", false);
                    return;
                }

                // A new task is created on each click because an AsyncTask instance can be
                // executed only once.
                SendUserInfo sendUserInfo = new SendUserInfo();
                sendUserInfo.execute();
            }
        });
        return rootView;
    }

    /**
     * Runs the call on a background thread and hands the result to onPostExecute on the main
     * thread. Any exception becomes a response with code -999 and the exception's message.
     */
    class SendUserInfo extends AsyncTask<Void, Void, RequestResponse> {
        @Override
        protected RequestResponse doInBackground(Void... params) {
            // Spinner positions are zero-based: year position 30 becomes 1980, and day and month
            // add one, so day position 0 is sent as 1.
            int nam = spinYearOfBirth.getSelectedItemPosition() + 1950;
            try {
                // Every parameter is set on the shared client before callAPI runs, and the JSON
                // reply is parsed into RequestResponse.
                RestClient client = DongDuaApp.getClient();
                client.addParam("g", spinGender.getSelectedItemPosition());
                client.addParam("f", facebookId);
                client.addParam("m", spinMonthOfBirth.getSelectedItemPosition() + 1);
                client.addParam("a", nam);
                client.addParam("d", spinDateOfBirth.getSelectedItemPosition() + 1);
                client.addParam("n", edtFullname.getText().toString());
                client.addParam("uid", uid);
                String ret = client.callAPI("create_my_account");
                return DongDuaApp.gson.fromJson(ret, RequestResponse.class);
            } catch (Exception e) {
                e.printStackTrace();
                return new RequestResponse(-999, e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(RequestResponse res) {
            // Nothing is shown once the user has left the screen.
            if (getActivity() == null) return;
            // Only code 0 counts as success; -999 from a thrown exception and any other code show
            // the same generic failure message.
            if (res.getCode() == 0) {
                LoadingScreen loadingScreen = new LoadingScreen();
                ((MainActivity) getActivity()).replaceScreen(loadingScreen, false);
            } else {
                ((MainActivity) getActivity()).showDialogFragment("Lỗi", "Đăng ký thông tin không thành công");
            }
        }
    }
}
