/*
 * Names a licence's location as either a raw resource id or a file path.
 */
package license

/**
 * Where a licence is read from. File sources are tried before raw resources.
 */
sealed class LicenseSource {
    data class RawResource(val resourceId: Int) : LicenseSource()

    data class FileSource(val path: String) : LicenseSource()
}
