// Stand-in for the native SIP stack's (org.pjsip) media settings. The real stack is a native
// library that can't be had here; no audio runs, the stand-in keeps the values it is given.
package org.pjsip.media;

public class MediaConfig {

    private int clockRate = 16000;
    private int sndClockRate = 0;
    private int channelCount = 1;
    private int jbInit = -1;
    private int ptime = 20;
    private int txDropPercentage;
    private int rxDropPercentage;
    private int ecOptions;
    private int ecTailLength = 200;

    public void setClockRate(int clockRate) { this.clockRate = clockRate; }
    public int getClockRate() { return clockRate; }
    public void setSndClockRate(int sndClockRate) { this.sndClockRate = sndClockRate; }
    public int getSndClockRate() { return sndClockRate; }
    public void setChannelCount(int channelCount) { this.channelCount = channelCount; }
    public int getChannelCount() { return channelCount; }
    public void setJbInit(int jbInit) { this.jbInit = jbInit; }
    public int getJbInit() { return jbInit; }
    public void setPtime(int ptime) { this.ptime = ptime; }
    public int getPtime() { return ptime; }
    public void setTxDropPercentage(int txDropPercentage) { this.txDropPercentage = txDropPercentage; }
    public int getTxDropPercentage() { return txDropPercentage; }
    public void setRxDropPercentage(int rxDropPercentage) { this.rxDropPercentage = rxDropPercentage; }
    public int getRxDropPercentage() { return rxDropPercentage; }
    public void setEcOptions(int ecOptions) { this.ecOptions = ecOptions; }
    public int getEcOptions() { return ecOptions; }
    public void setEcTailLength(int ecTailLength) { this.ecTailLength = ecTailLength; }
    public int getEcTailLength() { return ecTailLength; }

    @Override
    public String toString() {
        return "MediaConfig{clockRate=" + clockRate + ", sndClockRate=" + sndClockRate + ", channelCount=" + channelCount
                + ", ptime=" + ptime + ", jbInit=" + jbInit + ", txDrop=" + txDropPercentage + ", rxDrop=" + rxDropPercentage
                + ", ecOptions=" + ecOptions + ", ecTail=" + ecTailLength + '}';
    }
}
