package app.game;

import javax.microedition.lcdui.Graphics;

import z.playw.bubbles.GameMIDlet;

public final class TextDialog
{
    public int result;
    public BitmapFont font;
    public String text;
    public int mode;
    public int width;
    public int height;
    public int top;
    public int bgColor;
    public short[][] lines;
    private boolean needsRedraw;
    private boolean solidBackground;
    public boolean scrollable;
    public int scrollBarLength;
    public int scrollThumbStep;
    public int scrollPos;
    public int visibleLines;
    public int scrollUnitsPerLine;
    public int maxLength;
    public int minLength;
    private boolean running;
    
    private TextDialog(final String text, final BitmapFont font, final int mode, final int width, final int height, final boolean solidBackground) {
        this.result = 0;
        this.bgColor = 12632256;
        this.scrollable = false;
        this.scrollBarLength = 0;
        this.scrollThumbStep = 0;
        this.scrollPos = 0;
        this.visibleLines = 0;
        this.scrollUnitsPerLine = 10;
        this.needsRedraw = true;
        this.solidBackground = solidBackground;
        this.text = text;
        this.font = font;
        this.width = width;
        this.lines = font.layout(this.text.toCharArray(), this.width - 15);
        this.height = (this.lines.length + 1) * (font.charHeight + font.lineSpacing);
        if (this.height > height) {
            this.height = height;
            this.lines = font.layout(this.text.toCharArray(), this.width - 10 - 9);
            this.visibleLines = (this.height - 6 - font.charHeight - font.lineSpacing) / (font.charHeight + font.lineSpacing);
            this.scrollable = true;
            this.width += 9;
            this.scrollBarLength = this.height - 30;
            this.scrollThumbStep = (this.scrollBarLength << 10) / (this.lines.length - this.visibleLines + 1);
            this.top = (320 - this.height >> 1) + font.charHeight;
        }
        else {
            this.top = (320 - this.height >> 1) + (font.charHeight >> 1);
        }
        if (mode == 2) {
            this.top = (320 - this.height >> 1) + font.charHeight;
            this.mode = mode;
            return;
        }
        this.mode = mode;
    }
    
    public final void paint(final Graphics graphics) {
        if (this.needsRedraw) {
            graphics.setColor(0);
            if (this.solidBackground) {
                graphics.fillRect(0, 0, 240, 320);
            }
            else {
                for (int i = 0; i < 240; i += 2) {
                    int j = 0;
                    do {
                        graphics.drawLine(i, j, i, j);
                        j += 2;
                    } while (j < 320);
                }
            }
            this.needsRedraw = false;
        }
        this.drawContent(graphics);
        this.drawSoftKeys(graphics);
    }
    
    private final void drawSoftKeys(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        switch (this.mode) {
            case 1: {
                GameScreen.drawButtonLeft(graphics, 2, 307);
                GameScreen.drawButtonRight(graphics, 237, 307);
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                if (GameScreen.textInput.buffer.length() > 0) {
                    GameScreen.drawButtonLeft(graphics, 2, 307);
                    graphics.setClip(0, 0, 240, 320);
                    this.font.drawText(graphics, "C", 237, 307, 24);
                    break;
                }
            }
            default: {
                GameScreen.drawButtonCenter(graphics, 237, 307);
                break;
            }
        }
    }
    
    private static int tintColor(final int color, final int amount) {
        int blue = (color & 0xFF) + amount;
        int green = ((color & 0xFF00) >> 8) + amount;
        int red = ((color & 0xFF0000) >> 16) + amount;
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        return 0xFF000000 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
    }
    
    private final void drawContent(final Graphics graphics) {
        GameScreen.drawPanel(graphics, null, 240 - this.width >> 1, 320 - (this.height + 10 + 5) >> 1, this.width, this.height + 10 + 5, false);
        final int offset = this.scrollPos % this.scrollUnitsPerLine * (this.font.charHeight + this.font.lineSpacing) / this.scrollUnitsPerLine;
        if (this.scrollable) {
            final int barX = (240 + this.width >> 1) - 9 - 4;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(tintColor(this.bgColor, 50));
            graphics.fillRect(barX, this.top + 5, 5, this.scrollBarLength + 1);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(tintColor(this.bgColor, -50));
            graphics.fillRect(barX + 1, this.top + 1 + 5 + (this.scrollPos / this.scrollUnitsPerLine * this.scrollThumbStep >> 10), 3, ((this.scrollThumbStep >> 10 > 0) ? (this.scrollThumbStep >> 10) : 1));
            graphics.setClip(0, 0, 240, 320);
            int color;
            if (this.scrollPos / this.scrollUnitsPerLine == 0) {
                color = 0;
            }
            else {
                color = 13290186;
            }
            graphics.setColor(color);
            graphics.fillRect(barX - 1, this.top + 1, 7, 1);
            graphics.fillRect(barX, this.top, 5, 1);
            graphics.fillRect(barX + 1, this.top - 1, 3, 1);
            graphics.fillRect(barX + 2, this.top - 2, 1, 1);
            int color2;
            if (this.scrollPos / this.scrollUnitsPerLine + this.visibleLines >= this.lines.length) {
                color2 = 0;
            }
            else {
                color2 = 13290186;
            }
            graphics.setColor(color2);
            graphics.fillRect(barX - 1, this.top + this.scrollBarLength + 8, 7, 1);
            graphics.fillRect(barX, this.top + this.scrollBarLength + 9, 5, 1);
            graphics.fillRect(barX + 1, this.top + this.scrollBarLength + 10, 3, 1);
            graphics.fillRect(barX + 2, this.top + this.scrollBarLength + 11, 1, 1);
            graphics.setClip(240 - this.width - 9 >> 1, this.top, this.width, this.scrollBarLength + 5);
            this.font.drawLines(graphics, this.text.toCharArray(), this.lines, 240 - this.width - 9 >> 1, this.top - offset, this.width, 3, this.scrollPos / this.scrollUnitsPerLine, this.visibleLines + 1);
        }
        else {
            graphics.setClip(0, 0, 240, 320);
            this.font.drawText(graphics, this.text.toCharArray(), 240 - this.width >> 1, this.top, this.width - 4, this.height - 4, 17, this.lines);
        }
        if (this.mode == 3) {
            graphics.setClip(0, 0, 240, 320);
            this.font.drawText(graphics, GameScreen.textInput.buffer.toString(), 120, (320 - this.height >> 1) + this.height + 5, 33);
        }
    }
    
