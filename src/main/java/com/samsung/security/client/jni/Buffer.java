/*
 * A plain mutable carrier for a byte array, a length and an error code, returned by the Bridge
 * methods that produce or parse messages.
 */
package com.samsung.security.client.jni;

import java.util.Arrays;

public class Buffer {

    private byte[] buffer; 
    /**
     * Set on its own, apart from buffer.length; nothing in this class keeps the two equal.
     */
    private int lenght;
    private int errorCode;
    
    
    public byte[] getBuffer() {
        return buffer;
    }
    public int getErrorCode() {
        return errorCode;
    }
    public int getLenght() {
        return lenght;
    }
    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    public void setLenght(int lenght) {
        this.lenght = lenght;
    }
    
    @Override
    public String toString() {
        // The error code is left out of this text.
        return "Buffer [buffer=" + Arrays.toString(buffer) + ", lenght="
                + lenght + "]";
    }
    
}
