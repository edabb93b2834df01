/*
 * Packet header that holds routing and timing fields and serializes them big-endian into a byte
 * array supplied by the caller. writeTo writes the magic bytes, version and flags, then the total
 * header size from computeLength, then the numeric fields and two length-prefixed UTF-8 strings.
 * computeLength must count exactly the bytes writeTo writes, so any added or reordered field means
 * changing both. ChannelBase fills the setters for outgoing packets, and receivers read the
 * getters for routing.
 */
package app.net.session;

import app.protocol.stream.ProtocolDataOutput;

public class PacketHeader { 
	
	private byte version;
	private byte flags;
	private int priority;
	
	private long expiry;	
	private long timeout;	
	private long requestId;	
	private long ackNumber;
	private long sequenceNo;
	private long createdAt;
	
	private String destination;
	private String source;

	private int payloadType;
	
	private static final byte []  magic = {'S', 'C', 0};

	/**
	 * Length prefix: sizes below 253 take one byte. Larger sizes take a 0xff marker plus 2 bytes.
	 * A null value writes only a zero length byte. For example, "sc.auth" writes 0x07 and then 7
	 * bytes, and the method returns 8. The array is not bounds-checked.
	 */
	private int writeString(byte[] bytes, int offset, String value) {
		
		int valueSize = (value == null) ? 0 : ProtocolDataOutput.utf8Length(value);
		
		int hSize = 0;
		
		if(valueSize < 253) {
			bytes[offset] = (byte)valueSize;
			hSize = 1;				
		}	
		else if(valueSize <= 0xffff) {
			bytes[offset] = (byte)0xff;
			hSize = 3;
			writeShort(bytes, offset + 1, valueSize);
		}	
		else if(valueSize <= 0xffffffffL) {
			bytes[offset] = (byte)0xfe;
			hSize = 5;
			writeInt(bytes, offset + 1, valueSize);
		}	
		else {
			bytes[offset] = (byte)0xfd;
			hSize = 9;
			writeLong(bytes, offset + 1, valueSize);
		}	
		
		if(value == null)
			return hSize;
		
        int strlen = value.length();
        int strsize = 0;
        
        // Each char is encoded separately: up to 0x7f as one byte, up to 0x7ff as two, otherwise
        // three. For example, 'é' (0xe9) becomes 0xc3 0xa9.
        for(int i = 0; i < strlen; i++)
        {
            char c = value.charAt(i);
            if(c <= 0x7f) { 
            	bytes[offset + hSize + strsize++] = (byte)c;	
            }	
            else if(c <= 0x7ff)
            {
            	bytes[offset + hSize + strsize++] = (byte)(0xc0 | c >> 6);
            	bytes[offset + hSize + strsize++] = (byte)(0x80 | c & 0x3f);
            }
            else
            {
            	bytes[offset + hSize + strsize++] = (byte)(0xe0 | c >> 12);
            	bytes[offset + hSize + strsize++] = (byte)(0x80 | c >> 6 & 0x3f);
            	bytes[offset + hSize + strsize++] = (byte)(0x80 | c & 0x3f);
            }
        }  		
		return hSize + strsize;
	}
	
	/**
	 * Only the low 16 bits are written, high byte first, so 0x12345 becomes 0x23 0x45.
	 */
	private int writeShort(byte[] bytes, int offset, int value) {

		bytes[offset] = (byte)(value >> 8);
		bytes[offset + 1] = (byte)(value & 0xff);
		
		return 2;
	}	
	
	/**
	 * Only the low 32 bits are written, so long fields such as requestId, createdAt, expiry,
	 * sequenceNo and ackNumber lose anything above that.
	 */
	private int writeInt(byte[] bytes, int offset, long value)
    {
		bytes[offset++] = (byte)(value >> 24);
		bytes[offset++] = (byte)((value >> 16) & 0xff);
		bytes[offset++] = (byte)((value >> 8) & 0xff);
		bytes[offset++] = (byte)(value & 0xff);
        return 4;
    }

