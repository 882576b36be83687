/*
 * Writes a one-sheet spreadsheet package as a ZIP of XML parts, streaming cell values into the
 * worksheet part as they arrive. The constructor writes each fixed part in turn and then opens the
 * worksheet entry, leaving it open so that later emit, emitBlank and endRow calls append cells and
 * rows through the one shared Writer. Text cells are not stored inline: writeString escapes them,
 * deduplicates them into an in-memory table and writes only the table index. Because of that, the
 * shared-strings part can only be produced in close, after the worksheet entry has been closed.
 * Dates become serial day numbers through a day count that starts in 1601.
 */
package app.accounting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lib.util.XDate;
import lib.util.XTime;

/**
 * Streams a one-sheet workbook to a file. Call emit or emitBlank for each cell, endRow to end each
 * row, and close once at the end. Cells are placed left to right by a running column and rows top
 * to bottom by a running row, so positions come only from call order.
 */
public final class XlsxWriter implements Channel {

    /**
     * Archive being written; only one entry is open at a time, and the constructor and close move
     * it from part to part in a fixed order.
     */
    private ZipOutputStream zip;
    /**
     * UTF-8 character writer layered over zip, so every write lands in whichever ZIP entry is
     * currently open; its buffered characters must be flushed before each closeEntry or they would
     * spill into the next part.
     */
    private Writer out;

    /**
     * One-based number of the row element currently open in the sheet; writeSheetHeader sets it to
     * 1 and endRow raises it.
     */
    private int row;
    /**
     * Zero-based column of the next cell in the current row; writeCellStart turns it into letters
     * and then advances it.
     */
    private int col;

    /**
     * Cleared and refilled by every writeString call, so its contents only mean something inside
     * that call.
     */
    private StringBuilder escapeBuffer = new StringBuilder();  // buffer para sustituir caracteres XML '<' ">" '&'
    /**
     * Counts every string cell written, repeats included, and becomes the count attribute of the
     * shared-strings part.
     */
    private int stringCount;  // total de cadenas en el documento
    /**
     * Holds escaped strings in the order first seen; a string's position here is the index written
     * into its cell and also its place among the si elements written at close.
     */
    private ArrayList sharedStrings = new ArrayList();  // biblioteca de cadenas leidas
    /**
     * Maps each escaped string to its Integer position in sharedStrings, so a repeated string
     * reuses its index instead of adding an entry; the map and the list grow together.
     */
    private HashMap stringIndex = new HashMap();  // índice de cadenas

    /**
     * Reused by every writeDate call, which overwrites its time before reading the year and day of
     * year; it uses the default time zone.
     */
    private GregorianCalendar calendar = new GregorianCalendar();

    public XlsxWriter(File file) throws IOException {
        // FileOutputStream creates the file or truncates an existing one before any part is
        // written.
        zip = new ZipOutputStream(new FileOutputStream(file));
        out = new OutputStreamWriter(zip, "UTF-8");

        // Only the last call's position is forced: writeSheetHeader must come last because it
        // leaves its entry open for the cell writes that follow, while the other parts are each
        // opened, written and closed in turn.
        writeContentTypes();
        writeRootRels();
        writeAppProps();
        writeCoreProps();
        writeWorkbookRels();
        writeTheme();
        writeStyles();
        writeWorkbook();
        writeSheetHeader();
    }

    /**
     * Declares the media type of every part in the package, including sharedStrings.xml, which is
     * only written in close; a part added or renamed elsewhere needs a matching Override here.
     */
    private void writeContentTypes() throws IOException {
        zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
        out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n");
        out.write("<Types xmlns='http://schemas.openxmlformats.org/package/2006/content-types'>");
        out.write("<Override PartName='/xl/theme/theme1.xml' ContentType='application/vnd.openxmlformats-officedocument.theme+xml'/>");
        out.write("<Override PartName='/xl/styles.xml' ContentType='application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml'/>");
        // Default entries cover parts by file extension, so the .rels parts need no Override of
        // their own.
        out.write("<Default Extension='rels' ContentType='application/vnd.openxmlformats-package.relationships+xml'/>");
        out.write("<Default Extension='xml' ContentType='application/xml'/>");
        out.write("<Override PartName='/xl/workbook.xml' ContentType='application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml'/>");
        out.write("<Override PartName='/docProps/app.xml' ContentType='application/vnd.openxmlformats-officedocument.extended-properties+xml'/>");
        out.write("<Override PartName='/xl/worksheets/sheet1.xml' ContentType='application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml'/>");
        out.write("<Override PartName='/xl/sharedStrings.xml' ContentType='application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml'/>");
        out.write("<Override PartName='/docProps/core.xml' ContentType='application/vnd.openxmlformats-package.core-properties+xml'/>");
        out.write("</Types>");
        // Flushes before closeEntry so the characters buffered in the OutputStreamWriter are
        // encoded into this entry rather than the next one; every part writer repeats this pair.
        out.flush();
        zip.closeEntry();
    }

