/*
 * Reads one letter format for checks and promissory notes by its code, joined with its logo image
 * and letterhead texts, and turns it into a laid-out page body plus the formatters used to fill
 * it. The constructor runs the query and then calls loadFlags, buildLayout and setupDuplex in that
 * order. buildLayout relies on isNote and dateFormat set by loadFlags, and setupDuplex relies on
 * the page size and margins that createFrame stores. The package-visible results (body,
 * textBlocks, textArea, the formatters, colorOriginal and newPage) are read by the print page
 * classes.
 */
package app.accounting;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Formato de impresión de cartas de cheques y pagarés.
*/

class CardFormat
{
   private Dimension pageSize;
   private Insets margins;
   /**
    * Values of the TEXTO column, taken from the table builder once the layout exists.
    */
   LinkedList textBlocks;
   /**
    * Bounds of the zone reserved for the stub; stays null when TALONARIO is false.
    */
   Rectangle textArea;
   /**
    * Position and size columns of the stub zone; only filled from the result set when TALONARIO is
    * true.
    */
   DataRow params;
   DateFormatter dateFormat,dayFormat,monthFormat,yearFormat;
   DecimalFormatter amountFormat;
   /**
    * isNote keeps the full page height; any other type prints on half a page.
    */
   private boolean isNote,commaDecimal;
   boolean colorOriginal;
   PaddedBox pageMargins;
   Group body;
   TableLayout builder;
   ArrayList headerFields,footerFields;
   /**
    * Extra empty page, created only when the format asks for duplex printing; otherwise null.
    */
   InsetBox duplexPage;
   final CardPrintJob job;

   /**
    * Lee el formato especificado.
    *
    * @param con Conexión a la base de datos.
    * @param formatId Código del formato.
    *
    * @exception SQLException Excepción de SQL.
   */

   CardFormat(CardPrintJob job,Connection con,Integer formatId)
      throws SQLException
   {
      StringBuilder sb;
      ResultSet rs;

      this.job=job;

      // The text from schemaKey() of these column names is placed in the SELECT list, so
      // loadFromResultSet can later read them from the same row.
      params=new DataRow
      (
         "ALTURA",
         "MARGEN",
         "SUJETOX",
         "SUJETOY",
         "SUJETOW",
         "IMPORTEX",
         "IMPORTEY",
         "IMPORTEW",
         "TEXTOX",
         "TEXTOY",
         "TEXTOW",
         "FECHAEX",
         "FECHAEY",
         "FECHAEW",
         "FECHAEM",
         "FECHAEA",
         "FECHAVX",
         "FECHAVY",
         "FECHAVW",
         "FECHAVM",
         "FECHAVA",
         "LOCALIDAD"
      );

      sb=new StringBuilder();
      sb.append("SELECT TIPO,TITULO,FECHA,TOTAL,PAGINA,TEXTO,");
      sb.append("DOCUMENTO,FECHADOC,FECHAVEN,IMPORTE,TALONARIO,");
      sb.append(params.schemaKey()+",LOGOTIPO,MEMBRETE,");
      sb.append("LENGUAJE,FFECHA,FFECHAEF,COMADECIMAL,PIE1,PIE2,");
      sb.append("PAGMARSUP,PAGMARIZQ,PAGMARINF,PAGMARDER,COLORORG,");
      sb.append("DUPLEX,L.IMAGEN,M.MEMBRETN,M.MEMBRETR ");
      sb.append("FROM FORTALONCARTA,LOGOTIPOS L,MEMBRETES M ");
      // The joins require a matching logo row and a matching letterhead row for the format.
      sb.append("WHERE CODIGO=? AND ");
      sb.append("LOGOTIPO=L.CODIGO AND MEMBRETE=M.CODIGO");

      try
         (
            PreparedStatement st=con.prepareStatement(sb.toString());
         )
      {
         st.setObject(1,formatId);
         rs=st.executeQuery();
         rs.next();
         // Order matters: createFrame reads isNote, and addHeaderFields reads dateFormat and
         // commaDecimal, all set by loadFlags; setupDuplex needs pageSize and margins from
         // createFrame.
         loadFlags(rs);
         buildLayout(rs);
         setupDuplex(rs);
      }
   }

