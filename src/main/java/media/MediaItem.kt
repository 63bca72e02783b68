/*
 * Three item kinds share one base. Each maps its own path field to url, file is built from url,
 * and every instance gets a random id when it is constructed.
 */
package media

import java.io.File
import java.io.Serializable
import java.util.UUID

/**
 * A media file the SDK produced or was given. Serializable, so results travel in an Intent or a
 * Bundle.
 */
sealed class MediaItem : Serializable {
    abstract val kind: MediaKind?
    abstract val labels: List<String>?
    abstract val url: String
    /**
     * id is not a constructor property, so equals and hashCode ignore it, and copy() gives the
     * copy a new id. Java deserialisation restores the stored id instead.
     */
    val id: String = UUID.randomUUID().toString()
    /**
     * Builds a new File on every read; nothing checks that the file exists.
     */
    val file: File get() = File(url)

    /** A recorded video, with the checksum and the path of its preview image. */
    data class VideoItem(
        override val kind: MediaKind,
        val filePath: String,
        override val labels: List<String>? = null,
        val checksum: String? = null,
        val preview: String? = null,
    ) : MediaItem() {
        override val url get() = filePath
        // videoFile and source both return the same File as file.
        val videoFile get() = file
        val source get() = file
    }

    /** A zip archive of the frames taken on the device. */
    data class OnDeviceFrameMedia(
        override val kind: MediaKind,
        val path: String,
        override val labels: List<String>? = null,
        val checksum: String? = null,
    ) : MediaItem() {
        override val url get() = path
    }

    /** One image, such as a best shot or a document photo. */
    data class DerivedMedia(
        override val kind: MediaKind,
        val path: String,
        override val labels: List<String>? = null,
    ) : MediaItem() {
        override val url get() = path
    }
}
