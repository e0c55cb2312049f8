package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// Plays the caller's part: supplies the streams, the channel, the sink and the record source,
// and drives the record layer's classes, printing what each gave.
final class RecordLayerExample {

    // reads records from a stream and loads the application data ones
    static final class StreamSource implements InputSource {
        private final DataInputStream in;
        private boolean eof;

        StreamSource(InputStream in) {
            this.in = new DataInputStream(in);
        }

        public boolean isEof() {
            return eof;
        }

        public int remaining() throws IOException {
            return in.available();
        }

        public void fill(ByteFormat buffer) throws IOException {
            int type = in.read();
            if (type < 0) {
                eof = true;
                return;
            }
            in.readUnsignedShort(); // version
            byte[] fragment = new byte[in.readUnsignedShort()];
            in.readFully(fragment);
            if (type == 23) {
                buffer.load(fragment);
            }
        }

        public void fail(Exception e) {
            eof = true;
            System.out.println("read failed: " + e);
        }

        public void close() throws IOException {
            in.close();
        }
    }

    public static void main(String[] args) throws Exception {
        ProtocolList protocols = new ProtocolList(new String[] { "TLSv1.2", "TLSv1" });
        System.out.println("protocols: " + protocols + ", min " + protocols.minVersion + ", max " + protocols.maxVersion);
        CipherSuiteList suites = new CipherSuiteList(
                new String[] { "TLS_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" });
        System.out.println("cipher suites: " + suites + ", EC: " + suites.hasEcSuites());
        System.out.println("default cipher suites: " + CipherSuiteList.getDefault());

        RecordCipher nullCipher = new RecordCipher(CipherSuite.B_NULL, null, null, ProtocolVersion.TLS12);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        WritableByteChannel channel = Channels.newChannel(wire);

        // a handshake record, its bytes handed to the transport sink too
        ByteArrayOutputStream handed = new ByteArrayOutputStream();
        OutputRecord handshake = new OutputRecord((byte) 22);
        handshake.setTransport(new TransportSink() {
            public void writeBuffer(byte[] buf, int off, int len) {
                handed.write(buf, off, len);
            }

            public void flush() {
                handed.reset();
            }
        });
        handshake.write(new byte[] { 20, 0, 0, 2, 'o', 'k' });
        handshake.encodeMessage(RecordMac.INSTANCE, nullCipher);
        handshake.sendRecord(wire, false, null);
        System.out.println("handshake record: " + Arrays.toString(wire.toByteArray()));
        System.out.println("handed to the sink: " + Arrays.toString(handed.toByteArray()));

        // an application data record laid out by RecordWriter2 and sent to the channel
        RecordWriter2 writer = new RecordWriter2((byte) 23, new ConnectionState(channel::write));
        OutputBuffer data = new OutputBuffer("hello, records".getBytes(StandardCharsets.US_ASCII), 1024);
        writer.writeFragments(data, new CipherBase(ProtocolVersion.TLS12), nullCipher);
        channel.write(data.bytes.flip());

        // read the application data back
        RecordInputStream in = new RecordInputStream(new StreamSource(new ByteArrayInputStream(wire.toByteArray())));
        System.out.println("read back: " + new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        in.close();
    }
}
