/*
 * Checks the bit layout of message-type feature masks and how DeviceStateManagerImpl builds and
 * updates such a mask from server events. The first test probes MessageTypeKt.isInMask directly
 * with hand-made masks. The second turns a FeaturesEvent into flags with toFlags and
 * normalizeFlags, then applies single FeatureUpdatedEvent changes with mergeFeature. Types that an
 * event does not name are expected to stay on.
 */
package chat.message;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvavan.glocomgo.pw.events.FeatureUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.FeaturesEvent;

import org.junit.Test;

import java.util.Arrays;

import device.DeviceStateManagerImpl;

/**
 * Message types as feature flags: the server turns types on and off by code (chat_event_features,
 * chat_event_feature_updated) and the screens test the stored mask with isInMask.
 */
public class MessageTypeTest {

    @Test
    public void maskHoldsCodeNAtBitNMinusOne() {
        // Bits 1 and 2 are set, which under the code-N-at-bit-N-minus-1 rule are codes 2 and 3;
        // the asserts expect text and voice on and file and reply off.
        long textAndVoice = 0b110;
        assertTrue(MessageTypeKt.isInMask(MessageType.TEXT_MESSAGE, textAndVoice));
        assertTrue(MessageTypeKt.isInMask(MessageType.VOICE_MESSAGE, textAndVoice));
        assertFalse(MessageTypeKt.isInMask(MessageType.FILE_MESSAGE, textAndVoice));
        assertFalse(MessageTypeKt.isInMask(MessageType.REPLY, textAndVoice));
        // Only bit 20 is set, which is code 21 under the same rule; the test expects that to be
        // SHARED_GROUPS and not MENTION.
        assertTrue(MessageTypeKt.isInMask(MessageType.SHARED_GROUPS, 1L << 20));
        assertFalse(MessageTypeKt.isInMask(MessageType.MENTION, 1L << 20));
        for (MessageType type : MessageType.values()) {
            // Long.MAX_VALUE has bits 0 to 62 set, so this only holds while every type code is 63
            // or below.
            assertTrue(MessageTypeKt.isInMask(type, Long.MAX_VALUE)); // the profile's mask before the server says otherwise
            assertFalse(MessageTypeKt.isInMask(type, 0));
        }
    }

    @Test
    public void typesTheServerTurnsOffLeaveTheMask() {
        DeviceStateManagerImpl device = new DeviceStateManagerImpl();
        // Only FILE_MESSAGE and PIN_SESSION are listed, both as off; the asserts below expect
        // every unlisted type, such as TEXT_MESSAGE and SHARED_GROUPS, to stay on after
        // normalizing.
        long flags = device.normalizeFlags(device.toFlags(new FeaturesEvent(Arrays.asList(
                new MessageFlag(MessageType.FILE_MESSAGE.getCode(), false), new MessageFlag(MessageType.PIN_SESSION.getCode(), false)))));
        assertFalse(MessageTypeKt.isInMask(MessageType.FILE_MESSAGE, flags));
        assertFalse(MessageTypeKt.isInMask(MessageType.PIN_SESSION, flags));
        assertTrue(MessageTypeKt.isInMask(MessageType.TEXT_MESSAGE, flags));
        assertTrue(MessageTypeKt.isInMask(MessageType.SHARED_GROUPS, flags));

        // mergeFeature changes one type's bit and keeps the rest, as the asserts show:
        // FILE_MESSAGE stays off after TEXT_MESSAGE is turned off.
        flags = device.mergeFeature(flags, new FeatureUpdatedEvent(MessageType.PIN_SESSION.getCode(), true));
        assertTrue(MessageTypeKt.isInMask(MessageType.PIN_SESSION, flags));
        flags = device.mergeFeature(flags, new FeatureUpdatedEvent(MessageType.TEXT_MESSAGE.getCode(), false));
        assertFalse(MessageTypeKt.isInMask(MessageType.TEXT_MESSAGE, flags));
        assertFalse(MessageTypeKt.isInMask(MessageType.FILE_MESSAGE, flags));
    }
}
