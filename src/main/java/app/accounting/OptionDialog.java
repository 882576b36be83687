/*
 * Modal dialog that asks the user to pick one of several labelled values and returns the choice
 * from select. Each option is an OptionButton in a shared ButtonGroup. The group also holds a
 * null-value button that is never added to the panel, so the selection can be moved off every real
 * option. Clicking a button, pressing Enter or using the toolbar Accept action commits by setting
 * selectedValue and requesting close. select returns that field once showCentered returns. Passing
 * autoInit as false lets a subclass that overrides getBodyPanel prepare its body before calling
 * init.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.Enumeration;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class OptionDialog extends BaseDialog {

	/**
	 * Reset to null by select; it stays null unless an option is committed.
	 */
	Object selectedValue;
	ButtonGroup buttonGroup;
	private JToolBar toolBar;
	private LinearPanel buttonPanel;
	// Nothing turns it off; options start enabled (setOptionEnabled disables single ones).
	boolean buttonsEnabled = true;

	public OptionDialog(Frame frame, String title) {
		this(frame, title, true);
	}

	/**
	 * With autoInit false the caller must call init itself; until then the content pane holds
	 * neither the toolbar nor the body.
	 */
	public OptionDialog(Frame frame, String title, boolean autoInit) {
		super(frame, title, true);
		setResizable(false);
		selectedValue = null;
		buttonGroup = new ButtonGroup();
		// The null option joins the group but not the panel. setOptionEnabled selects it to clear
		// the selection of an option being disabled.
		buttonGroup.add(new OptionButton(this, "null", null));
	
		buttonPanel = new LinearPanel(true);
		buttonPanel.setBorder(new LabeledBorder());

		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.setBorderPainted(true);

		toolBar.add(createAcceptButton());
		toolBar.add(new JLabel("  Aceptar"));

		ToolBarButton.addToToolBar(this, toolBar);

		toolBar.setBorder(new EmptyBorder(5, 6, 4, 5));
		enableDragging(toolBar);

		JComponent contentPane = (JComponent) getContentPane();

		// El panel de contenido pasa el foco que recibe al componente siguiente
		// o, si lo recibe desde ese componente, al anterior.

		contentPane.setFocusable(true);
		contentPane.addFocusListener(new ContentFocusListener(this));

		if (autoInit) {
			init();
		}
	}

	/**
	 * Keeps any existing border of the body panel and wraps it in a margin of 4 pixels on the
	 * left, bottom and right.
	 */
	protected void init() {
		JComponent comp = getBodyPanel();
		Border border = comp.getBorder();
		if (border == null)
			comp.setBorder(new EmptyBorder(0, 4, 4, 4));
		else
			comp.setBorder(new CompoundBorder(new EmptyBorder(0, 4, 4, 4), border));

		JComponent contentPane = (JComponent) getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(toolBar, BorderLayout.NORTH);
		contentPane.add(comp, BorderLayout.CENTER);
	}

	protected JComponent getBodyPanel() {
		return buttonPanel;
	}

	// value must not be null
	public void addOption(String label, Object value) {
		// Other methods recognise the no-choice button by its null value, so a real option with a
		// null value would be mistaken for it.
		if (value == null)
			throw new IllegalArgumentException();
		OptionButton button = new OptionButton(this, label, value);
		buttonGroup.add(button);
		buttonPanel.add(button);
	}

	/**
	 * The label doubles as the value, so setSelectedOption and setOptionEnabled can find the
	 * option by its text.
	 */
	public void addLabelOption(String label) {
		addOption(label, label);
	}

	/**
	 * Packs before requesting focus, so the pre-selected real option, if any, receives the initial
	 * focus.
	 */
	public Object select() {
		this.selectedValue = null;
		pack();
		Enumeration elements = buttonGroup.getElements();
		while (elements.hasMoreElements()) {
			OptionButton button = (OptionButton) elements.nextElement();
			if (button.value != null && button.isSelected()) {
				button.requestFocusInWindow();
				break;
			}
		}
		showCentered();
		return this.selectedValue;
	}

	/**
	 * Matches by equals against each value, so option must not be null, and the null-value button
	 * never matches.
	 */
	public void setSelectedOption(String option) {
		Enumeration elements = buttonGroup.getElements();
		while (elements.hasMoreElements()) {
			OptionButton button = (OptionButton) elements.nextElement();
			if (option.equals(button.value)) {
				button.setSelected(true);
				break;
			}
		}
	}

	/**
	 * The null button is added first in the constructor, so it is found before any match.
	 * Disabling the selected option therefore moves the selection to it and clears selectedValue.
	 */
	public void setOptionEnabled(String option, boolean enabled) {
		OptionButton nullOption = null;
		Enumeration elements = buttonGroup.getElements();
		while (elements.hasMoreElements()) {
			OptionButton button = (OptionButton) elements.nextElement();
			if (button.value == null) {
				nullOption = button;
			}
			else if (button.value.equals(option)) {
				if (!enabled && nullOption != null && button.isSelected()) {
					nullOption.setSelected(true);
					selectedValue = null;
				}
				button.setEnabled(enabled);
				// Stops at the first equal value; later options with the same value are left
				// unchanged.
				break;
			}
		}
	}

	private JButton createAcceptButton() {
		ToolBarButton button = new ToolBarButton(IconRegistry.acceptIcon);
		// The Accept button and its save-key and Ctrl+Enter shortcuts commit whichever option is
		// selected. If the null option is selected, null is committed.
		PreferencesDialog.registerButton(button, "Aceptar", event -> {
			for (Enumeration e = buttonGroup.getElements(); e.hasMoreElements();) {
				OptionButton b = (OptionButton) e.nextElement();
				if (b.isSelected()) {
					b.commitValue();
				}
			}
		});
		return button;
	}
}
