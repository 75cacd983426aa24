/*
 * Signs a user in to Firebase Authentication with Google, Facebook or email and password, and
 * links to the registration and password-reset screens. Google and Facebook each start an external
 * sign-in flow whose answer comes back through onActivityResult. The Google request code is
 * handled here, and any other code is passed to the Facebook callback manager. Each provider's
 * token becomes a Firebase credential, and a successful sign-in replaces this screen with a
 * LoadingScreen. updateProgress switches between the buttons and a spinner and records the state
 * in showProgress, so onActivityCreated can apply it again when the view is rebuilt.
 */
package vn.garrevel.dongdua.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Arrays;

import vn.garrevel.dongdua.CommonScreen;
import vn.garrevel.dongdua.DongDuaApp;
import vn.garrevel.dongdua.LoadingScreen;
import vn.garrevel.dongdua.MainActivity;
import vn.garrevel.dongdua.R;

public class LoginScreen  extends CommonScreen{
    /**
     * Request code that marks a Google sign-in result in onActivityResult.
     */
    public static final int GOOGLE_SIGN_IN = 1001;
    /**
     * Last state passed to updateProgress; onActivityCreated applies it again.
     */
    boolean showProgress = false;
    Button btSend;
    EditText edtEmail;
    EditText edtPassword;
    CallbackManager facebookCallbackManager;

    GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when Google sign-in fails or is cancelled; the
                // message is then shown and the buttons return.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                ((MainActivity)getActivity()).showSnackbar("Lỗi:"+e.getMessage());
                updateProgress(false);
            }
        }else {
            // Results with any other request code are handed to the Facebook callback manager,
            // which routes them to the callback registered in onActivityCreated.
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());
        // The Google id token becomes a Firebase credential; the access-token argument is passed
        // as null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        DongDuaApp.getFirebaseAuth().signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            DongDuaApp.toastMakeText(getActivity(), "Đăng nhập thành công");
                            // On success the spinner is left showing, because the screen is
                            // replaced by the loading screen.
                            LoadingScreen ls = new LoadingScreen();
                            ((MainActivity)getActivity()).replaceScreen(ls, false);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            ((MainActivity)getActivity()).showSnackbar("Đăng nhập không thành công");
                            // Only the failure branch restores the buttons in this path.
                            updateProgress(false);
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.login_screen, container, false);
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reapplies the saved spinner state, so a view recreated during sign-in still shows
        // progress.
        updateProgress(showProgress);
        // Asks Google for an id token for the given web client id, which firebaseAuthWithGoogle
        // needs, plus the account email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);

        rootView.findViewById(R.id.login_screen_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProgress(true);
                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // Started through the activity, so the result reaches onActivityResult with
                // GOOGLE_SIGN_IN as its request code.
                getActivity().startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
            }
        });

        // Created before the button and callback registration so that both, and onActivityResult,
        // use the same manager.
        facebookCallbackManager = CallbackManager.Factory.create();
        rootView.findViewById(R.id.login_screen_facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProgress(true);
                // Asks for profile and email read permissions; the outcome reaches the callback
                // registered below.
                LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
            }
        });
        // Success hands the access token to handleFacebookAccessToken. Cancel and error only
        // restore the buttons, and error also shows the exception message.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                updateProgress(false);
            }

            @Override
            public void onError(FacebookException exception) {
                ((MainActivity)getActivity()).showDialogFragment("Login", exception.getMessage());
                updateProgress(false);
            }
        });

        btSend = rootView.findViewById(R.id.login_screen_login_bt);
        edtEmail = rootView.findViewById(R.id.login_screen_email);
        edtPassword = rootView.findViewById(R.id.login_screen_password);

        TextView tvLoginScreenReg = rootView.findViewById(R.id.tv_login_screen_reg);
        tvLoginScreenReg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the registration link replaces this screen with the password
                // registration screen.
                PasswordRegistrationScreen preg = new PasswordRegistrationScreen();
                ((MainActivity)getActivity()).replaceScreen(preg);
            }
        });

        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(edtEmail.getText().length() <= 5 ||
                        edtEmail.getText().toString().indexOf("@") < 2){
                    ((MainActivity)getActivity()).showDialogFragment("Lỗi", "Vui lòng nhập email");
                    return;
                }
                // The password needs at least 6 characters; no other rule is checked here.
                if(edtPassword.getText().length() <= 5){
                    ((MainActivity)getActivity()).showDialogFragment("Lỗi", "Vui lòng nhập mật khẩu");
                    return;
                }
                // Hides the keyboard from both fields before the spinner replaces the buttons.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtEmail.getWindowToken(),0);
                imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
                updateProgress(true);

                // Both fields are sent as typed, without trimming.
                DongDuaApp.getFirebaseAuth().signInWithEmailAndPassword(edtEmail.getText().toString(),
                        edtPassword.getText().toString()).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            LoadingScreen ls = new LoadingScreen();
                            ((MainActivity)getActivity()).replaceScreen(ls, false);
                        }else {
                            ((MainActivity)getActivity()).showDialogFragment("Lỗi",task.getException().getMessage());
                        }
                        // The spinner is cleared on both success and failure in this path.
                        updateProgress(false);
                    }
                });
            }
        });
        rootView.findViewById(R.id.login_screen_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping "forgot password" replaces this screen with the reset-password screen.
                ResetPasswordScreen rps = new ResetPasswordScreen();
                ((MainActivity)getActivity()).replaceScreen(rps);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void handleFacebookAccessToken(final AccessToken token) {
        Log.i(TAG,"handleFacebookAccessToken:" + token.getUserId() + "-----------------------------------------------------------------------");
        // The Facebook access token string becomes the Firebase credential.
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        DongDuaApp.getFirebaseAuth().signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            DongDuaApp.toastMakeText(getActivity(), "Đăng nhập thành công!");
                            /// lưu trữ user_id để sử dụng
                            SharedPreferences.Editor edit = prefs.edit();
                            // The key joins a fixed prefix with the Firebase uid, so each Firebase
                            // account keeps its own Facebook user id; commit writes it
                            // synchronously.
                            String sharePreKey = "facebook_id"+task.getResult().getUser().getUid();
                            edit.putString(sharePreKey, token.getUserId());
                            edit.commit();
                            LoadingScreen ls = new LoadingScreen();
                            ((MainActivity)getActivity()).replaceScreen(ls, false);
                        } else {
                            // If sign in fails, display a message to the user.
                            ((MainActivity) getActivity()).showDialogFragment("Lỗi", "Đăng nhập Facebook không thành công!");
                        }
                        // Runs after both outcomes, so the buttons come back even after a
                        // successful sign-in.
                        updateProgress(false);
                    }
                });
    }

    /**
     * Switches between the button layout and the progress view, never showing both at once. It
     * reads rootView, so the view must already exist.
     */
    void updateProgress(boolean progressStatus){
        showProgress = progressStatus;
        if(progressStatus){
            rootView.findViewById(R.id.login_screen_button_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.login_screen_progress).setVisibility(View.VISIBLE);
        }else {
            rootView.findViewById(R.id.login_screen_button_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.login_screen_progress).setVisibility(View.GONE);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean hasShowToolBar() {
        return false;
    }

    @Override
    public String myTitle() {
        return "Login";
    }
}
