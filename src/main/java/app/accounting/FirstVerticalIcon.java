/*
 * Vertical, unmirrored variant of the first-item drawing with its own image name.
 */
package app.accounting;

class FirstVerticalIcon extends FirstIcon {
    FirstVerticalIcon() {
        super("primero_v.png", true, true);
    }
}
