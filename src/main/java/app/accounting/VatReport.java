/*
 * Builds a VAT summary report from ten positional input values. processArray first writes the
 * representative and activity details into the PARIVA row with CODIGO 1, then calls the inherited
 * generate with the date range and flag. The overridden hooks share the map fields below: prepare
 * seeds the fixed rate entries, addDetailLine normalises each line's sign and currency and routes
 * it into one or more maps, and buildRows walks the maps section by section to emit the headings,
 * group lines and totals. close clears every map so the next run starts empty.
 */
package app.accounting;

import client.jdbc.SQLRow;
import client.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import lib.util.XArray;
import lib.util.XDate;

/**
 * <p>Memoria de IVA con resúmenes</p>
 * <U>INPUT:</U>
 * 0 - XDate: fecha inicial
 * 1 - XDate: fecha final
 * 2 - Boolean
 * 3 - String: representante
 * 4 - String: NIF del representante
 * 5 - XDate: fecha de poder notarial
 * 6 - String: notario
 * 7 - String: actividad
 * 8 - String: cod. actividad
 * 9 - String: epígrafe
 */
public class VatReport extends AbstractVatReport {
  // Las cuotas soportadas en régimen de recargo de equivalencia no son deducibles.
  private static final boolean DEDUCE_REQ_VAT = false;
  // Bases y cuotas por tasas de IVA del esquema operativo
  private Map ordinaryBases=new TreeMap();
  /**
   * Each map is only ever passed to accumulate with a base, a percentage and a quota, and later
   * read by emitGroups, newGroupRow or addMapTotals; as a TreeMap its iteration follows key order.
   */
  private Map usedGoodsBases=new TreeMap();
  private Map intraGoodsBases=new TreeMap();
  private Map intraServicesBases=new TreeMap();
  private Map investmentOtherBases=new TreeMap();
  private Map modificationBases=new TreeMap();
  /**
   * A LinkedHashMap iterates in the order entries were first put in, unlike the TreeMap fields;
   * prepare adds the surcharge rates in the order 0, 0.5, 0.62, 1.4, 5.2, 1.75, which is not
   * sorted.
   */
  private Map surchargeBases=new LinkedHashMap();
  private Map surchargeModBases=new TreeMap();
  private Map deductibleCurrentGoods=new TreeMap();
  private Map deductibleInvestmentGoods=new TreeMap();
  private Map importCurrentGoods=new TreeMap();
  private Map importInvestmentGoods=new TreeMap();
  private Map intraCurrentGoods=new TreeMap();
  private Map intraInvestmentGoods=new TreeMap();
  private Map intraServicesDeductible=new TreeMap();
  private Map agriculturalDeductible=new TreeMap();
  private Map deductionRectification=new TreeMap();
  // Rejillas adicionales del esquema operativo
  private Map generalRegimeVolume=new TreeMap();
  private Map intraDeliveries=new TreeMap();
  private Map exemptExports=new TreeMap();
  private Map notSubjectLocation=new TreeMap();
  private Map reverseChargeOps=new TreeMap();
  private Map ossNotSubjectLocation=new TreeMap();
  private Map usedGoodsVolume=new TreeMap();
  private Map investmentDeliveries=new TreeMap();
  private Map interiorExemptAcquisitions=new TreeMap();
  private Map intraExemptAcquisitions=new TreeMap();
  private Map importExempt=new TreeMap();
  private Map nonDeductibleSupported=new TreeMap();
  private Map cashCriterionAcquisitions=new TreeMap();
  
  /**
   * TITULO holds section headings, TIPO group labels and TOTAL total labels; GRUPO and PORCENT are
   * never set in this class.
   */
  private static final SQLRowType rowLayout=new SQLRowType();
  static {
    rowLayout.add("TITULO",Types.CHAR);
    rowLayout.add("GRUPO",Types.CHAR);
    rowLayout.add("TIPO",Types.CHAR);
    rowLayout.add("TOTAL",Types.CHAR);
    rowLayout.add("BASE",Types.DECIMAL);
    rowLayout.add("PORCENT",Types.DECIMAL);
    rowLayout.add("IMPORTE",Types.DECIMAL);
  }
  
