package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import z.playw.bubbles.GameMIDlet;

// The game itself: a chain of bubbles rolls along the level's path towards the fish, the shooter fires into it.
// Phases: 0 the chain rolls in fast, 1 play, 3 level complete (bonus run), 4 a bubble reached the fish, 5 stopped.
// Chain bubbles (ActorNode, frame = colour) run from head, at the path's start, along nextNode towards the fish;
// state 0 in the chain, 5 bursting, 6 gone.
public final class LevelScreen {
    // per level: background, colours, chain speed (cells an update, x1024), bubbles to clear
    static final int[][] LEVELS = {{0, 4, 82, 40}, {1, 5, 102, 60}, {2, 6, 123, 80}};
    // the corners of each level's path; the fish waits at the last one
    static final int[][] PATHS = {
            {-8, 30, 224, 30, 224, 90, 16, 90, 16, 150, 224, 150, 224, 210, 40, 210},
            {248, 24, 16, 24, 16, 210, 224, 210, 224, 80, 70, 80, 70, 150, 160, 150},
            {-8, 20, 232, 60, 8, 100, 232, 140, 8, 180, 232, 210, 60, 210}};
    // algae of each level: kind (2..5), x, y
    static final int[][] ALGAE = {{2, 30, 293, 5, 200, 293}, {3, 120, 293, 4, 40, 293}, {2, 210, 293, 4, 20, 293, 5, 120, 293}};
    // the items that chain bubbles carry (itemSprite sequences), and the message of each sequence
    static final int[] ITEMS = {1, 2, 0, 4, 3, 7, 8};
    static final int[] ITEM_TEXT = {50, 46, 48, 54, 52, 0, 0, 56, 58};
    // how long Stop, Slow and Reverse last, ms
    static final int[] ITEM_TIME = {4000, 8000, 3000};
    // cells between two touching bubbles; the shooter's place; lives of a new game
    static final int SPACING = 8, REST_Y = 270, LIVES = 3;
    public static long time, timeBase, delayUntil;
    public static int[] pathXY;
    public static int trackEnd, level = -1, lives, pendingState, background;
    public static ActorNode head;
    public static boolean loadPending;
    public boolean paused;
    public int phase, centerX, centerY, lane, otherLane, lightningColor, fillPercent, comboY, comboX, textY, textX = 10, textWidth = 220, coinCount = 3;
    public long score, shakeUntil;
    public int[][][] effects = new int[4][10][5];
    public int[] effectType, slotX = new int[5], slotY, coinPositions = new int[6], bonusCells = new int[3];
    public StringBuffer[] slotBuf = new StringBuffer[5];
    public StringBuffer comboBuf = new StringBuffer();
    public String popupText;
    public long[] coinUntil;
    private int cleared, combo, move, dir, ticks, itemKind;
    private long itemUntil;
    private final ActorNode probe = new ActorNode(6, 0, 0, 0, 0, -1);

    public LevelScreen() {
        for (int i = 0; i < 5; ++i) {
            this.slotBuf[i] = new StringBuffer();
        }

        if (loadPending) {
            loadPending = false;
            // the game was over (or never began): a new one
            if (lives <= 0) {
                lives = LIVES;
                GameScreen.score = 0L;
            }

            this.score = GameScreen.score;
            this.load();
        }
    }

    public static int lerp(int from, int to, long start, long end, int t) {
        return (int) (from + (to - from) * (t - start) / (end - start));
    }

    public static long shiftRight(long value, int bits) {
        return value >> bits;
    }

    public static int isqrt(long value) {
        return value > 0L ? (int) Math.sqrt(value) : 0;
    }

    public static int sinDeg(int degrees) {
        return (int) (Math.sin(Math.toRadians(degrees)) * 1024.0);
    }

    private static int random(int n) {
        return Math.abs(GameMIDlet.random.nextInt() % n);
    }

