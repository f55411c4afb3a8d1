package me.selsarel.lands.util;

import org.jetbrains.annotations.NotNull;

/**
 * Writes and reads the 26-character text of a ULID: Crockford's base 32, each character carrying
 * five bits, most significant first.
 */
final class UlidCodec {

    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
    private static final int LENGTH = 26;
    private static final long LOW_40_BITS = (1L << 40) - 1;
    private static final long LOW_24_BITS = (1L << 24) - 1;

    private UlidCodec() {
    }

    /**
     * Writes the low 5 * count bits of the value as count characters into buf, starting at
     * offset.
     */
    static void encode(char @NotNull [] buf, long value, int count, int offset) {
        for (int i = count - 1; i >= 0; i--) {
            buf[offset + i] = ALPHABET[(int) (value & 31)];
            value >>>= 5;
        }
    }

    /**
     * Reads a text written by UlidValue.toString: 10 characters of timestamp, then two groups of
     * 8 characters (40 bits each) of the random part. Letters may be of either case.
     *
     * @throws IllegalArgumentException when the text is no ULID
     */
    @NotNull
    static UlidValue parse(@NotNull String encoded) {
        if (encoded.length() != LENGTH) {
            throw new IllegalArgumentException("A ULID has " + LENGTH + " characters: " + encoded);
        }

        long timestamp = decode(encoded, 0, 10);
        long middle = decode(encoded, 10, 8);
        long low = decode(encoded, 18, 8);

        if ((timestamp >>> 48) != 0) {
            throw new IllegalArgumentException("The timestamp of the ULID is too large: " + encoded);
        }

        long mostSignificantBits = (timestamp << 16) | (middle >>> 24);
        long leastSignificantBits = ((middle & LOW_24_BITS) << 40) | (low & LOW_40_BITS);
        return new UlidValue(mostSignificantBits, leastSignificantBits);
    }

    private static long decode(String text, int offset, int count) {
        long value = 0;

        for (int i = offset; i < offset + count; i++) {
            value = (value << 5) | indexOf(text, text.charAt(i));
        }

        return value;
    }

    private static int indexOf(String text, char character) {
        char upper = Character.toUpperCase(character);

        for (int i = 0; i < ALPHABET.length; i++) {
            if (ALPHABET[i] == upper) {
                return i;
            }
        }

        throw new IllegalArgumentException("Not a ULID character '" + character + "' in " + text);
    }
}
