/*
 * Builds one Facturae 3.2.1 XML invoice document, signed or unsigned, for the invoice picked by
 * year, series and number, and returns it through a single result row with the document bytes and
 * any validation errors. processArray unpacks the key and hands it to buildFacturae. buildFacturae
 * loads the company row, runs the main invoice query and validates it, then prepares the signer
 * and default tax type and writes header, parties and invoice sections into the shared
 * RecordWriter before serializing it. The current row of mainQuery is read by nearly every writer,
 * so that query must have run before any of them. Statements are created on first use and kept
 * across calls until close. Subclasses add query columns, joins and conditions, and supply line
 * amounts, charges, the general discount and the item description through abstract hooks.
 */
package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLQuery;
import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.StringTokenizer;

import lib.util.Diagnostics;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

public abstract class FacturaeWriter extends RowTypedSession {

   /**
    * Invoice row joined to its series, payment form, client contact, client, transfer bank and
    * client bank account. It is built once in runMainQuery and rebound for each invoice. It is
    * protected so subclasses can read the columns they append.
    */
   protected SQLQuery mainQuery;
	/**
	 * Lists the invoices rectified by the current one. The first row fills Corrective and any
	 * further rows feed AdditionalReasonDescription.
	 */
	private SQLQuery rectifiedQuery;
	/**
	 * Administrative centres (CLIFACEROL) of the invoice's client, read for BuyerParty.
	 */
	private SQLQuery rolesQuery;
	/**
	 * Collection rows of the invoice, one Installment each.
	 */
	private SQLQuery paymentsQuery;
	/**
	 * Lookup from a two-letter country code to its three-letter code, prepared on first use.
	 */
	private PreparedStatement countryQuery;
	/**
	 * Created and attached to this session on first use, then reused to load the company row for
	 * every document.
	 */
	private ConnectedCompanyLoader signerRow;
   /**
    * Shared output buffer, cleared at the start of every document by writeXmlHeader and again in
    * close.
    */
   protected final RecordWriter xml = new RecordWriter();
	/**
	 * Stays null when there is no keystore row or no password, in which case serialize returns the
	 * document unsigned.
	 */
	private XadesSigner signer;
	/**
	 * Fallback tax type code for series without their own. Once set, it also makes initSigner skip
	 * all further loading.
	 */
	private String taxType;
	/**
	 * Tells fetchRow whether resultRow holds an answer that has not been handed out yet.
	 */
	private boolean rowReady;

   /**
    * Static initializers run when the class is loaded, before any instance exists, so
    * resultRowType already has both columns when this field is built, even though it is declared
    * below.
    */
   private final SQLRow resultRow = newRowOf(resultRowType);
	/**
	 * Two columns: FACTURA carries the document bytes and ERRORES the validation messages.
	 */
	private static final SQLRowType resultRowType = new SQLRowType();
	static {
		resultRowType.add("FACTURA", -2);
		resultRowType.add("ERRORES", 1);
	}


	/**
	 * Expects year, series and number in that order, plus an optional password as bytes. A value
	 * of another type fails its cast.
	 */
	@Override public void processArray(XArray row) throws SQLException {
		Iterator it = row.iterator();
		Integer year = (Integer)it.next();
		String series = (String)it.next();
		Integer number = (Integer)it.next();
		byte[] passwd = null;
		if(it.hasNext()) {
			passwd = (byte[])it.next();
		}
		assert !it.hasNext();

		// Cleared first, so an exception thrown while building leaves nothing for fetchRow.
		// setNulls also drops the ERRORES text of the previous call.
		rowReady = false;
		resultRow.setNulls();
		// Si la validación falla, el resultado es null y ERRORES queda informado.
		resultRow.set("FACTURA", buildFacturae(year, series, number, passwd));
		// Reached only when buildFacturae returns normally. validate also sets this flag itself
		// when it rejects the invoice.
		rowReady = true;
	}

	/**
	 * The order of steps matters. The main query must run before validate and every writer.
	 * validate comes before initSigner, so a rejected invoice never touches the keystore.
	 * computeTotal comes before the header because that total is printed there and later checked
	 * against the subclass line amounts in writeInvoiceTotal. Returns null when validation fails.
	 */
	public byte[] buildFacturae(
		Integer year,
		String series,
		Integer number,
		byte[] passwd) throws SQLException {
		// Datos de la empresa
		SQLRow receiver = getIssuerRow();
		// Company columns. These feed SellerParty in writeParties.
		String receiverName = receiver.getString("NOMBRE");
		String receiverTaxId = receiver.getString("DNICIF");
		String receiverAddress = receiver.getString("DOMICILIO");
		String receiverAddress2 = receiver.getString("DOMICILIO2");
		String receiverPostCode = receiver.getString("CPOSTAL");
		String receiverTown = receiver.getString("POBLACION");
		String receiverProvince = receiver.getString("PROVINCIA");
		String receiverCountry = receiver.getString("CODPAIS");
		String receiverPersonType = receiver.getString("FACETIPO");
		// Throws when the company country or tax id is missing, and prefixes the country code when
		// the id lacks it.
		receiverTaxId = requireTaxId(receiverCountry, receiverTaxId,
			"de la empresa");

		runMainQuery(year, series, number);

		// A null result leaves FACTURA null while ERRORES holds the messages set by validate.
		if(!validate()) return null;

		initSigner(passwd);

		writeXmlHeader();

		final BigDecimal totalAmount = computeTotal();

		writeFileHeader(year, series, number, receiverTaxId, totalAmount);
		writeParties(receiverName, receiverTaxId,
			receiverAddress, receiverAddress2,
			receiverPostCode, receiverTown, receiverProvince,
			receiverCountry, receiverPersonType);
		writeInvoice(year, series, number, totalAmount);

		// The root element is closed as raw text because writeXmlHeader opened it as raw text,
		// outside begin and end.
		xml.append("</fe:Facturae>");
      return serialize(xml);
   }

	private void initSigner(byte[] passwd) throws SQLException {
		// Returns at once after the first call that got this far. The signer and the default tax
		// type are therefore loaded only once per instance: a password passed on a later call is
		// ignored, and a null signer from the first attempt is kept.
		if(taxType != null) return;

		if(signer == null) {
			signer = loadSigner(passwd);
		}

		// Only the first row's TAXTYPE is used. It becomes the fallback that getTaxType applies
		// when the series gives none.
		try(PreparedStatement q = prepare("SELECT TAXTYPE FROM PARIVA WHERE CODIGO=1")) {
			ResultSet rs = q.executeQuery();
			rs.next();
			taxType = rs.getString(1);
		}
	}

	/**
	 * The loader is attached to this session once, but loadCompany runs on every document.
	 */
	private SQLRow getIssuerRow() throws SQLException {
		if(signerRow == null) {
			signerRow = new ConnectedCompanyLoader();
			signerRow.attach(this);
		}
		return signerRow.loadCompany();
	}

	private void writeXmlHeader() {
		// Clearing here is what keeps documents from piling up in the shared buffer across calls.
		// The ds namespace is declared for the XML signature added later.
		xml.clear();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<fe:Facturae xmlns:");
		xml.append(	"ds=\"http://www.w3.org/2000/09/xmldsig#\" ");
		xml.append(	"xmlns:fe=\"http://www.facturae.es/Facturae/2014/v3.2.1/Facturae\">");
	}

