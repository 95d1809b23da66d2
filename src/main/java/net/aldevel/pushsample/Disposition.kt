package net.aldevel.pushsample

/**
 * Declaration order fixes each constant's ordinal, so reordering changes it.
 */
enum class Disposition { ACCEPTED, DUPLICATE, CONFLICT, QUARANTINED }

/** How a received envelope stands against the event already stored under its event id. */
fun disposition(stored: Envelope?, received: Envelope?): Disposition = when {
    received == null -> Disposition.QUARANTINED
    stored == null -> Disposition.ACCEPTED
    stored == received -> Disposition.DUPLICATE
    else -> Disposition.CONFLICT
}
