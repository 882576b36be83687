package app.accounting;

/**
 * Indica una alineación.
 */
public enum Alignment {
    /**
     * A la izquierda.
     */
    LEFT,

    /**
     * A la derecha.
     */
    RIGHT,

    /**
     * Al centro.
     */
    CENTER;

    /**
     * Devuelve una copia de los valores del tipo en un vector.
     *
     * @return Vector de constantes.
     */
    public static Alignment[] copyValues() {
        // Returns a separate array, so changes made by the caller never reach the constants.
        return values().clone();
    }
}
