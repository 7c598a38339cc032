/*
 * Tests the parser of the meeting socket's messages and the login request built from a nonce.
 * Parsing is checked for each action type and for input that is rejected. The login test computes
 * the HMAC itself and compares it with the one in the request.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The meeting service's sign-in over its socket: the nonce answer, the HMAC proof of the password, the answers. */
public class ActionParserTest {

    private final Gson gson = new Gson();

    @Test
    public void connectorMessagesAreReadByTheirAction() {
        ActionParser parser = new ActionParser();
        // The action field picks the class: get_nonce gives a NonceAction, auth gives exactly an
        // ActionResult, and any other action a plain Action.
        assertTrue(parser.parseAction(gson, "{\"action\":\"get_nonce\",\"nonce\":\"n1\"}") instanceof NonceAction);
        assertSame(ActionResult.class, parser.parseAction(gson, "{\"action\":\"auth\",\"result\":true}").getClass());
        Action answer = parser.parseAction(gson, "{\"action\":\"list_meetings\",\"action_id\":\"a-7\",\"payload\":[]}");
        assertSame(Action.class, answer.getClass());
        assertEquals("a-7", answer.getActionId());
        // A message without action_id is treated as an event and parses to null, as do non-object
        // JSON and malformed text.
        assertNull("event", parser.parseAction(gson, "{\"action\":\"meeting_started\"}"));
        assertNull(parser.parseAction(gson, "[1,2]"));
        assertNull(parser.parseAction(gson, "{not json"));
    }

    @Test
    public void loginRequestProvesThePasswordWithAnHmacKeyedByTheNonce() throws Exception {
        NonceAction nonce = (NonceAction) new ActionParser()
                .parseAction(gson, "{\"action\":\"get_nonce\",\"nonce\":\"5f1c9a\"}");
        JsonObject request = JsonParser.parseString(
                nonce.buildLoginRequest("alice@example.com", "alice-secret", gson)).getAsJsonObject();

        Mac mac = Mac.getInstance("HmacSHA256");
        // The key is the nonce string's UTF-8 bytes. The signed text must match
        // buildLoginRequest's JSON byte for byte, key order and spacing included.
        mac.init(new SecretKeySpec("5f1c9a".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] proof = mac.doFinal("{\"email\":\"alice@example.com\",\"password\":\"alice-secret\"}"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("auth", request.get("action").getAsString());
        assertEquals("alice@example.com", request.get("email").getAsString());
        // %064x keeps leading zero bytes: a digest that starts with 0x00 would otherwise print as
        // only 62 digits.
        assertEquals(String.format("%064x", new BigInteger(1, proof)), request.get("webauth").getAsString());
        assertTrue(request.has("action_id"));
        // Checks that the request carries only the proof and never the password in clear.
        assertFalse("password not sent", request.toString().contains("alice-secret"));
    }
}
