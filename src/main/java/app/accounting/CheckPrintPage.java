package app.accounting;

import client.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;

import lib.util.XDate;

/**
 * Construye las páginas de la impresión de cheques o pagarés.
*/

class CheckPrintPage extends PageSource
{
   private SQLQuery query;
   final CheckPrintJob job;

   /**
    * Prepara la impresión.
    *
    * @exception SQLException Excepción de SQL.
   */

   CheckPrintPage(CheckPrintJob job,Rectangle container,Connection con,DataRow av)
      throws SQLException
   {
      super(container);
      this.job=job;

      StringBuilder sb;
      Integer integer;

      // The end number is optional. When it is null, the range has no upper limit.
      integer=(Integer)av.getValueByName("NUMFIN");
      sb=new StringBuilder();
      sb.append("SELECT FECHA,FECHAVEN,C.NOMBREF,IMPORTE ");
      sb.append("FROM TALONARIO,CONTACTOS C ");
      sb.append("WHERE CONTIP=C.TIPO AND CONCOD=C.CODIGO ");
      // Rows are read in cheque book order, so the printed sequence follows the numbering.
      sb.append("ORDER BY TIPO,BANCO,SERIE,NUMERO ");
      // Text values are quoted with doubled single quotes. A null value becomes the literal
      // 'null'.
      sb.append("INDEX TIPO="+quoteLiteral(av.getValueByName("TIPO")));
      sb.append(",BANCO="+av.getValueByName("BANCO"));
      sb.append(",SERIE="+quoteLiteral(av.getValueByName("SERIE")));
      // Both range limits use strict comparisons, exactly as they are written here.
      sb.append(",NUMERO>"+av.getValueByName("NUMINI"));
      if (integer!=null)
      {
         sb.append(",NUMERO<"+integer);
      }
      query=new SQLQuery(con,sb.toString());
      // The query runs once here, and each page then reads onward from the current row.
      query.run();
   }

   //----------------------------------------------------------------------------

   /**
    * Devuelve el valor como literal de texto SQL entre comillas simples.
   */

   private static String quoteLiteral(Object value)
   {
      // Example: O'Neil becomes 'O''Neil'.
      return "'"+String.valueOf(value).replace("'","''")+"'";
   }

   //----------------------------------------------------------------------------

   /**
    * Agrega a la cuadrícula un campo de texto del cheque o pagaré.
    *
    * @param sc Cuadrícula escalada a la cual añadir el campo.
    * @param align Alineación del texto.
    * @param prefix Código de los parámetros por los que se especifica la
    * posición y anchura del campo de texto dentro de la página.
    * @param value Valor a representar en el campo de texto.
   */

   private void addTextField(ScaledGrid sc,HAlign align,String prefix,String value)
   {
      int x,y,width,h,h2;
      Label df;

      // Each field is placed by the format columns prefix+X, prefix+Y and prefix+W, in page units.
      x=PageUnits.toPixels(job.formatRow.getIntByName(prefix+"X"));
      y=PageUnits.toPixels(job.formatRow.getIntByName(prefix+"Y"));
      width=PageUnits.toPixels(job.formatRow.getIntByName(prefix+"W"));
      h=CheckPrintForm.FONT_DEFAULT.getLineHeight();
      h2=CheckPrintForm.FONT_DEFAULT.getAscent();
      // The stored Y is treated as the text baseline, so the label top is moved up by the font
      // ascent plus one pixel.
      y-=h2+1;
      // A zero width disables the field in the format. A null value, such as a missing payee,
      // prints nothing.
      if (width==0 || value==null)
      {
         return;
      }
      df=new Label(x,y,width,h,value,CheckPrintForm.FONT_DEFAULT);
      df.setHAlign(align);
      sc.add(df);
   }

   //----------------------------------------------------------------------------

   private String amountText()
   {
      String s;
      int width;

      s=job.amountFormat.format(query.get("IMPORTE"));
      width=PageUnits.toPixels(job.formatRow.getIntByName("IMPORTEW"));
      // The amount is padded with stars up to the IMPORTEW width so that blank space is filled.
      return padWithStars(s,width);
   }

   //----------------------------------------------------------------------------

   private String amountInWords()
   {
      BigDecimal a,b,c;
      int width;
      String s;
      StringBuilder sb;

      a=query.getBigDecimal("IMPORTE");
      // RoundingMode.DOWN truncates toward zero, so the whole part keeps its sign and the fraction
      // is what remains.
      b=a.setScale(0,RoundingMode.DOWN);
      // The fraction is scaled by CENT_FACTOR to give a whole number of cents for the wording.
      c=a.subtract(b).multiply(DecimalConstants.CENT_FACTOR);

      sb=new StringBuilder();
      sb.append(NumberToWords.toWords(b.intValue()));

      // The cents clause is added only when there is a fraction. Whole amounts print the units
      // alone.
      if (c.signum()!=0)
      {
         sb.append(" con ");
         sb.append(NumberToWords.toWords(c.intValue()));
         sb.append(" céntimos");
      }   

      width=PageUnits.toPixels(job.formatRow.getIntByName("TEXTOW"));
      s=sb.toString();

      return padWithStars(s,width);
   }

   //----------------------------------------------------------------------------

   /**
    * Rellena el texto con asteriscos a ambos lados si es más estrecho que la
    * anchura indicada.
   */