  /**
   * Every row this report produces uses the seven columns declared above.
   */
  public VatReport() {
    setRowType(rowLayout);
  }
  
  @Override
  public void processArray(XArray data) throws SQLException {
    // Values are read strictly by position, so a short array throws NoSuchElementException and an
    // element of the wrong type throws ClassCastException before anything is written.
    Iterator it=data.iterator();
    XDate startDate=XDate.get(it.next());
    XDate endDate=XDate.get(it.next());
    boolean reverseAmounts=((Boolean)it.next()).booleanValue();
    String representative=(String)it.next();
    String repNif=(String)it.next();
    XDate powerDate=XDate.get(it.next());
    String notary=(String)it.next();
    String activity=(String)it.next();
    String activityCode=(String)it.next();
    String epigraph=(String)it.next();
    assert !it.hasNext();
    // The header is stored before generating, so a failed update stops the run before any detail
    // is read.
    saveHeader(representative,repNif,powerDate,notary,activity,activityCode,epigraph);
    generate(startDate,endDate,reverseAmounts);
  }

  private void saveHeader(String representative,String repNif,XDate powerDate,String notary,String activity,String activityCode,String epigraph) throws SQLException {
    try (PreparedStatement st=prepare("UPDATE PARIVA SET REPRESENTANTE=?,REPNIF=?,REPFECHAPODER=?,REPNOTARIA=?,L390ACTIVIDAD=?,L390CODIGO=?,L390EPIGRAFE=? WHERE CODIGO=1")) {
      int i=1;
      st.setObject(i++,representative);
      st.setObject(i++,repNif);
      st.setObject(i++,powerDate);
      st.setObject(i++,notary);
      st.setObject(i++,activity);
      st.setObject(i++,activityCode);
      st.setObject(i++,epigraph);
      // If no PARIVA row with CODIGO 1 exists, the update touches zero rows and an SQLException is
      // thrown instead of silently continuing.
      if (st.executeUpdate()==0)
        throw new SQLException();
      // Reached only after the update has changed at least one row.
      beginTransaction();
    }
  }
  
  @Override
  protected void prepare() {
    // Seeding with a zero base and quota gives each listed rate an entry before any invoice line
    // arrives; the output sections get a 0% entry, the deductible ones do not.
    addRateRows(ordinaryBases,true);
    addRateRows(usedGoodsBases,true);
    addRateRows(intraGoodsBases,true);
    addRateRows(intraServicesBases,true);
    // Apartado de recargo de equivalencia.
    accumulate(surchargeBases,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO);
    accumulate(surchargeBases,DecimalConstants.ZERO,new BigDecimal("0.5"),DecimalConstants.ZERO);
    accumulate(surchargeBases,DecimalConstants.ZERO,new BigDecimal("0.62"),DecimalConstants.ZERO);
    accumulate(surchargeBases,DecimalConstants.ZERO,new BigDecimal("1.4"),DecimalConstants.ZERO);
    accumulate(surchargeBases,DecimalConstants.ZERO,new BigDecimal("5.2"),DecimalConstants.ZERO);
    accumulate(surchargeBases,DecimalConstants.ZERO,new BigDecimal("1.75"),DecimalConstants.ZERO);
    // Secciones de IVA deducible
    addRateRows(deductibleCurrentGoods,false);
    addRateRows(deductibleInvestmentGoods,false);
    addRateRows(importCurrentGoods,false);
    addRateRows(importInvestmentGoods,false);
    addRateRows(intraCurrentGoods,false);
    addRateRows(intraInvestmentGoods,false);
    addRateRows(intraServicesDeductible,false);
  }
  
  /**
   * Adds zero entries at 4, 5, 10 and 21 percent, plus 0 percent when includeZero is true.
   */
  private void addRateRows(Map rows, boolean includeZero) {
    if (includeZero)
      accumulate(rows,DecimalConstants.ZERO,DecimalConstants.ZERO,DecimalConstants.ZERO);
    accumulate(rows,DecimalConstants.ZERO,new BigDecimal(4),DecimalConstants.ZERO);
    accumulate(rows,DecimalConstants.ZERO,new BigDecimal(5),DecimalConstants.ZERO);
    accumulate(rows,DecimalConstants.ZERO,new BigDecimal(10),DecimalConstants.ZERO);
    accumulate(rows,DecimalConstants.ZERO,new BigDecimal(21),DecimalConstants.ZERO);
  }
  
