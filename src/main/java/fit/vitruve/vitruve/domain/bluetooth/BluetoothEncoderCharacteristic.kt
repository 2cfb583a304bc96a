package fit.vitruve.vitruve.domain.bluetooth

import java.util.UUID

/**
 * The encoder's characteristics, all in the service DefaultBluetoothEncoderManager.BLUETOOTH_SERVICE_UUID.
 * REPETITION and TEETH_DISTANCE notify; ENCODER_BATTERY is read (and may notify); FIRMWARE_VERSION
 * and ENCODER_ID are read; WRITABLE_KEY_TO_UNLOCK and BEGIN_END_TRAINING_SET are written.
 */
enum class BluetoothEncoderCharacteristic(val uuid: UUID) {
    REPETITION(UUID.fromString("4fafc202-1fb5-459e-8fcc-c5c9c331914b")),
    TEETH_DISTANCE(UUID.fromString("4fafc203-1fb5-459e-8fcc-c5c9c331914b")),
    FIRMWARE_VERSION(UUID.fromString("4fafc204-1fb5-459e-8fcc-c5c9c331914b")),
    ENCODER_BATTERY(UUID.fromString("4fafc205-1fb5-459e-8fcc-c5c9c331914b")),
    ENCODER_ID(UUID.fromString("4fafc206-1fb5-459e-8fcc-c5c9c331914b")),
    WRITABLE_KEY_TO_UNLOCK(UUID.fromString("4fafc207-1fb5-459e-8fcc-c5c9c331914b")),
    BEGIN_END_TRAINING_SET(UUID.fromString("4fafc208-1fb5-459e-8fcc-c5c9c331914b"));

    companion object {
        /**
         * Null for a characteristic that is not the encoder's.
         */
        fun valueOf(uuid: UUID): BluetoothEncoderCharacteristic? = values().firstOrNull { it.uuid == uuid }
    }
}
