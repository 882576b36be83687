/*
 * Writes the abbreviated memoria file by overriding the balance-sheet and account-notes sections
 * of the questionnaire writer with fixed item lists. Each section is a hard-coded run of writeItem
 * calls, each pairing a numeric code and two small integers with a text label. The memoria data
 * arrives as the XMap given to the constructor and goes to the superclass. The owning
 * AbbreviatedMemory is passed to the superclass and also kept in a typed field.
 */
package app.accounting;

import java.io.File;

import lib.util.XMap;

/** Writer for the abbreviated memoria file.
 */

public class AbbreviatedMemoryRows extends QuestionnaireWriter {
    /**
     * Reached from AbbreviatedMemory.createReport, which passes the memoria already loaded from
     * the database connection.
     */
    protected AbbreviatedMemoryRows(AbbreviatedMemory owner,
				    File outputFile,XMap reportInfo) {
	super(owner, outputFile, reportInfo);
	// Same object handed to super, kept here with its narrower AbbreviatedMemory type.
	this.owner = owner;
    }

    @Override
    protected String writePdf() {
	// Supplies the fixed text "Abreviado" for this variant.
	return "Abreviado";
    }

    @Override
    protected void writeBalanceSheet(RecordWriter out) {
	// First block: every call passes 3 and 1; codes run from 11000 to 12700, and the 10000 entry
	// labelled with a middle dot closes the block after all its parts.
	writeItem(out, 11000, 3, 1, "A");
	writeItem(out, 11100, 3, 1, "A.I");
	writeItem(out, 11200, 3, 1, "A.II");
	writeItem(out, 11300, 3, 1, "A.III");
	writeItem(out, 11400, 3, 1, "A.IV");
	writeItem(out, 11500, 3, 1, "A.V");
	writeItem(out, 11600, 3, 1, "A.VI");
	writeItem(out, 11700, 3, 1, "A.VII");
	writeItem(out, 12000, 3, 1, "B");
	writeItem(out, 12100, 3, 1, "B.I");
	writeItem(out, 12200, 3, 1, "B.II");
	writeItem(out, 12300, 3, 1, "B.III");
	// Calls are not sorted by code: 12380 to 12382 come before 12370 (B.III.2) and 12390.
	writeItem(out, 12380, 3, 1, "B.III.1");
	writeItem(out, 12381, 3, 1, "B.III.1.a");
	writeItem(out, 12382, 3, 1, "B.III.1.b");
	writeItem(out, 12370, 3, 1, "B.III.2");
	writeItem(out, 12390, 3, 1, "B.III.3");
	writeItem(out, 12400, 3, 1, "B.IV");
	writeItem(out, 12500, 3, 1, "B.V");
	writeItem(out, 12600, 3, 1, "B.VI");
	writeItem(out, 12700, 3, 1, "B.VII");
	writeItem(out, 10000, 3, 1, "·");

	// Second block follows the same pattern with 2 as the third argument, covering codes 20000 to
	// 32700 and ending with the 30000 dot entry.
	writeItem(out, 20000, 3, 2, "A");
	writeItem(out, 21000, 3, 2, "A.1");
	writeItem(out, 21100, 3, 2, "A.1.I");
	writeItem(out, 21110, 3, 2, "A.1.I.1");
	writeItem(out, 21120, 3, 2, "A.1.I.2");
	writeItem(out, 21200, 3, 2, "A.1.II");
	writeItem(out, 21300, 3, 2, "A.1.III");
	writeItem(out, 21360, 3, 2, "A.1.III");
	writeItem(out, 21400, 3, 2, "A.1.IV");
	writeItem(out, 21500, 3, 2, "A.1.V");
	writeItem(out, 21600, 3, 2, "A.1.VI");
	writeItem(out, 21700, 3, 2, "A.1.VII");
	writeItem(out, 21800, 3, 2, "A.1.VIII");
	writeItem(out, 21900, 3, 2, "A.1.IX");
	writeItem(out, 22000, 3, 2, "A.2");
	writeItem(out, 23000, 3, 2, "A.3");
	writeItem(out, 31000, 3, 2, "B");
	writeItem(out, 31100, 3, 2, "B.I");
	writeItem(out, 31200, 3, 2, "B.II");
	writeItem(out, 31220, 3, 2, "B.II.1");
	writeItem(out, 31230, 3, 2, "B.II.2");
	writeItem(out, 31290, 3, 2, "B.II.3");
	writeItem(out, 31300, 3, 2, "B.III");
	writeItem(out, 31400, 3, 2, "B.IV");
	writeItem(out, 31500, 3, 2, "B.V");
	writeItem(out, 31600, 3, 2, "B.VI");
	writeItem(out, 31700, 3, 2, "B.VII");
	writeItem(out, 32000, 3, 2, "C");
	writeItem(out, 32100, 3, 2, "C.I");
	writeItem(out, 32200, 3, 2, "C.II");
	writeItem(out, 32300, 3, 2, "C.III");
	writeItem(out, 32320, 3, 2, "C.III.1");
	writeItem(out, 32330, 3, 2, "C.III.2");
	writeItem(out, 32390, 3, 2, "C.III.3");
	writeItem(out, 32400, 3, 2, "C.IV");
	writeItem(out, 32500, 3, 2, "C.V");
	// C.V.1 and its a/b children use 32580 to 32582, nested like B.III.1 in the first block.
	writeItem(out, 32580, 3, 2, "C.V.1");
	writeItem(out, 32581, 3, 2, "C.V.1.a");
	writeItem(out, 32582, 3, 2, "C.V.1.b");
	writeItem(out, 32590, 3, 2, "C.V.2");
	writeItem(out, 32600, 3, 2, "C.VI");
	writeItem(out, 32700, 3, 2, "C.VII");
	writeItem(out, 30000, 3, 2, "·");
    }

    @Override
    protected void writeAccountNotes(RecordWriter out) {
	// Notes pass 4 and 1; numbered notes run from 40100 to 41900 in steps of 100, with lettered
	// entries from the 49000 range placed between them, e.g. 49100 "A" after note 13.
	writeItem(out, 40100, 4, 1, "1");
	writeItem(out, 40200, 4, 1, "2");
	writeItem(out, 40300, 4, 1, "3");
	writeItem(out, 40400, 4, 1, "4");
	writeItem(out, 40500, 4, 1, "5");
	writeItem(out, 40600, 4, 1, "6");
	writeItem(out, 40700, 4, 1, "7");
	writeItem(out, 40800, 4, 1, "8");
	writeItem(out, 40900, 4, 1, "9");
	writeItem(out, 41000, 4, 1, "10");
	writeItem(out, 41100, 4, 1, "11");
	writeItem(out, 41200, 4, 1, "12");
	writeItem(out, 41300, 4, 1, "13");
	writeItem(out, 49100, 4, 1, "A");
	writeItem(out, 41400, 4, 1, "14");
	// Sub-notes 14.a and 14.b take codes 41430 and 41490, inside note 14's range.
	writeItem(out, 41430, 4, 1, "14.a");
	writeItem(out, 41490, 4, 1, "14.b");
	writeItem(out, 41500, 4, 1, "15");
	writeItem(out, 41600, 4, 1, "16");
	writeItem(out, 41700, 4, 1, "17");
	writeItem(out, 41800, 4, 1, "18");
	writeItem(out, 49200, 4, 1, "B");
	writeItem(out, 49300, 4, 1, "C");
	writeItem(out, 41900, 4, 1, "19");
	writeItem(out, 49500, 4, 1, "D");
    }

    final AbbreviatedMemory owner;

} // end AbbreviatedMemoryRows
