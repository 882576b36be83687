package lib.util;

/**
 * Bloque de bytes que se escribe tal cual (DataWriter.writeBuffer).
 */
public class ByteArray {
	protected byte[] bytes;

	public ByteArray(int length) {
		bytes = new byte[length];
	}

	/**
	 * This returns the internal array, not a copy, so changes to it affect this object.
	 */
	public byte[] getBytes() {
		return bytes;
	}
}