    public static void loadSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("BubblesSave", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
            store.closeRecordStore();
            GameScreen.languageIndex = in.readInt();
            level = in.readInt();
            lives = in.readInt();
            GameScreen.score = in.readLong();
        } catch (Exception e) {
            GameScreen.languageIndex = -1;
            level = -1;
        }
    }

    public static void saveGame() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameScreen.languageIndex);
            out.writeInt(level);
            out.writeInt(lives);
            out.writeLong(GameScreen.score);
            RecordStorage.save("BubblesSave", bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetSave() {
        level = -1;
        lives = LIVES;
        GameScreen.score = 0L;
        saveGame();
    }

    // Sets up the next level behind its intro loading screen, which waits for a key.
    private void load() {
        pendingState = 0;
        int[] data = LEVELS[++level];
        background = data[0];
        int[] algae = ALGAE[level];
        GameScreen.titleText = GameScreen.formatMessage(39, level + 1, null);
        GameScreen.footerText = GameScreen.formatMessage(42, data[3], null);
        GameMIDlet.gameScreen.startLoading(algae.length / 3 + 1, true);

        // each stretch between two corners is cut into pieces of about 20 pixels, 11 cells each
        int[] corners = PATHS[level];
        int[] points = new int[256];
        points[0] = corners[0];
        points[1] = corners[1];
        int count = 2;
        for (int i = 2; i < corners.length; i += 2) {
            int dx = corners[i] - corners[i - 2];
            int dy = corners[i + 1] - corners[i - 1];
            int pieces = isqrt(dx * dx + dy * dy) / 22 + 1;
            for (int piece = 1; piece <= pieces; ++piece) {
                points[count++] = lerp(corners[i - 2], corners[i], 0L, pieces, piece);
                points[count++] = lerp(corners[i - 1], corners[i + 1], 0L, pieces, piece);
            }
        }

        pathXY = new int[count];
        System.arraycopy(points, 0, pathXY, 0, count);
        trackEnd = ((count >> 1) - 1) * 11;

        GameScreen.algaeTypes = new int[algae.length / 3];
        GameScreen.algaePositions = new int[GameScreen.algaeTypes.length << 1];
        for (int i = 0; i < GameScreen.algaeTypes.length; ++i) {
            GameScreen.algaeTypes[i] = algae[i * 3];
            GameScreen.algaePositions[i << 1] = algae[i * 3 + 1];
            GameScreen.algaePositions[(i << 1) + 1] = algae[i * 3 + 2];
            GameScreen.loadAlgaeSprite(algae[i * 3]);
        }

        GameScreen.algaeCount = GameScreen.algaeTypes.length;
        GameScreen.drawGround(GameScreen.gameBuffer.getGraphics());
        this.restart();
        GameScreen.resetGame();
        GameScreen.titleText = null;
        GameScreen.footerText = null;
    }

    // Starts the level (again) with no chain on the path: it rolls in.
    private void restart() {
        head = null;
        this.phase = 0;
        this.cleared = 0;
        this.fillPercent = 0;
        this.combo = 0;
        this.dir = 0;
        this.itemUntil = 0L;
        this.centerX = 120;
        this.centerY = REST_Y;
        this.lane = this.pick();
        this.otherLane = this.pick();
        this.effectType = new int[]{-1, -1, -1, -1};
        this.slotY = new int[5];
        this.coinUntil = new long[this.coinCount];
        this.comboY = 0;
        this.textY = 0;
        GameScreen.electricOn = false;
        GameScreen.fishPos = pathXY[pathXY.length - 2] << 10;
        GameScreen.setFishState(0);
        GameScreen.needsRedraw = true;
    }

    public final void pause() {
        this.paused = true;
        GameScreen.fullRedraw = true;
        GameScreen.menuState = 13;
        GameMIDlet.gameScreen.updateMenu();
    }

    public final void resume() {
        this.paused = false;
        this.dir = 0;
        GameScreen.needsRedraw = true;
    }

    // One step of 20 ms.
    public final void update() {
        time += 20L;
        if (pendingState != 0) {
            this.phase = pendingState;
            pendingState = 0;
            return;
        }

        if (!this.readKeys()) {
            return;
        }

        for (int effect = 0; effect < 4; ++effect) {
            if (this.effectType[effect] != -1) {
                int alive = 0;
                for (int i = 0; i < 10; ++i) {
                    int[] particle = this.effects[effect][i];
                    if (particle[4] > 0) {
                        particle[0] += particle[2];
                        particle[1] += particle[3];
                        particle[4] -= 20;
                        ++alive;
                    }
                }

                if (alive == 0) {
                    this.effectType[effect] = -1;
                }
            }
        }

        for (int i = 0; i < 5; ++i) {
            if (this.slotY[i] > 0) {
                this.slotY[i] -= 2;
            }
        }

        if (this.comboY > 0) {
            this.comboY -= 2;
        }

        if (this.textY > 0) {
            --this.textY;
        }

        switch (this.phase) {
            case 3:
                // the bonus run: three sparks along the path, points every fourth waypoint
                ++this.ticks;
                for (int i = 0; i < 3; ++i) {
                    this.bonusCells[i] = Math.max(0, this.ticks - 3 * i) << 2;
                }

                if (this.ticks % 11 == 0 && this.bonusCells[0] < trackEnd) {
                    this.probe.cellIndex = this.bonusCells[0];
                    this.probe.updatePosition();
                    this.award(50, this.probe.posX, this.probe.posY, null);
                }

                if (this.bonusCells[2] >= trackEnd + 200) {
                    if (level + 1 < LEVELS.length) {
                        this.load();
                    } else {
                        GameScreen.nextScreen = 3;
                        this.phase = 5;
                    }
                }
                return;
            case 4:
                if (--this.ticks <= 0) {
                    if (--lives > 0) {
                        this.restart();
                    } else {
                        level = -1;
                        GameScreen.menuState = RecordStorage.highScoresOffered ? 5 : 0;
                        GameScreen.nextScreen = 1;
                        this.phase = 5;
                    }
                }
                return;
            default:
                break;
        }

        ActorNode next;
        for (ActorNode node = head; node != null; node = next) {
            next = node.nextNode;
            node.updateState();
        }

        if (this.fillPercent < 100 && (head == null || head.cellIndex >= SPACING)) {
            ActorNode node = new ActorNode(0, random(LEVELS[level][1]), head == null ? 0 : head.cellIndex - SPACING, 0, 0,
                    random(20) == 0 ? ITEMS[random(ITEMS.length)] : -1);
            node.nextNode = head;
            if (head != null) {
                head.prevNode = node;
            }
            head = node;
        }

        if (this.roll()) {
            return;
        }

        if (this.fillPercent >= 100 && head == null) {
            this.phase = 3;
            this.ticks = 0;
            return;
        }

        if (this.centerY == REST_Y) {
            this.centerX = Math.max(8, Math.min(232, this.centerX + this.dir));
        } else {
            this.shoot();
        }

        if (random(500) == 0) {
            int coin = random(this.coinCount);
            if (this.coinUntil[coin] < time) {
                this.coinPositions[coin << 1] = 20 + random(200);
                this.coinPositions[(coin << 1) + 1] = 20 + random(200);
                this.coinUntil[coin] = time + 12000L;
            }
        }
    }

    // Acts on the keys of play; false when a soft key paused the game.
    private boolean readKeys() {
        while (GameScreen.textInput.ready) {
            char key = GameScreen.textInput.nextChar();
            boolean down = GameScreen.textInput.state == 0;
            switch (key) {
                case '\0':
                case '\u0001':
                    if (down) {
                        this.pause();
                        return false;
                    }
                    break;
                case '\u0003':
                case '4':
                    this.dir = down ? -4 : 0;
                    break;
                case '\u0004':
                case '6':
                    this.dir = down ? 4 : 0;
                    break;
                case '\u0002':
                case '5':
                    if (down && this.centerY == REST_Y && this.phase < 3) {
                        if (this.lane == -2) {
                            this.lane = -3;
                        }
                        --this.centerY;
                    }
                    break;
                case '\u0005':
                case '2':
                case '\u0006':
                case '8':
                    if (down && this.centerY == REST_Y) {
                        int swap = this.lane;
                        this.lane = this.otherLane;
                        this.otherLane = swap;
                        GameScreen.needsRedraw = true;
                    }
                    break;
                case '0':
                    if (!down) {
                        GameScreen.cheatLatched = false;
                    } else if (GameScreen.cheatUnlocked && !GameScreen.cheatLatched && this.phase < 3) {
                        // the cheat: the level is won
                        GameScreen.cheatLatched = true;
                        this.cleared = LEVELS[level][3];
                        this.fillPercent = 100;
                        for (ActorNode node = head; node != null; node = node.nextNode) {
                            if (node.state != 5) {
                                this.kill(node);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    // Moves the chain: the rear rolls at the chain's speed and pushes the bubbles it touches, a part cut off by a gap is
    // pulled back until it touches again (then it may burst: a combo); true when a bubble reached the fish.
    private boolean roll() {
        if (head == null) {
            return false;
        }

        int speed = this.phase == 0 ? 1024 : LEVELS[level][2];
        if (this.itemUntil > time) {
            speed = this.itemKind == 1 ? speed >> 1 : this.itemKind == 2 ? -400 : 0;
        }

        this.move += speed;
        int was = head.cellIndex;
        head.cellIndex = Math.max(0, was + (this.move >> 10));
        this.move &= 1023;
        head.updatePosition();
        ActorNode front = head;
        ActorNode join = null;
        for (ActorNode node = head.nextNode; node != null; node = node.nextNode) {
            int gap = node.cellIndex - was;
            was = node.cellIndex;
            node.cellIndex -= Math.min(2, node.cellIndex - node.prevNode.cellIndex - SPACING);
            if (gap > SPACING && node.cellIndex - node.prevNode.cellIndex == SPACING) {
                join = node;
            }
            node.updatePosition();
            front = node;
        }

        if (front.cellIndex >= trackEnd - 1 && front.state != 5) {
            this.phase = 4;
            this.ticks = 100;
            GameScreen.electricOn = true;
            GameScreen.setFishState(4);
            GameScreen.needsRedraw = true;
            return true;
        }

        if (this.phase == 0 && front.cellIndex >= trackEnd / 3) {
            this.phase = 1;
        }

        if (join != null) {
            this.match(join, true);
        }
        return false;
    }

    // The flying bubble: coins it passes pay, the chain stops it; off the top it is lost.
    private void shoot() {
        this.centerY -= 8;
        for (int i = 0; i < this.coinCount; ++i) {
            int x = this.coinPositions[i << 1];
            int y = this.coinPositions[(i << 1) + 1];
            if (this.coinUntil[i] >= time && this.distance(x, y) < 196) {
                this.coinUntil[i] = 0L;
                this.award(100, x, y, GameScreen.formatMessage(63, 100, null));
            }
        }

        for (ActorNode node = head; node != null; node = node.nextNode) {
            if (node.state != 5 && this.distance(node.posX, node.posY) < 196) {
                this.hit(node);
                this.centerY = -9;
                break;
            }
        }

        if (this.centerY < -8) {
            this.lane = this.otherLane;
            this.otherLane = this.pick();
            this.centerY = REST_Y;
            GameScreen.needsRedraw = true;
        }
    }

    // A bomb bursts the bubbles near it; another bubble joins the chain beside the one it met, on the nearer side.
    private void hit(ActorNode node) {
        if (this.lane < -1) {
            int before = this.cleared;
            for (ActorNode other = head; other != null; other = other.nextNode) {
                if (other.state != 5 && this.distance(other.posX, other.posY) < 1600) {
                    this.kill(other);
                }
            }

            this.combo = 1;
            this.shakeUntil = time + 600L;
            this.award((this.cleared - before) * 10, this.centerX, this.centerY, null);
            return;
        }

        ActorNode shot = new ActorNode(0, this.lane < 0 ? node.frame : this.lane, node.cellIndex, 0, 0, -1);
        this.probe.cellIndex = node.cellIndex + 4;
        this.probe.updatePosition();
        int ahead = this.distance(this.probe.posX, this.probe.posY);
        this.probe.cellIndex = Math.max(0, node.cellIndex - 4);
        this.probe.updatePosition();
        if (ahead < this.distance(this.probe.posX, this.probe.posY)) {
            shot.cellIndex += SPACING;
            shot.prevNode = node;
            shot.nextNode = node.nextNode;
        } else {
            shot.prevNode = node.prevNode;
            shot.nextNode = node;
        }

        if (shot.nextNode != null) {
            shot.nextNode.prevNode = shot;
        }

        if (shot.prevNode != null) {
            shot.prevNode.nextNode = shot;
        } else {
            head = shot;
        }

        for (ActorNode next = shot.nextNode; next != null && next.cellIndex - next.prevNode.cellIndex < SPACING; next = next.nextNode) {
            next.cellIndex = next.prevNode.cellIndex + SPACING;
        }

        shot.updatePosition();
        this.match(shot, false);
    }

    private static boolean touching(ActorNode back, ActorNode front) {
        return back != null && front != null && back.state != 5 && front.state != 5 && back.frame == front.frame
                && front.cellIndex - back.cellIndex <= SPACING;
    }

    // Bursts the run of three or more touching bubbles of node's colour; a run that a closing gap made is a combo.
    private void match(ActorNode node, boolean join) {
        ActorNode first = node;
        ActorNode last = node;
        int count = 1;
        for (; touching(first.prevNode, first); ++count) {
            first = first.prevNode;
        }
        for (; touching(last, last.nextNode); ++count) {
            last = last.nextNode;
        }

        if (count < 3) {
            return;
        }

        if (join) {
            ++this.combo;
            this.comboBuf.delete(0, this.comboBuf.length()).append(GameScreen.formatMessage(60, this.combo, null));
            this.comboX = node.posX;
            this.comboY = node.posY;
        } else {
            this.combo = 1;
        }

        int before = this.cleared;
        // a lightning in the run may have burst the rest of it already
        for (ActorNode run = first; run != last.nextNode; run = run.nextNode) {
            if (run.state != 5) {
                this.kill(run);
            }
        }
        this.award((this.cleared - before) * 10 * this.combo, node.posX, node.posY, null);
    }

    private void kill(ActorNode node) {
        node.previousState = 5;
        node.updateState();
        this.fillPercent = Math.min(100, ++this.cleared * 100 / LEVELS[level][3]);
        this.spark(1, node.posX, node.posY);
        int item = node.extraSpriteId;
        if (item == -1) {
            return;
        }

        this.popupText = GameScreen.formatMessage(ITEM_TEXT[item], 0, null);
        this.textY = 120;
        switch (item) {
            case 0:
            case 1:
            case 2:
                this.itemKind = item;
                this.itemUntil = time + ITEM_TIME[item];
                break;
            case 3:
                this.otherLane = -2;
                break;
            case 7:
                this.otherLane = -1;
                break;
            case 8:
                ++lives;
                break;
            default:
                short[] tones = GameMIDlet.colorTable[node.frame];
                this.lightningColor = tones[9] << 16 | tones[10] << 8 | tones[11];
                delayUntil = time + 600L;
                this.spark(0, node.posX, node.posY);
                for (ActorNode other = head; other != null; other = other.nextNode) {
                    if (other.state != 5 && other.frame == node.frame) {
                        this.kill(other);
                    }
                }
                break;
        }
        GameScreen.needsRedraw = true;
    }

    // Sparks flying out from x, y: type 0 the lightning (always effect 0), 1 an explosion.
    private void spark(int type, int x, int y) {
        int effect = type == 0 ? 0 : 1 + random(3);
        this.effectType[effect] = type;
        for (int i = 0; i < 10; ++i) {
            int[] particle = this.effects[effect][i];
            particle[0] = x << 10;
            particle[1] = y << 10;
            particle[2] = GameMIDlet.random.nextInt() % 3072;
            particle[3] = GameMIDlet.random.nextInt() % 3072;
            particle[4] = 500;
        }
    }

    // Adds points to the score, with a rising label (the points, or text) at x, y.
    private void award(int points, int x, int y, String text) {
        this.score += points;
        GameScreen.score = this.score;
        GameScreen.needsRedraw = true;
        int slot = 0;
        for (int i = 1; i < 5; ++i) {
            if (this.slotY[i] < this.slotY[slot]) {
                slot = i;
            }
        }

        this.slotX[slot] = x;
        this.slotY[slot] = y;
        this.slotBuf[slot].delete(0, this.slotBuf[slot].length()).append(text == null ? String.valueOf(points) : text);
    }

    // A colour from those still in the chain, else any of the level's.
    private int pick() {
        int count = 0;
        for (ActorNode node = head; node != null; node = node.nextNode) {
            if (node.state != 5) {
                ++count;
            }
        }

        if (count > 0) {
            count = random(count);
            for (ActorNode node = head; ; node = node.nextNode) {
                if (node.state != 5 && count-- == 0) {
                    return node.frame;
                }
            }
        }
        return random(LEVELS[level][1]);
    }

    private int distance(int x, int y) {
        return (x - this.centerX) * (x - this.centerX) + (y - this.centerY) * (y - this.centerY);
    }
}
