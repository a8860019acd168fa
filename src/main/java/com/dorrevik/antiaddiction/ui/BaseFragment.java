/*
 * Base DialogFragment for the SDK's dialogs: a subclass is shown through a transaction tagged with
 * its class name, which replaces any earlier instance of the same class. The layout whose id is
 * passed under KEY_CONTENT_LAYOUT_ID is inflated, and the dialog becomes a transparent, untitled
 * window. The window starts not focusable and takes focus only once shown; it copies the host
 * activity's system UI visibility and restores it whenever it regains focus, and it routes the
 * back key to onBackPressed. Subclasses choose the size through getWindowSize, reapplied in
 * onStart and on configuration changes, and the dim through dimBehind and getDimAmount.
 */
package com.dorrevik.antiaddiction.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dorrevik.antiaddiction.AntiAddictionSdk;
import com.dorrevik.antiaddiction.util.Util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

public abstract class BaseFragment extends DialogFragment {
    /**
     * fragment内容区布局文件ID
     */
    public static final String KEY_CONTENT_LAYOUT_ID = "KEY_CONTENT_LAYOUT_ID";

    /**
     * Reflective handle to the platform Fragment's private child manager field, looked up once
     * when the class loads; null if the lookup fails, in which case onDetach skips the reset.
     */
    private static final Field sAppChildFragmentManagerField;

    /**
     * Host context, replaced by the SDK's plugin context whenever that is non-null; set in both
     * onAttach overloads.
     */
    protected Context context;
    protected int contentId;
    /**
     * Inflated once and kept across view recreations; null when no layout id was given.
     */
    @Nullable
    protected View contentView;

    static {
        Field appF = null;
        try {
            appF = Fragment.class.getDeclaredField("mChildFragmentManager");
            appF.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        sAppChildFragmentManagerField = appF;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        Context pluginContext = AntiAddictionSdk.getPluginContext();
        if (pluginContext != null) {
            this.context = pluginContext;
        }
    }

    /**
     * Repeats the same context choice so the result is the same whichever overload the platform
     * calls.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        Context pluginContext = AntiAddictionSdk.getPluginContext();
        if (pluginContext != null) {
            this.context = pluginContext;
        }
    }

    protected boolean isFullScreen() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window is not focusable from creation; the show listener set in onActivityCreated
        // clears this flag, so focus is possible only after the dialog is shown.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Without arguments contentId keeps its previous value, which starts at 0.
        if (getArguments() != null) {
            contentId = getArguments().getInt(KEY_CONTENT_LAYOUT_ID, 0);
        }
        if (contentId != 0) {
            // A kept contentView is detached from its old parent first, since a view that still
            // has a parent cannot be added to a new dialog window.
            if (contentView == null) {
                LayoutInflater sdkInflater = AntiAddictionSdk.getLayoutInflater();
                if (sdkInflater != null) {
                    contentView = sdkInflater.inflate(contentId, null);
                } else {
                    contentView = inflater.inflate(contentId, null);
                }
            }
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            return contentView;
        }
        // Without a layout id no view is returned, and the framework then does not call
        // onViewCreated.
        return null;
    }

    @Override
    public abstract void onViewCreated(View view, @Nullable Bundle savedInstanceState);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A fullscreen host gets a fullscreen dialog window.
        if (getDialog() != null && Util.isFullScreen(getActivity())) {
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            final Window window = getDialog().getWindow();
            // Copied now and reapplied each time the dialog regains focus, so the host's system UI
            // visibility is restored after focus changes.
            int activitySystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(activitySystemUiVisibility);
            window.setCallback(new WindowCallbackWrapper(window.getCallback()) {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    super.onWindowFocusChanged(hasFocus);
                    if (hasFocus) {
                        window.getDecorView().setSystemUiVisibility(activitySystemUiVisibility);
                    }
                }
            });
            // Dims only when dimBehind is true, by getDimAmount, which is 0.5 by default.
            WindowManager.LayoutParams windowParams = window.getAttributes();
            if (dimBehind()) {
                windowParams.dimAmount = getDimAmount();
                windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            }
            window.setAttributes(windowParams);

            //dialog背景设置透明
            Drawable d = new ColorDrawable(Color.TRANSPARENT);
            window.setBackgroundDrawable(d);
            //返回键交给onBackPressed处理
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the key-up of back reaches onBackPressed, so it runs once per press;
                    // true consumes the event, false lets the dialog handle back normally and
                    // cancel.
                    return keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP
                        && onBackPressed();
                }
            });
            // 点击空白不关闭
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Clears the flag set in onCreateDialog; until this runs the window does not
                    // take focus.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
            });
        }
    }

    protected float getDimAmount() {
        return 0.5f;
    }

    protected boolean dimBehind() {
        return true;
    }

    /**
     * 返回键监听回调
     *
     * @return 处理返回键事件，拦截要返回true
     */
    protected boolean onBackPressed() {
        return false;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends BaseFragment> T show(Activity activity, Class<T> fragmentClazz, Bundle args) {
        String tag = fragmentClazz.getName();

        FragmentManager manager = activity.getFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();

        Fragment prev = manager.findFragmentByTag(tag);
        if (prev != null) {
            transaction.remove(prev);
        }

        try {
            T fragment = fragmentClazz.getDeclaredConstructor().newInstance();
            if (args != null) {
                fragment.setArguments(args);
            }
            fragment.show(transaction, tag);

            return fragment;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (sAppChildFragmentManagerField != null) {
            try {
                // Clears this instance's child fragment manager field after detach; any failure is
                // only printed.
                sAppChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Default fills the window both ways; subclasses override to constrain it.
     */
    protected int[] getWindowSize() {
        return new int[]{WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT};
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Applied here and again on configuration change, because getWindowSize may depend on
            // orientation.
            int[] size = getWindowSize();
            getDialog().getWindow().setLayout(size[0], size[1]);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getDialog() != null) {
            int[] size = getWindowSize();
            getDialog().getWindow().setLayout(size[0], size[1]);
        }
    }
}
