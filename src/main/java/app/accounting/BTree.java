package app.accounting;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Árbol B.
 *
 * Una escritura o múltiples lecturas (cursores) por árbol
 */
public final class BTree {
  private final FileFactory storage;
  FileHandle file;
  private final int rootPage;
  final int rootNode;
  final int pageSize;
  int entryCount;
  int maxKey;
  private int openCount;
  BTreeNode root;
  final CacheView cache;
  final Lock readLock;
  final Lock writeLock;
  private final Lock nodeLock;
  private boolean dirty;
  private final boolean readOnly;
  private int freeListPage;
  private int freeListIndex;
  private final int freeListMax;
  private final int[] freeList;
  private String name;
  private int clearCount;
  private long clearStartTime;

  /**
   * Opens the data file only long enough to read or create the header; it is closed and nulled in
   * the finally block, and openFile reopens it when the first cursor is opened.
   */
  public BTree(FileFactory storage, int page, BoundedCache cache, boolean readOnly) throws IOException {
    ReadWriteLock rwl = new ReentrantReadWriteLock();
    readLock = rwl.readLock();
    writeLock = rwl.writeLock();
    nodeLock = new ReentrantLock();
    this.readOnly = readOnly;
    this.storage = storage;
    file = storage.openData(page, readOnly);
    this.cache = openCache(cache);
    try {
      this.rootPage = file.getPageId();
      pageSize = file.getDataSize();
      // The free list holds one page of ints. For example, a 4096-byte data size gives 1024 slots.
      // Slot 0 is kept for the link to the previous free-list page, so at most freeListMax (1023)
      // values follow it.
      freeList = new int[pageSize / 4];
      freeListMax = freeList.length - 1;
      // Page 0 means a new tree: a header page and an empty leaf root are allocated. Otherwise the
      // header is read from the given page.
      if (page == 0) {
        rootNode = createRoot();
      } else {
        rootNode = readHeader();
      }
    } finally {
      file.close();
      file = null;
    }
  }

  public int getRootPage() {
    return rootPage;
  }
  
  public CacheView getCache() { return cache; }

  private CacheView openCache(final BoundedCache cache) {
    if (cache == null) {
      return null;
    } else {
      final CacheView nodeCache = cache.createView();
      // Cache eviction writes the node back under the write lock, and only if touchIfLast accepts
      // the entry. This keeps eviction writes serialized with tree updates.
      nodeCache.setWriter(e -> {
        writeLock.lock();
        try {
          if (nodeCache.touchIfLast(e)) {
            writeNode(e.key(), (BTreeNode) e.getValue());
          }
        } finally {
          writeLock.unlock();
        }
      });
      return nodeCache;
    }
  }

  private int createRoot() throws IOException {
    int rootNodePage = file.allocate();
    writeHeader(rootNodePage);
    root = new BTreeNode(pageSize, true, 0);
    writeNode(rootNodePage, root);
    return rootNodePage;
  }

  private void writeHeader(int newRootPage) throws IOException {
    // The in-memory free-list page is saved before the header so that the stored
    // freeListPage/freeListIndex point at current data.
    if (freeListPage > 0) {
      writeFreeList();
    }
    try (DataWriter out = file.openWriter(rootPage)) {
      // The field order here must match readHeader exactly.
      out.writeInt(file.getCount());
      out.writeInt(newRootPage);
      out.writeInt(entryCount);
      out.writeInt(maxKey);
      out.writeInt(freeListPage);
      out.writeInt(freeListIndex);
    }
  }

  /**
   * Escribe los cambios pendientes en el archivo
   * 
   * @throws IOException if an I/O error occurs.
   */
  private void flushHeader() throws IOException {
    // The root is never put in the cache (storeNode skips rootNode), so it is written to disk only
    // here, together with the header.
    if (dirty) {
      writeHeader(rootNode);
      writeNode(rootNode, root);
      dirty = false;
    }
  }

