package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TextInputTest {

    private static final String KEY_MAP = "0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9";

    @Test
    public void keysBecomeTheCharsTheGameActsOnAndUnknownKeysAreDropped() {
        TextInput input = new TextInput(KEY_MAP);
        int[] codes = {-6, -7, -5, -3, -4, -1, -2, -8, '7', '*', 1000};
        for (int i = 0; i < codes.length; ++i) {
            input.press(codes[i]);
        }
        input.release(-3);

        char[] expected = {'\0', '\u0001', '\u0002', '\u0003', '\u0004', '\u0005', '\u0006', '\t', '7', '\u0003'};
        for (int i = 0; i < expected.length; ++i) {
            assertEquals(expected[i], input.nextChar());
            assertEquals(i < expected.length - 1 ? 0 : 1, input.state);
        }
        assertFalse(input.ready);
    }

    @Test
    public void activeInputTypesNamesByMultiTapAndHandsOnOnlyCommands() throws Exception {
        TextInput input = new TextInput(KEY_MAP);
        input.setActive(true);
        int[] taps = {'2', '2', '6', '6', '6', '4'};
        for (int i = 0; i < taps.length; ++i) {
            input.press(taps[i]);
            input.release(taps[i]);
        }
        assertEquals("BOG", input.buffer.toString());
        assertFalse(input.ready);

        Thread.sleep(TextInput.TAP_TIMEOUT + 50L);
        input.press('4');
        input.press(-7);
        input.press('4');
        assertEquals("BOGGG", input.buffer.toString());
        assertEquals('\u0001', input.nextChar());
        assertFalse(input.ready);
    }
}