	/**
	 * Writes a batch of exactly one invoice, so the same total appears as invoices, outstanding
	 * and executable amount.
	 */
	private void writeFileHeader(
		Integer year,
		String series,
		Integer number,
		String receiverTaxId,
		BigDecimal totalAmount) {
		// <FileHeader>
		xml.begin("FileHeader");

		// <SchemaVersion>
		xml.element("SchemaVersion", "3.2.1");

		// Modalidad: “I” (individual).
		// <Modality>
		xml.element("Modality", "I");

      // Tipo de emisor de la factura. Puede ser:
		//	- EM (datos completos de emisor), en el caso de emisión por el cedente.
		//	- TE (datos completos de tercero), no implementado
		//	- TA (datos completos de asegurada), no implementado
		// <InvoiceIssuerType>
		xml.element("InvoiceIssuerType", "EM");

		// Datos acerca del lote de facturas.
		// <Batch>
		xml.begin("Batch");

		// <BatchIdentifier>
		// (NIF)(numFactura)(añoFactura)(serie)
		xml.element("BatchIdentifier", receiverTaxId + number + year + series);

		// Número de facturas a que afecta la presente versión del archivo.
		// <InvoicesCount>
		xml.element("InvoicesCount", "1");

		// <TotalInvoicesAmount>
		xml.begin("TotalInvoicesAmount");

			// <TotalAmount>
			xml.element("TotalAmount", totalAmount);

		xml.end("TotalInvoicesAmount");

		// Importe total pendiente de pago.
		// <TotalOutstandingAmount>
		xml.begin("TotalOutstandingAmount");

			// <TotalAmount>
			xml.element("TotalAmount", totalAmount);

		xml.end("TotalOutstandingAmount");

		// Importe total a pagar.
		// <TotalExecutableAmount>
		xml.begin("TotalExecutableAmount");

			// <TotalAmount>
			xml.element("TotalAmount", totalAmount);

		xml.end("TotalExecutableAmount");

		// Códigos de moneda según norma ISO 4217.
		// <InvoiceCurrencyCode>
		xml.element("InvoiceCurrencyCode", "EUR");

		xml.end("Batch");
		xml.end("FileHeader");
	}

	/**
	 * Company data passed in here goes into SellerParty, and the client contact columns X.* read
	 * below go into BuyerParty. The seller's residence code gets a null tax id type, so a company
	 * outside Spain always gets "U".
	 */
	private void writeParties(
		String receiverName, String receiverTaxId,
		String receiverAddress, String receiverAddress2,
		String receiverPostCode, String receiverTown, String receiverProvince,
		String receiverCountry, String receiverPersonType) throws SQLException {
		// Cliente (pagador de la factura)
		String issuerName = mainQuery.getString("X.NOMBREF");
		String issuerTradeName = mainQuery.getString("X.NOMBREC");
		String issuerAddress = mainQuery.getString("X.DOMICILIO");
		String issuerAddress2 = mainQuery.getString("X.DOMICILIO2");
		String issuerPostCode = mainQuery.getString("X.CPOSTAL");
		String issuerTown = mainQuery.getString("X.POBLACION");
		String issuerProvince = mainQuery.getString("X.PROVINCIA");
		String issuerCountry = mainQuery.getString("X.CODPAIS");
		String issuerTaxId = mainQuery.getString("X.DNICIF");
		Integer issuerTaxIdType = mainQuery.getInteger("X.TIPONIF");
		String issuerPersonType = mainQuery.getString("C.FACETIPO");
		// Same check and country prefixing as for the company, with messages naming the client.
		issuerTaxId = requireTaxId(issuerCountry, issuerTaxId, "del cliente");

		// Datos de todos los participantes.
		// <Parties></Parties>
		xml.begin("Parties");

			// Vendedor (la empresa)
			// <SellerParty></SellerParty>
			xml.begin("SellerParty");

				// Especificación del NIF
				// <TaxIdentification></TaxIdentification>
				xml.begin("TaxIdentification");
				
					// F: persona física / J: persona jurídica
					// <PersonTypeCode>
					xml.element("PersonTypeCode", receiverPersonType);
					
					// Tipo de residencia. R: residente en España, U: UE, E: extranjero
					// <ResidenceTypeCode>
					xml.element("ResidenceTypeCode", residenceTypeCode(receiverCountry, null));
				
					// Número de NIF
					// <TaxIdentificationNumber>
					xml.element("TaxIdentificationNumber", receiverTaxId);

				xml.end("TaxIdentification");

				// No trade name is passed for the company, so its LegalEntity never gets a
				// TradeName element.
				writeParty(receiverName, null,
					receiverAddress, receiverAddress2,
					receiverPostCode, receiverTown, receiverProvince,
					receiverCountry, receiverPersonType);

			xml.end("SellerParty");


			// Pagador de la factura
			// <BuyerParty></BuyerParty>
			xml.begin("BuyerParty");

				// Especificación del NIF
				// <TaxIdentification></TaxIdentification>
				xml.begin("TaxIdentification");
					
					// F: persona física / J: persona jurídica
					// <PersonTypeCode>
					xml.element("PersonTypeCode", issuerPersonType);
					
					// Tipo de residencia. R: residente en España, U: UE, E: extranjero
					// <ResidenceTypeCode>
					xml.element("ResidenceTypeCode",
						residenceTypeCode(issuerCountry, issuerTaxIdType));
						
					// Número de NIF
					// <TaxIdentificationNumber>
					xml.element("TaxIdentificationNumber", issuerTaxId);

				xml.end("TaxIdentification");

				// Centres are written after TaxIdentification and before the party data, in the
				// element order the buyer block uses.
				writeAdministrativeCentres();

				writeParty(issuerName, issuerTradeName,
					issuerAddress, issuerAddress2,
					issuerPostCode, issuerTown, issuerProvince,
					issuerCountry, issuerPersonType);

			xml.end("BuyerParty");

		xml.end("Parties");
	}


	/**
	 * "J" selects LegalEntity. Any other value takes the Individual branch, and the assert there
	 * checks for "F" only when assertions are enabled.
	 */
	private void writeParty(String name, String tradeName,
		String address1, String address2, String postCode, String town,
		String province, String country, String personType) throws SQLException {
		final boolean legalEntity = "J".equals(personType);
		if(legalEntity) {
			// Datos de la persona jurídica.
			// <LegalEntity></LegalEntity>
			xml.begin("LegalEntity");

				// Nombre oficial de la empresa.
				// <CorporateName>
				xml.element("CorporateName", name);

				// Nombre comercial, si lo hay.
				// <TradeName>
				if(tradeName != null)
					xml.element("TradeName", tradeName);

				writeAddress(address1, address2, postCode, town, province, country,
					"de la empresa");

			xml.end("LegalEntity");
		}
		else {
			assert "F".equals(personType);
			// <Individual></Individual>

			// El nombre se guarda como "apellidos, nombre".
			final int comma = name.indexOf(',');
			if(comma == -1) throw new SQLException("La persona f\u00edsica debe tener los apellidos seguidos de una coma y su nombre:\n" + name);
			String firstName = name.substring(comma + 1).trim();
			String firstSurname = name.substring(0, comma).trim();

			xml.begin("Individual");
 
			// Nombre de la persona física.
			// <Name>
			xml.element("Name", firstName);
			
			// Apellidos
			// <FirstSurname>
			xml.element("FirstSurname", firstSurname);

			writeAddress(address1, address2, postCode, town, province, country,
				"de la empresa");

			xml.end("Individual");
		}
	}

