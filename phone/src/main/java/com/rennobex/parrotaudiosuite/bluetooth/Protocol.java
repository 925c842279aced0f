/*
 * Builds the byte frames sent to the device and splits received bytes back into InMessage objects.
 * Every outgoing frame starts with a 3-byte header from getHeaderFirst: a big-endian 2-byte length
 * counting the whole frame, header included, then one message-type byte. Text requests append the
 * request bytes after it. Upload packets append a longer fixed layout ending in two checksum
 * bytes. getInMessages reads the same kind of length prefix to find where each incoming message
 * ends.
 */
package com.rennobex.parrotaudiosuite.bluetooth;

import java.util.ArrayList;
import java.util.List;

 public final class Protocol {

    public static final byte TYPE_MES_OPEN_SESSION = 0;
    public static final byte TYPE_MES_DATA = -128;
    public static final byte TYPE_PKT_NO_CHECK = 0x3A;
    public static final byte TYPE_PKT_OK = 0x35;
    public static final byte TYPE_PKT_KO = 0x33;
    public static final byte TYPE_PKT_NAK = 0x22;


    private Protocol() {

    }



    /**
     * Example: api "/x" gives "GET /x", 6 bytes, so the header reads {0, 9, TYPE_MES_DATA} and the
     * frame is 9 bytes.
     */
    public static byte[] getRequestZik(String api){
    	return generateRequest("GET "+api, TYPE_MES_DATA);
    }
    
    
    
    /**
     * args is appended right after api with no separator, so any delimiter must already be in
     * args.
     */
    public static byte[] getRequestZikWithArgs(String api, String args){
    	return generateRequest("GET "+api+args, TYPE_MES_DATA);
    }
    
 
   
    
    /**
     * Returns a header-only frame whose length field is 3.
     */
    public static byte[] getSystemRequest(byte mesType) {
        return getHeaderFirst(0, mesType);
    }
    
    private static byte[] generateRequest(String request, byte mesType) {

    	// getBytes() uses the platform default charset, so non-ASCII text may encode differently
    	// across devices.
    	byte[] byteCore = request.getBytes();

        byte[] header =  getHeaderFirst(byteCore.length, mesType);
        
        byte[] byteRequest = new byte[header.length + byteCore.length];

        System.arraycopy(header, 0, byteRequest, 0, header.length);

        System.arraycopy(byteCore, 0, byteRequest, header.length, byteCore.length);

        return byteRequest;
    }

    
    
    private static byte[] getHeaderFirst(int lenBodyPacket, byte mesType) {
        // Adding 3 makes the length field count the header itself, so it always equals the total
        // frame length.
        byte[] lenFirstPart = sizeIntToByte(lenBodyPacket + 3);
        byte[] mesTypeByte = {mesType};

        byte[] header = new byte[lenFirstPart.length + mesTypeByte.length];

        System.arraycopy(lenFirstPart, 0, header, 0, lenFirstPart.length);
        System.arraycopy(mesTypeByte, 0, header, lenFirstPart.length, mesTypeByte.length);

        return header;
    }

    /**
     * Only the low 16 bits are kept; for example, 65539 would encode as {0, 3}.
     */
    private static byte[] sizeIntToByte(int len) {
        byte[] lenByte = new byte[2];
        lenByte[0] = (byte) (len >>> 8);
        lenByte[1] = (byte) (len);
        return lenByte;
    }

    public static byte[] getUploadPacket(byte[] data, int pktId) {

        // The length field becomes 12 + data.length, which is exactly packet.length.
        byte[] header = getHeaderFirst(9 + data.length, TYPE_MES_DATA);

        byte[] lenProtocol = {1,1};

        byte[] pktType = new byte[]{0};

        byte[] pktIdByte = sizeIntToByte(pktId);

        byte[] lenPakcet = sizeIntToByte(9 + data.length);

        // Layout: 3 header, 2 protocol, 2 inner length, 1 type, 2 id, data, 2 checksum. For 4 data
        // bytes this gives 16 bytes, with the checksum at offsets 14 and 15.
        byte[] packet = new byte[data.length + 12];

        System.arraycopy(header, 0, packet, 0, header.length);

        System.arraycopy(lenProtocol, 0, packet, header.length, lenProtocol.length);

        System.arraycopy(lenPakcet, 0, packet, header.length + lenProtocol.length, lenPakcet.length);

        System.arraycopy(pktType, 0, packet, header.length + lenProtocol.length + lenPakcet.length, pktType.length);

        System.arraycopy(pktIdByte, 0, packet, header.length + lenProtocol.length + lenPakcet.length + pktType.length, pktIdByte.length);

        System.arraycopy(data, 0, packet, header.length + lenProtocol.length + lenPakcet.length + pktType.length + pktIdByte.length, data.length);

        byte sum1 = 0;
        byte sum2 = 0;

        // Checksum over everything after the 3-byte header: OR and XOR of all bytes
        for (int i = 3; i < packet.length; i++) {
            // The checksum slots are still zero while this runs, so they do not affect sum1 or
            // sum2.
            sum1 |= packet[i];
            sum2 ^= packet[i];
        }

        byte[] crcByte = {sum1, sum2};

        // The offset works out to 10 + data.length, the last two bytes of packet.
        System.arraycopy(crcByte, 0, packet, lenProtocol.length + 3 + lenPakcet.length + pktType.length + pktIdByte.length + data.length, crcByte.length);

        return packet;

    }

    public static List<InMessage> getInMessages(byte[] buffer, int len) {

        List<InMessage> listMessage;

         // len of 0 returns an empty list rather than null.
         if (len != 0) {

            byte[] data = new byte[len];

            // Only the first len bytes are parsed; len must not exceed buffer.length.
            System.arraycopy(buffer, 0, data, 0, data.length);

            listMessage = new ArrayList<InMessage>();
            do {

                if (data.length < 7) {
                    break;
                }

                InMessage message = new InMessage();
                
                // zz is the total length of this message, including its 7-byte header.
                int zz = ((data[0]& 0xFF)<<8)|(data[1]& 0xFF);

                // A length below 7 cannot hold a header, so parsing stops, which also prevents a
                // zero-length advance from looping forever.
                if (zz < 7) {
                    break;
                }
                
                message.setZzFirst(zz);
                
                message.setType(data[2]);

                message.setX(data[3]);

                message.setY(data[4]);

                message.setZz(((data[5]& 0xFF)<<8)|(data[6]& 0xFF));

                byte[] value;
                
                if(data.length >= 7){
                	// A truncated last message keeps only the bytes present; for example, zz 20
                	// with 12 bytes left gives 5 data bytes.
                	if(data.length >= zz){
                		value = new byte[zz - 7];
                	}
                	else{
                		value = new byte[data.length - 7];
                	}
                	System.arraycopy(data, 7, value, 0, value.length);
                	message.setData(value);
                }
                

                listMessage.add(message);

                // The loop moves on by zz bytes; 1 to 6 leftover bytes end the loop at the size
                // check on the next pass.
                if (message.getZzFirst() < data.length) {

                    byte[] remain = new byte[data.length - message.getZzFirst()];

                    System.arraycopy(data, message.getZzFirst(), remain, 0, remain.length);

                    data = remain;

                } else {
                    break;
                }

            } while (true);

        } else {
            listMessage = new ArrayList<InMessage>();
        }
        return listMessage;
    }
}
