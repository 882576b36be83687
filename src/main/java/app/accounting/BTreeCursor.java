package app.accounting;

import java.io.IOException;

public final class BTreeCursor {
  private boolean closed;
  private int leafPage;
  private int leafIndex;
  private int key;
  private int valueSize;
  private byte[] value;
  private int spill;
  private int leafParent;
  private int updatedValue;
  private int updatedIndex;

  final BTree tree;

  public BTreeCursor(BTree tree) {
    this.tree = tree;
  }

  /**
   * Inserta un nuevo objeto en un árbol.
   * Devuelve el nuevo número que se le ha asignado
   *
   * @throws IOException If any I/O error occurs
   */
  public int insert(byte[] value) throws IOException {
    // beginWrite runs before taking the lock, so a read-only file fails with IOException without
    // locking.
    tree.beginWrite();
    tree.writeLock.lock();
    try {
      assert !closed;
      // Numbers released by remove are reused first; otherwise the next number is maxKey+1. For
      // example, with maxKey 7 and no freed numbers, the result is 8.
      if (tree.hasNoFreePages()) {
        tree.maxKey++;
        key = tree.maxKey;
      } else {
        key = tree.popFreePage();
        if (tree.maxKey < key) {
          tree.maxKey = key;
        }
      }
      int k = key;
      assert k > 0;
      this.value = value;
      valueSize = 0;
      // valueSize is 0 before descending. After a split it holds the page of the new right
      // sibling, and key holds the separator to push into the parent.
      descendAndStore(tree.rootNode, tree.root);
      tree.entryCount++;
      return k;
    } finally {
      tree.writeLock.unlock();
      // The cache is trimmed after unlocking, so any evictions take the write lock on their own.
      tree.cache.trim();
    }
  }

  private void descendAndStore(int node, BTreeNode c) throws IOException {
    if (c.isLeaf()) {
      storeValue(node, c);
    } else {
      int cn = c.findChild(key);
      descendAndStore(cn, tree.getCachedNode(cn));
      // Applied on the way back up, after the child has been handled, so that a split below is
      // inserted into or splits this node in turn.
      handleOverflow(node, c);
    }
  }

  /**
   * Comprueba y resuelve los desbordamientos del nodo
   *
   * @param n  Número de página del nodo
   * @param c  Nodo
   * @throws IOException If any I/O error occurs
   */
  private void handleOverflow(int n, BTreeNode c) throws IOException {
    int m;
    if (valueSize == 0) {
      return;
    }
    if (c.isFull()) {
      m = tree.file.allocate();
      BTreeNode orc = new BTreeNode(tree.pageSize, false, 0);
      key = c.split(orc, key, valueSize);
      valueSize = m;
      tree.storeNode(m, orc);
      if (tree.rootNode == n) {
        // The old root contents move to a new page n, and a new one-key root points to n and to
        // the split sibling. The tree grows by one level.
        n = createOverflowNode();
      }
    } else {
      c.insertInternal(key, valueSize);
      valueSize = 0;
    }
    tree.storeNode(n, c);
  }


  /**
   * Elimina la entrada con el número de fila indicado.
   *
   * @throws IOException If any I/O error occurs
   */
  public void remove(int key) throws IOException {
    assert key > 0;
    tree.beginWrite();
    tree.writeLock.lock();
    try {
      assert !closed;
      //  Liberar el número asociado (si no es el máximo)
      if (key != tree.maxKey) {
        tree.pushFreePage(key);
      }
      this.key = key;
      leafParent = 0;
      removeFromNode(0, null, 0, tree.rootNode, tree.root, 0, null);
      tree.entryCount--;
    } finally {
      tree.writeLock.unlock();
      tree.cache.trim();
    }
  }

