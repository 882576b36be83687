package app.accounting;

import client.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Reads output columns from the results of the contact query.
 */
class ContactRowSource extends ReportRowWriter
{
  // Database access
  private SQLQuery query;
  private boolean showTypeColumn;
  private boolean hasTypeInfo, isClient;
  private boolean hasShippingInfo;
  private boolean isSupplier;
  private boolean hasNotes;

  final ContactListing parent;

  /**
   * Creates a new reader for the contact report output.
   * @param parent the parent contact listing report
   * @param out the writer of the rows
   * @param connection the database channel
   * @param criteria the report criteria and output options
   * @throws java.io.IOException if a data error occurs
   * @throws java.sql.SQLException if a database access error occurs
   */
  ContactRowSource (ContactListing parent, XlsxWriter out, Connection connection,
    DataRow criteria)
    throws IOException, SQLException
  {
    super (out);
    this.parent = parent;

    // Setup the query that generates the rows
    String contactType = criteria.getStringByName ("CONTIP");
    isClient = "C".equals (contactType);
    isSupplier = "P".equals (contactType) || "A".equals (contactType);
    hasTypeInfo = isClient || isSupplier;
    showTypeColumn = parent.withDetails && hasTypeInfo;
    hasShippingInfo = parent.withDetails && isClient;
    hasNotes = criteria.getBooleanByName ("OBSERV");
    query = parent.contactQuery (connection, criteria);

    // Prepare the column headings according to the current setup
    if (showTypeColumn)
    {
      write ("Tipo");
      write ("Nombre tipo");
    }
    write ("Código");
    write ("Nombre fiscal");
    write ("Nombre comercial");
    write ("Domicilio");
    write ("Domicilio 2");
    write ("Código postal");
    write ("Población");
    write ("Provincia");
    write ("Código país");
    write ("País");
    write ("DNI/CIF");
    write ("Error DNI/CIF");
    write ("Teléfono 1");
    write ("Teléfono 2");
    write ("Fax");
    write ("e-mail");
    write ("Web");
    write ("Contacto");
    write ("Fecha de alta");
    write ("Fecha de baja");
    if (hasTypeInfo)
    {
      write ("IVA");
      // The same column holds the equivalence surcharge for clients and the special cash regime
      // flag for suppliers and creditors.
      write (isClient ? "Recargo equivalencia" : "RECC");
      write ("Moneda");
      write ("Forma pago");
      write ("Nombre forma pago");
      write ("Tipo forma pago");
    }
    if (isClient)
    {
      write ("Cuenta bancaria");
      write ("BIC cta. ban.");
      write ("ID mandato cta. ban.");
      write ("Fecha firma cta. ban.");
    }
    if (hasShippingInfo)
    {
      write ("e-mail facturación");
      write ("Envío nombre fiscal");
      write ("Envío nombre comercial");
      write ("Envío domicilio");
      write ("Envío domicilio 2");
      write ("Envío código postal");
      write ("Envío población");
      write ("Envío provincia");
      write ("Envío país");
      write ("Tarifa por defecto");
      write ("Tipo descuento");
      write ("Tarifa propia");
      write ("Descuento comercial");
      write ("Descuento especial");
      write ("Descuento pronto pago");
      write ("Representante");
      write ("Nombre representante");
      write ("Ruta");
      write ("Nombre ruta");
      write ("Bloquear ventas");
      write ("Riesgo actual");
      write ("Riesgo límite");
      write ("Riesgo disponible");
    }
    if (isSupplier)
    {
      write ("IBAN");
      write ("BIC");
    }
    if (hasNotes) write ("Observaciones");
    endRow();
  }

