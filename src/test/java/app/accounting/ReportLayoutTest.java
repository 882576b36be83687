/*
 * Tests the report layout pieces: a row writer writing CSV, TableLayout page filling with an
 * underlined total, painting a page read back from DiskList or copied from a table, TextBlock
 * wrapping, and the title lines of grouped columns. The pixels helper paints a block onto a 300 by
 * 200 RGB image and returns its pixel values. Two blocks can then be compared pixel by pixel, and
 * a blank image is caught because no pixel differs from the first one. Each table test follows the
 * same order of calls: columns are added, fitWidth runs, the titles are laid out, and then values
 * are set.
 */
package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import lib.util.XDate;

class ReportLayoutTest {

	/** Row writer over a list: header in the constructor, one row per advance. */
	static class Rows extends ReportRowWriter {
		/**
		 * The list is read in place; next is the index of the next row to write.
		 */
		private final List<Object[]> rows;
		private int next;

		/**
		 * The header row is written and ended in the constructor, so it appears even if advance is
		 * never called.
		 */
		Rows(Channel out, List<Object[]> rows) throws IOException {
			super(out);
			this.rows = rows;
			addColumn("Código");
			addColumn("Importe");
			endRow();
		}

		@Override
		public boolean advance() throws IOException {
			// Returning false once the list is exhausted ends the test's empty while loop.
			if(next == rows.size()) return false;
			Object[] row = rows.get(next++);
			write((String) row[0]);
			// A null amount writes an empty cell, which gives "572;" with nothing after the
			// separator.
			if(row[1] == null) writeBlank(); else write((BigDecimal) row[1]);
			endRow();
			return true;
		}
	}

	@Test
	void rowWriterWritesHeaderRowsAndBlanks() throws Exception {
		StringWriter text = new StringWriter();
		List<Object[]> data = Arrays.asList(new Object[] {"430", new BigDecimal("12.50")}, new Object[] {"572", null});
		// The expected "12,50" shows that the ',' argument is used as the decimal separator; the
		// text is checked only after try-with-resources has closed the rows.
		try(Rows rows = new Rows(new CsvWriter(text, ";", '"', ',', "dd/MM/yyyy"), data)) {
			while(rows.advance()) {
			}
		}
		assertEquals("Código;Importe\n430;12,50\n572;\n", text.toString());
	}

	@Test
	void tableBreaksPagesAndUnderlinesTotals() {
		FontStyle font = FontStyle.BODY;
		// Each page is ten lines of the body font tall.
		int linesPerPage = 10;
		List<TableLayout> pages = new ArrayList<>();
		List<Integer> counts = new ArrayList<>();
		BigDecimal total = BigDecimal.ZERO;
		int written = 0, rows = 23;
		// Each pass builds a new page with a title row and fills it with rows while more than one
		// line is free, so one line is left for the total.
		while(written < rows) {
			TableLayout page = new TableLayout(0, 0, 400, linesPerPage * font.getLineHeight(), font);
			page.addText("NOMBRE", "Nombre");
			page.addText("IMPORTE", "Importe", new DecimalFormatter(10, 2));
			// The column names are taken before fitWidth and passed to layoutGroupDefault to write
			// the title row.
			ArrayList names = page.getColumnNames();
			page.fitWidth();
			page.layoutGroupDefault(names);
			pages.add(page);
			int count = 0;
			// Leaves one line for the total
			while(page.getAvailableHeight() > 1 && written < rows) {
				// The amounts run from 1 to 23, so the total is 23 × 24 / 2 = 276.
				BigDecimal amount = new BigDecimal(written + 1);
				page.setValue("NOMBRE", "Cuenta " + (written + 1));
				page.setValue("IMPORTE", amount);
				page.updateLayout();
				total = total.add(amount);
				written++;
				count++;
			}
			counts.add(count);
			assertTrue(page.getAvailableHeight() >= 1);
		}
		TableLayout last = pages.get(pages.size() - 1);
		// The free height is recorded before the total so that the check below can show the
		// underlined total takes exactly one line.
		int before = last.getAvailableHeight();
		last.setValue("IMPORTE", total);
		last.updateAndUnderline("IMPORTE", "IMPORTE");
		// Every page but the last is full: title line, rows and one free line
		int perPage = counts.get(0);
		// The title takes at least one line and one line is kept free, so fewer than 9 rows fit on
		// a page.
		assertTrue(perPage > 0 && perPage < linesPerPage - 1, "rows per page " + perPage);
		// Ceiling division: if perPage were 8, (23 + 7) / 8 = 3 pages.
		assertEquals((rows + perPage - 1) / perPage, pages.size());
		for(int i = 0; i < counts.size() - 1; i++) assertEquals(perPage, counts.get(i));
		assertEquals(new BigDecimal(23 * 24 / 2), total);
		assertEquals(before - 1, last.getAvailableHeight());
	}

	private static int[] pixels(Block page) {
		// 300 by 200 matches the page rectangle used in the disk cache test, so the whole page is
		// captured.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		Block.paintChild(Orientation.forScreen(), g, page);
		g.dispose();
		// With a scansize of 300, the array holds 60000 pixels, row by row.
		return image.getRGB(0, 0, 300, 200, null, 0, 300);
	}