  @Override
  protected void addDetailLine(boolean issued, String taxType, String subjectType, String vatCategory, boolean usedGoods, boolean reverseCharge, boolean notSubjectLocation, boolean oss, boolean activityAllocation, boolean cashCriterion, BigDecimal conversionRate, BigDecimal taxBase, BigDecimal percentage, BigDecimal quota, boolean reqFlag) {
    // Both "R" and "X" count as rectifying, but only "X" flips the sign: taxType "X" with base 100
    // and quota 21 becomes base -100 and quota -21.
    boolean isRecti="R".equals(taxType) || "X".equals(taxType);
    // Signos negativos si es abonos
    if ("X".equals(taxType)) {
      taxBase=taxBase.negate();
      quota=quota.negate();
    }
    // Las rectificativas con inversión del sujeto pasivo, de bienes usados emitidas o de categoría distinta de "N" se tratan como facturas simples
    if (isRecti &&
          (reverseCharge || (issued && usedGoods) || !"N".equals(vatCategory)))
      isRecti=false;
    // Si la operación está en divisas, calculamos la cuota (según tipo IVA y base) y convertimos la base a la local
    if (conversionRate.compareTo(DecimalConstants.ONE)!=0) {
      // The quota is recomputed from the converted base instead of converting the stored quota:
      // with rate 1.1, base -100 becomes -110.00 and at 21% the quota is -110 × 21 / 100 = -23.10.
      taxBase=taxBase.multiply(conversionRate).setScale(2,RoundingMode.HALF_UP);
      quota=taxBase.multiply(percentage).divide(DecimalConstants.HUNDRED,2,RoundingMode.HALF_UP);
    }
    // A line with zero base and zero quota is dropped here, so it never creates a new map entry.
    if (taxBase.signum()==0 && quota.signum()==0)
      return;
    // Enrutar el importe a la sección correspondiente del esquema operativo
    if (issued)
      routeRegimeAmounts(subjectType,vatCategory,usedGoods,reverseCharge,notSubjectLocation,oss,taxBase,percentage,quota,reqFlag,isRecti);
    else
      routeDeductibleAmounts(subjectType,vatCategory,reverseCharge,activityAllocation,cashCriterion,taxBase,percentage,quota,reqFlag,isRecti);
  }
  
  /**
   * Apart from the "X" and "I" categories, each issued line is added twice: once to a base/quota
   * section and once to a volume section, so the same amount appears under both headings in
   * buildRows.
   */
  private void routeRegimeAmounts(String subjectType, String vatCategory, boolean usedGoods, boolean reverseCharge, boolean notSubjectLocation, boolean oss, BigDecimal taxBase, BigDecimal percentage, BigDecimal quota, boolean isReq, boolean isRecti) {
    boolean isInv=subjectType.equals("B");
    if (isRecti) {
      if (reverseCharge) {
        accumulate(reverseChargeOps,taxBase,percentage,quota);
      } else {
        accumulate(isInv ? investmentDeliveries : generalRegimeVolume,taxBase,percentage,quota);
        accumulate(isReq ? surchargeModBases : modificationBases,taxBase,percentage,quota);
      }
    } else if (vatCategory.equals("N")) {
      if (usedGoods) {
        accumulate(usedGoodsBases,taxBase,percentage,quota);
        accumulate(usedGoodsVolume,taxBase,percentage,quota);
      } else {
        if (notSubjectLocation) {
          // this.notSubjectLocation names the map field, since the parameter of the same name is
          // the boolean flag.
          accumulate(oss ? ossNotSubjectLocation : this.notSubjectLocation,taxBase,percentage,quota);
        } else {
          if (reverseCharge) {
            accumulate(reverseChargeOps,taxBase,percentage,quota);
          } else {
            if (isReq) {
              accumulate(surchargeBases,taxBase,percentage,quota);
              accumulate(isInv ? investmentDeliveries : generalRegimeVolume,taxBase,percentage,quota);
            } else {
              accumulate(ordinaryBases,taxBase,percentage,quota);
              accumulate(isInv ? investmentDeliveries : generalRegimeVolume,taxBase,percentage,quota);
            }
          }
        }
      }
    } else if (vatCategory.equals("X")) {
      accumulate(exemptExports,taxBase,percentage,quota);
    } else {
      // With assertions disabled, any category other than "N" or "X" falls through to
      // intra-community deliveries.
      assert vatCategory.equals("I");
      accumulate(intraDeliveries,taxBase,percentage,quota);
    }
  }
  
