/*
 * Declares JNI methods with no Java bodies, so every call runs in native code that must be linked
 * before use, or the JVM throws UnsatisfiedLinkError.
 */
package com.samsung.security.client.jni;

public class Bridge {

    public native int initSPCContext(String serverPrivPath, String serverPubPath);
    
    public native void destroySPCContext();
    
    public native void clearSPCSessionContext();
    
    /**
     * The byte array and its length are passed separately here and in the other parse methods.
     */
    public native int parseClientAck(byte[] ack, int len);
    
    public native Buffer  generateServerHello();
    
    public native Buffer generateRecordMsg(String msg);

    public native int  parseClientHello(byte[] hello, int len);

    public native Buffer  generateServerAck();
    
    public native Buffer  parseRecordMsg(byte[] record, int len);

}
