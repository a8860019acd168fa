/*
 * Collects a name and ID number in a dialog, submits them to the real-name API and reports the
 * outcome through RealNameResultCallback. show passes the layout id and a message in the arguments
 * and keeps the callback in a field; onViewCreated binds the views, hides the negative button and
 * wires the positive one to doCommit. doCommit validates locally, showing a toast and stopping at
 * the first failure, then posts the request; on success it reports 200 and dismisses, while
 * cancelling the dialog reports 201 with no data.
 */
package com.dorrevik.antiaddiction.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevik.antiaddiction.RealNameInfo;
import com.dorrevik.antiaddiction.data.BaseTO;
import com.dorrevik.antiaddiction.data.SubmitRealNameTO;
import com.dorrevik.antiaddiction.net.ApiEntity;
import com.dorrevik.antiaddiction.net.ApiHelper;
import com.dorrevik.antiaddiction.net.GsonHttpCallback;
import com.dorrevik.antiaddiction.util.HttpHelper;
import com.dorrevik.antiaddiction.util.IDCardUtil;
import com.dorrevik.antiaddiction.util.MyLinkMovementMethod;
import com.dorrevik.antiaddiction.util.Resource;
import com.dorrevik.antiaddiction.util.Util;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.regex.Pattern;

public class RealNameFragment extends BaseFragment {
    private static final String KEY_CONTENT_TEXT = "KEY_CONTENT_TEXT";

    private TextView negative;
    private TextView positive;
    private TextView title;
    private TextView content;
    private EditText edtName;
    private EditText edtIdNumber;

    /**
     * Held only in a field, not in the arguments, so a fragment recreated by the system has a null
     * callback and reports nothing.
     */
    private RealNameResultCallback callback;

    public static RealNameFragment show(Activity activity, String content, RealNameResultCallback callback) {
        Bundle args = new Bundle();
        args.putInt(BaseFragment.KEY_CONTENT_LAYOUT_ID, Resource.layout.daa_real_name_layout);
        args.putString(KEY_CONTENT_TEXT, content);
        RealNameFragment fragment = show(activity, RealNameFragment.class, args);
        // A null fragment means creation failed, and the callback is then never called.
        if (fragment != null) {
            fragment.callback = callback;
        }
        return fragment;
    }

    @Override
    protected int[] getWindowSize() {
        // Same sizing as the tips dialogs: width capped at 320dp in portrait or 560dp in
        // landscape, height wrapping content.
        if (getActivity() == null) {
            return super.getWindowSize();
        }
        Configuration configuration = getActivity().getResources().getConfiguration();
        boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        int MAX_WIDTH = Util.dip2px(getActivity(), isPortrait ? 320.0F : 560.0F);
        int width = Math.min(Util.getScreenWidth(getActivity()), MAX_WIDTH);
        int height = (int) (Util.getScreenHeight(getActivity()) * 0.5);
        return new int[]{width, WindowManager.LayoutParams.WRAP_CONTENT};
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        negative = (TextView) view.findViewById(Resource.id.daa_tips_negative);
        positive = (TextView) view.findViewById(Resource.id.daa_tips_positive);
        title = (TextView) view.findViewById(Resource.id.daa_tips_title);
        content = (TextView) view.findViewById(Resource.id.daa_tips_content);
        edtName = (EditText) view.findViewById(Resource.id.daa_name_ed);
        edtIdNumber = (EditText) view.findViewById(Resource.id.daa_id_number_ed);

        // With no cancel button, back, which this class does not intercept, cancels the dialog and
        // leads to onCancel.
        negative.setVisibility(View.GONE);
        content.setMovementMethod(MyLinkMovementMethod.getInstance());
        // Arguments are non-null when shown through show; the message is set as plain text, not
        // parsed as HTML.
        String msg = getArguments().getString(KEY_CONTENT_TEXT, "");
        content.setText(msg);
        // JELLY_BEAN (API 16) is the minimum for enableTransitionType.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((ViewGroup) content.getParent()).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        }
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCommit();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only a cancel lands here; the dismiss after a successful submit does not call onCancel,
        // so one submit does not report both 200 and 201.
        super.onCancel(dialog);

        if (callback != null) {
            callback.onRealNameResult(201, null);
        }
    }

    private void toast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    private void doCommit() {
        // Checks run in order: empty name, name format, empty ID number, then IDCardUtil; the
        // first failure shows a toast and nothing is sent.
        final String name = edtName.getText().toString();
        String idNumber = edtIdNumber.getText().toString();
        if (TextUtils.isEmpty(name)) {
            toast("请输入姓名");
            return;
        } else if (!validateName(name)) {
            toast("姓名只能是2-20汉字");
            return;
        } else if (TextUtils.isEmpty(idNumber)) {
            toast("请输入身份证号码");
            return;
        } else if (!IDCardUtil.isIDCard(idNumber)) {
            toast("身份证号码有误，请重新输入");
            return;
        }
        Type type = new TypeToken<BaseTO<SubmitRealNameTO>>() {
        }.getType();
        RealNameInfo realNameInfo = new RealNameInfo();
        realNameInfo.setRealName(name);
        realNameInfo.setCertificateNo(idNumber);
        // Certificate type is sent as the string "0".
        realNameInfo.setCertificateType("0");
        ApiEntity api = ApiHelper.getSubmitRealNameApi(getActivity(), realNameInfo);
        // The response is parsed into BaseTO<SubmitRealNameTO> through the type token, since the
        // generic type is erased at runtime.
        HttpHelper.getInstance().submit(api.url, ApiHelper.getHeaders(), api.getEncryptParams(), new GsonHttpCallback<BaseTO<SubmitRealNameTO>>(type) {
            @Override
            public void onFailure(int errCode, String msg) {
                // A null activity means the fragment is detached, so the result is dropped without
                // a toast.
                if (getActivity() == null) {
                    return;
                }
                toast("网络错误，请重试" + msg);
            }

            @Override
            public void onSuccess(BaseTO<SubmitRealNameTO> result) {
                if (getActivity() == null) {
                    return;
                }
                if (result == null) {
                    toast("提交失败，请重试");
                } else if (result.getCode() == 425) {
                    if (callback != null) {
                        SubmitRealNameTO submitRealNameTO = new SubmitRealNameTO();
                        submitRealNameTO.setVerify(1);
                        submitRealNameTO.setIdentityStatus(2);
                        callback.onRealNameResult(200, submitRealNameTO);
                    }
                    dismiss();
                } else if (result.getCode() == 200 && result.getData() != null) {
                    if (callback != null) {
                        callback.onRealNameResult(200, result.getData());
                    }
                    dismiss();
                } else {
                    // Any other code shows the server's message and leaves the dialog open for
                    // another try.
                    toast(result.getMsg());
                }
            }
        });
    }

    private boolean validateName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        // After trimming, the whole name must be 2 to 20 characters from this class; a
        // one-character name, or one with Latin letters or digits, fails.
        Pattern pattern = Pattern.compile("^[(\\u00B7)|\\u4E00-\\u9FBF]{2,20}$");
        return pattern.matcher(name.trim()).find();
    }

    public interface RealNameResultCallback {
        /**
         * resultCode is 200 with data on success and 201 with null on cancel.
         */
        void onRealNameResult(int resultCode, SubmitRealNameTO submitRealNameTO);
    }
}
