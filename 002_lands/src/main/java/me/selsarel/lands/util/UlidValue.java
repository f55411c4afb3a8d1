package me.selsarel.lands.util;

import java.io.Serializable;
import java.util.concurrent.ThreadLocalRandom;

import me.selsarel.lands.api.applicationframework.util.ULID;

/**
 * compareTo casts its argument, so comparing with any other type throws ClassCastException.
 */
public class UlidValue implements Serializable, Comparable, ULID {
	private static final long serialVersionUID = -3563159514112487717L;
	private long mostSignificantBits;
	private long leastSignificantBits;

	public UlidValue() {}

	public UlidValue(long mostSignificantBits, long leastSignificantBits) {
		this.mostSignificantBits = mostSignificantBits;
		this.leastSignificantBits = leastSignificantBits;
	}

	public long getMostSignificantBits() {
		return mostSignificantBits;
	}

	public long getLeastSignificantBits() {
		return leastSignificantBits;
	}

	public long getTimestamp() {
		// The top 48 bits hold the timestamp. The low 16 bits of this half belong to the 80 random
		// bits.
		return mostSignificantBits >>> 16;
	}

	/**
	 * Returns this ULID as a big endian byte array of 16 bytes.
	 */
	public byte[] toBytes() {
		byte[] buffer = new byte[16];

		for (int i = 0; i < 8; ++i) {
			// Shifting by 8 * (7 - i) puts the most significant byte at index 0.
			buffer[i] = (byte) ((mostSignificantBits >> 8 * (7 - i)) & 255);
		}

		for (int i = 8; i < 16; ++i) {
			buffer[i] = (byte) ((leastSignificantBits >> 8 * (15 - i)) & 255);
		}

		return buffer;
	}

	private static final long HIGH_48_MASK = 0xFFFFFFFFFFFF0000L;
	private static final long LOW_16_MASK =  0x000000000000FFFFL;

	public UlidValue increment() {
		// A carry out of the low half moves only into the low 16 bits of the high half. When all
		// 80 random bits are ones, they wrap to zero and the timestamp stays unchanged.
		if (leastSignificantBits != -1L) {
			return new UlidValue(mostSignificantBits, leastSignificantBits + 1);

		} else if ((mostSignificantBits & LOW_16_MASK) != LOW_16_MASK) {
			return new UlidValue(mostSignificantBits + 1, 0);

		} else {
			return new UlidValue(mostSignificantBits & HIGH_48_MASK, 0L);
		}
	}

	/**
	 * Returns a hash code for this ULID.
	 *
	 * @return A hash code value for this ULID
	 */
	public int hashCode() {
		long hilo = mostSignificantBits ^ leastSignificantBits;
		return ((int) (hilo >> 32)) ^ (int) hilo;
	}

	/**
	 * Compares this object to the specified object. The result is {@code true} if and only if the argument is not {@code null}, is of the same class, and contains the same value, bit for bit, as this
	 * ULID.
	 *
	 * @param obj
	 *        The object to be compared
	 *
	 * @return {@code true} if the objects are the same; {@code false} otherwise
	 */
	public boolean equals(Object obj) {
		// The exact class check means an instance of a subclass is never equal to a plain
		// UlidValue.
		if ((null == obj) || (obj.getClass() != getClass())) {
			return false;
		}

		UlidValue id = (UlidValue) obj;
		return (mostSignificantBits == id.mostSignificantBits && leastSignificantBits == id.leastSignificantBits);
	}

	public static UlidValue parse(String encoded) {
		return UlidCodec.parse(encoded);
	}

	public static UlidValue newUlid() {
		// 48 bits of milliseconds, then 80 random bits.
		return new UlidValue((System.currentTimeMillis() << 16) | (ThreadLocalRandom.current().nextInt() & 0xFFFF), ThreadLocalRandom.current().nextLong());
	}

	public int compareValue(UlidValue val) {
		return Long.compareUnsigned(mostSignificantBits, val.mostSignificantBits) < 0 ? -1
				: Long.compareUnsigned(mostSignificantBits, val.mostSignificantBits) > 0 ? 1
				: Long.compareUnsigned(leastSignificantBits, val.leastSignificantBits) < 0 ? -1
				: Long.compareUnsigned(leastSignificantBits, val.leastSignificantBits) > 0 ? 1
				: 0;
	}

	@Override
	public String toString() {
		final char[] buf = new char[26];

		// There are 26 characters: 10 for the 48-bit timestamp, then 8 each for two 40-bit groups
		// of the random bits.
		UlidCodec.encode(buf, getTimestamp(), 10, 0);
		// The middle group is the low 16 bits of the high half followed by the top 24 bits of the
		// low half.
		UlidCodec.encode(buf, ((mostSignificantBits & 0xFFFF) << 24) | (leastSignificantBits >>> 40), 8, 10);
		UlidCodec.encode(buf, leastSignificantBits, 8, 18);

		return new String(buf);
	}

	@Override
	public int compareTo(Object o) {
		return this.compareValue((UlidValue) o);
	}
}
