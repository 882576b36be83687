package app.accounting;

import java.io.IOException;

/**
 * Nodo de un árbol B.
 */
public final class BTreeNode {
    // [(Tamaño número par)]
    private final int[] keys;
    /**
     * Only inner nodes have children and only leaves have values; which one is null tells the node
     * kind.
     */
    private final int[] children;
    private final byte[][] values;
    private int count;
    /**
     * Page id of the following leaf, forming the chained list of leaves.
     */
    private int nextLeaf;

    /**
     * Crea un nodo sin contenido.
     * @param pageSize tamaño de página.
     * @param leaf true para crear una hoja.
     * @param initialCount número inicial de elementos.
     */
    public BTreeNode(int pageSize, boolean leaf, int initialCount) {
        // Capacity depends only on page size, so every node of a tree holds the same key array
        // length.
        int itemCount = maxItems(pageSize);
        keys = new int[itemCount];
        count = initialCount;
        if (leaf) {
            children = null;
            values = new byte[itemCount][];
        } else {
            // Un hijo más que claves
            children = new int[itemCount + 1];
            values = null;
        }
    }

    /**
     * Crea un objeto desde un DataReader.
     * @param pageSize tamaño de página.
     * @param in origen.
     * @throws IOException error de E/S en la entrada.
     */
    public BTreeNode(int pageSize, DataReader in) throws IOException {
        int itemCount = maxItems(pageSize);
        keys = new int[itemCount];
        // En las hojas el número de elementos es negativo
        count = in.readShort();
        // En inner nodes hay un child adicional a la derecha de la última clave
        if (count <= 0) {
            // Leaf node
            count = -count;
            in.readInts(keys, count);
            nextLeaf = in.readInt();
            children = null;            
            values = new byte[itemCount][];
            for (int n = 0; n < count; ++n) {
                values[n] = in.readBytesBlock();
            }
        } else {
            children = new int[itemCount + 1];
            values = null;
            in.readInts(keys, count);
            in.readInts(children, count + 1);
        }
    }

    /**
     * Escribe el nodo a un stream.
     * @param out destino.
     * @throws IOException error de E/S.
     */
    public void writeTo(DataWriter out) throws IOException {
        if (isLeaf()) {
            // Leaf counts are written negated to match the reader, so count must fit a short.
            out.writeShort(-count);
            out.writeIntArray(keys, count);
            out.writeInt(nextLeaf);
            for (int n = 0; n < count; ++n)
                out.writeByteArray(values[n]);
        } else {
            out.writeShort(count);
            out.writeIntArray(keys, count);
            out.writeIntArray(children, count + 1);
        }
    }

    /**
     * Número máximo de claves de un nodo para el tamaño de página indicado.
     */
    private static int maxItems(int pageSize) {
        // Six bytes of header, eight per entry, rounded down to an even count. Example: a 4096
        // page gives (4090 / 8) * 2 = 1022.
        return (pageSize - 6) / 8 * 2;
    }

    /**
     * Indica si el nodo ha llegado a su capacidad máxima de elementos.
     */
    public boolean isFull() {
        // Inner nodes fill by key count; leaves instead fill by byte size, see canRebalance.
        assert !isLeaf();
        return count == keys.length;
    }

    /**
     * Indica si la hoja excede el tamaño de bloque al añadir una entrada.
     * @param blockSize tamaño de bloque.
     * @param entrySize tamaño de entrada clave/valor.
     */
    public boolean canRebalance(int blockSize, int entrySize) {
        assert isLeaf();
        // A leaf with one entry is never reported, so a single oversized value still fits alone.
        return count > 1 && this.byteSize() + entrySize > blockSize;
    }

    /**
     * Indica si el nodo está vacío.
     */
    public boolean isEmpty() {
        return count == 0;
    }

    /**
     * Indica si el nodo es hoja.
     */
    public boolean isLeaf() {
        return children == null;
    }