  /**
   * The order of checks decides the section: a surcharge-regime line goes only to the
   * non-deductible map even if it is cash criterion or rectifying, and a cash-criterion line skips
   * every later branch.
   */
  private void routeDeductibleAmounts(String subjectType, String vatCategory, boolean reverseCharge, boolean activityAllocation, boolean cashCriterion, BigDecimal taxBase, BigDecimal percentage, BigDecimal quota, boolean isReq, boolean isRecti) {
    boolean isInv=subjectType.equals("B");
    if (!DEDUCE_REQ_VAT && isReq) {
      accumulate(nonDeductibleSupported,taxBase,percentage,quota);
      return;
    }
    if (cashCriterion) {
      accumulate(cashCriterionAcquisitions,taxBase,percentage,quota);
      return;
    }
    if (isRecti) {
      // A rectifying line at 0% counts as an exempt interior acquisition; at any other rate it
      // goes to the deduction rectification section.
      if (percentage.signum()==0)
        accumulate(interiorExemptAcquisitions,taxBase,percentage,quota);
      else
        accumulate(deductionRectification,taxBase,percentage,quota);
    } else if (vatCategory.equals("N")) {
      if (reverseCharge) {
        // Reverse-charge domestic lines are added both to the accrued section "other
        // reverse-charge cases" and to a deductible section, so the quota is charged and deducted
        // in the same report.
        accumulate(investmentOtherBases,taxBase,percentage,quota);
        accumulate(isInv ? deductibleInvestmentGoods : deductibleCurrentGoods,taxBase,percentage,quota);
      } else if (percentage.signum()==0) {
        accumulate(interiorExemptAcquisitions,taxBase,percentage,quota);
      } else {
        if (isInv)
          accumulate(deductibleInvestmentGoods,taxBase,percentage,quota);
        else if (activityAllocation)
          accumulate(agriculturalDeductible,taxBase,percentage,quota);
        else
          accumulate(deductibleCurrentGoods,taxBase,percentage,quota);
      }
    } else if (vatCategory.equals("X")) {
      if (reverseCharge) {
        accumulate(investmentOtherBases,taxBase,percentage,quota);
        accumulate(isInv ? importInvestmentGoods : importCurrentGoods,taxBase,percentage,quota);
      } else {
        if (percentage.signum()==0)
          accumulate(importExempt,taxBase,percentage,quota);
        else
          accumulate(isInv ? importInvestmentGoods : importCurrentGoods,taxBase,percentage, quota);
      }
    } else {
      assert vatCategory.equals("I");
      if (reverseCharge) {
        // Intra-community services are self-assessed the same way: accrued under
        // intraServicesBases and deductible under intraServicesDeductible.
        accumulate(intraServicesBases,taxBase,percentage,quota);
        accumulate(intraServicesDeductible,taxBase,percentage,quota);
      } else {
        if (percentage.signum()==0) {
          accumulate(intraExemptAcquisitions,taxBase,percentage,quota);
        } else {
          // A non-zero intra-community goods purchase is accrued in intraGoodsBases and deducted
          // as current or investment goods depending on subjectType "B".
          accumulate(intraGoodsBases,taxBase,percentage,quota);
          accumulate(isInv ? intraInvestmentGoods : intraCurrentGoods,taxBase,percentage,quota);
        }
      }
    }
  }

  /**
   * Picks a deductible map from the tax type, rate and subject type: for example taxType "F" at 0%
   * gives interiorExemptAcquisitions, and at 21% with subjectType "B" gives
   * deductibleInvestmentGoods.
   */
  @Override
  protected Map rowsByRate(String subjectType, String taxType, BigDecimal percentage) {
    if ("R".equals(taxType) || "X".equals(taxType))
      return deductionRectification;
    if (percentage.signum()==0)
      return interiorExemptAcquisitions;
    if (subjectType.equals("B"))
      return deductibleInvestmentGoods;
    return deductibleCurrentGoods;
  }
  
