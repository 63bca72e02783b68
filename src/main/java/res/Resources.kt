/*
 * Short aliases for the generated resource classes used across the code.
 */
package res

typealias Strings = R.string

typealias Colors = R.color

typealias Id = R.id

typealias Layout = R.layout