	private void writeInvoice(
		Integer year,
		String series,
		Integer number,
		BigDecimal totalAmount) throws SQLException {
		// Fecha de emisión de la factura. Formato YYYY-MM-DD.
		final String issueDate = mainQuery.getDate("FECHAREG").getYMD();

      // Indicamos si es una factura original (OO) o rectificativa (OR).
		final boolean corrective =
			"R".equals(mainQuery.getString("S.TIPOFAC"));

		// <Invoices>
		xml.begin("Invoices");

			// <Invoice>
			xml.begin("Invoice");

				// <InvoiceHeader>
				xml.begin("InvoiceHeader");

					// Número de factura
					// <InvoiceNumber>
					xml.element("InvoiceNumber", number);

					// Serie de la factura
					// <InvoiceSeriesCode>
					xml.element("InvoiceSeriesCode", invoiceId(year, series));

					// Tipo de factura: “FC”.
					// <InvoiceDocumentType>
					xml.element("InvoiceDocumentType", "FC");

					// Original (OO) o rectificativa (OR).
      	      // <InvoiceClass>
					xml.element("InvoiceClass", corrective ? "OR" : "OO"); 

					// A Corrective block appears only for corrective invoices. It sits inside
					// InvoiceHeader after InvoiceClass.
					if(corrective) writeCorrective(year, series, number);

				xml.end("InvoiceHeader");

				// Datos básicos de una factura.
				// <InvoiceIssueData>
				xml.begin("InvoiceIssueData");

					// <IssueDate>
					xml.element("IssueDate", issueDate);

					// <InvoiceCurrencyCode>
					xml.element("InvoiceCurrencyCode", "EUR");

					// Códigos de moneda según norma ISO 4217.
					// <TaxCurrencyCode>
					xml.element("TaxCurrencyCode", "EUR");

					// <LanguageName>
					xml.element("LanguageName", "es");

				xml.end("InvoiceIssueData");

					// These sections are written in a fixed order after InvoiceIssueData: taxes,
					// withholdings, totals, items, payments, legal literals, additional data.
					writeTaxes();

					writeWithholdings();

					writeTotals(totalAmount);

					writeItems(year, series, number);

					writePayments(year, series, number);

					writeLegalLiterals();

					writeAdditionalData();

			xml.end("Invoice");

			// The subclass hook writes after the Invoice element closes but still inside Invoices.
			writeExtras();

		xml.end("Invoices");
	}

	/**
	 * Series code text, for example year 24 and series "A" give "24-A.". Error messages append the
	 * number after the dot, giving "24-A.15".
	 */
	private String invoiceId(Integer year, String series) {
		return year + "-" + series + '.';
	}

	/**
	 * The query is created once and keyed by the current invoice. Its ordered rows describe the
	 * rectified invoices, and having none aborts the document with a message naming the invoice.
	 */
	private void writeCorrective(Integer year,
		String series,
		Integer number) throws SQLException {
      // Sólo en facturas rectificativas.
		if(rectifiedQuery == null) rectifiedQuery = createQuery(
			"SELECT RANYO,RSERIE,RNUMERO,R.FECHAREG "
			+ "FROM IVAREPR,IVAREP R "
			+ "WHERE RANYO=R.ANYO AND RSERIE=R.SERIE AND RNUMERO=R.NUMERO "
			+ "ORDER BY ANYO,SERIE,NUMERO INDEX ANYO=?,SERIE=?,NUMERO=?");

		int argno = 1;
		rectifiedQuery.set(argno++, year);
		rectifiedQuery.set(argno++, series);
		rectifiedQuery.set(argno++, number);
		rectifiedQuery.run();
		if(!rectifiedQuery.hasNext())
			throw new SQLException(
				"En la factura rectificativa '" + invoiceId(year, series) +
				number + "' no se ha indicado la factura rectificada.");

		// <Corrective></Corrective>
		xml.begin("Corrective");

			// Número de factura rectificada
			// <InvoiceNumber>
			Integer rectYear = rectifiedQuery.getInteger("RANYO");
			String rectSeries = rectifiedQuery.getString("RSERIE");
			Integer rectNumber = rectifiedQuery.getInteger("RNUMERO");
			xml.element("InvoiceNumber", rectNumber);

			// Serie de la factura rectificada
			// <InvoiceSeriesCode>
			xml.element("InvoiceSeriesCode", invoiceId(rectYear, rectSeries));

			// Código del motivo por el que se rectifica la factura: “16 –
			// Base imponible”.
			// <ReasonCode>
			xml.element("ReasonCode", "16");

			// Descripción del motivo por el que se rectifica la factura
			// <ReasonDescription>
			xml.element("ReasonDescription", "Base imponible");

			// Periodo impositivo que se rectifica.
			// <TaxPeriod></TaxPeriod> 
			xml.begin("TaxPeriod");
			
				// Fecha de la factura rectificada.
				// <StartDate> 
				xml.element("StartDate", rectifiedQuery.getDate("R.FECHAREG").getYMD());

				// Fecha de la factura rectificativa.
				// <EndDate>
				xml.element("EndDate", mainQuery.getDate("FECHAREG").getYMD());

			xml.end("TaxPeriod");
			
			// Código de la naturaleza de la rectificación: “02” por diferencias.
			// <CorrectionMethod>
			xml.element("CorrectionMethod", "02");

			// Descripción de la naturaleza de la rectificación
			// <CorrectionMethodDescription> 
			xml.element("CorrectionMethodDescription", "Rectificaci\u00f3n por diferencias");

			// Must run while the query is still on its first row, because writeRectifiedList first
			// steps past that row.
			writeRectifiedList();

		xml.end("Corrective");
	}



	/**
	 * Skips the first row, already written as the main rectified invoice, and writes nothing when
	 * no rows remain. Otherwise it builds "...facturas: 24-A.3, 24-A.4" within 2500 characters.
	 * The comma is left off only right after the prefix, whose last character is a space. When the
	 * next entry does not fit, "..." is added if room remains and the loop stops. The cursor
	 * advances only after an entry is appended.
	 */
	private void writeRectifiedList() {
		rectifiedQuery.next();
		if(!rectifiedQuery.hasNext()) return;

		final StringBuilder list = new StringBuilder();
		list.append("Tambi\u00e9n se han rectificado las facturas: ");

		while(rectifiedQuery.hasNext()) {
			Integer year = rectifiedQuery.getInteger("RANYO");
			String series = rectifiedQuery.getString("RSERIE");
			Integer number = rectifiedQuery.getInteger("RNUMERO");
			String invoice = year + "-" + series + '.' + number;
			if(list.charAt(list.length() - 1) != ' ') invoice = ", " + invoice;
			// 2500 es el tamaño máximo del tag <AdditionalReasonDescription>
			if(list.length() + invoice.length() <= 2500) {
				list.append(invoice);
				rectifiedQuery.next();
			}
			else {
				final String dots = "...";
				// Añadir puntos suspensivos a la lista de facturas
				if(list.length() + dots.length() <= 2500) list.append(dots);
				break;
			}
		}

		assert list.length() <= 2500;
		xml.element("AdditionalReasonDescription", list.toString());
	}

	/**
	 * Only "ES" gives the Spanish format. Every other code, null included, goes to the overseas
	 * format.
	 */
	private void writeAddress(String address1, String address2, String postCode,
		String town, String province, String countryCode, String detail)
		throws SQLException {
		if("ES".equals(countryCode))
			writeAddressInSpain("AddressInSpain",
				address1, address2, postCode, town, province, detail);
		else
			writeOverseasAddress("OverseasAddress",
				address1, address2, postCode, town, province, countryCode, detail);
	}

	/**
	 * Address, postcode, town and province are all required here. The postcode is cut to 5
	 * characters, the province to 20 and a joined address to 80, and the country is always "ESP".
	 */
	private void writeAddressInSpain(String tagName, String address1,
		String address2, String postCode, String town, String province,
		String detail) throws SQLException {

		/*
			<AddressInSpain>
				<Address>
				<PostCode>
				<Town>
				<Province>
				<CountryCode>
		*/
		xml.begin(tagName);

		
			// Dirección del domicilio
			// <Address>
			xml.element("Address", addressLine(address1, address2, "domicilio " + detail));
				
			// Código postal de la dirección
			//<PostCode>
			xml.element("PostCode", postCode(postCode, detail));

			// Población.
			// <Town>
			xml.element("Town", requireValue(town, "poblaci\u00f3n " + detail));

			// Provincia.
			// <Province>
			xml.element("Province", requireProvince(province, detail));

			// Código del país.
			// <CountryCode>
			xml.element("CountryCode", "ESP");

		xml.end(tagName);
	}