    private int writeLong(byte[] bytes, int offset, long value)
    {
        
        bytes[offset++] = (byte)(value >> 56);
        bytes[offset++] = (byte)((value >> 48) & 0xff);
        bytes[offset++] = (byte)((value >> 40) & 0xff);
        bytes[offset++] = (byte)((value >> 32) & 0xff);
        bytes[offset++] = (byte)((value >> 24) & 0xff);
        bytes[offset++] = (byte)((value >> 16) & 0xff);
        bytes[offset++] = (byte)((value >> 8) & 0xff);
        bytes[offset++] = (byte)(value & 0xff);
        
        return 8;
    }	

	public final long getTimeout() {
		return timeout;
	}	

	public int computeLength() {
		
		int len = 0;
				
		// packedLength must give the same prefix size as writeString, or the length field will
		// disagree with the bytes written.
		int size =  (destination == null) ? 0 : ProtocolDataOutput.utf8Length(destination);
		int hsize = ProtocolDataOutput.packedLength(size);
		
		len = len + hsize + size;
		
	    // Magic 2, version 1, flags 1, length 2, requestId 4, timeout 8, createdAt 4, expiry 4,
	    // priority 2, sequenceNo 4: 32 bytes.
	    len += 2 + 1 + 1 + 2 + 4 + 8 + 4 + 4 + 2 + 4;
	    
		size = (source == null) ? 0 : ProtocolDataOutput.utf8Length(source);
		hsize = ProtocolDataOutput.packedLength(size);
		
		// The trailing 4 is ackNumber and the 2 below is payloadType, which gives 38 fixed bytes
		// plus both strings.
		len = len + hsize + size + 4;
	    len +=2;

	    return len;
	}
	
	public final String getDestination() {
		return destination;
	}

	public final long getCreatedAt() {
		return createdAt;
	}

	public final long getSequenceNo() {
		return sequenceNo;
	}
	
	public final long getExpiry() {
		return expiry;
	}	
	
	public final long getRequestId() {
		return requestId;
	}	
	
	public final void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public final void setDestination(String destination) {
		this.destination = destination;
	}	
	
	public final void setSource(String source) {
		this.source = source;
	}	
	
	public final void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}	
	
	public final void setSequenceNo(long sequenceNo) {
		this.sequenceNo = sequenceNo;
	}	
	
	public final void setExpiry(long expiry) {
		this.expiry = expiry;
	}	
	
	public final void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}	
	
	public final void setRequestId(long requestId) {
		this.requestId = requestId;
	}	
	
	public final void setPriority(int priority) {
		this.priority = priority;
	}	
	
	public final void setAckNumber(long ackNumber) {
		this.ackNumber = ackNumber;		
	}	
	
	public final void setVersion(byte version) {
		this.version = version;		
	}	
	
	public final void setFlags(byte flags) {
		this.flags = flags;		
	}

	
	/**
	 * Only the first two magic bytes are written, and the length field holds the whole header
	 * size, with the payload not included.
	 */
	public void writeTo(byte[] bytes, int offset) {
		
		int index = offset;
	 
		bytes[index++] = magic[0];					
		bytes[index++] = magic[1];					
				
		bytes[index++] = version;
		bytes[index++] = flags;		
			
		index += writeShort(bytes, index, computeLength());		
		index += writeInt(bytes, index, requestId);
		index += writeLong(bytes, index, timeout);
		index += writeInt(bytes, index, createdAt);
		index += writeInt(bytes, index, expiry);
		index += writeShort(bytes, index, priority);
		index += writeInt(bytes, index, sequenceNo);
		index += writeString(bytes, index, destination);
		index += writeInt(bytes, index, ackNumber);
		index += writeString(bytes, index, source);
		
		index += writeShort(bytes, index, payloadType);
	}
}
