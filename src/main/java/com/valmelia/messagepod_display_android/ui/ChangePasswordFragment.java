package com.valmelia.messagepod_display_android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Strings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.io.http.BasicNameValuePair;
import com.valmelia.messagepod_display_android.io.http.UrlConnectionBuilder;
import com.valmelia.messagepod_display_android.io.tcp.chat.ChatDService;
import com.valmelia.messagepod_display_android.io.tcp.chat.ChatRequestListener;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the password-change screen. It loads the password policy from the gateway, checks the new
 * password locally, sends the change over ChatDService and, on success, stores its digest and
 * hands the new password back to the activity.
 */
public class ChangePasswordFragment extends Fragment {

    public static final String EXTRA_KEY_ISWHENLOGIN = "isWhenLogin";

    // 에러정책 결과별 정의
    public static final int ERR_MIN_LEN             = 1001;
    /**
     * handleResult has no case for 1002 or 1010, so both show the generic change-failed message.
     */
    public static final int ERR_EXPIRATION_REIOD    = 1002; //비밀번호 사용기간 초과
    public static final int ERR_CHAR_TYPE_1         = 1003;
    public static final int ERR_CHAR_TYPE_2         = 1004;
    public static final int ERR_CHAR_TYPE_3         = 1005;
    public static final int ERR_CHAR_TYPE_4         = 1006;
    public static final int ERR_CHAR_SOME           = 1007;
    public static final int ERR_USE_OLD_PASSWD      = 1008;

    public static final int ERR_USER_STATUS_INVALID         = 1009; //사용자 상태 불가능
    public static final int ERR_NEED_PASS_CHANGE            = 1010; //사용자 비밀번호 변경 필요

    @BindView(R.id.et_new_pwd)
    public EditText mEtNewPwd;

    @BindView(R.id.et_new_pwd_confirm)
    public EditText mEtNewPwdConfirm;

    @BindView(R.id.tv_pwd_policy)
    TextView mTvPwdPolicy;

    @BindView(R.id.tv_should_change)
    TextView mTvShouldChange;

