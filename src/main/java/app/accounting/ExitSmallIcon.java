/*
 * Non-antialiased size-16 variant of the exit drawing with its own image name.
 */
package app.accounting;

class ExitSmallIcon extends ExitIcon {
    public ExitSmallIcon() {
        super(false, "salir16.png", 16);
    }
}
