/*
 * Finds how many lines fit in a TextView's height by precomputing the layout on
 * Dispatchers.Default, then setting the text and measuring on the main thread. The callback gets
 * that count, or -1 when all lines fit; weak references let the view be released meanwhile, and
 * then the callback is skipped.
 */
package com.telnodex.adaptors

import android.widget.TextView

import androidx.core.text.PrecomputedTextCompat
import androidx.core.widget.TextViewCompat

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun TextView.calculateMaxLines(text: String, lineCount: (Int) -> Unit) {
    val params = TextViewCompat.getTextMetricsParams(this)
    val weakTextView = WeakReference(this)
    GlobalScope.launch(Dispatchers.Default) {
        val precomputedText = PrecomputedTextCompat.create(text, params)
        weakTextView.get()?.apply {
            // The text is set and its line metrics read back on the main thread
            GlobalScope.launch(Dispatchers.Main) {
                weakTextView.get()?.let { textView ->
                    TextViewCompat.setPrecomputedText(textView, precomputedText)
                    val oneLineHeight = textView.getLineBounds(0, null)
                    lineCount(
                        if (textView.lineCount * oneLineHeight > height) {
                            height / oneLineHeight
                        } else {
                            -1
                        }
                    )
                }
            }
        }
    }
}
