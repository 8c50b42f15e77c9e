/*
 * Checks that EvdanoClient failures arrive as EvdanoException with a message and a numeric code. A
 * server refusal keeps the server's own text and code 401. A connection that cannot be made gives
 * a message with a fixed network-error prefix and code -1.
 */
package com.evdano.evdano.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evdano.evdano.AppTestBase;

import org.junit.Test;

import java.net.ServerSocket;

public class EvdanoClientErrorTest extends AppTestBase {

    private final EvdanoClient client = EvdanoClient.getInstance();

    @Test
    public void refusedCallsCarryTheServersMessageAndCode() {
        EvdanoException e = assertThrows(EvdanoException.class, client::profileGet);
        assertEquals("请先登录", e.getMessage());
        assertEquals(401, e.getCode());
        e = assertThrows(EvdanoException.class, () -> client.login("alice", "wrong"));
        assertEquals("用户名或密码错误", e.getMessage());
        assertEquals(401, e.getCode());
    }

    @Test
    public void unreachableServerGivesANetworkError() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, and closing the socket at once leaves a
        // port on which nothing listens, so the login below cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("evdano.server", "http://localhost:" + port);
        EvdanoException e = assertThrows(EvdanoException.class, () -> client.login("alice", "alice123"));
        assertTrue(e.getMessage(), e.getMessage().startsWith("网络异常："));
        assertEquals(-1, e.getCode());
    }
}
