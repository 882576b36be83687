/*
 * Holds the page size, margins and gray tones shared by the whole process, as static fields. The
 * static initialiser sets A4 with its margins before any getter runs. Setters replace the values
 * for every later caller. The getters for size and margins return new copies, so callers cannot
 * change the stored values through them.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * Page geometry in points (72 per inch) and shared gray tones.
 */

public class PageUnits
  {
    private static Dimension pageSize;
    private static Insets margins;

    /**
     * gray(84) gives 84 * 255 / 100 = 214 on each channel.
     */
    private static Color gridColor = gray(84);
    private static Color textColor = gray(70);
    private static Color borderColor = gray(70);
    private static Color lightColor = gray(88);
    private static Color backgroundColor = gray(94);


    /**
     * A4 210x297 mm becomes 595x841 points; margins of 15 and 10 mm become 42 and 28 points.
     */
    static
      {
        // a4:
        setPageSize(210, 297);

        // Superficie imprimible:
        setMargins(15, 10, 15, 10);
      }


    public static void setPageSize(int widthMm, int heightMm)
      {
        pageSize = new Dimension(toPixels(widthMm), toPixels(heightMm));
      }


    public static Dimension getPageSize()
      {
        return new Dimension(pageSize);
      }


    public static void setMargins(int topMm, int leftMm,
      int bottomMm, int rightMm)
      {
        margins = new Insets(
          toPixels(topMm), toPixels(leftMm),
          toPixels(bottomMm), toPixels(rightMm));
      }


    public static Insets getMargins()
      {
        return new Insets(margins.top, margins.left, margins.bottom, margins.right);
      }


    public static Color getGridColor()
      {
        return gridColor;
      }


    public static Color getTextColor()
      {
        return textColor;
      }


    public static Color getBorderColor()
      {
        return borderColor;
      }


    public static Color getLightColor()
      {
        return lightColor;
      }


    public static Color getBackgroundColor()
      {
        return backgroundColor;
      }


    private static Color gray(int percent)
      {
        assert percent >= 0 && percent <= 100;

        int c = percent * 255 / 100;

        return new Color(c, c, c);
      }


    public static int toPixels(int mm)
      {
        // mm * 720 / 254 equals mm * 72 / 25.4, truncated toward zero, so 1 mm gives 2 points.
        return (mm * 720) / 254;
      }


    public static int toMillimetres(int points)
      {
        // points * 2540 / 720 gives tenths of a millimetre, and adding 5 before dividing by 10
        // rounds to the nearest millimetre: 595 points gives 2099 tenths, which becomes 210 mm.
        return ((points * 2540 / 720) + 5) / 10;
      }
  }
