/*
 * Keeps one entry of a doubly linked chain of path-following pieces whose entry point is
 * LevelScreen.head. Each node maps its cellIndex onto the x,y pairs in LevelScreen.pathXY to get a
 * screen position. It draws itself as a bubble image, a bomb sprite or an explosion animation, and
 * moves through numbered states in updateState. previousState acts as the pending next state:
 * updateState copies it into state, arms a timer on entering state 5 and unlinks on 6. The static
 * counters are shared by all nodes and change in setFields and unlink.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActorNode
{
    /**
     * Chain links; both are cleared when the node is unlinked.
     */
    public ActorNode prevNode;
    public ActorNode nextNode;
    /**
     * State 6 means the node has left the chain; unlink sets it, and the other methods treat such
     * a node as gone.
     */
    public int state;
    /**
     * Pending state read by updateState; setFields makes it equal to state so that no change is
     * pending.
     */
    public int previousState;
    public int cellIndex;
    public int frame;
    public int posX;
    public int posY;
    /**
     * Deadline in LevelScreen.time units, used while in state 5.
     */
    public long timeStamp;
    /**
     * -1 means no overlay from itemSprite.
     */
    public int extraSpriteId;
    /**
     * Raised for each setup outside states 1 and 6; unlink lowers only liveCount.
     */
    public static int nonIdleCount = 0;
    /**
     * Nodes set up outside state 6, minus those unlinked since.
     */
    public static int liveCount = 0;
    
    public ActorNode(final int state, final int frame, final int cellIndex, final int posX, final int posY, final int extraSpriteId) {
        this.setFields(state, frame, cellIndex, posX, posY, extraSpriteId);
    }
    
    /**
     * Counts the node again on every call, so reusing a node raises the counters again.
     */
    public final void setFields(final int state, final int frame, final int cellIndex, final int posX, final int posY, final int extraSpriteId) {
        this.state = state;
        this.previousState = state;
        this.frame = frame;
        this.cellIndex = cellIndex;
        this.posX = posX;
        this.posY = posY;
        this.extraSpriteId = extraSpriteId;
        if (this.state != 6) {
            ++liveCount;
            if (this.state != 1) {
                ++nonIdleCount;
            }
        }
    }
    
    public final void updatePosition() {
        // The last cell and beyond pin the node to the final x,y pair of pathXY.
        if (this.cellIndex >= LevelScreen.trackEnd - 1) {
            this.posX = LevelScreen.pathXY[LevelScreen.pathXY.length - 2];
            this.posY = LevelScreen.pathXY[LevelScreen.pathXY.length - 1];
        }
        else {
            // each path segment spans 11 cells; the position within it is a 1/1024 fraction
            final int fraction = (this.cellIndex % 11 << 10) / 11;
            // Example: cellIndex 25 gives fraction (3<<10)/11 = 279 and segment 4, about 27% of
            // the way from (pathXY[4],pathXY[5]) to (pathXY[6],pathXY[7]).
            final int segment = this.cellIndex / 11 << 1;
            this.posX = LevelScreen.lerp(LevelScreen.pathXY[segment], LevelScreen.pathXY[segment + 2], 0L, 1024L, fraction);
            this.posY = LevelScreen.lerp(LevelScreen.pathXY[segment + 1], LevelScreen.pathXY[segment + 3], 0L, 1024L, fraction);
        }
    }
    
    /**
     * A negative color picks a special icon: -3 and -2 loop bomb sequences 1 and 0 on the level
     * clock, and -1 draws the multicolor image; any other value indexes bubbleImages. Anchor 3
     * centres the image on x,y.
     */
    public static final void drawIcon(final Graphics graphics, final int x, final int y, final int color) {
        final Image image;
        switch (color) {
            case -3: {
                GameScreen.bombSprite.drawAt(graphics, 1, LevelScreen.time, x, y, (byte)0, true);
                return;
            }
            case -2: {
                GameScreen.bombSprite.drawAt(graphics, 0, LevelScreen.time, x, y, (byte)0, true);
                return;
            }
            case -1: {
                image = GameScreen.multiColorImage;
                break;
            }
            default: {
                image = GameScreen.bubbleImages[color];
                break;
            }
        }
        graphics.drawImage(image, x, y, 3);
    }
    
    public final void render(final Graphics graphics, final boolean move) {
        // Nodes in state 1 keep their last position.
        if (this.state != 1 && move) {
            this.updatePosition();
        }
        // remaining shrinks as the deadline nears, so the non-looping explosion steps from its
        // last step back toward its first, and it stays on step 0 once the deadline has passed.
        final long remaining = this.timeStamp - LevelScreen.time;
        switch (this.state) {
            case 5: {
                byte frameIndex = 0;
                // Colors outside 0..bubbleColorCount-2 fall back to slot 0. frameIndex is shared
                // on the sprite, so it is set right before the draw.
                if (this.frame >= 0 && this.frame < GameScreen.bubbleColorCount - 1) {
                    frameIndex = (byte)this.frame;
                }
                GameScreen.explosionSprite.frameIndex = frameIndex;
                GameScreen.explosionSprite.drawAt(graphics, 0, remaining, this.posX, this.posY, (byte)0, false);
                break;
            }
            default: {
                drawIcon(graphics, this.posX, this.posY, this.frame);
                if (this.extraSpriteId != -1) {
                    GameScreen.itemSprite.drawAt(graphics, this.extraSpriteId, LevelScreen.time, this.posX, this.posY, (byte)0, true);
                }
                break;
            }
        }
    }
    
    /**
     * Neighbours already in state 6 are not patched. The head moves to the previous node, else to
     * the next, else to null.
     */
    public final void unlink() {
        if (this.state != 6) {
            if (this.prevNode != null && this.prevNode.state != 6) {
                this.prevNode.nextNode = this.nextNode;
            }
            if (this.nextNode != null && this.nextNode.state != 6) {
                this.nextNode.prevNode = this.prevNode;
            }
            if (LevelScreen.head == this) {
                LevelScreen.head = ((this.prevNode != null && this.prevNode.state != 6) ? this.prevNode : ((this.nextNode != null && this.nextNode.state != 6) ? this.nextNode : null));
            }
            --liveCount;
            this.prevNode = null;
            this.nextNode = null;
            this.state = 6;
        }
    }
    
    public final void updateState() {
        // Returns at once when nothing is pending and the timer has not expired.
        if (this.state == this.previousState && this.timeStamp > LevelScreen.time) {
            return;
        }
        switch (this.state) {
            case 5: {
                // An expired state 5 replaces any pending state with 6.
                if (this.timeStamp <= LevelScreen.time) {
                    this.previousState = 6;
                    this.unlink();
                    break;
                }
                break;
            }
        }
        // While a state 5 timer runs, only a pending 6 is copied into state; any other pending
        // state waits and is overwritten at expiry. Entering 5 sets the timer to sequence 0's
        // length times 10, which is one full pass in SpriteSheet.findIndex ticks.
        if (this.state != 5 || this.previousState == 6) {
            this.state = this.previousState;
            switch (this.state) {
                case 5: {
                    this.timeStamp = LevelScreen.time + GameScreen.explosionSprite.sequenceLengths[0] * 10;
                    break;
                }
                case 6: {
                    this.unlink();
                    break;
                }
            }
        }
    }
}
