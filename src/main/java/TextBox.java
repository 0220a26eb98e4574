/*
 * Wraps a string into lines and pages for a fixed-size box, and draws it with the platform font or
 * the bitmap font renderer. setText scans the text once, writing each line's inclusive start and
 * end character indices into lineBounds and each page's first line into pageStarts; every draw
 * method then slices the stored text with those bounds. "/n" in the text forces a line break, and
 * "/p" forces a line and page break. setSize reruns the layout for any text already set.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBox {

    private Font   font;

    private int    boxWidth;
    private int    boxHeight;
    private int    wrapWidth;
    /**
     * A fixed advance for every character, used for wrapping, even though the drawing font is
     * proportional.
     */
    private int    charWidth;
    private int    lineHeight;

    /**
     * Pixels already used on the line being built.
     */
    private int    lineWidth;
    private int    linesPerPage;
    private int    pageCount;
    /**
     * totalLines counts finished lines across all pages, and pageCount counts closed pages.
     */
    private int    totalLines;
    private int    pageIndex;
    private int    pageLines;

    private int    wordLength;
    private int    wordWidth;
    private int    boundIndex;
    /**
     * The scan position in the text; at a break it points at the last character of the line that
     * is ending.
     */
    private int    charPos;

    // [start,end] character-index pairs per line
    private int[]  lineBounds;

    // pageStarts[i] = index of the first line of page i;
    // pageStarts[i+1]-pageStarts[i] = number of lines on page i
    private int[]  pageStarts;
    private int    textLength;
    private String text;

    public TextBox(int charWidth, int lineHeight) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL,
                                 Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // 24 by 22 is the smallest size layoutText accepts. It runs before charWidth and
        // lineHeight are assigned, so a later setSize recomputes the layout with the final line
        // height.
        this.setSize(24, 22);
        this.charWidth  = charWidth;
        this.lineHeight = lineHeight;
        // The lineHeight argument is replaced by the small proportional font's height, which the
        // layout and most draw spacing then use.
        this.lineHeight = this.font.getHeight();
    }

    private void layoutText() {
        // Sizes under 24 by 22 are refused and leave the previous layout in place.
        if (this.boxWidth < 24 || this.boxHeight < 22) {
            System.out.println("TextBox create failed: size too small.");
            return;
        }
        // Example: a 200 by 100 box with 14-pixel lines gives a wrap width of 196 and (100 - 2) /
        // 16 = 6 lines per page.
        this.wrapWidth    = this.boxWidth - 4;
        this.linesPerPage = (this.boxHeight - 2) / (this.lineHeight + 2);
        if (this.text != null) {
            // Re-wraps any existing text for the new size.
            this.setText(this.text);
        }
    }

    /**
     * Ends the current line at charPos and records its bounds; closes the
     * page when it holds linesPerPage lines. An offset of 1 leaves a
     * two-character break marker out of the line.
     */
    private void breakLine(int offset) {
        pageLines++;
        lineWidth = 0;
        // Even slots hold a line's first character and odd slots its last, inclusive. For "/n",
        // charPos is on the 'n', so offset 1 ends the line two characters back, before the '/',
        // and the next line starts after the 'n'.
        lineBounds[++boundIndex] = charPos - (offset << 1);
        lineBounds[++boundIndex] = charPos + 1;
        // A page closes as soon as it holds linesPerPage lines, and the running line total becomes
        // the next page's first line in pageStarts.
        if (pageLines == linesPerPage) {
            pageCount++;
            totalLines += pageLines;
            pageStarts[++pageIndex] = totalLines;
            pageLines = 0;
        }
    }

    public final void setText(String text) {
        this.text = text;
        this.textLength = text.length();
        // Empty text returns before any layout state is reset, so the arrays and counts from the
        // previous text remain.
        if (this.textLength == 0) {
            return;
        }
        this.pageStarts = new int[this.textLength + 1];
        this.lineBounds = new int[this.textLength << 1];
        this.charPos    = 0;
        this.wordLength = 0;
        this.wordWidth  = 0;
        this.lineWidth  = 0;
        this.pageLines  = 0;
        this.totalLines = 0;
        this.pageIndex  = 0;
        this.boundIndex = 0;
        // The first page and the first line both start at 0.
        this.pageStarts[this.pageIndex] = 0;
        this.lineBounds[this.boundIndex] = 0;
        this.pageCount  = 0;

        while (this.charPos < this.textLength) {
            String current = text.substring(this.charPos, this.charPos + 1);

            // Spaces and slashes are handled one character at a time; everything else is read as a
            // whole word up to the next space or slash.
            if (current.equals(" ") || current.equals("/")) {

                if (current.equals("/")) {
                    this.charPos++;
                    // A trailing '/' only moves charPos past the end; when its line has content,
                    // it still falls inside that line, because the final flush ends at charPos -
                    // 1.
                    if (this.charPos < this.textLength) {
                        String next = text.substring(this.charPos, this.charPos + 1);

                        if (next.equals("n")) {
                            // /n — hard line break
                            if (this.charPos == this.textLength - 1) {
                                this.charPos--;
                                break;
                            }
                            this.breakLine(1);

                        } else if (next.equals("p")) {
                            // /p — line break that also closes the page
                            if (this.charPos == this.textLength - 1) {
                                this.charPos--;
                                break;
                            }
                            // Works like breakLine(1), but the page is closed even when it holds
                            // fewer than linesPerPage lines.
                            pageLines++;
                            lineWidth = 0;
                            lineBounds[++boundIndex] = charPos - 2;
                            lineBounds[++boundIndex] = charPos + 1;
                            pageCount++;
                            totalLines += pageLines;
                            pageStarts[++pageIndex] = totalLines;
                            pageLines = 0;

                        } else {
                            // A slash followed by any other character stays in the text as one
                            // character of width and wraps like a space.
                            this.charPos--;
                            this.lineWidth += this.charWidth;
                            if (this.lineWidth >= this.wrapWidth) {
                                if (this.lineWidth > this.wrapWidth) {
                                    this.charPos--;
                                }
                                this.breakLine(0);
                            }
                        }
                        this.charPos++;
                    }

                } else {
                    // Regular space
                    this.lineWidth += this.charWidth;
                    // When the space overflows the line, charPos steps back, so the line ends on
                    // the character before it and the space starts the next line; when the space
                    // fills the line exactly, it ends the line.
                    if (this.lineWidth >= this.wrapWidth) {
                        if (this.lineWidth > this.wrapWidth) {
                            this.charPos--;
                        }
                        this.breakLine(0);
                    }
                    this.charPos++;
                }

            } else {
                // Accumulate a whole word
                this.wordLength = 1;
                // The word runs until a space, a slash or the end of the text.
                while (this.charPos + this.wordLength < this.textLength
                        && !text.substring(this.charPos + this.wordLength,
                                           this.charPos + this.wordLength + 1).equals(" ")
                        && !text.substring(this.charPos + this.wordLength,
                                           this.charPos + this.wordLength + 1).equals("/")) {
                    this.wordLength++;
                }
                this.wordWidth = this.charWidth * this.wordLength;

                // A word wider than the wrap width is split: each character that would overflow
                // starts a new line, ending the previous one on the character before it.
                if (this.wordWidth > this.wrapWidth) {
                    // Word too wide — break char by char
                    for (int charIndex = 0; charIndex < this.wordLength; charIndex++) {
                        this.wordWidth = this.charWidth;
                        if (this.lineWidth + this.wordWidth > this.wrapWidth) {
                            this.charPos--;
                            breakLine(0);
                            this.charPos++;
                            this.lineWidth = this.wordWidth;
                        } else {
                            this.lineWidth += this.wordWidth;
                        }
                        this.charPos++;
                    }

                } else if (this.lineWidth + this.wordWidth > this.wrapWidth) {
                    // Word doesn't fit on current line — wrap first
                    this.charPos--;
                    breakLine(0);
                    this.charPos += this.wordLength;
                    this.lineWidth = this.wordWidth;

                } else {
                    // Word fits on current line
                    this.charPos  += this.wordLength;
                    this.lineWidth += this.wordWidth;
                }
            }
        }

        // A partly filled line or page is closed here: the + 1 counts the unfinished line, which
        // ends on the last scanned character.
        if (this.pageLines != 0 || this.lineWidth != 0) {
            this.pageCount++;
            this.totalLines += this.pageLines + 1;
            this.lineBounds[++this.boundIndex] = this.charPos - 1;
            this.pageStarts[++this.pageIndex] = this.totalLines;
        }
    }

    public final void setSize(int width, int height) {
        this.boxWidth  = width;
        this.boxHeight = height;
        this.layoutText();
    }

    // ------------------------------------------------------------------
    // Drawing methods
    // ------------------------------------------------------------------

    public final void drawLines(Graphics graphics, int x, int y, int color, int page) {
        graphics.setColor(color);
        graphics.setFont(this.font);
        // Draws one page, from line pageStarts[page] up to the next page's first line, so valid
        // pages are 0..pageCount - 1. Shift binds more loosely than plus, so the bound index is
        // (line + first line) * 2.
        for (int line = 0; line < this.pageStarts[page + 1] - this.pageStarts[page]; line++) {
            // The block is centred vertically: with a 100-pixel box, 3 lines and a 14-pixel font
            // it starts (100 - 48) / 2 = 26 pixels down, with a line every 16 pixels. Anchor 17
            // centres each line on the box's middle x.
            graphics.drawString(
                this.text.substring(
                    this.lineBounds[line + this.pageStarts[page] << 1],
                    this.lineBounds[(line + this.pageStarts[page] << 1) + 1] + 1),
                x + (this.boxWidth >> 1),
                y + (this.boxHeight
                        - (this.pageStarts[page + 1] - this.pageStarts[page])
                          * (this.font.getHeight() + 2) >> 1)
                     + line * (this.font.getHeight() + 2),
                17);
        }
    }

    public final void drawLinesWithImage(Graphics graphics, int x, int y, int color,
                                         int page, Image image) {
        graphics.setColor(color);
        graphics.setFont(this.font);
        for (int line = 0; line < this.pageStarts[page + 1] - this.pageStarts[page]; line++) {
            // The same page layout, drawn through the bitmap font renderer in 9 by 17 cells and
            // spaced by lineHeight + 2.
            GameCanvas.fontRenderer.drawStringWithImage(graphics,
                this.text.substring(
                    this.lineBounds[line + this.pageStarts[page] << 1],
                    this.lineBounds[(line + this.pageStarts[page] << 1) + 1] + 1),
                x + (this.boxWidth >> 1),
                y + (this.boxHeight
                        - (this.pageStarts[page + 1] - this.pageStarts[page])
                          * (this.lineHeight + 2) >> 1)
                     + line * (this.lineHeight + 2),
                17, image, 9, 17);
        }
    }

    public final void drawVisibleImages(Graphics graphics, int x, int y, Image image,
                                        int top, int bottom) {
        // Ignores pages and walks every line, drawing only those whose top lies strictly between
        // top and bottom, so a line that is partly outside is either drawn whole or skipped.
        for (int line = 0; line < this.totalLines; line++) {
            if (y + line * (this.lineHeight + 2) > top
                    && y + line * (this.lineHeight + 2) < bottom) {
                GameCanvas.fontRenderer.drawStringWithImage(graphics,
                    this.text.substring(
                        this.lineBounds[line << 1],
                        this.lineBounds[(line << 1) + 1] + 1),
                    x + (this.boxWidth >> 1),
                    y + line * (this.lineHeight + 2),
                    17, image, 9, 17);
            }
        }
    }

    public final void drawVisibleText(Graphics graphics, int x, int y, int top, int bottom) {
        for (int line = 0; line < this.totalLines; line++) {
            if (y + line * (this.lineHeight + 2) > top
                    && y + line * (this.lineHeight + 2) < bottom) {
                // Uses the renderer's preloaded glyph images instead of a strip image.
                GameCanvas.fontRenderer.drawString(graphics,
                    this.text.substring(
                        this.lineBounds[line << 1],
                        this.lineBounds[(line << 1) + 1] + 1),
                    x + (this.boxWidth >> 1),
                    y + line * (this.lineHeight + 2),
                    17);
            }
        }
    }

    public final void drawScrolledText(Graphics graphics, int x, int y, int color,
                                       int top, int bottom) {
        graphics.setColor(color);
        graphics.setFont(this.font);
        for (int line = 0; line < this.totalLines; line++) {
            // Lines here are lineHeight + 6 apart, which matches getTotalHeight with a nonzero
            // mode.
            if (y + line * (this.lineHeight + 6) > top
                    && y + line * (this.lineHeight + 6) < bottom) {
                graphics.drawString(
                    this.text.substring(
                        this.lineBounds[line << 1],
                        this.lineBounds[(line << 1) + 1] + 1),
                    x + (this.boxWidth >> 1),
                    y + line * (this.lineHeight + 6),
                    17);
            }
        }
    }

    public final int getTotalHeight(int mode) {
        int height = 0;
        // Mode 0 gives the height for the + 2 spacing of the other draw methods. Example: 10 lines
        // of 14 pixels give 160 in mode 0, or 200 for any other mode.
        if (mode == 0) {
            height = this.totalLines * (this.lineHeight + 2);
        } else {
            height = this.totalLines * (this.lineHeight + 6);
            System.out.println(height);
        }
        return height;
    }
}
