/*
 * Stand-in for an outside class that no registry serves: writes a readable hex dump,
 * sixteen bytes a line with their offset and their printable characters.
 */
package com.ibm.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int n;
        while ((n = in.readNBytes(line, 0, line.length)) > 0) {
            StringBuilder text = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < line.length; i++) {
                text.append(i < n ? String.format("%02X ", line[i]) : "   ");
            }
            text.append(' ');
            for (int i = 0; i < n; i++) {
                text.append(line[i] >= 0x20 && line[i] < 0x7f ? (char) line[i] : '.');
            }
            out.write(text.append('\n').toString().getBytes(StandardCharsets.US_ASCII));
            offset += n;
        }
    }
}
