/*
 * Read-only tab listing the supplier or creditor payments made with the cheque or note open in the
 * owner's editor, joined to PAGOS and FORMASPAGO. afterLoad selects this tab for subject types P
 * and A.
 */
package app.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

/// Un estado de cuentas que muestra los pagos realizados con un cheque o
/// pagaré.
///
class PaymentsStatement extends EditTab {

  final ChequeBookFrame owner;


  PaymentsStatement(final ChequeBookFrame owner) {
    super(owner, "PAGOSTAL", null);
    this.owner = owner;

    // Conectar a la definición formal del formulario.
    final DataRow title = getRecord();
    title.addColumn("TIPO");
    title.addColumn("BANCO");
    title.addColumn("SERIE");
    title.addColumn("NUMERO");
    title.addColumn("PAGO");
    setPrimaryKey("TIPO,BANCO,SERIE,NUMERO,PAGO");
    setParentTable(owner.chequeBookEditor);
    enableSave(false);
    enableUndo(false);
    enableNew(false);
    enableDelete(false);

    // El navegador de pagos realizados.
    final DataGrid grid = createGrid(5);
    grid.addRelation("PAGO", "CODIGO", "PAGOS");
    grid.addImageColumn("PAGOS.FECHAVEN", "Vencimiento", "TIPO,BANCO,SERIE,NUMERO,PAGO");
    grid.addCheckColumn("PAGOS.DOCUMENTO", "Documento", 20);
    grid.addTextColumn("PAGOS.FORMAPAGO", "", 2);
    grid.addRelation("PAGOS.FORMAPAGO", "CODIGO", "FORMASPAGO");
    grid.addLockedColumn("FORMASPAGO.NOMBRE", "Forma de pago", 30);
    grid.addField("PAGOS.IMPORTE");
    grid.addField("PAGOS.CAMBIO");
    // The amount is the payment amount times its exchange rate, rounded half up to 2 decimals; for
    // example, 100 at rate 1.2345 gives 123.45. Unlike collections, the result is not negated.
    grid.addNumberHookColumn("Importe", 9, 2, (Function<DataRow, Object>) row -> {
      final BigDecimal exchange = row.getDecimal("PAGOS.CAMBIO");
      return row.getDecimal("PAGOS.IMPORTE").multiply(exchange).setScale(2, RoundingMode.HALF_UP);
    });
  }
}