  /**
   * Writes the next row of data from the contact query.
   * @return <i>true</i> if a row was written, <i>false</i> at the end of the query
   * @throws java.io.IOException if a read error occurs
   */
  @Override
  public boolean advance()
    throws IOException
  {
    // Terminate if there are no more rows in the query
    if (!query.hasNext()) return false;
    if (showTypeColumn)
    {
      write (query.get ("C.TIPOG"));
      write (query.get ("T.NOMBRE"));
    }
    write (query.get ("CODIGO"));
    write (query.get ("NOMBREF"));
    write (query.get ("NOMBREC"));
    write (query.get ("DOMICILIO"));
    write (query.get ("DOMICILIO2"));
    write (query.get ("CPOSTAL"));
    write (query.get ("POBLACION"));
    write (query.get ("PROVINCIA"));
    write (query.get ("CODPAIS"));
    write (query.get ("PAIS"));
    String temp = query.getString ("DNICIF");
    write (temp);
    // An X marks a tax id that fails validation, and a valid id leaves the cell empty.
    write (TaxIdValidator.isValidTaxId (temp) ? null : "X");
    write (query.get ("TELEFONO1"));
    write (query.get ("TELEFONO2"));
    write (query.get ("FAX"));
    write (query.get ("EMAIL"));
    write (query.get ("WEB"));
    write (query.get ("CONTACTO"));
    write (query.get ("FALTA"));
    write (query.get ("FBAJA"));
    if (hasTypeInfo)
    {
      write (query.get ("C.IVA"));
      write (isClient ? query.get ("C.REQUIV") : query.get ("C.RECC"));
      write (query.get ("C.MONEDA"));
      write (query.get ("C.FORMAPAGO"));
      write (query.get ("FP.NOMBRE"));
      write (query.get ("FT.NOMBRE"));
    }
    if (isClient)
    {
      write (buildIban());
      write (query.get ("CC.BIC"));
      write (query.get ("CC.IDMANDATO"));
      write (query.get ("CC.FECHAFIRMA"));
    }
    if (hasShippingInfo)
    {
      write (query.get ("C.FACMAIL"));
      write (query.get ("C.ENOMBREF"));
      write (query.get ("C.ENOMBREC"));
      write (query.get ("C.EDOMICILIO"));
      write (query.get ("C.EDOMICILIO2"));
      write (query.get ("C.ECPOSTAL"));
      write (query.get ("C.EPOBLACION"));
      write (query.get ("C.EPROVINCIA"));
      write (query.get ("C.EPAIS"));
      write (query.get ("C.TARIFA"));
      write (query.get ("C.DESCUENTO"));
      write (query.get ("C.TARIFACLI"));
      write (query.get ("C.DTOCOM"));
      write (query.get ("C.DTOESP"));
      write (query.get ("C.DTOPPAG"));
      write (query.get ("C.REPRESENTANTE"));
      write (query.get ("R.NOMBREF"));
      write (query.get ("C.RUTA"));
      write (query.get ("CR.NOMBRE"));
      write (query.get ("C.BLOQUEADO"));
      addBalances();
    }
    if (isSupplier)
    {
      write (query.get ("C.CTAIBAN"));
      write (query.get ("C.CTABIC"));
    }
    if (hasNotes) write (query.get ("OBSERV"));
    endRow();
    // The cursor moves on only after the row has been flushed, so hasNext on the next call tests
    // the following contact.
    query.next();
    return true;
  }

  /**
   * Writes current risk, credit limit and available credit. For example, pending payments 100,
   * pending services 20 and pending invoices 30 give a risk of 150; with a limit of 500 the
   * available amount is 350.
   */
  private void addBalances()
    throws IOException
  {
    // Calculate the outstanding risk amount
    BigDecimal creditLimit = query.getBigDecimal ("C.RLIMITE");
    BigDecimal riskAmount = query.getBigDecimal ("C.PAGOSPDT");
    riskAmount = riskAmount.add (query.getBigDecimal ("C.PDTSERV"));
    riskAmount = riskAmount.add (query.getBigDecimal ("C.PDTFACT"));
    BigDecimal available = null;

    // Subtract the unpaid amount from the credit limit value
    if (creditLimit != null) available = creditLimit.subtract (riskAmount);
    write (riskAmount);
    write (creditLimit);
    write (available);
  }

  /**
   * An IBAN longer than 4 characters is returned as it is. Otherwise the bank, branch, check
   * digits and account are joined with dashes, after the country prefix if there is one, for
   * example "ES12-2100-0418-45-0200051332".
   */
  private String buildIban()
  {
    String iban = query.getString ("CC.IBAN");
    String accountNumber = query.getString ("CC.ENTIDAD");
    if (iban == null) iban = "";
    if (iban.length() > 4 || accountNumber == null) return iban;
    if (iban.length() > 0) iban += "-";
    return iban + accountNumber + "-" + query.getString ("CC.SUCURSAL")
      + "-" + query.getString ("CC.DCONTROL") + "-" + query.getString ("CC.CUENTA");
  }
}
