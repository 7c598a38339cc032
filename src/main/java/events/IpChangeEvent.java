/*
 * Bundles an IP change operation's integer type, a boolean status and pjsip operation info, all
 * set once by the constructor.
 */
package events;

import org.pjsip.transport.IpChangeOpInfo;

public class IpChangeEvent {
    private int ipChangeOpType;
    private boolean status;
    private IpChangeOpInfo opInfo;

    public IpChangeEvent(int ipChangeOpType, boolean status, IpChangeOpInfo opInfo) {
        this.ipChangeOpType = ipChangeOpType;
        this.status = status;
        this.opInfo = opInfo;
    }

    /**
     * Only the operation type has a getter; status and opInfo are reachable only through toString.
     */
    public int getIpChangeOpType() {
        return ipChangeOpType;
    }

    @Override
    public String toString() {
        // A null opInfo prints as "null" through string concatenation.
        return "IpChangeEvent{" +
                "ipChangeOpType=" + ipChangeOpType +
                ", status=" + status +
                ", opInfo=" + opInfo +
                '}';
    }
}