    /**
     * Añade una nueva clave con su child a la derecha.
     */
    public void insertInternal(int key, int right) {
        assert !isLeaf();
        // searchKey returns -1 - insertion point for a missing key, so a found key turns negative
        // here and is rejected as a duplicate.
        int keyIndex = -1 - this.searchKey(key);
        // El nuevo child se añade a la derecha
        int childIndex = keyIndex + 1;
        // A key appended at the end needs no shifting and no duplicate check, since a negative
        // index is always below count.
        if (keyIndex < count) {
            if (keyIndex < 0) throw new DuplicateKeyException();
            int d = count - keyIndex;
            System.arraycopy(keys, keyIndex, keys, keyIndex + 1, d);
            // Children move from one slot right of the key so the left child of the new key stays
            // in place.
            System.arraycopy(children, childIndex, children, childIndex + 1, d);
        }
        this.keys[keyIndex] = key;
        this.children[childIndex] = right;
        ++count;
    }

    /**
     * Añade una nueva clave con su valor en un nodo hoja.
     */
    public void insertLeaf(int key, byte[] value) {
        assert isLeaf();
        int index = -1 - this.searchKey(key);
        if (index < count) {
            if (index < 0) throw new DuplicateKeyException();
            int dstInd = index + 1;
            int d = count - index;
            System.arraycopy(keys, index, keys, dstInd, d);
            System.arraycopy(values, index, values, dstInd, d);
        }
        this.setEntry(index, key, value);
        ++count;
    }
    
    /**
     * Elimina una clave y su valor en un nodo hoja.
     */
    public void removeLeaf(int key) {
        assert isLeaf();
        int index = searchKey(key);
        if (index < 0) {
            throw new KeyNotFoundException();
        } else {
            // Count drops first so rem is the number of entries after the removed one.
            --count;
            if (index < count) {
                int rem = count - index;
                System.arraycopy(this.keys, index + 1, this.keys, index, rem);
                System.arraycopy(this.values, index + 1, this.values, index, rem);
            }
        }
    }

    /**
     * Divide el nodo conservando el nuevo registro junto con sus punteros.
     * @return la clave a insertar en el nodo padre.
     */
    public int split(BTreeNode newNode, int newKey, int newRigthChild) {
        // The node must be full; the new key is placed while splitting and the middle key goes up,
        // staying in neither half.
        assert !isLeaf();
        int half = count / 2;
        int keyIndex = -1 - this.searchKey(newKey);
        int newChildInd;
        int promotedKey;
        if (keyIndex < half) {
            if (keyIndex < 0) throw new DuplicateKeyException();
            // The new key falls in the left half, so the last key still on the left is promoted
            // and removed from it.
            promotedKey = this.keys[half - 1];
            // Nuevo nodo a la derecha
            newNode.count = count - half;
            System.arraycopy(this.keys, half, newNode.keys, 0, newNode.count);
            System.arraycopy(this.children, half, newNode.children, 0, newNode.count + 1);
            // Posición para la nueva clave
            int dstInd = keyIndex + 1;
            int d = half - keyIndex - 1;
            // Desplazar el resto
            if (d > 0) {
                System.arraycopy(this.keys, keyIndex, this.keys, dstInd, d);
                // Children shift from dstInd, keeping the left child of the new key.
                System.arraycopy(this.children, dstInd, this.children, dstInd + 1, d);
            }
            count = half;
            this.keys[keyIndex] = newKey;
            this.children[dstInd] = newRigthChild;
        } else if (keyIndex > half) {
            // Clave promovida
            promotedKey = this.keys[half];
            // Posición de la nueva clave en el nuevo nodo
            int dstInd = half + 1;
            // Número de elementos que se copian al nuevo nodo
            int d = keyIndex - half;
            // Número de claves a copiar
            int c = d - 1;
            // Nuevo nodo a la derecha
            if (c > 0) {
                // Desplazar según la nueva clave
                System.arraycopy(this.keys, dstInd, newNode.keys, 0, c);
            }
            System.arraycopy(this.children, dstInd, newNode.children, 0, d);
            // Right node gets the keys after half plus the new one, count - half - 1 + 1.
            newNode.count = count - half;
            newNode.keys[c] = newKey;
            newNode.children[d] = newRigthChild;
            count = half;
            d = newNode.count - d;
            if (d > 0) {
                // Copiar el resto tras la nueva clave
                System.arraycopy(this.keys, keyIndex, newNode.keys, c + 1, d);
                System.arraycopy(this.children, keyIndex + 1, newNode.children, c + 2, d);
            }
        } else {
            assert keyIndex == half;
            // The new key itself is promoted; its right child becomes the first child of the new
            // node.
            promotedKey = newKey;
            // Nuevo nodo a la derecha
            newNode.count = count - half;
            System.arraycopy(this.keys, half, newNode.keys, 0, newNode.count);
            System.arraycopy(this.children, half + 1, newNode.children, 1, newNode.count);
            count = half;
            newNode.children[0] = newRigthChild;
        }
        return promotedKey;
    }

