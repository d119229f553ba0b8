/*
 * Speaks a length-prefixed binary protocol over one static socket. connect logs in with request
 * 256 and must run first, since it creates writer. Records are queued with addValue, addPair and
 * addByte, then carried by the next sendMessage, sendAck or sendQuery. Each request goes out
 * through send, and receive succeeds only when the reply code is one higher with status 1. The
 * static read methods then take fields from the last reply at fixed offsets.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class NetClient {
    /**
     * Connection, streams and the parsed reply are static, so every NetClient instance shares one
     * session.
     */
    private static SocketConnection socket = null;
    private static DataInputStream input = null;
    private static DataOutputStream output = null;
    private static ByteWriter writer = null;
    private static ByteReader reader = null;
    private static byte[] buffer = null;
    private static byte valueCount = 0;
    private static byte pairCount = 0;
    private static byte byteCount = 0;
    /**
     * Code count of the last accepted sendAck; it sets the record size the reply readers step by.
     */
    private static byte lastByteCount = 0;
    private static byte[] bytes = new byte[10];
    /**
     * command and status come from offsets 2 and 4 of the last reply that receive parsed.
     */
    private static int command = 0;
    private static int status = 0;

    public NetClient () {}

    /**
     * Returns 1 on a 257 reply with status 1, 2 when opening is refused with SecurityException,
     * and 0 otherwise. A socket left open is reused, but writer is always new.
     */
    public final int connect(String user, int z, String version, String address, int port) {
        int result = 0;
        try {
            if(socket == null) {
                socket = (SocketConnection)Connector.open("socket://" + address + ":" + port);
                input = new DataInputStream(((InputConnection)socket).openInputStream());
                output = new DataOutputStream(((OutputConnection)socket).openOutputStream());
            }

            writer = new ByteWriter();
            writer.writeInt16(256);
            // Login request 256 is the user fixed to 12 bytes, z as a short, then version fixed to
            // 4 bytes.
            writer.writeFixedString(user, 12);
            writer.writeShort((short)z);
            writer.writeFixedString(version, 4);
            send();
            // A good login clears every queued-record counter.
            if(receive() && command == 257 && status == 1) {
                valueCount = 0;
                pairCount = 0;
                byteCount = 0;
                lastByteCount = 0;
                result = 1;
            }
        } catch (SecurityException e) {
            disconnect();
            result = 2;
        } catch (Exception e) {
            disconnect();
        }

        return result;
    }

    public final boolean close() {
        return disconnect();
    }

    public final boolean sendMessage(String goods, int count, int price) {
        boolean result = false;
        // The records queued by addValue are taken out of writer first so they follow the header:
        // 258, goods in 30 bytes, count and price, then the record count. The (byte) casts keep
        // only the low 8 bits, so 300 becomes 44.
        buffer = writer.toByteArray();
        writer.writeInt16(258);
        writer.writeFixedString(goods, 30);
        writer.writeByte((byte)count);
        writer.writeByte((byte)price);
        writer.writeByte(valueCount);
        writer.writeBytes(buffer);
        buffer = null;
        send();
        if(receive() && command == 259 && status == 1) {
            valueCount = 0;
            result = true;
        }

        return result;
    }

    /**
     * Each record is a key byte and an 8-byte long; a key of 10 or more is dropped without notice.
     */
    public final NetClient addValue(int key, long value) {
        if(key < 10) {
            writer.writeByte((byte)key);
            writer.writeLong(value);
            ++valueCount;
        }

        return this;
    }

    /**
     * Layout: 272, pair count, pair records, code count, the codes, then four single bytes. On
     * success byteCount moves to lastByteCount for the reply readers.
     */
    public final boolean sendAck(int first, int second, int client, int user) {
        boolean result = false;
        buffer = writer.toByteArray();
        writer.writeInt16(272);
        writer.writeByte(pairCount);
        writer.writeBytes(buffer);
        buffer = null;
        writer.writeByte(byteCount);
        writer.writeBytesRange(bytes, 0, byteCount);
        writer.writeByte((byte)first);
        writer.writeByte((byte)second);
        writer.writeByte((byte)client);
        writer.writeByte((byte)user);
        send();
        if(receive() && command == 273 && status == 1) {
            lastByteCount = byteCount;
            pairCount = 0;
            byteCount = 0;
            result = true;
        }

        return result;
    }

    /**
     * Layout: 338, the user byte, name fixed to 12 bytes, then anything still queued in writer;
     * success clears no counter.
     */
    public final boolean sendQuery(byte user, String name) {
        boolean result = false;
        buffer = writer.toByteArray();
        writer.writeInt16(338);
        writer.writeByte(user);
        writer.writeFixedString(name, 12);
        writer.writeBytes(buffer);
        buffer = null;
        send();
        if(receive() && command == 339 && status == 1) {
            result = true;
        }

        return result;
    }

    /**
     * Reply offsets include the two length bytes, so 5 is the first byte after the status at 4.
     */
    public static byte readByte() {
        return reader.readByte(5);
    }

    /**
     * Only keys below 10 with a user number of 0 or 1 are queued.
     */
    public final NetClient addPair(int key, int userNumber) {
        if(key < 10 && (userNumber == 0 || userNumber == 1)) {
            writer.writeByte((byte)key);
            writer.writeByte((byte)userNumber);
            ++pairCount;
        }

        return this;
    }

    /**
     * Codes below 10 are stored in bytes at the next free slot, and each becomes one long per
     * reply record.
     */
    public final NetClient addByte(int code) {
        if(code < 10) {
            bytes[byteCount] = (byte)code;
            ++byteCount;
        }

        return this;
    }

    public static int getStatus() {
        return status;
    }

    public static int readInt() {
        return reader.readInt(5);
    }

    public static int readCount() {
        return reader.readByte(10);
    }

    public static String readString(int entry) {
        // Reply records start at offset 11 and are 35 + lastByteCount * 8 bytes each: a 30-byte
        // string, an int at +31, then one long per code from +35. With lastByteCount 3 a record is
        // 59 bytes, and entry 2 starts at 129.
        return reader.readString(11 + entry * (35 + lastByteCount * 8), 30);
    }

    public static int readIntAt(int entry) {
        return reader.readInt(11 + entry * (35 + lastByteCount * 8) + 30 + 1);
    }

    public static long readLongAt(int entry, int code) {
        // With lastByteCount 3, entry 2 and code 1 read at 11 + 118 + 35 + 8 = 172.
        return reader.readLong(11 + entry * (35 + lastByteCount * 8) + 35 + code * 8);
    }

    /**
     * Closes input, output and socket in that order and drops writer. An exception stops partway
     * and returns false; reader and the counters are kept.
     */
    public static boolean disconnect() {
        try {
            if(input != null) {
                input.close();
                input = null;
            }

            if(output != null) {
                output.close();
                output = null;
            }

            if(socket != null) {
                socket.close();
                socket = null;
            }

            if(writer != null) {
                writer = null;
            }

            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void send() {
        try {
            buffer = writer.toByteArray();
            writer.reset();
            // two-byte little-endian length prefix that counts itself
            byte[] packet = new byte[buffer.length + 2];
            // + binds tighter than >>>, so this takes the low byte of length + 2; a 300-byte body
            // gives 302, sent as 46 then 1.
            packet[0] = (byte)(buffer.length + 2 >>> 0 & 255);
            packet[1] = (byte)(buffer.length + 2 >>> 8 & 255);
            System.arraycopy(buffer, 0, packet, 2, buffer.length);
            output.write(packet, 0, packet.length);
            output.flush();
            buffer = null;
        } catch (Exception e) {
        }

    }

    /**
     * While input is null it sleeps 200 ms and checks again; otherwise it reads one whole packet
     * into a 1024-byte buffer and parses its header.
     */
    private boolean receive() {
        boolean result = false;

        try {
            while(true) {
                if(input != null) {
                    byte[] header = new byte[2];
                    header[0] = 0;
                    header[1] = 0;
                    byte[] data = new byte[1024];

                    for(int n = 0; n < data.length; ++n) {
                        data[n] = 0;
                    }

                    int length = -1;
                    int total = 0;
                    int bytesRead;

                    do {
                        if(length == -1) {
                            // The two length bytes go into data[0] and data[1] and count toward
                            // total. Since the length counts itself, the loop ends when total
                            // reaches it.
                            bytesRead = input.read(data, 0, 2);
                            if(bytesRead < 0) {
                                break;
                            }

                            length = (255 & data[0]) << 0 | (255 & data[1]) << 8;
                            // A packet longer than the 1024-byte buffer ends the session.
                            if(length > data.length) {
                                disconnect();
                                return false;
                            }
                        } else {
                            bytesRead = input.read(data, total, length - total);
                            // At end of stream the loop stops, and whatever arrived is parsed as
                            // the reply.
                            if(bytesRead < 0) {
                                break;
                            }
                        }

                        total += bytesRead;
                    } while(total < length);

                    reader = new ByteReader(data);
                    command = reader.readShort(2);
                    status = reader.readByte(4);
                    return true;
                }

                Thread.sleep(200L);
            }
        } catch (Exception e) {
            disconnect();
        }

        return result;
    }
}
