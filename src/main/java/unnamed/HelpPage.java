/*
 * Shows a scrollable help text read from a bundled resource, with a title row above it and a thin
 * scroll bar on the right. loadHelpText sizes the page to its parent, reads the text and hands it
 * to setText, which wraps it into lines and resets the scroll bar. Keys and pointer drags move
 * firstLine, the first line drawn, and scrollIndex, the scroll bar position. After a line-step
 * key, tick slides the text by pixelOffset a few pixels per frame. paint draws from firstLine
 * shifted by pixelOffset, inside a clip that leaves the title row free.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class HelpPage extends ChildNode
{
    private String[] lines;
    private int margin;
    private int topPadding;
    private int cursor;
    private int scrollIndex;
    /**
     * Index of the first line paint draws; the single-line steps keep it between 0 and
     * lines.length - 1.
     */
    private int firstLine;
    private int visibleLines;
    private int keyCode;
    /**
     * Pixel shift of the drawn lines for sliding between whole lines; reset to 0 whenever a
     * whole-line step is taken.
     */
    private int pixelOffset;
    private int previousKey;
    private int lastY;
    private int scrollStep;
    private boolean active;
    /**
     * Starts true and is set again by each -201 key on an active page; while set, the next -202
     * key leaves firstLine where it was.
     */
    private boolean pendingSkip;
    /**
     * True from a pointer press until the next key event; tick does not slide the text while it is
     * set.
     */
    private boolean manualScroll;
    private ScrollBar scrollBar;
    private ScreenPanel titleBar;
    private int[] dragPoints;

    static {
        MultiME.classLoaded("au");
    }
    
    public HelpPage() {
        this.lines = null;
        this.margin = 5;
        this.topPadding = 5;
        this.cursor = 0;
        this.scrollIndex = 0;
        this.firstLine = 0;
        this.pixelOffset = 0;
        this.previousKey = -1;
        this.lastY = 0;
        this.scrollStep = 3;
        this.active = false;
        this.pendingSkip = true;
        this.manualScroll = false;
        this.scrollBar = null;
        this.titleBar = null;
        this.dragPoints = null;
        this.scrollBar = new ScrollBar();
        this.titleBar = new ScreenPanel();
    }
    
    public final void loadHelpText() {
        if (this.getParent() != null) {
            if (this.needsLayout()) {
                // Must run before setText, which takes the line count and wrap width from the
                // current size; a CoverScreen parent's command bar height is left free.
                this.setBounds(5, 5, this.getParent().getWidth() - 10, this.getParent().getHeight() - (this.getParent() instanceof CoverScreen ? ((CoverScreen)this.getParent()).getCommandBar().getHeight() : 0) - 10);
            }
            final InputStream bytes;
            if ((bytes = Binder.openResource("resource:///help/zh.txt")) != null) {
                final EncodingAwareReader encodingAwareReader = new EncodingAwareReader(bytes);
                try {
                    // Only one read call is made, so the page shows at most this many chars, and
                    // only what that call returns.
                    final char[] array = new char[16784];
                    final int read;
                    if ((read = encodingAwareReader.read(array)) > 0) {
                        this.setText(new String(array, 0, read));
                    }
                }
                catch (Throwable t) {
                    // a failed read leaves the page empty; the streams are closed below
                }
                try {
                    bytes.close();
                }
                catch (Exception ex) {}
                try {
                    encodingAwareReader.close();
                }
                catch (Exception ex) {}
            }
            else {
                this.setText("未找到帮助文件。");
            }
        }
        // Set even without a parent, when no text is loaded.
        this.titleBar.setLabel("操作说明");
    }
    
    @Override
    protected final void initialize() {
        super.initialize();
        // Runs while lines is still null, so the bar starts with range 0.
        this.configureScrollBar();
        this.titleBar.setBackgroundColor(11184810);
        this.titleBar.setFont(BitmapFont.createFont(0, BitmapFont.ANCHOR_HCENTER, BitmapFont.ANCHOR_TOP));
        this.titleBar.setForegroundColor(65280);
        // The top byte 0xA0 gives a translucent background, alpha 160 of 255.
        this.setBackgroundColor(-1610612736);
        this.setFont(Binder.getFont(0));
        this.setForegroundColor(16777215);
        this.setBorderWidth(2);
    }
    
    @Override
    protected final void onRemoved() {
        super.onRemoved();
        // Lets the background image be freed; layout builds a new one while it is null.
        this.setImage((Image)null);
    }
    
    @Override
    protected final void paint(final Painter painter) {
        super.paintBackground(painter);
        painter.setFont(this.getFont());
        painter.setColor(this.getForegroundColor());
        final int clipX = painter.getClipX();
        final int clipY = painter.getClipY();
        final int clipWidth = painter.getClipWidth();
        final int clipHeight = painter.getClipHeight();
        final int lineHeight = this.getFont().getHeight();
        // The text clip starts one line below the top padding, leaving the title row clear.
        painter.setClip(this.getX() + this.margin, this.getY() + this.topPadding + lineHeight, this.getWidth() - 2 * this.margin, this.getHeight() - (this.topPadding << 1) - lineHeight);
        if (this.lines != null) {
            if (this.keyCode != -201) {
                int end;
                // Five rows past a page are drawn so rows shifted by pixelOffset still fill the
                // area: firstLine 10 with visibleLines 9 gives end 24, capped at lines.length.
                if ((end = this.firstLine + this.visibleLines + 5) >= this.lines.length) {
                    end = this.lines.length;
                }
                int row = 0;
                for (int i = this.firstLine; i < end; ++i, ++row) {
                    // The default font height added to each y keeps the first row below the title.
                    painter.drawString(this.lines[i], this.getX() + this.margin, this.getY() + this.pixelOffset + lineHeight * row + BitmapFont.createDefault().getHeight() + this.topPadding, 0);
                }
            }
            else if (this.active) {
                // At firstLine 0 no line lies above, so rows start at slot 0 as usual.
                if (this.firstLine > 0) {
                    int end;
                    if ((end = this.firstLine + this.visibleLines + 5) >= this.lines.length) {
                        end = this.lines.length;
                    }
                    // start one row higher so the line scrolling in from the top is drawn
                    int row = -1;
                    for (int j = this.firstLine; j < end; ++j, ++row) {
                        painter.drawString(this.lines[j], this.getX() + this.margin, this.getY() + this.pixelOffset + lineHeight * row + BitmapFont.createDefault().getHeight() + this.topPadding, 0);
                    }
                }
                else {
                    int end;
                    if ((end = this.firstLine + this.visibleLines + 5) >= this.lines.length) {
                        end = this.lines.length;
                    }
                    int row = 0;
                    for (int k = this.firstLine; k < end; ++k, ++row) {
                        painter.drawString(this.lines[k], this.getX() + this.margin, this.getY() + this.pixelOffset + lineHeight * row + BitmapFont.createDefault().getHeight() + this.topPadding, 0);
                    }
                }
            }
        }
        // The caller's clip comes back so the children are not cut to the text area.
        painter.setClip(clipX, clipY, clipWidth, clipHeight);
        if (this.scrollBar != null) {
            // Each child is painted translated to its own position and clipped to its size, then
            // the translation and clip are undone.
            painter.translate(this.scrollBar.getX(), this.scrollBar.getY());
            painter.clipRect(0, 0, this.scrollBar.getWidth(), this.scrollBar.getHeight());
            this.scrollBar.paint(painter);
            painter.translate(-this.scrollBar.getX(), -this.scrollBar.getY());
            painter.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (this.titleBar != null) {
            painter.translate(this.titleBar.getX(), this.titleBar.getY());
            painter.clipRect(0, 0, this.titleBar.getWidth(), this.titleBar.getHeight());
            this.titleBar.paint(painter);
            painter.translate(-this.titleBar.getX(), -this.titleBar.getY());
            painter.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    private void setText(final String s) {
        // E.g. height 200 with a 16-pixel font gives 200 / (5 + 16) = 9 lines per page.
        this.visibleLines = this.getHeight() / (this.topPadding + this.getFont().getHeight());
        this.lines = TextUtils.wrapText(s, this.getFont(), this.getWidth() - (this.margin << 1));
        // Also puts the bar and scrollIndex back at 0, with the new line count as range.
        this.configureScrollBar();
    }
    
    @Override
    protected final void layout() {
        super.layout();
        if (this.getParent() != null) {
            this.setBounds(5, 5, this.getParent().getWidth() - 10, this.getParent().getHeight() - (this.getParent() instanceof CoverScreen ? ((CoverScreen)this.getParent()).getCommandBar().getHeight() : 0) - 10);
        }
        if (this.scrollBar != null) {
            final int lineHeight = this.getFont().getHeight();
            // 3 pixels wide at the right edge, starting half a line below the title: with 16-pixel
            // lines it starts at 5 + 24 = 29 and is the height less 37 tall.
            this.scrollBar.setBounds(this.getWidth() - 3, this.topPadding + (lineHeight * 3 >> 1), 3, this.getHeight() - this.topPadding - (lineHeight << 1));
        }
        if (this.titleBar != null) {
            this.titleBar.setBounds(this.margin, this.topPadding, this.getWidth() - (this.margin << 1), this.titleBar.getFont().getHeight());
            this.titleBar.setVisible(true);
        }
        // Rebuilt only when missing or when the width changed, at a quarter of the page height.
        if (this.getImage() == null || this.getImage().getWidth() != this.getWidth()) {
            this.setImage((Image)null);
            this.setImage(Brush.createImage(this.getWidth(), this.getHeight() >> 2, this.getBackgroundColor()));
        }
    }
    
    private void configureScrollBar() {
        this.scrollBar.setVisible(false);
        this.scrollBar.setThumbSize(3);
        this.scrollBar.setThumbColor(3);
        this.scrollBar.setBackgroundColor(7829367);
        this.scrollBar.setTrackColor(7829367);
        this.scrollBar.setVisible(true);
        this.scrollBar.setRange((this.lines == null) ? 0 : this.lines.length);
        this.scrollBar.setPosition(this.scrollIndex = 0);
        this.scrollBar.setForegroundColor(4473924);
    }
    
    private void scrollDown() {
        ++this.firstLine;
        if (this.firstLine > this.lines.length - 1) {
            this.firstLine = this.lines.length - 1;
        }
        ++this.scrollIndex;
        // Near the end scrollIndex jumps to lines.length so the bar reaches its end: with 20
        // lines, 18 steps to 19, which meets 19, so it becomes 20.
        if (this.scrollIndex >= this.lines.length - 1) {
            this.scrollIndex = this.lines.length;
        }
        this.scrollBar.setPosition(this.scrollIndex);
        this.repaint(this);
    }
    
    private void scrollUp() {
        --this.firstLine;
        if (this.firstLine < 0) {
            this.firstLine = 0;
        }
        --this.scrollIndex;
        // At 1 or below it snaps to 0, so the bar reaches the top one step early.
        if (this.scrollIndex <= 1) {
            this.scrollIndex = 0;
        }
        this.scrollBar.setPosition(this.scrollIndex);
        this.repaint(this);
    }
    
    @Override
    public final boolean tick() {
        // The page counts as active from its first tick on.
        this.active = true;
        final int lineHeight = this.getFont().getHeight();
        final int offset = this.pixelOffset;
        if (!this.manualScroll) {
            // After -202 the text slides up scrollStep pixels a tick while a line lies below,
            // until the shift reaches a line height: with 16-pixel lines it goes 0, -3 ... -15,
            // -18, then stops.
            if (this.keyCode == -202 && this.firstLine < this.lines.length - 1 && Math.abs(this.pixelOffset) < lineHeight) {
                this.pixelOffset -= this.scrollStep;
            }
            if (this.keyCode == -201 && this.firstLine > 0 && Math.abs(this.pixelOffset) < lineHeight) {
                this.pixelOffset += this.scrollStep;
            }
        }
        // A moved offset asks for a repaint, so the slide is shown as it goes.
        return super.tick() || this.pixelOffset != offset;
    }
    
    @Override
    public final void activate() {
        if (this.getParent() instanceof CoverScreen) {
            ((CoverScreen)this.getParent()).setActiveChild(this);
        }
    }
    
    @Override
    public final void keyPressed(final int keyCode) {
        this.manualScroll = false;
        // keyCode is stored before the superclass sees the key; tick and paint read the direction
        // from it.
        super.keyPressed(this.keyCode = keyCode);
        this.handleKey(keyCode);
    }
    
    private void handleKey(final int keyCode) {
        if (keyCode == -202) {
            // On an active page, firstLine is first stepped back when pendingSkip is set or the
            // last step was -201, so scrollDown's increment leaves it unchanged; scrollIndex still
            // advances.
            if (this.active) {
                this.pixelOffset = 0;
                if (this.pendingSkip) {
                    --this.firstLine;
                    this.pendingSkip = false;
                }
                else if (this.previousKey == -201) {
                    --this.firstLine;
                }
            }
            this.scrollDown();
            this.previousKey = -202;
            return;
        }
        if (keyCode == -201) {
            if (!this.active) {
                this.scrollUp();
            }
            else {
                // Straight after -202, firstLine is raised first so scrollUp's decrement leaves it
                // unchanged.
                if (this.previousKey == -202) {
                    ++this.firstLine;
                }
                this.pixelOffset = 0;
                this.pendingSkip = true;
                this.scrollUp();
            }
            this.previousKey = -201;
            return;
        }
        if (keyCode == -203) {
            this.pixelOffset = 0;
            // With visibleLines 9, firstLine 5 and scrollIndex 14 become -4 and 5; firstLine
            // clamps to 0 and, since 5 is within a page, scrollIndex goes to 0.
            this.firstLine -= this.visibleLines;
            this.scrollIndex -= this.visibleLines;
            if (this.firstLine < 0) {
                this.firstLine = 0;
            }
            if (this.scrollIndex <= this.visibleLines) {
                if (this.firstLine > 0) {
                    this.scrollIndex = this.firstLine;
                }
                else {
                    this.scrollIndex = 0;
                }
            }
            this.scrollBar.setPosition(this.scrollIndex);
            this.repaint(this);
            return;
        }
        if (keyCode == -204) {
            this.pixelOffset = 0;
            // Pages forward only while a full page lies beyond: with 30 lines and visibleLines 9,
            // firstLine 18 moves to 27, and 27 then stays.
            if (this.firstLine < this.lines.length - this.visibleLines) {
                this.firstLine += this.visibleLines;
            }
            if (this.scrollIndex < this.lines.length - this.visibleLines) {
                this.scrollIndex += this.visibleLines;
                // Within a page of the end it jumps to lines.length: 14 + 9 = 23 meets 21, so 30.
                if (this.scrollIndex >= this.lines.length - this.visibleLines) {
                    this.scrollIndex = this.lines.length;
                }
            }
            this.scrollBar.setPosition(this.scrollIndex);
            this.repaint(this);
        }
    }
    
    /**
     * Overridden empty without calling the superclass, so held keys repeat nothing.
     */
    @Override
    public final void keyRepeated(final int keyCode) {
    }
    
    @Override
    public final void keyReleased(final int keyCode) {
        this.manualScroll = false;
        // The released code keeps the same direction, so tick can finish a slide already begun.
        super.keyReleased(this.keyCode = keyCode);
    }
    
    @Override
    public final void pointerPressed(final int x, final int y) {
        super.pointerPressed(x, y);
        this.pixelOffset = 0;
        // -1 matches no key code, so tick stops any key slide and paint draws rows from slot 0.
        this.keyCode = -1;
        this.dragPoints = null;
        this.dragPoints = new int[] { x, y };
        this.lastY = y;
        this.manualScroll = true;
    }
    
    @Override
    public final void pointerDragged(final int x, final int y) {
        super.pointerDragged(x, y);
        if (this.dragPoints != null) {
            // Each drag event moves the text one pixel, however far the pointer went.
            if (this.lastY < y) {
                ++this.pixelOffset;
                // After as many events as the default font height, e.g. 16, the view steps one
                // line back and the offset restarts at 0.
                if (this.pixelOffset % BitmapFont.createDefault().getHeight() == 0) {
                    --this.firstLine;
                    --this.scrollIndex;
                    if (this.firstLine < 0) {
                        this.firstLine = 0;
                    }
                    if (this.scrollIndex <= 1) {
                        this.scrollIndex = 0;
                    }
                    this.pixelOffset = 0;
                    this.scrollBar.setPosition(this.scrollIndex);
                }
                this.repaint(this);
            }
            else if (this.lastY > y) {
                --this.pixelOffset;
                // Upward drags mirror this, stepping one line forward.
                if (Math.abs(this.pixelOffset) % BitmapFont.createDefault().getHeight() == 0) {
                    ++this.firstLine;
                    ++this.scrollIndex;
                    if (this.firstLine > this.lines.length - 1) {
                        this.firstLine = this.lines.length - 1;
                    }
                    if (this.scrollIndex >= this.lines.length - 1) {
                        this.scrollIndex = this.lines.length;
                    }
                    this.pixelOffset = 0;
                    this.scrollBar.setPosition(this.scrollIndex);
                }
                this.repaint(this);
            }
            // Updated only while a drag is live, so each event compares with the one before.
            this.lastY = y;
        }
    }
    
    @Override
    public final void pointerReleased(final int x, final int y) {
        super.pointerReleased(x, y);
        this.pixelOffset = 0;
        // Later drags are ignored until the next press, and manualScroll stays true.
        this.dragPoints = null;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("au");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
