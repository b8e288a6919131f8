package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.bubbles.GameMIDlet;

public final class GameScreen extends FullCanvas {
    public static final int[] cheatSequence = new int[]{8, 7, 8, 7, 8, 4, 8, 6, 7};
    public static TextInput textInput = new TextInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
    public static boolean needsRedraw;
    public static boolean returnToMenu = false;
    public static long score;
    public static int screenId = 0;
    public static int nextScreen = 0;
    public static int selectedItem;
    public static int menuState;
    public static int languageIndex;
    public static TextDialog dialog;
    public static GameMIDlet midlet;
    public static LevelScreen game;
    public static boolean running;
    public long lastFrameTime;
    public long lastAnimTime = LevelScreen.time;
    public static Image waypointImage;
    public Image menuBackground;
    public Image splashImage;
    public Image heartImage;
    public Image arrowsImage;
    public Image winImage;
    public SpriteSheet coinSprite;
    public SpriteSheet bigFishSprite;
    public static Image backgroundImage;
    public static Image gameBuffer;
    public static Image framesImage;
    public static Image menuButtonImage;
    public static Image okCancelImage;
    public static Image blueBubbleImage;
    public static Image woodImage;
    public static Image bigCircleImage;
    public static Image smallCircleImage;
    public static volatile boolean loading;
    public static boolean preloading;
    public static boolean blinkOn;
    public static boolean fullRedraw;
    public static String[] menuItems;
    public static String headerText;
    public static String popupText;
    public static String titleText;
    public static String statusText;
    public static String footerText;
    public long stateStartTime;
    public static SpriteSheet jellyfishSprite;
    public static SpriteSheet algaeSprite1;
    public static SpriteSheet algaeSprite2;
    public static SpriteSheet algaeSprite3;
    public static SpriteSheet algaeSprite0;
    public int jellyX = -50;
    public int jellyY = 289;
    public int jellyVelX;
    public int jellyVelY;
    public int jellyDir;
    public int jellyAccel;
    public int jellyLastState;
    public long lastPaintTime;
    public long frameDelta;
    public static int algaeCount;
    public static int[] algaeTypes;
    public static int[] algaePositions;
    public static SpriteSheet popSprite;
    public static int loadingPhase;
    public static Image multiColorImage;
    public static Image[] bubbleImages;
    public static int bubbleColorCount = GameMIDlet.colorTable.length;
    public static SpriteSheet explosionSprite;
    public static SpriteSheet itemSprite;
    public static SpriteSheet bombSprite;
    public static SpriteSheet fishSprite;
    public static SpriteSheet electricSprite;
    public int swayTicks = 0;
    public int swayOffset = 0;
    public int swayStep = -1;
    public int frameAccumulator;
    public int blinkPeriod = 500;
    public int blinkFrame;
    public int popupX;
    public int popupY;
    public StringBuffer scoreBuffer = new StringBuffer();
    public int titleX;
    public int titleY;
    public int titleWidth;
    public int titleHeight;
    public int logoX;
    public int logoY;
    public int slideOffsetIn;
    public int slideOffsetOut;
    public int slideOffsetDown;
    public int slideOffsetLeft;
    public long slideSpeed;
    public Image zedImage;
    public Image logoImage;
    public static int loadTarget;
    public static int loadedCount;
    public static int fishState;
    public static int fishPos;
    public int fishSpeed = -10;
    public static boolean fishLoops = true;
    public static boolean fishBounce;
    public static boolean electricOn;
    public byte fishFacing = 0;
    public static long fishStateTime;
    public static boolean musicOn;
    public static boolean exitRequested;
    public int cheatIndex;
    public static boolean cheatUnlocked = false;
    public static boolean cheatLatched = false;
    public static int menuMusicId;
    public static int gameMusicId;
    public int[] leftCurve = new int[320];
    public int[] midCurve = new int[320];
    public int[] rightCurve = new int[320];
    public int scrollPos;
    public int scrollMax;
    public static int scrollTime = 0;
    public long lastMusicStart;
    // XTEA key (placeholder values)
    public static int[] xteaKey = {0, 0, 0, 0};
    public static String pendingName;
    public ScoreEntry[] highScores;
    public static int scoreKind;
    public int extraEntries;

    public GameScreen(GameMIDlet midlet) {
        super.setFullScreenMode(true);
        GameScreen.midlet = midlet;
        this.changeScreen();
    }

    private static void playTrack(int track, boolean restart) {
        if (musicOn) {
            stopMusic();
            SoundManager.getInstance().play(track, restart, false);
        }
    }

    private static void stopMusic() {
        SoundManager.getInstance().stopAll();
    }

    public static final void loadAlgaeSprite(int kind) {
        switch (kind) {
            case 2:
                if (algaeSprite1 == null) {
                    algaeSprite1 = new SpriteSheet(loadBytes("alga1.aej"), null, true, 10000);
                }
                break;
            case 3:
                if (algaeSprite2 == null) {
                    algaeSprite2 = new SpriteSheet(loadBytes("alga2.aej"), null, true, 10000);
                }
                break;
            case 4:
                if (algaeSprite3 == null) {
                    algaeSprite3 = new SpriteSheet(loadBytes("alga3.aej"), null, true, 10000);
                }
                break;
            case 5:
                if (algaeSprite0 == null) {
                    algaeSprite0 = new SpriteSheet(loadBytes("alga0.aej"), null, true, 10000);
                }
                break;
            default:
                break;
        }
        ++loadedCount;
    }

    public final void hideNotify() {
        if (game != null && !loading) {
            game.pause();
        }
    }

    public final void showNotify() {
        needsRedraw = true;
    }

    public final void keyPressed(int keyCode) {
        textInput.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        textInput.release(keyCode);
    }

    private static void paintChain(Graphics graphics, boolean active) {
        for (ActorNode node = LevelScreen.head; node != null; node = node.nextNode) {
            node.render(graphics, active);
        }
    }

    // Builds three random vertical lightning paths.
    private void generateCurves() {
        this.leftCurve[0] = Math.abs(GameMIDlet.random.nextInt() % 240);
        this.midCurve[0] = this.leftCurve[0];
        this.rightCurve[0] = this.leftCurve[0];
        int midStart = Math.abs(GameMIDlet.random.nextInt() % 318) + 2;
        int rightStart = Math.abs(GameMIDlet.random.nextInt() % 318) + 2;
        int midEnd = midStart + (Math.abs(GameMIDlet.random.nextInt() % 320) >> 1) + 1;
        int rightEnd = rightStart + (Math.abs(GameMIDlet.random.nextInt() % 320) >> 1) + 1;

        for (int row = 1; row < 320; ++row) {
            this.leftCurve[row] = this.leftCurve[row - 1] + GameMIDlet.random.nextInt() % 2;
            this.midCurve[row] = -1;
            this.rightCurve[row] = -1;
        }

        this.midCurve[midStart] = this.leftCurve[midStart];
        for (int row = midStart + 1; row < 320; ++row) {
            this.midCurve[row] = this.midCurve[row - 1] + GameMIDlet.random.nextInt() % 2;
        }

        this.rightCurve[rightStart] = this.leftCurve[rightStart];
        for (int row = rightStart + 1; row < 320; ++row) {
            this.rightCurve[row] = this.rightCurve[row - 1] + GameMIDlet.random.nextInt() % 2;
        }

        for (int row = midEnd; row < 320; ++row) {
            this.midCurve[row] = -1;
        }
        for (int row = rightEnd; row < 320; ++row) {
            this.rightCurve[row] = -1;
        }
    }

    private void drawCurves(Graphics graphics, int color) {
        for (int row = 1; row < 320; ++row) {
            if (this.leftCurve[row] >= 2 && this.leftCurve[row] < 238) {
                graphics.setColor(color);
                graphics.drawLine(this.leftCurve[row] - 2, row, this.leftCurve[row] - 2, row);
                graphics.drawLine(this.leftCurve[row] + 2, row, this.leftCurve[row] + 2, row);
                graphics.setColor(color);
                graphics.drawLine(this.leftCurve[row] - 1, row, this.leftCurve[row] - 1, row);
                graphics.drawLine(this.leftCurve[row] + 1, row, this.leftCurve[row] + 1, row);
                graphics.setColor(-1);
                graphics.drawLine(this.leftCurve[row], row, this.leftCurve[row], row);
            }

            if (this.midCurve[row] >= 2 && this.midCurve[row] < 238) {
                graphics.setColor(color);
                graphics.drawLine(this.midCurve[row] - 2, row, this.midCurve[row] - 2, row);
                graphics.drawLine(this.midCurve[row] + 2, row, this.midCurve[row] + 2, row);
                graphics.setColor(color);
                graphics.drawLine(this.midCurve[row] - 1, row, this.midCurve[row] - 1, row);
                graphics.drawLine(this.midCurve[row] + 1, row, this.midCurve[row] + 1, row);
                graphics.setColor(-1);
                graphics.drawLine(this.midCurve[row], row, this.midCurve[row], row);
            }

            if (this.rightCurve[row] >= 2 && this.rightCurve[row] < 238) {
                graphics.setColor(color);
                graphics.drawLine(this.rightCurve[row] - 2, row, this.rightCurve[row] - 2, row);
                graphics.drawLine(this.rightCurve[row] + 2, row, this.rightCurve[row] + 2, row);
                graphics.setColor(color);
                graphics.drawLine(this.rightCurve[row] - 1, row, this.rightCurve[row] - 1, row);
                graphics.drawLine(this.rightCurve[row] + 1, row, this.rightCurve[row] + 1, row);
                graphics.setColor(-1);
                graphics.drawLine(this.rightCurve[row], row, this.rightCurve[row], row);
            }
        }
    }

    private void checkCheat(int digit) {
        if (!cheatUnlocked && menuState == 0) {
            if (cheatSequence[this.cheatIndex] == digit) {
                ++this.cheatIndex;
                if (this.cheatIndex == cheatSequence.length) {
                    cheatUnlocked = true;
                    return;
                }
            } else {
                this.cheatIndex = 0;
            }
        }
    }

