/*
 * Wraps one analysis kind, picked from two fixed values, in an item.
 */
package analysis

/**
 * What an analysis of media checks.
 */
class AnalysisItem(val kind: AnalysisKind) {
    enum class AnalysisKind {
        BIOMETRY,
        QUALITY,
    }
}
