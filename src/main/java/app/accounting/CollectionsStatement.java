/*
 * Read-only tab listing the collections paid by the cheque or note open in the owner's editor,
 * joined to COBROS and FORMASPAGO. Save, undo, new and delete are all switched off, and the rows
 * follow the parent's key.
 */
package app.accounting;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

/// Hoja de desglose de los cobros de un cheque o pagaré.
///
class CollectionsStatement extends EditTab {

  final ChequeBookFrame owner;


  CollectionsStatement(final ChequeBookFrame owner) {
    super(owner, "COBROSTAL", null);
    this.owner = owner;

    // Conectar a la definición formal del formulario.
    final DataRow title = getRecord();
    title.addColumn("TIPO");
    title.addColumn("BANCO");
    title.addColumn("SERIE");
    title.addColumn("NUMERO");
    title.addColumn("COBRO");
    setPrimaryKey("TIPO,BANCO,SERIE,NUMERO,COBRO");
    setParentTable(owner.chequeBookEditor);
    enableSave(false);
    enableUndo(false);
    enableNew(false);
    enableDelete(false);

    // El navegador de cobros.
    final DataGrid grid = createGrid(5);
    grid.addRelation("COBRO", "CODIGO", "COBROS");
    grid.addImageColumn("COBROS.FECHAVEN", "Vencimiento", "TIPO,BANCO,SERIE,NUMERO,COBRO");
    grid.addCheckColumn("COBROS.DOCUMENTO", "Documento", 20);
    grid.addTextColumn("COBROS.FORMAPAGO", "", 2);
    grid.addRelation("COBROS.FORMAPAGO", "CODIGO", "FORMASPAGO");
    grid.addLockedColumn("FORMASPAGO.NOMBRE", "Forma de pago", 30);
    grid.addField("COBROS.IMPORTE");
    grid.addField("COBROS.CAMBIO");
    // The amount is the collection amount times its exchange rate, rounded half up to 2 decimals
    // and negated; for example, 10.005 at rate 1 gives -10.01. PaymentsStatement keeps the sign
    // positive.
    grid.addNumberHookColumn("Importe", 9, 2, (Function<DataRow, Object>) row -> {
      final BigDecimal exchange = row.getDecimal("COBROS.CAMBIO");
      return row.getDecimal("COBROS.IMPORTE").multiply(exchange).setScale(2, RoundingMode.HALF_UP).negate();
    });
  }
}
