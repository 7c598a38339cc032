// Stand-in for the native SIP stack's (org.pjsip) logging settings. The real stack is a native
// library that can't be had here; the stand-in keeps the levels it is given.
package org.pjsip;

public class LoggingConfig {

    private int level = 5;
    private int consoleLevel = 4;

    public void setLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void setConsoleLevel(int consoleLevel) {
        this.consoleLevel = consoleLevel;
    }

    public int getConsoleLevel() {
        return consoleLevel;
    }

    @Override
    public String toString() {
        return "LoggingConfig{level=" + level + ", consoleLevel=" + consoleLevel + '}';
    }
}