  @Override
  protected void buildRows() {
    // newTotalRow emits the heading at once and returns an unemitted total row that collects the
    // section sums.
    SQLRow outputVat=newTotalRow("IVA DEVENGADO");
    SQLRow subtotalRow=newTotalLabelRow("Total bases y cuotas IVA");
    emitGroups(subtotalRow,ordinaryBases,"Régimen ordinario");
    emitGroups(subtotalRow,usedGoodsBases,"Régimen especial de bienes usados");
    emitGroups(subtotalRow,intraGoodsBases,"Adquisiciones intracomunitarias de bienes");
    emitGroups(subtotalRow,intraServicesBases,"Adquisiciones intracomunitarias de servicios");
    emitGroups(subtotalRow,investmentOtherBases,"Otros supuestos de inversión del sujeto pasivo");
    emitGroups(subtotalRow,modificationBases,"Modificaciones de bases y cuotas");
    emit(subtotalRow);
    // The subtotal of the six ordinary sections is emitted first and then folded into the accrued
    // total before the surcharge groups are added.
    addTotals(outputVat,subtotalRow,true);
    emitGroups(outputVat,surchargeBases,"Recargo de equivalencia");
    emitGroups(outputVat,surchargeModBases,"Modificación recargo de equivalencia");
    // BASE is cleared so the accrued total line shows only the quota.
    outputVat.setNull("BASE");
    emit(outputVat);
    SQLRow inputVat=newTotalRow("IVA DEDUCIBLE");
    emitGroups(inputVat,deductibleCurrentGoods,"Operaciones interiores de bienes y servicios corrientes");
    emitGroups(inputVat,deductibleInvestmentGoods,"Operaciones interiores de bienes de inversión");
    emitGroups(inputVat,importCurrentGoods,"Importaciones de bienes corrientes");
    emitGroups(inputVat,importInvestmentGoods,"Importaciones de bienes de inversión");
    emitGroups(inputVat,intraCurrentGoods,"Adquisiciones intracomunitarias de bienes corrientes");
    emitGroups(inputVat,intraInvestmentGoods,"Adquisiciones intracomunitarias de bienes de inversión");
    emitGroups(inputVat,intraServicesDeductible,"Adquisiciones intracomunitarias de servicios");
    emitGroups(inputVat,agriculturalDeductible,"Régimen especial de agricultura, ganadería y pesca");
    emitGroups(inputVat,deductionRectification,"Rectificación de deducciones");
    emit(inputVat);
    SQLRow generalResultRow=newTotalRow("RESULTADO RÉGIMEN GENERAL");
    // Result is accrued minus deductible: with an accrued quota of 2100 and a deductible quota of
    // 840, IMPORTE ends as 1260; the accrued BASE is null here and counts as zero.
    addTotals(generalResultRow,outputVat,true);
    addTotals(generalResultRow,inputVat,false);
    generalResultRow.setNull("BASE");
    emit(generalResultRow);
    SQLRow volumeRow=newTotalRow("VOLUMEN DE OPERACIONES");
    emitGroups(volumeRow,generalRegimeVolume,"Operaciones en régimen general");
    emitGroups(volumeRow,intraDeliveries,"Entregas intracomunitarias de bienes y servicios");
    emitGroups(volumeRow,exemptExports,"Exportaciones y otras operaciones exentas");
    emitGroups(volumeRow,notSubjectLocation,"Operaciones no sujetas por reglas de localización");
    emitGroups(volumeRow,reverseChargeOps,"Operaciones sujetas con inversión del sujeto pasivo");
    emitGroups(volumeRow,ossNotSubjectLocation,"Op. no suj. p. reglas de localización acogidas a la OSS");
    emitGroups(volumeRow,usedGoodsVolume,"Operaciones en régimen especial de bienes usados");
    emitGroups(volumeRow,investmentDeliveries,"Entregas de bienes de inversión");
    emit(volumeRow);
    // The returned total row is discarded: this section emits only its heading and one summary
    // line per map.
    newTotalRow("OPERACIONES ESPECÍFICAS");
    newGroupRow(interiorExemptAcquisitions,"Adquisiciones interiores exentas");
    newGroupRow(intraExemptAcquisitions,"Adquisiciones intracomunitarias exentas");
    newGroupRow(importExempt,"Importaciones exentas");
    newGroupRow(nonDeductibleSupported,"Bases imponibles de IVA soportado no deducible");
    newGroupRow(cashCriterionAcquisitions,"Importe de las adquisiciones sujetas al R.E. Criterio de Caja");
  }
  
