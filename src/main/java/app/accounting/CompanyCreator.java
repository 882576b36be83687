/*
 * Inserts a new EMPRESAS row from the given company data, then hands its code, the fiscal year,
 * two dates and a flag to a fiscal-year creator attached to this session. processArray drives both
 * steps in that order, because the second step needs the code that the insert returns. The creator
 * is kept in a field, so close can release it before the next run.
 */
package app.accounting;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

import client.jdbc.DatabaseCopier;
import lib.util.XArray;
import lib.util.XDate;

/**
 * Define los datos básicos de una nueva empresa, y crea su primer ejercicio.
 */
public class CompanyCreator
    extends DatabaseCopier {

  private String name;
  private String taxId;
  private String countryCode;
  private String address;
  private String address2;
  private String postalCode;
  private String city;
  private String province;
  private String phones;
  private Integer fiscalYear;
  private Integer companyId;
  private DatabaseCopier next;

  @Override
  public void processArray(XArray params)
      throws SQLException {
    // Releases any fiscal-year creator from an earlier run; an empty list or a null first item
    // then returns without inserting anything.
    close();
    if (params.isEmpty() || params.get(0) == null) {
      return;
    }
    Iterator it = params.iterator();
    this.name = (String)it.next();
    this.taxId = (String)it.next();
    this.countryCode = (String)it.next();
    this.address = (String)it.next();
    this.address2 = (String)it.next();
    this.postalCode = (String)it.next();
    this.city = (String)it.next();
    this.province = (String)it.next();
    this.phones = (String)it.next();
    // After nine strings come the fiscal year as an Integer and two XDate values; a trailing
    // Boolean is optional and defaults to false.
    this.fiscalYear = (Integer)it.next();
    XDate file2000Start = (XDate)it.next();
    XDate file2000End = (XDate)it.next();
    boolean addInvoiceLine = false;
    if (it.hasNext()) {
      addInvoiceLine = ((Boolean)it.next()).booleanValue();
    }
    assert !it.hasNext();

    insertCompany();
    XArray fiscalYearParams = new XArray();
    fiscalYearParams.add(this.companyId);
    fiscalYearParams.add(this.fiscalYear);
    fiscalYearParams.add(file2000Start);
    fiscalYearParams.add(file2000End);
    fiscalYearParams.add(Boolean.valueOf(addInvoiceLine));
    // Obtained through an overridable factory, so a subclass can supply a different creator while
    // keeping the same parameter list.
    next = createFiscalYearCreator();
    next.attach(this);
    next.processArray(fiscalYearParams);
  }

  /**
   * Devuelve el proceso que crea el primer ejercicio de la empresa.
   */
  protected DatabaseCopier createFiscalYearCreator() {
    return new FiscalYearCreator();
  }

  private void insertCompany()
      throws SQLException {
    try (PreparedStatement stmt = getConnection().prepareStatement("INSERT INTO EMPRESAS"
        + " (NOMBRE,DNICIF,CODPAIS,DOMICILIO,DOMICILIO2,CPOSTAL,POBLACION,PROVINCIA,"
        + "TELEFONOS,FACETIPO) VALUES (?,?,?,?,?,?,?,?,?,?) INDEX (CODIGO)")) {
      int pi = 1;
      stmt.setObject(pi++, this.name);
      stmt.setObject(pi++, this.taxId);
      stmt.setObject(pi++, this.countryCode);
      stmt.setObject(pi++, this.address);
      stmt.setObject(pi++, this.address2);
      stmt.setObject(pi++, this.postalCode);
      stmt.setObject(pi++, this.city);
      stmt.setObject(pi++, this.province);
      stmt.setObject(pi++, this.phones);
      // FACETIPO is F when TaxIdValidator.isValidNif accepts the tax id, and J otherwise.
      stmt.setObject(pi++, (TaxIdValidator.isValidNif(this.taxId)) ? "F" : "J");
      // With the INDEX (CODIGO) clause, the value returned by executeUpdate is kept as the new
      // company's code and passed on to the fiscal-year creator.
      this.companyId = Integer.valueOf(stmt.executeUpdate());
      reportStep("Se ha creado la empresa '" + this.name + "' con el código " + this.companyId + ".");
    }
  }

  @Override
  public void close()
      throws SQLException {
    // Only the chained fiscal-year creator is held open; the company insert closes its own
    // statement.
    closeQuietly(this.next);
  }
}