    /**
     * Divide el nodo hoja.
     * @param newDbId hoja que pasa a seguir a este nodo.
     * @param newNode el nuevo nodo que pasa a ocupar parte del contenido.
     * @return la clave a insertar en el nodo padre.
     */
    public int splitLeaf(int newDbId, BTreeNode newNode, int newKey, byte[] newValue) {
        // Chooses the split point by balancing byte sizes of the values, not entry count, filling
        // from both ends.
        assert isLeaf();
        // Calcular el dónde partir
        int i = 0;
        // Requires at least two entries, as ensured by canRebalance.
        int sum1 = values[i++].length;
        int j = count - 1;
        int sum2 = values[j--].length;
        // Estudiar los siguientes bloques
        while (i < j) {
            if (sum1 < sum2) {
                // Añadir el siguiente al primer nodo
                sum1 += values[i++].length;
            } else {
                // Añadir el siguiente al segundo nodo
                sum2 += values[j--].length;
            }
        }
        int half = i;
        int keyIndex = -1 - this.searchKey(newKey);
        if (keyIndex < half) {
            if (keyIndex < 0) throw new DuplicateKeyException();
            // Nuevo nodo a la derecha
            newNode.count = count - half;
            System.arraycopy(this.keys, half, newNode.keys, 0, newNode.count);
            System.arraycopy(this.values, half, newNode.values, 0, newNode.count);
            // Posición para la nueva clave
            int dstInd = keyIndex + 1;
            // Moves the tail of the left half, including the entry at half - 1, one slot right for
            // the new entry.
            int d = half - keyIndex;
            // Desplazar el resto
            System.arraycopy(this.keys, keyIndex, this.keys, dstInd, d);
            System.arraycopy(this.values, keyIndex, this.values, dstInd, d);
            count = half + 1;
            this.setEntry(keyIndex, newKey, newValue);
        } else if (keyIndex > half) {
            // Posición de la nueva clave en el nuevo nodo
            int dstInd = keyIndex - half;
            // Nuevo nodo a la derecha
            System.arraycopy(this.keys, half, newNode.keys, 0, dstInd);
            System.arraycopy(this.values, half, newNode.values, 0, dstInd);
            // Número de elementos que se copian al nuevo nodo
            int d = count - keyIndex;
            // Desplazar según la nueva clave
            System.arraycopy(this.keys, keyIndex, newNode.keys, dstInd + 1, d);
            System.arraycopy(this.values, keyIndex, newNode.values, dstInd + 1, d);
            newNode.count = count - half + 1;
            newNode.setEntry(dstInd, newKey, newValue);
            count = half;
        } else {
            assert keyIndex == half;
            // When the key lands on the split point, it joins whichever side has fewer bytes, with
            // the right side needing at least one entry left.
            if (sum1 < sum2 && count > half) {
                // Nuevo nodo a la derecha
                newNode.count = count - half;
                System.arraycopy(this.keys, half, newNode.keys, 0, newNode.count);
                System.arraycopy(this.values, half, newNode.values, 0, newNode.count);
                count = half + 1;
                this.setEntry(keyIndex, newKey, newValue);
            } else {
                // Nuevo nodo a la derecha
                newNode.count = count - half;
                System.arraycopy(this.keys, half, newNode.keys, 1, newNode.count);
                System.arraycopy(this.values, half, newNode.values, 1, newNode.count);
                count = half;
                newNode.count++;
                newNode.setEntry(0, newKey, newValue);
            }
        }
        // The new leaf is linked in after this one, keeping the leaf chain in key order.
        newNode.nextLeaf = this.nextLeaf;
        this.nextLeaf = newDbId;
        // The first key of the new leaf is the separator for the parent.
        return newNode.keys[0];
    }