   private String padWithStars(String s,int width)
   {
      double x,y;
      StringBuilder sb;

      // The text width is measured with the PLAIN font, and so is the star width below.
      x=FontStyle.PLAIN.stringWidth(s);

      if (x<width)
      {
         int n,i;

         // The text is measured as 20 stars, so one star is y/20 wide.
         y=FontStyle.PLAIN.stringWidth("********************"); // 20 asteriscos

         // Stars per side = ((width-x)/2)/(y/20) = 10*(width-x)/y. Example: width 300, text 100,
         // 20 stars 200 gives 10 stars on each side.
         n=(int)(10*(width-x)/y);

         sb=new StringBuilder();
         for (i=0;i<n;i++)
         {
            sb.append('*');
         }
         // Single spaces separate the stars from the text. Text at least as wide as the field is
         // returned unpadded.
         sb.append(' ');
         sb.append(s);
         sb.append(' ');
         for (i=0;i<n;i++)
         {
            sb.append('*');
         }
         s=sb.toString();
      }
      return s;
   }

   //----------------------------------------------------------------------------

   private void addDateFields(ScaledGrid sc,String prefix,boolean b,XDate xd)
   {
      int x,y,width,yearOffset,i,h,h2;
      Label df;
      String str,monthText,yearText;

      x=PageUnits.toPixels(job.formatRow.getIntByName(prefix+"X"));
      y=PageUnits.toPixels(job.formatRow.getIntByName(prefix+"Y"));
      width=PageUnits.toPixels(job.formatRow.getIntByName(prefix+"W"));
      // prefix+M is the offset of the month within the date field, and prefix+A the offset of the
      // year. Both are in page units.
      i=PageUnits.toPixels(job.formatRow.getIntByName(prefix+"M"));
      yearOffset=PageUnits.toPixels(job.formatRow.getIntByName(prefix+"A"));
      h=CheckPrintForm.FONT_DEFAULT.getLineHeight();
      // A zero width disables the whole date field.
      if (width==0)
      {
         return;
      }
      h2=CheckPrintForm.FONT_DEFAULT.getAscent();
      y-=h2+1;

      // If either offset is zero, the date prints as one string in the format's date pattern.
      if (i==0 || yearOffset==0)
      {
         str=job.dateFormat.format(xd);
         // Only the issue date (b true) is prefixed with the place, and only when LOCALIDAD has a
         // value.
         if (b && !job.formatRow.isNullByName("LOCALIDAD"))
         {
            str=job.formatRow.getValueByName("LOCALIDAD")+",  "+str;
         }
         df=new Label(x,y,width,h,str,CheckPrintForm.FONT_DEFAULT);
         sc.add(df);
      }
      else
      {
         // Día, mes y año en campos separados

         str=job.dayFormat.format(xd);
         monthText=job.monthFormat.format(xd);
         yearText=job.yearFormat.format(xd);

         if (b && !job.formatRow.isNullByName("LOCALIDAD"))
         {
            str=job.formatRow.getValueByName("LOCALIDAD")+",  "+str;
         }
         // Day, month and year start at x, x+i and x+yearOffset. The first two labels are 20 pixels
         // narrower than their slots to leave a gap.
         df=new Label(x,y,i-20,h,str,CheckPrintForm.FONT_DEFAULT);
         sc.add(df);

         df=new Label(x+i,y,yearOffset-i-20,h,monthText,CheckPrintForm.FONT_DEFAULT);
         sc.add(df);

         df=new Label(x+yearOffset,y,width-yearOffset,h,yearText,CheckPrintForm.FONT_DEFAULT);
         sc.add(df);
      }
   }

   //----------------------------------------------------------------------------

   private void printRow(InsetBox pi,int i)
   {
      ScaledGrid sc;

      // Each row gets its own grid slot i of rowsPerPage, separated by rowSpacing, so field
      // positions are relative to the slot.
      sc=new ScaledGrid(pi.getContentBounds(),job.rowsPerPage,1,0,job.rowSpacing,i);
      pi.addChild(sc);
      addTextField(sc,HAlign.LEFT,"SUJETO",query.getString("C.NOMBREF"));
      addTextField(sc,HAlign.CENTER,"IMPORTE",amountText());
      addTextField(sc,HAlign.CENTER,"TEXTO",amountInWords());
      addDateFields(sc,"FECHAE",true,query.getDate("FECHA"));
      addDateFields(sc,"FECHAV",false,query.getDate("FECHAVEN"));
   }

   //----------------------------------------------------------------------------

   /**
    * Crea una página del documento. Si no quedan más filas entonces no se
    * crea una página y se devuelve el valor <code>null</code>.
    *
    * @param pageIndex La primera página tiene índice 1.
   */

   @Override
   public InsetBox pageAt(int pageIndex)
   {
      InsetBox pi;
      int i,pageRows;

      pi=newPage();
      // The first-page override applies only to page 1. All other pages use the format's row
      // count.
      if (pageIndex==1 && job.firstPageRows!=null)
      {
         pageRows=job.firstPageRows;
      }
      else
      {
         pageRows=job.rowsPerPage;
      }
      for (i=0;i<pageRows;i++)
      {
         if (!query.hasNext())
         {
            break;
         }
         printRow(pi,i);
         // The cursor moves after the row is printed, so the next page continues from the next
         // unprinted row.
         query.next();
      }
      // When a page gets no rows, null is returned and page generation ends.
      return i==0?null:pi;
   }
}
