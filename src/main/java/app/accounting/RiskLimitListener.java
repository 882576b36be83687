/*
 * A value holder that stores each risk limit set into it and then has the dialog recompute the
 * available risk.
 */
package app.accounting;

import lib.util.SimpleValueHolder;

class RiskLimitListener extends SimpleValueHolder
{
 final RemittanceRealizationDialog form;
 
 RiskLimitListener (RemittanceRealizationDialog fr)
 {
  form = fr;
 }
 
 @Override
 public void setObject (Object value)
 {
  super.setObject (value);
  form.clickAccept();
 }
}
