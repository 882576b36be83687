package app.accounting;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Bloque que divide un espacio agrupando sub-bloques en columnas alineadas.
 */
public class TableLayout extends Block implements Externalizable {

    // Columnas agregadas, indexadas por nombre
    private LinkedHashMap columns = new LinkedHashMap();
    // Columnas que no se subrayan por separado
    private HashSet hiddenColumns;
    // Columna agregada más reciente
    private TextBlock lastColumn;
    // Títulos de las columnas indexados por nombre
    private LinkedHashMap titles;
    // Reglas horizontales utilizadas como subrayados y separadores
    private ArrayList rules;
    // Bloques pintados antes que las reglas
    private ArrayList blocks;
    // Bloques de la fila actual cuyo ancho se distribuye en {@link #distributeWidths(int, int)}
    private ArrayList rowColumns;
    // Anotaciones pintadas después de las reglas
    private ArrayList overlays;

    // Nombres de las columnas de la fila actual, usados por {@link #distributeWidths(int, int)}
    private ArrayList rowNames;

    /** Métricas por defecto de la tabla */
    private FontStyle metrics;
    /** Altura tomada de la tabla original al copiarla */
    private int margin;

    /** Indica si {@link #updateLayout()} debe avanzar una línea; se desactiva al escribir en las columnas */
    private boolean autoFit = true;
    /** Indica si se agregan subrayados */
    private boolean enabled = true;
    /** Indica que los subrayados deben unir las columnas */
    private boolean spanning = true;

    public TableLayout() {
        this(0, 0, 0, 0);
    }

    public TableLayout(FontStyle metrics) {
        this(0, 0, 0, 0, metrics);
    }

    public TableLayout(Rectangle r, FontStyle metrics) {
        this(r.x, r.y, r.width, r.height, metrics);
    }

    public TableLayout(Dimension dim, FontStyle metrics) {
        this(0, 0, dim.width, dim.height, metrics);
    }

    public TableLayout(int x, int y, int width, int height) {
        this(x, y, width, height, FontStyle.DEFAULT);
    }

    public TableLayout(int x, int y, int width, int height, FontStyle metrics) {
        super(x, y, width, height);
        this.metrics = metrics;
    }

    public TableLayout(TableLayout col) {
        super(col.getBounds());

        metrics = col.metrics;
        margin = col.getMaxLineY();
        autoFit = col.autoFit;
        enabled = col.enabled;
        spanning = col.spanning;

        titles = col.titles;  // Compartido con la tabla original

        // Copiar columnas
        columns = new LinkedHashMap(col.columns.size());
        for (Iterator it = col.columns.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();

            lastColumn = new TextBlock((TextBlock) entry.getValue());
            putColumn((String) entry.getKey(), lastColumn);
        }

        if (col.hiddenColumns != null) {
            hiddenColumns = new HashSet();
            hiddenColumns.addAll(col.hiddenColumns);
        }

        if (col.rules != null) {
            rules = new ArrayList();
            rules.addAll(col.rules);
        }
        if (col.blocks != null) {
            blocks = new ArrayList();
            blocks.addAll(col.blocks);
        }
        if (col.overlays != null) {
            overlays = new ArrayList();
            overlays.addAll(col.overlays);
        }
    }

    /**
     * Devuelve los nombres de las columnas de la fila actual pendientes de distribuir.
     * @return copia de la lista de nombres.
     */
    public ArrayList getColumnNames() {
        return new ArrayList(rowNames);
    }

    /**
     * Distribuye los anchos de las columnas de la fila actual en todo el ancho de la tabla.
     * @see #distributeWidths(int, int)
     */
    public void fitWidth() {
        distributeWidths(0, getBounds().width);
    }

    /**
     * Distribuye los anchos de las columnas de la fila actual dentro del área dada.
     * @param bounds área en la cual distribuir las columnas con sus proporciones predefinidas.
     * @see #distributeWidths(int, int)
     */
    public void fitToBounds(Rectangle bounds) {
        distributeWidths(bounds.x, bounds.width);
    }

