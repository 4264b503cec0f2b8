/*
 * Builds and reads a binary frame made of one type-code byte, a two-byte little-endian payload
 * length, and then the payload. The public constructor wraps an outgoing payload with a
 * MessageType, and toBytes serializes it. parse works the other way: it maps the code byte back to
 * a MessageType and takes every byte after the header as the payload. Both constructors copy the
 * payload into a new array, so length always equals payload.length. The static helpers render
 * bytes as hex text, and hexDump lays out offset, hex and printable-text columns for logs.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import com.samsung.android.beaconmanager.util.BeaconLog;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BinaryMessage {
  private static String TAG = "ByteFormatMessage";
  /**
   * Number of bytes before the payload: the code, the length low byte and the length high byte.
   * Both toBytes and the parsing constructor offset the payload by this value.
   */
  private static int HEADER_LENGTH = 3;
  /**
   * Public and mutable, and toBytes reads it at call time, so changing it after construction
   * changes the code that is emitted.
   */
  public MessageType type;
  private byte[] payload;
  /**
   * Always equal to payload.length, because both constructors size payload from this value.
   */
  private int length;

  /**
   * Returns the internal array itself, so writes by the caller change what a later toBytes emits.
   */
  public final byte[] getPayload()
  {
    return payload;
  }
  
  /**
   * The output is always length + 3 bytes. Any type not listed below, which means NONE, is written
   * as code 127.
   */
  public final byte[] toBytes()
  {
    int i = length + HEADER_LENGTH;
    byte[] bytes = new byte[i];
    byte code;

    switch (type)
    {
      default:
        code = (byte) 127;
        break;
      case EKE_INITIAL_SETUP_0X11:
        code = (byte) 17;
        break;
      case EKE_SERVER_HELLO_0X12:
        code = (byte) 18;
        break;
      case EKE_CLIENT_HELLO_0X13:
        code = (byte) 19;
        break;
      case EKE_SERVER_ACK_0X14:
        code = (byte) 20;
        break;
      case EKE_CLIENT_ACK_0X15:
        code = (byte) 21;
        break;
      case EKE_SEVER_SEND_0X1B:
        code = (byte) 27;
        break;
      case EKE_CLIENT_SEND_0X1C:
        code = (byte) 28;
        break;
    }

    // header: type code, then payload length as little-endian 16 bit
    bytes[0] = code;
    // Only the low 16 bits of length reach the header. For example, length 300 (0x012C) gives
    // bytes[1] = 0x2C and bytes[2] = 0x01. A length of 65536 or more keeps only its low 16 bits
    // here, while all payload bytes are still copied.
    bytes[1] = (byte) (0xff & length);
    bytes[2] = (byte) ((0xff00 & length) >> 8);
    System.arraycopy(payload, 0, bytes, HEADER_LENGTH, length);
    return bytes;
  }
    
  /**
   * Used only through parse. Short input does not throw; it yields an empty message. A null data
   * throws at data.length.
   */
  private BinaryMessage(byte[] data)
  {
    // A frame under 3 bytes becomes an empty NONE message instead of an error, so callers must
    // check type.
    if (data.length < HEADER_LENGTH) {
      BeaconLog.logErrorMessage(TAG, "ByteFormatMessage", String.format("message is shorter than header(len:%d)!!", data.length));
      type = MessageType.NONE;
      length = 0;
      payload = new byte[0];
      return;
    }

    MessageType messageType;
    // data[0] is a signed byte. The listed codes 17 to 28 are positive, and every other value,
    // including negative bytes, maps to NONE.
    switch (data[0])
    {
      default:
        messageType = MessageType.NONE;
        break;
      case 17:
        messageType = MessageType.EKE_INITIAL_SETUP_0X11;
        break;
      case 18:
        messageType = MessageType.EKE_SERVER_HELLO_0X12;
        break;
      case 19:
        messageType = MessageType.EKE_CLIENT_HELLO_0X13;
        break;
      case 20:
        messageType = MessageType.EKE_SERVER_ACK_0X14;
        break;
      case 21:
        messageType = MessageType.EKE_CLIENT_ACK_0X15;
        break;
      case 27:
        messageType = MessageType.EKE_SEVER_SEND_0X1B;
        break;
      case 28:
        messageType = MessageType.EKE_CLIENT_SEND_0X1C;
        break;
    }
    type = messageType;

    // Reads the declared length as a signed little-endian short; for example, bytes 0x05, 0x00
    // give 5. It is used only for the mismatch log below.
    short payloadLen = ByteBuffer.wrap(new byte[] {data[1], data[2]}).order(ByteOrder.LITTLE_ENDIAN).getShort();

    // The payload is every byte after the header, whatever length was declared. For example, a
    // 10-byte frame that declares 5 still yields 7 payload bytes and a logged mismatch.
    length = data.length - HEADER_LENGTH;
    if (payloadLen != length) {
      BeaconLog.logErrorMessage(TAG, "ByteFormatMessage", String.format("payload-len and real len is not same(from:%d, real:%d)!!",
              payloadLen, length));
    }

    payload = new byte[length];
    System.arraycopy(data, HEADER_LENGTH, payload, 0, length);
  }
  
  /**
   * Copies data, so later changes to the caller's array do not reach this message. type must be
   * non-null because type.name() is evaluated for the log argument, and a null data throws at
   * data.length.
   */
  public BinaryMessage(MessageType type, byte data[])
  {
    this.type = type;
    length = data.length;
    payload = new byte[length];
    System.arraycopy(data, 0, payload, 0, length);
    BeaconLog.logDebugConditional(TAG, "ByteFormatMessage", " >>>> : "+type.name());
  }
    
  /**
   * Never returns null. Unknown codes and frames under 3 bytes come back as type NONE, and a wrong
   * declared length is only logged.
   */
  public static BinaryMessage parse(byte[] data)
  {
    return new BinaryMessage(data);
  }

  /**
   * Lowercase digit table shared by every hex helper in this class.
   */
  private static final char[] HEX_DIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 
    'a', 'b', 'c', 'd', 'e', 'f' };

  /**
   * Each line starts with "\n0x" and the 8-digit offset, then " xx" for each byte, then a space
   * and the text column. Bytes 33 to 125 appear as characters; all others, including space, appear
   * as '.'. It reads data[0..len-1], so a len larger than data.length throws, and a len of 0 or
   * less gives only the first offset prefix.
   */
  public static String hexDump(byte[] data, int len)
  {
      StringBuilder builder = new StringBuilder();
      byte[] line = new byte[16];
      builder.append("\n0x");
      builder.append(intToHexString(0));

      int index = 0;
      for (int offset = 0;; offset++)
      {
          if (offset >= len) {
              break;
          }

          // A new line starts only when a 17th byte arrives, so the printed offset is that byte's
          // offset; for example, 16 becomes 0x00000010.
          if (index == 16)
          {
              builder.append(" ");
              for (int i = 0; i < 16; i++)
              {
                  if ((line[i] > 32) && (line[i] < 126))
                  {
                      builder.append(new String(line, i, 1));
                      continue;
                  }
                  builder.append(".");
              }
              builder.append("\n0x");
              builder.append(intToHexString(offset));
              index = 0;
          }

          int value = data[offset];
          builder.append(" ");
          // The >>> operator binds tighter than &, so this takes the high nibble of the
          // sign-extended value; byte -1 prints as "ff".
          builder.append(HEX_DIGITS[(0xF & value >>> 4)]);
          builder.append(HEX_DIGITS[(value & 0xF)]);

          // Keeps the byte for the text column written when the line closes.
          line[index] = ((byte) value);
          index++;
      }
      // The last line gets its text column too, also when it is a full line of 16.
      if (index != 0)
      {
          // Pads for each missing " xx" cell plus the separator space so the text column lines up.
          // For example, 5 leftover bytes give 1 + 3 * 11 = 34 spaces, and a full line of 16 gives
          // 1 space.
          int i = 1 + 3 * (16 - index);
          for (int j = 0; j < i; j++) {
              builder.append(" ");
          }
          for (int k = 0; k < index; k++)
          {
              if ((line[k] > 32) && (line[k] < 126))
              {
                  builder.append(new String(line, k, 1));
                  continue;
              }
              builder.append(".");
          }
      }
      return builder.toString();
  }
  /**
   * Formats an int as 8 big-endian hex digits; for example, 16 becomes "00000010" and -1 becomes
   * "ffffffff".
   */
  private static String intToHexString(int i)
  {
    byte[] bytes = new byte[4];
    bytes[3] = ((byte)(i & 0xFF));
    bytes[2] = ((byte)(0xFF & i >> 8));
    bytes[1] = ((byte)(0xFF & i >> 16));
    bytes[0] = ((byte)(0xFF & i >> 24));
    int j = bytes.length;
    char[] chars = new char[j * 2];
    int k = 0;
    int l = 0;
    while (true) {
      if (l >= j) {
        return new String(chars);
      }
      byte b1 = bytes[l];
      chars[k++] = HEX_DIGITS[(0xF & b1 >>> 4)];
      chars[k++] = HEX_DIGITS[(b1 & 0xF)];
      l++;
    }
  }
    
  /**
   * Writes two lowercase digits per byte, and an empty array gives "". Masking with 0xF0 before
   * the shift drops the sign bits.
   */
  private static String bytesToHex( byte[] data )
  {
      StringBuffer buffer = new StringBuffer();
      char[] hexchars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
      int size = data.length;
      for ( int i = 0; i < size; i++ )
      {
          buffer.append( hexchars[ ( data[i] & 0xF0 ) >>> 4 ] );
          buffer.append( hexchars[ data[i] & 0x0F ] );
      }
      return buffer.toString();
  }
    
  /**
   * Joins two bytes as a signed little-endian short widened to int; for example, (0x2C, 0x01)
   * gives 300 and (0x00, 0x80) gives -32768.
   */
  private static int bytesToShort(byte lower, byte higher)
  {
    return ByteBuffer.wrap(new byte[]{lower, higher}).order(ByteOrder.LITTLE_ENDIAN).getShort();
  }

  /**
   * Splits an int into big-endian bytes; for example, 0x01020304 becomes {1, 2, 3, 4}.
   */
  private static byte[] intToBytes( int i )
  {
      byte[] bytes = new byte[4];
      bytes[3] = (byte) (i & 0xFF);
      bytes[2] = (byte) ((i >> 8) & 0xFF);
      bytes[1] = (byte) ((i >> 16) & 0xFF);
      bytes[0] = (byte) ((i >> 24) & 0xFF);
      return bytes;
  }

  /**
   * Uses the same mapping as toBytes, so NONE becomes 127.
   */
  private static byte typeToCode(MessageType t) {
    int n;
    switch (t)
    {
      default:
        n = 127;
        break;
      case EKE_INITIAL_SETUP_0X11:
        n = 17;
        break;
      case EKE_SERVER_HELLO_0X12:
        n = 18;
        break;
      case EKE_CLIENT_HELLO_0X13:
        n = 19;
        break;
      case EKE_SERVER_ACK_0X14:
        n = 20;
        break;
      case EKE_CLIENT_ACK_0X15:
        n = 21;
        break;
      case EKE_SEVER_SEND_0X1B:
        n = 27;
        break;
      case EKE_CLIENT_SEND_0X1C:
        n = 28;
        break;
    }
    byte b = (byte) n;

    return b;
  }

  /**
   * Reverses typeToCode for the seven listed codes; the hex literals equal 17 to 28. Any other
   * byte, including 127, maps to NONE.
   */
  @SuppressWarnings("unused")
  private static MessageType codeToType(byte c) {
    MessageType mt;

    switch (c) {
      default:
        mt = MessageType.NONE;
        break;
      case 0x11:
        mt = MessageType.EKE_INITIAL_SETUP_0X11;
        break;
      case 0x12:
        mt = MessageType.EKE_SERVER_HELLO_0X12;
        break;
      case 0x13:
        mt = MessageType.EKE_CLIENT_HELLO_0X13;
        break;
      case 0x14:
        mt = MessageType.EKE_SERVER_ACK_0X14;
        break;
      case 0x15:
        mt = MessageType.EKE_CLIENT_ACK_0X15;
        break;
      case 0x1b:
        mt = MessageType.EKE_SEVER_SEND_0X1B;
        break;
      case 0x1c:
        mt = MessageType.EKE_CLIENT_SEND_0X1C;
        break;
    }

    return mt;
  }
    
  private int getLength()
  {
    return length;
  }

  /**
   * Gives the same output as bytesToHex. The index j advances by two characters for each byte.
   */
  private static String toHexString(byte data[])
  {
    int i = data.length;
    char chars[] = new char[i * 2];
    int j = 0;
    int k = 0;
    do
    {
      if(k >= i + 0)
        return new String(chars);
      byte value = data[k];
      int l = j + 1;
      chars[j] = HEX_DIGITS[0xf & value >>> 4];
      j = l + 1;
      chars[l] = HEX_DIGITS[value & 0xf];
      k++;
    } while(true);
  }
    
  /**
   * Converts only the first i bytes to hex. An i larger than data.length throws, and an i of 0
   * gives "".
   */
  private static String bytesToHexChars(byte data[], int i)
  {
    char chars[] = new char[i * 2];
    int j = 0;
    int k = 0;
    do
    {
      if(k >= i + 0)
        return new String(chars);
      byte value = data[k];
      int l = j + 1;
      chars[j] = HEX_DIGITS[(0xf & (value >>> 4))];
      j = l + 1;
      chars[l] = HEX_DIGITS[value & 0xf];
      k++;
    } while(true);
  }

  private static byte[] byteToArray(byte value)
  {
    byte bytes[] = new byte[1];
    bytes[0] = value;
    return bytes;
  }
}
