package app.accounting;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;

/**
 *
 * SOAP document element Builder.
 * 
 */
public class SoapElementWrapper {
  private final SOAPElement element;
  
  /**
   * Table of 256 replacement strings, indexed by character code, used to filter text written into
   * SOAP elements.
   */
  private static final String[] entities;
  
  static {
    String a, A;
    
    entities = new String[256];
    
    for (int i = 0; i < entities.length; i++) {
      // Control characters, space and codes above 126 are dropped by default; the following lines
      // restore selected ones.
      entities[i] = i < 33 || i > 126 ? "" : Character.toString((char) i);
    }
    
    // Newline, tab and space all become a single space.
    entities['\n'] = entities['\t'] = entities[' '] = " ";
    
    a = entities['a'];
    
    // Accented vowels are mapped to their plain ASCII letters, so for example code 225 is written
    // as "a".
    entities[225] = entities[224] = entities[226] = entities[228] = entities[227] = entities[229] = a;
    
    a = entities['e'];
    
    entities[233] = entities[232] = entities[234] = entities[235] = a;    
    
    a = entities['i'];
    
    entities[237] = entities[236] = entities[238] = entities[239] = a;
    
    a = entities['o'];
    
    entities[243] = entities[242] = entities[244] = entities[246] = entities[245] = a;
    
    a = entities['u'];
    
    entities[250] = entities[249] = entities[251] = a;
    
    entities[252] = "ü";
    
    entities[241] = "ñ";
    
    entities[231] = a = entities['c'];
    
    A = entities['A'];
    
    entities[193] = entities[192] = entities[194] = entities[196] = entities[195] = entities[197] = A;
    
    A = entities['E'];
    
    entities[201] = entities[200] = entities[202] = entities[203] = A;
    
    A = entities['I'];
    
    entities[205] = entities[204] = entities[206] = entities[207] = A;
    
    A = entities['O'];
    
    entities[211] = entities[210] = entities[212] = entities[214] = entities[213] = A;
    
    A = entities['U'];
    
    entities[218] = entities[217] = entities[219] = A;
    
    entities[220] = "Ü";
    
    entities[209] = "Ñ";
    
    entities[199] = entities['C'];
    
    // The XML markup characters are kept as they are; the SOAP text node escapes them.
    entities['<'] = "<";
    entities['>'] = ">";
    
    entities['&'] = "&";
    
    entities['\''] = "'";
    entities['"'] = "\"";
  }
  
  /**
   * Constructs a wrapper to append elements to a SOAP document.
   * 
   * @param parent parent element
   * @param namespace namespace
   * @param name element name
   * @throws SOAPException 
   */
  public SoapElementWrapper(SoapElementWrapper parent, String namespace, String name) throws SOAPException {    
    this(parent.element, namespace, name);
  }
  
  /**
   * Constructs a wrapper around a new child element of a SOAP element.
   * 
   * @param parent parent element
   * @param namespace namespace
   * @param name element name
   * @throws SOAPException 
   */
  public SoapElementWrapper(SOAPElement parent, String namespace, String name) throws SOAPException {    
    element = parent.addChildElement(name, namespace);
  }
  
  /** 
   * Constructs a wrapper around an existing SOAP element.
   * 
   * @param e element to wrap
   */
  public SoapElementWrapper(SOAPElement e) {
    element = e;
  }
  

  /**
   * Adds a child element.
   * 
   * @param namespace namespace
   * @param name element name
   * @return new child element
   * @throws SOAPException 
   */
  public SoapElementWrapper addChild(String namespace, String name) throws SOAPException {   
    return new SoapElementWrapper(this, namespace, name);
  }
  
  /**
   * Adds an element with a text node.
   * 
   * @param namespace namespace
   * @param name element name
   * @param o node value
   * @throws SOAPException
   */
  public void addTextChild(String namespace, String name, Object o) throws SOAPException {    
    element.addChildElement(name, namespace).addTextNode(escape(o));
  }
  
  /**
   * Returns the name of the element.
   * 
   * @return name
   */
  public String getName() {
    return element.getNodeName();
  }
  
  /**
   * Retrieves the text node of the current element.
   * 
   * @return text node or null if no value exists
   */
  public String getText() {
    String text = element.getValue();
    
    if (text == null) {
      return null;
    }
    else {
      // Values that are blank after trimming are reported as null.
      text = text.trim();
      
      return text.length() == 0 ? null : text;
    }
  }
  
  /**
   * A null value gives an empty string. Characters at or above 256 are silently dropped, and XML
   * markup characters are left for the SOAP text node to escape.
   */
  private String escape(Object o) {   
    if (o == null) {
      return "";
    }
    else {
      String text = o.toString();
      int len = text.length();
      StringBuilder str = new StringBuilder();
      
      for (int i = 0; i < len; i++) {
        char ch = text.charAt(i);
        
        if (ch < entities.length) {
          str.append(entities[ch]);
        }
      }
      
      return str.toString();
    }
  }
}
