package app.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

import lib.util.ConstantValue;
import lib.util.FieldValue;
import lib.util.SimpleValueHolder;

class DataRowCellTest {

  @Test
  void loadingALookupRowFillsTheLinkedFieldAndKeepsTheConstant() {
    SimpleValueHolder accountField = new SimpleValueHolder("4300");
    DataRow lookup = new DataRow();
    lookup.setValueByName("TIPO", new ConstantValue("C"));
    lookup.setColumn("CUENTA", new FieldValue(accountField));
    assertEquals("4300", lookup.getValueByName("CUENTA"));

    DataRow found = new DataRow("TIPO", "CUENTA");
    found.setValueByName("TIPO", "P");
    found.setValueByName("CUENTA", "4750");
    // found has TIPO "P" and CUENTA "4750". The copy writes through the FieldValue into
    // accountField but leaves the ConstantValue at "C".
    lookup.copyFrom(found);

    assertEquals("4750", accountField.getObject());
    assertEquals("C", lookup.getValueByName("TIPO"));
    // The row's cell wraps the holder and is not the holder itself.
    assertNotSame(accountField, lookup.getCellByName("CUENTA"));
  }
}
