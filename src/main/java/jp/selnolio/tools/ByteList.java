/*
 * Collects bytes in an array that grows on demand; only the first size bytes are content, and
 * every read copies or decodes just that range.
 */
package jp.selnolio.tools;

import java.nio.charset.Charset;

/**
 * A growable list of bytes.
 */
public class ByteList {

	private byte[] data;
	private int size;

	public ByteList() {
		this(64);
	}

	public ByteList(int capacity) {
		data = new byte[Math.max(capacity, 16)];
	}

	private void ensure(int capacity) {
		if (capacity > data.length) {
			// Doubling keeps repeated single adds cheap: a full 64-byte array grows to 128 on the
			// next add, while a bigger request is met exactly.
			byte[] newData = new byte[Math.max(capacity, data.length * 2)];
			System.arraycopy(data, 0, newData, 0, size);
			data = newData;
		}
	}

	public void add(byte b) {
		ensure(size + 1);
		data[size++] = b;
	}

	public void add(byte[] bytes) {
		add(bytes, bytes.length);
	}

	/**
	 * Adds the first n bytes of the array.
	 */
	public void add(byte[] bytes, int n) {
		ensure(size + n);
		System.arraycopy(bytes, 0, data, size, n);
		size += n;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		size = 0;
	}

	public byte[] toArray() {
		byte[] result = new byte[size];
		System.arraycopy(data, 0, result, 0, size);
		return result;
	}

	public String toString(Charset cs) {
		return new String(data, 0, size, cs);
	}
}