	/**
	 * Postcode and town are required and joined into one field. The country is converted to its
	 * three-letter code, which becomes "ESP" when no code is given.
	 */
	private void writeOverseasAddress(String tagName, String address1,
		String address2, String postCode, String town,
		String province, String countryCode, String detail) throws SQLException {

		/*
			<OverseasAddress>
				<Address>
				<PostCodeAndTown>
				<Province>
				<CountryCode>
		*/
		xml.begin(tagName);
		
			// Dirección del domicilio.
			// <Address>
			xml.element("Address", addressLine(address1, address2, "domicilio " + detail));

			// Código postal y Ciudad de la dirección
			// <PostCodeAndTown>
			xml.element("PostCodeAndTown", postCodeAndTown(postCode, town, detail));
						
			// Provincia.
			// <Province>
			xml.element("Province", requireProvince(province, detail));
					
			// Código del país, alfanumérico de tres letras.
			// <CountryCode>
			xml.element("CountryCode", countryCode3(countryCode));
		
		xml.end(tagName);
	}

	/**
	 * For example, "ES" gives "R" whatever the type. A foreign country with TIPONIF 2 or no type
	 * gives "U", and with any other type gives "E".
	 */
	private String residenceTypeCode(String countryCode, Integer taxIdType) {
		if("ES".equals(countryCode))
			return "R";

		if(taxIdType != null && 2 != taxIdType.intValue())
			return "E";

		return "U";
	}

	private String postCode(String postCode, String detail) throws SQLException {
		postCode = requireValue(postCode, "c\u00f3digo postal " + detail);
		// Longer codes are cut, for example "280011" becomes "28001".
		if(postCode.length() > 5) postCode = postCode.substring(0, 5);
		return postCode;
	}

	private String postCodeAndTown(String postCode, String town, String detail)
		throws SQLException {
		return requireValue(postCode, "c\u00f3digo postal " + detail) +
			' ' + requireValue(town, "poblaci\u00f3n " + detail);
	}

	/**
	 * The SQL is built only once per instance, so subclass hooks affect only the first build. Each
	 * of the four VAT slots brings base, rate and amount for both VAT and surcharge. appendColumns
	 * text follows CB.BIC, appendJoins follows the CLICUBAN CB table and appendConditions follows
	 * the last condition, so each addition must bring its own leading comma or AND.
	 */
	private void runMainQuery(Integer year,
		String series,
		Integer number) throws SQLException {
		if(mainQuery == null) {
			StringBuilder q = new StringBuilder();
			// Invoice
			q.append("SELECT CONCOD,FECHAREG,HORAREG,");
			for(int i = 1; i <= 4; ++i) {
				q.append("IVABIM"+i+",IVAPOR"+i+",IVAIMP"+i+",");
				q.append("RECBIM"+i+",RECPOR"+i+",RECIMP"+i+',');
			}
			q.append("BASEEX,GASTOSF,BASERET,PORRET,IMPRET,CAMBIO,");
			q.append("S.TIPOFAC,S.TAXTYPE,S.TXTLEGAL,P.OBSERV,");
			// X(contacto del cliente)
			q.append("X.NOMBREF,X.NOMBREC,X.DOMICILIO,X.DOMICILIO2,");
			q.append("X.POBLACION,X.PROVINCIA,X.CPOSTAL,");
			q.append("X.DNICIF,X.CODPAIS,X.TIPONIF,");
			// C(lient)
			q.append("C.MONEDA,C.FACETIPO,C.FACEBANCO,C.CUEBAN,");
			// B(ank)
			q.append("B.IBAN,B.ENTIDAD,B.SUCURSAL,");
			q.append("B.DCONTROL,B.NCUENTA,B.BIC,");
			// CB(ank)
			q.append("CB.IBAN,CB.ENTIDAD,CB.SUCURSAL,");
			q.append("CB.DCONTROL,CB.CUENTA,CB.BIC");
			appendColumns(q);
			q.append(" FROM IVAREP,IVASREP S,");
			// Join
			q.append("FORMASPAGO P,CONTACTOS X,CLIENTES C,");
			q.append("BANCOS B,CLICUBAN CB");
			appendJoins(q);
			// Invoice
			q.append(" WHERE ANYO=? AND SERIE=? AND NUMERO=? ");
			// Join
			q.append("AND SERIE=S.CODIGO AND FORMAPAGO=P.CODIGO ");
			// CONTACTOS(cliente)
			q.append("AND 'C'=X.TIPO AND CONCOD=X.CODIGO ");
			// Join
			q.append("AND CONCOD=C.CODIGO ");
			// C(lient)
			q.append("AND C.FACEBANCO=B.CODIGO ");
			// Join
			q.append("AND CONCOD*=CB.CLIENTE AND C.CUEBAN*=CB.CODIGO");
			appendConditions(q);
			mainQuery = createQuery(q.toString());
		}
		{
			// Bound in the order of the three placeholders in the WHERE clause.
			int argno = 1;
			mainQuery.set(argno++, year);
			mainQuery.set(argno++, series);
			mainQuery.set(argno++, number);
		}
		mainQuery.run();
	}

	/**
	 * Collects every problem before deciding instead of stopping at the first. The currency check
	 * uses compareTo, so a rate stored as 1.00 passes. A non-zero retention base must equal BASEEX
	 * + GASTOSF + the four VAT bases. For example, GASTOSF 10 with bases 100 and 50 allows BASERET
	 * 0 or 160 only.
	 */
	private boolean validate() {
		StringBuilder errors = new StringBuilder();

		if(mainQuery.get("X.CODPAIS") == null)
			errors.append("No se ha indicado el c\u00f3digo del pa\u00eds del cliente.\n");
		if(mainQuery.get("X.DNICIF") == null)
			errors.append("No se ha indicado el DNI o CIF del cliente.\n");
		if(mainQuery.get("X.DOMICILIO") == null)
			errors.append("No se ha indicado el domicilio del cliente.\n");
		if(mainQuery.get("X.CPOSTAL") == null)
			errors.append("No se ha indicado el c\u00f3digo postal del cliente.\n");
		if(mainQuery.get("X.POBLACION") == null)
			errors.append("No se ha indicado la poblaci\u00f3n del cliente.\n");
		if(mainQuery.get("X.PROVINCIA") == null)
			errors.append("No se ha indicado la provincia del cliente.\n");

		if(mainQuery.getInt("C.MONEDA") != 1 ||
			mainQuery.getBigDecimal("CAMBIO").compareTo(
				DecimalConstants.ONE) != 0)
			errors.append("S\u00f3lo se permiten facturas en euros.\n");

		BigDecimal retentionBase = mainQuery.getBigDecimal("BASERET");
		if(retentionBase.signum() != 0 &&
			retentionBase.compareTo(
				mainQuery.getBigDecimal("BASEEX")
				.add(mainQuery.getBigDecimal("GASTOSF"))
				.add(mainQuery.getBigDecimal("IVABIM1"))
				.add(mainQuery.getBigDecimal("IVABIM2"))
				.add(mainQuery.getBigDecimal("IVABIM3"))
				.add(mainQuery.getBigDecimal("IVABIM4"))) != 0) {
			errors.append("La base de retenci\u00f3n debe coincidir con el total de las bases imponibles.\n");
		}

		if(errors.length() > 0) {
			// The last newline is dropped. rowReady is set so that fetchRow returns the row with
			// FACTURA null and these messages.
			resultRow.set("ERRORES", errors.substring(0, errors.length() - 1));
			rowReady = true;
			return false;
		}

		return true;
	}