    /**
     * Toma las columnas agregadas en la fila y distribuye los anchos para llenar el área.
     * Las columnas agregadas con ancho negativo (por ejemplo con {@link #addColumn(String, FontStyle)})
     * reparten el espacio libre en proporción a dicho ancho; si no hay ninguna, se escalan todos los anchos.
     * @param x posición horizontal de la primera columna.
     * @param width el ancho total disponible para la fila.
     */
    public void distributeWidths(int x, int width) {
        // Column heights are forced to the table height first, so fixed and proportional columns
        // share one height before widths are touched.
        Rectangle r = getBounds();
        // Aplicar la altura de la tabla a todas las columnas
        for (Iterator it = columns.values().iterator(); it.hasNext(); ) {
            ((TextBlock) it.next()).getBounds().height = r.height;
        }
        // Los anchos negativos son proporciones del espacio libre, los positivos anchos fijos
        if (rowColumns != null && !rowColumns.isEmpty()) {
            // sumFixed collects the negative (proportional) widths and sum the positive (fixed)
            // widths; spacers from addSpacer count here too.
            int sumFixed = 0;
            int sum = 0;
            for (Iterator it = rowColumns.iterator(); it.hasNext(); ) {
                r = ((Block) it.next()).getBounds();
                if (r.width < 0) {
                    sumFixed += r.width;
                } else {
                    sum += r.width;
                }
            }
            // Fixed widths must fit the available width; the message asks the caller to reduce the
            // margin.
            if (width < sum) throw new IllegalStateException("No hay espacio suficiente. Es necesario reducir el margen.");
            assert sumFixed <= 0 && sum >= 0;
            // A row needs at least one proportional or one fixed column; an all-zero row would
            // divide by zero below.
            assert sumFixed < 0 || sum > 0;
            Rectangle last = null;
            int delta = width - sum;
            if (sumFixed < 0) {
                for (Iterator it = rowColumns.iterator(); it.hasNext(); ) {
                    r = ((Block) it.next()).getBounds();
                    if (r.width < 0) {
                        // Free space is split by weight: with width 300, fixed sum 100 and weights
                        // -1 and -3 (sumFixed -4), the columns get 50 and 150.
                        r.width = (last = r).width * (width - sum) / sumFixed;
                        delta -= r.width;
                    }
                }
            } else {
                // With no proportional columns, the named columns are scaled by width/sum; spacers
                // are not scaled because they have no name in rowNames.
                for (Iterator it = rowNames.iterator(); it.hasNext(); ) {
                    TextBlock col = (TextBlock) columns.get(it.next());
                    r = col.getBounds();
                    last = r;
                    // Integer division truncates, e.g. widths 33 and 67 scaled to 200 of 100 give
                    // 66 and 134; delta collects what truncation lost.
                    int newWidth = r.width * width / sum;
                    delta += r.width - newWidth;
                    r.width = newWidth;
                }
            }
            // The rounding remainder goes to the last adjusted column so the row fills exactly
            // width pixels.
            if (last != null && delta != 0) last.width += delta;  // Asignar el residuo del redondeo a la última columna ajustada
            // Distribuir horizontalmente
            for (Iterator it = rowColumns.iterator(); it.hasNext(); ) {
                r = ((Block) it.next()).getBounds();
                // Columns are placed left to right in insertion order, starting at x, so spacers
                // take up room between them.
                r.x = x;
                x += r.width;
            }
            if (titles != null) {
                for (Iterator it = rowNames.iterator(); it.hasNext(); ) {
                    String name = (String) it.next();
                    TextBlock col = getColumn(name);
                    // A title whose column uses other metrics gets its own column "titulo_" + name
                    // with the table metrics, the same bounds and alignment; putColumn throws if
                    // that row is distributed twice.
                    if (titles.containsKey(name) && metrics != col.getMetrics()) {
                        putColumn("titulo_" + name, new TextBlock(col.getBounds(), metrics, col.getAlign()));
                    }
                }
            }
            // Clearing both lists starts a new row; later addColumn calls build the next row.
            rowColumns.clear();  // Nueva fila
            rowNames.clear();
            // autoFit is turned off so updateLayout aligns the columns on the lowest line without
            // advancing an extra line.
            autoFit = false;
            updateLayout();
        }
    }


    // Métodos de adición de columnas

    /**
     * Agrega una columna en una posición fija; toma la posición vertical y la altura de la última columna agregada.
     * @param name nombre nuevo de la columna.
     * @param x posición horizontal del borde izquierdo de la columna.
     * @param width ancho de la columna, no negativo.
     */
    public void addColumn(String name, int x, int width) {
        addColumn(name, metrics, x, width, HAlign.LEFT);
    }

    /**
     * Agrega una columna en una posición fija; toma la posición vertical y la altura de la última columna agregada.
     * @param name etiqueta de la nueva columna.
     * @param x posición horizontal del borde izquierdo de la columna.
     * @param width ancho de la columna, no negativo.
     * @param halign alineamiento horizontal del contenido.
     */
    public void addColumn(String name, int x, int width, HAlign halign) {
        addColumn(name, metrics, x, width, halign);
    }

    /**
     * Agrega una columna en una posición fija; toma la posición vertical y la altura de la última columna agregada.
     * @param name etiqueta de la nueva columna.
     * @param metrics fuente de la columna.
     * @param x posición horizontal del borde izquierdo de la columna.
     * @param width ancho de la columna, no negativo.
     */
    public void addColumn(String name, FontStyle metrics, int x, int width) {
        addColumn(name, metrics, x, width, HAlign.LEFT);
    }