    /**
     * Package-level relationships pointing at the workbook and both property parts; the Ids only
     * need to be unique within this file.
     */
    private void writeRootRels() throws IOException {
        zip.putNextEntry(new ZipEntry("_rels/.rels"));
        out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n");
        out.write("<Relationships xmlns='http://schemas.openxmlformats.org/package/2006/relationships'>");
        out.write("<Relationship Id='rId3' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties' Target='docProps/app.xml'/>");
        out.write("<Relationship Id='rId2' Type='http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties' Target='docProps/core.xml'/>");
        out.write("<Relationship Id='rId1' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument' Target='xl/workbook.xml'/>");
        out.write("</Relationships>");
        out.flush();
        zip.closeEntry();
    }

    /**
     * Extended properties describing one worksheet; the title in TitlesOfParts is the same sheet
     * name that writeWorkbook gives, and each vector size matches the number of elements inside
     * it.
     */
    private void writeAppProps() throws IOException {
        zip.putNextEntry(new ZipEntry("docProps/app.xml"));
        out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n");
        out.write("<Properties xmlns='http://schemas.openxmlformats.org/officeDocument/2006/extended-properties' xmlns:vt='http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes'>");
        out.write("<DocSecurity>0</DocSecurity>");
        out.write("<ScaleCrop>false</ScaleCrop>");
        out.write("<HeadingPairs>");
        out.write("<vt:vector size='2' baseType='variant'>");
        out.write("<vt:variant>");
        out.write("<vt:lpstr>Hojas de cálculo</vt:lpstr>");
        out.write("</vt:variant>");
        out.write("<vt:variant>");
        out.write("<vt:i4>1</vt:i4>");
        out.write("</vt:variant>");
        out.write("</vt:vector>");
        out.write("</HeadingPairs>");
        out.write("<TitlesOfParts>");
        out.write("<vt:vector size='1' baseType='lpstr'>");
        out.write("<vt:lpstr>Hoja</vt:lpstr>");
        out.write("</vt:vector>");
        out.write("</TitlesOfParts>");
        out.write("<LinksUpToDate>false</LinksUpToDate>");
        out.write("<SharedDoc>false</SharedDoc>");
        out.write("<HyperlinksChanged>false</HyperlinksChanged>");
        out.write("<AppVersion>12.0000</AppVersion>");
        out.write("</Properties>");
        out.flush();
        zip.closeEntry();
    }

    /**
     * Core properties with fixed author and timestamp values; nothing here depends on the cells
     * written later.
     */
    private void writeCoreProps() throws IOException {
        zip.putNextEntry(new ZipEntry("docProps/core.xml"));
        out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n");
        out.write("<cp:coreProperties xmlns:cp='http://schemas.openxmlformats.org/package/2006/metadata/core-properties' xmlns:dc='http://purl.org/dc/elements/1.1/' xmlns:dcterms='http://purl.org/dc/terms/' xmlns:dcmitype='http://purl.org/dc/dcmitype/' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>");
        out.write("<cp:lastModifiedBy>Host-Editor</cp:lastModifiedBy>");
        out.write("<dcterms:created xsi:type='dcterms:W3CDTF'>2013-07-22T11:46:45Z</dcterms:created>");
        out.write("<dcterms:modified xsi:type='dcterms:W3CDTF'>2013-07-22T11:46:45Z</dcterms:modified>");
        out.write("</cp:coreProperties>");
        out.flush();
        zip.closeEntry();
    }

    /**
     * Workbook relationships, with targets relative to the xl folder; rId1 is the Id that
     * writeWorkbook uses for its only sheet, so the two must change together.
     */
    private void writeWorkbookRels() throws IOException {
        zip.putNextEntry(new ZipEntry("xl/_rels/workbook.xml.rels"));
        out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n");
        out.write("<Relationships xmlns='http://schemas.openxmlformats.org/package/2006/relationships'>");
        out.write("<Relationship Id='rId3' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles' Target='styles.xml'/>");
        out.write("<Relationship Id='rId2' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme' Target='theme/theme1.xml'/>");
        out.write("<Relationship Id='rId1' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet' Target='worksheets/sheet1.xml'/>");
        out.write("<Relationship Id='rId4' Type='http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings' Target='sharedStrings.xml'/>");
        out.write("</Relationships>");
        out.flush();
        zip.closeEntry();
    }