	@Test
	void pageSurvivesTheDiskCache() throws Exception {
		InsetBox page = new InsetBox(new java.awt.Rectangle(0, 0, 300, 200));
		TableLayout table = new TableLayout(page.getContentBounds(), FontStyle.BODY);
		table.addText("NOMBRE", "Nombre");
		table.addText("IMPORTE", "Importe", new DecimalFormatter(10, 2));
		ArrayList names = table.getColumnNames();
		table.fitWidth();
		table.layoutGroupDefault(names);
		table.setValue("NOMBRE", "Caja");
		table.setValue("IMPORTE", new BigDecimal("1234.5"));
		table.underlineKeys();
		page.addChild(table);
		page.addChild(new Label(10, 150, 100, 20, "Total", FontStyle.BOLD));
		// The page goes into the disk list and comes back through get(0), and its painting is
		// compared with the page held in memory.
		try(DiskList cache = new DiskList()) {
			cache.add(page);
			Block copy = (Block) cache.get(0);
			int[] expected = pixels(page);
			// Guards against a blank image, which a copy would match trivially.
			assertTrue(Arrays.stream(expected).anyMatch(p -> p != expected[0]), "nothing painted");
			org.junit.jupiter.api.Assertions.assertArrayEquals(expected, pixels(copy));
		}
	}

	/** A copy of a table (the next page of a report) paints the labels added to the table. */
	@Test
	void copiedTableKeepsItsLabels() {
		TableLayout table = new TableLayout(0, 0, 300, 200, FontStyle.BODY);
		table.addLabel(new java.awt.Rectangle(10, 10, 200, 40), "FACTURA NULA", FontStyle.BOLD);
		int[] expected = pixels(table);
		assertTrue(Arrays.stream(expected).anyMatch(p -> p != expected[0]), "nothing painted");
		// The copy constructor must keep the label, so both images must match pixel for pixel.
		org.junit.jupiter.api.Assertions.assertArrayEquals(expected, pixels(new TableLayout(table)));
	}

	/** A page whose images print in grey (a copy) still paints them in grey when read back from the disk cache. */
	@Test
	void pageKeepsItsImageColourThroughTheDiskCache() throws Exception {
		InsetBox page = new InsetBox(new java.awt.Rectangle(0, 0, 300, 200));
		// Images are set to paint without colour before the page goes through the cache.
		page.setColorImages(false);
		try(DiskList cache = new DiskList()) {
			cache.add(page);
			Orientation orientation = Orientation.forPrinter();
			((Block) cache.get(0)).paint(orientation, null);
			assertFalse(orientation.isColorImages());
		}
	}

	@Test
	void textBlockWrapsAndKeepsPartialLines() {
		TextBlock block = new TextBlock(0, 0, 150, 500, FontStyle.BODY, HAlign.LEFT);
		block.append("Nombre");
		block.appendToLine("Madrid");
		block.appendToLine("  -  ");
		block.appendToLine("España");
		block.append("una línea bastante más larga que el ancho del bloque, con varias palabras más");
		block.layout();
		// The line count comes from the block's height after layout.
		int lines = block.getBounds().height / FontStyle.BODY.getLineHeight();
		assertTrue(lines >= 4, "lines " + lines);
		// The expected count is the two lines of the short pieces plus the lines getValues splits
		// the long text into.
		assertEquals(block.getValues("una línea bastante más larga que el ancho del bloque, con varias palabras más").size() + 2, lines);
	}

	/** setTitle puts a first title line over the one layoutGroup writes ("Cuota rec." over "equivalencia"). */
	@Test
	void setTitleAddsALineAboveTheGroupTitles() {
		FontStyle font = FontStyle.BODY;
		int line = font.getLineHeight();
		// The table is twenty lines tall, so the titles never run out of room.
		TableLayout t = new TableLayout(0, 0, 400, 20 * line, font);
		t.addText("IVAIMP", "Cuota", new DecimalFormatter(9, 2));
		// RECIMP is placed in a second column block.
		t.addNewColumnBlock();
		t.addText("RECIMP", "equivalencia", new DecimalFormatter(9, 2));
		ArrayList names = t.getColumnNames();
		t.fitWidth();
		// setTitle comes after fitWidth and before layoutGroup, and it adds a title line above the
		// group title, so the lowest line is at two line heights.
		t.setTitle("RECIMP", "Cuota rec.");
		t.updateLayout();
		t.layoutGroup(names, false);
		assertEquals(2 * line, t.getMaxLineY());
	}

	/** A date or a code fills its formatted column exactly and stays on one line, placed at once; "\n" before a title keeps it on the second line. */
	@Test
	void formattedValuesStayOnOneLineAndTitlesKeepTheirLine() {
		FontStyle font = FontStyle.COMPACT;
		int line = font.getLineHeight();
		TableLayout t = new TableLayout(0, 0, 600, 20 * line, font);
		t.addText("FECHA", "Fecha", new DateFormatter());
		t.addSpacer(4);
		t.addText("CUENTA", "Cuenta", new TextFormatter(10));
		t.addColumnOfWidth("NOMBRE", -1);
		t.fitWidth();
		t.setValue("FECHA", new XDate(2026, 1, 5));
		// An underline added now goes below the value
		assertEquals(line, t.getColumnCount("FECHA"));
		t.setValue("CUENTA", "5720000000");
		// The leading "\n" pushes the title onto the second line, so the lowest line is at two
		// line heights.
		t.setText("NOMBRE", "\nBancos");
		assertEquals(2 * line, t.getMaxLineY());
		assertEquals(line, t.getColumnCount("CUENTA"));
	}
}
