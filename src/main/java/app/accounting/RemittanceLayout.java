/*
 * Works out the fixed layout of a remittance document at a size of 550 by 240. It keeps both the
 * computed field rectangles and a content group of static drawing that does not change between
 * records. The constructor copies settings into fields and nests a flow element for each field
 * into rows and columns. It then runs one layout pass, reads back every rectangle, and draws
 * captions, letterhead, signature, bank box frame, place imprint and copy stamp. The optional
 * clauses, account and client areas exist only when their settings flags are on. createRow builds
 * the grid for one record slot from the stored size, slot count and spacing.
 */
package app.accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;

// объект документа, включая внешнее представление
class RemittanceLayout {

    /**
     * The document size used by the layout pass, the content group and every grid from createRow.
     */
    private Dimension size;
    String clausesText;
    String amount;
    String amountWords;
    String amountWordsAlt;
    int rowsPerPage;
    /**
     * Spacing between record slots: the PAGSEPAR setting converted by PageUnits.toPixels and
     * passed to each grid.
     */
    private int pageSeparation;
    boolean colorOriginal;
    boolean colorCopy;
    boolean duplex;
    Group content;
    PaddedBox topBox, bottomBox;
    /**
     * Filled from the laid-out flow elements after page.layout() runs.
     */
    Rectangle documentBounds, amountBounds, dateDocBounds,
                            dateDueBounds, amountWordsBounds,
                            clausesBounds, accountBounds, clientBounds;
    private Rectangle placeBounds, paymentBounds, bankBounds, signatureBounds;
    /**
     * Built by addCopyStamp as a text block spanning from the date fields down to the middle of
     * the payment field.
     */
    Label copyStamp;

    DecimalFormatter amountFormatter;
    DateFormatter dateFormatter;
    final ReceiptPrintJob owner;