    /**
     * Fixed theme part with the color, font and effect schemes; its content is constant and
     * nothing else in this class reads it, though its minor Latin font matches the font name in
     * writeStyles.
     */
    private void writeTheme() throws IOException {
        zip.putNextEntry(new ZipEntry("xl/theme/theme1.xml"));
        out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n");
        out.write("<a:theme xmlns:a='http://schemas.openxmlformats.org/drawingml/2006/main' name='Tema de Office'>");
        out.write("<a:themeElements>");
        out.write("<a:clrScheme name='Office'>");
        out.write("<a:dk1>");
        out.write("<a:sysClr val='windowText' lastClr='000000'/>");
        out.write("</a:dk1>");
        out.write("<a:lt1>");
        out.write("<a:sysClr val='window' lastClr='FFFFFF'/>");
        out.write("</a:lt1>");
        out.write("<a:dk2>");
        out.write("<a:srgbClr val='1F497D'/>");
        out.write("</a:dk2>");
        out.write("<a:lt2>");
        out.write("<a:srgbClr val='EEECE1'/>");
        out.write("</a:lt2>");
        out.write("<a:accent1>");
        out.write("<a:srgbClr val='4F81BD'/>");
        out.write("</a:accent1>");
        out.write("<a:accent2>");
        out.write("<a:srgbClr val='C0504D'/>");
        out.write("</a:accent2>");
        out.write("<a:accent3>");
        out.write("<a:srgbClr val='9BBB59'/>");
        out.write("</a:accent3>");
        out.write("<a:accent4>");
        out.write("<a:srgbClr val='8064A2'/>");
        out.write("</a:accent4>");
        out.write("<a:accent5>");
        out.write("<a:srgbClr val='4BACC6'/>");
        out.write("</a:accent5>");
        out.write("<a:accent6>");
        out.write("<a:srgbClr val='F79646'/>");
        out.write("</a:accent6>");
        out.write("<a:hlink>");
        out.write("<a:srgbClr val='0000FF'/>");
        out.write("</a:hlink>");
        out.write("<a:folHlink>");
        out.write("<a:srgbClr val='800080'/>");
        out.write("</a:folHlink>");
        out.write("</a:clrScheme>");
        out.write("<a:fontScheme name='Office'>");
        out.write("<a:majorFont>");
        out.write("<a:latin typeface='Cambria'/>");
        out.write("<a:ea typeface=''/>");
        out.write("<a:cs typeface=''/>");
        out.write("<a:font script='Jpan' typeface='?? ?????'/>");
        out.write("<a:font script='Hang' typeface='?? ??'/>");
        out.write("<a:font script='Hans' typeface='??'/>");
        out.write("<a:font script='Hant' typeface='????'/>");
        out.write("<a:font script='Arab' typeface='Times New Roman'/>");
        out.write("<a:font script='Hebr' typeface='Times New Roman'/>");
        out.write("<a:font script='Thai' typeface='Tahoma'/>");
        out.write("<a:font script='Ethi' typeface='Nyala'/>");
        out.write("<a:font script='Beng' typeface='Vrinda'/>");
        out.write("<a:font script='Gujr' typeface='Shruti'/>");
        out.write("<a:font script='Khmr' typeface='MoolBoran'/>");
        out.write("<a:font script='Knda' typeface='Tunga'/>");
        out.write("<a:font script='Guru' typeface='Raavi'/>");
        out.write("<a:font script='Cans' typeface='Euphemia'/>");
        out.write("<a:font script='Cher' typeface='Plantagenet Cherokee'/>");
        out.write("<a:font script='Yiii' typeface='Microsoft Yi Baiti'/>");
        out.write("<a:font script='Tibt' typeface='Microsoft Himalaya'/>");
        out.write("<a:font script='Thaa' typeface='MV Boli'/>");
        out.write("<a:font script='Deva' typeface='Mangal'/>");
        out.write("<a:font script='Telu' typeface='Gautami'/>");
        out.write("<a:font script='Taml' typeface='Latha'/>");
        out.write("<a:font script='Syrc' typeface='Estrangelo Edessa'/>");
        out.write("<a:font script='Orya' typeface='Kalinga'/>");
        out.write("<a:font script='Mlym' typeface='Kartika'/>");
        out.write("<a:font script='Laoo' typeface='DokChampa'/>");
        out.write("<a:font script='Sinh' typeface='Iskoola Pota'/>");
        out.write("<a:font script='Mong' typeface='Mongolian Baiti'/>");
        out.write("<a:font script='Viet' typeface='Times New Roman'/>");
        out.write("<a:font script='Uigh' typeface='Microsoft Uighur'/>");
        out.write("</a:majorFont>");
        out.write("<a:minorFont>");
        out.write("<a:latin typeface='Arial'/>");
        out.write("<a:ea typeface=''/>");
        out.write("<a:cs typeface=''/>");
        out.write("<a:font script='Jpan' typeface='?? ?????'/>");
        out.write("<a:font script='Hang' typeface='?? ??'/>");
        out.write("<a:font script='Hans' typeface='??'/>");
        out.write("<a:font script='Hant' typeface='????'/>");
        out.write("<a:font script='Arab' typeface='Arial'/>");
        out.write("<a:font script='Hebr' typeface='Arial'/>");
        out.write("<a:font script='Thai' typeface='Tahoma'/>");
        out.write("<a:font script='Ethi' typeface='Nyala'/>");
        out.write("<a:font script='Beng' typeface='Vrinda'/>");
        out.write("<a:font script='Gujr' typeface='Shruti'/>");
        out.write("<a:font script='Khmr' typeface='DaunPenh'/>");
        out.write("<a:font script='Knda' typeface='Tunga'/>");
        out.write("<a:font script='Guru' typeface='Raavi'/>");
        out.write("<a:font script='Cans' typeface='Euphemia'/>");
        out.write("<a:font script='Cher' typeface='Plantagenet Cherokee'/>");
        out.write("<a:font script='Yiii' typeface='Microsoft Yi Baiti'/>");
        out.write("<a:font script='Tibt' typeface='Microsoft Himalaya'/>");
        out.write("<a:font script='Thaa' typeface='MV Boli'/>");
        out.write("<a:font script='Deva' typeface='Mangal'/>");
        out.write("<a:font script='Telu' typeface='Gautami'/>");
        out.write("<a:font script='Taml' typeface='Latha'/>");
        out.write("<a:font script='Syrc' typeface='Estrangelo Edessa'/>");
        out.write("<a:font script='Orya' typeface='Kalinga'/>");
        out.write("<a:font script='Mlym' typeface='Kartika'/>");
        out.write("<a:font script='Laoo' typeface='DokChampa'/>");
        out.write("<a:font script='Sinh' typeface='Iskoola Pota'/>");
        out.write("<a:font script='Mong' typeface='Mongolian Baiti'/>");
        out.write("<a:font script='Viet' typeface='Arial'/>");
        out.write("<a:font script='Uigh' typeface='Microsoft Uighur'/>");
        out.write("</a:minorFont>");
        out.write("</a:fontScheme>");
        out.write("<a:fmtScheme name='Office'>");
        out.write("<a:fillStyleLst>");
        out.write("<a:solidFill>");
        out.write("<a:schemeClr val='phClr'/>");
        out.write("</a:solidFill>");
        out.write("<a:gradFill rotWithShape='1'>");
        out.write("<a:gsLst>");
        out.write("<a:gs pos='0'>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:tint val='50000'/>");
        out.write("<a:satMod val='300000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:gs>");
        out.write("<a:gs pos='35000'>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:tint val='37000'/>");
        out.write("<a:satMod val='300000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:gs>");
        out.write("<a:gs pos='100000'>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:tint val='15000'/>");
        out.write("<a:satMod val='350000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:gs>");
        out.write("</a:gsLst>");
        out.write("<a:lin ang='16200000' scaled='1'/>");
        out.write("</a:gradFill>");
        out.write("<a:gradFill rotWithShape='1'>");
        out.write("<a:gsLst>");
        out.write("<a:gs pos='0'>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:shade val='51000'/>");
        out.write("<a:satMod val='130000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:gs>");
        out.write("<a:gs pos='80000'>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:shade val='93000'/>");
        out.write("<a:satMod val='130000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:gs>");
        out.write("<a:gs pos='100000'>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:shade val='94000'/>");
        out.write("<a:satMod val='135000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:gs>");
        out.write("</a:gsLst>");
        out.write("<a:lin ang='16200000' scaled='0'/>");
        out.write("</a:gradFill>");
        out.write("</a:fillStyleLst>");
        out.write("<a:lnStyleLst>");
        out.write("<a:ln w='9525' cap='flat' cmpd='sng' algn='ctr'>");
        out.write("<a:solidFill>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:shade val='95000'/>");
        out.write("<a:satMod val='105000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:solidFill>");
        out.write("<a:prstDash val='solid'/>");
        out.write("</a:ln>");
        out.write("<a:ln w='25400' cap='flat' cmpd='sng' algn='ctr'>");
        out.write("<a:solidFill>");
        out.write("<a:schemeClr val='phClr'/>");
        out.write("</a:solidFill>");
        out.write("<a:prstDash val='solid'/>");
        out.write("</a:ln>");
        out.write("<a:ln w='38100' cap='flat' cmpd='sng' algn='ctr'>");
        out.write("<a:solidFill>");
        out.write("<a:schemeClr val='phClr'/>");
        out.write("</a:solidFill>");
        out.write("<a:prstDash val='solid'/>");
        out.write("</a:ln>");
        out.write("</a:lnStyleLst>");
        out.write("<a:effectStyleLst>");
        out.write("<a:effectStyle>");
        out.write("<a:effectLst>");
        out.write("<a:outerShdw blurRad='40000' dist='20000' dir='5400000' rotWithShape='0'>");
        out.write("<a:srgbClr val='000000'>");
        out.write("<a:alpha val='38000'/>");
        out.write("</a:srgbClr>");
        out.write("</a:outerShdw>");
        out.write("</a:effectLst>");
        out.write("</a:effectStyle>");
        out.write("<a:effectStyle>");
        out.write("<a:effectLst>");
        out.write("<a:outerShdw blurRad='40000' dist='23000' dir='5400000' rotWithShape='0'>");
        out.write("<a:srgbClr val='000000'>");
        out.write("<a:alpha val='35000'/>");
        out.write("</a:srgbClr>");
        out.write("</a:outerShdw>");
        out.write("</a:effectLst>");
        out.write("</a:effectStyle>");
        out.write("<a:effectStyle>");
        out.write("<a:effectLst>");
        out.write("<a:outerShdw blurRad='40000' dist='23000' dir='5400000' rotWithShape='0'>");
        out.write("<a:srgbClr val='000000'>");
        out.write("<a:alpha val='35000'/>");
        out.write("</a:srgbClr>");
        out.write("</a:outerShdw>");
        out.write("</a:effectLst>");
        out.write("<a:scene3d>");
        out.write("<a:camera prst='orthographicFront'>");
        out.write("<a:rot lat='0' lon='0' rev='0'/>");
        out.write("</a:camera>");
        out.write("<a:lightRig rig='threePt' dir='t'>");
        out.write("<a:rot lat='0' lon='0' rev='1200000'/>");
        out.write("</a:lightRig>");
        out.write("</a:scene3d>");
        out.write("<a:sp3d>");
        out.write("<a:bevelT w='63500' h='25400'/>");
        out.write("</a:sp3d>");
        out.write("</a:effectStyle>");
        out.write("</a:effectStyleLst>");
        out.write("<a:bgFillStyleLst>");
        out.write("<a:solidFill>");
        out.write("<a:schemeClr val='phClr'/>");
        out.write("</a:solidFill>");
        out.write("<a:gradFill rotWithShape='1'>");
        out.write("<a:gsLst>");
        out.write("<a:gs pos='0'>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:tint val='40000'/>");
        out.write("<a:satMod val='350000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:gs>");
        out.write("<a:gs pos='40000'>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:tint val='45000'/>");
        out.write("<a:shade val='99000'/>");
        out.write("<a:satMod val='350000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:gs>");
        out.write("<a:gs pos='100000'>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:shade val='20000'/>");
        out.write("<a:satMod val='255000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:gs>");
        out.write("</a:gsLst>");
        out.write("<a:path path='circle'>");
        out.write("<a:fillToRect l='50000' t='-80000' r='50000' b='180000'/>");
        out.write("</a:path>");
        out.write("</a:gradFill>");
        out.write("<a:gradFill rotWithShape='1'>");
        out.write("<a:gsLst>");
        out.write("<a:gs pos='0'>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:tint val='80000'/>");
        out.write("<a:satMod val='300000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:gs>");
        out.write("<a:gs pos='100000'>");
        out.write("<a:schemeClr val='phClr'>");
        out.write("<a:shade val='30000'/>");
        out.write("<a:satMod val='200000'/>");
        out.write("</a:schemeClr>");
        out.write("</a:gs>");
        out.write("</a:gsLst>");
        out.write("<a:path path='circle'>");
        out.write("<a:fillToRect l='50000' t='50000' r='50000' b='50000'/>");
        out.write("</a:path>");
        out.write("</a:gradFill>");
        out.write("</a:bgFillStyleLst>");
        out.write("</a:fmtScheme>");
        out.write("</a:themeElements>");
        out.write("<a:objectDefaults/>");
        out.write("<a:extraClrSchemeLst/>");
        out.write("</a:theme>");
        out.flush();
        zip.closeEntry();
    }

