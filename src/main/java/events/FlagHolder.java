/*
 * Carries one boolean, fixed by the constructor and read through getFlag.
 */
package events;

public class FlagHolder {
    private boolean flag;

    public FlagHolder(boolean flag) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return flag;
    }


}