	/**
	 * Reads the centres of the client CONCOD. With none, the AdministrativeCentres wrapper is left
	 * out entirely rather than written empty.
	 */
	private void writeAdministrativeCentres() throws SQLException {
		if(rolesQuery == null) rolesQuery = createQuery(
			"SELECT * FROM CLIFACEROL ORDER BY CLIENTE,ROL INDEX CLIENTE=?");
		rolesQuery.set(1, mainQuery.get("CONCOD"));
		rolesQuery.run();
		if(!rolesQuery.hasNext()) return;

		xml.begin("AdministrativeCentres");
		while(rolesQuery.hasNext()) {
			xml.begin("AdministrativeCentre");
			
			// Código del centro administrativo.
			// <CentreCode>
			xml.element("CentreCode", rolesQuery.getString("CENTRO"));

			// Rol que juega el centro en el envío de la factura.
			// <RoleTypeCode>
			xml.element("RoleTypeCode", rolesQuery.getString("ROL"));

			// Nombre del centro.
			// <Name>
			xml.element("Name", rolesQuery.getString("NOMBRE"));

			// Datos de dirección
			{
				// Centres have a single address line, so the null second line keeps addressLine
				// from joining or truncating.
				writeAddress(
					rolesQuery.getString("DOMICILIO"),
					null,
					rolesQuery.getString("CPOSTAL"),
					rolesQuery.getString("POBLACION"),
					rolesQuery.getString("PROVINCIA"),
					rolesQuery.getString("CODPAIS"),
					"del centro administrativo");
			}
			
			xml.end("AdministrativeCentre");
			// Advanced only after a centre is fully written. The loop ends when the query runs out
			// of rows.
			rolesQuery.next();
		}

		xml.end("AdministrativeCentres");
	}

	/**
	 * The exempt base BASEEX is written as a tax at 0% with zero amount. Each of the four slots is
	 * written when its base or VAT is non-zero, and its surcharge goes after the tax fields.
	 */
	private void writeTaxes() {
		xml.begin("TaxesOutputs");

		// Uses the series' own type, otherwise the default loaded by initSigner.
		final String taxTypeCode = getTaxType();
		{
			BigDecimal BASEEX = mainQuery.getBigDecimal("BASEEX");
			if(BASEEX.signum() != 0) {
				xml.begin("Tax");
				writeTax(taxTypeCode,
					DecimalConstants.ZERO, BASEEX, DecimalConstants.ZERO);
				xml.end("Tax");
			}
		}

		for(int i = 1; i <= 4; ++i) {
			BigDecimal base = mainQuery.getBigDecimal("IVABIM" + i);
			BigDecimal vat = mainQuery.getBigDecimal("IVAIMP" + i);
			boolean nonZero = base.signum() != 0 || vat.signum() != 0;
			if(nonZero) {
				xml.begin("Tax");
				writeTax(taxTypeCode, mainQuery.getBigDecimal("IVAPOR" + i),
					base, vat);
			}
			final BigDecimal REC = mainQuery.getBigDecimal("RECIMP" + i);
			if(REC.signum() != 0) {
				writeSurcharge(mainQuery.getBigDecimal("RECPOR" + i), REC);
			}
			if(nonZero) xml.end("Tax");
		}

		xml.end("TaxesOutputs");
	}

	/**
	 * Invoice-level withholding. writeWithheld writes nothing when the withheld amount is zero.
	 */
	private void writeWithholdings() {
		writeWithheld(
			mainQuery.getBigDecimal("BASERET"),
			mainQuery.getBigDecimal("PORRET"),
			mainQuery.getBigDecimal("IMPRET"));
	}

	/**
	 * The tax code here is fixed to "04", unlike the VAT entries, which use getTaxType.
	 */
	private void writeWithheld(BigDecimal base, BigDecimal rate,
		BigDecimal amount) {
		if(amount.signum() != 0) {
			xml.begin("TaxesWithheld");
			xml.begin("Tax");
			writeTax("04", rate, base, amount);
			xml.end("Tax");
			xml.end("TaxesWithheld");
		}
	}

	/**
	 * The steps run in a fixed order. Charges and line amounts come from the subclass, the gross
	 * total is their sum, and the discount is computed from the same amounts. The before-tax
	 * total, tax total and withheld total follow, and the invoice total is checked last.
	 */
	private void writeTotals(BigDecimal totalAmount) throws SQLException {
		xml.begin("InvoiceTotals");
 		final BigDecimal extraCharges = getExtraCharges();
		final BigDecimal[] amounts = getLineAmounts();
		writeGrossTotal(amounts, extraCharges);
		final BigDecimal discount = getGeneralDiscount(amounts);
		xml.element("TotalGeneralDiscounts", discount);
		writeTotalBeforeTaxes(amounts, discount, extraCharges);
		BigDecimal taxes = writeTotalTaxes();
		writeTotalWithheld();
		writeInvoiceTotal(totalAmount, amounts, discount, extraCharges, taxes);
		xml.end("InvoiceTotals");
		
	}

		/**
		 * Writes the type code, the rate and two amounts, each amount in its own TotalAmount
		 * wrapper. The caller opens and closes the enclosing Tax element.
		 */
		private void writeTax(String taxTypeCode, BigDecimal rate,
			BigDecimal base, BigDecimal vat) {
			
			// Clasificación del impuesto.
			// <TaxTypeCode>
			xml.element("TaxTypeCode", taxTypeCode);
			// Tipo impositivo porcentual.
			// <TaxRate>
			xml.element("TaxRate", rate);
			// Base imponible del impuesto.
			// <TaxableBase>
			xml.begin("TaxableBase");
				// <TotalAmount> 
				xml.element("TotalAmount", base);
			xml.end("TaxableBase");

			// Cuota del impuesto.
			// <TaxAmount>
			xml.begin("TaxAmount");
				// <TotalAmount>
				xml.element("TotalAmount", vat);
			xml.end("TaxAmount");
		}

		private void writeSurcharge(BigDecimal rate, BigDecimal amount) {
			// Tipo de recargo equivalencia.
			// <EquivalenceSurcharge>
			xml.element("EquivalenceSurcharge", rate);

			// Importe del RecargoEquivalencia total
			// <EquivalenceSurchargeAmount>
			xml.begin("EquivalenceSurchargeAmount");

				// <TotalAmount>
				xml.element("TotalAmount", amount);

			xml.end("EquivalenceSurchargeAmount");
		}

		/**
		 * The key is handed to the subclass before the description line is written. writeLine is
		 * protected so subclasses can emit lines of their own.
		 */
		private void writeItems(Integer year, String series, Integer number)
			throws SQLException {
			xml.begin("Items");
			setInvoiceKey(year, series, number);
			writeDescriptionItem();
			xml.end("Items");
		}

		/**
		 * Blank or null descriptions add no line. Otherwise the trimmed text becomes a line with
		 * zero quantity, price and discount and no VAT slot, so all its amounts are 0.00.
		 */
		private void writeDescriptionItem() {
			final String description = getItemDescription();
			String desc;
			if(description != null &&
				!(desc = lib.util.TextUtil.trim(description)).isEmpty())
				writeLine(null,
					null,
					null,
					DecimalConstants.ZERO,
					DecimalConstants.ZERO,
					DecimalConstants.ZERO,
					null,
					desc,
					null);
		}