  /**
   * Lee la cabecera y devuelve el número de página del nodo raíz 
   *
   * @throws IOException if an I/O error occurs.
   */
  private int readHeader() throws IOException {
    int rn;
    try (DataReader in = file.openReader(rootPage)) {
      file.setCount(in.readInt());
      rn = in.readInt();
      entryCount = in.readInt();
      maxKey = in.readInt();
      freeListPage = in.readInt();
      freeListIndex = in.readInt();
    }
    root = readNode(rn);
    if (freeListPage > 0) {
      readFreeList();
    }
    return rn;
  }

  /**
   * Marca el árbol para indicar que tiene contenido pendiente de escribir
   *
   * @throws IOException if an I/O error occurs.
   */
  final void beginWrite() throws IOException {
    if (!dirty) {
      if (!file.isWritable()) {
        throw new IOException("Read Only Database");
      }
      dirty = true;
    }
  }

  /**
   * Libera un acceso resultado de la apertura de un cursor
   *
   * @throws IOException if an I/O error occurs.
   */
  final void releaseAccess() throws IOException {
    writeLock.lock();
    try {
      assert openCount > 0;
      openCount--;
      if (openCount > 0)
        return;
    } finally {
      writeLock.unlock();
    }
    // Dirty nodes are written one per lock hold, so a cursor opened meanwhile is not blocked for
    // the whole flush. openCount is checked again each round because a new cursor keeps the file
    // open.
    while (true) {
      writeLock.lock();
      try {
        if (openCount > 0 || file == null)
          return;
        assert openCount == 0;
        if (writeNextDirty()) {
          //  Liberar archivo e invalidar elementos en la caché
          cache.clear();
          file.close();
          file = null;
          return;
        }
      } finally {
        writeLock.unlock();
      }
    }
  }

  /**
   * Escribe una entrada pendiente de la caché; si no queda ninguna, escribe
   * la cabecera y devuelve true
   *
   * @return true si no quedan entradas pendientes en la caché
   */
  private boolean writeNextDirty() throws IOException {
    CacheEntry e = cache.nextEntry();
    if (e == null) {
      flushHeader();
      return true;
    } else {
      writeNode(e.key(), (BTreeNode) e.getValue());
      return false;
    }
  }

