package app.accounting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a SEPA XML document straight to a byte stream. Only the factory methods create instances,
 * and each writes the XML declaration and the opening Document tag, which close() later ends. One
 * writer reuses a single text buffer, so it must not be shared between threads.
 */
public class SepaXmlWriter implements AutoCloseable {

//[static]--------------------------------------------------------------------------------------

	/**
	* Crea un <code>SepaXmlWriter</code> que genera un archivo PAIN.008.001.02.xml.
	* @param file Archivo.
	*/
	public static SepaXmlWriter createPain008Writer(File file) throws IOException {
		// The declaration claims UTF-8, and escapeXml only ever returns ASCII. The single-byte
		// writes in writeRaw therefore stay valid UTF-8.
		SepaXmlWriter writer = new SepaXmlWriter(file);
		writer.writeRaw("<?xml version=\"1.0\" ");
		writer.writeRaw("encoding=\"UTF-8\" standalone=\"no\"?>");
		writer.writeRaw("<Document ");
		writer.writeRaw("xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.008.001.02\">");
		return writer;
	}

	/**
	* Crea un <code>SepaXmlWriter</code> que genera un archivo PAIN.001.001.03.xml.
	* @param file Archivo.
	*/
	public static SepaXmlWriter createPain001Writer(File file) throws IOException {
		// This header differs from the PAIN.008 one: it uses a lowercase encoding name and
		// declares the xsi and xsd namespaces. The default namespace selects the PAIN.001.001.03
		// schema.
		SepaXmlWriter writer = new SepaXmlWriter(file);
		writer.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		writer.writeRaw("<Document ");
		writer.writeRaw("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
		writer.writeRaw("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
		writer.writeRaw("xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.03\">");
		return writer;
	}

//[private]-------------------------------------------------------------------------------------

	/** Flujo de salida. */  
	private OutputStream out;
	
	/** Constructor. */  
	private SepaXmlWriter(File file) throws FileNotFoundException {
		// The stream is buffered because writeRaw calls write once per character. Only close()
		// releases the file.
		out = new BufferedOutputStream(new FileOutputStream(file));
	}
	
	/** Texto intermedio. */  
	private StringBuilder textBuffer = new StringBuilder();
	
	/** Etiquetas abiertas pendientes de cerrar. */  
	private lib.util.ArrayDeque tagStack = new lib.util.ArrayDeque();
	
//[public]--------------------------------------------------------------------------------------

	/**
	* Abre una etiqueta xml.
	* @param name Nombre.
	* @throws IOException
	*/
	public void openTag(String name) throws IOException {
		// The name is pushed so that closeTag can check that tags are closed in reverse order of
		// opening.
		tagStack.append(name);
		writeRaw("<" + name + ">");
	}
	
	/**
	* Cierra una etiqueta xml.
	* @param name Nombre.
	* @throws IOException
	*/
	public void closeTag(String name) throws IOException {
		// Closing a tag other than the last one opened, or closing with nothing open, throws
		// AssertionError. In the second case this holds only if popLast throws or returns null
		// when the stack is empty.
		if(!name.equals(tagStack.popLast()))
			throw new AssertionError();
		writeRaw("</" + name + ">");
	}
	
	/**
	* Escribe un elemento.
	* @param name Nombre con los atributos. Esos atributos no se escapan.
	* @param value Valor.
	* @throws IOException
	*/
	public void writeElement(String name, String value) throws IOException {

		// Escribe la etiqueta de apertura:

		writeRaw("<" + name + ">");

		// Escribe el valor:

		writeRaw(escapeXml(value));

		// Escribe la etiqueta de cierre:

		int i = name.indexOf(' ');
		// Attributes are dropped from the closing tag by cutting at the first space. For example,
		// the name "InstdAmt Ccy=\"EUR\"" is closed with "</InstdAmt>".
		if(i == -1) writeRaw("</" + name + ">");
		else writeRaw("</" + name.substring(0, i) + ">");

	}
		
	/** 
	* Escribe sin escapar ni codificar: cada carácter se escribe como un byte. Los caracteres
	* deben estar entre el %x20 y el %xFF.
	* @param text Valor.
	* @throws IOException
	*/
	private void writeRaw(String text) throws IOException {
		// write(int) keeps only the low 8 bits of each char. Text passed here must already be in
		// the range 0x20 to 0xFF, or other characters will be written.
		int n = text.length();
		for(int i=0; i<n; i++)
			out.write(text.charAt(i));
	}
	
	/**
	* Convierte el texto a los caracteres admitidos y escapa los que no pueden aparecer tal cual
	* en un archivo XML.
	* @param text Texto.
	* @return El texto convertido y escapado.
	*/
	private String escapeXml(String text) {
		// The buffer is reused from call to call. toString() returns an independent copy, so
		// earlier results are not affected.
		textBuffer.setLength(0);
		int n = text.length();
		for(int i=0; i<n; i++) {
			char ch = text.charAt(i), r = ch;
			// A char above 0xFF would index outside charTable. Typographic quotes and the low
			// comma become their ASCII form first, and every other such char becomes 0, which
			// means dropped.
			if((r&0xFF00) != 0) switch(ch) {
			  // Un único carácter -> ASCII:
				case '‘': case '’': case '‛': case '′': 
					r = '\''; break;
				case '“': case '”': case '‟': case '″': 
					r = '"'; break;
				case '‚':
					r = ','; break;
				default:
					r = 0;
			}
			// The table maps each char to its allowed ASCII form or to 0. For example, 'É' becomes
			// 'E', 'ñ' becomes 'n' and '@' becomes 0.
			r = charTable[r];
			switch(r) {
				// Characters the table does not allow vanish silently, so an all-unsupported input
				// yields an empty string.
				case 0:   break; // Ignora su presencia.
				// Escaping runs after the table lookup, so a typographic double quote comes out as
				// "&quot;".
				case '<': textBuffer.append("&lt;"); break;
				case '>': textBuffer.append("&gt;"); break;
				case '&': textBuffer.append("&amp;"); break;
				case '\'': textBuffer.append("&apos;"); break;
				case '"': textBuffer.append("&quot;"); break;
				default: textBuffer.append(r);
			}
		}
		return textBuffer.toString();
	}
	
	/**
	* Cierra el <code>SepaXmlWriter</code>, cerrando la etiqueta documento y el flujo de salida
	* subyacente.
	* @throws IOException
	*/
	@Override
	public void close() throws IOException {
		// Only Document is closed here. Any tags still open on the stack are not closed
		// automatically.
		writeRaw("</Document>");
		out.close();
	}

	/**
	* Caracteres admitidos y su carácter ASCII correspondiente. El carácter '\0' indica que el
	* carácter no está admitido y se omite.
	*/
	private static final char charTable[] = new char[256];
	
	static {
		// Every entry starts at '\0' so that any char not listed below is dropped. The listed set
		// is digits, unaccented letters, some Latin-1 accented letters, space and a few
		// punctuation marks.
		for(int i=0; i<charTable.length; i++) charTable[i] = '\0';
		for(char ch  ='0'; ch<='9'; ch++) charTable[ch] = ch;
		// Each range covers exactly two chars, the grave and the acute accent. For example, 'À'
		// and 'Á' both map to 'A'.
		for(char ch  ='À'; ch<='Á'; ch++) charTable[ch] = 'A'; charTable['A'] = 'A';
		for(char ch  ='à'; ch<='á'; ch++) charTable[ch] = 'a'; charTable['a'] = 'a';
		charTable['B'] = 'B'; charTable['b'] = 'b';
		charTable['Ç'] = charTable['C'] = 'C'; charTable['ç'] = charTable['c'] = 'c';
		charTable['D'] = 'D'; charTable['d'] = 'd';
		for(char ch  ='È'; ch<='É'; ch++) charTable[ch] = 'E'; charTable['E'] = 'E';
		for(char ch  ='è'; ch<='é'; ch++) charTable[ch] = 'e'; charTable['e'] = 'e';
		charTable['F'] = 'F'; charTable['f'] = 'f';
		charTable['G'] = 'G'; charTable['g'] = 'g';
		charTable['H'] = 'H'; charTable['h'] = 'h';
		for(char ch  ='Ì'; ch<='Í'; ch++) charTable[ch] = 'I'; charTable['I'] = 'I';
		for(char ch  ='ì'; ch<='í'; ch++) charTable[ch] = 'i'; charTable['i'] = 'i';
		charTable['J'] = 'J'; charTable['j'] = 'j';
		charTable['K'] = 'K'; charTable['k'] = 'k';
		charTable['L'] = 'L'; charTable['l'] = 'l';
		charTable['M'] = 'M'; charTable['m'] = 'm';
		charTable['Ñ'] = charTable['N'] = 'N'; charTable['ñ'] = charTable['n'] = 'n';
		for(char ch  ='Ò'; ch<='Ó'; ch++) charTable[ch] = 'O'; charTable['O'] = 'O'; 
		for(char ch  ='ò'; ch<='ó'; ch++) charTable[ch] = 'o'; charTable['o'] = 'o';
		charTable['P'] = 'P'; charTable['p'] = 'p';
		charTable['Q'] = 'Q'; charTable['q'] = 'q';
		charTable['R'] = 'R'; charTable['r'] = 'r'; 
		charTable['S'] = 'S'; charTable['s'] = 's'; 
		charTable['T'] = 'T'; charTable['t'] = 't'; 
		for(char ch  ='Ù'; ch<='Ú'; ch++) charTable[ch] = 'U'; charTable['Ü'] = charTable['U'] = 'U'; 
		for(char ch  ='ù'; ch<='ú'; ch++) charTable[ch] = 'u'; charTable['ü'] = charTable['u'] = 'u'; 
		charTable['V'] = 'V'; charTable['v'] = 'v'; 
		charTable['W'] = 'W'; charTable['w'] = 'w'; 
		charTable['X'] = 'X'; charTable['x'] = 'x'; 
		charTable['Y'] = 'Y'; charTable['y'] = 'y'; 
		charTable['Z'] = 'Z'; charTable['z'] = 'z'; 	
		charTable['/'] = '/'; 
		charTable['-'] = '-'; 
		charTable['?'] = '?';
		charTable[':'] = ':'; 
		charTable['('] = '('; 
		charTable[')'] = ')'; 
		charTable['.'] = '.'; 	
		charTable[','] = ','; 	
		charTable['\''] = '\''; 	
		charTable['"'] = '"'; 	
		charTable['+'] = '+'; 
		// The markup characters map to themselves so that escapeXml can replace them with entities
		// rather than dropping them.
		charTable['<'] = '<'; 
		charTable['>'] = '>'; 	
		charTable['&'] = '&'; 	
		charTable[' '] = ' ';
	}

}
