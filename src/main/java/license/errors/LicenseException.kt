/*
 * A licence check failure that carries only its message text.
 */
package license.errors

class LicenseException(message: String) : Exception(message)
