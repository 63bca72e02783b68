package app.output

/**
 * Where the check's media go; the SDK sets none by default.
 */
class OutputSettings
