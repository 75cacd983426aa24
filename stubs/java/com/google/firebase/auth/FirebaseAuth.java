// Stand-in for firebase-auth (not served here): in-memory accounts with generated uids.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private final Map<String, FirebaseUser> byEmail = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> byCredential = new HashMap<>();
    private FirebaseUser current;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return current;
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = byEmail.get(email);
        if (!validEmail(email)) return failed("Địa chỉ email không hợp lệ.");
        if (user == null) return failed("Không có tài khoản nào với email này.");
        if (!passwords.get(email).equals(password)) return failed("Mật khẩu không đúng.");
        return signedIn(user);
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!validEmail(email)) return failed("Địa chỉ email không hợp lệ.");
        if (byEmail.containsKey(email)) return failed("Email này đã được dùng cho một tài khoản khác.");
        if (password == null || password.length() < 6) return failed("Mật khẩu phải có ít nhất 6 ký tự.");
        FirebaseUser user = new FirebaseUser(newUid(), email);
        byEmail.put(email, user);
        passwords.put(email, password);
        return signedIn(user);
    }

    /** One account per provider token, made on its first sign-in. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any non-empty token is accepted without asking the provider, and the account is keyed by
        // the token text, so a new token for the same person makes a new account.
        if (credential.token == null || credential.token.isEmpty()) return failed("Thông tin đăng nhập không hợp lệ.");
        String key = credential.provider + ":" + credential.token;
        FirebaseUser user = byCredential.get(key);
        if (user == null) byCredential.put(key, user = new FirebaseUser(newUid(), credential.email));
        return signedIn(user);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!validEmail(email)) return done(null, "Địa chỉ email không hợp lệ.");
        return done(null, byEmail.containsKey(email) ? null : "Không có tài khoản nào với email này.");
    }

    public synchronized void signOut() {
        current = null;
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        current = user;
        return done(() -> user, null);
    }

    private static Task<AuthResult> failed(String message) {
        return done(null, message);
    }

    /**
     * Failures complete with a plain Exception carrying the message, not the FirebaseAuthException
     * subclasses the real library uses.
     */
    private static <T> Task<T> done(T result, String error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) source.setResult(result);
            else source.setException(new Exception(error));
        });
        return source.getTask();
    }
}
