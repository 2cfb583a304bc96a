/*
 * Connection events for one encoder, each carrying its MAC address. The cases are plain classes,
 * not data classes, so two events with the same address are not equal. Each case overrides
 * toString to show its case and address.
 */
package fit.vitruve.vitruve.domain.models.bluetooth

sealed class EncoderConnectionState {
    class ConnectionEstablished(val encoderMACAddress: String): EncoderConnectionState() {
        override fun toString(): String {
            return "EncoderConnectionState(ConnectionEstablished(macAddress=${this.encoderMACAddress})"
        }
    }
    /**
     * Separate case from ConnectionEstablished; a `when` over the sealed type must handle it on
     * its own.
     */
    class EncoderWithSecretKeyConnected(val encoderMACAddress: String): EncoderConnectionState() {
        override fun toString(): String {
            return "EncoderConnectionState(EncoderWithSecretKeyConnected(macAddress=${this.encoderMACAddress})"
        }
    }
    class Disconnected(val encoderMACAddress: String): EncoderConnectionState() {
        override fun toString(): String {
            return "EncoderConnectionState(Disconnected(macAddress=${this.encoderMACAddress}))"
        }
    }
    class ConnectionFailed(val encoderMACAddress: String): EncoderConnectionState() {
        override fun toString(): String {
            return "EncoderConnectionState(ConnectionFailed(macAddress=${this.encoderMACAddress}))"
        }
    }
}
