/*
 * Turns receipt records from a single database query into printable pages. Each page holds several
 * record slots, and each record repeats as many times as the owner's copy count. The constructor
 * builds and runs the query once and keeps the statement and result set open. Each pageAt call
 * then carries on reading from where the previous page stopped, so pages must be asked for in
 * order. Each slot is a grid row that the add methods fill by reading columns of the current
 * record and placing labels and text blocks at bounds taken from the owner's settings. release
 * closes the statement once the job no longer needs pages.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.Closer;

class ReceiptPrintPage extends PageSource {

    /**
     * The statement and its result set stay open across pageAt calls, and the cursor position is
     * the only record of how far printing has got.
     */
    private PreparedStatement statement;
    private ResultSet rows;
    /**
     * Counts the copies of the current record already placed; starting at owner.copies makes the
     * very first slot fetch the first record.
     */
    private int copyIndex;
    final ReceiptPrintJob owner;

    ReceiptPrintPage(ReceiptPrintJob owner, Rectangle bounds, Connection dbConnection, DataRow parameters) throws SQLException {
        super(bounds);
        this.owner = owner;
        copyIndex = owner.copies;

        // составить набор данных
        StringBuilder queryText =new StringBuilder();
        // The add methods read these columns back by exactly these labels, alias prefixes included
        // (M.SIMBOLO, B.IBAN, CX.NOMBREF and so on).
        queryText.append("SELECT CODIGO,DOCUMENTO,FECHADOC,FECHAVEN,IMPORTE,");
        queryText.append("CLAUSULAS,CLIENTE,CX.NOMBREF,CX.NOMBREC,CX.CPOSTAL,");
        queryText.append("CX.DOMICILIO,CX.DOMICILIO2,CX.POBLACION,CX.PROVINCIA,");
        queryText.append("CX.PAIS,M.SIMBOLO,M.NOMBRE,");
        queryText.append("B.IBAN,B.ENTIDAD,B.SUCURSAL,B.DCONTROL,B.CUENTA,");
        queryText.append("B.NOMBRE,B.DOMICILIO,B.DOMICILIO2,");
        queryText.append("B.CPOSTAL,B.POBLACION,B.PROVINCIA ");

        queryText.append("FROM RECIBOS,CLIENTES C,CONTACTOS CX,");
        queryText.append("MONEDAS M,CLICUBAN B ");

        queryText.append("WHERE CLIENTE=C.CODIGO ");
        queryText.append("AND C.TIPO=CX.TIPO AND CLIENTE=CX.CODIGO ");
        queryText.append("AND C.MONEDA=M.CODIGO ");
        // The *= operator is the legacy outer-join form, so a receipt whose client has no matching
        // bank row still comes back with null B columns, which addAccount and addBankAddress test
        // for.
        queryText.append("AND CLIENTE*=B.CLIENTE AND C.CUEBAN*=B.CODIGO ");

        // Each optional filter adds a placeholder only when its parameter is non-null; the binding
        // block below tests the same names in the same order, because placeholders are numbered by
        // position.
        if (!parameters.isNullByName("DOCUMENTO")) queryText.append("AND DOCUMENTO=? ");
        if (!parameters.isNullByName("ANYO")) queryText.append("AND ANYO=? ");
        if (!parameters.isNullByName("SERIE")) queryText.append("AND SERIE=? ");
        if (!parameters.isNullByName("NUMERO")) queryText.append("AND NUMERO=? ");

        queryText.append("ORDER BY CLIENTE,FECHAVEN,CODIGO");

        // The INDEX text after ORDER BY takes CLIENTE and, only when CODIGO is also given,
        // FECHAVEN and CODIGO; a CODIGO without CLIENTE adds nothing.
        if (!parameters.isNullByName("CLIENTE")) {
            queryText.append(" INDEX CLIENTE=?");
            if (!parameters.isNullByName("CODIGO")) queryText.append(",FECHAVEN=?,CODIGO=?");
        }

        // param counts placeholders from 1 as JDBC requires; for example, with only ANYO and SERIE
        // set, ANYO binds to 1 and SERIE to 2.
        int param = 1;
        statement = dbConnection.prepareStatement(queryText.toString());
        try {

        if (!parameters.isNullByName("DOCUMENTO"))
            statement.setObject(param++, parameters.getValueByName("DOCUMENTO"));

        if (!parameters.isNullByName("ANYO"))
            statement.setObject(param++, parameters.getValueByName("ANYO"));

        if (!parameters.isNullByName("SERIE"))
            statement.setObject(param++, parameters.getValueByName("SERIE"));

        if (!parameters.isNullByName("NUMERO"))
            statement.setObject(param++, parameters.getValueByName("NUMERO"));

        if (!parameters.isNullByName("CLIENTE")) {
            statement.setObject(param++, parameters.getValueByName("CLIENTE"));

            if (!parameters.isNullByName("CODIGO")) {
                // FECHAVEN is bound whenever CODIGO is non-null, to match the
                // ",FECHAVEN=?,CODIGO=?" text appended above.
                statement.setObject(param++, parameters.getValueByName("FECHAVEN"));
                statement.setObject(param++, parameters.getValueByName("CODIGO"));
            }
        }

        rows = statement.executeQuery();
        } catch (SQLException e) {
            // If binding or execution fails the constructor throws, so no object exists on which
            // release could be called; the statement is closed here instead, and a failure while
            // closing is attached to the original exception rather than replacing it.
            try { statement.close(); } catch (SQLException closeError) { e.addSuppressed(closeError); }
            throw e;
        }
    }

    // сформировать очередную страницу
    @Override
    public InsetBox pageAt(int page) throws SQLException {
        InsetBox pageContent = newPage();

        // оборотная сторона
        if (owner.settings.duplex && (page % 2 == 0)) {
            // With duplex on, every even page number comes back empty as a back side. No record is
            // read and copyIndex is untouched, so the next odd page resumes where printing
            // stopped.
            return pageContent;
        }

        // создаем следующую строку документа
        for (int rowIndex = 0; rowIndex < owner.settings.rowsPerPage; rowIndex++) {

            // перейти к следующей записи?
            if (copyIndex >= owner.copies) {
                // The next record is read only after every copy of the current one has been
                // placed, and copyIndex carries over between calls. With copies 2 and rowsPerPage
                // 3, page one holds A, A, B and page two holds B, C, C. When the result set runs
                // out, the loop stops and leaves the remaining slots empty.
                if (rows.next()) {
                    copyIndex = 0;
                    // pagesPrinted grows by one per record fetched, not per page or per copy.
                    owner.pagesPrinted++;

                    // сохранить код печатаемой записи
                    owner.menu.addPrinted(rows.getObject("CODIGO"));
                } else break;
            }

            // формируем строку документа
            copyIndex++;

            // Each slot gets its own grid built for its index, so rowIndex decides where on the
            // page the record lands.
            ScaledGrid row = owner.settings.createRow(rowIndex);
            pageContent.addChild(row);

            // All the add calls read the current record, so they must finish before the loop's
            // next rows.next().
            addText(row, owner.settings.documentBounds, rows.getString("DOCUMENTO"));
            addAmount(row);
            addAmountWords(row);
            addField(row, owner.settings.dateDocBounds, "FECHADOC");
            addField(row, owner.settings.dateDueBounds, "FECHAVEN");
            addClauses(row);
            addAccount(row);
            addClient(row);
            addBankAddress(row);
            addClientAddress(row);
        }

        // null comes back only when no slot was filled, for example once the records ran out on
        // the previous page; a partly filled last page is still returned.
        return pageContent.hasChildren() ? pageContent : null;
    }

    // закрыть набор данных, когда задание отпускает страницы
    @Override
    public void release() {
        // Closing the statement also closes its result set under JDBC rules, so rows needs no
        // close of its own.
        new Closer(statement).close();
    }

    // добавить в строку текст поля
    private void addText(ScaledGrid row, Rectangle bounds, String text) {

        // отступы текста внутри поля
        int hOffset = 4, hSize = hOffset * 2,
            vOffset = 1 + (FontStyle.body.getAscent() + FontStyle.body.getDescent()) / 2;

        // The text is inset 4 on the left and loses 8 in width. It sits 1 plus half a body line
        // below the top: body ascent 10 and descent 3 give 1 + 13 / 2 = 7 by integer division. The
        // height shrinks by the same 7, so the bottom edge stays put.
        row.add(new Label(bounds.x + hOffset, bounds.y + vOffset, 
                bounds.width - hSize, bounds.height - vOffset,
                text, FontStyle.small, null, Color.black));
    }

    // добавить сумму
    private void addAmount(ScaledGrid row) throws SQLException {
        BigDecimal amount = rows.getBigDecimal("IMPORTE");
        // Only a positive amount gets the light background; zero and negative amounts get none.
        Color bgColor = amount.signum() > 0 ?PageUnits.getLightColor() : null;

        // This label carries the caption text from settings at the top left; the value itself is
        // added as a second, small-font label in the same bounds by addText below.
        Label label = new Label(owner.settings.amountBounds, owner.settings.amount, FontStyle.body,
                                bgColor, Color.black, PageUnits.getTextColor());
        label.setAlignment(HAlign.LEFT, VerticalAlign.TOP);
        row.add(label);

        // добавить текстовое представление
        StringBuilder builder = new StringBuilder();
        builder.append(owner.settings.amountFormatter.format(amount));
        builder.append(" ").append(rows.getString("M.SIMBOLO"));
        // The value is the formatted amount, a space and the currency symbol, padded with
        // asterisks to the full field width.
        String text = padWithAsterisks(builder.toString(), owner.settings.amountBounds.width);

        addText(row, owner.settings.amountBounds, text);
    }

    // добавить сумму прописью
    private void addAmountWords(ScaledGrid row) throws SQLException {
        // Rounding to cents first keeps the two parts consistent. For example, -1234.565 becomes
        // -1234.57 and is negated to 1234.57 with negative set. It then splits into 1234 and 0.57,
        // and DecimalConstants.hundred scales the 0.57 into the cents count.
        BigDecimal amount = rows.getBigDecimal("IMPORTE").setScale(2, RoundingMode.HALF_UP);
        boolean negative = amount.signum() < 0;
        if (negative) amount = amount.negate();

        // получить целую и дробную часть
        BigDecimal wholePart = amount.setScale(0, RoundingMode.DOWN);
        BigDecimal fracPointPart = amount.subtract(wholePart).multiply(DecimalConstants.hundred);

        // сумму прописью
        StringBuilder builder = new StringBuilder();
        // The whole part goes to NumberToWords as an int, followed by the currency name. The cents
        // phrase is added only when the cents are non-zero, so 1234.00 prints none.
        builder.append(NumberToWords.toWords(wholePart.intValue())).append(' ').append(rows.getString("M.NOMBRE"));

        if (fracPointPart.signum() != 0)
            builder.append(" con ").append(NumberToWords.toWords(fracPointPart.intValue())).append(" céntimos");

        // выбор текста в зависимости от знака
        String text = negative ? owner.settings.amountWordsAlt : owner.settings.amountWords;
        // A negative amount swaps the caption to the alternate text, while the words describe the
        // absolute value.
        Label label = new Label(owner.settings.amountWordsBounds, text, FontStyle.body,
                                null, Color.black, PageUnits.getTextColor());
        label.setAlignment(HAlign.LEFT, VerticalAlign.TOP);
        row.add(label);

        // сумма прописью
        text = padWithAsterisks(builder.toString(), owner.settings.amountWordsBounds.width);
        addText(row, owner.settings.amountWordsBounds, text);
    }

    // окружить текст звездочками до заданной ширины
    private String padWithAsterisks(String text, int width) {
        // The text is measured in the small font, the same font addText draws with; text as wide
        // as the field or wider is returned unchanged.
        double textWidth = FontStyle.small.stringWidth(text);

        // окружить звёздочками
        if (textWidth < width) {
            // оценка числа звёздочек
            double asteriskWidth = FontStyle.small.stringWidth("********************");
            // Twenty asterisks are measured to get the width of one, and multiplying the gap by 10
            // instead of 20 gives the count for a single side. Field 200, text 120 and twenty
            // asterisks 100 give (200 - 120) * 10 / 100 = 8 per side, 16 in all, filling the 80
            // gap. The cast truncates, and the two spaces added around the text are not counted.
            int asteriskCount = (int) ((width - textWidth) * 10d / asteriskWidth);

            // создаем строку из звёздочек
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < asteriskCount; i++) builder.append('*');

            // Equal counts on both sides keep the text centred among the asterisks.
            builder.append(' ').append(text).append(' ');

            for (int i = 0; i < asteriskCount; i++) builder.append('*');

            text = builder.toString();
        }

        return text;
    }

    // добавить поле даты
    private void addField(ScaledGrid row, Rectangle bounds, String columnName)
            throws SQLException {

        // Serves both FECHADOC and FECHAVEN; the column value is handed to dateFormatter as the
        // raw object.
        addText(row, bounds, owner.settings.dateFormatter.format(rows.getObject(columnName)));
    }

    // добавить пояснения
    private void addClauses(ScaledGrid row) throws SQLException {
        // Skipped entirely when the layout has no clauses area. A record's own CLAUSULAS wins over
        // the default clausesText, and with both null nothing is drawn.
        if (owner.settings.clausesBounds != null) {

            String text = rows.getString("CLAUSULAS");
            if (text == null)
                text = owner.settings.clausesText;

            if (text != null)
                addText(row, owner.settings.clausesBounds, text);
        }
    }

    // добавить счёт
    private void addAccount(ScaledGrid row) throws SQLException {
        if (owner.settings.accountBounds != null) {

            String bankCode = rows.getString("B.IBAN"),
                    bankSwift = rows.getString("B.ENTIDAD");
            // A null IBAN counts as empty so that length checks and concatenation work below.
            if (bankCode == null) bankCode = "";

            // When the IBAN has at most 4 characters and ENTIDAD is present, the domestic parts
            // are appended with dashes. AB12, 1111, 2222, 33 and 4444444444 give
            // AB12-1111-2222-33-4444444444, and an empty IBAN drops the leading dash. A longer
            // IBAN is printed on its own.
            if (bankCode.length() <= 4 && bankSwift != null) {
                if (bankCode.length() > 0) bankCode += "-";

                bankCode +=
                    bankSwift + "-" + rows.getString("B.SUCURSAL") +
                    "-" + rows.getString("B.DCONTROL") +
                    "-" + rows.getString("B.CUENTA");
            }

            // Nothing is drawn when neither the IBAN nor the domestic parts produced text.
            if (!bankCode.isEmpty())
                addText(row, owner.settings.accountBounds, bankCode);
        }
    }

    // добавить код клиента
    private void addClient(ScaledGrid row) throws SQLException {
        // Drawn only when the layout has a client area, using the toString of whatever object the
        // driver returns for CLIENTE.
        if (owner.settings.clientBounds != null)
            addText(row, owner.settings.clientBounds, rows.getObject("CLIENTE").toString());
    }

    // добавить адрес банка
    private void addBankAddress(ScaledGrid row) throws SQLException {
        String name = rows.getString("B.NOMBRE");
        // A null bank name, as when no bank row matched the outer join, skips the whole bank
        // block, whatever the other B columns hold.
        if (name == null) return;

        String address = rows.getString("B.DOMICILIO"),
                address2 = rows.getString("B.DOMICILIO2"),
                zipCode = rows.getString("B.CPOSTAL"),
                city = rows.getString("B.POBLACION"),
                state = rows.getString("B.PROVINCIA");

        // создаем многострочный текст
        TextBlock block = owner.settings.topBox.createText();
        // The block comes from the owner's topBox and is added to the row before it is filled;
        // lines follow in the order name, street lines, postcode and city, province, with nulls
        // skipped.
        row.add(block);

        block.append((Object) name);
        if (address != null) block.append((Object) address);
        if (address2 != null) block.append((Object) address2);

        // Postcode and city share one line, two spaces apart, only when both exist; otherwise
        // whichever exists is appended alone.
        if (zipCode != null && city != null) block.append((Object) (zipCode + "  " + city));
        else {
            if (zipCode != null) block.append((Object) zipCode);
            if (city != null) block.append((Object) city);
        }

        if (state != null) block.append((Object) state);
    }

    // добавить адрес клиента
    private void addClientAddress(ScaledGrid row) throws SQLException {
        // Unlike the bank block, every client line is optional, and the block is added even when
        // all columns are null.
        String name = rows.getString("CX.NOMBREF"),
                company = rows.getString("CX.NOMBREC"),
                address = rows.getString("CX.DOMICILIO"),
                address2 = rows.getString("CX.DOMICILIO2"),
                zipCode = rows.getString("CX.CPOSTAL"),
                city = rows.getString("CX.POBLACION"),
                state = rows.getString("CX.PROVINCIA"),
                country = rows.getString("CX.PAIS");

        // создаем многострочный текст
        TextBlock block = owner.settings.bottomBox.createText();
        row.add(block);

        if (name != null) block.append((Object) name);
        if (company != null) block.append((Object) company);
        if (address != null) block.append((Object) address);
        if (address2 != null) block.append((Object) address2);

        if (zipCode != null && city != null) block.append((Object) (zipCode + "  " + city));
        else {
            if (zipCode != null) block.append((Object) zipCode);
            if (city != null) block.append((Object) city);
        }

        // State and country go through appendToLine rather than append. The "  -  " separator is
        // written only when both exist, so a lone state or a lone country gets no dash.
        if (state != null) {
            block.appendToLine(state);
            if (country != null) block.appendToLine("  -  ");
        }
        if (country != null) block.appendToLine(country);
    }
}
