/*
 * Data holder for one row of the active-calls list. ActiveCallsDialogFragment.convertCalls fills
 * it, and CallListAdapter reads it when binding a row.
 */
package app.calls;

public class CallItem {
    /**
     * Typed as Object because the adapter shows an Integer as a drawable resource id and passes
     * anything else, null included, to the image loader.
     */
    private Object avatar;
    private boolean onHold;
    private String name;
    private String number;
    private int callId;

    //GETTERS
    public Object getAvatar() {
        return this.avatar;
    }

    public int getCallId() {
        return this.callId;
    }

    public String getName() {
        return this.name;
    }

    public String getNumber() {
        return this.number;
    }

    public boolean isOnHold() {
        return this.onHold;
    }

    //SETTERS
    public void setAvatar(Object avatar) {
        this.avatar = avatar;
    }

    public void setCallId(int callId) {
        this.callId = callId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setOnHold(boolean onHold) {
        this.onHold = onHold;
    }
}
