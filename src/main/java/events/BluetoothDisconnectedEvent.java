package events;

/**
 * Posted on the event bus when a Bluetooth audio device disconnects.
 */
public class BluetoothDisconnectedEvent {
}