    RemittanceLayout(ReceiptPrintJob owner, DataRow settings) {
        this.owner = owner;
        // The size must be set before the page flow below, which takes its width and height.
        size = new Dimension(550, 240);

        loadSettings(settings);
        // Settings are loaded before the letterhead and flows, so every later step can use the
        // copied fields.
        HeaderInfo header = createLetterhead(settings);

        // объекты документа
        FlowElement documentRef =new FlowElement(),
                place =new FlowElement(),
                amountField =new FlowElement(),
                dateDoc =new FlowElement(),
                dateDue = new FlowElement(),
                amountWords =new FlowElement(),
                payment =new FlowElement(),
                bank =new FlowElement(),
                signature =new FlowElement();
        // These three fields exist only when the matching boolean setting is true. While one stays
        // null, its bounds field also stays null, and ReceiptPrintPage skips that field.
        FlowElement clauses = null,
                account = null,
                client = null;

        if (settings.getBooleanByName("XCUENTA"))
            account = new FlowElement();

        if (settings.getBooleanByName("XCLAUSULAS"))
            clauses = new FlowElement();

        if (settings.getBooleanByName("XCLIENTE"))
            client = new FlowElement();

        // строки документа
        PageFlow row1 =new PageFlow(false),
                        row2 =new PageFlow(false),
                        row3 =new PageFlow(true),
                        line1 =new PageFlow(true),
                        pageFlow =new PageFlow(true);

        // строка 1
        row1.add(documentRef, -1);
        // row1 holds the document reference, place and amount; row2 holds the two dates; row3
        // holds payment and bank with a gap of 5.
        row1.add(place, -1);
        row1.add(amountField, -1);

        // строка 2
        row2.add(dateDoc, -1);
        row2.add(dateDue, -1);

        // столбец платежа и банка
        row3.add(payment, -11);
        row3.addGap(5);
        row3.add(bank, -12);

        // столбец пояснений, счёта, клиента и подписи
        if (clauses != null) line1.add(clauses, 25);
        // With only one of account and client, that area takes the slot directly; with both, they
        // share a nested flow; with neither, the signature follows the clauses, or starts the
        // column if there are no clauses either.
        if (account != null && client == null) line1.add(account, 25);
        else if (account == null && client != null) line1.add(client, 25);
        else if (account != null && client != null) {
            PageFlow row1a =new PageFlow(false);
            row1a.add(account, -25);
            row1a.add(client, -10);
            line1.add(row1a, 25);
        }
        line1.addGap(5);
        line1.add(signature, -1);

        // нижний блок
        PageFlow leftSide =new PageFlow(false);
        // The payment and bank column sits beside the clauses, account, client and signature
        // column, 5 apart.
        leftSide.add(row3, -5);
        leftSide.addGap(5);
        leftSide.add(line1, -4);

        // поток верхнего уровня
        pageFlow.add(row1, 25);
        pageFlow.add(row2, 25);
        pageFlow.add(amountWords, 25);
        pageFlow.addGap(5);
        pageFlow.add(leftSide, -1);

        // разметить документ
        PageFlow page =new PageFlow(0, 0, size.width, size.height, false);
        // The header takes the top part, and the rest of the document fills the space below it
        // after a gap of 5.
        page.add(header, 80);
        page.addGap(5);
        page.add(pageFlow, -1);
        // A single layout pass positions the whole tree, and all getBounds calls follow it.
        page.layout();

        // границы объектов
        documentBounds = documentRef.getBounds();
        placeBounds = place.getBounds();
        amountBounds = amountField.getBounds();
        dateDocBounds = dateDoc.getBounds();
        dateDueBounds = dateDue.getBounds();
        amountWordsBounds = amountWords.getBounds();
        paymentBounds = payment.getBounds();
        bankBounds = bank.getBounds();
        signatureBounds = signature.getBounds();

        // заполнение объекта
        content =new Group(size);
        // The header block goes into content first, followed by the field captions, signature,
        // bank box frame and imprint.
        content.addChild(header.createBlock());

        // текстовые поля
        addTextField(documentBounds, settings, "DOCUMENTO");
        addTextField(placeBounds, settings, "LOCALIDAD");
        addTextField(dateDocBounds, settings, "FECHADOC");
        addTextField(dateDueBounds, settings, "FECHAVEN");
        addTextField(paymentBounds, settings, "DOMIPAGO");

        if (account != null) {
            // The optional areas get their caption from the CUENTA, CLAUSULAS or CLIENTE setting.
            accountBounds = account.getBounds();
            addTextField(accountBounds, settings, "CUENTA");
        }

        if (clauses != null) {
            clausesBounds = clauses.getBounds();
            addTextField(clausesBounds, settings, "CLAUSULAS");
        }

        if (client != null) {
            clientBounds = client.getBounds();
            addTextField(clientBounds, settings, "CLIENTE");
        }

        // подпись
        addSignature(settings);

        // область с адресом банка в поле места платежа
        topBox =new PaddedBox(paymentBounds.x, paymentBounds.y + FontStyle.body.getAscent(),
                paymentBounds.width, paymentBounds.height - FontStyle.body.getAscent());
        // topBox starts one body ascent below the top of the payment field, below its DOMIPAGO
        // caption, and keeps the field's width; unlike bottomBox, it is not rendered into content
        // here.
        topBox.setMargin(0, 9, 0, 7);

        // скруглённый прямоугольник с адресом клиента
        bottomBox =new PaddedBox(bankBounds);
        // bottomBox covers the bank field with a 2 border, rounded corners and a background, and
        // its frame is rendered into content once.
        bottomBox.setBorder(2, 2, 2, 2);
        bottomBox.setMargin(1, 7, 0, 7);
        bottomBox.setArc(10, 10);
        bottomBox.setBackground(PageUnits.getBackgroundColor());

        content.addChild(bottomBox.render());

        String imprint = settings.getStringByName("LOCALIDADV");
        if (imprint != null) {
            // Uses the same vertical offset as the per-record text in ReceiptPrintPage.addText but
            // no horizontal inset; drawn only when LOCALIDADV is set.
            int offset = 1 + (FontStyle.body.getAscent() + FontStyle.body.getDescent()) / 2;
            content.addChild(new Label(placeBounds.x, placeBounds.y + offset,
                    placeBounds.width, placeBounds.height - offset, imprint, 
                    FontStyle.small, null, Color.black));
        }

        // отметка "КОПИЯ"
        addCopyStamp(settings);
    }

    // скопировать настройки в виде полей объекта
    private void loadSettings(DataRow settings) {
        // rowsPerPage and pageSeparation feed createRow; the captions and formatters become plain
        // fields.
        rowsPerPage = settings.getIntByName("PAGFILAS");
        pageSeparation = PageUnits.toPixels(settings.getIntByName("PAGSEPAR"));

        clausesText = settings.getStringByName("CLAUSULASV");
        amount = settings.getStringByName("IMPORTE");
        amountWords = settings.getStringByName("IMPTXT");
        amountWordsAlt = settings.getStringByName("IMPTXTN");

        amountFormatter = createAmountFormatter(settings, 9, 2, true);
        dateFormatter = createDateFormatter(settings);

        colorOriginal = settings.getBooleanByName("COLORORG");
        colorCopy = settings.getBooleanByName("COLORCOP");
        duplex = settings.getBooleanByName("DUPLEX");
    }