   //----------------------------------------------------------------------------

   /**
    * Lee los flags del formato.
    *
    * @param rs The ResultSet with the right values.
    *
    * @exception SQLException If something fails.
   */

   private void loadFlags(ResultSet rs)
      throws SQLException
   {
      isNote=rs.getString("TIPO").equals("N");
      commaDecimal=rs.getBoolean("COMADECIMAL");
      colorOriginal=rs.getBoolean("COLORORG");

      String language=rs.getString("LENGUAJE");
      dateFormat=new DateFormatter(rs.getString("FFECHA"),language);
      // The day, month and year formatters share the format's language, so a date can also be
      // written in split fields.
      dayFormat=new DateFormatter("d",language);
      monthFormat=new DateFormatter("MMMMMMMMMM",language);
      yearFormat=new DateFormatter("yyyy",language);
      amountFormat=new DecimalFormatter(10,2);
      // The comma decimal flag of the format drives the amount formatter.
      amountFormat.setCommaDecimal(commaDecimal);
   }

   //----------------------------------------------------------------------------

   private void buildLayout(ResultSet rs)
      throws SQLException
   {
      FlowElement header,textAreaHolder;
      PageFlow pf,pf2;

      // pageMargins must exist before it is added to the inner flow below.
      initMargins();
      header=new FlowElement();
      // The inner flow stacks the letterhead above the rounded margin box, and the outer frame
      // then holds it.
      pf2=new PageFlow(false);
      pf2.add(readLetterhead(rs),-1);
      pf2.newLine();
      pf2.add(pageMargins,-1);
      pf=createFrame(rs);
      pf.add(pf2,110);
      pf.newLine();
      pf.add(header,-1);
      addFooter(pf,rs);
      // Stays null unless the format reserves a stub zone.
      textAreaHolder=null;

      // Zona reservada para el talonario

      if (rs.getBoolean("TALONARIO"))
      {
         textAreaHolder=new FlowElement();
         // MARGEN becomes a gap and ALTURA becomes the height of the stub zone, both converted to
         // pixels.
         params.loadFromResultSet(rs);
         pf.addGap(PageUnits.toPixels(params.getIntByName("MARGEN")));
         pf.add(textAreaHolder,PageUnits.toPixels(params.getIntByName("ALTURA")));
      }
      // Bounds are known only after layout(), so the header fields and text area are placed
      // afterwards.
      pf.layout();
      body=(Group)pf.build();
      addHeaderFields(header.getBounds(),rs);
      // This must run after addHeaderFields, which creates the builder and adds the TEXTO column.
      textBlocks=builder.getColumnValues("TEXTO",rs.getString("TEXTO"));
      if (textAreaHolder!=null)
      {
         textArea=textAreaHolder.getBounds();
      }
   }

   //----------------------------------------------------------------------------

   private PageFlow createFrame(ResultSet rs)
      throws SQLException
   {
      PageFlow pf;
      Rectangle rect;

      // Example: page bounds 600x1000 give 600x1000 for a note and 600x500 otherwise; the halving
      // uses integer division, so a height of 1001 gives 500.
      pageSize=new Dimension(job.getPageBounds().width,job.getPageBounds().height);
      if (!isNote)
      {
         pageSize.height=pageSize.height/2; // Media página
      }

      margins=new Insets
      (
         PageUnits.toPixels(rs.getInt("PAGMARSUP")),
         PageUnits.toPixels(rs.getInt("PAGMARIZQ")),
         PageUnits.toPixels(rs.getInt("PAGMARINF")),
         PageUnits.toPixels(rs.getInt("PAGMARDER"))
      );

      // The content rectangle is the page minus the margins. Example: a 600x500 page with top 20,
      // left 30, bottom 20, right 30 gives 540x460.
      rect=new Rectangle(pageSize);
      rect.width-=(margins.left+margins.right);
      rect.height-=(margins.top+margins.bottom);

      pf=new PageFlow(rect,true);
      return pf;
   }

   //----------------------------------------------------------------------------

