package events;

/**
 * Posted on the event bus when a Bluetooth audio device connects.
 */
public class BluetoothConnectedEvent {
}
