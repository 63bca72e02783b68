/*
 * Wraps the liveness layout. inflate builds the view tree with no parent, and bind casts its root
 * to RelativeLayout. The constructor then looks up every child once by id, so each field holds a
 * view the screen can use directly. If the layout's root is not a RelativeLayout, bind fails with
 * a ClassCastException before any lookup runs.
 */
package databinding

import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import res.R

/**
 * View binding of R.layout.fragment_liveness.
 */
class LivenessBinding private constructor(val root: RelativeLayout) {
    val preview: TextureView = root.findViewById(R.id.preview)
    val statusBar: View = root.findViewById(R.id.statusBar)
    val toolbar: View = root.findViewById(R.id.toolbar)
    val closeButton: ImageView = root.findViewById(R.id.closeButton)
    val title: TextView = root.findViewById(R.id.title)
    val faceFrame: View = root.findViewById(R.id.faceFrame)
    val hintIcon: ImageView = root.findViewById(R.id.hintIcon)
    val centerHint: TextView = root.findViewById(R.id.centerHint)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val processing: ProgressBar = root.findViewById(R.id.processing)
    val versionLabel: TextView = root.findViewById(R.id.versionLabel)

    companion object {
        // With a null parent and attachToRoot false, the returned root is detached, and the caller
        // must add it to a window or container itself.
        fun inflate(inflater: LayoutInflater) = bind(inflater.inflate(R.layout.fragment_liveness, null, false))

        fun bind(view: View) = LivenessBinding(view as RelativeLayout)
    }
}
