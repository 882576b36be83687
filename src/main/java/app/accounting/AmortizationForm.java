package app.accounting;

import java.math.BigDecimal;

public class AmortizationForm extends FormFrame {

    CompanySettings settings;

    ValidatedTextField typeField = new IntegerField(2);
    ValidatedTextField codeField;
    ValidatedTextField fromField;
    ValidatedTextField toField;
    IntegerField decimalField = new IntegerField(2);
    ValidatedTextField descriptionField = new ValidatedTextField(40);

    TabbedPane tabs = new TabbedPane();
    AmortizationCard card;
    AmortizationLinesPanel detailPanel;

    WrapperTab documentsTab;

    public AmortizationForm(ApplicationWindow mainWindow, CompanySettings config) {
        super(mainWindow);
        setResizable(true);

        settings = config;

        // The card code field's width comes from the year-start level in the configuration.
        codeField = new IntegerField(settings.getYearStartLevel());

        fromField = new AccountField(config);
        toField = new AccountField(config);

        card =  new AmortizationCard(this);
        detailPanel = new AmortizationLinesPanel(this);
        documentsTab = new WrapperTab(this, card);
        
        card.setChainedForm(null);
        card.buildLayout();
    }

    public static QueryDialog createListWindow(ApplicationWindow mainWindow, CompanySettings config) {
        QueryDialog frame = new QueryDialog(mainWindow, "Fichas de amortización", "AMORTIZ", "TIPO,CODIGO");

        frame.addColumn("TIPO", "T", 2, "TIPO,CODIGO");
        frame.addColumn("CODIGO", "Código", config.getYearStartLevel(), "TIPO,CODIGO");
        frame.addLookupColumn("NOMBRE", "Nombre", 40, "NOMBRE,TIPO,CODIGO");

        frame.addInputField("TIPO", "CODIGO", "AMORTIP T");

        frame.selectKey("T.NOMBRE");

        frame.addLookup("TIPO,T.NOMBRE", "CODIGO,NOMBRE", mainWindow.getSearch("AMORTIP"));

        return frame;
    }

    public static BigDecimal round(BigDecimal amount) {
        return DepreciationLoader.usefulLife(amount);
    }

    /**
     * Compone un código de cuenta a partir del código de la ficha y asigna el resultado al campo dado. En caso de recibir como parámetro un
     * código de 4 dígitos lo completa para alcanzar la longitud de movimiento. <br>
     * Si no recibe parámetro, falta el código de la ficha o la longitud no es válida asigna un valor nulo.
     */
    void acceptMovementAccount(ValidatedTextField field, String code) {
        // Both the given code and the card's code must be present. If either is missing, the
        // target field is cleared.
        if (code == null || codeField.getObject() == null) {
            field.setObject(null);
        } else {
            int movementLen = settings.getMovementLevel();

            if (code.length() == movementLen)
                field.setObject(code);
            else {
                // Only a 4-character prefix can be padded; any other length that is not already
                // the movement length clears the field.
                if (code.length() != 4) {
                    field.setObject(null);
                } else {
                    StringBuilder builder = new StringBuilder(code);

                    builder.append(codeField.getObject());
                    // Zeros are inserted right after the 4-character prefix until the movement
                    // length is reached. For example, prefix "6810", card code 7 and length 8 give
                    // "68100007".
                    while (builder.length() < movementLen)
                        builder.insert(4, '0');

                    field.setObject(builder.toString());
                }
            }
        }
    }
}