    private static void drawPops(Graphics graphics) {
        for (int effect = 0; effect < game.effects.length; ++effect) {
            if (game.effectType[effect] != -1) {
                if (game.effectType[effect] == 0) {
                    int x = (int) LevelScreen.shiftRight(game.effects[effect][0][0], 10);
                    int y = (int) LevelScreen.shiftRight(game.effects[effect][0][1], 10);
                    popSprite.drawAtTime(graphics, 0, LevelScreen.time, x - 10, y, true);
                    popSprite.drawAtTime(graphics, 0, LevelScreen.time, x, y, true);
                    popSprite.drawAtTime(graphics, 0, LevelScreen.time, x + 10, y, true);
                }

                int[][] particles = game.effects[effect];
                for (int index = 0; index < particles.length; ++index) {
                    int[] particle = particles[index];
                    int life;
                    if ((life = particle[4]) > 0) {
                        int px = (int) LevelScreen.shiftRight(particle[0], 10);
                        int py = (int) LevelScreen.shiftRight(particle[1], 10);
                        if (px > 0 && px < 239 && py > 0 && py < 283) {
                            switch (game.effectType[effect]) {
                                case 0: {
                                    if (index > 10) {
                                        continue;
                                    }

                                    int lineX = px;
                                    int lineY = py;
                                    int dx = particle[2];
                                    int dy = particle[3];
                                    int length = LevelScreen.isqrt(dx * dx + dy * dy);
                                    int step = 0;
                                    int color = 24831;
                                    if (length != 0) {
                                        // jagged three-segment spark along the particle's direction
                                        for (int segment = 0; segment < 3; ++segment) {
                                            if (step != 30) {
                                                step = Math.abs(GameMIDlet.random.nextInt() % (30 - step));
                                            }
                                            color += 12288;
                                            graphics.setColor(color);
                                            int jitterX;
                                            while ((jitterX = GameMIDlet.random.nextInt() % 10) == 0) {
                                            }
                                            int jitterY;
                                            while ((jitterY = GameMIDlet.random.nextInt() % 10) == 0) {
                                            }
                                            int endX = lineX + step * dx / length + jitterX;
                                            int endY = lineY + step * dy / length + jitterY;
                                            graphics.drawLine(lineX, lineY, endX, endY);
                                            lineX = endX;
                                            lineY = endY;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    graphics.setColor(LevelScreen.lerp(16776960, 16711680, 0L, 500L, 500 - life));
                                    graphics.drawLine(px, py, px + (int) LevelScreen.shiftRight(particle[2], 10), py + (int) LevelScreen.shiftRight(particle[3], 10));
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    private static byte[] loadBytes(String name) {
        byte[] data = null;

        for (int attempt = 0; attempt < 10; ++attempt) {
            try {
                data = ResourceLoader.getInstance().readResource(name);
                break;
            } catch (OutOfMemoryError e) {
                collectGarbage();
            } catch (IllegalArgumentException e) {
                collectGarbage();
            }
        }

        ++loadedCount;
        return data;
    }

    private static Image loadImage(String name) {
        Image image = null;

        for (int attempt = 0; attempt < 10; ++attempt) {
            try {
                image = ResourceLoader.getInstance().readImage(name);
                break;
            } catch (OutOfMemoryError e) {
                collectGarbage();
            } catch (IllegalArgumentException e) {
                collectGarbage();
            }
        }

        ++loadedCount;
        return image;
    }

    private static void collectGarbage() {
        System.gc();

        try {
            Thread.sleep(50L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseScreenResources() {
        switch (screenId) {
            case 0:
                this.zedImage = null;
                this.logoImage = null;
                break;
            case 1:
                this.menuBackground = null;
                this.splashImage = null;
                this.arrowsImage = null;
                headerText = null;
                menuItems = null;
                popupText = null;
                break;
            case 2:
                bigCircleImage = null;
                smallCircleImage = null;
                menuButtonImage = null;
                this.heartImage = null;
                this.coinSprite = null;
                jellyfishSprite = null;
                explosionSprite = null;
                bombSprite = null;
                fishSprite = null;
                electricSprite = null;
                bubbleImages = null;
                waypointImage = null;
                multiColorImage = null;
                gameBuffer = null;
                game = null;
                break;
            case 3:
                backgroundImage = null;
                this.bigFishSprite = null;
                break;
            default:
                break;
        }

        collectGarbage();
    }

    private static String getStatusText() {
        StringBuffer buffer = new StringBuffer(GameMIDlet.langStrings[30]).append(" ");
        if (musicOn) {
            buffer.append(GameMIDlet.langStrings[31]);
        } else {
            buffer.append(GameMIDlet.langStrings[32]);
        }

        return buffer.toString();
    }

    private void drawScrollText(Graphics graphics) {
        graphics.setColor(0);
        if (fullRedraw) {
            for (int x = 0; x < 240; x += 2) {
                for (int y = 0; y < 320; y += 2) {
                    graphics.drawLine(x, y, x, y);
                }
            }

            fullRedraw = false;
        }

        graphics.setClip(0, 0, 240, 320);
        drawPanel(graphics, null, 6, 53, 226, 204, false);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(14075034);
        graphics.fillRect(212, 73, 5, 164);
        graphics.setColor(0);
        int thumbHeight;
        if ((thumbHeight = 164 - this.scrollMax) <= 0) {
            thumbHeight = 1;
        }

        graphics.fillRect(213, 73 + 164 * this.scrollPos / (this.scrollMax + 10), 3, thumbHeight);
        if (this.scrollPos <= 0) {
            graphics.setColor(0);
        } else {
            graphics.setColor(14075034);
        }

        graphics.fillRect(211, 68, 7, 1);
        graphics.fillRect(212, 67, 5, 1);
        graphics.fillRect(213, 66, 3, 1);
        graphics.fillRect(214, 65, 1, 1);
        if (this.scrollPos >= this.scrollMax) {
            graphics.setColor(0);
        } else {
            graphics.setColor(14075034);
        }

        graphics.fillRect(211, 242, 7, 1);
        graphics.fillRect(212, 243, 5, 1);
        graphics.fillRect(213, 244, 3, 1);
        graphics.fillRect(214, 245, 1, 1);
        graphics.setClip(15, 58, 208, 194);
        StringBuffer buffer = new StringBuffer();
        int paragraph = 0;
        String text = GameMIDlet.langStrings[35];
        int y = 58 - this.scrollPos;

        // paragraphs are separated by '~'
        for (int i = 0; i < text.length() && y < 253; ++i) {
            char ch;
            if ((ch = text.charAt(i)) != '~' && i != text.length() - 1) {
                buffer.append(ch);
            } else {
                if (ch != '~') {
                    buffer.append(ch);
                }

                if (!buffer.toString().equals("")) {
                    if (y + 100 > 58) {
                        int icon = -1;
                        switch (paragraph) {
                            case 1:
                                icon = 1;
                                break;
                            case 2:
                                icon = 2;
                                break;
                            case 3:
                                icon = 0;
                                break;
                            case 4:
                                icon = 4;
                                break;
                            case 5:
                                icon = 3;
                                break;
                            case 6:
                                icon = 7;
                                break;
                            case 7:
                                icon = 8;
                                break;
                            default:
                                break;
                        }

                        if (icon >= 0) {
                            graphics.drawImage(blueBubbleImage, 40, y + 61, 3);
                            itemSprite.drawAt(graphics, icon, System.currentTimeMillis(), 40, y + 61, (byte) 0, true);
                        }

                        GameMIDlet.mainFont.drawWrapped(graphics, buffer.toString(), 100, y + 3, 107, 117, 6);
                    }

                    ++paragraph;
                    y += 123;
                }

                buffer.delete(0, buffer.length());
            }
        }

        graphics.setClip(0, 0, 240, 320);
        drawButtonCenter(graphics, 237, 307);
    }

    private void drawHighScoreList(Graphics graphics) {
        drawPanel(graphics, null, 13, 53, 212, 204, false);
        graphics.setClip(15, 58, 208, 194);
        int y = 58 - this.scrollPos;
        int previousRank = 0;

        for (int i = 0; i < this.highScores.length && y < 253; ++i, y += 100) {
            int rank;
            if ((rank = this.highScores[i].rank) > previousRank + 1) {
                GameMIDlet.mainFont.drawWrapped(graphics, ". . .", 13, y + 3, 212, 94, 3);
                y += 100;
            }

            if (y + 100 > 58) {
                String code = this.highScores[i].code;
                String name = this.highScores[i].name;
                long points = this.highScores[i].points;
                StringBuffer left = new StringBuffer("").append(rank).append(".").append("\n").append(code);
                StringBuffer right = new StringBuffer("").append(name).append("\n").append(points);
                if (GameMIDlet.playerName.toString().equals(name)) {
                    graphics.setColor(7843629);
                } else {
                    graphics.setColor(7178569);
                }

                graphics.fillRect(17, y + 2, 75, 96);
                GameMIDlet.mainFont.drawWrapped(graphics, left.toString(), 18, y + 3, 73, 94, 6);
                graphics.fillRect(99, y + 2, 122, 96);
                GameMIDlet.mainFont.drawWrapped(graphics, right.toString(), 100, y + 3, 120, 94, 10);
            }

            previousRank = rank;
        }

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(116, 259, 7, 1);
        graphics.fillRect(117, 260, 5, 1);
        graphics.fillRect(118, 261, 3, 1);
        graphics.fillRect(119, 262, 1, 1);
        graphics.setColor(0);
        graphics.fillRect(116, 51, 7, 1);
        graphics.fillRect(117, 50, 5, 1);
        graphics.fillRect(118, 49, 3, 1);
        graphics.fillRect(119, 48, 1, 1);
    }

    public final void updateMenu() {
        scrollTime = 0;
        headerText = null;
        menuItems = null;
        fullRedraw = true;
        selectedItem = menuState != 6 ? 0 : languageIndex;
        switch (menuState) {
            case 0: {
                if (musicOn) {
                    if (SoundManager.getPlayingSlot() != menuMusicId) {
                        playTrack(menuMusicId, true);
                    }
                }

                this.cheatIndex = 0;
                Vector items = new Vector();
                items.insertElementAt(GameMIDlet.langStrings[19], items.size());
                items.insertElementAt(GameMIDlet.langStrings[22], items.size());
                if (RecordStorage.highScoresOffered) {
                    items.insertElementAt(GameMIDlet.langStrings[23], items.size());
                }

                if (RecordStorage.moreGamesOffered) {
                    items.insertElementAt(GameMIDlet.langStrings[24], items.size());
                }

                items.insertElementAt(GameMIDlet.langStrings[25], items.size());
                items.insertElementAt(GameMIDlet.langStrings[29], items.size());
                items.insertElementAt(GameMIDlet.langStrings[2], items.size());
                menuItems = new String[items.size()];

                for (int i = 0; i < menuItems.length; ++i) {
                    menuItems[i] = (String) items.elementAt(i);
                }
                return;
            }
            case 1:
                if (LevelScreen.level > -1) {
                    menuItems = new String[]{GameMIDlet.langStrings[0], GameMIDlet.langStrings[20]};
                    return;
                }

                if (LevelScreen.level < 0) {
                    LevelScreen.loadPending = true;
                }

                nextScreen = 2;
                return;
            case 2:
                return;
            case 3:
                menuItems = new String[]{getStatusText(), GameMIDlet.langStrings[12]};
                return;
            case 4:
                menuItems = new String[]{GameMIDlet.langStrings[69], GameMIDlet.langStrings[70]};
                return;
            case 5:
                this.checkPlayerName(GameMIDlet.playerName, GameMIDlet.highScoreLines, GameMIDlet.mainFont, 6967606);
                if (menuState != 0) {
                    scoreKind = 1;

                    try {
                        this.submitScore(GameMIDlet.playerName, GameMIDlet.highScoreLines, GameMIDlet.mainFont, 6967606);
                        menuState = 15;
                    } catch (Exception e) {
                        menuState = 0;
                    }
                }

                LevelScreen.resetSave();
                LevelScreen.loadPending = true;
                if (menuState != 15) {
                    menuState = 0;
                }

                this.updateMenu();
                return;
            case 6:
                if (!exitRequested) {
                    headerText = GameMIDlet.langStrings[12];
                }

                menuItems = new String[]{GameMIDlet.langStrings[13], GameMIDlet.langStrings[14], GameMIDlet.langStrings[15],
                        GameMIDlet.langStrings[16], GameMIDlet.langStrings[17]};
                return;
            case 7:
                if (TextDialog.showModal(GameMIDlet.highScoreLines[16], GameMIDlet.mainFont, 6967606, 1) == 1) {
                    try {
                        openPlatformUrl();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                menuState = 0;
                this.updateMenu();
                break;
            case 8:
                menuItems = new String[]{GameMIDlet.langStrings[26], GameMIDlet.langStrings[27], GameMIDlet.langStrings[28]};
                return;
            case 9:
                TextDialog.showDialog(GameMIDlet.langStrings[33], GameMIDlet.mainFont, 6967606, 0, 230, 160, false);
                menuState = 8;
                this.updateMenu();
                return;
            case 10:
                TextDialog.showDialog(GameMIDlet.langStrings[34], GameMIDlet.mainFont, 6967606, 0, 230, 160, false);
                menuState = 8;
                this.updateMenu();
                return;
            case 11:
                this.scrollPos = 0;
                this.scrollMax = 861;
                return;
            case 12:
                popupText = GameMIDlet.replaceAll(GameMIDlet.langStrings[36], "~", midlet.versionTag);
                TextDialog.showDialog(popupText, GameMIDlet.mainFont, 6967606, 0, 230, 160, false);
                popupText = null;
                menuState = 0;
                this.updateMenu();
                return;
            case 13:
                menuItems = new String[]{GameMIDlet.langStrings[0], getStatusText(), GameMIDlet.langStrings[25], GameMIDlet.langStrings[2]};
                return;
            case 15:
                this.checkPlayerName(GameMIDlet.playerName, GameMIDlet.highScoreLines, GameMIDlet.mainFont, 6967606);
                if (menuState != 0) {
                    scoreKind = 1;

                    try {
                        this.fetchScores(GameMIDlet.playerName, GameMIDlet.highScoreLines, GameMIDlet.mainFont, 6967606);
                        if (this.highScores != null) {
                            this.scrollMax = 100 * (this.highScores.length + this.extraEntries - 2);
                            if (this.scrollMax < 0) {
                                this.scrollMax = 0;
                            }

                            this.scrollPos = 0;
                        }
                        return;
                    } catch (Exception e) {
                        menuState = 0;
                        this.updateMenu();
                        return;
                    }
                }
                break;
            case 16:
                this.checkPlayerName(GameMIDlet.playerName, GameMIDlet.highScoreLines, GameMIDlet.mainFont, 6967606);
                if (menuState != 0) {
                    try {
                        scoreKind = 2;
                        this.fetchScores(GameMIDlet.playerName, GameMIDlet.highScoreLines, GameMIDlet.mainFont, 6967606);
                        if (this.highScores != null) {
                            this.scrollMax = 100 * (this.highScores.length + this.extraEntries - 2);
                            if (this.scrollMax < 0) {
                                this.scrollMax = 0;
                            }

                            this.scrollPos = 0;
                        }
                        return;
                    } catch (Exception e) {
                        menuState = 0;
                        this.updateMenu();
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void initTitle() {
        this.zedImage = loadImage("zed.png");
        this.logoImage = loadImage("logo.png");
        this.titleX = -25;
        this.titleY = 73;
        if (this.titleY < this.zedImage.getHeight()) {
            this.titleY = this.zedImage.getHeight() + 4;
        }

        this.titleWidth = 246;
        this.titleHeight = 198;
        this.slideOffsetIn = this.titleWidth << 10;
        this.slideSpeed = this.slideOffsetIn / 50L;
        this.logoX = (239 - this.logoImage.getWidth()) / 2;
        if (this.logoX < 0) {
            this.logoX = 0;
        }

        this.logoY = this.titleY + (this.titleHeight - this.logoImage.getHeight()) / 2;
        this.stateStartTime = System.currentTimeMillis();
    }

    public final void loadResources() {
        blueBubbleImage = loadImage("blueBubble.png");
        okCancelImage = loadImage("okCancel.png");
        woodImage = loadImage("wood.png");
        framesImage = loadImage("frames.png");
        this.winImage = loadImage("win.png");
        itemSprite = new SpriteSheet(loadBytes("items.aej"), null, true, 10000);
        loadAlgaeSprite(2);
        loadAlgaeSprite(4);
        popSprite = new SpriteSheet(loadBytes("pops.aej"), null, true, 10000);
        loadMusic();
    }

    private static void loadMusic() {
        // the instance makes the sound tables that loadSound fills
        SoundManager.getInstance();
        menuMusicId = SoundManager.loadSound("menu.mid");
        gameMusicId = SoundManager.loadSound("game.mid");
    }

    public static final void resetGame() {
        textInput.reset();
        loadedCount = loadTarget;
        statusText = GameMIDlet.langStrings[38];

        // wait for the loading thread, blinking the status text meanwhile
        while (loading) {
            if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
                blinkOn = true;
                continue;
            }
            blinkOn = false;
        }

        LevelScreen.timeBase = LevelScreen.time;
        LevelScreen.delayUntil = -9000L;
        statusText = null;
        backgroundImage = null;
        if (game != null) {
            game.resume();
            needsRedraw = true;
        }
    }

    // Joins language strings from the given index up to a "%" entry; "$0" inserts the number, "$1" the text.
    public static String formatMessage(int index, int number, String text) {
        StringBuffer buffer = new StringBuffer();
        String part;
        for (; (part = GameMIDlet.langStrings[index]).equals(""); ++index) {
        }

        char first;
        while ((first = part.charAt(0)) != '%') {
            if (first == '$') {
                switch (part.charAt(1) - 48) {
                    case 0:
                        buffer.append(" ").append(number).append(" ");
                        break;
                    case 1:
                        buffer.append(" ").append(text).append(" ");
                        break;
                    default:
                        break;
                }
            } else {
                buffer.append(part);
            }

            do {
                ++index;
            } while ((part = GameMIDlet.langStrings[index]).equals(""));
        }

        return buffer.toString();
    }

    public final void startLoading(int target, boolean handleInput) {
        textInput.reset();
        backgroundImage = null;
        blinkOn = true;
        preloading = handleInput;
        loadTarget = target;
        loadedCount = 0;
        loading = true;
        if (GameMIDlet.langStrings != null) {
            statusText = GameMIDlet.langStrings[37];
        }

        Thread loader = new Thread() {
            private final GameScreen owner;

            {
                this.owner = GameScreen.this;
            }

            public final void run() {
                while (GameScreen.loading) {
                    GameScreen.loadingPhase = (int) (GameScreen.loadingPhase - this.owner.frameDelta * 50L);
                    if (GameScreen.preloading) {
                        this.owner.processKeys();
                        if (GameScreen.loading && GameMIDlet.gameScreen != null) {
                            GameMIDlet.gameScreen.repaintNow();
                        }
                    } else if (GameScreen.loadedCount >= GameScreen.loadTarget) {
                        GameScreen.loading = false;
                    }

                    try {
                        Thread.yield();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        loader.start();
    }

    public final void enterState() {
        switch (screenId) {
            case 0:
                this.initTitle();
                return;
            case 1:
                this.startLoading(3, false);
                this.menuBackground = loadImage("menuBkg.png");
                this.splashImage = loadImage("splash.png");
                this.arrowsImage = loadImage("arrows.png");
                resetGame();
                this.updateMenu();
                return;
            case 2: {
                stopMusic();
                this.startLoading(15, false);
                bigCircleImage = loadImage("bigCircle.png");
                smallCircleImage = loadImage("smallCircle.png");
                menuButtonImage = loadImage("menuButton.png");
                this.heartImage = loadImage("heart.png");
                this.coinSprite = new SpriteSheet(loadBytes("coin.aej"), null, true, 10000);
                jellyfishSprite = new SpriteSheet(loadBytes("jellyfish.aej"), null, true, 10000);
                explosionSprite = new SpriteSheet(loadBytes("explosions.aej"), null, true, 10000);
                bombSprite = new SpriteSheet(loadBytes("bombs.aej"), null, true, 10000);
                fishSprite = new SpriteSheet(loadBytes("fish.aej"), null, true, 10000);
                electricSprite = new SpriteSheet(loadBytes("electric.aej"), null, true, 10000);
                byte[] bubbleData = loadBytes("blueBubble.png");
                waypointImage = loadImage("way.png");
                multiColorImage = loadImage("multiColor.png");
                bubbleImages = new Image[bubbleColorCount];
                bubbleImages[0] = blueBubbleImage;
                int length = GameMIDlet.colorTable[0].length;
                short[][] palette = new short[length / 3][4];

                // recolor the blue bubble PNG into each of the other bubble colors
                for (int color = 1; color < bubbleColorCount; ++color) {
                    int offset = 0;
                    int entry = 0;
                    while (offset < length) {
                        palette[entry][0] = GameMIDlet.findPaletteIndex(bubbleData,
                                new short[]{GameMIDlet.colorTable[0][offset], GameMIDlet.colorTable[0][offset + 1],
                                GameMIDlet.colorTable[0][offset + 2]});
                        palette[entry][1] = GameMIDlet.colorTable[color][offset];
                        palette[entry][2] = GameMIDlet.colorTable[color][offset + 1];
                        palette[entry][3] = GameMIDlet.colorTable[color][offset + 2];
                        offset += 3;
                        ++entry;
                    }

                    byte[] recolored;
                    if ((recolored = GameMIDlet.recoloredCopy(bubbleData, palette)) != null) {
                        bubbleImages[color] = Image.createImage(recolored, 0, recolored.length);
                    }
                }

                gameBuffer = Image.createImage(240, 320);
                needsRedraw = true;
                resetGame();
                game = new LevelScreen();
                return;
            }
            case 3:
                this.bigFishSprite = new SpriteSheet(loadBytes("pifBigFish.aej"), null, true, 10000);
                this.stateStartTime = System.currentTimeMillis() + 5000L;
                backgroundImage = null;
                break;
            default:
                break;
        }
    }

    private static void drawBackgroundImage(Graphics graphics) {
        backgroundImage = loadImage(new StringBuffer("").append(LevelScreen.background + 1).append(".png").toString());
        graphics.drawImage(backgroundImage, 0, 0, 20);
        backgroundImage = null;
    }

    public static void drawGround(Graphics graphics) {
        drawBackgroundImage(graphics);
        for (int x = 0; x < 240; x += 48) {
            for (int y = 288; y < 320; y += 16) {
                graphics.drawImage(woodImage, x, y, 20);
            }
        }

        for (int x = 0; x < 240; x += 15) {
            graphics.setClip(x, 283, 15, 5);
            graphics.drawImage(framesImage, x - 1, 283, 20);
            graphics.setClip(x, 315, 15, 5);
            graphics.drawImage(framesImage, x - 1, 315, 20);
        }

        graphics.setClip(0, 293, 4, 16);
        graphics.drawImage(framesImage, -17, 293, 20);
        graphics.setClip(236, 293, 4, 16);
        graphics.drawImage(framesImage, 219, 293, 20);
        graphics.setClip(231, 283, 9, 10);
        graphics.drawImage(framesImage, 231, 278, 20);
        graphics.setClip(0, 283, 9, 10);
        graphics.drawImage(framesImage, -8, 278, 20);
        graphics.setClip(231, 310, 9, 10);
        graphics.drawImage(framesImage, 231, 295, 20);
        graphics.setClip(0, 310, 9, 10);
        graphics.drawImage(framesImage, -8, 295, 20);
        graphics.setClip(105, 293, 4, 16);
        graphics.drawImage(framesImage, 88, 293, 20);
        graphics.setClip(105, 310, 9, 10);
        graphics.drawImage(framesImage, 97, 295, 20);
        graphics.setClip(105, 283, 9, 10);
        graphics.drawImage(framesImage, 97, 278, 20);
        graphics.setClip(101, 293, 4, 16);
        graphics.drawImage(framesImage, 84, 293, 20);
        graphics.setClip(96, 310, 9, 10);
        graphics.drawImage(framesImage, 96, 295, 20);
        graphics.setClip(96, 283, 9, 10);
        graphics.drawImage(framesImage, 96, 278, 20);
        graphics.setClip(148, 293, 4, 16);
        graphics.drawImage(framesImage, 131, 293, 20);
        graphics.setClip(148, 310, 9, 10);
        graphics.drawImage(framesImage, 140, 295, 20);
        graphics.setClip(148, 283, 9, 10);
        graphics.drawImage(framesImage, 140, 278, 20);
        graphics.setClip(144, 293, 4, 16);
        graphics.drawImage(framesImage, 127, 293, 20);
        graphics.setClip(139, 283, 9, 10);
        graphics.drawImage(framesImage, 139, 278, 20);
        graphics.setClip(139, 310, 9, 10);
        graphics.drawImage(framesImage, 139, 295, 20);
        graphics.setClip(139, 283, 9, 10);
        graphics.drawImage(framesImage, 139, 278, 20);
        graphics.setClip(190, 310, 9, 10);
        graphics.drawImage(framesImage, 190, 295, 20);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(menuButtonImage, 199, 310, 20);
        int buttonRight = 199 + menuButtonImage.getWidth();
        graphics.setClip(buttonRight, 310, 9, 10);
        graphics.drawImage(framesImage, buttonRight - 8, 295, 20);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(smallCircleImage, 36, 289, 20);
        graphics.drawImage(bigCircleImage, 16, 289, 20);
        graphics.drawImage(bigCircleImage, 62, 289, 20);
        graphics.drawImage(bigCircleImage, 115, 289, 20);
    }

    private void drawLives(Graphics graphics) {
        this.scoreBuffer.delete(0, this.scoreBuffer.length());
        this.scoreBuffer.append(LevelScreen.lives);
        GameMIDlet.mainFont.drawText(graphics, this.scoreBuffer.toString(), 41, 291, 20);
    }

    private void drawHeart(Graphics graphics) {
        if (LevelScreen.time - this.lastAnimTime >= this.blinkPeriod) {
            this.lastAnimTime = LevelScreen.time;
            this.blinkFrame = this.blinkFrame + 1 & 1;
        }

        graphics.setClip(21, 295, 15, 13);
        if (this.blinkFrame == 0) {
            graphics.drawImage(this.heartImage, 21, 295, 20);
        } else {
            graphics.drawImage(this.heartImage, 6, 295, 20);
        }
    }

    private void respawnJelly() {
        this.jellyY = 339;
        this.jellyX = 120 + GameMIDlet.random.nextInt() % 120;
        if (this.jellyX < 120) {
            this.jellyDir = 2048;
        } else {
            this.jellyDir = -2048;
        }

        this.jellyAccel = -4096;
    }

    private void updateJelly(Graphics graphics) {
        if (this.jellyX >= -50 && this.jellyX <= 289 && this.jellyY >= -50 && this.jellyY <= 369) {
            int facing = 0;
            if (this.jellyDir > 0) {
                facing = 1;
            }

            graphics.setClip(0, 0, 240, 283);
            int frameState;
            // a new push starts each time the animation reaches state 1
            if ((frameState = jellyfishSprite.drawAt(graphics, 0, System.currentTimeMillis(), this.jellyX, this.jellyY, (byte) facing, true)) == 1
                    && frameState != this.jellyLastState) {
                this.jellyVelX = this.jellyDir;
                this.jellyVelY = this.jellyAccel;
            }

            this.jellyLastState = frameState;
            this.jellyX = (int) (this.jellyX + LevelScreen.shiftRight(this.jellyVelX, 10));
            this.jellyY = (int) (this.jellyY + LevelScreen.shiftRight(this.jellyVelY, 10));
            if (this.jellyDir > 0) {
                this.jellyVelX = (int) (this.jellyVelX - this.frameDelta);
            } else {
                this.jellyVelX = (int) (this.jellyVelX + this.frameDelta);
            }

            this.jellyVelY = (int) (this.jellyVelY + 4L * this.frameDelta);
        } else if (GameMIDlet.random.nextInt() % 1000 >= 990) {
            this.respawnJelly();
        }
    }

    private void drawAlgaeAndCoins(Graphics graphics) {
        for (int i = 0; i < algaeCount; ++i) {
            int offset = i << 1;
            int x = algaePositions[offset];
            int y = algaePositions[offset + 1];
            SpriteSheet sprite;
            switch (algaeTypes[i]) {
                case 2:
                    sprite = algaeSprite1;
                    break;
                case 3:
                    sprite = algaeSprite2;
                    break;
                case 4:
                    sprite = algaeSprite3;
                    break;
                case 5:
                    sprite = algaeSprite0;
                    break;
                default:
                    continue;
            }

            sprite.drawAtTime(graphics, 0, LevelScreen.time, x, y, true);
        }

        // coins blink during their last five seconds
        for (int i = 0; i < game.coinCount; ++i) {
            if (game.coinUntil[i] >= LevelScreen.time
                    && (game.coinUntil[i] - 5000L >= LevelScreen.time || (System.currentTimeMillis() / 500L & 1L) == 1L)) {
                int offset = i << 1;
                int x = game.coinPositions[offset];
                int y = game.coinPositions[offset + 1];
                this.coinSprite.drawAtTime(graphics, 0, LevelScreen.time, x, y, true);
            }
        }
    }

    public static final void setFishState(int state) {
        fishState = state;
        fishStateTime = System.currentTimeMillis();
    }

    private void drawFish(Graphics graphics) {
        int y = LevelScreen.pathXY[LevelScreen.pathXY.length - 1];
        int x;
        switch (fishState) {
            case 0: {
                x = (int) LevelScreen.shiftRight(fishPos, 10);
                int bob = (int) LevelScreen.shiftRight(4 * LevelScreen.sinDeg((int) (System.currentTimeMillis() * 360L / 3000L) % 360), 10);
                y += bob;
                if (GameMIDlet.random.nextInt() % 10 >= 8 && bob == 0) {
                    setFishState(3);
                    fishLoops = false;
                }
                break;
            }
            case 4: {
                int target = LevelScreen.pathXY[LevelScreen.pathXY.length - 2];
                int previousX = (int) LevelScreen.shiftRight(fishPos, 10);
                fishPos = (int) (fishPos + this.fishSpeed * this.frameDelta);
                x = (int) LevelScreen.shiftRight(fishPos, 10);
                y = (int) (y + LevelScreen.shiftRight(4 * LevelScreen.sinDeg((int) (System.currentTimeMillis() * 360L / 3000L) % 360), 10));
                if (!electricOn && (previousX < target && x >= target || previousX > target && x <= target)) {
                    x = target;
                    fishPos = target << 10;
                    setFishState(1);
                    fishBounce = true;
                    fishLoops = false;
                    if (this.fishSpeed > 0) {
                        this.fishFacing = 1;
                        break;
                    }
                    this.fishFacing = 0;
                    break;
                }

                if (x > target + 4) {
                    x = target + 4;
                    fishPos = x << 10;
                    setFishState(2);
                    this.fishFacing = 1;
                    fishLoops = false;
                    break;
                }

                if (x < target - 4) {
                    x = target - 4;
                    fishPos = x << 10;
                    setFishState(2);
                    this.fishFacing = 0;
                    fishLoops = false;
                    break;
                }

                if (this.fishSpeed > 0) {
                    this.fishFacing = 1;
                } else {
                    this.fishFacing = 0;
                }

                fishLoops = true;
                break;
            }
            default:
                x = (int) LevelScreen.shiftRight(fishPos, 10);
                break;
        }

        if (fishSprite.drawAt(graphics, fishState, System.currentTimeMillis() - fishStateTime, x, y, this.fishFacing, fishLoops) == -1) {
            switch (fishState) {
                case 1:
                    if (fishBounce) {
                        fishLoops = true;
                        setFishState(0);
                        fishBounce = false;
                        break;
                    }
                    // falls through: turn around
                case 2:
                    this.fishSpeed = -this.fishSpeed;
                    if (this.fishSpeed > 0) {
                        this.fishFacing = 1;
                    } else {
                        this.fishFacing = 0;
                    }

                    fishLoops = true;
                    setFishState(4);
                    break;
                case 3:
                    fishLoops = true;
                    setFishState(0);
                    break;
                default:
                    break;
            }
        }

        if (electricOn) {
            electricSprite.drawAt(graphics, 0, System.currentTimeMillis(), x, y, this.fishFacing, true);
        }
    }

    private static void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (game.textY > 0) {
            GameMIDlet.altFont.drawWrapped(graphics, game.popupText, game.textX, game.textY, game.textWidth, 320, 17);
        }

        for (int i = 0; i < 5; ++i) {
            int x = game.slotX[i];
            int y;
            if ((y = game.slotY[i]) > 0) {
                popSprite.drawAtTime(graphics, 0, LevelScreen.time, x, y + 7, true);
                if (y > 80 || (320 / y & 1) == 1) {
                    GameMIDlet.altFont.drawText(graphics, game.slotBuf[i].toString(), x, y, 33);
                }
            }
        }

        if (game.comboY > 0) {
            popSprite.drawAtTime(graphics, 0, LevelScreen.time, game.comboX, game.comboY + 7, true);
            GameMIDlet.altFont.drawText(graphics, game.comboBuf.toString(), game.comboX, game.comboY, 33);
        }
    }

    private void drawGameFrame(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(gameBuffer, 0, 0, 20);
        needsRedraw = false;
        this.scoreBuffer.delete(0, this.scoreBuffer.length());
        int divisor = 100000;
        if (score == 0L) {
            this.scoreBuffer.append("000000");
        } else {
            // pad the score with leading zeros to six digits
            while (score / divisor == 0L) {
                divisor /= 10;
                this.scoreBuffer.append("0");
            }

            this.scoreBuffer.append(score);
        }

        GameMIDlet.altFont.drawText(graphics, this.scoreBuffer.toString(), 173, 295, 20);
        ActorNode.drawIcon(graphics, 74, 302, game.otherLane);
        this.drawLives(graphics);
        this.drawHeart(graphics);
        graphics.setClip(0, 0, 240, 283);
    }

    private void updateSlide() {
        if (this.titleY + 5 - (this.slideOffsetDown >> 10) > 0) {
            if (this.slideOffsetIn > 0) {
                this.slideOffsetIn = (int) (this.slideOffsetIn - this.slideSpeed);
                if (this.slideOffsetIn < 0) {
                    this.slideOffsetIn = 0;
                }
            } else if (System.currentTimeMillis() - this.stateStartTime > 2000L) {
                if (this.titleWidth + this.titleX + (this.slideOffsetOut >> 10) < 250) {
                    this.slideOffsetOut = (int) (this.slideOffsetOut + (this.slideSpeed >> 1));
                } else {
                    this.slideOffsetDown = (int) (this.slideOffsetDown + (this.slideSpeed >> 1));
                }
            }
        } else {
            this.slideOffsetLeft = (int) (this.slideOffsetLeft + (this.slideSpeed << 1));
            if (this.logoX - (this.slideOffsetIn >> 10) + (this.slideOffsetLeft >> 10) > 240) {
                nextScreen = 1;
                if (returnToMenu) {
                    returnToMenu = false;
                    languageIndex = 0;
                    menuState = 6;
                } else {
                    exitRequested = true;
                    menuState = 17;
                }
            }
        }
    }

    public static void drawButtonLeft(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, 10, 10);
        graphics.drawImage(okCancelImage, x, y, 20);
    }

    public static void drawButtonCenter(Graphics graphics, int x, int y) {
        graphics.setClip(x - 10, y, 10, 10);
        graphics.drawImage(okCancelImage, x - 10 - 19, y, 20);
    }

    public static void drawButtonRight(Graphics graphics, int x, int y) {
        graphics.setClip(x - 10, y, 10, 10);
        graphics.drawImage(okCancelImage, x - 10 - 10 + 1, y, 20);
    }

    private void drawArrows(Graphics graphics) {
        boolean shifted = (System.currentTimeMillis() / 350L & 1L) == 1L;
        int leftX = 18;
        if (shifted) {
            leftX -= 3;
        }

        graphics.setClip(leftX, 289, 9, 8);
        graphics.drawImage(this.arrowsImage, leftX, 289, 20);
        int rightX = 212;
        if (shifted) {
            rightX += 3;
        }

        graphics.setClip(rightX, 289, 9, 8);
        graphics.drawImage(this.arrowsImage, rightX - 9, 289, 20);
    }

    public static final void drawPanel(Graphics graphics, String text, int x, int y, int width, int height, boolean scroll) {
        int right = x + width;
        int bottom = y + height;
        graphics.setClip(x, y, width, height);

        for (int tileX = x; tileX < right; tileX += 48) {
            for (int tileY = y; tileY < bottom; tileY += 16) {
                graphics.drawImage(woodImage, tileX, tileY, 20);
            }
        }

        for (int edgeX = x; edgeX < right; edgeX += 15) {
            graphics.clipRect(edgeX, y, 15, 5);
            graphics.drawImage(framesImage, edgeX - 1, y, 20);
            graphics.setClip(x, y, width, height);
            int edgeY = y + height - 5;
            graphics.clipRect(edgeX, edgeY, 15, 5);
            graphics.drawImage(framesImage, edgeX - 1, edgeY, 20);
            graphics.setClip(x, y, width, height);
        }

        for (int edgeY = y - 5; edgeY < bottom; edgeY += 16) {
            graphics.clipRect(x, edgeY, 4, 16);
            graphics.drawImage(framesImage, x - 17, edgeY, 20);
            graphics.setClip(x, y, width, height);
            int edgeX = x + width - 4;
            graphics.clipRect(edgeX, edgeY, 4, 16);
            graphics.drawImage(framesImage, edgeX - 17, edgeY, 20);
            graphics.setClip(x, y, width, height);
        }

        graphics.setClip(x, y, 9, 10);
        graphics.drawImage(framesImage, x - 8, y - 5, 20);
        int cornerX = right - 9;
        graphics.setClip(cornerX, y, 9, 10);
        graphics.drawImage(framesImage, cornerX, y - 5, 20);
        int cornerY = bottom - 10;
        graphics.setClip(x, cornerY, 9, 10);
        graphics.drawImage(framesImage, x - 8, cornerY - 15, 20);
        graphics.setClip(cornerX, cornerY, 9, 10);
        graphics.drawImage(framesImage, cornerX, cornerY - 15, 20);
        if (text != null) {
            if (scroll) {
                x += 5;
                width -= 10;
                short[][] lines;
                short textWidth;
                // text wider than the panel scrolls as a marquee
                if ((textWidth = (lines = GameMIDlet.altFont.layout(text.toCharArray(), Integer.MAX_VALUE))[0][2]) > width - 4) {
                    int textY = y + (3 + (GameMIDlet.altFont.lineHeight >> 1));
                    int period = textWidth + GameMIDlet.altFont.layout(" - ".toCharArray(), 240)[0][2];
                    graphics.setClip(x, textY, width, height);
                    int offset;
                    if ((offset = (int) LevelScreen.shiftRight(scrollTime, 10)) < 80) {
                        offset = 0;
                    } else {
                        offset -= 80;
                    }

                    int textX = x - offset % period;
                    GameMIDlet.altFont.drawText(graphics, text, textX, textY, 20);
                    GameMIDlet.altFont.drawText(graphics, new StringBuffer().append(" - ").append(text).toString(), textX + lines[0][2],
                            textY, 20);
                    graphics.setClip(0, 0, 240, 320);
                    return;
                }

                graphics.setClip(0, 0, 240, 320);
                GameMIDlet.altFont.drawWrapped(graphics, text, x + 2, y + 2, width - 4, height - 4, 3);
            } else {
                graphics.setClip(0, 0, 240, 320);
                GameMIDlet.altFont.drawWrapped(graphics, text, x + 2, y + 2, width - 4, height - 4, 3);
            }
        }
    }

    private void drawMenu(Graphics graphics) {
        if (fullRedraw) {
            this.drawGameScreen(graphics);
            graphics.setClip(0, 0, 240, 320);
            for (int x = 0; x < 239; x += 2) {
                for (int y = 0; y < 319; y += 2) {
                    graphics.drawLine(x, y, x, y);
                }
            }

            fullRedraw = false;
        }

        switch (menuState) {
            case 9:
            case 10:
                return;
            case 11:
                this.drawScrollText(graphics);
                return;
            default:
                graphics.setClip(0, 0, 240, 320);
                if (menuItems != null) {
                    int panelHeight = menuItems.length * 46 + 10;
                    drawPanel(graphics, null, 34, 63, 172, panelHeight, false);
                    graphics.setClip(34, 63, 172, panelHeight);
                    int itemY = 68;

                    for (int i = 0; i < menuItems.length; ++i) {
                        GameMIDlet.altFont.drawWrapped(graphics, menuItems[i], 34, itemY, 172, 46, 3);
                        if (i == selectedItem) {
                            graphics.setColor(14075034);
                            graphics.drawLine(39, itemY + 18, 201, itemY + 18);
                            graphics.drawLine(39, itemY + GameMIDlet.altFont.lineHeight + 18, 201, itemY + GameMIDlet.altFont.lineHeight + 18);
                        }

                        itemY += 46;
                    }
                }

                drawButtonLeft(graphics, 2, 307);
                drawButtonRight(graphics, 237, 307);
                return;
        }
    }

    private void drawMenuBackground(Graphics graphics) {
        graphics.drawImage(this.menuBackground, 0, 0, 20);
        graphics.drawImage(this.splashImage, 43, 35, 20);
        graphics.setClip(0, 0, 240, 320);
        algaeSprite1.drawAtTime(graphics, 0, System.currentTimeMillis(), 24, 330, true);
        algaeSprite3.drawAtTime(graphics, 0, System.currentTimeMillis(), 200, 323, true);
        if (headerText != null) {
            drawPanel(graphics, headerText, 27, 10, 186, 32, true);
        }

        graphics.setClip(0, 0, 240, 320);
        if (menuItems != null && selectedItem >= 0 && selectedItem < menuItems.length) {
            drawPanel(graphics, menuItems[selectedItem], 27, 276, 186, 32, true);
            this.drawArrows(graphics);
        }

        switch (menuState) {
            case 0:
                drawButtonLeft(graphics, 2, 307);
                return;
            case 15:
            case 16:
                drawButtonCenter(graphics, 237, 307);
                return;
            default:
                drawButtonLeft(graphics, 2, 307);
                drawButtonRight(graphics, 237, 307);
                return;
        }
    }

    private void drawState(Graphics graphics) {
        switch (menuState) {
            case 2:
                this.drawMenuBackground(graphics);
                drawPanel(graphics, GameMIDlet.langStrings[21], 17, 57, 206, 214, false);
                return;
            case 6:
                if (!exitRequested) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    int rowHeight = 319 / (menuItems.length + 2);
                    if (headerText != null) {
                        GameMIDlet.altFont.drawWrapped(graphics, headerText, 0, 0, 240, 64, 3);
                    }

                    int firstRow = 640 / (menuItems.length + 2);
                    if (menuItems != null) {
                        int rowY = firstRow;
                        for (int i = 0; i < menuItems.length; ++i) {
                            if (selectedItem == i) {
                                graphics.setColor(255);
                                graphics.fillRect(0, rowY, 240, rowHeight);
                            }

                            GameMIDlet.mainFont.drawWrapped(graphics, menuItems[i], 0, rowY, 240, rowHeight + 5, 3);
                            rowY += rowHeight;
                        }
                    }

                    drawButtonLeft(graphics, 2, 307);
                    return;
                }
                break;
            case 9:
            case 10:
            case 12:
                return;
            case 11:
                this.drawScrollText(graphics);
                return;
            case 15:
            case 16:
                this.drawMenuBackground(graphics);
                if (this.highScores != null) {
                    this.drawHighScoreList(graphics);
                }
                return;
            case 17:
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                GameMIDlet.mainFont.drawWrapped(graphics, GameMIDlet.langStrings[18], 0, 0, 240, 320, 3);
                GameMIDlet.mainFont.drawText(graphics, GameMIDlet.langStrings[31], 2, 300, 20);
                GameMIDlet.mainFont.drawText(graphics, GameMIDlet.langStrings[32], 238, 300, 24);
                return;
            default:
                break;
        }

        this.drawMenuBackground(graphics);
    }

    private void drawProgress(Graphics graphics) {
        int fillHeight = game.fillPercent * multiColorImage.getHeight() / 100;
        int halfWidth = multiColorImage.getWidth() >> 1;
        int halfHeight = multiColorImage.getHeight() >> 1;
        graphics.setClip(0, 0, 240, 320);
        ActorNode.drawIcon(graphics, 120 + halfWidth, 295 + halfHeight, GameMIDlet.colorTable.length - 1);
        graphics.setClip(119, 294, multiColorImage.getWidth() + 2, fillHeight + 2);
        this.coinSprite.draw(graphics, 0, 119, 294, (byte) 0);
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawGameScreen(Graphics graphics) {
        switch (game.phase) {
            case 3:
                this.drawGameFrame(graphics);
                this.drawAlgaeAndCoins(graphics);
                this.drawFish(graphics);
                paintChain(graphics, true);
                this.drawProgress(graphics);
                if (LevelScreen.head == null) {
                    for (int i = 0; i < game.bonusCells.length; ++i) {
                        int position;
                        if ((position = game.bonusCells[i]) < LevelScreen.trackEnd) {
                            // interpolate along the path segment; 11 steps per segment
                            int fraction = (position % 11 << 10) / 11;
                            int segment = position / 11 << 1;
                            int x = LevelScreen.lerp(LevelScreen.pathXY[segment], LevelScreen.pathXY[segment + 2], 0L, 1024L, fraction);
                            int y = LevelScreen.lerp(LevelScreen.pathXY[segment + 1], LevelScreen.pathXY[segment + 3], 0L, 1024L, fraction);
                            explosionSprite.drawAt(graphics, 0, LevelScreen.time, x, y, (byte) 0, true);
                        }
                    }
                }

                drawHud(graphics);
                if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
                    GameMIDlet.altFont.drawWrapped(graphics, GameMIDlet.langStrings[11], 10, 50, 220, 92, 3);
                    return;
                }
                break;
            case 4:
                this.drawGameFrame(graphics);
                this.drawAlgaeAndCoins(graphics);
                this.drawFish(graphics);
                paintChain(graphics, false);
                if (LevelScreen.lives <= 1) {
                    GameMIDlet.altFont.drawWrapped(graphics, GameMIDlet.langStrings[10], 10, 50, 220, 92, 3);
                    return;
                }
                break;
            default:
                if (LevelScreen.level >= 0) {
                    int shakeX = 0;
                    int shakeY = 0;
                    if (game.shakeUntil >= LevelScreen.time) {
                        needsRedraw = true;
                        shakeX = GameMIDlet.random.nextInt() % 3;
                        shakeY = GameMIDlet.random.nextInt() % 3;
                        graphics.translate(shakeX, shakeY);
                    }

                    if (needsRedraw) {
                        this.drawGameFrame(graphics);
                    } else {
                        this.drawHeart(graphics);
                        graphics.setClip(0, 0, 240, 283);
                        graphics.drawImage(gameBuffer, 0, 0, 20);
                    }

                    this.drawProgress(graphics);
                    if (++this.swayTicks >= 3) {
                        this.swayOffset += this.swayStep;
                        if (this.swayOffset >= 5) {
                            this.swayStep = -1;
                            --this.swayOffset;
                        } else if (this.swayOffset < 0) {
                            this.swayStep = 1;
                            this.swayOffset += 2;
                        }

                        this.swayTicks = 0;
                    }

                    // each waypoint shows the next frame of a ping-pong animation
                    int step = -this.swayStep;
                    int frame = this.swayOffset;
                    for (int i = 0; i < LevelScreen.pathXY.length; i += 2) {
                        int x = LevelScreen.pathXY[i] - 6;
                        int y = LevelScreen.pathXY[i + 1] - 6;
                        graphics.clipRect(x, y, 12, 12);
                        if ((frame += step) >= 5) {
                            step = -1;
                            --frame;
                        } else if (frame < 0) {
                            step = 1;
                            frame += 2;
                        }

                        graphics.drawImage(waypointImage, x - 12 * frame, y, 20);
                        graphics.setClip(0, 0, 240, 283);
                    }

                    graphics.setClip(0, 0, 240, 283);
                    this.drawAlgaeAndCoins(graphics);
                    this.updateJelly(graphics);
                    this.drawFish(graphics);
                    paintChain(graphics, true);
                    ActorNode.drawIcon(graphics, game.centerX, game.centerY, game.lane);
                    popSprite.drawAtTime(graphics, 0, LevelScreen.time, this.popupX, this.popupY, true);
                    if (Math.abs(game.centerX - this.popupX) > 15 || game.centerY - this.popupY > 15) {
                        this.popupX = game.centerX;
                        this.popupY = game.centerY - 10;
                    }

                    drawPops(graphics);
                    if (LevelScreen.delayUntil >= LevelScreen.time) {
                        this.generateCurves();
                        this.drawCurves(graphics, game.lightningColor);
                    }

                    drawHud(graphics);
                    if (shakeX == 0 && shakeY == 0) {
                        break;
                    }

                    graphics.translate(-shakeX, -shakeY);
                }
                break;
        }
    }

    private void drawTitleScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(-6697984);
        graphics.fillRect(0, 0, 240, 320);
        int zedY = 0;
        if (this.titleY + 5 - (this.slideOffsetDown >> 10) < this.zedImage.getHeight()) {
            zedY = this.titleY + 5 - (this.slideOffsetDown >> 10) - this.zedImage.getHeight();
        }

        graphics.drawImage(this.zedImage, this.logoX - (this.slideOffsetIn >> 10) + (this.slideOffsetLeft >> 10), zedY, 20);
        graphics.setColor(-16777216);
        graphics.fillRoundRect(this.titleX - (this.slideOffsetIn >> 10), this.titleY + 5 - (this.slideOffsetDown >> 10),
                this.titleWidth + (this.slideOffsetOut >> 10), this.titleHeight + (this.slideOffsetDown >> 10 << 1), 19, 19);
        graphics.drawImage(this.logoImage, this.logoX - (this.slideOffsetIn >> 10) + (this.slideOffsetLeft >> 10), this.logoY, 0);
    }

    private static void drawLoadingBar(Graphics graphics) {
        int width = loadedCount >= loadTarget ? 162 : 162 * loadedCount / loadTarget;
        graphics.setColor(65280);
        graphics.fillRect(39, 314, width, 2);
    }

    private void drawLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(28354);
        graphics.fillRect(0, 0, 240, 320);
        if (backgroundImage == null) {
            backgroundImage = loadImage("3.png");
        }

        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 319, 36);
        }

        if (titleText != null) {
            graphics.setClip(0, 0, 240, 320);
            GameMIDlet.altFont.drawWrapped(graphics, titleText, 27, 93, 186, 32, 3);
        }

        if (this.winImage != null) {
            graphics.setClip(151, 10, 49, 47);
            graphics.drawImage(this.winImage, 87, 10, 20);
            graphics.setClip(25, 15, 24, 21);
            graphics.drawImage(this.winImage, -14, 15, 20);
            graphics.setClip(5, 278, 24, 21);
            graphics.drawImage(this.winImage, -34, 278, 20);
            graphics.setClip(96, 36, 24, 21);
            graphics.drawImage(this.winImage, 57, 15, 20);
            graphics.setClip(203, 276, 24, 21);
            graphics.drawImage(this.winImage, 164, 255, 20);
            graphics.setClip(15, 89, 39, 12);
            graphics.drawImage(this.winImage, 15, 55, 20);
            graphics.setClip(68, 89, 39, 12);
            graphics.drawImage(this.winImage, 68, 55, 20);
            graphics.setClip(120, 89, 39, 12);
            graphics.drawImage(this.winImage, 120, 78, 20);
            graphics.setClip(174, 89, 39, 12);
            graphics.drawImage(this.winImage, 174, 78, 20);
            graphics.setClip(13, 235, 39, 12);
            graphics.drawImage(this.winImage, 13, 212, 20);
            graphics.setClip(66, 235, 39, 12);
            graphics.drawImage(this.winImage, 66, 212, 20);
            graphics.setClip(120, 235, 39, 12);
            graphics.drawImage(this.winImage, 120, 235, 20);
            graphics.setClip(173, 235, 39, 12);
            graphics.drawImage(this.winImage, 173, 235, 20);
        }

        graphics.setClip(0, 0, 240, 320);
        if (popSprite != null) {
            int bubbleY;
            // the bubble rises and wraps back to the bottom
            if ((bubbleY = (int) LevelScreen.shiftRight(loadingPhase, 10)) <= 0) {
                loadingPhase = 1306624;
                bubbleY = 1276;
            }

            popSprite.drawAtTime(graphics, 0, System.currentTimeMillis(), 120, bubbleY, true);
        }

        graphics.setClip(0, 0, 240, 320);
        drawLoadingBar(graphics);
        if (footerText != null) {
            GameMIDlet.mainFont.drawWrapped(graphics, footerText, 27, 123, 186, 92, 3);
        }

        if (statusText != null && blinkOn) {
            GameMIDlet.mainFont.drawWrapped(graphics, statusText, 34, 257, 172, 64, 3);
        }
    }

    private void drawIntroScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(28354);
        graphics.fillRect(0, 0, 239, 319);
        if (backgroundImage == null) {
            backgroundImage = loadImage("3.png");
        }

        graphics.drawImage(backgroundImage, 0, 319, 36);
        graphics.setClip(19, 140, 49, 47);
        graphics.drawImage(this.winImage, -45, 140, 20);
        graphics.setClip(158, 138, 49, 47);
        graphics.drawImage(this.winImage, 94, 138, 20);
        graphics.setClip(91, 149, 24, 21);
        graphics.drawImage(this.winImage, 52, 149, 20);
        graphics.setClip(199, 247, 24, 21);
        graphics.drawImage(this.winImage, 160, 247, 20);
        graphics.setClip(129, 183, 24, 21);
        graphics.drawImage(this.winImage, 90, 162, 20);
        graphics.setClip(19, 261, 24, 21);
        graphics.drawImage(this.winImage, -20, 240, 20);
        graphics.setClip(0, 0, 240, 320);
        this.bigFishSprite.drawAtTime(graphics, 0, System.currentTimeMillis(), 54, 216, true);
        graphics.setClip(0, 0, 240, 320);
        GameMIDlet.mainFont.drawWrapped(graphics, GameMIDlet.langStrings[68], 17, 22, 206, 102, 3);
    }

    public final void paint(Graphics graphics) {
        if (loading) {
            this.drawLoadingScreen(graphics);
            return;
        }

        if (dialog != null) {
            dialog.paint(graphics);
            return;
        }

        this.frameDelta = System.currentTimeMillis() - this.lastPaintTime;
        this.lastPaintTime = System.currentTimeMillis();
        switch (screenId) {
            case 0:
                this.drawTitleScreen(graphics);
                return;
            case 1:
                this.drawState(graphics);
                return;
            case 2:
                if (!game.paused) {
                    this.drawGameScreen(graphics);
                    return;
                }

                this.drawMenu(graphics);
                return;
            case 3:
                this.drawIntroScreen(graphics);
                break;
            default:
                break;
        }
    }

    public static final void loadLanguage(int language) {
        languageIndex = language;
        String highScoreFile;
        switch (language) {
            case 0:
                GameMIDlet.langStrings = GameMIDlet.loadStringTable("langen.dat");
                highScoreFile = "HighScoresen.dat";
                break;
            case 1:
                GameMIDlet.langStrings = GameMIDlet.loadStringTable("langes.dat");
                highScoreFile = "HighScoreses.dat";
                break;
            case 2:
                GameMIDlet.langStrings = GameMIDlet.loadStringTable("langde.dat");
                highScoreFile = "HighScoresde.dat";
                break;
            case 3:
                GameMIDlet.langStrings = GameMIDlet.loadStringTable("langit.dat");
                highScoreFile = "HighScoresit.dat";
                break;
            default:
                GameMIDlet.langStrings = GameMIDlet.loadStringTable("langfr.dat");
                highScoreFile = "HighScoresfr.dat";
                break;
        }

        GameMIDlet.highScoreLines = GameMIDlet.loadStringTable(highScoreFile);
    }

    public final void processKeys() {
        while (textInput.ready) {
            char key = textInput.nextChar();
            switch (textInput.state) {
                case 0: {
                    if (loading) {
                        if (loadedCount >= loadTarget) {
                            loading = false;
                            textInput.reset();
                        }
                        continue;
                    }

                    if (dialog != null) {
                        dialog.handleKey(key);
                        continue;
                    }

                    int nextState;
                    switch (screenId) {
                        case 0:
                            nextScreen = 1;
                            if (returnToMenu) {
                                returnToMenu = false;
                                languageIndex = 0;
                                menuState = 6;
                                continue;
                            }

                            exitRequested = true;
                            nextState = 17;
                            break;
                        case 1: {
                            if (menuState == 0) {
                                this.checkCheat(key - 48);
                            }

                            switch (key) {
                                case '\0':
                                case '\u0002':
                                case '5':
                                    if (menuState == 17) {
                                        musicOn = true;
                                        exitRequested = true;
                                        menuState = 0;
                                        break;
                                    }

                                    this.handleSelect();
                                    continue;
                                case '\u0001':
                                    if (menuState == 17) {
                                        musicOn = false;
                                        exitRequested = true;
                                        menuState = 0;
                                        break;
                                    }

                                    if (menuState != 0) {
                                        menuState = 0;
                                        break;
                                    }
                                    continue;
                                case '\u0003':
                                case '4':
                                    if (menuItems != null && menuItems.length > 1) {
                                        scrollTime = 0;
                                        selectedItem = (selectedItem - 1 + menuItems.length) % menuItems.length;
                                        if (menuState == 6) {
                                            loadLanguage(selectedItem);
                                            break;
                                        }
                                    }
                                    continue;
                                case '\u0004':
                                case '6':
                                    if (menuItems != null && menuItems.length > 1) {
                                        scrollTime = 0;
                                        selectedItem = (selectedItem + 1) % menuItems.length;
                                        if (menuState == 6) {
                                            loadLanguage(selectedItem);
                                            break;
                                        }
                                    }
                                    continue;
                                case '\u0005':
                                case '2':
                                    if (menuState != 15 && menuState != 16 && menuState != 11) {
                                        if (!exitRequested && menuState == 6) {
                                            selectedItem = (selectedItem - 1 + menuItems.length) % menuItems.length;
                                            loadLanguage(selectedItem);
                                            break;
                                        }
                                        continue;
                                    }

                                    this.scrollPos -= 10;
                                    if (this.scrollPos < 0) {
                                        this.scrollPos = 0;
                                    }
                                    continue;
                                case '\u0006':
                                case '8':
                                    if (menuState != 15 && menuState != 16 && menuState != 11) {
                                        if (!exitRequested && menuState == 6) {
                                            selectedItem = (selectedItem + 1) % menuItems.length;
                                            loadLanguage(selectedItem);
                                            break;
                                        }
                                        continue;
                                    }

                                    this.scrollPos += 10;
                                    if (this.scrollPos > this.scrollMax) {
                                        this.scrollPos = this.scrollMax;
                                    }
                                    continue;
                                default:
                                    continue;
                            }

                            this.updateMenu();
                            continue;
                        }
                        default:
                            switch (key) {
                                case '\0':
                                case '\u0002':
                                case '5':
                                    this.handleSelect();
                                    continue;
                                case '\u0001':
                                    switch (menuState) {
                                        case 11:
                                            nextState = 8;
                                            break;
                                        case 13:
                                            game.resume();
                                            needsRedraw = true;
                                            continue;
                                        default:
                                            nextState = 13;
                                            break;
                                    }
                                    break;
                                case '\u0005':
                                case '2':
                                    if (menuItems != null) {
                                        selectedItem = (selectedItem - 1 + menuItems.length) % menuItems.length;
                                    }

                                    if (menuState == 11) {
                                        this.scrollPos -= 10;
                                        if (this.scrollPos < 0) {
                                            this.scrollPos = 0;
                                        }
                                    }
                                    continue;
                                case '\u0006':
                                case '8':
                                    if (menuItems != null) {
                                        selectedItem = (selectedItem + 1) % menuItems.length;
                                    }

                                    if (menuState == 11) {
                                        this.scrollPos += 10;
                                        if (this.scrollPos > this.scrollMax) {
                                            this.scrollPos = this.scrollMax;
                                        }
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                            break;
                    }

                    menuState = nextState;
                    this.updateMenu();
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    private void handleSelect() {
        switch (screenId) {
            case 1:
                switch (menuState) {
                    case 0:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[19])) {
                            menuState = 1;
                        } else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[22])) {
                            menuState = 3;
                        } else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[12])) {
                            menuState = 6;
                        } else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[23])) {
                            if (!RecordStorage.highScoresOffered) {
                                return;
                            }

                            menuState = 4;
                        } else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[24])) {
                            if (!RecordStorage.moreGamesOffered) {
                                return;
                            }

                            menuState = 7;
                        } else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[25])) {
                            menuState = 8;
                        } else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[29])) {
                            menuState = 12;
                        } else if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[2])) {
                            running = false;
                            LevelScreen.saveGame();
                            return;
                        } else {
                            return;
                        }
                        break;
                    case 1:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[0])) {
                            --LevelScreen.level;
                            LevelScreen.loadPending = true;
                            nextScreen = 2;
                            return;
                        }

                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[20])) {
                            menuState = 2;
                            break;
                        }
                        return;
                    case 2:
                        LevelScreen.resetSave();
                        LevelScreen.loadPending = true;
                        nextScreen = 2;
                        return;
                    case 3:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[30])) {
                            musicOn = !musicOn;
                            if (musicOn) {
                                if (SoundManager.getPlayingSlot() != menuMusicId) {
                                    playTrack(menuMusicId, true);
                                }
                            } else {
                                stopMusic();
                            }
                            break;
                        }

                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[12])) {
                            menuState = 6;
                            break;
                        }
                        return;
                    case 4:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[69])) {
                            menuState = 15;
                            break;
                        }

                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[70])) {
                            menuState = 16;
                            break;
                        }
                        return;
                    case 6:
                        menuState = !exitRequested ? 17 : 0;
                        break;
                    case 8:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[26])) {
                            menuState = 9;
                            break;
                        }

                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[27])) {
                            menuState = 10;
                            break;
                        }

                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[28])) {
                            menuState = 11;
                            break;
                        }
                        return;
                    case 15:
                    case 16:
                        menuState = 0;
                        break;
                    default:
                        return;
                }

                this.updateMenu();
                return;
            default:
                switch (menuState) {
                    case 8:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[26])) {
                            menuState = 9;
                            this.updateMenu();
                            return;
                        }

                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[27])) {
                            menuState = 10;
                            this.updateMenu();
                            return;
                        }

                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[28])) {
                            menuState = 11;
                            this.updateMenu();
                            return;
                        }
                        break;
                    case 11:
                        menuState = 8;
                        this.updateMenu();
                        return;
                    default:
                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[0])) {
                            game.resume();
                            needsRedraw = true;
                            return;
                        }

                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[30])) {
                            musicOn = !musicOn;
                            if (!musicOn) {
                                stopMusic();
                            } else {
                                if (SoundManager.getPlayingSlot() != gameMusicId) {
                                    playTrack(gameMusicId, false);
                                    this.lastMusicStart = System.currentTimeMillis();
                                }
                            }

                            this.updateMenu();
                            return;
                        }

                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[25])) {
                            menuState = 8;
                            this.updateMenu();
                            return;
                        }

                        if (menuItems[selectedItem].startsWith(GameMIDlet.langStrings[2])) {
                            score = game.score;
                            LevelScreen.pendingState = 5;
                            nextScreen = 1;
                            menuState = 0;
                        }
                        break;
                }
                break;
        }
    }

    // Encrypts the stored payload and hands the resulting URL to the platform.
    private static void openPlatformUrl() throws Exception {
        int prefix = Integer.parseInt(RecordStorage.payload.substring(0, 3));
        byte[] data = hexToBytes(RecordStorage.payload.substring(3));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeShort(prefix);
        out.write(data);
        out.write(3);
        out.write(1);
        out.writeInt(1001);
        String encoded = bytesToHex(encrypt(buffer.toByteArray()), false);
        midlet.platformRequest(new StringBuffer().append(RecordStorage.buildUrl(1)).append("?dat=").append(encoded).toString());
        running = false;
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; ++i) {
            int offset = i * 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(offset, offset + 2), 16);
        }

        return bytes;
    }

    // Zero-pads to a multiple of 8 bytes and encrypts block by block.
    private static byte[] encrypt(byte[] data) {
        int blocks = data.length / 8;
        if (data.length % 8 > 0) {
            ++blocks;
        }

        byte[] padded = new byte[blocks * 8];
        byte[] result = new byte[padded.length];
        System.arraycopy(data, 0, padded, 0, data.length);

        for (int block = 0; block < blocks; ++block) {
            System.arraycopy(xteaBlock(padded, block * 8, false), 0, result, block * 8, 8);
        }

        return result;
    }

    // XTEA on one 8-byte little-endian block, 32 rounds.
    private static byte[] xteaBlock(byte[] data, int offset, boolean decrypt) {
        int v0 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset++] << 24;
        int v1 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset] << 24;
        int rounds = 32;
        if (!decrypt) {
            int sum = 0;
            while (rounds-- > 0) {
                v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
                sum -= 1640531527;
                v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
            }
        } else {
            int sum = -957401312;
            while (rounds-- > 0) {
                v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
                sum += 1640531527;
                v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
            }
        }

        byte[] block = new byte[8];
        block[0] = (byte) v0;
        block[1] = (byte) (v0 >>> 8);
        block[2] = (byte) (v0 >>> 16);
        block[3] = (byte) (v0 >>> 24);
        block[4] = (byte) v1;
        block[5] = (byte) (v1 >>> 8);
        block[6] = (byte) (v1 >>> 16);
        block[7] = (byte) (v1 >>> 24);
        return block;
    }

    private static String bytesToHex(byte[] data, boolean spaced) {
        StringBuffer buffer = new StringBuffer(data.length * 2);

        for (int i = 0; i < data.length; ++i) {
            int value;
            if ((value = data[i] & 0xff) < 16) {
                buffer.append('0');
            }

            buffer.append(Integer.toHexString(value));
            if (spaced) {
                buffer.append(' ');
            }
        }

        return buffer.toString().toUpperCase();
    }

    private void checkPlayerName(StringBuffer name, String[] texts, BitmapFont font, int color) {
        if (GameMIDlet.playerName.toString().equals("")) {
            if (TextDialog.showModal(GameMIDlet.highScoreLines[2], GameMIDlet.mainFont, 6967606, 1) == 2) {
                LevelScreen.resetSave();
                LevelScreen.loadPending = true;
                menuState = 0;
                this.updateMenu();
                return;
            }

            try {
                boolean done = false;
                while (!done) {
                    RecordStorage request = new RecordStorage(3, new ByteArrayOutputStream());
                    Thread thread = new Thread(request);
                    thread.start();
                    TextDialog.showAndWait(texts[8], font, color, thread);
                    if (request.resultCode == 0) {
                        done = true;
                        name.delete(0, name.length());
                        if (request.input != null) {
                            request.input.close();
                        }

                        if (request.connection != null) {
                            request.connection.close();
                        }

                        System.gc();
                        this.promptName(GameMIDlet.playerName, GameMIDlet.highScoreLines, GameMIDlet.mainFont, 6967606);
                        continue;
                    }

                    try {
                        done = this.handleTransferResult(name, request, texts, font, color);
                    } finally {
                        if (request.input != null) {
                            request.input.close();
                        }

                        if (request.connection != null) {
                            request.connection.close();
                        }
                    }

                    System.gc();
                }
            } catch (Exception e) {
                TextDialog.showModal(new StringBuffer().append("-6: ").append(texts[7]).toString(), font, color, 0);
                LevelScreen.loadPending = true;
                menuState = 0;
                this.updateMenu();
            }
        }
    }

    private void registerName(StringBuffer name, String[] texts, BitmapFont font, int color) {
        try {
            boolean done = false;
            while (!done) {
                RecordStorage request = new RecordStorage(2, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                request.output.write(pendingName.getBytes());
                thread.start();
                TextDialog.showAndWait(texts[6], font, color, thread);
                try {
                    if (request.resultCode == 0) {
                        name.delete(0, name.length());
                        name.insert(0, pendingName);
                        GameMIDlet.savePlayerName();
                        done = true;
                    } else {
                        done = this.handleTransferResult(name, request, texts, font, color);
                    }
                } finally {
                    if (request.input != null) {
                        request.input.close();
                    }

                    if (request.connection != null) {
                        request.connection.close();
                    }
                }

                System.gc();
            }
        } catch (Exception e) {
            TextDialog.showModal(new StringBuffer().append("-6: ").append(texts[7]).toString(), font, color, 0);
        }
    }

    private boolean handleTransferResult(StringBuffer name, RecordStorage request, String[] texts, BitmapFont font, int color) throws Exception {
        switch (request.resultCode) {
            case 1:
                TextDialog.showModal(texts[9], font, color, 0);
                menuState = 0;
                this.updateMenu();
                return true;
            case 2:
                TextDialog.showModal(texts[10], font, color, 0);
                this.promptName(name, texts, font, color);
                return true;
            case 3: {
                String code = RecordStorage.readString(request.input).toUpperCase();
                if (TextDialog.showModal(new StringBuffer().append(texts[11]).append(" ").append(code).toString(), font, color, 1) == 2) {
                    this.promptName(name, texts, font, color);
                    return true;
                }

                pendingName = code;
                break;
            }
            case 4: {
                String code = RecordStorage.readString(request.input).toUpperCase();
                TextDialog.showModal(new StringBuffer().append(texts[13]).append(" ").append(code).toString(), font, color, 0);
                name.delete(0, name.length());
                name.insert(0, code);
                GameMIDlet.savePlayerName();
                return true;
            }
            case 5:
                TextDialog.showModal(texts[12], font, color, 0);
                pendingName = "";
                menuState = 0;
                this.updateMenu();
                return true;
            case 6:
                if (TextDialog.showModal(new StringBuffer().append(String.valueOf((byte) request.input.read())).append(": ")
                        .append(texts[7]).append(". ").append(texts[14]).toString(), font, color, 1) == 2) {
                    pendingName = "";
                    menuState = 0;
                    this.updateMenu();
                    return true;
                }
                break;
            case 7:
                if (TextDialog.showModal(texts[1], font, color, 1) == 1) {
                    name.delete(0, name.length());
                    GameMIDlet.savePlayerName();
                    this.promptName(name, texts, font, color);
                } else {
                    pendingName = "";
                    name.delete(0, name.length());
                    GameMIDlet.savePlayerName();
                    menuState = 0;
                    this.updateMenu();
                }
                return true;
            default:
                if (TextDialog.showModal(new StringBuffer().append(texts[7]).append(". ").append(texts[14]).toString(), font, color, 1) == 2) {
                    pendingName = "";
                    menuState = 0;
                    this.updateMenu();
                    return true;
                }
                break;
        }

        return false;
    }

    private void submitScore(StringBuffer name, String[] texts, BitmapFont font, int color) throws Exception {
        try {
            boolean done = false;
            while (!done) {
                RecordStorage request = new RecordStorage(0, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream out = new DataOutputStream(request.output);
                writeScore(out);
                thread.start();
                TextDialog.showAndWait(texts[6], font, color, thread);
                out.close();
                try {
                    if (request.resultCode == 0) {
                        this.readScores(new DataInputStream(request.input), request);
                        GameMIDlet.savePlayerName();
                        done = true;
                    } else {
                        done = this.handleTransferResult(name, request, texts, font, color);
                    }
                } finally {
                    if (request.input != null) {
                        request.input.close();
                    }

                    if (request.connection != null) {
                        request.connection.close();
                    }
                }

                System.gc();
            }
        } catch (Exception e) {
            TextDialog.showModal(new StringBuffer().append("-6: ").append(texts[7]).toString(), font, color, 0);
            throw e;
        }
    }

    private void fetchScores(StringBuffer name, String[] texts, BitmapFont font, int color) throws Exception {
        try {
            boolean done = false;
            while (!done) {
                RecordStorage request = new RecordStorage(1, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream out = new DataOutputStream(request.output);
                writeTableRequest(out);
                thread.start();
                TextDialog.showAndWait(texts[6], font, color, thread);
                out.close();
                try {
                    if (request.resultCode == 0) {
                        DataInputStream in = new DataInputStream(request.input);
                        if (request.resultCode == 0) {
                            this.readScores(in, request);
                        } else {
                            this.handleTransferResult(name, request, texts, font, color);
                        }

                        done = true;
                    } else {
                        done = this.handleTransferResult(name, request, texts, font, color);
                    }
                } finally {
                    if (request.input != null) {
                        request.input.close();
                    }

                    if (request.connection != null) {
                        request.connection.close();
                    }
                }

                System.gc();
            }
        } catch (Exception e) {
            TextDialog.showModal(new StringBuffer().append("-6: ").append(texts[7]).toString(), font, color, 0);
            throw e;
        }
    }

    private void promptName(StringBuffer name, String[] texts, BitmapFont font, int color) {
        pendingName = TextDialog.showInput(texts[5], font, color, 3, 8);
        if (!pendingName.equals("")) {
            this.registerName(name, texts, font, color);
            return;
        }

        menuState = 0;
        this.updateMenu();
    }

    private static void writeScore(DataOutputStream out) throws IOException {
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(3);
        out.writeLong(score);
        out.writeByte(9);
    }

    private static void writeTableRequest(DataOutputStream out) throws IOException {
        out.writeByte(scoreKind);
        out.writeByte(9);
    }

    private void readScores(DataInputStream in, RecordStorage request) throws IOException {
        this.extraEntries = 0;
        byte count;
        if ((count = in.readByte()) == 0) {
            this.highScores = null;
            return;
        }

        int lastRank = in.readInt();
        this.highScores = new ScoreEntry[count];

        for (int i = 0; i < this.highScores.length; ++i) {
            this.highScores[i] = new ScoreEntry();
            this.highScores[i].rank = i + 1;
            this.highScores[i].name = RecordStorage.readString(request.input);
            byte[] code = new byte[3];
            in.read(code);
            this.highScores[i].code = new String(code);
            this.highScores[i].points = in.readLong();
        }

        // the player's own rank replaces the last entry when it lies further down
        if (lastRank > count) {
            this.highScores[count - 1].rank = lastRank;
            ++this.extraEntries;
        }
    }

    private long elapsedMillis() {
        long now = System.currentTimeMillis();
        long elapsed = now - this.lastFrameTime;
        if (loading) {
            elapsed = 0L;
        }

        this.lastFrameTime = now;
        if (elapsed < 60L) {
            return elapsed;
        }

        return 60L;
    }

    private void changeScreen() {
        if (screenId != nextScreen) {
            textInput.reset();
            this.releaseScreenResources();
            screenId = nextScreen;
            this.enterState();
        }
    }

    public final void repaintNow() {
        super.repaint();
        super.serviceRepaints();
    }

    public final void gameLoop() {
        running = true;
        this.lastFrameTime = System.currentTimeMillis();
        this.stateStartTime = this.lastFrameTime;
        this.frameAccumulator = 0;

        while (running) {
            switch (screenId) {
                case 0:
                    this.processKeys();
                    this.updateSlide();
                    break;
                case 1:
                    scrollTime = (int) (scrollTime + this.frameDelta * 50L);
                    this.processKeys();
                    break;
                case 3:
                    if (this.stateStartTime <= System.currentTimeMillis()) {
                        LevelScreen.level = -1;
                        LevelScreen.loadPending = true;
                        nextScreen = 2;
                    }
                    break;
                default:
                    if (!game.paused) {
                        if (musicOn && this.lastMusicStart + 60000L < System.currentTimeMillis()) {
                            playTrack(gameMusicId, false);
                            this.lastMusicStart = System.currentTimeMillis();
                        }

                        // fixed 20 ms update steps
                        this.frameAccumulator = (int) (this.frameAccumulator + this.elapsedMillis());
                        while (this.frameAccumulator > 20 && game.phase != 5 && running && !game.paused) {
                            game.update();
                            this.frameAccumulator -= 20;
                        }
                        break;
                    }

                    this.processKeys();
                    break;
            }

            this.changeScreen();
            if (running) {
                this.repaintNow();
            }

            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        stopMusic();
    }

    public static final class ScoreEntry {
        public int rank;
        public String code;
        public String name;
        public long points;
    }
}
