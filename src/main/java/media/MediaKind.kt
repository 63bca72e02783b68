/*
 * The three kinds a MediaItem can declare: one blank kind and two video kinds.
 */
package media

enum class MediaKind {
    Blank,
    VideoSelfieScan,
    VideoSelfieOneShot,
}
