/*
 * Draws strings in a fixed-width bitmap font, choosing each character's glyph from one of three
 * runs: letters (either case maps to the same glyph), digits, and a list of symbols. Both draw
 * methods read the offsets and the symbols array, so setCharMap must run before either of them;
 * drawString also needs loadGlyphs to have cut the sheet into glyph images first.
 * drawStringWithImage works from a whole strip image instead, by clipping, and restores the
 * caller's clip when it is done. Characters with no glyph fall back to the platform font.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    // Per-category start indices into the glyphs[] array
    public byte letterOffset;
    /**
     * Stored as bytes, so each offset must lie in -128..127. A value of -1 in letterOffset or
     * digitOffset turns that run off and sends its characters to the symbol search.
     */
    public byte digitOffset;
    public byte symbolOffset;

    /**
     * Cell size in pixels that drawString uses for advancing and anchoring; drawStringWithImage
     * takes its own cell size as arguments instead.
     */
    public byte glyphWidth;
    public byte glyphHeight;

    /**
     * One image per cell of the glyph sheet, filled by loadGlyphs and indexed by a run offset plus
     * the character's position in that run.
     */
    public Image[] glyphs;
    /**
     * Position i in this array selects glyph symbolOffset + i, and a character listed twice uses
     * its first position. It must be non-null before drawing any character that is not an enabled
     * letter or digit.
     */
    public char[]  symbols;

    /**
     * Registers character offsets.
     * @param letterOffset index of first letter glyph in glyphs[] (-1 = no letters)
     * @param digitOffset  index of first digit glyph (-1 = no digits)
     * @param symbolOffset index of first symbol glyph
     * @param symbols      char array mapping symbol chars to offsets
     */
    public final void setCharMap(int letterOffset, int digitOffset, int symbolOffset, char[] symbols) {
        // Values outside the byte range wrap silently when they are narrowed here.
        this.letterOffset = (byte) letterOffset;
        this.digitOffset  = (byte) digitOffset;
        this.symbolOffset = (byte) symbolOffset;
        this.symbols      = symbols;
    }

    public final void loadGlyphs(Image sheet, int width, int height) {
        this.glyphWidth  = (byte) width;
        this.glyphHeight = (byte) height;
        // The sheet is treated as a single row: the glyph count is the sheet width divided by the
        // cell width, and leftover pixels are ignored, e.g. a 130-pixel sheet with 13-pixel cells
        // gives 10 glyphs.
        this.glyphs      = new Image[sheet.getWidth() / width];
        for (int i = 0; i < sheet.getWidth() / width; i++) {
            // Each glyph is cut from the top row at x = i * width with no transform, so the sheet
            // must be at least height pixels tall.
            this.glyphs[i] = Image.createImage(sheet, i * width, 0, width, height, 0);
        }
    }

    /**
     * Draws text from a glyph strip without per-glyph images: for each character it clips to that
     * character's cell, then draws the whole strip shifted left so the wanted glyph lands inside
     * the clip.
     */
    public final void drawStringWithImage(Graphics graphics, String text, int x, int y,
                                          int anchor, Image image, int charWidth, int charHeight) {
        int drawX = x;
        int drawY = y;

        // Anchor bits follow Graphics: HCENTER (1) centres the run on x and RIGHT (8) ends it at
        // x; otherwise x is the left edge. Example: 5 characters of width 13 with HCENTER at x 120
        // start at 120 - 32 = 88.
        if      ((anchor & 1) > 0) { drawX = x - text.length() * charWidth / 2; }
        else if ((anchor & 8) > 0) { drawX = x - text.length() * charWidth;    }

        // VCENTER (2) moves the cell row up by half of charHeight and BOTTOM (32) by all of it;
        // any other anchor keeps y as the top.
        if      ((anchor & 2) > 0) { drawY = y - charHeight / 2; }
        else if ((anchor & 32) > 0) { drawY = y - charHeight;    }

        // RIGHT|TOP (24) gives a right edge at x and a top at y.
        if (anchor == 24) { drawX = x - text.length() * charWidth; drawY = y; }

        // The caller's clip is saved here because every glyph draw narrows it to a single cell.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        for (int index = 0; index < text.length(); index++) {
            if ((text.charAt(index) >= 'a' && text.charAt(index) <= 'z'
                    || text.charAt(index) >= 'A' && text.charAt(index) <= 'Z')
                    && this.letterOffset > -1) {

                // Upper and lower case share one glyph, so 'a' and 'A' both select letterOffset +
                // 0.
                if (text.charAt(index) >= 'a') {
                    graphics.setClip(drawX + charWidth * index, drawY, charWidth, charHeight);
                    // Example: with charWidth 13 and letterOffset 0, a 'c' at index 0 with drawX
                    // 100 puts the strip at 100 - 2*13 = 74, so strip columns 26..38 show through
                    // the clip at 100..112.
                    graphics.drawImage(image,
                            drawX + charWidth * index
                                 - (this.letterOffset + (text.charAt(index) - 'a')) * charWidth,
                            drawY, 0);
                } else {
                    graphics.setClip(drawX + charWidth * index, drawY, charWidth, charHeight);
                    graphics.drawImage(image,
                            drawX + charWidth * index
                                 - (this.letterOffset + (text.charAt(index) - 'A')) * charWidth,
                            drawY, 0);
                }

            } else if (text.charAt(index) >= '0' && text.charAt(index) <= '9'
                    && this.digitOffset > -1) {

                graphics.setClip(drawX + charWidth * index, drawY, charWidth, charHeight);
                graphics.drawImage(image,
                        drawX + charWidth * index
                             - (this.digitOffset + (text.charAt(index) - '0')) * charWidth,
                        drawY, 0);

            } else {
                boolean found = false;
                // A linear search of the symbol list; the position it finds is added to
                // symbolOffset to pick the strip column.
                for (int symbolIndex = 0; symbolIndex < this.symbols.length; symbolIndex++) {
                    if (this.symbols[symbolIndex] == text.charAt(index)) {
                        graphics.setClip(drawX + charWidth * index, drawY, charWidth, charHeight);
                        graphics.drawImage(image,
                                drawX + charWidth * index
                                     - (this.symbolOffset + symbolIndex) * charWidth,
                                drawY, 0);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // The full clip is put back so the fallback character is not cut to a cell. It
                    // is drawn in green with the platform font, centred in its cell (anchor 17 is
                    // HCENTER|TOP).
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.setColor(0, 255, 0);
                    graphics.drawString("" + text.charAt(index), drawX + charWidth * index + charWidth / 2,
                            drawY, 17);
                }
            }
        }
        // Restores the caller's clip after the last cell.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Uses the same character mapping as drawStringWithImage, but draws the prepared glyph images
     * directly and advances by glyphWidth, with no clipping and no special case for anchor 24.
     */
    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        int drawX = x;
        int drawY = y;

        if      ((anchor & 1) > 0) { drawX = x - text.length() * this.glyphWidth / 2; }
        else if ((anchor & 8) > 0) { drawX = x - text.length() * this.glyphWidth;     }

        if      ((anchor & 2) > 0) { drawY = y - this.glyphHeight / 2; }
        else if ((anchor & 32) > 0) { drawY = y - this.glyphHeight;    }

        for (int index = 0; index < text.length(); index++) {
            if ((text.charAt(index) >= 'a' && text.charAt(index) <= 'z'
                    || text.charAt(index) >= 'A' && text.charAt(index) <= 'Z')
                    && this.letterOffset > -1) {

                if (text.charAt(index) >= 'a') {
                    graphics.drawImage(this.glyphs[this.letterOffset + (text.charAt(index) - 'a')],
                            drawX + this.glyphWidth * index, drawY, 0);
                } else {
                    graphics.drawImage(this.glyphs[this.letterOffset + (text.charAt(index) - 'A')],
                            drawX + this.glyphWidth * index, drawY, 0);
                }
            } else if (text.charAt(index) >= '0' && text.charAt(index) <= '9'
                    && this.digitOffset > -1) {

                graphics.drawImage(this.glyphs[this.digitOffset + (text.charAt(index) - '0')],
                        drawX + this.glyphWidth * index, drawY, 0);

            } else {
                boolean found = false;
                for (int symbolIndex = 0; symbolIndex < this.symbols.length; symbolIndex++) {
                    if (this.symbols[symbolIndex] == text.charAt(index)) {
                        graphics.drawImage(this.glyphs[this.symbolOffset + symbolIndex],
                                drawX + this.glyphWidth * index, drawY, 0);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    // Unmatched characters use the platform font in whatever colour the Graphics
                    // already holds, centred in their cell.
                    graphics.drawString("" + text.charAt(index),
                            drawX + this.glyphWidth * index + this.glyphWidth / 2,
                            drawY, 17);
                }
            }
        }
    }
}