  private void removeFromNode(int parentPage, BTreeNode parent, int parentOffset, int nodePage, BTreeNode node, int diffPage, BTreeNode difNode) throws IOException {
    boolean written = false;
    if (node.isLeaf()) {
      node.removeLeaf(key);
      written = true;
      updateMaxKey(node, difNode);
      if (!node.isEmpty()) {
        updatedValue = node.getKey(0);
      } else {
        if (difNode != null) {
          updatedValue = difNode.getKey(0);
        }
      }
    } else {
      int offset = locate(nodePage, node);
      // The sibling used for rebalancing is the next child, or the previous one when this is the
      // last child.
      int diffOffset = (offset < node.getCount()) ? offset + 1 : offset - 1;
      int childPage = node.getChild(offset);
      int childDiffPage = node.getChild(diffOffset);
      removeFromNode(nodePage, node, offset, childPage, tree.getCachedNode(childPage), childDiffPage, tree.getCachedNode(childDiffPage));
    }
    rebalanceNode(parentPage, parent, parentOffset, nodePage, node, diffPage, difNode, written);
  }

  private void rebalanceNode(int parentPage, BTreeNode parent, int parentOffset, int nodePage, BTreeNode node, int difpPage, BTreeNode difNode, boolean written) throws IOException {
    boolean parentWritten = false;
    if (parent != null) {
      parentWritten = replaceValue(parentPage, parent);
      if (parent.rebalance(tree.pageSize, parentOffset, node, difNode)) {
        // Only the root can be left without keys. The surviving child then becomes the root in
        // memory, and both child pages are freed.
        if (parent.isEmpty()) {
          assert parentPage == tree.rootNode;
          written = parentWritten = false;
          //  Al reequilibrar el nodo raíz se ha consumido una fila
          //  Esa fila se encuentra en el nodo que esté vacío
          //  Se establece como nuevo nodo raíz el que tenga el elemento
          if (node.isEmpty()) {
            assert !difNode.isEmpty();
            tree.root = difNode;
          } else {
            assert difNode.isEmpty();
            tree.root = node;
          }
          //  Liberar ambos nodos
          tree.freePage(nodePage);
          tree.freePage(difpPage);
        } else {
          written = parentWritten = true;
          tree.storeNode(difpPage, difNode);
        }
      }
    }
    if (written) {
      tree.storeNode(nodePage, node);
    }
    if (parentWritten) {
      tree.storeNode(parentPage, parent);
    }
  }

  private void updateMaxKey(BTreeNode node, BTreeNode difNode) {
    if (tree.maxKey == key) {
      if (!node.isEmpty()) {
        tree.maxKey = node.getKey(node.getCount() - 1);
      } else if (difNode != null) {
        tree.maxKey = difNode.getKey(difNode.getCount() - 1);
      } else {
        tree.maxKey = 0;
      }
    }
  }

  private boolean replaceValue(int n, BTreeNode c) {
    // The removed key was also a separator in the node found by locate. It is replaced with the
    // leaf's new first key (updatedValue) only in that node.
    boolean replaced = n == leafParent && updatedValue != 0;
    if (replaced) {
      assert c.getKey(updatedIndex) == key;
      c.setKey(updatedIndex, updatedValue);
    }
    return replaced;
  }

  /**
   * Almacena un objeto en un árbol
   *
   * @throws IOException If any I/O error occurs
   */
  public void put(int key, byte[] value) throws IOException {
    assert key > 0;
    tree.beginWrite();
    tree.writeLock.lock();
    try {
      assert !closed;
      this.key = key;
      this.value = value;
      updatedValue = leafParent = valueSize = 0;
      putIntoNode(0, null, 0, tree.rootNode, tree.root, 0, null);
      spill = 0;
    } finally {
      tree.writeLock.unlock();
      tree.cache.trim();
    }
  }