    /**
     * This stays 0 until the policy response is parsed, so the local length check passes any
     * non-empty input before then. The server can still reject the password with ERR_MIN_LEN.
     */
    private int mPwdMinLen = 0;
    /**
     * A value of 0 or less means no same-character limit, and showPwdPolicy then picks the
     * single-argument policy text.
     */
    private int mSameCharLenLimit = 0;
    private boolean mIsWhenLogin = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated, so the ButterKnife fields are already bound. The policy
        // fetch is asynchronous, so mPwdMinLen may still be 0 when the user first taps OK.
        initViews();
        new PasswordPolicyTask().execute();
    }

    /**
     * 뷰 설정
     */
    private void initViews() {
        mIsWhenLogin = getArguments().getBoolean(EXTRA_KEY_ISWHENLOGIN);
        if (mIsWhenLogin) {
            mTvShouldChange.setVisibility(View.VISIBLE);
        }

        // 비밀번호 입력 타입 설정
        mEtNewPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mEtNewPwdConfirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // 포커스 변경 리스너를 제거한다.
        mEtNewPwd.setOnFocusChangeListener(null);
        mEtNewPwdConfirm.setOnFocusChangeListener(null);
    }

    /**
     * 확인 버튼 이벤트 처리
     */
    @OnClick(R.id.btn_change_ok)
    public void onClickChangeConfirm() {
        String newPwd = mEtNewPwd.getText().toString();
        String newPwdConfirm = mEtNewPwdConfirm.getText().toString();

        // The order sets which message the user sees. For input that is both too short and
        // mismatched, the length error appears first. Only newPwd is length-checked, because the
        // confirm value must equal it anyway.
        if (Strings.isNullOrEmpty(newPwd) || Strings.isNullOrEmpty(newPwdConfirm)) {
            // 빈 값 처리
            Toast.makeText(getActivity(), R.string.pwd_error_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (newPwd.length() < mPwdMinLen) {
            // 최소 길이 미만
            Toast.makeText(getActivity(), R.string.pwd_policy_minlen, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!newPwd.equals(newPwdConfirm)) {
            // 비밀번호가 일치하지 않습니다.
            Toast.makeText(getActivity(), R.string.pwd_confirm_not_match, Toast.LENGTH_SHORT).show();
            return;
        }
        // The server reply code goes to handleResult, where 0 means success and any other value
        // picks an error message.
        ChatDService.getInstance()
                .reqChangePassword(newPwd)
                .setListener(new ChatRequestListener() {
                    @Override
                    public void onResponse(int requestId, final int code, JsonElement data) {
                        // The reply comes on the network thread; the toasts and finish need the
                        // main thread.
                        mEtNewPwd.post(new Runnable() {
                            @Override
                            public void run() {
                                handleResult(code);
                            }
                        });
                    }
                })
                .execute();
    }

    /**
     * 패스워드 정책 가져오기.
     * Response 형식
     * {
     *      "result": <Boolean 성공 여부>,
     *      "data": {
     *          "minLen" : <Int 최소 패스워드 길이>,
     *          "sameCharLenLimit" : <Int 같은 문자 최대 길이>,
     *          "type" : <String 정책 타입 (A~E)>,
     *          "pastPass" : <String 과거 패스워드 안내 여부>
     *      }
     * }
     *
     * @return 응답 json 문자열, 도메인이 없으면 null
     */
    private String requestPasswordPolicy() {
        // The gateway is the domain typed at login. An empty one returns null, which
        // handleResponsePasswordPolicy logs and ignores, leaving the policy defaults in place.
        String portSlave = String.valueOf(Defs.PORT_GATEWAY);
        String serverIPType = "domain";
        String strIpAddress = Prefs.PREF_DOMAIN.get();
        if (strIpAddress == null || strIpAddress.isEmpty()) {
            Log.w("ChangePwdActivity", "requestPasswordPolicy | no have "+serverIPType+" ");
            return null;
        }

        String urlStr = "http://"+strIpAddress+":"+portSlave+"/api/security/passPolicy";
        // The enterprise id the group server answered at login.
        long enterId = Prefs.PREF_ENTERPRISE_KEY.get();
        List<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("enterID", String.valueOf(enterId)));
        JsonObject response = new UrlConnectionBuilder(urlStr)
                .setMethod("GET")
                .setHeaders(headers)
                .execute()
                .getJSONObject();
        // An unreachable gateway or a reply that is not JSON gives null too.
        return response == null ? null : response.toString();
    }

    /**
     * Parses the policy reply. When "result" is false or parsing fails, the policy text view stays
     * hidden and the fields keep their earlier values.
     */
    private void handleResponsePasswordPolicy(String responseString) {
        String strType = null; //정책 타입 (A,B,C,D,E)
        String strPastPass = null;

        if (responseString == null) {
            Log.w("ChangePwdActivity", "requestPasswordPolicy response (json string) is null. ");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            if (jsonObject.getBoolean("result")) {
                Log.d("ChangePwdActivity", "handleResponseChangePassword - SUCCESS");
                JSONObject dataObj = jsonObject.getJSONObject("data");
                // Fields are assigned in order. If a later key is missing, getInt or getString
                // throws JSONException, earlier fields keep their new values, and no policy text
                // is shown.
                mPwdMinLen = dataObj.getInt("minLen");
                strType = dataObj.getString("type");
                mSameCharLenLimit = dataObj.getInt("sameCharLenLimit");
                strPastPass = dataObj.getString("pastPass");
                showPwdPolicy(strType, strPastPass);
            } else {
                Log.d("ChangePwdActivity", "handleResponsePasswordPolicy - FAIL. ");
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 패스워드 정책 표시
     * @param strType 정책 타입 (A~E)
     * @param strPastPass "n" 이면 과거 패스워드 안내 문구 추가
     */
    private void showPwdPolicy(String strType, String strPastPass) {

        String strPolicyString = null;
        Log.d("ChangePwdActivity", "showPwdPolicy | mPwdMinLen="+mPwdMinLen+", strType="+strType+", mSameCharLenLimit="+mSameCharLenLimit);
        // Each type A to E picks one of two strings. The "m" variant takes the length and the
        // same-character limit; the other takes the length only. A type outside A to E leaves
        // strPolicyString null.
        switch (strType) {
            case "A":
                if (mSameCharLenLimit > 0) {
                    strPolicyString = getString(R.string.pwd_policy_info_m_type_a, mPwdMinLen, mSameCharLenLimit);
                } else {
                    strPolicyString = getString(R.string.pwd_policy_info_type_a, mPwdMinLen);
                }
                break;
            case "B":
                if (mSameCharLenLimit > 0) {
                    strPolicyString = getString(R.string.pwd_policy_info_m_type_b, mPwdMinLen, mSameCharLenLimit);
                } else {
                    strPolicyString = getString(R.string.pwd_policy_info_type_b, mPwdMinLen);
                }
                break;
            case "C":
                if (mSameCharLenLimit > 0) {
                    strPolicyString = getString(R.string.pwd_policy_info_m_type_c, mPwdMinLen, mSameCharLenLimit);
                } else {
                    strPolicyString = getString(R.string.pwd_policy_info_type_c, mPwdMinLen);
                }
                break;
            case "D":
                if (mSameCharLenLimit > 0) {
                    strPolicyString = getString(R.string.pwd_policy_info_m_type_d, mPwdMinLen, mSameCharLenLimit);
                } else {
                    strPolicyString = getString(R.string.pwd_policy_info_type_d, mPwdMinLen);
                }
                break;
            case "E":
                if (mSameCharLenLimit > 0) {
                    strPolicyString = getString(R.string.pwd_policy_info_m_type_e, mPwdMinLen, mSameCharLenLimit);
                } else {
                    strPolicyString = getString(R.string.pwd_policy_info_type_e, mPwdMinLen);
                }
                break;
        }

        // The comparison ignores case, so "N" also adds the past-password notice on a new line.
        if (strPastPass.toLowerCase().equals("n")) {
            strPolicyString += "\n";
            strPolicyString += getString(R.string.pwd_policy_res_pastpass);
        }

        // The policy view becomes visible only here, once some text was built.
        if (strPolicyString != null) {
            mTvPwdPolicy.setText(strPolicyString);
            mTvPwdPolicy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 결과 처리
     * @param resultCode 0 이면 성공, 그 외는 에러 코드
     */
    private void handleResult(int resultCode) {
        Log.d("ChangePwdActivity", "ChangePwdEvent | result="+resultCode);
        if (resultCode == 0) {  // 성공했을 때
            Toast.makeText(getActivity(), R.string.common_change_password_complete, Toast.LENGTH_SHORT)
                    .show();
            // The digest is stored here, as LoginFragment stores it, since Settings opens this
            // screen without a request code and its result then reaches no one.
            Prefs.PREF_PASSWORD.set(CommonUtil.getDigestString(Prefs.PREF_CRYPT_TYPE.get(), mEtNewPwdConfirm.getText().toString()));
            Intent intent = new Intent();
            // The activity receives RESULT_OK with the new password under the extra "password".
            // The confirm field matches the new-password field because of the check in
            // onClickChangeConfirm.
            intent.putExtra("password", mEtNewPwdConfirm.getText().toString());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else { // 에러 코드 별로
            // Each server code maps to a toast, and the policy-type codes 1003 to 1006 map to the
            // type A to D texts. Any code without a case shows the generic change-failed text.
            switch (resultCode) {
                // 패스워드 관련 에러들
                case ERR_MIN_LEN:
                    // 최소 길이 미만
                    Toast.makeText(getActivity(), R.string.pwd_policy_minlen, Toast.LENGTH_SHORT).show();
                    break;
                case ERR_CHAR_TYPE_1:
                    Toast.makeText(getActivity(), R.string.pwd_policy_res_type_a, Toast.LENGTH_SHORT).show();
                    break;
                case ERR_CHAR_TYPE_2:
                    Toast.makeText(getActivity(), R.string.pwd_policy_res_type_b, Toast.LENGTH_SHORT).show();
                    break;
                case ERR_CHAR_TYPE_3:
                    Toast.makeText(getActivity(), R.string.pwd_policy_res_type_c, Toast.LENGTH_SHORT).show();
                    break;
                case ERR_CHAR_TYPE_4:
                    Toast.makeText(getActivity(), R.string.pwd_policy_res_type_d, Toast.LENGTH_SHORT).show();
                    break;
                case ERR_CHAR_SOME:
                    Toast.makeText(getActivity(), R.string.pwd_policy_res_samecharlenlimit, Toast.LENGTH_SHORT).show();
                    break;
                case ERR_USE_OLD_PASSWD:
                    Toast.makeText(getActivity(), R.string.pwd_policy_res_pastpass, Toast.LENGTH_SHORT).show();
                    break;
                case ERR_USER_STATUS_INVALID:
                    Toast.makeText(getActivity(), R.string.pwd_policy_res_user_invalid, Toast.LENGTH_SHORT).show();
                    break;
                default: // unkown
                    Toast.makeText(getActivity(), R.string.pwd_policy_res_change_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * 패스워드 요구사항 조회
     */
    public class PasswordPolicyTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return requestPasswordPolicy();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The user may have left the screen meanwhile; a detached fragment has no strings.
            if (!isAdded()) {
                return;
            }
            handleResponsePasswordPolicy(result);
        }
    }
}
