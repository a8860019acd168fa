/*
 * Builds a tips dialog from plain strings: show creates the fragment through the base show, then
 * attaches a TipsLayoutViewBinder that fills the title, HTML message, optional remark and buttons
 * once the view exists. Both buttons dismiss first and then report POSITIVE or NEGATIVE to the
 * listener. When the fragment cannot be created, the request is retried on the main thread after 2
 * seconds, but only when Util.isScreenOn or Util.isAppForeground reports false.
 */
package com.dorrevik.antiaddiction.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dorrevik.antiaddiction.util.Resource;
import com.dorrevik.antiaddiction.util.Util;

public class CommonTipsFragment extends AbstractTipsFragment {
    /**
     * Main-looper handler created on first need and shared by all delayed retries.
     */
    private static Handler sHandler = null;

    private static void pendingShow(final Activity activity, final String titleText, final String msg, final String cancelText, final String confirmText,
                                    final CharSequence remarkText,
                                    final OnCompleteListener completeListener) {
        // If both checks pass, nothing is scheduled and the request is dropped.
        if (!Util.isScreenOn(activity) || !Util.isAppForeground(activity)) {
            if (sHandler == null) {
                sHandler = new Handler(Looper.getMainLooper());
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Log.d("CommonTipsFrg", "execute pendingShow");
                    show(activity, titleText, msg, cancelText, confirmText, remarkText, completeListener);
                }
            };
            // The retry calls show again, which schedules another retry if creation fails again,
            // so retries repeat every 2000 ms until a fragment is created or both checks pass.
            sHandler.postDelayed(runnable, 2000);
        }
    }

    public static CommonTipsFragment show(Activity activity, String titleText, final String msg, final String cancelText, final String confirmText,
                                          final OnCompleteListener completeListener) {
        // An empty remark makes onBind hide the remark view.
        return show(activity, titleText, msg, cancelText, confirmText, "", completeListener);
    }

    public static CommonTipsFragment show(final Activity activity, String titleText, final String msg, final String cancelText, final String confirmText,
                                          final CharSequence remarkText,
                                          final OnCompleteListener completeListener) {
        Bundle args = new Bundle();
        args.putInt(BaseFragment.KEY_CONTENT_LAYOUT_ID, Resource.layout.daa_tips_layout);
        // Null means creation failed; otherwise the binder set below is applied when the committed
        // transaction later creates the view, after this method has returned.
        final CommonTipsFragment fragment = show(activity, CommonTipsFragment.class, args);
        if (fragment == null) {
            Log.d("CommonTipsFrg", "schedule pendingShow");
            pendingShow(activity, titleText, msg, cancelText, confirmText, remarkText, completeListener);
        } else {
            ViewBinder viewBinder = new TipsLayoutViewBinder() {

                @Override
                void onBind(View view) {
                    // A null or empty title hides the title view.
                    if (TextUtils.isEmpty(titleText)) {
                        title.setVisibility(View.GONE);
                    } else {
                        title.setText(titleText);
                        title.setVisibility(View.VISIBLE);
                    }

                    if (TextUtils.isEmpty(remarkText)) {
                        remark.setVisibility(View.GONE);
                    } else {
                        remark.setVisibility(View.VISIBLE);
                        remark.setText(remarkText);
                    }

                    // No cancel text gives a single-button dialog.
                    if (TextUtils.isEmpty(cancelText)) {
                        negative.setVisibility(View.GONE);
                    } else {
                        negative.setText(cancelText);
                        negative.setVisibility(View.VISIBLE);
                        negative.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Dismiss comes before the callback, so the listener runs with the
                                // dialog already closing.
                                fragment.dismiss();
                                if (completeListener != null) {
                                    completeListener.onComplete(OnCompleteListener.NEGATIVE);
                                }
                            }
                        });
                    }
                    // Links in msg become clickable spans, but this listener ignores the URL, so
                    // tapping them does nothing.
                    setContentHtml(msg, new OnUrlClickListener() {
                        @Override
                        public void onClick(View v, String url) {
                        }
                    });

                    // The positive button is always shown; a null confirmText leaves it with empty
                    // text.
                    positive.setText(confirmText);

                    positive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fragment.dismiss();
                            if (completeListener != null) {
                                completeListener.onComplete(OnCompleteListener.POSITIVE);
                            }
                        }
                    });
                }
            };
            fragment.setViewBinder(viewBinder);
        }
        return fragment;
    }

}
