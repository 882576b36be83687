package app.accounting;

/**
 * First page of the notes: the company data, the legal form and registry, the holders, the
 * presenter and the staff, all kept out of the totals.
 */
class ParametersSection extends ScrollFormPanel {

    /**
     * Fields go in on-screen order. Each addFieldWithText, followed by addComponent and newRow,
     * keeps two fields on one grid row, with the text labelling the second field.
     */
    ParametersSection(final AnnualAccountsForm form) {
        super(form, "Datos generales");

        addHeader("Datos de la empresa");
        final GridFormPanel company = createGrid();
        company.addFieldRow("NIF:", form.personalIdField);
        company.addFieldRow("Domicilio:", form.addressField);
        company.addFieldWithText("Código postal:", form.postalCodeField, "  Provincia:");
        company.addComponent(form.provinceField);
        company.newRow();
        company.addFieldRow("Población:", form.cityField);
        company.addFieldRow("Teléfonos:", form.faxField);
        company.addFieldRow("Teléfono:", form.phoneField);
        company.addFieldRow("e-mail:", form.emailField);
        company.addFieldWithText("Ejercicio desde:", form.yearStartSelector, "  hasta:");
        company.addComponent(form.yearEndSelector);
        company.newRow();
        company.addFieldRow("Actividad:", form.activityField);
        company.addFieldRow("Código CNAE:", form.cnaeCodeField);
        company.addFieldRow("Forma jurídica:", form.selectorField);
        company.addFieldRow("Primer administrador:", form.firstAdminField);
        addWidgetRow(company);

        addHeader("Registro mercantil");
        final GridFormPanel registry = createGrid();
        registry.addFieldRow("Registro:", form.registryOfficeField);
        registry.addFieldWithText("Tomo:", form.registryVolume, "  Folio:");
        registry.addComponent(form.registryFolio);
        registry.addLabel("  Hoja:");
        registry.addComponent(form.registryPage);
        registry.newRow();
        addWidgetRow(registry);
        // The registry text takes a full row below the grid.
        addRow(form.mercantileRegistryText);

        addHeader("Titulares");
        final GridFormPanel holders = createGrid();
        // One block per holder. holderNames sets the count, so every other holder array must be at
        // least as long.
        for (int i = 0; i < form.holderNames.length; i++) {
            holders.addFieldRow("Nombre:", form.holderNames[i]);
            holders.addFieldWithText("Tipo de NIF:", form.holderNifTypes[i], "  NIF:");
            holders.addComponent(form.holderNifs[i]);
            holders.addLabel("  País:");
            holders.addComponent(form.holderCountryCodes[i]);
            holders.newRow();
            holders.addFieldWithText("Fecha de nacimiento:", form.holderBirthDates[i], "  Nacionalidad:");
            holders.addComponent(form.holderNationalities[i]);
            holders.addLabel("  País de residencia:");
            holders.addComponent(form.holderResidenceCountries[i]);
            holders.newRow();
            holders.addFieldWithText("Participación directa %:", form.holderDirectStakes[i], "  indirecta %:");
            holders.addComponent(form.holderIndirectStakes[i]);
            holders.newRow();
            // Gap that separates one holder from the next.
            holders.addVerticalSpace(4);
        }
        addWidgetRow(holders);

        addHeader("Presentador");
        final GridFormPanel presenter = createGrid();
        presenter.addFieldRow("Nombre:", form.presenterName);
        presenter.addFieldRow("DNI:", form.presenterDni);
        presenter.addFieldRow("Domicilio:", form.presenterAddress);
        presenter.addFieldWithText("Población:", form.presenterCity, "  Código postal:");
        presenter.addComponent(form.presenterPostalCode);
        presenter.newRow();
        presenter.addFieldWithText("Teléfono:", form.presenterPhone, "  Fax:");
        presenter.addComponent(form.presenterFax);
        presenter.newRow();
        presenter.addFieldRow("e-mail:", form.presenterEmail);
        addWidgetRow(presenter);

        addHeader("Personal");
        // This value heads the first staff column and the value minus 1 heads the second. Each
        // addRangeSection passes the current field before the prior one to match.
        final int year = form.owner.company.getStartDays();
        final GridFormPanel staff = createGrid();
        // Empty caption over the column of row labels.
        addDefaultCaption(staff, "");
        addDefaultCaption(staff, Integer.toString(year));
        addDefaultCaption(staff, Integer.toString(year - 1));
        staff.newRow();
        addRangeSection(staff, "Fijos:", form.employeesFixed, form.priorEmployeesFixed);
        addRangeSection(staff, "No fijos:", form.employeesNonFixed, form.priorEmployeesNonFixed);
        addRangeSection(staff, "Hombres fijos:", form.employeesMenFixed, form.priorEmployeesMenFixed);
        addRangeSection(staff, "Hombres no fijos:", form.employeesMenNonFixed, form.priorEmployeesMenNonFixed);
        addRangeSection(staff, "Mujeres fijas:", form.employeesWomenFixed, form.priorEmployeesWomenFixed);
        addRangeSection(staff, "Mujeres no fijas:", form.employeesWomenNonFixed, form.priorEmployeesWomenNonFixed);
        addWidgetRow(staff);
    }
}
