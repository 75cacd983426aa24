/*
 * Sends a Firebase password-reset email to the address the user types and reports the outcome in a
 * snackbar. The layout is inflated in onCreateView. The send button is wired in onActivityCreated,
 * which runs later, so rootView is already set when it is searched. On success the snackbar's OK
 * button returns to the login screen; on failure the snackbar shows the Firebase error, and its OK
 * button does nothing.
 */
package vn.garrevel.dongdua.login;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;

public class ResetPasswordScreen extends CommonScreen {

    @Override
    public boolean hasShowToolBar() {
        return false;
    }

    @Override
    public String myTitle() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.reset_password_screen, container, false);
        return rootView;
    }

    EditText emailEdt;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        emailEdt = rootView.findViewById(R.id.reset_password_email);

        // reset mat khau
        (rootView.findViewById(R.id.reset_password_button_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field is ignored with no message. No format check is made here, so a
                // malformed address is rejected by Firebase and reported through the failure
                // branch.
                final int len = emailEdt.length();
                if (len == 0) {
                    return;
                }

                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(emailEdt.getWindowToken(), 0);

                // The address is held in a final local so the success message can still name it
                // after the field changes.
                final String email = emailEdt.getText().toString();
                FirebaseAuth auth = FirebaseAuth.getInstance();
                // This listener is not tied to an activity, so its callback can run after the
                // screen is gone, which the null check below handles.
                auth.sendPasswordResetEmail(email)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // Nothing is shown once the user has left the screen.
                                if (getActivity() == null) return;
                                if (task.isSuccessful()) {
                                    ((MainActivity) getActivity()).showSnackbar("Hệ thống đã gửi email khởi tạo mật khẩu vào " + email + ". Xin mời kiểm tra email!", "OK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The OK action swaps in a new LoginScreen through the
                                            // one-argument replaceScreen.
                                            LoginScreen loginScreen = new LoginScreen();
                                            ((MainActivity) getActivity()).replaceScreen(loginScreen);
                                        }
                                    });
                                } else {
                                    ((MainActivity) getActivity()).showSnackbar("Lỗi: " + task.getException().getMessage(), "OK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });
                                }
                            }
                        });

            }
        });
    }
}
