package app.game;

// Turns the phone's key codes into the chars that the game acts on, and types names by multi-tap while active.
public final class TextInput {

    public static final long TAP_TIMEOUT = 1000L;

    public boolean ready;
    // of the char that nextChar() gave: 0 pressed, 1 released
    public int state;
    public StringBuffer buffer = new StringBuffer();
    public boolean active;
    private final String[] keyLetters = new String[10];
    private final char[] queue = new char[32];
    private final int[] queueStates = new int[32];
    private int head;
    private int count;
    private int lastTapKey = -1;
    private int tapIndex;
    private long lastTapTime;

    // keyMap: the letters of the keys 0..9, split on '^'
    public TextInput(String keyMap) {
        TextTokenizer tokens = new TextTokenizer(keyMap, '^');
        for (int key = 0; key < this.keyLetters.length; ++key) {
            this.keyLetters[key] = tokens.nextToken();
        }
    }

    private static int toChar(int keyCode) {
        switch (keyCode) {
            case -6:
                return '\0';
            case -7:
                return '\u0001';
            case -5:
                return '\u0002';
            case -3:
                return '\u0003';
            case -4:
                return '\u0004';
            case -1:
                return '\u0005';
            case -2:
                return '\u0006';
            case -8:
                return '\t';
            default:
                return keyCode >= '0' && keyCode <= '9' ? keyCode : -1;
        }
    }

    public final synchronized void press(int keyCode) {
        int key = toChar(keyCode);
        if (key == -1) {
            return;
        }

        if (this.active && key >= '0' && key <= '9') {
            this.tap(key - '0');
            return;
        }

        this.add((char) key, 0);
    }

    public final synchronized void release(int keyCode) {
        int key = toChar(keyCode);
        if (key != -1 && !(this.active && key >= '0' && key <= '9')) {
            this.add((char) key, 1);
        }
    }

    // The same key again within TAP_TIMEOUT steps to its next letter; another key starts a new letter.
    private void tap(int key) {
        String letters = this.keyLetters[key];
        long now = System.currentTimeMillis();
        if (key == this.lastTapKey && now - this.lastTapTime < TAP_TIMEOUT && this.buffer.length() > 0) {
            this.tapIndex = (this.tapIndex + 1) % letters.length();
            this.buffer.setCharAt(this.buffer.length() - 1, letters.charAt(this.tapIndex));
        } else {
            this.tapIndex = 0;
            this.buffer.append(letters.charAt(0));
        }

        this.lastTapKey = key;
        this.lastTapTime = now;
    }

    private void add(char key, int keyState) {
        this.lastTapKey = -1;
        if (this.count == this.queue.length) {
            return;
        }

        int slot = (this.head + this.count) % this.queue.length;
        this.queue[slot] = key;
        this.queueStates[slot] = keyState;
        ++this.count;
        this.ready = true;
    }

    public final synchronized char nextChar() {
        if (this.count == 0) {
            this.ready = false;
            this.state = 1;
            return '\0';
        }

        char key = this.queue[this.head];
        this.state = this.queueStates[this.head];
        this.head = (this.head + 1) % this.queue.length;
        this.ready = --this.count > 0;
        return key;
    }

    public final synchronized void reset() {
        this.count = 0;
        this.ready = false;
        this.lastTapKey = -1;
    }

    public final synchronized void setActive(boolean active) {
        this.active = active;
        this.lastTapKey = -1;
    }
}
