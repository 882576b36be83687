/*
 * Empty lightweight component; ButtonBar uses it as stretching filler.
 */
package app.accounting;

import javax.swing.JComponent;

class Spacer extends JComponent {

}