    /**
     * Style sheet with one font, two fills, one border and two cell formats; each count attribute
     * must match the number of child elements that follow it.
     */
    private void writeStyles() throws IOException {
        zip.putNextEntry(new ZipEntry("xl/styles.xml"));
        out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n");
        out.write("<styleSheet xmlns='http://schemas.openxmlformats.org/spreadsheetml/2006/main'>");
        out.write("<fonts count='1'>");
        out.write("<font>");
        out.write("<sz val='11'/>");
        out.write("<color theme='1'/>");
        out.write("<name val='Arial'/>");
        out.write("<family val='2'/>");
        out.write("<scheme val='minor'/>");
        out.write("</font>");
        out.write("</fonts>");
        out.write("<fills count='2'>");
        out.write("<fill>");
        out.write("<patternFill patternType='none'/>");
        out.write("</fill>");
        out.write("<fill>");
        out.write("<patternFill patternType='gray125'/>");
        out.write("</fill>");
        out.write("</fills>");
        out.write("<borders count='1'>");
        out.write("<border>");
        out.write("<left/>");
        out.write("<right/>");
        out.write("<top/>");
        out.write("<bottom/>");
        out.write("<diagonal/>");
        out.write("</border>");
        out.write("</borders>");
        out.write("<cellStyleXfs count='1'>");
        out.write("<xf numFmtId='0' fontId='0' fillId='0' borderId='0'/>");
        out.write("</cellStyleXfs>");
        out.write("<cellXfs count='2'>");
        // Cell format index 0, the default for cells written without an s attribute.
        out.write("<xf numFmtId='0' fontId='0' fillId='0' borderId='0' xfId='0'/>");
        // Cell format index 1 applies built-in number format 14, a date format; writeDate refers
        // to it as s='1', so reordering cellXfs would change how dates display.
        out.write("<xf numFmtId='14' fontId='0' fillId='0' borderId='0' xfId='0' applyNumberFormat='1'/>");
        out.write("</cellXfs>");
        out.write("<cellStyles count='1'>");
        out.write("<cellStyle name='Normal' xfId='0' builtinId='0'/>");
        out.write("</cellStyles>");
        out.write("<dxfs count='0'/>");
        out.write("<tableStyles count='0' defaultTableStyle='TableStyleMedium9' defaultPivotStyle='PivotStyleLight16'/>");
        out.write("</styleSheet>");
        out.flush();
        zip.closeEntry();
    }