    /**
     * Redistribuye o une dos hijos contiguos de este nodo.
     * @return false si no hace falta hacer nada.
     */
    public boolean rebalance(int blockSize, int parentIndex, BTreeNode lChild, BTreeNode rChild) {
        // Both children must be of the same kind.
        boolean leaf = lChild.isLeaf();
        assert leaf == rChild.isLeaf();
        return leaf ? rebalanceLeaves(blockSize, parentIndex, lChild, rChild)
                : rebalanceInner(parentIndex, lChild, rChild);
    }

    private boolean rebalanceLeaves(int blockSize, int parentIndex, BTreeNode lChild, BTreeNode rChild) {
        int lSize = lChild.byteSize();
        int rSize = rChild.byteSize();
        // Nothing is done when both leaves are already full sized, or when they cannot be merged
        // and neither is empty.
        if (lSize >= blockSize && rSize >= blockSize
                || lSize + rSize > blockSize && lChild.count > 0 && rChild.count > 0) {
            return false;
        }
        // When the right child is the last one, the pair is swapped so parentIndex names the
        // separator between them; swapping keeps lChild as the left one by position.
        if (count == parentIndex) {
            // El último hijo se combina con su hermano izquierdo
            BTreeNode tmp = lChild;
            lChild = rChild;
            rChild = tmp;
            int tmpSize = lSize;
            lSize = rSize;
            rSize = tmpSize;
            parentIndex--;
        }
        // Too big to merge, so one entry moves across from the larger leaf and the separator key
        // follows.
        if (lSize + rSize > blockSize && lChild.count != 0 && rChild.count != 0) {
            if (lSize < rSize) {
                // Pasar la primera entrada del derecho al izquierdo
                lChild.keys[lChild.count] = rChild.keys[0];
                lChild.values[lChild.count] = rChild.values[0];
                // The new separator is the next key left in the right leaf after the move.
                keys[parentIndex] = rChild.keys[1];
                lChild.count++;
                rChild.count--;
                System.arraycopy(rChild.keys, 1, rChild.keys, 0, rChild.count);
                System.arraycopy(rChild.values, 1, rChild.values, 0, rChild.count);
            } else {
                assert lSize > rSize;
                // Pasar la última entrada del izquierdo al derecho
                lChild.count--;
                System.arraycopy(rChild.keys, 0, rChild.keys, 1, rChild.count);
                System.arraycopy(rChild.values, 0, rChild.values, 1, rChild.count);
                rChild.keys[0] = keys[parentIndex] = lChild.keys[lChild.count];
                rChild.values[0] = lChild.values[lChild.count];
                rChild.count++;
            }
        } else {
            // Unir el derecho en el izquierdo
            System.arraycopy(rChild.keys, 0, lChild.keys, lChild.count, rChild.count);
            System.arraycopy(rChild.values, 0, lChild.values, lChild.count, rChild.count);
            // The merged leaf takes over the right leaf's place in the leaf chain.
            lChild.nextLeaf = rChild.nextLeaf;
            lChild.count += rChild.count;
            rChild.count = 0;
            count--;
            if (parentIndex < count) {
                int srcInd = parentIndex + 1;
                int d = count - parentIndex;
                System.arraycopy(keys, srcInd, keys, parentIndex, d);
                // The removed separator's right child is dropped, so children move from
                // parentIndex + 2.
                System.arraycopy(children, parentIndex + 2, children, srcInd, d);
            }
        }
        return true;
    }

