/*
 * Base for tip dialogs that show a shared tips layout: a caller builds a ViewBinder and hands it
 * over with setViewBinder, and onViewCreated applies it to the inflated content view on the UI
 * thread. TipsLayoutViewBinder looks up the title, content, remark and button views, then calls
 * the subclass's onBind. onBind fills those views and can use setContentHtml to render HTML whose
 * links call back into code instead of opening. The window is capped at a fixed dp width and wraps
 * its content height, and the back key is swallowed so back never closes the dialog.
 */
package com.dorrevik.antiaddiction.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorrevik.antiaddiction.util.MyLinkMovementMethod;
import com.dorrevik.antiaddiction.util.Resource;
import com.dorrevik.antiaddiction.util.Util;

/**
 * 统一的提示dialog
 *
 */
public abstract class AbstractTipsFragment extends BaseFragment {
    /**
     * Set by setViewBinder and read only once, in onViewCreated, so a binder set after the view is
     * created is never applied; without a binder the layout stays as inflated.
     */
    private ViewBinder viewBinder;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (viewBinder != null) {
            bindView(viewBinder);
        }
    }

    @Override
    protected int[] getWindowSize() {
        // Before attach or after detach there is no activity to measure, so the base size of match
        // parent both ways is used.
        if (getActivity() == null) {
            return super.getWindowSize();
        }
        Configuration configuration = getActivity().getResources().getConfiguration();
        boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Width is the smaller of the screen width and a cap of 320dp in portrait or 560dp in
        // landscape: if the cap converts to 960 px on a 1080 px screen, the width is 960, while on
        // a 720 px screen it is 720.
        int MAX_WIDTH = Util.dip2px(getActivity(), isPortrait ? 320.0F : 560.0F);
        int width = Math.min(Util.getScreenWidth(getActivity()), MAX_WIDTH);
        int height = (int) (Util.getScreenHeight(getActivity()) * 0.5);
        return new int[]{width, WindowManager.LayoutParams.WRAP_CONTENT};
    }

    public void setViewBinder(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    private void bindView(@NonNull final ViewBinder viewBinder) {
        if (getActivity() != null) {
            // Posted to the UI thread so views are touched only there; contentView is checked
            // inside the Runnable because it is null when onCreateView had no layout id.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (contentView != null) {
                        viewBinder.bind(contentView);
                    }
                }
            });
        }
    }

    /**
     * Fills in the default tips layout when args are null or carry layout id 0, then always
     * creates a CommonTipsFragment, whichever class calls this.
     */
    protected static BaseFragment show(Activity activity, Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        if (args.getInt(BaseFragment.KEY_CONTENT_LAYOUT_ID, 0) == 0) {
            args.putInt(BaseFragment.KEY_CONTENT_LAYOUT_ID, Resource.layout.daa_tips_layout);
        }

        return show(activity, CommonTipsFragment.class, args);
    }

    @Override
    protected boolean onBackPressed() {
        // Returning true consumes the back key-up in the base key listener, so back never cancels
        // these dialogs.
        return true;
    }

    /**
     * Receives the fragment's content view, on the UI thread, once onViewCreated has run.
     */
    public interface ViewBinder {
        void bind(View view);
    }

    public interface OnCompleteListener {
        /**
         * Values passed to onComplete: POSITIVE for the confirm button, NEGATIVE for the cancel
         * button.
         */
        int POSITIVE = 1;
        int NEGATIVE = -1;

        void onComplete(int index);
    }

    protected static abstract class TipsLayoutViewBinder implements ViewBinder {
        TextView negative;
        TextView positive;
        TextView title;
        TextView content;
        TextView remark;
        TextView remark2;

        /**
         * Final so every subclass gets the same lookup; all six fields are filled before onBind
         * runs, and enabling CHANGING on the content's parent animates its size change when
         * setContentHtml later replaces the text.
         */
        @Override
        public final void bind(View view) {
            negative = (TextView) view.findViewById(Resource.id.daa_tips_negative);
            positive = (TextView) view.findViewById(Resource.id.daa_tips_positive);
            title = (TextView) view.findViewById(Resource.id.daa_tips_title);
            content = (TextView) view.findViewById(Resource.id.daa_tips_content);
            remark = (TextView) view.findViewById(Resource.id.daa_tips_remark);
            remark2 = (TextView) view.findViewById(Resource.id.daa_tips_remark2);
            content.setMovementMethod(MyLinkMovementMethod.getInstance());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ((ViewGroup) content.getParent()).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            }
            onBind(view);
        }

        /**
         * Parses html, in legacy mode on API 24+ and with the older overload before, and swaps
         * each URLSpan for a ClickableSpan over the same range that passes the link's URL to
         * urlClickListener and is drawn without underline. For "see <a href='u'>terms</a>" the
         * span covers "terms" and a tap calls onClick(widget, "u"); a null listener makes links do
         * nothing.
         */
        protected final void setContentHtml(String html, final OnUrlClickListener urlClickListener) {
            Spanned spanned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, null, null);
            } else {
                spanned = Html.fromHtml(html, null, null);
            }
            SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
            URLSpan[] sps = ssb.getSpans(0, ssb.length(), URLSpan.class);
            if (sps != null) {
                for (final URLSpan span : sps) {
                    int start = ssb.getSpanStart(span);
                    int end = ssb.getSpanEnd(span);
                    ClickableSpan clickableSpan = new ClickableSpan() {

                        @Override
                        public void onClick(@NonNull View widget) {
                            if (urlClickListener != null) {
                                urlClickListener.onClick(widget, span.getURL());
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    };
                    // The new span is set before the URLSpan is removed, and both use the range
                    // read while the URLSpan was still attached.
                    ssb.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.removeSpan(span);
                }
            }
            // Text is replaced in place, then scrolled back to the top so an earlier scrolled
            // message does not leave the new one scrolled.
            content.setText(ssb, TextView.BufferType.SPANNABLE);
            content.requestLayout();
            content.invalidate();
            content.setScrollY(0);
        }

        /**
         * Called from bind after all view fields are looked up; subclasses set texts, visibility
         * and click handlers here.
         */
        abstract void onBind(View view);

        private static String toDBC(CharSequence input) {
            char[] c = new char[input.length()];
            for (int i = 0; i < c.length; i++) {
                char t = input.charAt(i);
                if (t == 12288) {
                    c[i] = ' ';
                } else if (t > 65280 && t < 65375) {
                    c[i] = (char) (t - 65248);
                }
            }
            return new String(c);
        }

        interface OnUrlClickListener {
            void onClick(View view, String url);
        }
    }
}