    /**
     * Workbook part naming its single sheet and reaching it through rId1 from writeWorkbookRels.
     */
    private void writeWorkbook() throws IOException {
        zip.putNextEntry(new ZipEntry("xl/workbook.xml"));
        out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n");
        out.write("<workbook xmlns='http://schemas.openxmlformats.org/spreadsheetml/2006/main' xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships'>");
        out.write("<fileVersion appName='xl' lastEdited='4' lowestEdited='4' rupBuild='4505'/>");
        out.write("<workbookPr defaultThemeVersion='124226'/>");
        out.write("<bookViews>");
        out.write("<workbookView xWindow='300' yWindow='675' windowWidth='18645' windowHeight='8670'/>");
        out.write("</bookViews>");
        out.write("<sheets>");
        out.write("<sheet name='Hoja' sheetId='1' r:id='rId1'/>");
        out.write("</sheets>");
        out.write("<calcPr calcId='124519'/>");
        out.write("</workbook>");
        out.flush();
        zip.closeEntry();
    }

    /**
     * Opens the worksheet entry and writes everything up to the first cell, then returns with the
     * entry, sheetData and first row still open; close writes the matching end tags.
     */
    private void writeSheetHeader() throws IOException {
        zip.putNextEntry(new ZipEntry("xl/worksheets/sheet1.xml"));
        out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n");
        out.write("<worksheet ");
        out.write("xmlns='http://schemas.openxmlformats.org/spreadsheetml/2006/main' ");
        out.write("xmlns:r='http://schemas.openxmlformats.org/officeDocument/2006/relationships'>");
        out.write("<cols>");
        // Gives columns 1 through 1025 a width of 12; cells beyond that range are still written,
        // only at the default width.
        out.write("<col min='1' max='1025' width='12'/>");
        out.write("</cols>");
        out.write("<sheetData>");
        // Exactly one row element stays open between calls. endRow closes it and opens the next,
        // and close writes the final </row>.
        out.write("<row r='1'>");
        // Matches the r attribute just written; endRow counts up from here, so each later row
        // element is numbered one higher.
        row = 1;
    }

