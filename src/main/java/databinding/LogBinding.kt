/*
 * Looks up the log screen's scroll view, its text and its clear and copy buttons once, from a
 * freshly inflated activity_log tree. That tree has no parent, so the caller must attach the root,
 * for example as the content view.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import res.R

/**
 * View binding of R.layout.activity_log.
 */
class LogBinding private constructor(val root: View) {
    val scrollView: ScrollView = root.findViewById(R.id.scrollView)
    val logText: TextView = root.findViewById(R.id.logText)
    val clearButton: Button = root.findViewById(R.id.clearButton)
    val copyButton: Button = root.findViewById(R.id.copyButton)

    companion object {
        fun inflate(inflater: LayoutInflater) = LogBinding(inflater.inflate(R.layout.activity_log, null, false))
    }
}
