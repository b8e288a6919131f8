/*
 * Loads each language's lang and HighScores tables with GameMIDlet.loadStringTable and checks
 * their shape. It checks the entry counts, which entries are empty, and the allowed chars. It
 * checks that each help paragraph in entry 35 fits the main font in a 107-wide, 117-tall box. It
 * also checks that each formatMessage chain ends in "%" and that no menu item starts with an
 * earlier item's text.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import z.playw.bubbles.GameMIDlet;

public class StringTablesTest {

    private static final String[] LANGUAGES = {"en", "es", "de", "it", "fr"};
    // entries no caller reads
    private static final List<Integer> UNREAD = Arrays.asList(1, 3, 4, 5, 6, 7, 8, 9, 66, 67);
    /**
     * Same rule as UNREAD, for the 17-entry HighScores table.
     */
    private static final List<Integer> UNREAD_SCORES = Arrays.asList(0, 3, 4, 15);
    // the "%" that ends each formatMessage chain, from 39 on
    private static final int[] CHAIN_ENDS = {41, 45, 47, 49, 51, 53, 55, 57, 59, 62, 65};
    // handleSelect's startsWith order in each menu; 30 stands for "30 31" and "30 32"
    private static final int[][] MENUS = {{19, 22, 12, 23, 24, 25, 29, 2}, {30, 12}, {0, 20}, {0, 30, 25, 2},
            {26, 27, 28}, {69, 70}};

    @Test
    public void everyLanguageHasEachEntryItsCallersRead() {
        for (String language : LANGUAGES) {
            String[] lang = GameMIDlet.loadStringTable("lang" + language + ".dat");
            String[] scores = GameMIDlet.loadStringTable("HighScores" + language + ".dat");
            assertEquals(language, 71, lang.length);
            assertEquals(language, 17, scores.length);
            assertFilled(language, lang, UNREAD);
            assertFilled(language, scores, UNREAD_SCORES);

            String items = lang[35];
            // split drops trailing empty strings, so "a~b~" yields 2 paragraphs; the trailing "~"
            // plus a count of 8 fixes the paragraph count.
            assertTrue(language, items.endsWith("~"));
            String[] paragraphs = items.split("~");
            assertEquals(language, 8, paragraphs.length);
            for (String paragraph : paragraphs) {
                BitmapFont font = GameMIDlet.mainFont;
                // layout returns one entry per wrapped line, so lines times lineHeight must stay
                // within 117; with a lineHeight of 13, that allows at most 9 lines.
                assertTrue(paragraph, font.layout(paragraph.toCharArray(), 107).length * font.lineHeight <= 117);
            }
            // Requires a '~' past the first char: a missing one gives -1 and a leading one gives
            // 0, and both fail.
            assertTrue(language, lang[36].indexOf('~') > 0);

            // The first chain covers entries 39 and 40 and ends at 41; the next starts at 42. No
            // entry inside a chain may start with '%' or '$', except exactly "$0".
            int start = 39;
            for (int end : CHAIN_ENDS) {
                assertEquals(language + " " + end, "%", lang[end]);
                for (int i = start; i < end; ++i) {
                    assertTrue(language + " " + i, lang[i].charAt(0) != '%' && (lang[i].charAt(0) != '$' || lang[i].equals("$0")));
                }
                start = end + 1;
            }

            for (int[] menu : MENUS) {
                for (int i = 0; i < menu.length; ++i) {
                    // Each item is checked against every earlier item in the same menu, because an
                    // earlier prefix would match first in startsWith order. For example, in {0,
                    // 20}, lang[20] must not start with lang[0].
                    String[] shown = menu[i] == 30 ? new String[]{lang[30] + " " + lang[31], lang[30] + " " + lang[32]}
                            : new String[]{lang[menu[i]]};
                    for (String item : shown) {
                        for (int j = 0; j < i; ++j) {
                            assertFalse(language + ": " + item, item.startsWith(lang[menu[j]]));
                        }
                    }
                }
            }
        }
    }

    // Unread entries are empty, the others filled, all in the font's chars (U+0020..U+007E, U+00A0..U+00FF).
    private static void assertFilled(String language, String[] table, List<Integer> unread) {
        for (int i = 0; i < table.length; ++i) {
            // An entry must be empty exactly when its index is listed as unread.
            assertEquals(language + " " + i, unread.contains(i), table[i].isEmpty());
            for (char c : table[i].toCharArray()) {
                // '\n' is also allowed, and U+00AC is rejected even though it lies inside the
                // upper range.
                assertTrue(language + " " + i, c == '\n' || c >= ' ' && c <= '~' || c >= '\u00A0' && c <= '\u00FF' && c != '\u00AC');
            }
        }
    }
}