    //-----------------------------------------------------------------------------
    // escribe el comienzo de una celda con su referencia y los atributos indicados

    private void writeCellStart(String style) throws IOException {
        // Builds a cell reference such as A1 or AB7 from the zero-based column and the current
        // row. The local col shadows the field so the loop can consume it while the field keeps
        // its value until it is advanced at the end.
        int col = this.col;

        // obtén todos los códigos ALFA de la columna en orden inverso
        String alfa = "";

        // Bijective base 26: each pass takes a letter from col mod 26, then subtracts one after
        // dividing so that Z is followed by AA. Traces: 0 gives A; 25 gives Z; 26 gives A, then
        // col becomes 0 and gives AA; 701 gives ZZ; 702 gives AAA.
        do {
            // Prepends, so the letter from the lowest place ends up rightmost.
            alfa = (char) ((int) 'A' + (col % 26)) + alfa;

            col = col / 26 - 1;
        } while (col >= 0);

        out.write("<c r='");
        out.write(alfa + row);
        out.write("'");

        // A null style writes a bare cell with no type or format attribute; emitBlank relies on
        // this.
        if (style != null) {
            // Writer.write(int) writes one character, here the space that separates the reference
            // from the style attributes.
            out.write(32);
            out.write(style);
        }

        out.write(">");

        // Advances the field only after the start tag is written, so every cell, blank or not,
        // takes exactly one column.
        this.col++;
    }

