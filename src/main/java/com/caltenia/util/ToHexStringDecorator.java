/*
 * Wraps an arbitrary value so that toString gives a hex dump for a byte array or DatagramPacket,
 * and the value's own toString otherwise. Each line of the dump covers 16 bytes: an 8-digit hex
 * offset, the bytes in hex with an extra gap after the eighth, then the printable characters
 * between bars. A last line shows the total length as an offset.
 */
package com.caltenia.util;

import java.net.DatagramPacket;

public class ToHexStringDecorator
{
    public Object value;

    public ToHexStringDecorator()
    {
    }

    public ToHexStringDecorator(Object value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return toString(value);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static String toString(Object value)
    {
        if (value == null)
            return "null";
        if (value instanceof byte[])
            return toString((byte[])value);
        if (value instanceof DatagramPacket) {
            // getData returns the packet's whole buffer, so bytes past getLength are dumped as
            // well.
            byte[] bytes = ((DatagramPacket)value).getData();
            return toString(bytes);
        }
        return value.toString();
    }

    public static String toString(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        StringBuilder ascii = new StringBuilder();
        int offset = 0;
        for (byte b : bytes) {
            if (offset%16==0)
                sb.append(String.format("%08X  ", offset));
            sb.append(String.format("%02X ", b));
            ascii.append(printableAscii(b));
            offset++;

            if (offset%8==0)
                sb.append(' ');
            if (offset%16==0) {
                sb.append('|'); sb.append(ascii); sb.append('|').append('\n');
                ascii.setLength(0);
            }
        }

        // For 20 bytes, offset is 20 and tail is 12, so the last row gets twelve three-space cells
        // plus the middle gap. A multiple of 16, or an empty array, gives tail 16 and no padding.
        int tail = 16-(offset%16);
        if (tail > 0 && tail < 16) {
            for (int i = 0; i < tail; i++) {
                sb.append(' ').append(' ').append(' ');
                if (i==8)
                    sb.append(' ');
            }
            sb.append(' ');
            sb.append('|'); sb.append(ascii); sb.append('|').append('\n');
            ascii.setLength(0);
        }
        sb.append(String.format("%08X  ", offset));

        return sb.toString();
    }

    static char printableAscii(byte b)
    {
        // Bytes are signed, so 0x80 to 0xFF are negative and also print as '.'.
        if (b < 32 || b >= 127)
            return '.';
        return (char)b;
    }
}
