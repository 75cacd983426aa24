/*
 * Registers a new account in Firebase Authentication from an email and a password typed twice. The
 * button handler checks the email, then the length of both passwords, then that they match. It
 * shows an error dialog through the hosting MainActivity at the first check that fails. Only when
 * all three pass does it hide the keyboard and start the asynchronous account creation, whose
 * completion either moves on to the loading screen or shows the Firebase error message.
 */
package vn.garrevel.dongdua.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.LoadingScreen;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;

public class PasswordRegistrationScreen extends CommonScreen {
      Button btSend;
      EditText edtEmail, edtPassword, edtRePassword;

    @Override
    public boolean hasShowToolBar() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The application is cast to DongDuaApp and the activity to MainActivity, so this screen
        // only works when hosted by those types.
        dongduaApp = (DongDuaApp) getActivity().getApplication();
        rootView = inflater.inflate(R.layout.password_registration_screen, container, false);
        edtEmail = rootView.findViewById(R.id.registration_screen_email);
        edtPassword = rootView.findViewById(R.id.registration_screen_password);
        edtRePassword = rootView.findViewById(R.id.registration_screen_repassword);

        btSend = rootView.findViewById(R.id.registration_screen_ok_button);
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((edtEmail.getText().length()) > 5 && (edtEmail.getText().toString().indexOf("@") >= 2))
                {
                    // Both fields need at least six characters, and equality is compared only
                    // after both lengths pass, so a short password reports the length error rather
                    // than the mismatch.
                    if (edtPassword.getText().length() > 5 && edtRePassword.getText().length() > 5)
                    {
                        if (!edtPassword.getText().toString().equals(edtRePassword.getText().toString())) {
                            ((MainActivity) getActivity()).showDialogFragment("Lỗi", "Mật khẩu không khớp nhau");
                            return;
                        }

                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        //hidden keyboard
                        inputManager.hideSoftInputFromWindow(edtRePassword.getWindowToken(), 0);
                        // Passing the activity scopes the listener to it, so the callback is
                        // removed once that activity stops.
                        DongDuaApp.getFirebaseAuth().createUserWithEmailAndPassword(edtEmail.getText().toString(), edtPassword.getText().toString())
                                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            LoadingScreen loadingScreen = new LoadingScreen();
                                            ((MainActivity) getActivity()).replaceScreen(loadingScreen, false);
                                        } else {
                                            ((MainActivity) getActivity()).showDialogFragment("Lỗi", task.getException().getMessage());
                                        }
                                    }
                                });
                        // Returning here keeps the fall-through error dialogs below from firing
                        // while the request is still pending.
                        return;
                    }
                    ((MainActivity) getActivity()).showDialogFragment("Lỗi", "Mật khẩu không thể để trống hoặc ngắn hơn 5 ký tự");
                    return;
                }
                ((MainActivity) getActivity()).showDialogFragment("Lỗi", "Email không thể để trống hoặc quá ngắn");
            }
        });
        return rootView;
    }

    @Override
    public String myTitle() {
        return "Đăng ký";
    }
}
