package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Whether the server that the meeting service's socket is given is an IPv4 address. */
public class IpAddressValidatorTest {

    @Test
    public void onlyADottedQuadOfOctetsIsAnIpv4Address() {
        IpAddressValidator validator = new IpAddressValidator();
        assertTrue(validator.isIpv4("127.0.0.1"));
        assertTrue(validator.isIpv4("255.249.199.0"));
        assertFalse(validator.isIpv4("256.0.0.1"));
        assertFalse(validator.isIpv4("127.0.0"));
        assertFalse(validator.isIpv4("127x0.0.1"));
        assertFalse(validator.isIpv4("pbx.example.com"));
        assertFalse(validator.isIpv4(""));
    }
}