   private FlowElement readLetterhead(ResultSet rs)
      throws SQLException
   {
      ImageData id;
      String str,str2;
      byte[] image;

      id=null;
      // With no logo image the header is built with a null image.
      image=(byte[])rs.getObject("L.IMAGEN");
      if (image!=null)
      {
         id=new ImageData(image);
      }

      str=rs.getString("M.MEMBRETN");
      str2=rs.getString("M.MEMBRETR");

      return new HeaderInfo(str,str2,id,null);
   }

   //----------------------------------------------------------------------------

   private void initMargins()
   {
      pageMargins=new PaddedBox();
      pageMargins.setBorder(2,2,2,2);
      pageMargins.setMargin(4,7,4,7);
      pageMargins.setArc(10,10);
      pageMargins.setBackground(PageUnits.getBackgroundColor());
   }

   //----------------------------------------------------------------------------

   private void addFooter(PageFlow pf,ResultSet rs)
      throws SQLException
   {
      Label df,df2;
      String str,str2;

      str=rs.getString("PIE1");
      str2=rs.getString("PIE2");

      // A new line is started only when at least one footer text exists.
      if (str!=null || str2!=null)
      {
         pf.newLine();
      }
      if (str!=null)
      {
         df=new Label(str,FontStyle.BODY);
         pf.addGap(1);
         pf.add(df,0x13);
      }
      if (str2!=null)
      {
         // The second footer is drawn in the light color.
         df2=new Label(str2,FontStyle.BODY,PageUnits.getLightColor());
         pf.addGap(1);
         pf.add(df2,0x13);
      }
   }

   //----------------------------------------------------------------------------

   private void addHeaderFields(Rectangle rect,ResultSet rs)
      throws SQLException
   {
      DecimalFormatter amount;
      DateFormatter longDateFormat;
      String language;

      // Totals and amounts in the header use this formatter; amountFormat, built in loadFlags, is
      // a separate one.
      amount=new DecimalFormatter(12,2,true);
      amount.setCommaDecimal(commaDecimal);
      language=rs.getString("LENGUAJE");
      // Long date pattern for the document and due dates, in the same language as the other dates.
      longDateFormat=new DateFormatter(rs.getString("FFECHAEF"),language);

      builder=new TableLayout(rect,FontStyle.BODY);

      builder.addText("NUMERO",rs.getString("TITULO"));
      builder.addNewColumnBlock();
      builder.addNewColumnBlock();

      builder.addText("FECHA",rs.getString("FECHA"));
      builder.setFormatter("FECHA",dateFormat);
      builder.addNewColumnBlock();
      builder.addNewColumnBlock();

      builder.addText("TOTAL",rs.getString("TOTAL"),amount);
      builder.addNewColumnBlock();
      builder.addNewColumnBlock();

      builder.addText("PAGINA",rs.getString("PAGINA"),new IntegerFormatter(3));
      // getColumnNames() returns the fields added so far, splitting header fields from footer fields.
      headerFields=builder.getColumnNames();

      // The header row is fitted before the document fields are added.
      builder.fitWidth();

      builder.addText("DOCUMENTO",rs.getString("DOCUMENTO"));
      builder.addNewColumnBlock();
      builder.addNewColumnBlock();
   
      builder.addText("FECHADOC",rs.getString("FECHADOC"),longDateFormat);
      builder.addNewColumnBlock();
      builder.addNewColumnBlock();
   
      builder.addText("FECHAVEN",rs.getString("FECHAVEN"),longDateFormat);
      builder.addNewColumnBlock();
      builder.addNewColumnBlock();
   
      builder.addText("IMPORTE",rs.getString("IMPORTE"),amount);
      footerFields=builder.getColumnNames();

      builder.fitWidth();
      // The TEXTO column is added last so its values can be read by buildLayout.
      builder.addColumn("TEXTO",FontStyle.TEXT);
      builder.fitWidth();
   }

   //----------------------------------------------------------------------------

   private void setupDuplex(ResultSet rs)
      throws SQLException
   {
      if (rs.getBoolean("DUPLEX"))
      {
         duplexPage=newPage();
      }
   }

   //----------------------------------------------------------------------------

   final InsetBox newPage()
   {
      // Each call builds a new page box from the stored page size and margins, so createFrame must
      // have run first.
      return new InsetBox(pageSize,margins);
   }
}