    private boolean rebalanceInner(int parentIndex, BTreeNode lChild, BTreeNode rChild) {
        // Inner nodes count as underfull below half the key capacity.
        int half = this.keys.length / 2;
        if (lChild.count >= half && rChild.count >= half) return false;
        if (count == parentIndex) {
            // El último hijo se combina con su hermano izquierdo
            BTreeNode tmp = lChild;
            lChild = rChild;
            rChild = tmp;
            parentIndex--;
        }
        // Merging needs room for both key sets plus the separator pulled down from this node.
        if (lChild.count + rChild.count < keys.length) {
            // Unir el derecho en el izquierdo bajando la clave del padre
            lChild.keys[lChild.count] = keys[parentIndex];
            lChild.count++;
            System.arraycopy(rChild.children, 0, lChild.children, lChild.count, rChild.count + 1);
            System.arraycopy(rChild.keys, 0, lChild.keys, lChild.count, rChild.count);
            lChild.count += rChild.count;
            rChild.count = 0;
            count--;
            if (parentIndex < count) {
                int srcInd = parentIndex + 1;
                int d = count - parentIndex;
                System.arraycopy(keys, srcInd, keys, parentIndex, d);
                System.arraycopy(children, parentIndex + 2, children, srcInd, d);
            }
        } else if (lChild.count < half) {
            // Rotar a la izquierda a través del padre
            lChild.keys[lChild.count] = keys[parentIndex];
            lChild.count++;
            lChild.children[lChild.count] = rChild.children[0];
            keys[parentIndex] = rChild.keys[0];
            System.arraycopy(rChild.children, 1, rChild.children, 0, rChild.count);
            rChild.count--;
            System.arraycopy(rChild.keys, 1, rChild.keys, 0, rChild.count);
        } else {
            // One child is below half; the other is then at or above it and can give one key.
            assert rChild.count < half;
            // Rotar a la derecha a través del padre
            System.arraycopy(rChild.keys, 0, rChild.keys, 1, rChild.count);
            rChild.count++;
            System.arraycopy(rChild.children, 0, rChild.children, 1, rChild.count);
            rChild.children[0] = lChild.children[lChild.count];
            lChild.count--;
            rChild.keys[0] = keys[parentIndex];
            keys[parentIndex] = lChild.keys[lChild.count];
        }
        return true;
    }

    /**
     * Búsqueda binaria de una clave.
     * @return su índice, o (-1 - punto de inserción) si no existe.
     */
    public int searchKey(int key) {
        int low = 0;
        int high = count - 1;
        while (low <= high) {
            // Shift binds looser than plus, so this is (low + high) / 2.
            int mid = low + high >> 1;
            int midKey = keys[mid];
            if (midKey < key) {
                low = mid + 1;
            } else if (midKey > key) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1 - low;
    }

    public int getCount() {
        return count;
    }

    public void setKey(int index, int key) {
        assert index < count;
        keys[index] = key;
    }

    public int getKey(int index) {
        assert index < count;
        return keys[index];
    }

    public void setValue(int index, byte[] value) {
        assert index < count;
        values[index] = value;
    }

    private void setEntry(int index, int key, byte[] value) {
        keys[index] = key;
        values[index] = value;
    }

    public byte[] getValue(int index) {
        assert index < count;
        return values[index];
    }

    /**
     * Obtiene el hijo donde debe estar la clave indicada.
     */
    public int findChild(int key) {
        int index = searchKey(key);
        // An exact match goes to the right child, since keys equal to a separator live on its
        // right.
        return getChild(index >= 0 ? index + 1 : -index - 1);
    }

    public int getChild(int index) {
        assert index <= count;
        return children[index];
    }

    public void setChild(int index, int child) {
        assert index <= count;
        children[index] = child;
    }

    /**
     * Tamaño en bytes de la hoja serializada.
     */
    private int byteSize() {
        // Matches the serialized leaf size: six header bytes and eight per entry plus the value
        // bytes.
        int size = 6 + 8 * count;
        for (int n = 0; n < count; n++) {
            size += values[n].length;
        }
        return size;
    }

    public int getNextLeaf() {
        return nextLeaf;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(isLeaf() ? 'L' : 'i');
        for (int n = 0; n < count; n++) {
            builder.append("_" + keys[n]);
        }
        builder.append('.');
        return builder.toString();
    }
}
