/*
 * Draws a translucent dark message panel with tiled borders and lines of text, growing open and
 * then shrinking shut over a number of frames, and splits text into lines that fit a pixel width.
 * The constructor sets the timing from the number of lines and reads tile sizes from the owner's
 * buttonImages. drawPanel is then called once per frame and clears visible when the closing step
 * is reached. wrapText is static and works without an instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageBox {

    public boolean visible = false;

    /**
     * Step at which the panel hides: ten per line of text.
     */
    public int closeAt = -1;

    /**
     * Used in place of closeAt when closeAt is smaller, so messages of one or two lines stay up
     * until step 30.
     */
    public int openAt = 30;

    /**
     * Counts the frames the panel has been drawn, after the starting delay.
     */
    public int step = 0;

    /**
     * frameCount++ > 10 is false while the count is 0 to 10, so the first eleven calls draw
     * nothing.
     */
    public int frameCount = 0;

    public String[] items;

    public GameCanvas owner;

    public int tileWidth;

    public int cornerWidth;

    public int cornerHeight;

    public static int marginX = 40;

    public static int top = 60;

    /**
     * 320 minus two 40-pixel margins, which is 240; textWidth is 20 less.
     */
    public static int panelWidth = 320 - (marginX << 1);

    public static int textWidth = (320 - (marginX << 1)) - 20;

    /**
     * Pixels the panel grows per step: five per line.
     */
    public int lineHeight;

    public int panelHeight;

    public MessageBox(String[] strings, GameCanvas canvas) {
        visible = true;

        items = strings;

        owner = canvas;

        // For three lines, lineHeight is 15 and closeAt is 30.
        lineHeight = strings.length * 5;

        closeAt = strings.length * 10;

        frameCount = 0;

        step = 0;

        tileWidth = canvas.buttonImages[1].getWidth();

        canvas.buttonImages[1].getHeight();

        cornerWidth = canvas.buttonImages[0].getWidth();

        cornerHeight = canvas.buttonImages[0].getHeight();
    }

    public final void drawPanel(Graphics graphics) {
        // Example with three lines: the full height is 60 + 20 = 80. At step 1 the height is 15 +
        // 20 = 35, and from step 4 it is 80. Because closeAt 30 is not below openAt 30, the panel
        // shrinks from step 27 (45 + 20 = 65) down to 20 at step 30, when it hides.
        if (frameCount++ > 10) {
            step++;

            panelHeight = items.length * 20 < step * lineHeight ? items.length * 20 + 20 : step * lineHeight + 20;

            if (closeAt < openAt) {
                if (step > openAt - 4) {
                    panelHeight = items.length * 20 < (openAt - step) * lineHeight ? items.length * 20 + 20 : (openAt - step) * lineHeight + 20;
                }
                if (step >= openAt)
                    visible = false;

            } else {
                if (step > closeAt - 4) {
                    panelHeight = items.length * 20 < (closeAt - step) * lineHeight ? items.length * 20 + 20 : (closeAt - step) * lineHeight + 20;
                }
                if (step >= closeAt)
                    visible = false;
            }

            DrawUtil.resetClip(graphics);

            // The buffer is filled with 0xAA000000, and drawRGB with alpha processing (scan length
            // 320) lays a partly transparent black panel under the text.
            GameCanvas.fillBackBuffer(0xAA000000);

            graphics.drawRGB(GameCanvas.backBuffer, 0, 320, marginX, top + 8, panelWidth, panelHeight, true);

            // The top border is tiled across the width minus 30; the extra tile is set flush
            // against the right inset.
            int i = (panelWidth - 30) / tileWidth;

            int y = top + 12;

            int x = marginX + 15;

            for (int x2 = 0; x2 < i; x2++) {
                graphics.drawImage(owner.buttonImages[1], x + x2 * tileWidth, y - 9, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(owner.buttonImages[1], (320 - marginX) - 15 - tileWidth, y - 9, Graphics.TOP | Graphics.LEFT);

            // The bottom border is tiled across the full panel width, just below the current panel
            // height, with a last tile flush at the right margin.
            int j = panelWidth / tileWidth;

            for (int x2 = 0; x2 < j; x2++) {
                graphics.drawImage(owner.buttonImages[1], marginX + x2 * tileWidth, (top + 12 - 10) + panelHeight + 5, Graphics.TOP | Graphics.LEFT);
            }

            graphics.drawImage(owner.buttonImages[1], 320 - marginX - tileWidth, (top + 12 - 10) + panelHeight + 5, Graphics.TOP | Graphics.LEFT);


            graphics.drawImage(owner.buttonImages[0], marginX, top - 10, Graphics.TOP | Graphics.LEFT);

            // The same corner image is drawn at the right edge through drawTransformed with
            // transform 1.
            DrawUtil.drawTransformed(graphics, 0, 0, cornerWidth, cornerHeight, 320 - cornerWidth - marginX, top - 10, 1, owner.buttonImages[0]);

            graphics.setColor(0xffffff);

            int x1 = marginX;

            int y1 = (top + 12) - 9;

            // The clip follows the current panel height, so the text lines appear as the panel
            // grows.
            graphics.setClip(x1, y1 + 5, 320 - marginX * 2, panelHeight - 1);

            for (int j2 = 0; j2 < items.length; j2++) {
                // Lines are 20 pixels apart, which matches the items.length * 20 used for the full
                // panel height.
                graphics.drawString(items[j2], marginX + 10, (top + 10) + j2 * 20, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Returns lines of text, each no wider than w pixels. A line ends at a newline when the text
     * before it measures narrower than w. Otherwise the search starts at the previous line's
     * length and moves the index one character at a time, forward or back, until the prefix fits
     * and one more character would not. Each { or } passed during the search shortens the prefix
     * that is measured. Empty text returns an empty array.
     */
    public static final String[] wrapText(String text, Font font, int w) {
        Vector lines = new Vector();
        String rest = text;
        int lastLength = 1;
        int braceCount = 0;
        do {
            if (rest.equals("")) {
                String[] result = new String[lines.size()];
                lines.copyInto(result);
                return result;
            }

            int index;
            if ((index = rest.indexOf("\n")) > 0)
                if (font.stringWidth(rest.substring(0, index - 1)) >= w)
                    index = -1;
            if (index == -1) {
                // When the rest is shorter than the previous line, it is taken whole as the last
                // line, without measuring.
                if (lastLength > rest.length()) {
                    index = rest.length();
                } else {
                    index = lastLength;
                    // The search moves back when the prefix at the starting length is too wide and
                    // forward when it fits.
                    int dir = font.stringWidth(rest.substring(0, index - braceCount)) > w ? -1 : 1;
                    search:
                    if (index < rest.length()) {
                        do {
                            if (font.stringWidth(rest.substring(0, index - braceCount)) <= w && font.stringWidth(rest.substring(0, index + 1 - braceCount)) > w) {
                                break search;
                            }
                            if (rest.charAt(index) == '{' || rest.charAt(index) == '}')
                                braceCount++;
                        } while ((index += dir) != rest.length());
                    }
                }
            }
            lastLength = index;
            lines.addElement(rest.substring(0, index));
            // The brace count starts again at 0 for each line.
            braceCount = 0;
            if (index == rest.length()) {
                rest = "";
            } else {
                rest = rest.substring(index);
                // A newline that ended the line is dropped, so the next line does not start with
                // it.
                if (rest.substring(0, 1).equals("\n")) {
                    rest = rest.substring(1);
                }
            }
        } while (true);
    }

}
