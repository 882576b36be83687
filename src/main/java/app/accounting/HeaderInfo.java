package app.accounting;

import java.awt.Rectangle;

/**
 * Membrete de una carta, factura o recibo: logotipo a la izquierda, y a su derecha el nombre y el
 * resto del membrete (domicilio...), con un título opcional alineado a la derecha.
 */
public class HeaderInfo extends FlowElement {
	private final String name;
	private final String text;
	private final ImageData image;
	private final String title;

	public HeaderInfo(String name, String text, ImageData image) {
		this(name, text, image, null);
	}

	public HeaderInfo(String name, String text, ImageData image, String title) {
		this.name = name;
		this.text = text;
		this.image = image;
		this.title = title;
	}

	/** Grupo en los límites del membrete con el logotipo y los textos. */
	public Group createBlock() {
		Rectangle r = getBounds();
		Group group = new Group(r);
		int x = 0;
		// Without an image, or with one of zero height, the text starts at x 0 and the division
		// below is never reached.
		if(image != null && image.pixelHeight() > 0) {
			// The logo takes the full header height, keeps its aspect ratio and is capped at a
			// third of the width. For example, a 400x200 image in a 600x90 header gives min(200,
			// 180) = 180.
			int width = Math.min(r.width / 3, image.pixelWidth() * r.height / image.pixelHeight());
			group.addChild(new ImageBox(new Rectangle(0, 0, width, r.height), image));
			// One body line height is left as a gap between the logo and the text.
			x = width + FontStyle.body.getLineHeight();
		}
		TextBlock block = new TextBlock(x, 0, r.width - x, r.height, FontStyle.body, HAlign.LEFT);
		if(name != null) {
			TextBlock nameBlock = new TextBlock(x, 0, r.width - x, r.height, FontStyle.TITLE, HAlign.LEFT);
			nameBlock.append(name);
			nameBlock.layoutText();
			group.addChild(nameBlock);
			// The body text goes on from the line position the name layout reached, so it starts
			// below the name.
			block.setLineY(nameBlock.getLineY());
		}
		if(text != null) {
			block.append(text);
		}
		group.addChild(block);
		if(title != null) {
			TextBlock titleBlock = new TextBlock(0, 0, r.width, r.height, FontStyle.TITLE, HAlign.RIGHT);
			titleBlock.append(title);
			group.addChild(titleBlock);
		}
		return group;
	}

	@Override
	public Block render() {
		return createBlock();
	}
}
