/*
 * Splits a string on one delimiter char, counting tokens up front, then nextToken returns them in
 * order, each call resuming one past the last delimiter.
 */
package app.game;

public final class TextTokenizer {

    public int tokenCount;
    private final String text;
    private final char delimiter;
    private int position;

    // A delimiter at the very end closes the last token and starts none.
    public TextTokenizer(String text, char delimiter) {
        this.text = text;
        this.delimiter = delimiter;
        this.tokenCount = text.length() == 0 ? 0 : 1;
        // Skipping the last char keeps a trailing delimiter from counting: "a,b," counts 2, while
        // "a,,b" counts 3 with an empty middle.
        for (int i = 0; i < text.length() - 1; ++i) {
            if (text.charAt(i) == delimiter) {
                ++this.tokenCount;
            }
        }
    }

    public final String nextToken() {
        int end = this.text.indexOf(this.delimiter, this.position);
        if (end == -1) {
            end = this.text.length();
        }

        String token = this.text.substring(this.position, end);
        this.position = end + 1;
        return token;
    }
}