    //-----------------------------------------------------------------------------
    // devuelve la columna activa del cursor

    public int getCol() {
        // Zero-based index of the next cell in the current row. endRow resets it to 0.
        return col;
    }

    //-----------------------------------------------------------------------------
    // escribe una celda en blanco

    @Override
    public void emitBlank() throws IOException {
        // An empty c element still takes a column, which keeps the cells after it in their
        // expected columns.
        writeCellStart(null);
        out.write("</c>");
    }

    //-----------------------------------------------------------------------------

    @Override
    public void emit(Object obj) throws IOException {
        // Dispatches on the runtime type: null becomes a blank cell, and any type not listed
        // throws IllegalArgumentException before anything is written, leaving the column
        // unchanged.
        if (obj == null) {
            emitBlank();
        } else if (obj instanceof String) {
            writeString((String) obj);
        } else if (obj instanceof Integer) {
            writeInt(((Integer) obj).intValue());
        } else if (obj instanceof Boolean) {
            // Booleans go through the shared-string table as the text TRUE or FALSE, not as a
            // boolean-typed cell.
            writeString(((Boolean) obj).booleanValue() ? "TRUE" : "FALSE");
        } else if (obj instanceof BigDecimal) {
            writeDecimal((BigDecimal) obj);
        } else if (obj instanceof XDate) {
            writeDate((XDate) obj);
        } else if (obj instanceof XTime) {
            writeTime((XTime) obj);
        } else {
            throw new IllegalArgumentException();
        }
    }

    //-----------------------------------------------------------------------------

    private void writeString(String val) throws IOException {
        // Escapes into the reused buffer first, so the lookup, the stored table entry and the
        // later si element all use the escaped form; for example a<b is stored and matched as
        // a&lt;b.
        escapeBuffer.setLength(0);

        int length = val.length();

        for (int i = 0; i < length; ++i) {
            char c = val.charAt(i);

            switch (c) {
                // A newline is written as a numeric character reference so it stays a line break
                // inside the text element.
                case '\n':
                    escapeBuffer.append("&#10;");
                    break;
                case '"':
                    escapeBuffer.append("&quot;");
                    break;
                case '&':
                    escapeBuffer.append("&amp;");
                    break;
                case '\'':
                    escapeBuffer.append("&apos;");
                    break;
                case '<':
                    escapeBuffer.append("&lt;");
                    break;
                case '>':
                    escapeBuffer.append("&gt;");
                    break;
                default:
                    escapeBuffer.append(c);
                    break;
            }
        }

        val = escapeBuffer.toString();

        // busca la cadena bajo un indice anterior
        Integer index = (Integer) stringIndex.get(val);

        // Counted before the lookup, so repeats raise stringCount but not the table size; the
        // strings a, b, a give stringCount 3 and two table entries.
        ++stringCount;

        // New strings take the next free position: the first distinct string gets 0, the second 1,
        // and a repeat gets the index it had the first time.
        if (index == null) {
            // no se hallo un indice anterior, calcula el indice siguiente
            index = Integer.valueOf(sharedStrings.size());

            // asigna una copia (de la linea) a un indice de biblioteca
            sharedStrings.add(val);

            // crea un nuevo par clave-valor para la linea y su indice
            stringIndex.put(val, index);

            // Checked only when assertions are enabled; it holds because each new key is added to
            // the list and the map together.
            assert (stringIndex.size() == index + 1);
        }

        // t='s' marks the value as an index into the shared-string table rather than literal text.
        writeCellStart("t='s'");
        out.write("<v>");
        out.write(index.toString());
        out.write("</v></c>");
    }

    /**
     * Integers are written in decimal with t='n'; with no s attribute they use format 0.
     */
    private void writeInt(int n) throws IOException {
        writeCellStart("t='n'");
        out.write("<v>");
        out.write(Integer.toString(n));
        out.write("</v></c>");
    }

    /**
     * Written from BigDecimal.toString, which keeps the scale, so 1.50 is stored as 1.50.
     */
    private void writeDecimal(BigDecimal num) throws IOException {
        writeCellStart("t='n'");
        out.write("<v>");
        out.write(num.toString());
        out.write("</v></c>");
    }

