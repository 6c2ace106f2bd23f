/*
 * Checks isIpAddress against two valid IPv4 addresses and a set of near misses.
 */
package app.vpn.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApiClientTest {

    @Test
    public void onlyFourDottedNumbersFrom0To255AreAnIpAddress() {
        assertTrue(ApiClient.isIpAddress("127.0.0.1"));
        assertTrue(ApiClient.isIpAddress("255.249.199.0"));
        // Each fails in one way: null, empty, octet 256, three or five parts, a name, a sign, a
        // trailing space.
        for (String other : new String[] {null, "", "256.0.0.1", "1.2.3", "1.2.3.4.5", "vpn.example.com", "1.2.3.-4", "1.2.3.4 "}) {
            assertFalse(other, ApiClient.isIpAddress(other));
        }
    }
}
