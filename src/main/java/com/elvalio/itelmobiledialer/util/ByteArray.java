/*
 * Keeps bytes as a window over a backing array that grows on append and shrinks from the front
 * with forward, so a parser can consume a buffer without copying it. Appends copy into the free
 * space after the window, and move the window to the start of a larger array when space runs out.
 * Searches use the key's UTF-8 bytes and return positions relative to the window's start. The
 * carriage-return getters copy the text after a key up to the next '\r'.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A growable byte buffer: the valid bytes are arr[offset .. offset + length). */
public class ByteArray
{
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray()
    {
        this(256);
    }

    public ByteArray(int capacity)
    {
        // At least 16 bytes, so even ByteArray(0) has room before it first grows.
        arr = new byte[Math.max(capacity, 16)];
    }

    public ByteArray(byte[] bytes)
    {
        this(bytes.length);
        append(bytes, 0, bytes.length);
    }

    public ByteArray(String s)
    {
        this(s.getBytes(StandardCharsets.UTF_8));
    }

    public ByteArray(ByteArray src)
    {
        this(src.length);
        append(src);
    }

    public byte charAt(int i)
    {
        // i counts from offset; only the backing array's bounds are checked, not length.
        return arr[offset + i];
    }

    public void reset()
    {
        offset = 0;
        length = 0;
    }

    public void copy(ByteArray src)
    {
        reset();
        append(src);
    }

    public boolean isEmpty()
    {
        return length == 0;
    }

    /** Drops the first n bytes. */
    public void forward(int n)
    {
        // Clamped to 0..length: forward(-3) drops nothing, and forward(length + 5) empties the
        // buffer.
        n = Math.max(0, Math.min(n, length));
        offset += n;
        length -= n;
    }

    public byte[] getBytes()
    {
        // Returns a copy of the window, so changes to it leave this buffer alone.
        return Arrays.copyOfRange(arr, offset, offset + length);
    }

    private ByteArray append(byte[] b, int from, int n)
    {
        // Grows when the new bytes would pass the array's end, even if there is free space before
        // offset. Example: capacity 16, offset 10, length 5 and n 4 gives 19 > 16, so a new
        // 32-byte array is made and the 5 bytes move to index 0.
        if (offset + length + n > arr.length)
        {
            byte[] bigger = new byte[Math.max(arr.length * 2, length + n)];
            System.arraycopy(arr, offset, bigger, 0, length);
            arr = bigger;
            offset = 0;
        }
        System.arraycopy(b, from, arr, offset + length, n);
        length += n;
        return this;
    }

    public ByteArray appendByte(int b)
    {
        return append(new byte[]{(byte) b}, 0, 1);
    }

    public ByteArray append(ByteArray src)
    {
        return append(src, src.length);
    }

    /** Appends the first n bytes of src (none when n is negative). */
    public ByteArray append(ByteArray src, int n)
    {
        // n is also clamped to src.length.
        return append(src.arr, src.offset, Math.max(0, Math.min(n, src.length)));
    }

    public ByteArray append(String s)
    {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return append(b, 0, b.length);
    }

    /** Index of s in the valid bytes, or -1. */
    public int iTelStrstr(String s)
    {
        // The result is relative to offset, as charAt expects.
        return indexOf(s.getBytes(StandardCharsets.UTF_8), 0);
    }

    private int indexOf(byte[] key, int from)
    {
        // Byte-by-byte search from each start; an empty key matches at from.
        outer:
        for (int i = from; i + key.length <= length; i++)
        {
            for (int j = 0; j < key.length; j++)
                if (arr[offset + i + j] != key[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private boolean copyUptoSlashR(String key, ByteArray out, int max, boolean withKey)
    {
        int start = iTelStrstr(key);
        if (start < 0)
            return false;
        if (!withKey)
            start += key.getBytes(StandardCharsets.UTF_8).length;
        int end = start;
        // Stops at the first '\r', the end of the data or max bytes, whichever comes first, and
        // the '\r' is never copied. Example: window "To: 123\r\n", key "To: " and max 10 copy
        // "123".
        while (end < length && end - start < max && arr[offset + end] != '\r')
            end++;
        out.append(arr, offset + start, end - start);
        // True whenever the key is found, even if nothing was copied.
        return true;
    }

    /** Appends to out the value that follows key, up to '\r' (at most max bytes). */
    public boolean getStrValueUptoSlashR(String key, ByteArray out, int max)
    {
        return copyUptoSlashR(key, out, max, false);
    }

    /** Like getStrValueUptoSlashR, but the key itself is copied too. */
    public boolean getStrUptoSlashR(String key, ByteArray out, int max)
    {
        return copyUptoSlashR(key, out, max, true);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ByteArray))
            return false;
        ByteArray b = (ByteArray) o;
        // Compares only the windows' bytes, so buffers with different offsets or capacities but
        // the same content are equal; hashCode hashes the same bytes.
        return Arrays.equals(getBytes(), b.getBytes());
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(getBytes());
    }

    @Override
    public String toString()
    {
        // Decodes the window as UTF-8.
        return new String(arr, offset, length, StandardCharsets.UTF_8);
    }
}
