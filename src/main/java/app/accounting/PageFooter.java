/*
 * Builds one InsetBox per page index: an optional title line, an optional centred subtitle, an
 * optional rule under them, and a right-aligned label with the stamp and page number sitting above
 * a bottom rule. pageAt has a side effect: it records the top and height of the free text area in
 * textTop and textHeight. getBoundsCopy reads those two fields and runs pageAt(1) first if no page
 * has been built yet. The whole layout is moved right by a left margin given in millimetres and
 * converted to points.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Rectangle;

import lib.util.XDate;
import lib.util.XTime;

public class PageFooter extends PageSource
  {
    private String headerText;
    private String leftText;
    private String rightText;
    private int firstPageNumber;
    private int indent;
    private int textTop;
    private int textHeight;
    private boolean showRule;
    private boolean showTotal;

    private FontStyle fontStyle = FontStyle.SUBTITLE;


    private PageFooter(Rectangle bounds,
      String leftText, String rightText,
      XDate stamp, XTime time,
      int firstPageNumber, int leftMarginMm)
      {
        super(bounds);

        this.leftText = leftText;
        this.rightText = rightText;

        // The suffix is " - " plus time.getHM() and is empty with no time; with no stamp
        // headerText is empty too, so the label shows only the page number.
        String suffix = (time == null) ? "" : (" - " + time.getHM());

        headerText = (stamp == null) ? "" : (stamp.getDMY() + suffix);

        this.firstPageNumber = firstPageNumber;
        // Millimetres to points: 10 mm gives 7200 / 254 = 28 after integer division.
        this.indent = leftMarginMm * 720 / 254;

        // A textHeight of zero marks that pageAt has not run yet; getBoundsCopy tests for it.
        textHeight = textTop = 0;
      }


    public PageFooter(Rectangle bounds, String leftText, String rightText, XDate stamp,
      int firstPageNumber, int leftMarginMm)
      {
        this(bounds, leftText, rightText, stamp, null, firstPageNumber, leftMarginMm);
      }


    public PageFooter(Rectangle bounds, String leftText, String rightText, XDate date)
      {
        this(bounds, leftText, rightText, date, null, 1, 0);
        // showTotal makes pageAt append " / " and the total to the page label.
        showTotal = true;
      }


    public PageFooter(Rectangle bounds, String leftText, String rightText)
      {
        this(bounds, leftText, rightText, new XDate(), new XTime(), 1, 0);
        showTotal = true;
      }


    public void setShowRule(boolean showRule)
      {
        this.showRule = showRule;
      }


    @Override
    public Rectangle getBoundsCopy()
      {
        // Only pageAt fills textTop and textHeight, so page 1 is laid out here just to measure
        // them.
        if (textHeight == 0) pageAt(1);

        Rectangle bounds = getBounds();

        return new Rectangle(bounds.x + indent, textTop,
          bounds.width - indent, textHeight);
      }


    /**
     * Returns the number unchanged; pageAt puts the result into the page label.
     */
    public int pageNumber(int pageNumber)
      {
        return pageNumber;
      }


    /**
     * Ignores its argument and returns getPageIndex() from PageSource; pageAt shows no total when
     * the result is 0 or less.
     */
    public int totalPages(int pageNumber)
      {
        return getPageIndex();
      }


    @Override
    public InsetBox pageAt(int pageIndex)
      {
        // Moves the index by the first page number: firstPageNumber 5 and pageIndex 1 give page 5.
        int pageNumber = pageIndex + (firstPageNumber - 1);

        Rectangle rBounds = new Rectangle(getBounds());

        rBounds.x += indent;
        rBounds.width -= indent;

        InsetBox block = new InsetBox(rBounds);

        int y1 = 0;

        if (leftText != null)
          {
            TextBlock header = new TextBlock(block.getSize(), FontStyle.TITLE);

            header.setContent(leftText);
            header.addBlankLine();
            header.layout();

            block.addChild(header);

            // y1 follows the bottom of the last header added, so the optional rule is drawn just
            // below it.
            y1 = header.getBounds().height;
          }

        int y3 = 0;

        if (rightText != null)
          {
            TextBlock header = new TextBlock(
              block.getSize(), fontStyle, HAlign.CENTER);

            block.addChild(header);

            // Calls addBlankLine only when the title block was added above; otherwise this text is laid
            // out directly.
            if (leftText != null) header.addBlankLine();

            header.setContent(rightText);
            header.layout();

            Rectangle hBounds = header.getBounds();

            // y3 is the subtitle's bottom plus 16 percent, kept free at the top of the text area:
            // a bottom at 50 gives 58. Without rightText, y3 stays 0 and the text area starts at
            // the top of the bounds.
            y3 = (hBounds.y + hBounds.height) * 116 / 100;

            y1 = hBounds.y + hBounds.height;
          }

        if (showRule)
          {
            block.addChild(new HorizontalRule(
              0, y1, block.getSize().width, 1, Color.black, false));
          }

        TextBlock footer = new TextBlock(
          block.getSize(), FontStyle.SMALL, HAlign.RIGHT);

        block.addChild(footer);

        String content = headerText + "    Pág " + pageNumber(pageNumber);

        if (showTotal)
          {
            int p = totalPages(pageNumber);

            if (p > 0) content += " / " + p;
          }

        footer.setContent(content);

        footer.layout();
        block.alignBottom(footer);

        // Keeps the label height plus 20 percent free at the bottom: a height of 25 gives 30.
        int y2 = footer.getBounds().height * 12 / 10;
        // The bottom rule is drawn one point above the page-number label.
        int y = footer.getBounds().y - 1;
        Rectangle body = getBounds();

        textTop = body.y + y3;
        // Example: body height 800, y3 58 and y2 30 give textHeight 800 - 58 - 30 - 1 = 711.
        textHeight = body.height - y3 - y2 - 1;

        block.addChild(new HorizontalRule(new Rectangle(0, y, body.width, 1)));

        return block;
      }
  }