		/**
		 * itemDescription must not be null, as its length is read. Example: quantity 3 at 10.005
		 * gives TotalCost 30.02 (30.015 rounded half up). A 10% discount gives GrossAmount 27.02
		 * (2701.8 / 100 = 27.018), and the discount written is 3.00.
		 */
		protected void writeLine(String deliveryNoteNumber, String deliveryDate,
			String receiverTransactionReference, BigDecimal quantity,
			BigDecimal unitPriceWithoutTax, BigDecimal discountRate,
			String articleCode, String itemDescription, Integer vatIndex) {
			final BigDecimal amount = lineAmount(quantity, unitPriceWithoutTax);
			final BigDecimal grossAmount = discountedAmount(amount, discountRate);
			final BigDecimal discountAmount = amount.subtract(grossAmount);
			
			if(itemDescription.length() > 2500)
				// Máximo de 2500 caracteres
				itemDescription = itemDescription.substring(0, 2500);

			// Datos concretos de cada línea de factura.
			// <InvoiceLine>
			xml.begin("InvoiceLine");
			
				// Referencia de la operación del receptor de la factura. 
				// <ReceiverTransactionReference>
				if(receiverTransactionReference != null) {
					// Se trunca a 20 caracteres.
					if(receiverTransactionReference.length() > 20)
						receiverTransactionReference =
							receiverTransactionReference.substring(0, 20).trim();
					xml.element("ReceiverTransactionReference", receiverTransactionReference);
				}

				//<DeliveryNotesReferences>
				if(deliveryNoteNumber != null) {
					xml.begin("DeliveryNotesReferences");
					
						// <DeliveryNote>
						xml.begin("DeliveryNote");
						
							// Referencia del albarán.
							// <DeliveryNoteNumber>
							xml.element("DeliveryNoteNumber", deliveryNoteNumber);

							// Fecha del albarán
							// <DeliveryNoteDate>
							xml.element("DeliveryNoteDate", deliveryDate);

						xml.end("DeliveryNote");

					xml.end("DeliveryNotesReferences");
				}

				// Descripción del bien o servicio de la línea de factura.
				// <ItemDescription>
				xml.element("ItemDescription", itemDescription);

				// Cantidad.
				// <Quantity>
				xml.element("Quantity", quantity);

				// Unidad de medida: 01 - unidades.
				// <UnitOfMeasure>
				xml.element("UnitOfMeasure", "01");

				// Importe unitario.
				// <UnitPriceWithoutTax>
				xml.element("UnitPriceWithoutTax", unitPriceWithoutTax);

				// Importe total bruto de la linea (cantidad x precio unitario).
				// <TotalCost>
				xml.element("TotalCost", amount);

				// Descuento de la línea, sólo si lo hay.
				// <DiscountsAndRebates>
				if(discountRate.signum() != 0) {
					xml.begin("DiscountsAndRebates");
					writeDiscount(discountRate, discountAmount, "Descuento");
					xml.end("DiscountsAndRebates");
				}

				// Importe total de la línea de factura calculado como importe total bruto
				// menos descuentos aplicados.
				// <GrossAmount>
				xml.element("GrossAmount", grossAmount);

				{
					// Withholding and taxes for the line are both derived from its discounted
					// amount.
					writeRetention(grossAmount);
					writeLineTaxes(grossAmount, vatIndex);
				}

				// Código del artículo.
				// <ArticleCode>
				if(articleCode != null) {
					xml.element("ArticleCode", articleCode);
				}

			xml.end("InvoiceLine");
		}

		protected BigDecimal lineAmount(BigDecimal quantity,
			BigDecimal unitPriceWithoutTax) {
			// Rounded to cents half up, so 2.5 × 1.005 = 2.5125 becomes 2.51.
			return
				quantity.multiply(unitPriceWithoutTax)
				.setScale(2, RoundingMode.HALF_UP);
		}

		private BigDecimal discountedAmount(BigDecimal amount,
			BigDecimal discountRate) {
			final int scale = 2;
			// With no discount, the amount is only rescaled to cents. Otherwise amount × (100 −
			// rate) / 100 is rounded to cents half up.
			return discountRate.signum() == 0 ?
				amount.setScale(scale, RoundingMode.HALF_UP) :
				amount.multiply(DecimalConstants.HUNDRED.subtract(discountRate))
					.divide(DecimalConstants.HUNDRED, scale, RoundingMode.HALF_UP);
		}

		/**
		 * Applies the invoice's PORRET to the line. For example, gross 27.02 at 15% gives 405.30 /
		 * 100 = 4.053, which rounds to 4.05.
		 */
		private void writeRetention(BigDecimal grossAmount) {
			BigDecimal rate = mainQuery.getBigDecimal("PORRET");
			if(rate.signum() != 0)
				writeWithheld(
					grossAmount,
					rate,
					grossAmount.multiply(rate)
						.divide(DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP));
		}

		/**
		 * A line shows a surcharge only when some slot of the invoice has a non-zero surcharge
		 * amount. vatIndex chooses slot 1 to 4, and null keeps rate and amounts at zero. For
		 * example, gross 27.02 at 21% gives 567.42 / 100 = 5.6742, which rounds to 5.67.
		 */
		private void writeLineTaxes(
			BigDecimal grossAmount,
			Integer vatIndex) {
			boolean surcharge = false;
			for(int i = 1; i <= 4 && !surcharge; ++i)
				if(mainQuery.getBigDecimal("RECIMP" + i).signum() != 0)
					surcharge = true;

			final String taxTypeCode = getTaxType();

			BigDecimal vatRate = DecimalConstants.ZERO;
			BigDecimal surchargeRate = DecimalConstants.ZERO;
			BigDecimal vatAmount = DecimalConstants.ZERO;
			BigDecimal surchargeAmount = DecimalConstants.ZERO;

			if(vatIndex != null) {
				vatRate = mainQuery.getBigDecimal("IVAPOR" + vatIndex);
				surchargeRate = mainQuery.getBigDecimal("RECPOR" + vatIndex);
				vatAmount = grossAmount.multiply(vatRate)
					.divide(DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP);
				if(surcharge) surchargeAmount = grossAmount.multiply(surchargeRate)
					.divide(DecimalConstants.HUNDRED, 2, RoundingMode.HALF_UP);
			}

			xml.begin("TaxesOutputs");
			xml.begin("Tax");
			writeTax(taxTypeCode, vatRate, grossAmount, vatAmount);
			// A zero surcharge is left out, so lines without surcharge carry only the VAT fields.
			if(surchargeAmount.signum() != 0) writeSurcharge(surchargeRate, surchargeAmount);
			xml.end("Tax");
			xml.end("TaxesOutputs");
		}

		/**
		 * One Installment per collection row of the invoice. Without rows, PaymentDetails is left
		 * out.
		 */
		private void writePayments(Integer year, String series, Integer number)
			throws SQLException {
			if(paymentsQuery == null) paymentsQuery = createQuery(
			"SELECT C.FECHAVEN,C.IMPORTE,C.DOCUMENTO,P.TIPO "
			+ "FROM COBROSIVA,COBROS C,FORMASPAGO P "
			+ "WHERE COBRO=C.CODIGO AND C.FORMAPAGO=P.CODIGO "
			+ "ORDER BY ANYO,SERIE,NUMERO,COBRO INDEX ANYO=?,SERIE=?,NUMERO=?");

			int argno = 1;
			paymentsQuery.set(argno++, year);
			paymentsQuery.set(argno++, series);
			paymentsQuery.set(argno++, number);
			paymentsQuery.run();
			if(!paymentsQuery.hasNext()) return;

			// Un plazo por cada cobro de la factura.
			// <PaymentDetails> 
			xml.begin("PaymentDetails");


			while(paymentsQuery.hasNext()) {
				// <Installment>
				xml.begin("Installment");

					writeInstallment();

				xml.end("Installment");
				paymentsQuery.next();
			}

			xml.end("PaymentDetails");
		}