    /**
     * Agrega una columna en una posición fija; toma la posición vertical y la altura de la última columna agregada.
     * @param name etiqueta de la nueva columna.
     * @param metrics fuente de la columna.
     * @param x posición horizontal del borde izquierdo de la columna.
     * @param width ancho de la columna, no negativo.
     * @param halign alineamiento horizontal del contenido.
     */
    public void addColumn(String name, FontStyle metrics, int x, int width, HAlign halign) {
        // Fixed-position columns need a concrete width; only row columns take negative
        // proportions.
        if (width < 0) throw new IllegalArgumentException();
        int y = 0, height = getBounds().height;
        if (lastColumn != null) {
            Rectangle r = lastColumn.getBounds();
            y = r.y;
            height = r.height;
        }
        TextBlock col = new TextBlock(x, y, width, height, metrics, halign);
        putColumn(name, col);
        // A new column continues on the same line as the previous column instead of starting at
        // the top.
        if (lastColumn != null) col.setLineY(lastColumn.getLineY());
        lastColumn = col;
    }

    /**
     * Agrega una columna a la fila actual, ubicada luego por {@link #distributeWidths(int, int)};
     * toma la posición vertical y la altura de la última columna agregada.
     * @param name etiqueta de la nueva columna.
     * @param metrics fuente de la columna.
     * @param width ancho de la columna o negativo como proporción del espacio libre.
     * @param halign alineamiento horizontal del contenido.
     */
    public void addColumn(String name, FontStyle metrics, int width, HAlign halign) {
        int y = 0, height = getBounds().height;
        if (lastColumn != null) {
            Rectangle r = lastColumn.getBounds();
            y = r.y;
            height = r.height;
        }
        TextBlock col = new TextBlock(0, y, width, height, metrics, halign);
        putColumn(name, col);

        // Columna a distribuir horizontalmente en la fila actual
        if (rowColumns == null) {
            rowColumns = new ArrayList();
            rowNames = new ArrayList();
        }
        rowColumns.add(col);
        rowNames.add(name);

        if (lastColumn != null) col.setLineY(lastColumn.getLineY());
        lastColumn = col;
    }

    /**
     * Agrega una columna a la fila actual alineada a la izquierda.
     * @param name etiqueta de la nueva columna.
     * @param metrics fuente de la columna.
     * @param width ancho de la columna o negativo como proporción del espacio libre.
     */
    public void addColumn(String name, FontStyle metrics, int width) {
        addColumn(name, metrics, width, HAlign.LEFT);
    }

    /**
     * Agrega una columna a la fila actual con proporción unitaria.
     * @param name etiqueta de la nueva columna.
     * @param metrics fuente de la columna.
     */
    public void addColumn(String name, FontStyle metrics) {
        addColumn(name, metrics, -1);
    }

    public void addColumn(String name, FontStyle metrics, ValueFormatter formatter, HAlign halign) {
        // The formatter's text sets the column width, so the formatter's pattern is sized in the
        // column's own font.
        addColumn(name, metrics, (int) metrics.stringWidth(formatter.toString()), halign);
        setFormatter(name, formatter);
    }

    public void addColumn(String name, FontStyle metrics, ValueFormatter formatter) {
        // Numeric formatters are right aligned so digits line up; all others are left aligned.
        addColumn(name, metrics, formatter, formatter instanceof IntegerFormatter || formatter instanceof DecimalFormatter ? HAlign.RIGHT : HAlign.LEFT);
    }

    public void addColumn(String name, ValueFormatter formatter, HAlign halign) {
        addColumn(name, metrics, formatter, halign);
    }

    public void addColumn(String name, ValueFormatter formatter) {
        addColumn(name, metrics, formatter);
    }

    /**
     * Agrega una columna a la fila actual con un título de texto.
     * @param name etiqueta de la nueva columna.
     * @param metrics métricas para el área de la nueva columna.
     * @param text título para la columna.
     * @param width ancho mínimo de la columna (se amplía para cubrir el título) o negativo como proporción del espacio libre.
     * @param align alineamiento horizontal del texto.
     */
    public void addText(String name, FontStyle metrics, String text, int width, HAlign align) {
        if (text == null) text = "";
        // Only fixed widths widen to fit the title, measured in the table metrics; negative
        // proportions stay as given.
        if (width >= 0) width = Math.max((int) this.metrics.stringWidth(text), width);
        // titles is created lazily; distributeWidths and layoutGroup rely on it being null when no
        // titled column was added.
        if (titles == null) titles = new LinkedHashMap();
        addColumn(name, metrics, width, align);
        titles.put(name, text);
    }

    public void addText(String name, FontStyle metrics, String text, int width) {
        addText(name, metrics, text, width, HAlign.LEFT);
    }

