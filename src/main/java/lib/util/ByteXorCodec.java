package lib.util;

/**
 * Reversible XOR obfuscation for strings of single-byte characters.
 *
 * <p>Each byte is XOR'd with a mask built from the previous encoded byte
 * plus the current index; the first byte uses the array length as mask.</p>
 *
 * <p>Characters are treated as single-byte (0x00–0xFF). Euro sign (U+20AC)
 * is mapped to 0x80, its Windows-1252 code, before the XOR.</p>
 *
 * <p>No resources (files, streams) are managed; this is a stateless utility.</p>
 */
public class ByteXorCodec {
	// ====================================================================
	// Encoding (plaintext → obfuscated bytes)
	// ====================================================================

	/**
	 * Encodes a plaintext string into an XOR-obfuscated byte array.
	 *
	 * @param plaintext the string to encode (may be null/empty)
	 * @return the encoded bytes, or null if {@code plaintext} is null or empty
	 */
	public static byte[] encode(String plaintext) {
		if (plaintext == null || plaintext.length() == 0) {
			return null;
		}

		// The output has one byte per char, so any char above 0xFF other than the Euro sign keeps
		// only its low eight bits and will not decode back to itself.
		byte[] encoded = new byte[plaintext.length()];

		for (int i = 0; i < encoded.length; ++i) {
			char c = plaintext.charAt(i);
			if (c == '€') {
				c = 128; // map Euro to Windows-1252 single byte
			}
			encoded[i] = (byte) (c ^ maskAt(encoded, i));
		}

		return encoded;
	}

	// ====================================================================
	// Decoding (obfuscated bytes → plaintext)
	// ====================================================================

	/**
	 * Decodes an XOR-obfuscated byte array back to its original plaintext.
	 *
	 * @param encoded the obfuscated bytes (may be null/empty)
	 * @return the decoded plaintext, or null if {@code encoded} is null or empty
	 */
	public static String decode(byte[] encoded) {
		if (encoded == null || encoded.length == 0) {
			return null;
		}

		StringBuilder plaintext = new StringBuilder(encoded.length);

		for (int i = 0; i < encoded.length; ++i) {
			// The & 0xff undoes sign extension of the byte, keeping c in 0..255 before the 128
			// check.
			int c = (encoded[i] ^ maskAt(encoded, i)) & 0xff;
			if (c == 128) {
				c = '€'; // map single byte 128 back to Euro character
			}
			plaintext.append((char) c);
		}

		return plaintext.toString();
	}


	// ====================================================================
	// Helper
	// ====================================================================

	/**
	 * Computes the XOR mask for the byte at {@code index} in the encoded array.
	 *
	 * <p>For index 0, the mask is the total array length. For any
	 * later index, the mask is the previous encoded byte plus the index.</p>
	 *
	 * @param encoded the byte array being filled (or being read)
	 * @param index   the current byte index
	 * @return the mask value to XOR with
	 */
	private static int maskAt(byte[] encoded, int index) {
		// Encoding reads the already written previous byte and decoding reads the same stored
		// byte, so both sides derive identical masks. Example: for a 3-byte array the mask at
		// index 0 is 3; if byte 0 is 0x41 the mask at index 1 is 0x41 + 1 = 0x42. Bytes are
		// signed, so a previous byte of 0x90 contributes -112.
		return index > 0 ? encoded[index - 1] + index : encoded.length;
	}
}