		private void writeInstallment() throws SQLException {
			String PaymentMeans;

			// Fecha de vencimiento del pago.
			// <InstallmentDueDate>
			xml.element("InstallmentDueDate", paymentsQuery.getDate("C.FECHAVEN").getYMD());


			// Importe de la factura que debe abonarse en la fecha informada.
			// <InstallmentAmount>
			xml.element("InstallmentAmount", paymentsQuery.getString("C.IMPORTE"));


			// Si hay banco para transferencias Facturae (FACEBANCO),
			// el medio de pago es transferencia (“04”).
			if(mainQuery.getInteger("C.FACEBANCO") != null) {
				PaymentMeans = "04";
			}
			else {
				switch(paymentsQuery.getInt("P.TIPO")) {
				case 1: PaymentMeans = "02"; break;
				case 2: PaymentMeans = "03"; break;
				case 3: PaymentMeans = "12"; break;
				case 4: PaymentMeans = "09"; break;
				case 5: PaymentMeans = "01"; break;
				default: throw new AssertionError();
				}
			}
			// Forma de pago utilizada por el emisor.
			// <PaymentMeans>
			xml.element("PaymentMeans", PaymentMeans);

			// Cuenta de abono: banco para transferencias.
			// <AccountToBeCredited>
			if("04".equals(PaymentMeans)) {
				xml.begin("AccountToBeCredited");
				writeBankAccount("B.", "NCUENTA", "Banco para transferencias Facturae");
				xml.end("AccountToBeCredited");
			}

			// Referencia a la conciliación del pago.
			// <PaymentReconciliationReference>
			xml.element("PaymentReconciliationReference", paymentsQuery.getString("C.DOCUMENTO"));

			// Cuenta de cargo: cuenta bancaria por defecto del cliente.
			if("02".equals(PaymentMeans)) {
				xml.begin("AccountToBeDebited");
				writeBankAccount("CB.", "CUENTA",
					"Cuenta bancaria por defecto del cliente " + mainQuery.get("CONCOD") + '.'
				);
				xml.end("AccountToBeDebited");
			}
		}

	/**
	 * The prefix picks the B. or CB. columns. A full IBAN is used as it is. A bare 4-character
	 * prefix is completed with entity, branch, control digits and account and must then be 24
	 * long, for example 4 + 4 + 4 + 2 + 10.
	 */
	private void writeBankAccount(String prefix,
		String accountColumn,
		String detail) throws SQLException {
		String iban = mainQuery.getString(prefix + "IBAN");
		String entity = mainQuery.getString(prefix + "ENTIDAD");
		String branch = mainQuery.getString(prefix + "SUCURSAL");
		String dc = mainQuery.getString(prefix + "DCONTROL");
		String account = mainQuery.getString(prefix + accountColumn);
		String bic = mainQuery.getString(prefix + "BIC");
		if(iban == null)
			throw new SQLException("IBAN no definido: " + detail);
		if(iban.length() < 4)
			throw new SQLException("IBAN incorrecto: " + detail);
		if(iban.length() == 4) {
			// Sólo el prefijo: se completa con los datos de la cuenta.
			if(entity != null) iban += entity;
			if(branch != null) iban += branch;
			if(dc != null) iban += dc;
			if(account != null) iban += account;
			if(iban.length() != 24)
				throw new SQLException("IBAN incorrecto: " + detail);
		}
		xml.element("IBAN", iban);
		if(bic != null) {
			// Se completa el BIC hasta 11 caracteres con 'X'.
			while(bic.length() < 11) bic += 'X';
			xml.element("BIC", bic);
		}
	}

	/**
	 * The trimmed series text is cut into LegalReference elements at each newline, or when adding
	 * the next token would pass 250 characters. Delimiters come back as tokens, and tabs are
	 * treated as spaces.
	 */
	private void writeLegalLiterals() {
		String s = mainQuery.getString("S.TXTLEGAL");
		if(s == null || (s = lib.util.TextUtil.trim(s)).isEmpty()) return;

		xml.begin("LegalLiterals");

		StringBuilder legalReference = new StringBuilder();
      for(final StringTokenizer st = new StringTokenizer(s, " \t\n", true); st.hasMoreTokens(); ) {
			String token = st.nextToken();
			if("\t".equals(token)) {
				token = " ";
			}
			if("\n".equals(token) ||
				legalReference.length() + token.length() > 250)
				writeLegalReference(legalReference);
			// No se empieza una referencia con un salto de línea o un espacio.
			if(legalReference.length() > 0 || !"\n".equals(token) && !" ".equals(token))
				legalReference.append(token);
		}
		// Flushes the text left after the last break.
		if(legalReference.length() > 0)
			writeLegalReference(legalReference);

		xml.end("LegalLiterals");
	}

	private void writeLegalReference(StringBuilder legalReference) {
		xml.element("LegalReference", legalReference.toString());
		// Reset so the same builder collects the next reference.
		legalReference.setLength(0);
	}

	/**
	 * Text from the payment form's OBSERV is trimmed, cut to 2500 characters and skipped when
	 * empty.
	 */
	private void writeAdditionalData() {
		String info = mainQuery.getString("P.OBSERV");
		if(info != null && !(info = lib.util.TextUtil.trim(info)).isEmpty()) {
			// Máximo de 2500 caracteres.
			if(info.length() > 2500) info = info.substring(0, 2500);
  
			// Campo para información adicional relativa a la transacción, utilizable
			// a criterio del emisor.
			// <AdditionalData>
			xml.begin("AdditionalData");

				// <InvoiceAdditionalInformation>
				xml.element("InvoiceAdditionalInformation", info);

			xml.end("AdditionalData");
		}
	}

	private void writeGrossTotal(BigDecimal[] amounts, BigDecimal extraCharges) {
		// <TotalGrossAmount>
		xml.element("TotalGrossAmount", sumAmounts(amounts).add(extraCharges));
	}

	/**
	 * An empty array gives zero.
	 */
	protected BigDecimal sumAmounts(BigDecimal[] amounts) {
		BigDecimal total = DecimalConstants.ZERO;
		for(BigDecimal a : amounts) total = total.add(a);
		return total;
	}

	/**
	 * Protected so subclasses can write general discounts in the same shape as line discounts.
	 */
	protected void writeDiscount(BigDecimal rate, BigDecimal amount, String reason) {
		xml.begin("Discount");
		xml.element("DiscountReason", reason);
		xml.element("DiscountRate", rate);
		xml.element("DiscountAmount", amount);
		xml.end("Discount");
	}

	private void writeTotalBeforeTaxes(BigDecimal[] amounts,
		BigDecimal discount, BigDecimal extraCharges) {
		xml.element("TotalGrossAmountBeforeTaxes",
			sumAmounts(amounts).subtract(discount).add(extraCharges));
	}

	/**
	 * Sums VAT and surcharge across the four slots. The sum is returned so writeInvoiceTotal adds
	 * exactly what was printed.
	 */
	private BigDecimal writeTotalTaxes() {
		BigDecimal vat = DecimalConstants.ZERO;
		for(int i = 1; i <= 4; ++i)
			vat = vat
				.add(mainQuery.getBigDecimal("IVAIMP" + i))
				.add(mainQuery.getBigDecimal("RECIMP" + i));
		xml.element("TotalTaxOutputs", vat);
		return vat;
	}

	private void writeTotalWithheld() {
		// <TotalTaxesWithheld>
		xml.element("TotalTaxesWithheld", mainQuery.getBigDecimal("IMPRET"));
	}

	private void writeInvoiceTotal(BigDecimal totalAmount,
		BigDecimal[] amounts, BigDecimal discount,
		BigDecimal extraCharges, BigDecimal taxes) throws SQLException {
		BigDecimal total;
		{
			BigDecimal RET = mainQuery.getBigDecimal("IMPRET");
			total = sumAmounts(amounts)
				.subtract(discount)
				.add(extraCharges)
				.add(taxes)
				.subtract(RET);
		}
		if(totalAmount.compareTo(total) != 0) throw new SQLException("Error al calcular el total factura.");

		xml.element("InvoiceTotal", total);

		// Financial expenses are written between InvoiceTotal and the outstanding amount, and only
		// when non-zero.
		writeFinancialExpenses();

		// Total pendiente
		// <TotalOutstandingAmount>
		xml.element("TotalOutstandingAmount", total);

		// Nota: Idéntico a TotalOutstandingAmount.
		// <TotalExecutableAmount>
		xml.element("TotalExecutableAmount", total);
	}