    public void addText(String name, FontStyle metrics, String text) {
        addText(name, metrics, text, -1);
    }

    public void addText(String name, FontStyle metrics, String text, String pattern) {
        addText(name, metrics, text, pattern, HAlign.LEFT);
    }

    /**
     * @param pattern patrón del {@link TextFormatter} de la columna.
     */
    public void addText(String name, FontStyle metrics, String text, String pattern, HAlign align) {
        addText(name, metrics, text, new TextFormatter(pattern), align);
    }

    /**
     * @param formatter formateador de la columna, su texto fija el ancho de la columna.
     */
    public void addText(String name, FontStyle metrics, String text, ValueFormatter formatter, HAlign align) {
        addText(name, metrics, text, (int) metrics.stringWidth(formatter.toString()), align);
        setFormatter(name, formatter);
    }

    /**
     * @param formatter formateador de la columna, su texto fija el ancho; alineamiento a la derecha para IntegerFormatter y DecimalFormatter.
     */
    public void addText(String name, FontStyle metrics, String text, ValueFormatter formatter) {
        addText(name, metrics, text, formatter, formatter instanceof IntegerFormatter || formatter instanceof DecimalFormatter ? HAlign.RIGHT : HAlign.LEFT);
    }

    public void addColumnNamed(String name) {
        addColumn(name, metrics);
    }

    public void addColumnOfWidth(String name, int width) {
        addColumn(name, metrics, width, HAlign.LEFT);
    }

    public void addColumnOfWidth(String name, int width, HAlign align) {
        addColumn(name, metrics, width, align);
    }

    /**
     * Agrega una columna con título y proporción unitaria.
     * @param name etiqueta de la nueva columna.
     * @param text título para la columna.
     */
    public void addText(String name, String text) {
        addText(name, metrics, text);
    }


    // Definición de anchos específicos de columnas

    /**
     * Agrega una columna con título.
     * @param name etiqueta de la nueva columna.
     * @param text título para la columna.
     * @param width ancho mínimo de la columna o negativo como proporción del espacio libre.
     */
    public void addTextOfWidth(String name, String text, int width) {
        addText(name, metrics, text, width);
    }

    /**
     * Agrega una columna con título.
     * @param name etiqueta de la nueva columna.
     * @param text título para la columna.
     * @param width ancho mínimo de la columna o negativo como proporción del espacio libre.
     * @param align alineamiento horizontal del texto.
     */
    public void addTextOfWidth(String name, String text, int width, HAlign align) {
        addText(name, metrics, text, width, align);
    }

    /**
     * Agrega una columna con título y un {@link TextFormatter}.
     */
    public void addPair(String key, String title, String pattern) {
        addText(key, metrics, title, pattern, HAlign.LEFT);
    }

    /**
     * Agrega una columna con título y un {@link TextFormatter}.
     */
    public void addPair(String key, String title, String pattern, HAlign align) {
        addText(key, metrics, title, pattern, align);
    }

    public void addText(String name, String text, ValueFormatter formatter) {
        addText(name, metrics, text, formatter);
    }

    /**
     * Agrega un espacio de separación a la fila actual, del tamaño de la fuente menos uno.
     */
    public void addNewColumnBlock() {
        // A spacer one point narrower than the font size.
        addSpacer(metrics.getFont().getSize() - 1);
    }

    /**
     * Agrega un bloque vacío a la fila actual.
     * @param width ancho del bloque a agregar.
     */
    public void addSpacer(int width) {
        if (rowColumns == null) {
            rowColumns = new ArrayList();
            rowNames = new ArrayList();
        }
        // Spacers go into rowColumns but not rowNames, so they take up width without being a
        // named, writable column.
        rowColumns.add(new Block(0, 0, width, getBounds().height));
    }


    // Gestión de columnas por nombre
    private TextBlock getColumn(String name) {
        TextBlock col = columns == null ? null : (TextBlock) columns.get(name);
        if (col == null) throw new IllegalArgumentException("No existe la columna: " + name);
        return col;
    }

    private void putColumn(String name, TextBlock block) {
        // Column names are unique; a repeated name throws, but the new block has already replaced
        // the old one in the map.
        if (columns.put(name, block) != null) throw new IllegalArgumentException("Columna repetida: " + name);
    }

    /**
     * Establece si la columna se subraya cuando no se unen los subrayados.
     * @param name etiqueta de la columna.
     * @param hidden true para volver a subrayar la columna, false para omitirla.
     */
    public void setHidden(String name, boolean hidden) {
        // true removes the name from the set, so the column is underlined again; false adds it and
        // the column is skipped.
        if (hidden) {
            if (hiddenColumns != null) hiddenColumns.remove(name);
        } else {
            if (hiddenColumns == null) hiddenColumns = new HashSet();
            hiddenColumns.add(name);
        }
    }

