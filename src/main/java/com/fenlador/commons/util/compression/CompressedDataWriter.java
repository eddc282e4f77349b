package com.fenlador.commons.util.compression;

import com.fenlador.commons.CommonUtils;

import java.io.IOException;
import java.io.Writer;

/**
 * Mother class representing a kind of abstract writer objects
 * that support compression, including its own data formatting
 * and optional compression description
 */
public abstract class CompressedDataWriter extends Writer {

    public abstract void writeByte(byte b) throws IOException;

    public abstract void writeBoolean(boolean b) throws IOException;

    public abstract void writeInt(int i) throws IOException;

    public abstract void writeLong(long l) throws IOException;

    public abstract void writeDouble(double d) throws IOException;

    public abstract void writeFloat(float f) throws IOException;

    public void writeString(String s) throws IOException {
        // The string goes out as length-prefixed bytes from CommonUtils.fromString; readers must
        // use the matching conversion back.
        byte[] b = CommonUtils.fromString(s);
        writeByteArray(b);
    }

    /**
     * Writes the array length followed by each byte
     */
    public void writeByteArray(byte[] ba) throws IOException {
        writeInt(ba.length);
        for (int i = 0; i < ba.length; i++) {
            writeByte(ba[i]);
        }
    }

    @Override
    public abstract void close() throws IOException;

    @Override
    public abstract void flush() throws IOException;
}