  private void putIntoNode(int parentPage, BTreeNode parent, int parentOffset, int nodePage, BTreeNode node, int diffPage, BTreeNode difNode) throws IOException {
    boolean leaf = node.isLeaf();
    if (leaf) {
      int ix = node.searchKey(key);
      // spill is the growth of the value in bytes. If it is positive and the leaf reports it can
      // rebalance, the entry is reinserted through storeValue, which may split. A negative spill
      // allows merging with the sibling.
      spill = value.length - node.getValue(ix).length;
      if (spill > 0 && node.canRebalance(tree.pageSize, spill)) {
        //  El objeto no se puede actualizar en el nodo por falta de espacio
        //  Almacenar un nuevo nodo con el valor y actualizar el padre
        node.removeLeaf(key);
        storeValue(nodePage, node);
      } else {
        node.setValue(ix, value);
        value = null;
      }
    } else {
      int offset = locate(nodePage, node);
      int diffOffset = (offset < node.getCount()) ? offset + 1 : offset - 1;
      int childPage = node.getChild(offset);
      int childDiffPage = node.getChild(diffOffset);
      putIntoNode(nodePage, node, offset, childPage, tree.getCachedNode(childPage), childDiffPage, tree.getCachedNode(childDiffPage));
    }
    if (spill == 0) {
      if (leaf) {
        tree.storeNode(nodePage, node);
      }
    } else if (spill > 0) {
      if (leaf) {
        tree.storeNode(nodePage, node);
      } else {
        handleOverflow(nodePage, node);
      }
    } else {
      assert spill < 0;
      rebalanceNode(parentPage, parent, parentOffset, nodePage, node, diffPage, difNode, leaf);
    }
  }

  /**
   * Almacena el valor en la variable 'value' a partir del nodo hoja indicado
   * @param n  Número de página
   * @param c  Nodo
   * @throws IOException If any I/O error occurs
   */
  private void storeValue(int n, BTreeNode c) throws IOException {
    // Each entry needs 8 bytes plus the value: 4 for the key and 4 for the length. If canRebalance
    // reports true the leaf is split; otherwise the entry goes in place.
    if (c.canRebalance(tree.pageSize, 8 + value.length)) {
      valueSize = tree.file.allocate();
      BTreeNode orc = new BTreeNode(tree.pageSize, true, 0);
      key = c.splitLeaf(valueSize, orc, key, value);
      tree.storeNode(valueSize, orc);
      if (tree.rootNode == n) {
        n = createOverflowNode();
      }
    } else {
      c.insertLeaf(key, value);
      valueSize = 0;
    }
    value = null;
    tree.storeNode(n, c);
  }

  /**
   * Localiza el nodo hijo
   */
  private int locate(int n, BTreeNode c) {
    int ix = c.searchKey(key);
    if (ix < 0) {
      // A missing key gives the insertion point (-ix-1). An exact match means the key is a
      // separator here, and its right child (ix+1) is taken.
      return -ix - 1;
    } else {
      // Records where the separator sits, so replaceValue can update it after a removal.
      leafParent = n;
      updatedIndex = ix;
      return ix + 1;
    }
  }

  /**
   * Obtiene el nodo hoja si está en caché y el índice del elemento si existe
   */
  private BTreeNode cachedLeaf(int key1) {
    BTreeNode nc = (BTreeNode) tree.cache.get(leafPage);
    if (nc != null && nc.isLeaf()) {
      // The remembered leafIndex is reused only if it still points at key1 in a cached leaf.
      // Otherwise the leaf is searched again, and null is returned when the key is absent.
      if (leafIndex < 0 || leafIndex >= nc.getCount() || nc.getKey(leafIndex) != key1) {
        int ix = nc.searchKey(key1);
        if (ix < 0) {
          leafIndex = -1 - ix;
          return null;
        } else {
          leafIndex = ix;
          return nc;
        }
      }
      return nc;
    }
    return null;
  }

  /**
   * Busca la clave en el nodo hoja, guarda la posición a nivel de clase
   * para facilitar el acceso y devuelve el objeto. Puede ser nulo si no existe.
   */
  private byte[] readValueAt(int leafPage1, BTreeNode c, int key1) {
    assert c.isLeaf();
    int ix = c.searchKey(key1);
    if (ix < 0) {
      leafIndex = -1 - ix;
      return null;
    } else {
      leafPage = leafPage1;
      leafIndex = ix;
      return c.getValue(ix);
    }
  }