    /**
     * Indica si los subrayados de {@link #underlineAll(Collection)} unen las columnas o se dibujan por separado.
     * @param autoSpan true para un único subrayado sobre todas las columnas.
     */
    public void setSpanning(boolean autoSpan) {
        this.spanning = autoSpan;
    }

    public void setColor(String name, Color c) {
        getColumn(name).setColor(c);
    }

    /** Cambia la fuente de la columna. */
    public void setStyle(String name, FontStyle style) {
        getColumn(name).setMetrics(style);
    }

    public void setVerticalAlign(String name, VerticalAlign v) {
        getColumn(name).setVerticalAlign(v);
    }

    public Rectangle getBounds(String name) {
        return getColumn(name).getBounds();
    }

    /**
     * Devuelve el área cubierta por los bounds de las columnas de inicio hasta fin.
     * @param firstName nombre de la primera (más izquierda).
     * @param lastName nombre de la última (más derecha).
     * @return área cubierta entre dichas columnas, NO es necesario tener permitido el subrayado.
     */
    public Rectangle getSpanBounds(String firstName, String lastName) {
        int x = getColumn(firstName).getBounds().x;
        Rectangle r = getColumn(lastName).getBounds();
        // The width runs from the left edge of the first column to the right edge of the last,
        // e.g. x 10 and last column at 80 with width 40 give width 110.
        return new Rectangle(x, r.y, r.width + r.x - x, r.height);
    }

    public void setFormatter(String name, ValueFormatter formatter) {
        getColumn(name).setFormatter(formatter);
    }

    public void setText(String name, String value) {
        getColumn(name).setText(value);
        // Writing to a column clears autoFit, so the next updateLayout aligns to the lowest line
        // without an extra line.
        autoFit = false;
    }

    /**
     * Escribe un valor en la columna.
     * @param name nombre de la columna.
     * @param value valor a colocar en la columna.
     */
    public void setValue(String name, Object value) {
        getColumn(name).setValue(value);
        autoFit = false;
    }

    /**
     * Escribe un valor en la columna, solo si existe.
     * @param name nombre de la columna.
     * @param value valor a colocar en la columna.
     */
    public void setValueIfPresent(String name, Object value) {
        TextBlock col = (TextBlock) columns.get(name);
        if (col != null) {
            col.setValue(value);
            autoFit = false;
        }
    }

    /**
     * Da el formato de la columna, solo si existe.
     * @param name nombre de la columna.
     * @param formatter formato de los valores de la columna.
     */
    public void setValueIfPresent(String name, ValueFormatter formatter) {
        TextBlock col = (TextBlock) columns.get(name);
        if (col != null) col.setFormatter(formatter);
    }

    /**
     * Quita el valor de la columna.
     * @param name nombre de la columna.
     */
    public void clearColumn(String name) {
        getColumn(name).clear();
        autoFit = false;
    }


    // Generación de la página

    /**
     * Ubica todas las columnas en la línea más baja alcanzada; si no se escribió nada
     * desde la última actualización, avanza además una línea.
     */
    public void updateLayout() {
        // getMaxLineY returns the lowest line reached by any column.
        int maxHeight = getMaxLineY();
        if (autoFit) {
            // If nothing was written since the last update, one more line is added so consecutive
            // calls produce blank lines.
            maxHeight += metrics.getLineHeight();
        } else {
            // autoFit is restored so the next call with no writes advances a line.
            autoFit = true;
        }
        for (Iterator iterator = columns.values().iterator(); iterator.hasNext(); ) {
            TextBlock block = (TextBlock) iterator.next();
            block.setLineY(maxHeight);
        }
    }

    /**
     * Agrega un bloque pintado antes que las reglas.
     * @param index posición en la lista de bloques.
     * @param block bloque a agregar.
     */
    public void addBlockAt(int index, Block block) {
        if (blocks == null) blocks = new ArrayList();
        blocks.add(index, block);
    }

    public void addBlock(Block block) {
        if (blocks == null) blocks = new ArrayList();
        blocks.add(block);
    }

    private void addRule(HorizontalRule rule) {
        if (rules == null) rules = new ArrayList();
        int i = rules.size();
        while (i > 0 && ((HorizontalRule) rules.get(i - 1)).getBounds().y > rule.getBounds().y) i--;
        rules.add(i, rule);
    }

    /**
     * Agrega un subrayado bajo la línea actual, desde la columna key hasta la columna end.
     */
    public void addUnderline(String key, String end) {
        // When underlines are disabled, no rule is added and nothing else changes.
        if (!enabled) return;
        TextBlock blockA = getColumn(key);
        TextBlock blockB = getColumn(end);
        Rectangle rb = blockB.getBounds();
        int  ax = blockA.getBounds().x, w = rb.width + rb.x - ax,
              y = (metrics.getLineHeight() - metrics.getTextHeight()) / 2 + Math.max(blockA.getLineY(), blockB.getLineY());
        HorizontalRule rule = new HorizontalRule(ax, y - 1, w, 1, PageUnits.getGridColor(), true);
        rule.setStrokeWidth(0.8f);
        addRule(rule);
    }