    /**
     * Calibrates day counts against the date built from (1900, 0, 1): its excelDate count is
     * 109208, so the offset is 109206 and that date becomes serial 2. Computed once when the class
     * loads.
     */
    private static final int EPOCH_OFFSET = excelDate(new GregorianCalendar(1900, 0, 1)) - 2;

    /**
     * Converts the date to a serial day number and writes it as a numeric cell in the date format,
     * so the value stays a number but displays as a date.
     */
    private void writeDate(XDate date) throws IOException {
        if (date.getInt() < 16010000) {
            // Low values go out as the text ERROR through the same shared-string path as any other
            // text.
            writeString("ERROR");
        } else {
            // convierte la fecha a un número de serie de Microsoft Excel
            calendar.setTime(date);

            // setTime takes a java.util.Date, so XDate is one. For a date in 2000 with day of year
            // 1, yearsToDays gives 145731, excelDate gives 145732, and n is 145732 - 109206 =
            // 36526.
            int n = excelDate(calendar) - EPOCH_OFFSET;

            // s='1' selects the date format, the second entry writeStyles puts in cellXfs.
            writeCellStart("s='1' t='n'");
            out.write("<v>");
            out.write(Long.toString(n));
            out.write("</v></c>");
        }
    }

    /**
     * Times are written as text from XTime.toString through the shared-string table, not as
     * numeric cells.
     */
    private void writeTime(XTime time) throws IOException {
        writeString(time.toString());
    }

    //-----------------------------------------------------------------------------
    // termina la fila y empieza otra

    @Override
    public void endRow() throws IOException {
        // An endRow with no cells since the previous one still leaves an empty row element, and row
        // numbers keep counting.
        ++row;
        // Resetting to zero makes the next cell start again at column A.
        col = 0;
        out.write("</row><row r='" + row + "'>");
    }

    /**
     * Called only from close, after the worksheet entry is closed, because the table is complete
     * only once no more cells can arrive.
     */
    private void writeSharedStrings() throws IOException {
        zip.putNextEntry(new ZipEntry("xl/sharedStrings.xml"));
        out.write("<?xml version='1.0' encoding='UTF-8' standalone='yes'?>\n");
        out.write("<sst xmlns='http://schemas.openxmlformats.org/spreadsheetml/2006/main'");
        // count is every string cell written and uniqueCount the number of distinct entries in the
        // table.
        out.write(" count='" + stringCount + "'");
        out.write(" uniqueCount='" + sharedStrings.size() + "'>");

        // Entries are written in list order, so the nth si element is the one that index n in a
        // cell refers to; they were escaped on the way in and are written as they are.
        for (Object i : sharedStrings) {
            String s = (String) i;
            out.write("<si><t>");
            out.write(s);
            out.write("</t></si>");
        }

        out.write("</sst>");
        out.flush();
        zip.closeEntry();
    }

    /**
     * Must be called once after the last cell; it ends the sheet, then writes the string table,
     * then finishes the archive.
     */
    @Override
    public void close() throws IOException {
        // Closes the row left open by the header or by the last endRow.
        out.write("</row>");
        out.write("</sheetData>");
        out.write("</worksheet>");
        // Flushes before closing the entry so the sheet's last characters are not carried into
        // sharedStrings.xml.
        out.flush();
        zip.closeEntry();
        // Only possible now, since the worksheet entry had to stay open while cells were still
        // being added.
        writeSharedStrings();
        // Closing the ZIP stream writes its central directory and closes the underlying file
        // stream; without it the file is not a readable archive.
        zip.close();  // cierra el fichero ZIP
    }

    //=============================================================================
    // devuelve el numero de dias a partir de una fecha calendario

    private static int excelDate(Calendar date) {
        // Returns a day count in which the first day of 1601 is 1: the days in all whole years
        // since 1601 plus the day of year. The first day of 1601 gives 0 + 1 = 1, and the first
        // day of 1602 gives 365 + 1 = 366.
        return date.get(Calendar.DAY_OF_YEAR) + yearsToDays(date.get(Calendar.YEAR));
    }

    //=============================================================================
    // devuelve el total de días a partir del 1 de enero de 1601
    // incluye ajuste para calendario gregoriano

    private static int yearsToDays(int year) {
        // Years before 1601 throw, and that exception reaches writeDate through excelDate.
        if (year < 1601) {
            throw new IllegalArgumentException("El año debe ser 1601 o posterior");
        }

        // From here, year is the number of whole years from 1601 up to but not including the given
        // year.
        year -= 1601;

        // Adds a leap day every four years, removes the century years and restores every fourth
        // century; counting from just after 1600 lines these cycles up with the Gregorian rules.
        // For 1900, 299 years give 109135 + 74 - 2 + 0 = 109207.
        return year * 365 + year / 4 - year / 100 + year / 400;
    }
}
