// Stand-in for the native SIP stack's (org.pjsip) statistics of a call. The real stack is a native
// library that can't be had here; Pjsua's stand-in fills these from the negotiated codec, its
// packet time and the time the call has been up (no audio runs, so nothing is lost or delayed).
package org.pjsip.call;

public class CallStats {

    private final String codecName;
    private final int codecClockRate;
    private final StreamStats txRtcpStreamStats;
    private final StreamStats rxRtcpStreamStats;

    public CallStats(String codecName, int codecClockRate, StreamStats tx, StreamStats rx) {
        this.codecName = codecName;
        this.codecClockRate = codecClockRate;
        this.txRtcpStreamStats = tx;
        this.rxRtcpStreamStats = rx;
    }

    public String getCodecName() {
        return codecName;
    }

    public int getCodecClockRate() {
        return codecClockRate;
    }

    public StreamStats getTxRtcpStreamStats() {
        return txRtcpStreamStats;
    }

    public StreamStats getRxRtcpStreamStats() {
        return rxRtcpStreamStats;
    }

    @Override
    public String toString() {
        return "CallStats{codec=" + codecName + "/" + codecClockRate + ", tx=" + txRtcpStreamStats + ", rx=" + rxRtcpStreamStats + '}';
    }

    /** RTCP figures of one direction of the audio stream. */
    public static class StreamStats {
        private final long packets;
        private final long bytes;
        private final long lost;
        private final double jitterMax;
        private final long avgBps;

        public StreamStats(long packets, long bytes, long lost, double jitterMax, long avgBps) {
            this.packets = packets;
            this.bytes = bytes;
            this.lost = lost;
            this.jitterMax = jitterMax;
            this.avgBps = avgBps;
        }

        public long getPackets() {
            return packets;
        }

        public long getBytes() {
            return bytes;
        }

        public long getLost() {
            return lost;
        }

        public double getJitterMax() {
            return jitterMax;
        }

        public long getAvgBps() {
            return avgBps;
        }

        public double getPacketLossPercentage() {
            long all = packets + lost;
            return all == 0 ? 0 : lost * 100.0 / all;
        }

        @Override
        public String toString() {
            return "{packets=" + packets + ", bytes=" + bytes + ", lost=" + lost + ", jitterMax=" + jitterMax + ", avgBps=" + avgBps + '}';
        }
    }
}