    /**
     * Subraya las columnas nombradas: con un único subrayado desde la más izquierda hasta la más derecha,
     * o columna por columna omitiendo las ocultas si no se unen los subrayados.
     * @param cols nombres de las columnas a subrayar.
     */
    public void underlineAll(Collection cols) {
        if (!enabled) return;

        if (spanning) {
            // Leftmost and rightmost edges among the named columns give the span of a single
            // underline.
            int first = Integer.MAX_VALUE;
            int last = 0;
            String firstName = null;
            String lastName = null;
            for (Iterator it = cols.iterator(); it.hasNext(); ) {
                String str = (String) it.next();
                Rectangle r = getColumn(str).getBounds();
                if (first > r.x) {
                    first = r.x;
                    firstName = str;
                }
                if (last < r.x + r.width) {
                    last = r.x + r.width;
                    lastName = str;
                }
            }
            // If cols is empty both names stay null and getColumn throws IllegalArgumentException.
            addUnderline(firstName, lastName);
        } else {
            for (Iterator it = cols.iterator(); it.hasNext(); ) {
                String name = (String) it.next();
                // Hidden columns are skipped only in separate mode; spanning mode ignores
                // hiddenColumns.
                if (hiddenColumns == null || !hiddenColumns.contains(name)) addUnderline(name, name);
            }
        }
    }

    /**
     * Actualiza el layout y subraya las columnas nombradas.
     * @param cols nombres de las columnas a subrayar.
     */
    public void updateAndUnderlineAll(Collection cols) {
        updateLayout();
        underlineAll(cols);
    }

    /**
     * Actualiza el layout y subraya todas las columnas.
     */
    public void underlineKeys() {
        updateAndUnderlineAll(columns.keySet());
    }

    public void updateAndUnderline(String key, String end) {
        updateLayout();
        addUnderline(key, end);
    }

    /**
     * Agrega una regla horizontal debajo de la columna y mueve la columna a la altura de la regla.
     */
    public void addRuleBelow(String left) {
        TextBlock block = getColumn(left);
        Rectangle r = block.getBounds();
        // The rule sits half the line gap below the column's current line, and the column moves
        // down to it.
        int y = block.getLineY() + (metrics.getLineHeight() - metrics.getTextHeight()) / 2;
        addRule(new HorizontalRule(r.x, y, r.width, 1, Color.black, true));
        block.setLineY(y);
    }

    /**
     * Agrega una regla horizontal desde la columna left hasta la columna right, bajo la línea más baja,
     * y mueve todas las columnas a la altura de la regla.
     */
    public void addRuleAcross(String left, String right) {
        Rectangle r1 = getColumn(right).getBounds();
        int x0 = getColumn(left).getBounds().x;
        int y = getMaxLineY();
        int x = r1.width + r1.x - x0;
        y += (metrics.getLineHeight() - metrics.getTextHeight()) / 2;
        addRule(new HorizontalRule(x0, y, x, 1, Color.black, true));
        // Every column, not only those between left and right, moves to the rule so the next row
        // starts below it.
        for (Iterator it = columns.values().iterator(); it.hasNext(); ) {
            ((TextBlock) it.next()).setLineY(y);
        }
    }

    /**
     * Escribe el título de la columna, en su columna de título si usa otras métricas.
     * @param col nombre de la columna.
     * @param text texto del título.
     */
    public void setTitle(String col, String text) {
        TextBlock block = getColumn(col);
        // Titles in other metrics go to the separate "titulo_" column created by distributeWidths.
        String key = block.getMetrics() == metrics ? col : "titulo_" + col;
        setText(key, text);
        // clearColumn closes the title's line, so nothing written later runs on after it.
        clearColumn(key);
    }

