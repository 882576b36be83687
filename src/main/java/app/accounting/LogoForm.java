/*
 * Edits logos keyed by code, each with a required name and an image column shown in a viewer.
 * Saving without an image first asks for a file, and beforeSave offers a menu to replace or export
 * the current image.
 */
package app.accounting;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JPanel;

class LogoForm extends FormTab {
	private ValidatedTextField code;
	private ValidatedTextField name;
	private ImageViewer image;
	private OptionDialog imageMenu;
	final LogoFrame frame;
	
	LogoForm(LogoFrame frame) {
		super(frame, "LOGOTIPOS", "Logotipos");
		this.frame = frame;
		code = new IntegerField(2);
		name = new ValidatedTextField(40);
		image = new ImageViewer(0, 200);
		enableNew(false);
		enableSearch(true);
		DataRow record = getRecord();
		record.setColumn("CODIGO", code);
		record.setColumn("NOMBRE", name);
		record.setColumn("IMAGEN", image);
		setPrimaryKey("CODIGO");
		addSearchColumn("CODIGO");
		addSearchColumn("NOMBRE");
		requireField(name, "Nombre");
		GridFormPanel panel = new GridFormPanel();
		panel.setBorder(new LabeledBorder());
		panel.addFieldWithText("Código:", code, "  Nombre:");
		panel.addComponent(name);
		image.setBorder(new LabeledBorder());
		
		JPanel container = new JPanel(new BorderLayout());
		container.add(panel, BorderLayout.NORTH);
		container.add(image, BorderLayout.CENTER);
		getContentContainer().add(container);
	}
	
	@Override
	public void save() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		// With no image yet, a file is chosen first; chooseImage overwrites the name with the
		// path, so a name already typed is put back afterwards.
		if(image.getObject() == null) {
			String nameCache = name.getStringValue();
			chooseImage();
			if(nameCache != null) {
				name.setObject(nameCache);
			}
		}
		super.save();
	}
	
	@Override
	public void beforeSave() throws EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException, SQLException {
		if(image.getObject() == null) {
			// With no image, choosing one saves the record; cancelling the file choice saves
			// nothing.
			if(chooseImage()) save();
		} else {
			// The edit label is padded with 35 spaces; it is rebuilt the same way on every call,
			// so equals still matches the option cached in the menu.
			StringBuilder filler = new StringBuilder();
			for(int i=0; i < 35; i++) {
				filler.append(' ');
			}
			
			String editLabel = "Cambiar imagen" + filler;
			String saveLabel = "Guardar imagen";
			if(imageMenu == null) {
				imageMenu = new OptionDialog(getContext(), "Logotipos - Menú");
				imageMenu.addLabelOption(editLabel);
				imageMenu.addLabelOption(saveLabel);
			}
			
			Object option = imageMenu.select();
			if(editLabel.equals(option)) {
				if(chooseImage()) save();
			} else if(saveLabel.equals(option)) {
				image.saveImage((String)name.getObject());
			}
		}
	}

	private boolean chooseImage() throws SQLException, EOFException, FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, SocketException {
		String imagePath = image.loadImage();
		
		if(imagePath != null) {
			// A path longer than 40 characters keeps only its first 40; for example, a
			// 55-character path loses its last 15.
			if(imagePath.length() > 40) imagePath = imagePath.substring(0, 40);
			name.setObject(imagePath);
		}
		
		// Returns false when loadImage gives null, and the name is then left unchanged.
		return imagePath != null;		
	}
}
