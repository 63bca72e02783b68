/*
 * Lists the four sides that an animated icon can be oriented toward.
 */
package app.customization

enum class Orientation {
    TOP,
    BOTTOM,
    LEFT,
    RIGHT,
}
