package app.accounting;

/**
 * Un bloque try de un script: dónde siguen su catch y su finally, y el estado de la ejecución en
 * curso (profundidad de la pila de valores al entrar y la excepción pendiente de relanzar).
 */
final class TryFrame {
    /**
     * This is the enclosing frame and is fixed at creation. The other fields change while the
     * block runs.
     */
    final TryFrame parent;
    CatchNode handlers;
    GotoNode catchTarget;
    Node finallyTarget;
    int depth;
    boolean caught;
    RuntimeException pending;

    TryFrame(TryFrame parent) {
        this.parent = parent;
    }
}