    // создать данные заглавной части
    private HeaderInfo createLetterhead(DataRow settings) {
        // загрузить изображение
        ImageData image = null;
        // L.IMAGEN is optional; with no bytes, the letterhead gets a null image.
        byte[] picture = (byte[]) settings.getValueByName("L.IMAGEN");

        if (picture != null)
            image =new ImageData(picture);

        // прочесть текстовые поля
        String caption = settings.getStringByName("M.MEMBRETN"),
                text = settings.getStringByName("M.MEMBRETR");

        return new HeaderInfo(caption, text, image);
    }

    // добавить текстовое поле
    private void addTextField(Rectangle bounds, DataRow settings,
                                    String columnName) {
        // The caption text comes straight from the settings column of the same name and is passed
        // on as is, null included.
        Label label =new Label(bounds, settings.getStringByName(columnName),
                FontStyle.body, null, Color.black, PageUnits.getTextColor());
        label.setAlignment(HAlign.LEFT, VerticalAlign.TOP);
        content.addChild(label);
    }

    // добавить подпись
    private void addSignature(DataRow settings) {
        String legend = settings.getStringByName("FIRMA");
        byte[] picture = (byte[]) settings.getValueByName("F.IMAGEN");

        // изображение подписи
        if (picture != null) {
            // A copy is used so the shared signatureBounds stays whole for the legend. When there
            // is a legend, the image loses its height: small ascent 8 and descent 3 take 9.5 off a
            // height of 60, and the compound assignment truncates 50.5 to 50.
            Rectangle bounds =new Rectangle(signatureBounds);

            // учесть размеры надписи
            if (legend != null)
                bounds.height -= FontStyle.small.getAscent()
                                     + FontStyle.small.getDescent() / 2.0f;

            ImageData image =new ImageData(picture);
            content.addChild(new ImageBox(bounds, image));
        }

        // надпись
        if (legend != null) {
            // The legend is anchored bottom-centre within the full signature bounds, under the
            // shortened image area.
            Label label =new Label(signatureBounds, settings.getStringByName("FIRMA"),
                                FontStyle.small, null, Color.black);
            label.setAlignment(HAlign.CENTER, VerticalAlign.BOTTOM);
            content.addChild(label);
        }
    }

    // добавить штамп
    private void addCopyStamp(DataRow settings) {
        // The stamp spans from the left of the document date to the right edge of the due date,
        // and from the top of the dates to the middle of the payment field. dateDoc at x 10, y
        // 100, dateDue at x 200 with width 150, and payment at y 150 with height 60 give width 340
        // and height 80.
        copyStamp = ReportJob.createTextBlock(new Rectangle(dateDocBounds.x, dateDocBounds.y,
                dateDueBounds.x + dateDueBounds.width - dateDocBounds.x,
                paymentBounds.y + paymentBounds.height / 2 - dateDocBounds.y),
                settings.getStringByName("COPIA"), FontStyle.copy);
    }

    // создать строку документа
    ScaledGrid createRow(int row) {
        // Each call builds the grid for one slot index out of rowsPerPage slots, spaced by
        // pageSeparation, at the document size.
        return new ScaledGrid(owner.getDevice(), size, rowsPerPage, 1, 0, pageSeparation, row);
    }

    // создать формат отображения суммы
    private DecimalFormatter createAmountFormatter(DataRow settings,
                            int fractionDigits, int primaryMinDigits, boolean primaryGrouping) {

        // создаем средство форматирования и передаем ему параметры
        DecimalFormatter formatter =
                new DecimalFormatter(fractionDigits, primaryMinDigits, primaryGrouping);
        // COMADECIMAL chooses the decimal separator style for the amount formatter.
        formatter.setCommaDecimal(settings.getBooleanByName("COMADECIMAL"));

        return formatter;
    }

    // создать формат отображения даты
    private DateFormatter createDateFormatter(DataRow settings) {
        // The date pattern and the language both come from settings.
        return new DateFormatter(settings.getStringByName("FFECHA"), settings.getStringByName("LENGUAJE"));
    }
}