  /**
   * Intenta escribir un nodo pendiente de escribir en la caché y devuelve true si no había ninguno
   *
   * @return true si no quedan entradas pendientes en la caché
   */
  public boolean flushOneDirty() throws IOException {
    writeLock.lock();
    try {
      return writeNextDirty();
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Obtiene el nodo especificado por su número de página desde el archivo
   * si no está en caché.
   *
   * @param n Número de página
   */
  private BTreeNode peekNode(int n) throws IOException {
    // Unlike getCachedNode, this does not add the node to the cache. freeTree uses it so that
    // pages about to be freed are not cached.
    assert n != rootNode;
    BTreeNode nc = (BTreeNode) cache.peek(n);
    return nc == null ? readNode(n) : nc;
  }

  /**
   * Obtiene el nodo especificado por su número de página desde el archivo
   * si no está en caché. Siempre busca en la caché.
   * 
   * @param n Número de página
   */
  BTreeNode getCachedNode(int n) throws IOException {
    // Cursors read under the shared read lock, so nodeLock is what keeps two readers from loading
    // and putting the same page at once.
    nodeLock.lock();
    try {
      assert n != rootNode;
      BTreeNode nc = (BTreeNode) cache.get(n);
      if (nc == null) {
        nc = readNode(n);
        cache.put(n, nc);
      }
      return nc;
    } finally {
      nodeLock.unlock();
    }
  }

  /**
   * Lee un nodo desde el archivo
   *
   * @param n El número de página del nodo
   * @return El nodo leido
   */
  private BTreeNode readNode(int n) throws IOException {
    try (DataReader in = file.openReader(n)) {
      return new BTreeNode(pageSize, in);
    }
  }

  /**
   * Almacena un nodo en la caché. Si está vacío, lo libera.
   *
   * @param n El número de página del nodo
   * @param c El nodo
   */
  final void storeNode(int n, BTreeNode c) throws IOException {
    // The root node stays in memory and is skipped here. Any other node left empty has its page
    // released instead of being cached.
    if (n != rootNode) {
      if (c.isEmpty()) {
        freePage(n);
      } else {
        cache.set(n, c);
      }
    }
  }

  /**
   * Escribe un nodo en el archivo
   *
   * @param n El número de página del nodo
   * @param c El nodo
   */
  private void writeNode(int n, BTreeNode c) throws IOException {
    try (DataWriter out = file.openWriter(n)) {
      c.writeTo(out);
    }
  }

  /**
   * Libera la página indicada y la elimina de la caché
   *
   * @param n El número de página
   */
  final void freePage(int n) throws IOException {
    cache.remove(n);
    file.free(n);
  }

  /**
   * Devuelve true si no hay páginas libres
   */
  final boolean hasNoFreePages() {
    // The list is empty only when no value is stacked (index 0) and there is no link to an earlier
    // free-list page.
    return freeListIndex == 0 && freeList[0] == 0;
  }

  /**
   * Añade una página a la lista de páginas libres
   *
   * @param n El número de página
   */
  final void pushFreePage(int n) throws IOException {
    // When the current free-list page is full, it is saved and a new page is started. Slot 0 of
    // the new page links back to the saved one.
    if (freeListIndex == freeListMax) {
      assert freeListPage > 0;
      writeFreeList();
      //  La página está llena
      //  Se escribe su contenido y se reserva una nueva página
      //  En el índice 0 se almacena el número de página (puede ser 0)
      freeList[0] = freeListPage;
      freeList[1] = n;
      freeListPage = file.allocate();
      freeListIndex = 1;
    } else if (freeListPage == 0) {
      //  No hay ninguna página libre
      //  Se almacenan en la primera el índice de la página anterior (0, vacío)
      //  en la segunda el valor a marcar como libre
      assert freeListIndex == 0;
      freeList[0] = 0;
      freeList[1] = n;
      freeListPage = file.allocate();
      freeListIndex = 1;
    } else {
      //  Añadir el número de página al final de la lista
      freeList[++freeListIndex] = n;
    }
  }

  /**
   * Obtiene el número de página de una página libre
   *
   * @return El número de página (> 0)
   */
  final int popFreePage() throws IOException {
    assert freeListPage > 0;
    // When index 0 is reached, only the link remains. The current list page is released and the
    // previous, full page is reloaded, so the index restarts at freeListMax.
    if (freeListIndex == 0) {
      //  Liberar la página
      file.free(freeListPage);
      //  Ya solo quedan los valores de la posición 0,
      //  Así que hay que cambiar el número de página de la lista
      freeListIndex = freeListMax;
      freeListPage = freeList[0];
      assert freeListPage > 0;
      //  Recuperar los datos de la lista desde el número de página anterior
      readFreeList();
    }
    //  No existe el concepto de lista vacía, porque
    //  la última página siempre debe tener al menos 0
    return freeList[freeListIndex--];
  }

  private void writeFreeList() throws IOException {
    try (DataWriter out = file.openWriter(freeListPage)) {
      // Only slots 0..freeListIndex are stored, which is the link plus the stacked values.
      out.writeIntArray(freeList, freeListIndex + 1);
    }
  }

  private void readFreeList() throws IOException {
    try (DataReader in = file.openReader(freeListPage)) {
      in.readInts(freeList, freeListIndex + 1);
    }
  }

  /**
   * Devuelve el número de cursores abiertos en el árbol
   */
  public int getOpenCount() {
    readLock.lock();
    try {
      return openCount;
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Libera un nodo y a todos sus hijos recursivamente
   *
   * @param n El nodo a liberar
   */
  private void freeTree(BTreeNode n) throws IOException {
    if (n.isLeaf()) {
      return;
    }
    int len = n.getCount();
    // An internal node with getCount() keys has getCount()+1 children, so the loop runs to len
    // inclusive.
    for (int i = 0; i <= len; i++) {
      int p = n.getChild(i);
      freeTree(peekNode(p));
      freePage(p);
      reportProgress();
    }
  }

  private void reportProgress() {
    clearCount++;
    // Progress is printed at most about once a second, however many pages are freed.
    if (System.currentTimeMillis() - clearStartTime > 1000) {
      clearStartTime = System.currentTimeMillis();
      System.out.println("Clear " + name + "... " + clearCount);
    }
  }

  /**
   * Vacía el árbol. Ningún cursor debe estar abierto.
   * 
   * @param name Nombre del árbol (para barra de proceso)
   */
  private void clearTree(String name) throws IOException {
    this.name = name;
    clearCount = 0;
    clearStartTime = System.currentTimeMillis();
    freeTree(root);
    // With the index at 0, readFreeList loads only slot 0, the link. This is enough to walk the
    // chain of free-list pages and release each one.
    freeListIndex = 0;
    while (freeListPage != 0) {
      readFreeList();
      file.free(freeListPage);
      freeListPage = freeList[0];
    }
  }

  /**
   * Libera el árbol completo.
   * Ningún cursor debe estar abierto.
   *
   * @param name Nombre del árbol (para barra de proceso)
   * @throws IOException If any I/O error occurs
   */
  public void destroy(String name) throws IOException {
    writeLock.lock();
    try {
      // The file is closed at the end, so destroying the tree while a cursor still uses it would
      // leave that cursor without a file.
      if (openCount != 0) {
        throw new IOException("No se puede destruir el árbol porque tiene accesos.");
      }
      openFile();
      beginWrite();
      clearTree(name);
      file.free(rootNode);
      file.free(rootPage);
      file.close();
      file = null;
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Vacía el árbol pero no libera la página de cabecera.
   * El árbol se queda en un estado válido, pero con elementos libres.
   * Ningún cursor debe estar abierto.
   *
   * @param name Nombre del árbol (para barra de proceso)
   * @throws IOException If any I/O error occurs.
   */
  public void clear(String name) throws IOException {
    writeLock.lock();
    try {
      // When cursors are open the file is already open, and it is left open for them.
      if (openCount == 0) {
        openFile();
      }
      beginWrite();
      clearTree(name);
      maxKey = 0;
      entryCount = 0;
      root = new BTreeNode(pageSize, true, 0);
      if (openCount == 0) {
        file.close();
        file = null;
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Vacía el árbol pero no libera la página de cabecera.
   * El árbol se queda en un estado válido, pero con elementos libres.
   * Ningún cursor debe estar abierto.
   *
   * @throws IOException If any I/O error occurs.
   */
  public void reset() throws IOException {
    writeLock.lock();
    try {
      if (openCount == 0) {
        openFile();
      }
      beginWrite();
      // Unlike clear, pages are not freed one by one; file.reset discards the allocation state as
      // a whole.
      freeListIndex = 0;
      freeListPage = 0;
      freeList[0] = 0;
      maxKey = 0;
      entryCount = 0;
      root = new BTreeNode(pageSize, true, 0);
      file.reset();
      if (openCount == 0) {
        file.close();
        file = null;
      }
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Vuelve a abrir el archivo de datos si ha sido cerrado
   *
   * @throws IOException
   */
  private void openFile() throws IOException {
    assert file == null;
    assert rootPage > 0;
    file = storage.openData(rootPage, readOnly);
  }

  /**
   * Crea un nuevo cursor en el árbol
   */
  public BTreeCursor openCursor() throws IOException {
    writeLock.lock();
    try {
      //  Abrir archivo de datos si es necesario
      if (openCount == 0 && file == null) {
        openFile();
      }
      openCount++;
      return new BTreeCursor(this);
    } finally {
      writeLock.unlock();
    }
  }
}
