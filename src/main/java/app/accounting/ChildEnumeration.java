/*
 * Adapts an iterator over a node's children to the Enumeration that tree nodes must return,
 * casting each element to MenuNode.
 */
package app.accounting;

class ChildEnumeration implements java.util.Enumeration {

  final java.util.Iterator iterator;
  
  final MenuNode node;

  ChildEnumeration(MenuNode node, java.util.Iterator iterator) {
    this.node = node;
    this.iterator = iterator;
  }
    
  @Override
  public boolean hasMoreElements() {
    return iterator.hasNext();
  }

  public MenuNode nextNode() {
    return (MenuNode) iterator.next();
  }

  @Override
  public Object nextElement() {
    return nextNode();
  }

}
