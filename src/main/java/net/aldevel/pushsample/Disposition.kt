package net.aldevel.pushsample

/**
 * Declaration order fixes each constant's ordinal, so reordering changes it.
 */
enum class Disposition { ACCEPTED, DUPLICATE, CONFLICT, QUARANTINED }
