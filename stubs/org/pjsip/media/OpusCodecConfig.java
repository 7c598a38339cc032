// Stand-in for the native SIP stack's (org.pjsip) Opus codec settings. The real stack is a native
// library that can't be had here; the stand-in keeps the values and reports them in its stats.
package org.pjsip.media;

public class OpusCodecConfig {

    private boolean constantBitRate;
    private int channelCount = 1;
    private int sampleRate = 16000;
    private int complexity = 10;
    private int bitRate = 48000;
    private int packetLoss;
    private int initialBitrate;

    public void setConstantBitRate(boolean constantBitRate) { this.constantBitRate = constantBitRate; }
    public boolean isConstantBitRate() { return constantBitRate; }
    public void setChannelCount(int channelCount) { this.channelCount = channelCount; }
    public int getChannelCount() { return channelCount; }
    public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
    public int getSampleRate() { return sampleRate; }
    public void setComplexity(int complexity) { this.complexity = complexity; }
    public int getComplexity() { return complexity; }
    public void setBitRate(int bitRate) { this.bitRate = bitRate; }
    public int getBitRate() { return bitRate; }
    public void setPacketLoss(int packetLoss) { this.packetLoss = packetLoss; }
    public int getPacketLoss() { return packetLoss; }
    public void setInitialBitrate(int initialBitrate) { this.initialBitrate = initialBitrate; }
    public int getInitialBitrate() { return initialBitrate; }

    @Override
    public String toString() {
        return "OpusCodecConfig{cbr=" + constantBitRate + ", channels=" + channelCount + ", sampleRate=" + sampleRate
                + ", complexity=" + complexity + ", bitRate=" + bitRate + ", packetLoss=" + packetLoss
                + ", initialBitrate=" + initialBitrate + '}';
    }
}
