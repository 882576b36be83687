package app.accounting;

import client.jdbc.RowTypedSession;
import client.jdbc.SQLRow;

import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;

/** Permite hacer varias consultas idénticas variando únicamente los parámetros.
 */
public final class ParamBinder implements AutoCloseable {
  private final TableDefinition meta;
  private final RowTypedSession statement;
  private final ArrayList expressions;
  private final XArray values;

  /** @param statement Instrucción que recibe los parámetros.
   *  @param exprs Lista de expresiones de los parámetros.
   */
  public ParamBinder(TableDefinition meta, RowTypedSession statement, ArrayList exprs) {
    this.meta=meta;
    this.statement=statement;
    this.expressions=exprs;
    // values starts with one null slot per expression so execute can set by index.
    int size=this.expressions.size();
    this.values=new XArray(size);
    for (int i=0; i<size; i++) this.values.add(null);
  }

  // ---------------------------------------------------------------------------

  /** Recoge la lista interna de expresiones.
   *  @return Expresiones ordenadas según los números de parámetro. No debe
   *    modificarse la lista.
   */
  public List getExpressions() {
    return this.expressions;
  }

  // ---------------------------------------------------------------------------

  /** Ejecuta la consulta configurada con unos determinados parámetros.
   *  @param args Origenes de datos.
   *  @return Fila de resultados.
   */
  public Row execute(Row[] args) {
    try {
      int size=this.expressions.size();
      for (int i=0; i<size; i++) {
        Options expr=(Options)this.expressions.get(i);
        this.values.set(i,evaluate(expr,args));
      }
      // The same values list is reused on every call, so each execute overwrites the previous
      // parameters.
      this.statement.runArray(this.values);
      SQLRow fetched=this.statement.fetchRow();
      return new Row(this.meta,fetched);
    } catch (Exception|AssertionError ex) {
      throw new DbException(ex);
    }
  }

  private Object evaluate(Options expr, Row[] args) {
    Object value=expr.evaluateWith(args);
    // A Character is passed on as a one-character String; every other value is sent unchanged.
    if (value instanceof Character)
      value=String.valueOf(((Character)value).charValue());
    return value;
  }

  // ---------------------------------------------------------------------------

  /** Libera el recurso subyacente.
   */
  @Override
  public final void close() {
    try {
      this.statement.close();
    } catch (Exception|AssertionError ex) {
      throw new DbException(ex);
    }
  }

}
