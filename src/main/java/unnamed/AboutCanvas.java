/*
 * Full-screen about screen that builds its text once in the constructor, wraps it to the screen
 * width and scrolls it upward on its own thread. The thread in run advances pixelOffset and
 * scrollOffset, and paint reads both to place each line. run calls stop once every line has
 * passed. A release of key -7, -8 or -11, or any pointer press, calls stop early. stop clears
 * running, which ends the loop, and makes the Display instance current.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Full-screen canvas that scrolls a block of text upwards and closes itself
 * when the text has scrolled past or a key is released.
 */
public final class AboutCanvas extends Canvas implements Runnable, PublicKeys
{
    private String[]  lines;
    private BitmapFont font = BitmapFont.createFont(0, BitmapFont.ANCHOR_HCENTER, BitmapFont.ANCHOR_RIGHT);

    /**
     * Index of the line drawn in the top row; a negative value leaves that many empty rows above
     * the first line.
     */
    private int scrollOffset;
    /**
     * Pixels between lines; paint and run both use font height plus this as the row step, so they
     * must agree.
     */
    private int lineSpacing = 5;
    /**
     * Pixels the whole block is shifted up within the current row, from 0 up to the row step.
     */
    private int pixelOffset = 0;

    /**
     * Checked by the scrolling thread on each pass and cleared by stop, which both the UI and the
     * scrolling thread call.
     */
    private boolean running = true;
    
    private int[] encodedText = 
    {
    	-22826, -22532, -65309, -26372, 
    	-25514, -36823, -31077, -30348, 
    	-22329, -26051, -21, -23445, 
    	-28178, -65320, -36843, -36291, 
    	-22816, -22843, -29, -88, 
    	-122, -119, -139, -128, 
    	-83, -65332, -25698, -28406, 
    	-40510, -25520, -41, -23599, 
    	-21010, -65340, -22860, -22861, 
    	-37361, -30378, -23606, -33434, 
    	-39805, -52, -119, -149, 
    	-166, -157, -157, -151, 
    	-152, -167, -156, -65358, 
    	-39171, -38686, -26135, -38515, 
    	-67, -128, -133, -127, 
    	-65367, -22971, -36879, -21216, 
    	-27898, -76, -144, -180, 
    	-9383, -65376, -24255, -31191, 
    	-30413, -148, -140, -162, 
    	-142, -88, -21886, -28632, 
    	-65387, -33886, -20061, -23651, 
    	-33906, -33759
    };

    static {
        MultiME.classLoaded("ap");
    }

    public AboutCanvas()
    {

        setFullScreenMode(true);

        String text = 
        		TextUtils.decodeChars(TTPod.tokenCodes) + "\n" + 

        		Strings.values[207] + "\n" + 
        		
        		TextUtils.decodeChars(TTPod.versionCodes) + TextUtils.decodeChars(TTPod.hiddenCodes) + '\n' + 
        				
        		TextUtils.decodeChars(TTPod.buildCodes) + '\n' + 
        		
        		TextUtils.decodeChars (new int[] { -62,-63,-64,-65,-66,-67,-68,-69,-70,-71,-72,-73,-23,-29270,-26427,-36145,-29503,-28,-59,-25510,-21538,-20003,-23153,-20832,-21543,-67,-37,-89,-90,-91,-92,-93,-94,-95,-96,-97,-98,-99,-100,-50 }) + TextUtils.decodeChars(encodedText) + '\n' + 
        		
        		TextUtils.decodeChars (new int[] { -120,-121,-122,-50,-121,-122,-119,-119,-109,-56,-110,-123,-122 }) + '\n' + 
        		
        		TextUtils.decodeChars (new int[] { -120,-99,-115,-50,-121,-122,-119,-119,-109,-56,-110,-123,-122 });


        // Wrapping uses the width at construction time; a later size change does not rewrap.
        lines = TextUtils.wrapText(text, font, getWidth());

        // Starts the text half a screen down. With height 320, font height 15 and spacing 5, 325 /
        // 20 = 16 rows fit, halved to 8, so scrollOffset is -8 and the first line appears 160 px
        // from the top.
        scrollOffset = -( (getHeight() + lineSpacing) / (font.getHeight() + lineSpacing) >> 1);

        // The scroll loop starts as construction ends and runs until stop is called or the text
        // runs out.
        final Thread thread = new Thread(this);

        thread.start();
    }

    protected final void paint(final Graphics graphics)
    {
        final int width  = getWidth();
        final int height = getHeight();

        final Painter painter = new Painter(graphics);

        painter.setColor(0x000000);
        painter.fillRect(0, 0, width, height);

        painter.setColor(0xffffff);
        painter.setFont(font);

        final int centerX = (width >> 1);

        int y = 0;

        final int lineHeightDelta = font.getHeight() + lineSpacing;

        // Rows for negative indices are not drawn but still advance y, which keeps the first line
        // lower on the screen.
        for (int i = scrollOffset; i < lines.length; i++) {
            if ((i >= 0) && (i < lines.length)) {
                painter.drawString(lines[i], centerX, y - pixelOffset, Painter.HCENTER | Painter.TOP);
            }

            // The check comes after the draw, so drawing ends with the first line placed past the
            // bottom edge.
            if (y > getHeight()) {
                break;
            }

            y += lineHeightDelta;
        }
    }

    public void keyPressed(final int keyCode)
    {
        // Key events are handed to MultiME's global handlers rather than handled here.
        MultiME.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(final int keyCode)
    {
    }

    public void keyRepeated(final int keyCode)
    {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(final int keyCode)
    {
    }

    public void keyReleased(final int keyCode)
    {
        MultiME.globalKeyReleased(this, keyCode);
    }

    protected final void pointerPressed(final int x, final int y)
    {
        // A tap anywhere closes the screen the same way a release of key -7 does.
        __keyReleased(-7);
    }

    public void __keyReleased(final int keyCode)
    {
        switch (keyCode) {
            case -7:
            case -8:
            case -11:
                stop();
                break;
        }
    }

    private void stop()
    {
        running = false;

        Display.getInstance().makeCurrent();
    }

    public final void run()
    {
        final int lineHeightDelta = font.getHeight() + lineSpacing;

        // Scroll the text until the last line has gone by
        while (running) {
            try {
                Thread.sleep(100);
            } catch (final Exception e) {
                ;
            }

            // One pixel per 100 ms tick. pixelOffset must exceed the row step before it wraps to
            // 0, so with a 20 px row each line takes 21 ticks, about 2.1 s.
            pixelOffset++;

            if (pixelOffset > lineHeightDelta) {
                pixelOffset = 0;
                scrollOffset++;
            }

            // Close the screen once all lines have scrolled past
            if (scrollOffset >= lines.length) {
                stop();

                break;
            }

            repaint();
        }
    }
    public static void staticClinitSuperClone() {
		MultiME.classLoaded("ap");
	}
	public static void staticSuperCleaningRoutine() { }
}
