/*
 * Process-wide mutable configuration for the document scanner, plus four notify methods that
 * forward scan events to the single registered listener. Each notify call does nothing while
 * listener is null, so an event sent before registration reaches no one.
 */
package com.fenvabex.mdr

import android.graphics.Bitmap
import com.fenvabex.mdr.enums.DocumentType
import com.fenvabex.mdr.enums.FeedbackStatus
import java.util.Locale
import ml.ModelManager

/**
 * The document scanner's configuration, set by the host before it shows ScannerFragment, and the
 * listener that hears from the scan.
 */
object DocumentReaderSDK {
    var documentType: DocumentType? = null
    /**
     * Read once, when the object is first used, so a later change to the device default is not
     * picked up.
     */
    var locale: Locale = Locale.getDefault()

    /** An ID card is read from its back (MRZ) side alone. */
    var readMRZPageOnly = false

    /** 0 means no timeout. */
    var timeoutInSec = 0L
    var hintAnimationDuration = 1000L

    /** The front-side hint, then the back-side one. */
    var hintImage: Array<Bitmap>? = null
    var strokeWidth = 8
    /**
     * One ModelManager is made when the object first loads and shared by every reader of this
     * field.
     */
    var tfLiteModelManager: ModelManager? = ModelManager()
    var listener: Listener? = null

    interface Listener {
        fun onResult(status: FeedbackStatus, output: MDROutput?, message: String)

        /** captureMode is 1 for a document's first side, 2 for an ID card's back. */
        fun onCapture(bitmap: Bitmap, captureMode: Int)

        fun onScannerState(documentType: DocumentType, side: Int)

        fun onScannerFeedback(message: String)
    }

    fun notifyClient(status: FeedbackStatus, output: MDROutput?, message: String) {
        listener?.onResult(status, output, message)
    }

    fun notifyCapture(bitmap: Bitmap, captureMode: Int) {
        listener?.onCapture(bitmap, captureMode)
    }

    fun notifyScannerState(documentType: DocumentType, side: Int) {
        listener?.onScannerState(documentType, side)
    }

    fun notifyScannerFeedback(message: String) {
        listener?.onScannerFeedback(message)
    }
}
