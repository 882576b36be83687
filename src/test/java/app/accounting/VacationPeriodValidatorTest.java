package app.accounting;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class VacationPeriodValidatorTest {

  @Test
  void periodMustBeEmptyOrFourRealDatesAndMovesFocusOnError() {
    // Each field is two digits wide.
    IntegerField d1 = new IntegerField(2), m1 = new IntegerField(2), d2 = new IntegerField(2), m2 = new IntegerField(2);
    AtomicInteger focused = new AtomicInteger();
    VacationPeriodValidator check = new VacationPeriodValidator(d1, m1, d2, m2, focused::incrementAndGet);

    assertDoesNotThrow(check::run);                       // no period
    d1.setObject(20); m1.setObject(12);
    assertThrows(SQLException.class, check::run);         // end missing
    // The focus callback runs once per refusal. The 31 April refusal brings it to 2.
    assertEquals(1, focused.get());
    d2.setObject(31); m2.setObject(4);
    assertThrows(SQLException.class, check::run);         // 31 April
    d2.setObject(10); m2.setObject(1);
    assertDoesNotThrow(check::run);                       // 20 Dec to 10 Jan crosses the year
    d1.setObject(29); m1.setObject(2);
    // No year is given, so 29 February passes.
    assertDoesNotThrow(check::run);                       // 29 February is allowed
    assertEquals(2, focused.get());
  }
}
