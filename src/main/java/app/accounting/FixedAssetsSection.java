/*
 * Builds section 5 on intangible assets, property, plant and real-estate investments: an
 * introductory text area, one grid of nine movement blocks, two notes and a text area on finance
 * leases. The blocks come in three families (intangible, material, real estate), each with a
 * gross-cost block, an accumulated-amortization block and an impairment block. Each block runs
 * from an opening balance to a closing balance, with its movements in between. Each row pairs a
 * current-year field with its prior-year counterpart from the shared form. After each block, two
 * addSumatorio groups (current and prior) tie the block's closing-balance field to its other rows.
 */
package app.accounting;

class FixedAssetsSection extends ScrollFormPanel {

    private final AnnualAccountsForm document;
    FixedAssetsSection(final AnnualAccountsForm form) {
        super(form, "5. Inmovilizado material, intangible e inversiones inmobiliarias");
        this.document = form;
        // Stored in the form's investmentSectionPanel field; its preset text introduces the
        // movement tables built below.
        form.investmentSectionPanel = addTextArea("EstadoMovInmovMatIntInvInmob", "5.1. Estado de movimientos del inmovilizado material, intangible e inversiones inmobiliarias", "Los movimientos durante el ejercicio de cada uno de estos epígrafes y de sus correspondientes amortizaciones acumuladas y correcciones valorativas por deterioro de valor acumuladas se resumen en las siguientes tablas.");

        // One grid receives all nine blocks, one after another.
        final GridFormPanel panel = createGrid();

        // Intangible gross-cost block: opening balance, additions, revaluation corrections,
        // disposals and closing balance, five rows each with a current and a prior field.
        addAmountSection(panel,"Inmovilizado intangible");
        addRangeSection(panel,"SALDO INICIAL BRUTO:", form.intangibleInitialBalance, form.priorIntangibleInitialBalance);
        addRangeSection(panel,"(+) Entradas:", form.intangibleAdditions, form.priorIntangibleAdditions);
        addRangeSection(panel,"(+) Correcciones de valor por actualización:", form.intangibleCorrections, form.priorIntangibleCorrections);
        addRangeSection(panel,"(-) Salidas:", form.intangibleDisposals, form.priorIntangibleDisposals);
        addRangeSection(panel,"SALDO FINAL BRUTO:", form.intangibleFinalBalance, form.priorIntangibleFinalBalance);

        // Three-unit spacer between blocks; every block except the last one, real-estate
        // impairment, is followed by one.
        addSpacerRow(panel, 3);

        // Group for the current column: the closing-balance field comes first, followed by the
        // four rows from opening balance to disposals in grid order. The prior-column group right
        // after it uses the matching prior fields.
        form.addSumatorio(new DecimalField[]{
                form.intangibleFinalBalance,
                form.intangibleInitialBalance, form.intangibleAdditions, form.intangibleCorrections, form.intangibleDisposals
        });
        form.addSumatorio(new DecimalField[]{
                form.priorIntangibleFinalBalance,
                form.priorIntangibleInitialBalance, form.priorIntangibleAdditions, form.priorIntangibleCorrections, form.priorIntangibleDisposals
        });

        // Accumulated amortization of intangibles has six rows rather than five, adding separate
        // lines for revaluation effects and for acquisitions or transfers. It reuses the
        // gross-cost labels for its opening and closing rows.
        addAmountSection(panel,"Amortización inmovilizado intangible");
        addRangeSection(panel,"SALDO INICIAL BRUTO:", form.accumulatedIntangibleInitial, form.priorAccumulatedIntangibleInitial);
        addRangeSection(panel,"(+) Aumento por dotaciones:", form.accumulatedIntangibleCharges, form.priorAccumulatedIntangibleCharges);
        addRangeSection(panel,"(+) Aum. amort. acum. por efecto de actualización:", form.accumulatedIntangibleRevaluation, form.priorAccumulatedIntangibleRevaluation);
        addRangeSection(panel,"(+) Aumentos por adquisiciones o traspasos:", form.accumulatedIntangibleTransfers, form.priorAccumulatedIntangibleTransfers);
        addRangeSection(panel,"(-) Disminuciones por salidas, bajas y traspasos:", form.accumulatedIntangibleDisposals, form.priorAccumulatedIntangibleDisposals);
        addRangeSection(panel,"SALDO FINAL BRUTO:", form.accumulatedIntangibleFinal, form.priorAccumulatedIntangibleFinal);

        addSpacerRow(panel, 3);

        // Six-field groups here: the closing field, then the five rows from opening balance to
        // disposals.
        form.addSumatorio(new DecimalField[]{
                form.accumulatedIntangibleFinal,
                form.accumulatedIntangibleInitial, form.accumulatedIntangibleCharges, form.accumulatedIntangibleRevaluation, form.accumulatedIntangibleTransfers, form.accumulatedIntangibleDisposals
        });
        form.addSumatorio(new DecimalField[]{
                form.priorAccumulatedIntangibleFinal,
                form.priorAccumulatedIntangibleInitial, form.priorAccumulatedIntangibleCharges, form.priorAccumulatedIntangibleRevaluation, form.priorAccumulatedIntangibleTransfers, form.priorAccumulatedIntangibleDisposals
        });

        // Intangible impairment block: opening balance, impairment corrections, reversals,
        // disposals and closing balance, five rows.
        addAmountSection(panel,"Deterioro inmovilizado intangible");
        addRangeSection(panel,"SALDO INICIAL BRUTO:", form.intangibleImpairmentInitial, form.priorIntangibleImpairmentInitial);
        addRangeSection(panel,"(+) Correcciones valorativas por deterioro:", form.intangibleImpairmentCorrections, form.priorIntangibleImpairmentCorrections);
        addRangeSection(panel,"(-) Reversión de correc. valorativas por deterioro:", form.intangibleImpairmentReversals, form.priorIntangibleImpairmentReversals);
        addRangeSection(panel,"(-) Disminuciones por salidas, bajas o traspasos:", form.intangibleImpairmentDisposals, form.priorIntangibleImpairmentDisposals);
        addRangeSection(panel,"SALDO FINAL BRUTO:", form.intangibleImpairmentFinal, form.priorIntangibleImpairmentFinal);

        addSpacerRow(panel, 3);

        // The closing impairment field leads the group, as the closing field does in every block
        // of this section.
        form.addSumatorio(new DecimalField[]{

                form.intangibleImpairmentFinal,
                form.intangibleImpairmentInitial, form.intangibleImpairmentCorrections, form.intangibleImpairmentReversals, form.intangibleImpairmentDisposals
        });
        form.addSumatorio(new DecimalField[]{

                form.priorIntangibleImpairmentFinal,
                form.priorIntangibleImpairmentInitial, form.priorIntangibleImpairmentCorrections, form.priorIntangibleImpairmentReversals, form.priorIntangibleImpairmentDisposals
        });

        // Material assets repeat the intangible gross-cost layout row for row, using
        // material-prefixed fields.
        addAmountSection(panel,"Inmovilizado material");
        addRangeSection(panel,"SALDO INICIAL BRUTO:", form.materialInitialBalance, form.priorMaterialInitialBalance);
        addRangeSection(panel,"(+) Entradas:", form.materialAdditions, form.priorMaterialAdditions);
        addRangeSection(panel,"(+) Correcciones de valor por actualización:", form.materialCorrections, form.priorMaterialCorrections);
        addRangeSection(panel,"(-) Salidas:", form.materialDisposals, form.priorMaterialDisposals);
        addRangeSection(panel,"SALDO FINAL BRUTO:", form.materialFinalBalance, form.priorMaterialFinalBalance);

        addSpacerRow(panel, 3);

        // Same group shape as the intangible gross-cost block: the closing field first, then
        // opening balance, additions, corrections and disposals.
        form.addSumatorio(new DecimalField[]{
                form.materialFinalBalance,
                form.materialInitialBalance, form.materialAdditions, form.materialCorrections, form.materialDisposals
        });
        form.addSumatorio(new DecimalField[]{
                form.priorMaterialFinalBalance,
                form.priorMaterialInitialBalance, form.priorMaterialAdditions, form.priorMaterialCorrections, form.priorMaterialDisposals
        });

        // Material amortization mirrors the intangible amortization block, with six rows and
        // accumulatedMaterial fields.
        addAmountSection(panel,"Amortización inmovilizado material");
        addRangeSection(panel,"SALDO INICIAL BRUTO:", form.accumulatedMaterialInitial, form.priorAccumulatedMaterialInitial);
        addRangeSection(panel,"(+) Aumento por dotaciones:", form.accumulatedMaterialCharges, form.priorAccumulatedMaterialCharges);
        addRangeSection(panel,"(+) Aum. amort. acum. por efecto de actualización:", form.accumulatedMaterialRevaluation, form.priorAccumulatedMaterialRevaluation);
        addRangeSection(panel,"(+) Aumentos por adquisiciones o traspasos:", form.accumulatedMaterialTransfers, form.priorAccumulatedMaterialTransfers);
        addRangeSection(panel,"(-) Disminuciones por salidas, bajas y traspasos:", form.accumulatedMaterialDisposals, form.priorAccumulatedMaterialDisposals);
        addRangeSection(panel,"SALDO FINAL BRUTO:", form.accumulatedMaterialFinal, form.priorAccumulatedMaterialFinal);

        addSpacerRow(panel, 3);

        // Six-field groups, one per column, led by accumulatedMaterialFinal and its prior
        // counterpart.
        form.addSumatorio(new DecimalField[]{
                form.accumulatedMaterialFinal,
                form.accumulatedMaterialInitial, form.accumulatedMaterialCharges, form.accumulatedMaterialRevaluation, form.accumulatedMaterialTransfers, form.accumulatedMaterialDisposals
        });
        form.addSumatorio(new DecimalField[]{
                form.priorAccumulatedMaterialFinal,
                form.priorAccumulatedMaterialInitial, form.priorAccumulatedMaterialCharges, form.priorAccumulatedMaterialRevaluation, form.priorAccumulatedMaterialTransfers, form.priorAccumulatedMaterialDisposals
        });

        // Material impairment has five rows in the same order as the intangible impairment block.
        addAmountSection(panel,"Deterioro inmovilizado material");
        addRangeSection(panel,"SALDO INICIAL BRUTO:", form.materialImpairmentInitial, form.priorMaterialImpairmentInitial);
        addRangeSection(panel,"(+) Correcciones valorativas por deterioro:", form.materialImpairmentCorrections, form.priorMaterialImpairmentCorrections);
        addRangeSection(panel,"(-) Reversión de correc. valorativas por deterioro:", form.materialImpairmentReversals, form.priorMaterialImpairmentReversals);
        addRangeSection(panel,"(-) Disminuciones por salidas, bajas o traspasos:", form.materialImpairmentDisposals, form.priorMaterialImpairmentDisposals);
        addRangeSection(panel,"SALDO FINAL BRUTO:", form.materialImpairmentFinal, form.priorMaterialImpairmentFinal);

        addSpacerRow(panel, 3);

        // Material impairment groups, led by materialImpairmentFinal and its prior counterpart.
        form.addSumatorio(new DecimalField[]{

                form.materialImpairmentFinal,
                form.materialImpairmentInitial, form.materialImpairmentCorrections, form.materialImpairmentReversals, form.materialImpairmentDisposals
        });
        form.addSumatorio(new DecimalField[]{

                form.priorMaterialImpairmentFinal,
                form.priorMaterialImpairmentInitial, form.priorMaterialImpairmentCorrections, form.priorMaterialImpairmentReversals, form.priorMaterialImpairmentDisposals
        });

        // Real-estate gross-cost block, the third family, laid out like the other two gross-cost
        // blocks.
        addAmountSection(panel,"Inversiones inmobiliarias");
        addRangeSection(panel,"SALDO INICIAL BRUTO:", form.realEstateInitial, form.priorRealEstateInitial);
        addRangeSection(panel,"(+) Entradas:", form.realEstateAdditions, form.priorRealEstateAdditions);
        addRangeSection(panel,"(+) Correcciones de valor por actualización:", form.realEstateCorrections, form.priorRealEstateCorrections);
        addRangeSection(panel,"(-) Salidas:", form.realEstateDisposals, form.priorRealEstateDisposals);
        addRangeSection(panel,"SALDO FINAL BRUTO:", form.realEstateFinal, form.priorRealEstateFinal);

        addSpacerRow(panel, 3);

        // Current and prior groups for the real-estate cost block, each led by its closing field.
        form.addSumatorio(new DecimalField[]{
                form.realEstateFinal,
                form.realEstateInitial, form.realEstateAdditions, form.realEstateCorrections, form.realEstateDisposals
        });
        form.addSumatorio(new DecimalField[]{
                form.priorRealEstateFinal,
                form.priorRealEstateInitial, form.priorRealEstateAdditions, form.priorRealEstateCorrections, form.priorRealEstateDisposals
        });

        // Real-estate amortization has six rows, like the other amortization blocks.
        addAmountSection(panel,"Amortización inversiones inmobiliarias");
        addRangeSection(panel,"SALDO INICIAL BRUTO:", form.accumulatedRealEstateInitial, form.priorAccumulatedRealEstateInitial);
        addRangeSection(panel,"(+) Aumento por dotaciones:", form.accumulatedRealEstateCharges, form.priorAccumulatedRealEstateCharges);
        addRangeSection(panel,"(+) Aum. amort. acum. por efecto de actualización:", form.accumulatedRealEstateRevaluation, form.priorAccumulatedRealEstateRevaluation);
        addRangeSection(panel,"(+) Aumentos por adquisiciones o traspasos:", form.accumulatedRealEstateTransfers, form.priorAccumulatedRealEstateTransfers);
        addRangeSection(panel,"(-) Disminuciones por salidas, bajas y traspasos:", form.accumulatedRealEstateDisposals, form.priorAccumulatedRealEstateDisposals);
        addRangeSection(panel,"SALDO FINAL BRUTO:", form.accumulatedRealEstateFinal, form.priorAccumulatedRealEstateFinal);

        addSpacerRow(panel, 3);

        // Six-field groups for real-estate amortization, with the closing field first.
        form.addSumatorio(new DecimalField[]{
                form.accumulatedRealEstateFinal,
                form.accumulatedRealEstateInitial, form.accumulatedRealEstateCharges, form.accumulatedRealEstateRevaluation, form.accumulatedRealEstateTransfers, form.accumulatedRealEstateDisposals
        });
        form.addSumatorio(new DecimalField[]{
                form.priorAccumulatedRealEstateFinal,
                form.priorAccumulatedRealEstateInitial, form.priorAccumulatedRealEstateCharges, form.priorAccumulatedRealEstateRevaluation, form.priorAccumulatedRealEstateTransfers, form.priorAccumulatedRealEstateDisposals
        });

        // Last block, real-estate impairment. No spacer follows it, so the grid ends directly
        // after its closing row.
        addAmountSection(panel,"Deterioro inversiones inmobiliarias");
        addRangeSection(panel,"SALDO INICIAL BRUTO:", form.realEstateImpairmentInitial, form.priorRealEstateImpairmentInitial);
        addRangeSection(panel,"(+) Correcciones valorativas por deterioro:", form.realEstateImpairmentCorrections, form.priorRealEstateImpairmentCorrections);
        addRangeSection(panel,"(-) Reversión de correc. valorativas por deterioro:", form.realEstateImpairmentReversals, form.priorRealEstateImpairmentReversals);
        addRangeSection(panel,"(-) Disminuciones por salidas, bajas o traspasos:", form.realEstateImpairmentDisposals, form.priorRealEstateImpairmentDisposals);
        addRangeSection(panel,"SALDO FINAL BRUTO:", form.realEstateImpairmentFinal, form.priorRealEstateImpairmentFinal);

        // Final pair of groups. The eighteen addSumatorio calls in this constructor all come in
        // current/prior pairs: nine blocks, two groups each.
        form.addSumatorio(new DecimalField[]{
                form.realEstateImpairmentFinal,
                form.realEstateImpairmentInitial, form.realEstateImpairmentCorrections, form.realEstateImpairmentReversals, form.realEstateImpairmentDisposals
        });
        form.addSumatorio(new DecimalField[]{
                form.priorRealEstateImpairmentFinal,
                form.priorRealEstateImpairmentInitial, form.priorRealEstateImpairmentCorrections, form.priorRealEstateImpairmentReversals, form.priorRealEstateImpairmentDisposals
        });

        // Called once, after all nine blocks and their groups are in place.
        addWidgetRow(panel);

        // Two notes follow the grid: real-estate investment detail and significant headings. Each
        // is built by crearCampoNota with an identifier, a heading and preset text, stored in a
        // form field, then added as a row.
        addRow(form.investmentNotesPanel = form.crearCampoNota("DetalleInvInmob", "Inversiones inmobiliarias", "No hay inversiones inmobiliarias en el balance."));
        addRow(form.investmentTablePanel = form.crearCampoNota("EpigrafeSignificativo", "Epígrafe significativo", "No existe ningún epígrafe significativo, ni por su naturaleza, ni por su importe, y por tanto, no se adjunta información adicional."));

        // The finance-lease text area (5.2) closes the section; its component is kept in
        // investmentTotalPanel.
        form.investmentTotalPanel = addTextArea("ArrendamientosFinancieros", "5.2. Arrendamientos financieros y otras operaciones de naturaleza similar sobre activos no corrientes", "La sociedad no posee arrendamientos financieros ni otras operaciones de naturaleza similar sobre activos corrientes.");
    }
}
