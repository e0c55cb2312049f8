package com.ibm.jsse2;

// the application data of one received record, read by RecordInputStream
final class ByteFormat {

    private byte[] data = new byte[0];

    private int pos;

    // loads the application data of the next record
    void load(byte[] applicationData) {
        data = applicationData;
        pos = 0;
    }

    boolean hasPending() {
        return pos < data.length;
    }

    int available() {
        return data.length - pos;
    }

    int read(byte[] b, int off, int len) {
        int count = Math.min(len, available());
        System.arraycopy(data, pos, b, off, count);
        pos += count;
        return count;
    }

    // the name of a record content type
    static String format(byte type) {
        switch (type) {
            case 20:
                return "change_cipher_spec";
            case 21:
                return "alert";
            case 22:
                return "handshake";
            case 23:
                return "application_data";
            default:
                return "content type " + type;
        }
    }
}
