/*
 * Walks SOAP elements depth-first over a stack that SoapDocument.pushChildren fills with iterators
 * over child element lists. Each element returned has its own children pushed on top before the
 * next call.
 */
package app.accounting;

import jakarta.xml.soap.SOAPElement;

import java.util.Iterator;

import lib.util.ArrayDeque;

class ElementIterator implements Iterator {
  final ArrayDeque stack;
  final SoapDocument document;
  
  ElementIterator(SoapDocument d, ArrayDeque stack) {
    this.document = d;
    this.stack = stack;
  }

  public boolean hasNext() {
    return !stack.isEmpty();
  }

  @SuppressWarnings("unchecked")
  public SoapElementWrapper nextElement() {
    Object next = stack.peekLast();
    
    if (next instanceof SOAPElement) {
      stack.popLast();
      
      document.pushChildren(stack, (SOAPElement) next);
      
      return new SoapElementWrapper((SOAPElement) next);
    }    
    else {
      assert next instanceof Iterator;
      SOAPElement result;
      Iterator it = (Iterator) next;
      result = (SOAPElement) it.next();
      
      // Popping the used-up iterator before pushing the element's children keeps those children
      // above any remaining siblings.
      if (!it.hasNext()) {
        stack.popLast();
      }
      
      document.pushChildren(stack, result);
      
      return new SoapElementWrapper(result);
    }
  }

  @Override
  public Object next() {
    return nextElement();
  }
}
