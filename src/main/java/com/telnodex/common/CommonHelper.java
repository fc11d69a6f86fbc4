/*
 * Static view helpers: one shows a whole string as link-coloured clickable text without underline,
 * two toggle visibility, two animate a view up or down while recording that state in a tag, and
 * one reads the screen width.
 */
package com.telnodex.common;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.telnodex.R;

public class CommonHelper {

    public static void setSpannedText(TextView view, String html) {

        SpannableString spannableString = new SpannableString(html);
        // The span covers the full text, so the whole string takes the link styling below.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint textPaint) {
                textPaint.setColor(textPaint.linkColor);
                textPaint.setUnderlineText(false);
            }

            @Override
            public void onClick(View view) {
            }
        }, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        view.setText(spannableString);
    }

    public static void slideUp(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void slideDown(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
        }
    }

    public static void adjustToFooter(View view) {
        view.setTag(R.string.expanded, "YES");
        // The state tag is keyed by R.string.expanded; for a view 400 pixels high the view moves
        // down 300 pixels.
        view.animate().translationY(view.getHeight() - 100).start();
    }

    public static void adjustToNormal(View view) {
        view.setTag(R.string.expanded, "NO");
        view.animate().translationY(0).start();
    }

    /**
     * System resources need no Context; the width comes from the display metrics, in pixels.
     */
    public static Integer getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
