package app.bluetooth

import java.util.UUID

/**
 * GATT UUIDs of the serial services an LE session looks for: the service, the characteristic
 * that notifies the device's bytes and the one the app writes to.
 * The Nordic UART Service's UUIDs are public. No public document gives the Zeal module's, so its
 * entries are unknown: they hold null, which matches no service.
 */
enum class ServiceUuid(val uuid: UUID?) {
    Zeal_Service(null), // unknown
    Zeal_Notify(null), // unknown
    Zeal_Write(null), // unknown
    /**
     * TX and RX are named from the device's side: the app receives on TX and writes to RX.
     */
    Nordic_Service(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")),
    Nordic_Notify(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")), // TX
    Nordic_Write(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")), // RX
}