  /**
   * A null BASE counts as zero, and IMPORTE is added only when both the target and the source have
   * a value, so a null quota leaves the target's quota unchanged.
   */
  private void addTotals(SQLRow target, SQLRow total, boolean add) {
    BigDecimal base=total.getBigDecimal("BASE");
    BigDecimal quota=total.getBigDecimal("IMPORTE");              
    if (base==null)
      base=DecimalConstants.ZERO;
    if (!add) {
      base=base.negate();
      if (quota!=null)
        quota=quota.negate();
    }
    target.add("BASE",base);
    if (!target.isNull("IMPORTE") && quota!=null)
      target.add("IMPORTE",quota);
  }

  /**
   * Sums every row in the map into target, negating each when add is false; each value must be an
   * SQLRow with BASE and IMPORTE set.
   */
  private void addMapTotals(SQLRow target, Map source, boolean add) {
    for (Iterator it=source.values().iterator();it.hasNext();) {
      SQLRow row=(SQLRow)it.next();
      BigDecimal base=row.getBigDecimal("BASE");
      BigDecimal quota=row.getBigDecimal("IMPORTE");
      if (!add) {
        base=base.negate();
        quota=quota.negate();
      }
      target.add("BASE",base);
      target.add("IMPORTE",quota);
    }
  }
  
  /**
   * The label row returned is prefixed with "Total  " and must be emitted by the caller after its
   * sums are filled in.
   */
  private SQLRow newTotalRow(String label) {
    SQLRow row=new SQLRow(rowLayout);
    row.set("TITULO",label);
    emit(row);
    return newTotalLabelRow("Total  "+label);
  }
  
  /**
   * The sums start from the zeros set by newTypeRow, and the label is then overwritten with the
   * plain name, without the colon newTypeRow adds.
   */
  private SQLRow newGroupRow(Map group,String name) {
    SQLRow row=newTypeRow(name);
    addMapTotals(row,group,true);
    row.set("TIPO",name);
    emit(row);
    return row;
  }
  
  private SQLRow newTypeRow(String name) {
    // Fila con el totalizador para un tipo IVA.
    SQLRow row=new SQLRow(rowLayout);
    row.set("TIPO",name+":");
    row.set("BASE",DecimalConstants.ZERO);
    row.set("IMPORTE",DecimalConstants.ZERO);
    return row;
  }
  
  /**
   * BASE and IMPORTE start at zero so that addTotals and addMapTotals can add to them directly.
   */
  private SQLRow newTotalLabelRow(String label) {
    SQLRow row=new SQLRow(rowLayout);
    row.set("TOTAL",label+":");
    row.set("BASE",DecimalConstants.ZERO);
    row.set("IMPORTE",DecimalConstants.ZERO);
    return row;
  }
  
  @Override
  public void close() throws SQLException {
    // All thirty maps are listed here; a new map field left out of this array would keep its
    // entries into the next run.
    Map[] allTables=new Map[] {ordinaryBases,usedGoodsBases,
    intraGoodsBases,intraServicesBases,investmentOtherBases,
    modificationBases,surchargeBases,surchargeModBases,
    deductibleCurrentGoods,deductibleInvestmentGoods,importCurrentGoods,
    importInvestmentGoods,intraCurrentGoods,intraInvestmentGoods,
    intraServicesDeductible,agriculturalDeductible,deductionRectification,
    generalRegimeVolume,intraDeliveries,exemptExports,notSubjectLocation,
    reverseChargeOps,ossNotSubjectLocation,usedGoodsVolume,investmentDeliveries,
    interiorExemptAcquisitions,intraExemptAcquisitions,
    importExempt,nonDeductibleSupported,cashCriterionAcquisitions};
    for (int i=0;i<allTables.length;i++)
      allTables[i].clear();
    // The superclass close runs only after every map has been cleared.
    super.close();
  }
}