    /**
     * Escribe los títulos de las columnas indicadas, alinea todas las columnas bajo ellos
     * y opcionalmente subraya el grupo.
     */
    public void layoutGroup(ArrayList cols, boolean underlineValues) {
        String key;
        for (Iterator it = cols.iterator(); it.hasNext(); ) {
            key = (String) it.next();
            // titles must not be null here; a table with no titled column throws
            // NullPointerException.
            String title = (String) titles.get(key);
            if (title != null) {
                TextBlock block = getColumn(key);
                if (block.getMetrics() != metrics) block = getColumn("titulo_" + key);
                block.setText(title);
                // autoFit is cleared so updateLayout aligns the titles without adding a line.
                autoFit = false;
            }
        }
        updateLayout();
        // Extensión horizontal y línea más baja del grupo
        int y = 0, x = Integer.MAX_VALUE, x2 = 0;
        for (Iterator it = cols.iterator(); it.hasNext(); ) {
            key = (String) it.next();
            TextBlock block = getColumn(key);
            Rectangle r = block.getBounds();
            int yy = block.getLineY();
            if (x > r.x) x = r.x;
            if (x2 < r.x + r.width) x2 = r.x + r.width;
            if (y < yy) y = yy;
        }
        if (underlineValues) {
            // The underline goes half the line gap below the lowest line of the group, and all
            // columns continue from there.
            y += (metrics.getLineHeight() - metrics.getTextHeight()) / 2;
            addRule(new HorizontalRule(x, y, x2 - x, 1, Color.black, true));
        }
        // All columns, including those outside the group, move to y so the table stays on one
        // line.
        for (Iterator it = columns.values().iterator(); it.hasNext(); ) {
            TextBlock block = (TextBlock) it.next();
            block.setLineY(y);
        }
    }

    public void layoutGroupDefault(ArrayList cols) {
        layoutGroup(cols, true);
    }

    /**
     * Fija la posición vertical de todas las columnas.
     */
    public void setRowHeight(int height) {
        for (Iterator it = columns.values().iterator(); it.hasNext(); ) {
            ((TextBlock) it.next()).setLineY(height);
        }
    }


    // Posición vertical

    /** Altura tomada de la tabla original al copiarla */
    public int getMargin() {
        return margin;
    }

    public int getMaxLineY() {
        int y = 0;
        for (Iterator iterator = columns.values().iterator(); iterator.hasNext(); ) {
            TextBlock block = (TextBlock) iterator.next();
            // Text is laid out before reading the line so the position includes any wrapped lines.
            block.layoutText();
            int yy = block.getLineY();
            if (y < yy) y = yy;
        }
        return y;
    }

    /** Línea más baja de las columnas más media línea y dos puntos de separación */
    public int getPreferredHeight() {
        return getMaxLineY() + metrics.getLineHeight() / 2 + 2;
    }

    /**
     * Avanza líneas mientras todas las columnas tengan altura disponible.
     */
    public void settleLayout() {
        // Stops once any column has no height left, since getAvailableHeight is the minimum over
        // all columns.
        while (getAvailableHeight() > 0) {
            updateLayout();
        }
    }

    public int getAvailableHeight() {
        return getRemainingHeight(0);
    }

    public int getRemainingHeight(int bottom) {
        // With no columns this stays Integer.MAX_VALUE, so settleLayout would never stop.
        int y = Integer.MAX_VALUE;
        for (Iterator iterator = columns.values().iterator(); iterator.hasNext(); ) {
            TextBlock block = (TextBlock) iterator.next();
            int yy = block.getRemainingHeight(bottom);
            if (y > yy) y = yy;
        }
        return y;
    }


    /**
     * @param key nombre de la columna.
     * @return líneas que quedan libres en la columna.
     */
    public int getRemainingLines(String key) {
        return getColumn(key).getRemainingHeight(0);
    }

    /**
     * @param key nombre de la columna.
     */
    public LinkedList getColumnValues(String key, String text) {
        return getColumn(key).getValues(text);
    }

    /**
     * @param key nombre de la columna.
     */
    public LinkedList getColumnValues(String key, String prefix, String text) {
        return getColumn(key).getValues(prefix, text);
    }

    /**
     * @param key nombre de la columna.
     * @return posición vertical actual de la columna.
     */
    public final int getColumnCount(String key) {
        // Returns the column's vertical position, not a count.
        return getColumn(key).getLineY();
    }

    public final void setColumnOffset(String key, int offset) {
        getColumn(key).setLineY(offset);
    }

    /**
     * @param key nombre de la columna.
     * @return fuente utilizada en la columna.
     */
    public final FontStyle getColumnMetrics(String key) {
        return getColumn(key).getMetrics();
    }


    // Anotaciones

    /** Agrega una etiqueta con {@link #addOverlay(Block)} */
    public void addLabel(Rectangle bounds, String label, FontStyle metrics) {
        addLabel(bounds, label, metrics, true);
    }

    public void addLabel(Rectangle bounds, String label, FontStyle metrics, boolean background) {
        Label overlay = new Label(bounds, label, metrics, null, PageUnits.getBorderColor());
        overlay.setOutlined(background);
        addOverlay(overlay);
    }

    /** Bloque pintado después de las reglas y antes de las columnas */
    public void addOverlay(Block overlay) {
        if (overlays == null) overlays = new ArrayList();
        overlays.add(overlay);
    }

