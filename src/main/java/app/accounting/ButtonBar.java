/*
 * Lays out a row of buttons in a GridBagLayout and sends each click to the subclass's onButton
 * with that button's position. Buttons sit on odd grid columns, and stretching spacers sit on even
 * columns between them. Each button's side margins are widened so that every button matches the
 * widest label. Each button also gets a key listener that moves focus along the bar with the arrow
 * keys.
 */
package app.accounting;

import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JPanel;
import javax.swing.UIManager;

public abstract class ButtonBar extends JPanel {

  BarButton[] buttons;

  public ButtonBar(String... strings) {
    buttons = new BarButton[strings.length];

    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    setLayout(gbl);

    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weighty = 0;

    int j = 0;

    FontMetrics metrics = getFontMetrics(UIManager.getFont("Button.font"));

    for (String s : strings) {
      int k = metrics.stringWidth(s);
      if (j < k) {
        j = k;
      }
    }

    for (int i = 0; i < strings.length; i++) {

      // With several buttons, no spacer comes before the first one, so the first and last buttons
      // sit at the edges. A lone button gets a spacer here and another after the loop, which
      // centers it.
      if (i > 0 || strings.length == 1) {
        gbc.gridx = (2 * i);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        Spacer spc = new Spacer();
        gbl.setConstraints(spc, gbc);
        add(spc);
      }

      gbc.gridx = (2 * i) + 1;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0;

      buttons[i] = new BarButton(strings[i], i);
      gbl.setConstraints(buttons[i], gbc);
      add(buttons[i]);

      Insets ins = buttons[i].getMargin();
      // Pads each side by 10 plus half the gap to the widest label. For example, widest 60 px and
      // this label 40 px gives 10 + 10 = 20 px per side.
      ins.left = 10 + ((j - metrics.stringWidth(strings[i])) / 2);
      ins.right = ins.left;
      buttons[i].setMargin(new Insets(ins.top, ins.left, ins.bottom, ins.right));

      buttons[i].addActionListener((ActionEvent e) -> onButton(((BarButton) e.getSource()).index));
      buttons[i].addKeyListener(new ButtonBarKeyListener(this));

    }

    if (strings.length == 1) {
      gbc.gridx = 2;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1;
      Spacer spc = new Spacer();
      gbl.setConstraints(spc, gbc);
      add(spc);
    }

  }

  public FormButton getButton(int i) {
    return buttons[i];
  }

  public abstract void onButton(int i);

}