  /**
   * Presumiblemente, el nodo está en caché.
   *
   * @param leafPage1 Número de página
   * @param leafIndex1 Índice del elemento en el nodo hoja
   */
  private void setPosition(int leafPage1, int leafIndex1) {
    leafPage = leafPage1;
    leafIndex = leafIndex1;
  }

  /**
   * Crea un nuevo nodo de overflow y actualiza la raíz
   */
  private int createOverflowNode() throws IOException {
    int n = tree.file.allocate();
    tree.root = new BTreeNode(tree.pageSize, false, 1);
    tree.root.setKey(0, key);
    tree.root.setChild(0, n);
    tree.root.setChild(1, valueSize);
    valueSize = 0;
    value = null;
    return n;
  }

  /**
   * Devuelve el valor de la clave especificada, o null
   *
   * @param key1  La clave
   * @return El valor o null
   */
  public byte[] get(int key1) throws IOException {
    assert key1 > 0;
    tree.readLock.lock();
    try {
      assert !closed;
      BTreeNode c = cachedLeaf(key1);
      if (c != null) {
        return c.getValue(leafIndex);
      }
      c = tree.root;
      int n = tree.rootNode;
      while (!c.isLeaf()) {
        n = c.findChild(key1);
        c = tree.getCachedNode(n);
      }
      return readValueAt(n, c, key1);
    } finally {
      tree.readLock.unlock();
      tree.cache.trimStrong();
    }
  }

  /**
   * Devuelve el primer número del árbol, o cero
   */
  public int firstKey() throws IOException {
    tree.readLock.lock();
    try {
      assert !closed;
      BTreeNode c = tree.root;
      int n = tree.rootNode;
      while (!c.isLeaf()) {
        n = c.getChild(0);
        c = tree.getCachedNode(n);
      }
      if (c.isEmpty()) {
        return 0;
      }
      setPosition(n, 0);
      return c.getKey(0);
    } finally {
      tree.readLock.unlock();
      tree.cache.trimStrong();
    }
  }

  /**
   * Devuelve el siguiente número en el árbol, o cero
   */
  public int nextKey(int key1) throws IOException {
    tree.readLock.lock();
    try {
      assert !closed;
      BTreeNode c = cachedLeaf(key1);
      if (c != null) {
        if (++leafIndex < c.getCount()) {
          return c.getKey(leafIndex);
        }
        int tmp = c.getNextLeaf();
        if (tmp == 0) {
          return 0;
        }
        setPosition(tmp, 0);
        return tree.getCachedNode(tmp).getKey(0);
      } else {
        int n;
        c = tree.root;
        // Without a cached position, the tree is searched for the smallest key that is at least
        // key1+1. This moves to the next leaf when the insertion point falls past the end.
        ++key1;
        n = tree.rootNode;
        while (!c.isLeaf()) {
          n = c.findChild(key1);
          c = tree.getCachedNode(n);
        }
        if (c.isEmpty()) {
          return 0;
        }
        int ix = c.searchKey(key1);
        if (ix < 0) {
          ix = -1 - ix;
          if (ix >= c.getCount()) {
            int tmp = c.getNextLeaf();
            if (tmp == 0) {
              return 0;
            }
            setPosition(tmp, 0);
            return tree.getCachedNode(tmp).getKey(0);
          }
        }
        setPosition(n, ix);
        return c.getKey(ix);
      }
    } finally {
      tree.readLock.unlock();
      tree.cache.trimStrong();
    }
  }

  /**
   * Devuelve el número de entradas
   */
  public int getSize() {
    tree.readLock.lock();
    try {
      return tree.entryCount;
    } finally {
      tree.readLock.unlock();
    }
  }

  /**
   * Devuelve true si el árbol se ha abierto con acceso de escritura
   */
  public boolean isWritable() {
    return tree.file.isWritable();
  }

  /**
   * Cierra el cursor y libera los recursos
   * 
   */
  public void close() throws IOException {
    if (!closed) {
      closed = true;
      tree.releaseAccess();
    }
  }
}