    public static final int showModal(final String text, final BitmapFont font, final int bgColor, final int mode) {
        return showDialog(text, font, bgColor, mode, 220, 240, false);
    }
    
    public static final int showDialog(final String text, final BitmapFont font, final int bgColor, final int mode, final int width, final int height, final boolean solidBackground) {
        GameScreen.dialog = new TextDialog(text, font, mode, width, height, solidBackground);
        GameScreen.dialog.bgColor = bgColor;
        GameScreen.dialog.runLoop();
        final int result = GameScreen.dialog.result;
        GameScreen.dialog = null;
        System.gc();
        return result;
    }
    
    public static final void showAndWait(final String text, final BitmapFont font, final int bgColor, final Thread thread) throws Exception {
        showWithThread(text, font, bgColor, thread, 220, 240);
    }
    
    private static void showWithThread(final String text, final BitmapFont font, final int bgColor, final Thread thread, final int width, final int height) throws Exception {
        GameScreen.dialog = new TextDialog(text, font, 2, width, height, false);
        GameScreen.dialog.bgColor = bgColor;
        if (GameMIDlet.gameScreen != null) {
            GameMIDlet.gameScreen.repaintNow();
        }
        thread.join();
        GameScreen.dialog = null;
        System.gc();
    }
    
    public static final String showInput(final String text, final BitmapFont font, final int bgColor, final int minLength, final int maxLength) {
        return showTextInput(text, font, bgColor, minLength, maxLength, 220, 240);
    }
    
    private static String showTextInput(final String text, final BitmapFont font, final int bgColor, final int minLength, final int maxLength, final int width, final int height) {
        GameScreen.dialog = new TextDialog(text, font, 3, width, height, false);
        GameScreen.dialog.bgColor = bgColor;
        GameScreen.dialog.maxLength = maxLength;
        GameScreen.dialog.minLength = minLength;
        GameScreen.textInput.setActive(true);
        if (GameScreen.textInput.buffer.length() > 0) {
            GameScreen.textInput.buffer.delete(0, GameScreen.textInput.buffer.length());
        }
        GameScreen.dialog.runLoop();
        GameScreen.textInput.active = false;
        GameScreen.dialog = null;
        System.gc();
        return GameScreen.textInput.buffer.toString();
    }
    
    public final void handleKey(final char c) {
        if (this.mode == 2) {
            return;
        }
        switch (c) {
            case 5:
            case '2': {
                if (this.scrollable) {
                    this.scrollPos -= 5;
                    if (this.scrollPos < 0) {
                        this.scrollPos = 0;
                    }
                    return;
                }
                return;
            }
            case 6:
            case '8': {
                if (this.scrollable) {
                    this.scrollPos += 5;
                    if (this.scrollPos >= (this.lines.length - this.visibleLines) * this.scrollUnitsPerLine) {
                        this.scrollPos = (this.lines.length - this.visibleLines) * this.scrollUnitsPerLine;
                        return;
                    }
                    return;
                }
                return;
            }
            case 0:
            case 2:
            case '5': {
                if (c != 0 && this.mode == 3) {
                    return;
                }
                switch (this.mode) {
                    case 0: {
                        this.result = 0;
                        break;
                    }
                    case 1: {
                        this.result = 1;
                        break;
                    }
                    case 3: {
                        if (GameScreen.textInput.buffer.length() < this.minLength || GameScreen.textInput.buffer.length() > this.maxLength) {
                            return;
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
                this.running = false;
                return;
            }
            case 1:
            case 9: {
                switch (this.mode) {
                    case 0: {
                        this.result = 0;
                        break;
                    }
                    case 1: {
                        if (c == '\u0001') {
                            this.result = 2;
                            break;
                        }
                        return;
                    }
                    case 3: {
                        if (GameScreen.textInput.buffer.length() > 0) {
                            GameScreen.textInput.buffer.deleteCharAt(GameScreen.textInput.buffer.length() - 1);
                            return;
                        }
                        break;
                    }
                    default: {
                        return;
                    }
                }
                this.running = false;
            }
            default: {}
        }
    }
    
    private void runLoop() {
        this.running = true;
        while (this.running) {
            if (this.mode != 2) {
                GameMIDlet.gameScreen.processKeys();
            }
            if (GameMIDlet.gameScreen != null && GameScreen.running) {
                GameMIDlet.gameScreen.repaintNow();
            }
            try {
                Thread.sleep(10L);
            }
            catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }
}
