package app.accounting;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

import lib.util.Diagnostics;
import lib.util.ArrayDeque;

/**
 *
 * SOAP document Builder.
 * 
 */
public class SoapDocument implements Iterable {
  private final SOAPMessage message;
  
  /**
   * Constructs a SOAP document.
   * 
   * @throws SOAPException 
   */
  public SoapDocument() throws SOAPException {
    message = MessageFactory.newInstance().createMessage();
  }  
  
   /**
   * Constructs a SOAP document from a SoapMessage document.
   * 
   * @param msg SOAP document
   */
  public SoapDocument(SOAPMessage msg) {
    message = msg;
  }
 
  /**
   * Declares a namespace.
   * 
   * @param prefix namespace
   * @param namespaceIRI IRI
   * @throws SOAPException 
   */
  public void declareNamespace(String prefix, String namespaceIRI) throws SOAPException {    
    message.getSOAPPart().getEnvelope().addNamespaceDeclaration(prefix, namespaceIRI);
  }
  
  /**
   * Adds a body element.
   * 
   * @param namespace namespace 
   * @param name element name
   * @return new element
   * @throws SOAPException 
   */
  public SoapElementWrapper addBodyElement(String namespace, String name) throws SOAPException {
    SOAPBody body = message.getSOAPPart().getEnvelope().getBody();
    return new SoapElementWrapper(body, namespace, name);
  }
  
  /**
   * Retrieves the SOAP message.
   * 
   * @return SOAP message
   */
  public SOAPMessage getSoapMessage() {    
    return message;
  }
    
  /** 
   * Returns a textual representation of the XML SOAP document.
   * 
   * @return textual representation of the document
   */
  public String toString() {
    try {     
      ByteArrayOutputStream out = new ByteArrayOutputStream();      
      // saveChanges must run before writeTo so that pending edits are part of the written bytes.
      message.saveChanges();      
      message.writeTo(out);
      
      // The bytes are decoded as UTF-8, matching how the message is written here.
      Reader in = new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
      StringBuilder result = new StringBuilder();
      
      // Each char is appended one at a time until read returns -1 at the end of the stream.
      for (int ch; (ch = in.read()) != -1; result.append((char) ch));      
      
      return result.toString();
    }
    catch (AssertionError | Exception e) {
      // Any failure, including assertion errors, is rethrown unchecked because toString cannot
      // declare checked exceptions.
      throw Diagnostics.toRuntimeException(e);
    }
  }
  
  /**
   * Returns an iterator to the body elements in depth-first order.
   * 
   * @return element iterator
   */
  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Iterator iterator() {
    try {      
      // The stack holds iterators over sibling lists; the top entry is the next level to visit.
      ArrayDeque stack = new ArrayDeque();            
      
      pushChildren(stack, message.getSOAPBody());      
      
      return new ElementIterator(this, stack);
    }
    catch (AssertionError | Exception e) {
      throw Diagnostics.toRuntimeException(e);
    }
  }
      
  /**
   * Pushes an iterator over the child elements of an element into a stack.
   * 
   * @param stack stack
   * @param e element
   */
  @SuppressWarnings("unchecked") 
  void pushChildren(ArrayDeque stack, SOAPElement e) {    
    // Only SOAPElement children are kept, so text and other nodes are skipped during the walk.
    Iterator itElements = e.getChildElements();
    ArrayList<SOAPElement> list = new ArrayList();
    
    while (itElements.hasNext()) {
      Object child = itElements.next();
      
      if (child instanceof SOAPElement) {        
        list.add((SOAPElement) child);
      }
    }
    
    // Empty lists are never pushed, so every iterator on the stack has at least one element left.
    if (!list.isEmpty()) {
      stack.append(list.iterator());
    }
  }
}
