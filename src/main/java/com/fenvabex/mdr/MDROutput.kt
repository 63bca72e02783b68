package com.fenvabex.mdr

/**
 * A scan's images as Base64 JPEG: the document's front and back, and the face found on it.
 */
data class MDROutput(val front: String?, val back: String?, val face: String?)
