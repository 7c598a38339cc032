/*
 * Carries a Bluetooth on/off boolean in a public field that callers can read or reassign directly.
 */
package events;

public class SetBtOn {
    public boolean bluetoothOn;

    public SetBtOn(boolean bluetoothOn) {
        this.bluetoothOn = bluetoothOn;
    }

    @Override
    public String toString() {
        return "SetBtOn{" +
                "bluetoothOn=" + bluetoothOn +
                '}';
    }
}