	private void writeFinancialExpenses() {
		BigDecimal expenses = mainQuery.getBigDecimal("GASTOSF");
		// <TotalFinancialExpenses> Opcional
		if(expenses.signum() != 0)
			xml.element("TotalFinancialExpenses", expenses);
	}

	private String requireTaxId(
		String country, String taxId, String detail) throws SQLException {
		if(country == null)
			throw new SQLException("No se ha indicado: c\u00f3digo del pa\u00eds " + detail);
		if(taxId == null)
			throw new SQLException("No se ha indicado: DNI o CIF " + detail);
		// ES, US, FR...
		if(!taxId.startsWith(country)) taxId = country + taxId;
		return taxId;
	}

	private String addressLine(String address1, String address2, String detail)
		throws SQLException {
		if(address1 == null)
			throw new SQLException("No se ha indicado: " + detail);
		// A single line is returned whole. Only the joined text is capped at 80 characters.
		if(address2 == null)
			return address1;
		address1 += ' ' + address2;
		if(address1.length() > 80) address1 = address1.substring(0, 80);
		return address1;
	}

	private String requireProvince(String province, String detail)
		throws SQLException {
		if(province == null)
			throw new SQLException("No se ha indicado: provincia " + detail);
		if(province.length() > 20) province = province.substring(0, 20);
		return province;
	}

	private String countryCode3(String code2) throws SQLException {
		// Without a code the country defaults to "ESP". Otherwise a code missing from PAISES
		// aborts the document.
		if(code2 == null) return "ESP";
		if(countryQuery == null)
			countryQuery = prepare("SELECT ALFA3 FROM PAISES WHERE CODIGO=?");
		countryQuery.setObject(1, code2);
		ResultSet rs = countryQuery.executeQuery();
		if(!rs.next()) throw new SQLException("No se ha encontrado el pa\u00eds: " + code2);
		return rs.getString(1);
	}

	private String requireValue(String value, String detail)
		throws SQLException {
		if(value == null)
			throw new SQLException("No se ha indicado: " + detail);
		return value;
	}

	private String getTaxType() {
		// The series' own tax type wins. The default from initSigner applies only when it is null.
		String s = mainQuery.getString("S.TAXTYPE");
		if(s == null) s = taxType;
		return s;
	}

	/**
	 * <p>Total de la factura: suma de bases e impuestos + GASTOSF - IMPRET.</p>
	 */
	private BigDecimal computeTotal() {
		// Uses only the stored invoice columns, independent of subclass line amounts, which is
		// what lets writeInvoiceTotal cross-check them. For example, BASEEX 0, GASTOSF 10, IMPRET
		// 15, bases 100 and 50 with VAT 21 and 10.5 give 176.5.
		BigDecimal total =
			mainQuery.getBigDecimal("BASEEX")
				.add(mainQuery.getBigDecimal("GASTOSF"))
				.subtract(mainQuery.getBigDecimal("IMPRET"));
		for(int i = 1; i <= 4; ++i)
			total = total
				.add(mainQuery.getBigDecimal("IVABIM" + i))
				.add(mainQuery.getBigDecimal("IVAIMP" + i))
				.add(mainQuery.getBigDecimal("RECIMP" + i));
		return total;
	}

	/**
	 * Reads keystore row 1. A password given by the caller takes priority over the stored one.
	 * With no row or no password it returns null and the output stays unsigned. Any failure,
	 * including the keystore credentials, surfaces as SQLException.
	 */
	private XadesSigner loadSigner(byte[] passwd) throws SQLException {
		try {
			try(Statement stm = createStatement()) {
				ResultSet rs = stm.executeQuery(
					"SELECT KEYSTORE,PASSWD FROM PARKEYSTORE WHERE CODIGO=1");
				if(!rs.next()) return null;
				byte[] keyStore = rs.getBytes("KEYSTORE");
				if(passwd == null) passwd = rs.getBytes("PASSWD");
				if(passwd == null) return null;
				String policyUrl = "http://www.facturae.es/politica_de_firma_formato_facturae/politica_de_firma_formato_facturae_v3_1.pdf";
				String policyHash = "Ohixl6upD6av8N7pEvDABhEL6hM=";
				return new XadesSigner(
					new KeyStoreCredentials(keyStore, passwd),
					policyUrl,
					policyHash,
					"SHA1");
			}
		}
		catch(Exception e) {
			throw Diagnostics.toSQLException(e);
		}
	}

	/**
 	 * @return el documento firmado, o sin firmar si no hay certificado.
 	 */
	private byte[] serialize(RecordWriter xml) throws SQLException {
		// The signed path stamps the signature with the invoice's registration date and time. The
		// unsigned path writes the buffer as UTF-8. Closing the writer before toByteArray flushes
		// its pending bytes into the stream.
		try {
			if(signer != null) {
				XDate date = mainQuery.getDate("FECHAREG");
				XTime time = mainQuery.getTime("HORAREG");
				return signer.sign(xml, date, time);
			}

		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try(OutputStreamWriter w = new OutputStreamWriter(baos, "UTF-8")) {
				w.write(this.xml.toString());
			}

			return baos.toByteArray();
		}
		catch(Exception e) {
			throw Diagnostics.toSQLException(e);
		}
	}

	/**
	 * Extra select columns, appended right after CB.BIC.
	 */
	protected abstract void appendColumns(StringBuilder q);
	protected void appendJoins(StringBuilder q) {}
	protected void appendConditions(StringBuilder q) {}
	/**
	 * Gives the subclass the invoice key before items are written.
	 */
	protected abstract void setInvoiceKey(Integer year, String series, Integer number)
		throws SQLException;
	/**
	 * These amounts drive the gross, before-tax and invoice totals, so they must reconcile with
	 * computeTotal or the document fails.
	 */
	protected abstract BigDecimal[] getLineAmounts();
	protected abstract BigDecimal getExtraCharges();
	protected abstract BigDecimal getGeneralDiscount(BigDecimal[] lineAmounts);
	protected abstract String getItemDescription();
	protected void writeExtras() {}

	/** Un tipo sin ceros decimales de más (21.00 da 21), para comparar tipos como claves. */
	protected static BigDecimal normalizeRate(BigDecimal rate) {
		// stripTrailingZeros can leave a negative scale, for example 20.0 becomes 2E+1.
		// setScale(0) turns that back into 20.
		BigDecimal r = rate.stripTrailingZeros();
		return r.scale() < 0 ? r.setScale(0) : r;
	}

	/** Un importe o tipo de los mensajes, sin exponente. */
	protected static String formatNumber(Object value) {
		// toPlainString avoids exponent forms such as 1E+2. Other values go through
		// String.valueOf, which gives "null" for null.
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
	}

	@Override
	public SQLRow fetchRow() {
		// Each answer is handed out once. A second call returns null until the next processArray.
		boolean row = rowReady;
		rowReady = false;
		return row ? resultRow : null;
	}

	@Override
	public void close() throws SQLException {
		// Cached queries are closed and dropped, so they are rebuilt on the next use. The signer
		// and the default tax type are not reset here.
		xml.clear();
		closeQuietly(mainQuery); mainQuery = null;
		closeQuietly(rectifiedQuery); rectifiedQuery = null;
		closeQuietly(rolesQuery); rolesQuery = null;
		closeQuietly(paymentsQuery); paymentsQuery = null;
		closeQuietly(countryQuery); countryQuery = null;
		closeQuietly(signerRow);
	}
}
