package lib.util;

/**
 * Conjunto de bits de tamaño fijo (columnas leídas por un cursor), guardado con el mismo formato
 * que las máscaras de nulos: 8 bits por byte, el bit bajo primero.
 */
public class BitArray extends ByteArray {
	private final int size;

	public BitArray(int size) {
		super(byteLength(size));
		this.size = size;
	}

	/** Bytes que ocupan count bits, p. ej. 10 bits ocupan 2 bytes. */
	public static int byteLength(int count) {
		// This rounds up: 0 bits take 0 bytes and 8 bits take 1.
		return (count + 7) >>> 3;
	}

	public int size() {
		return size;
	}

	public boolean get(int index) {
		// The check is against size, not the byte length, so padding bits in the last byte cannot
		// be reached.
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
		// Bit i lives in byte i/8 at position i%8, so bit 10 is bit 2 of byte 1.
		return (bytes[index >>> 3] & (1 << (index & 7))) != 0;
	}

	public boolean isSet(int index) {
		return get(index);
	}

	public void set(int index, boolean value) {
		if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
		if (value) bytes[index >>> 3] |= 1 << (index & 7);
		else bytes[index >>> 3] &= ~(1 << (index & 7));
	}
}