    @Override
    public void paint(Orientation orientation, Graphics2D gr) {
        if (blocks != null) paintBlocks(orientation, gr, blocks);

        if (rules != null) {
            Rectangle clip = gr.getClipBounds();
            // The search key is the clip top minus one; with no clip, rules are searched from y 0.
            Object baseY = clip == null ? Integer.valueOf(0) : clip.y - 1;
            // Compara reglas e Integer por su posición vertical, para la búsqueda binaria
            Comparator comp = (a, b) -> (a instanceof Block ? ((Block) a).getBounds().y : (Integer) a) - (b instanceof Block ? ((Block) b).getBounds().y : (Integer) b);

            // Binary search relies on addRule keeping rules sorted by y.
            int k = Collections.binarySearch(rules, baseY, comp);
            // A negative result is converted to the insertion point, where painting starts.
            if (k < 0) k = -k - 1;

            int length = rules.size();
            for (int i = k; i < length; i++) {
                HorizontalRule rule = (HorizontalRule) rules.get(i);
                Rectangle r = rule.getBounds();
                // The clip test pads one pixel on each side so thin rules on the clip edge are
                // still drawn.
                if (gr.hitClip(r.x - 1, r.y - 1, r.width + 2, r.height + 2)) {
                    rule.paint(orientation, gr);
                }
                if (((Integer) baseY).intValue() > r.y + r.height) break;
            }
        }

        // Overlays are drawn over the rules, and the columns are drawn last so their text is on
        // top.
        if (overlays != null) paintBlocks(orientation, gr, overlays);

        if (columns != null) paintBlocks(orientation, gr, columns.values());
    }

    private void paintBlocks(Orientation orientation, Graphics2D gr, Collection column) {
        for (Iterator it = column.iterator(); it.hasNext(); ) {
            Block block = (Block) it.next();
            paintChild(orientation, gr, block);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        // Each list is written as a short count followed by its entries; readExternal reads them
        // in the same order.
        if (columns == null) {
            out.writeShort(0);
        } else {
            out.writeShort(columns.size());
            for (Iterator it = columns.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();

                // Column names are written with writeUTF, so each encoded name must fit in 65535
                // bytes.
                out.writeUTF((String) entry.getKey());
                ((TextBlock) entry.getValue()).writeExternal(out);
            }
        }

        if (titles == null) {
            out.writeShort(0);
        } else {
            out.writeShort(titles.size());
            for (Iterator it = titles.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();

                out.writeUTF((String) entry.getKey());
                out.writeUTF((String) entry.getValue());
            }
        }

        if (rules == null) {
            out.writeShort(0);
        } else {
            out.writeShort(rules.size());
            for (Iterator it = rules.iterator(); it.hasNext(); ) {
                HorizontalRule rule = (HorizontalRule) it.next();
                rule.writeExternal(out);
            }
        }

        if (blocks == null) {
            out.writeShort(0);
        } else {
            out.writeShort(blocks.size());
            for (Iterator it = blocks.iterator(); it.hasNext(); ) {
                Block block = (Block) it.next();
                // Blocks and overlays are written with writeObject so their concrete classes can
                // be rebuilt.
                out.writeObject(block);
            }
        }

        if (overlays == null) {
            out.writeShort(0);
        } else {
            out.writeShort(overlays.size());
            for (Iterator it = overlays.iterator(); it.hasNext(); ) {
                Block block = (Block) it.next();
                out.writeObject(block);
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        short cantCols;
        // A count of zero leaves the field as set by the constructor; column entries are added to
        // the existing map.
        if ((cantCols = in.readShort()) > 0) {
            columns = new LinkedHashMap(cantCols);
            for (int i = 0; i < (int) cantCols; i++) {
                String key = in.readUTF();
                TextBlock block = new TextBlock();
                block.readExternal(in);
                putColumn(key, block);
            }
        }

        if ((cantCols = in.readShort()) > 0) {
            titles = new LinkedHashMap(cantCols);
            for (int i = 0; i < (int) cantCols; i++) {
                String key = in.readUTF();
                titles.put(key, in.readUTF());
            }
        }

        short cant;
        if ((cant = in.readShort()) > 0) {
            rules = new ArrayList(cant);
            for (int i = 0; i < (int) cant; i++) {
                // Rules are read in place into a new HorizontalRule, matching rule.writeExternal.
                HorizontalRule rule = new HorizontalRule(true);
                rule.readExternal(in);
                rules.add(rule);
            }
        }


        if ((cant = in.readShort()) > 0) {
            blocks = new ArrayList(cant);
            for (int i = 0; i < (int) cant; i++) {
                Block block = (Block) in.readObject();
                blocks.add(block);
            }
        }

        if ((cant = in.readShort()) > 0) {
            overlays = new ArrayList(cant);
            for (int i = 0; i < (int) cant; i++) {
                Block block = (Block) in.readObject();
                overlays.add(block);
            }
        }

    }

}
