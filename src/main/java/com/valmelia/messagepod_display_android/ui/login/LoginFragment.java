/*
 * Runs the login screen. The login button is enabled only while domain, user id and password are
 * all non-empty. If a domain, user id and password are already stored, the screen jumps straight
 * to MainActivity. Pressing login runs two chained WorkManager jobs: a gateway job for the domain,
 * then an auth job. When the auth job succeeds, the credentials are stored (the password as a
 * digest) and a chat connection starts. The connection result comes back as a ConnectionEvent on
 * the EventBus, which is only received between onResume and onPause. A PasswordExpiredEvent opens
 * the change-password screen, and an OK result from it retries the connection.
 */
package com.valmelia.messagepod_display_android.ui.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkInfo;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputEditText;
import com.google.common.base.Strings;
import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.application.GlobalApplication;
import com.valmelia.messagepod_display_android.event.ConnectionEvent;
import com.valmelia.messagepod_display_android.event.PasswordExpiredEvent;
import com.valmelia.messagepod_display_android.io.http.gateway.GatewayWorker;
import com.valmelia.messagepod_display_android.io.http.group.AuthGroupMapWorker;
import com.valmelia.messagepod_display_android.io.tcp.chat.ChatConnectTask;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.ChangePasswordFragment;
import com.valmelia.messagepod_display_android.ui.OneFragmentActivity;
import com.valmelia.messagepod_display_android.ui.custom.SimpleTextWatcher;
import com.valmelia.messagepod_display_android.ui.main.MainActivity;
import com.valmelia.messagepod_display_android.util.CommonUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginFragment extends Fragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    @BindView(R.id.login_et_domain)
    public TextInputEditText etDomain;
    @BindView(R.id.login_et_user_id)
    public TextInputEditText etUserId;
    @BindView(R.id.login_et_password)
    public TextInputEditText etPassword;
    @BindView(R.id.login_btn_login)
    public Button btnLogin;

    /**
     * One watcher is shared by all three fields. Any edit re-checks all of them, so the button
     * state always reflects canLogin after the latest change.
     */
    SimpleTextWatcher loginEnablerWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            boolean isLoginEnable = canLogin();
            btnLogin.setEnabled(isLoginEnable);
            Log.d(TAG, "afterTextChanged: " + isLoginEnable);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView uses the fields bound by ButterKnife in onViewCreated, which is why it runs
        // here rather than in onCreate.
        initView();

        // Auto-login only checks that the stored preferences are non-empty. No server call is made
        // here before MainActivity opens.
        if (canAutoLogin()) {
            goMain();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means connection events arriving while the
        // fragment is paused are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void initView() {
        // The result is ignored here; doLogin checks permissions again before any request.
        checkPermission();

        etDomain.addTextChangedListener(loginEnablerWatcher);
        etUserId.addTextChangedListener(loginEnablerWatcher);
        etPassword.addTextChangedListener(loginEnablerWatcher);

        // auto write
        if (GlobalApplication.isTest) {
            etDomain.setText("203.0.113.10");
            etUserId.setText("demo_user");
            etPassword.setText("PASSWORD_PLACEHOLDER");
        } else {
            etDomain.setText(Prefs.PREF_DOMAIN.get());
            etUserId.setText(Prefs.PREF_USER_ID.get());
        }
    }

    private boolean checkPermission() {
        // Asks for camera, Bluetooth admin and external-storage write permissions with request
        // code 100.
        return CommonUtil.checkPermission((AppCompatActivity) getActivity(), new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    }

    private boolean canAutoLogin() {
        // Strings.isNullOrEmpty treats a missing preference the same as an empty one.
        return !Strings.isNullOrEmpty(Prefs.PREF_DOMAIN.get()) && !Strings.isNullOrEmpty(Prefs.PREF_USER_ID.get()) && !Strings.isNullOrEmpty(Prefs.PREF_PASSWORD.get());
    }

    private boolean canLogin() {
        return !etDomain.getText().toString().isEmpty() && !etUserId.getText().toString().isEmpty() && !etPassword.getText().toString().isEmpty();
    }

    private void doLogin(final String domain, final String userId, final String password) {
        // must be get permission
        if (!checkPermission()) {
            return;
        }

        OneTimeWorkRequest requestGateway = new OneTimeWorkRequest.Builder(GatewayWorker.class)
                .setInputData(new Data.Builder().putString("domain", domain).build())
                .build();

        // The auth job receives the user id and the password as typed; the digest is only computed
        // after success.
        OneTimeWorkRequest requestAuthGroupMap = new OneTimeWorkRequest.Builder(AuthGroupMapWorker.class)
                .setInputData(new Data.Builder().putString("enterCode", "examplecorp").putInt("orgVersion", 0).putString("userId", userId).putString("password", password).build())
                .build();
        // The observer is attached before enqueue and tied to this fragment's lifecycle. Only the
        // second job is watched. WorkManager marks dependent work as FAILED when its prerequisite
        // fails, so the FAILED branch also covers a failed gateway job. Other states are ignored.
        WorkManager.getInstance().getWorkInfoByIdLiveData(requestAuthGroupMap.getId()).observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workStatus) {
                if (workStatus != null) {
                    switch (workStatus.getState()) {
                        case SUCCEEDED:
                            // crypt password
                            String digestPass = CommonUtil.getDigestString(Prefs.PREF_CRYPT_TYPE.get(), password);

                            // save prefs
                            Prefs.PREF_DOMAIN.set(domain);
                            Prefs.PREF_USER_ID.set(userId);
                            Prefs.PREF_PASSWORD.set(digestPass);

                            // connect chat server
                            new ChatConnectTask().execute((String) Prefs.PREF_CHAT_SERVER.get());
                            break;
                        case FAILED:
                            Toast.makeText(getActivity(), R.string.err_login_fail, Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            }
        });

        // The gateway job runs first; the auth job starts only after it succeeds.
        WorkManager.getInstance().beginWith(requestGateway)
                .then(requestAuthGroupMap)
                .enqueue();
    }

    private void goMain() {
        startActivity(new Intent(getActivity(), MainActivity.class));
        // Finishing the host activity keeps the login screen out of the back stack.
        getActivity().finish();
    }

    @OnClick(R.id.login_btn_login)
    public void onClickLogin() {
        doLogin(etDomain.getText().toString(), etUserId.getText().toString(), etPassword.getText().toString());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ConnectionEvent event) {
        // A successful chat connection moves on to the main screen; a failed one leaves the user
        // here with an authentication error.
        if (event.isConnected) {
            Log.d(TAG, "[인증 성공 및 메인 화면으로 이동]");
            goMain();
        } else {
            Toast.makeText(getActivity(), R.string.err_auth, Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(PasswordExpiredEvent event) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ChangePasswordFragment.EXTRA_KEY_ISWHENLOGIN, true);
        // Starts the change-password screen with request code 0. The extra tells it the request
        // came from login, and its result arrives in onActivityResult.
        startActivityForResult(OneFragmentActivity.getIntent(getActivity(), ChangePasswordFragment.class.getName(), bundle), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the change screen is started for a result. It stored the new password's digest,
        // so chat authentication is tried again.
        if (resultCode == Activity.RESULT_OK) {
            new ChatConnectTask().execute((String) Prefs.PREF_CHAT_SERVER.get());
        }
    }

}
