/*
 * Option dialog with one entry for each invoice node, labelled with the viewer's formatted number
 * taken from the invoice's InvoiceHeader child and keyed by the invoice's index in the list.
 */
package app.accounting;

import java.util.List;

class InvoiceSelector extends OptionDialog
  { final FacturaeViewer owner;

    InvoiceSelector(FacturaeViewer VV, List invoices)
      { super(VV.getOwner(),"Selecciona una factura");
        owner = VV;
        int maxcount = invoices.size();
        StringBuilder blanksb = new StringBuilder(30);
        for (int I=0; I<30; I++) blanksb.append(' ');
        String blanks = blanksb.toString();
        // Each label gets thirty trailing blanks appended; the option value is the list index
        // boxed as an Integer.
        for (int i=0; i<maxcount; i++)
          { XmlNode invoice = (XmlNode)invoices.get(i);
            XmlNode header = invoice.getChild("InvoiceHeader");
            addOption(VV.formatInvoiceNumber(header) + blanks,Integer.valueOf(i)); }}
  }
