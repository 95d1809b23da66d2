/*
 * Sealed type carrying either a Receipt or a control event string.
 */
package net.aldevel.pushsample

internal sealed class Wire {
    data class Message(val receipt: Receipt) : Wire()
    data class Control(val event: String) : Wire()
}
