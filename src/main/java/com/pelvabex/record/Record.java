package com.pelvabex.record;

import com.pelvabex.record.io.ByteArrayOutputStream;
import com.pelvabex.record.io.DataInputStream;
import com.pelvabex.record.io.DataOutputStream;
import com.pelvabex.record.util.Arrays;
import com.pelvabex.record.util.Iterator;
import com.pelvabex.record.util.Util;

import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Basic data structure representation. Name/value pairs, optionally named. 
 */
public class Record implements com.pelvabex.record.util.Iterable {
	/**
	 * Initial capacity of the field tables on the first insert.
	 */
	private static final int INIT_TOC_LEN = 8;
	/** Max number of subblocks for any type. */
    private static final int MAX_SUBBLOCKS = 4096;
    /** Max allowed record size. */
    public static final int MAX_RECORD_SIZE = 20 * 1024 * 1024;
	
	/** Invalid value type. */
	public static final byte VALUE_TYPE_INVALID = 0x00;
	/** Record value type. */
	public static final byte VALUE_TYPE_RECORD = 0x01;
	
	/** Null value type. */
	public static final byte VALUE_TYPE_NULL = 0x11;
	/** Integer value type. */
	public static final byte VALUE_TYPE_INT = 0x12;
	/** Unsigned integer value type. */
	public static final byte VALUE_TYPE_UINT = 0x13;
	/** Boolean value type. */
	public static final byte VALUE_TYPE_BOOL = 0x14;
	/** String value type. */
	public static final byte VALUE_TYPE_STRING = 0x15;
	/** Path value type. */
	public static final byte VALUE_TYPE_PATH = 0x16;
	/** Binary blob value type. */
	public static final byte VALUE_TYPE_BINARY = 0x17;

	/** Local field flag. */
	public static final byte FIELD_FLAG_LOCAL = 1 << 0;
	/** Manual revision resolution flag. */
	public static final byte FIELD_FLAG_MANUAL_RESOLVE = 1 << 2;
	/** Reserved flag hint. */
	public static final byte FIELD_FLAG_RESERVED = 1 << 3;
	/** Binary value hint. */
	public static final byte FIELD_FLAG_BINARY = 1 << 5;
	/** Delete field hint. */
	public static final byte FIELD_FLAG_DELETE = (byte)(1 << 6);
	/** Default field flags. */
	public static final byte FIELD_FLAG_DEFAULT = (byte)(1 << 7);
	/** No field flags. */
	public static final byte FIELD_FLAG_NONE = 0;

	/** Max nested record depth. */
	private static final int MAX_DEPTH = 10;
	
	public static final byte VERSION_MAJOR = 5;
	public static final byte VERSION_MINOR = 2;
	
	private static final byte[] TAG = new byte[] {'S','C',0 };

	/**
	 * Marks a BLOCK_SIZES entry as variable, or an expected type as "any" in Block.read.
	 */
	private static final byte UNDEFINED = -1;
	
	/** Record block ids, and their corresponding sizes { data, subblock count }. */ 
	private static final byte BLOCK_TYPE_RECORD_FIELD = 0x03;
    private static final byte BLOCK_TYPE_RECORD_REVISION = 0x04;
    private static final byte BLOCK_TYPE_RECORD_TOC = 0x02;
    /**
     * Indexed by block/value type byte, for example 0x12 = 18 for Int. UNDEFINED means the size or
     * count varies and is not checked on read. Adding a type means extending this table at the
     * matching index.
     */
    private static final byte[][] BLOCK_SIZES = new byte[][] {
    	// Unused
		null,
		// Record
		new byte[]{ 0, 2 },
		// Record TOC
		new byte[]{ 4, UNDEFINED },
		// Record field
		new byte[]{ 1, 3 },
		// Record revision
		new byte[]{ UNDEFINED, 0 },
		// Unused
		null, null, null, null, null, null,
		null, null, null, null, null, null,
		// Null
		new byte[]{ 0, 0 },
		// Int
		new byte[]{ UNDEFINED, 0 },
		// UInt
		new byte[]{ UNDEFINED, 0 },
		// Bool
		new byte[]{ UNDEFINED, 0 },
		// String
		new byte[]{ UNDEFINED, 0 },
		// Path
		new byte[]{ UNDEFINED, 0 },
		// Binary
		new byte[]{ UNDEFINED, 0 },
    };

	/** Parent record reference for nested records. */
	private Record parent = this;
	/** The record block. */
	private Block block = null;
	/** The record type. */
	private String type = null;
	/** The input stream containing serialized record block. */
	private DataInputStream in = null;
	/** The input byte array containing the serialized record. */
	private byte[] bytes = null;
	/** The cached fields. */
	private Field[] fields = null;
	/** The cached field offsets. */
	private int[] fieldOffsets = null;
	/** The field count. */
	private int numFields = 0;

	/**
	 * A new record starts dirty so the first toByteArray serializes it.
	 */
	private boolean dirty = true;
	private boolean hasHeader = false;
	
	private static class Block {
		byte type = 0;
		int dataSize;
		int numBlocks;
		int[] subblocks;
		
		void reset(byte type) throws RecordException {
			byte[] sizes = getSizes(type);
			this.type = type;
			this.dataSize = sizes[0];
			setNumBlocks(sizes[1]);
		}
		
		void setNumBlocks(int num) {
			this.numBlocks = num;
			if (num > 0 && (subblocks == null || subblocks.length < num))
				subblocks = new int[num];
		}
		
		void read(DataInputStream in, int offset, byte expectedType) throws IOException, RecordException {
			if (offset < 0 || offset > MAX_RECORD_SIZE) {
				throw new RecordException("Invalid block offset: " + offset);
			}
			in.seek(offset);
			long rawSize = in.readVarInt();
			if (rawSize < 0 || rawSize > MAX_RECORD_SIZE) {
				throw new RecordException("Invalid block size: " + rawSize);
			}
			int size = (int)rawSize;
			this.type = in.readByte();
			if (expectedType != UNDEFINED && this.type != expectedType) {
				throw new RecordException(
					"Unexpected block type: expected " +
					expectedType + ", got " + this.type);
			}
			byte[] sizes = getSizes(this.type);
			long rawNum = in.readVarInt();
			if (rawNum < 0) {
				throw new RecordException(
					"Invalid subblock count for type " +
					this.type + ": " + rawNum);
			}
			// Clamps before narrowing to int, so a huge count cannot wrap to a small or negative
			// int and slip past the limit check.
			int num = rawNum > MAX_SUBBLOCKS ? MAX_SUBBLOCKS + 1 : (int)rawNum;
            if (num > MAX_SUBBLOCKS) {
                throw new RecordException(
                    "Too many subblocks for type " +
                    this.type + " : max " + MAX_SUBBLOCKS + ", got " +
                    num);
            }
			if (sizes[1] != UNDEFINED && num != sizes[1]) {
				throw new RecordException(
					"Unexpected block count for type " +
					this.type + ": expected " +
					sizes[1] + ", got " + num);
			}
			setNumBlocks(num);
			for (int i = 0; i < num; ++i)
				subblocks[i] = (int)in.readUnsignedInt();
			// Data size is what remains after the header. For a field block (3 subblocks) the
			// header is 1 + 1 + 12 = 14 bytes, so a size of 15 leaves the 1 flags byte.
			this.dataSize = size - headerSize();
			if (this.dataSize < 0) {
				throw new RecordException(
					"Invalid block data size for type " +
					this.type + ": " + dataSize);
			}
			if (sizes[0] != UNDEFINED && this.dataSize != sizes[0]) {
				throw new RecordException(
					"Unexpected block data size for type " +
					this.type + ": expected " +
					sizes[0] + ", got " + dataSize);
			}
		}
		
		void write(Writer writer) throws IOException {
			writer.blockOut.seek(0);
			writer.blockOut.writeByte(this.type);
			writer.blockOut.writeVarInt(numBlocks);
			for (int i = 0; i < numBlocks; ++i)
				writer.blockOut.writeUnsignedInt(subblocks[i]);
		}

		private int headerSize() {
			// Header layout is a subblock-count varint, one type byte, then 4 bytes per subblock
			// offset. The leading size varint is not counted.
			return DataOutputStream.sizeOfVarInt(numBlocks) + 1 + numBlocks * 4;
		}
		
		private byte[] getSizes(byte type) throws RecordException {
			if (type >= BLOCK_SIZES.length || BLOCK_SIZES[type] == null) {
				throw new RecordException(
					"Invalid block type: " + type);
			}
			return BLOCK_SIZES[type];
		}
	}
	
	/**
	 * Gives byte arrays content-based equality and hashing, so they can key the dedup table.
	 */
	private static class ArrayWrapper {
		byte[] array;
		public ArrayWrapper(byte[] array) {
			this.array = array;
		}
		public int hashCode() {
			return Arrays.hashCode(array);
		}
		public boolean equals(Object o) {
			return (o == null || !(o instanceof ArrayWrapper)) ? false : Arrays.equals(array, ((ArrayWrapper)o).array);
		}
	}
	
	private static class Writer {
		/**
		 * Two buffers are kept. blockOut assembles one block at a time, and out holds the
		 * finished, concatenated stream.
		 */
		ByteArrayOutputStream baOut = new ByteArrayOutputStream();
		ByteArrayOutputStream baBlockOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baOut);
		DataOutputStream blockOut = new DataOutputStream(baBlockOut);
		Hashtable blockMap = new Hashtable();
		int numSharedBlocks = 0;
		
		/**
		 * Identical block bytes written with bDedup are stored once, and later copies reuse the
		 * first offset. Field and TOC blocks pass false because they embed per-field offsets.
		 */
		int commitBlock(boolean bDedup) throws IOException {
			ArrayWrapper wrapper = new ArrayWrapper(baBlockOut.toByteArray());
			int blockOffset;
			Integer offset = null;
			if (bDedup) {
				offset = (Integer)blockMap.get(wrapper);
			}
			if (offset == null) {
				blockOffset = writeBlock(wrapper, bDedup);
			} else {
				++numSharedBlocks;
				blockOffset = offset.intValue();
			}
			return blockOffset;
		}
		
		int writeBlock() throws IOException {
			ArrayWrapper wrapper = new ArrayWrapper(baBlockOut.toByteArray());
			return writeBlock(wrapper, false);
		}
		
		/**
		 * The block is stored as a varint length followed by its bytes. The returned offset points
		 * at the length varint, which is what Block.read expects.
		 */
		private int writeBlock(ArrayWrapper wrapper, boolean bDedup) throws IOException {
			int offset = out.getPosition();
			out.writeVarInt(wrapper.array.length);
			out.write(wrapper.array);
			if (bDedup) {
				blockMap.put(wrapper, new Integer(offset));
			}
			return offset;
		}
	}
	
	/**
	 * Record field accessor.
	 */
	public static class Field {
		private String name = null;
		private Object value = null;
		private Record rec = null;
		private Revision rev = null;
		private int revOffset = 0;
		private byte type = VALUE_TYPE_NULL;
		private byte flags = FIELD_FLAG_NONE;
		
		private Field(String name, Record rec) {
			this.name = name;
			this.rec = rec;
		}
		
		public String getName() {
			return name;
		}
		
		public byte getType() {
			return type;
		}
		
		public Object getValue() {
			return value;
		}
		
		/**
		 * Gets the binary value of this field.
		 * @return byte[] value.
		 * @exception RecordException when the data is corrupted.
		 */
		public byte[] getBinaryValue() throws RecordException {
			return (byte[])getValueChecked(VALUE_TYPE_BINARY);
		}

		/**
		 * Gets the boolean value of this field.
		 * @return Boolean value.
		 * @exception RecordException when the data is corrupted.
		 */
		public Boolean getBoolValue() throws RecordException {
			return (Boolean)getValueChecked(VALUE_TYPE_BOOL);
		}

		/**
		 * Gets the integer value of this field.
		 * @return Long value.
		 * @exception RecordException when the data is corrupted.
		 */
		public Long getIntValue() throws RecordException {
			return (Long)getValueChecked(VALUE_TYPE_INT);
		}
		
		/**
		 * Gets the path value of this field.
		 * @return Path value.
		 * @exception RecordException when the data is corrupted.
		 */
		public Path getPathValue() throws RecordException {
			return (Path)getValueChecked(VALUE_TYPE_PATH);
		}
		
		/**
		 * Gets the record value of this field.
		 * @return Record value.
		 * @exception RecordException when the data is corrupted.
		 */
		public Record getRecordValue() throws RecordException {
			return (Record)getValueChecked(VALUE_TYPE_RECORD);
		}
		
		/**
		 * Gets the string value of this field.
		 * @return String value.
		 * @exception RecordException when the data is corrupted.
		 */
		public String getStringValue() throws RecordException {
			return (String)getValueChecked(VALUE_TYPE_STRING);
		}
		
		/**
		 * Gets the unsigned integer value of this field.
		 * @return UnsignedLong value.
		 * @exception RecordException when the data is corrupted.
		 */
		public UnsignedLong getUIntValue() throws RecordException {
			return (UnsignedLong)getValueChecked(VALUE_TYPE_UINT);
		}

		/**
		 * Sets this field to null value.
		 * @throws RecordException
		 */
		public void setNullValue() throws RecordException {
			setValueTyped(null, VALUE_TYPE_NULL);
		}
		
		/**
		 * Sets the value of this field. 
		 * @param value
		 * @throws RecordException 
		 */
		public void setValue(Object value) throws RecordException {
			if (value == null) {
				setNullValue();
			} else if (value instanceof UnsignedLong) {
				setValue((UnsignedLong)value);
			} else if (value instanceof String) {
				setValue((String)value);
			} else if (value instanceof Record) {
				setRecordValue((Record)value);
			} else if (value instanceof Path) {
				setValue((Path)value);
			} else if (value instanceof Long) {
				setValue((Long)value);
			} else if (value instanceof Integer) {
				// An Integer is widened and stored as an INT value.
				setValue(new Long(((Integer)value).longValue()));
			} else if (value instanceof Boolean) {
				setValue((Boolean)value);
			} else if (value instanceof byte[]) {
				setValue((byte[])value);
			} else if (value instanceof Vector) {
				setValue((Vector)value);
			} else {
				throw new RecordException("Unsupported value type: " + value.getClass().getName());
			}
		}
		
		/**
		 * Sets the binary value of this field. 
		 * @param value
		 * @exception RecordException
		 */
		public void setValue(byte[] value) throws RecordException {
			setValueTyped(value, VALUE_TYPE_BINARY);
		}
		
		/**
		 * Sets the boolean value of this field. 
		 * @param value
		 * @exception RecordException
		 */
		public void setValue(Boolean value) throws RecordException {
			setValueTyped(value, VALUE_TYPE_BOOL);
		}
		
		/**
		 * Sets the integer value of this field. 
		 * @param value
		 * @exception RecordException
		 */
		public void setValue(Long value) throws RecordException {
			setValueTyped(value, VALUE_TYPE_INT);
		}
		
		/**
		 * Sets the path value of this field. 
		 * @param value
		 * @exception RecordException
		 */
		public void setValue(Path value) throws RecordException {
			setValueTyped(value, VALUE_TYPE_PATH);
		}
		
		public void setValue(Vector value) throws RecordException {
			setRecordValue(toRecord(value));
		}
		
		private Record toRecord(Vector value) throws RecordException {
			Record recOut = new Record();
			// Iterates one past the end so that a NULL field follows the last element. Index names
			// are zero-padded to 10 characters, for example 3 becomes "0000000003", so the sorted
			// field order matches element order.
			for (int i = 0; i <= value.size(); ++i) {
				String str = String.valueOf(i);
				// zero-pad the index so field names sort in element order
				for (int j = str.length(); j < MAX_DEPTH; ++j)
					str = "0" + str;
				if (i == value.size())
					recOut.setNullValue(str);
				else
					recOut.setValue(str, value.elementAt(i));
			}
			return recOut;
		}

		/**
		 * Sets the record value of this field. 
		 * @param value
		 * @exception RecordException
		 */
		public void setRecordValue(Record value) throws RecordException {
			if (value == null) {
				setNullValue();
			} else {
				// A root record has itself as parent. Attaching is allowed only when the record is
				// unattached or already belongs to this record.
				if (value.parent != value && value.parent != rec)
					throw new RecordException("Record value already has parent");
				// Fields not parsed yet are read now from the value's own bytes, because after
				// setParent it reads through this record's stream.
				try {
					for (int i = 0; value.parent == value && i < value.numFields; ++i)
						value.getFieldAt(i, null);
				} catch (IOException e) {
					throw new RecordException("Record value parse error", e);
				}
				value.setParent(this.rec);
				setValueTyped(value, VALUE_TYPE_RECORD);
			}
		}
		
		/**
		 * Sets the string value of this field. 
		 * @param value
		 * @exception RecordException
		 */
		public void setValue(String value) throws RecordException {
			setValueTyped(value, VALUE_TYPE_STRING);
		}
		
		/**
		 * Sets the unsigned integer value of this field. 
		 * @param value
		 * @exception RecordException
		 */
		public void setValue(UnsignedLong value) throws RecordException {
			setValueTyped(value, VALUE_TYPE_UINT);
		}
		
		/**
		 * Gets the flags for this field.
		 * @return flags
		 * @see #FIELD_FLAG_NONE
		 * @see #FIELD_FLAG_LOCAL
		 * @see #FIELD_FLAG_MANUAL_RESOLVE
		 */
		public byte getFlags() {
			return flags;
		}

		/**
		 * Sets the field flags value.
		 * @param flags The flags.
		 * @see #FIELD_FLAG_NONE
		 * @see #FIELD_FLAG_LOCAL
		 * @see #FIELD_FLAG_MANUAL_RESOLVE
		 */
		public void setFlags(byte flags) {
			if (flags != this.flags) {
				this.flags = flags;
				this.rec.dirty();
			}
		}

		/**
		 * Gets the revision object for this field.
		 * @return The revision object, or <tt>null</tt> if no revision set.
		 * @see Revision 
		 * @exception RecordException
		 */
		public Revision getRevision() throws RecordException {
			return getRevision(false);
		}

		/**
		 * Gets the revision object for this field. 
		 * Creates a new revision object if <tt>create</tt> is
		 * <tt>true</tt>.
		 * @param create Create a new revision object if one does not exist
		 * on this field. 
		 * @return The revision object. 
		 * @see Revision 
		 * @exception RecordException
		 */
		public Revision getRevision(boolean create) throws RecordException {
			try {
				// The stored revision is loaded only once. Passing create when a revision already
				// exists returns the existing one.
				if (rev == null && revOffset != 0)
					rev = rec.readRevision(revOffset);
				else if (create && rev == null) 
					rev = new Revision(rec);
			} catch (Exception e) {
				rec.handleException("Record parse error", e);
			}
			return rev;
		}
		
		private Object getValueChecked(byte type) throws RecordException {
			// A NULL field satisfies every typed getter and returns null.
			if (this.type != type && this.type != VALUE_TYPE_NULL) {
				throw new RecordException(
					"Unexpected value type: expected: " +
					type + ", got " + this.type);
			}
			return value;
		}
		
		private void setValueTyped(Object value, byte type) throws RecordException {
			// Setting an equal value is a no-op, so it neither dirties the record nor resets the
			// revision volume.
			if (this.value != value && (this.value == null || !this.value.equals(value))) {
				byte b = value == null ? VALUE_TYPE_NULL : type;
				this.value = value;
				this.type = b;
				if (this.rev != null)
					this.rev.setCurrentVol(0L);
				this.rec.dirty();
			}
		}
		
	}

	/**
	 * Field revision information.
	 */
	public static class Revision {
		private Record rec;
		private long masterNum;
		private long currentNum;
		private long masterVol;
		private long currentVol;

		private Revision(Record rec) {
			this.rec = rec;
		}
		
		/**
		 * Returns the current master revision number.
		 * @return long
		 */
		public long getMasterNum() {
			return masterNum;
		}
		/**
		 * Sets the current master revision number.
		 * @param masterRevNum the master rev number.
		 */
		public void setMasterNum(long masterRevNum) {
			if (this.masterNum != masterRevNum) {
				this.masterNum = masterRevNum;
				this.rec.dirty();
			}
		}

		/**
		 * Returns the current master revision volume.
		 * @return long
		 */
		public long getMasterVol() {
			return masterVol;
		}
		/**
		 * Sets the current master revision volume.
		 * @param masterRevVol the master rev volume.
		 */
		public void setMasterVol(long masterRevVol) {
			if (this.masterVol != masterRevVol) {
				this.masterVol = masterRevVol;
				this.rec.dirty();
			}
		}

		/**
		 * Returns the current revision number.
		 * @return long
		 */
		public long getCurrentNum() {
			return currentNum;
		}
		/**
		 * Sets the current revision number.
		 * @param currentRevNum the current rev number.
		 */
		public void setCurrentNum(long currentRevNum) {
			if (this.currentNum != currentRevNum) {
				this.currentNum = currentRevNum;
				this.rec.dirty();
			}
		}

		/**
		 * Returns the current revision volume. Returns 0 if field has
		 * not yet been committed.
		 * @return long
		 */
		public long getCurrentVol() {
			return currentVol;
		}
		/**
		 * Sets the current revision volume.
		 * @param currentRevVol the current rev volume.
		 */
		public void setCurrentVol(long currentRevVol) {
			if (this.currentVol != currentRevVol) {
				this.currentVol = currentRevVol;
				this.rec.dirty();
			}
		}
	}
	
	public class FieldIterator implements Iterator {
		private int i;
		private Record rec;
		private FieldIterator(Record rec) {
			this.rec = rec;
		}
		public boolean hasNext() {
			return i < rec.numFields;
		}
		public Object next() throws NoSuchElementException {
			if (i >= rec.numFields) 
				throw new NoSuchElementException("No more fields");
			try {
				// Passing a null name makes the field read its own name from the stream.
				return rec.getFieldAt(i++, null);
			} catch (Throwable e) {
				// Any fetch failure surfaces as NoSuchElementException, the only exception next
				// declares.
				throw new NoSuchElementException("Field fetch failed");
			}
		}
		public void remove() {
		}
	}

	/**
	 * Creates an empty record. 
	 *
	 */
	public Record() {
		block = new Block();
	}
	
	/**
	 * Creates an empty record with a specific type. 
	 * @param type The record type.
	 *
	 */
	public Record(String type) {
		this();
		setType(type);
	}
	
	
	/**
	 * Returns the type of this record. May be <tt>null</tt>.
	 * @return String The record type. 
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Sets the type of this record. May be set to <tt>null</tt>.
	 * @param type the type string.
	 */
	public void setType(String type) {
		this.type = type;
		dirty();
	}
	/**
	 * Returns the number of fields in this record.
	 * @return int
	 */
	public int getNumFields() {
		return numFields;
	}
	
	/**
	 * Returns this record as a byte array.
	 * The byte array is cached, so repeat calls
	 * on clean records will not incur the additional
	 * overhead. 
	 * @return byte[]
	 * @exception RecordException
	 */
	public byte[] toByteArray() throws RecordException {
		return toByteArray(true);
	}

	/**
	 * Returns this record as a byte array.
	 * The byte array is cached, so repeat calls
	 * on clean records will not incur the additional
	 * overhead. 
	 * @param bHeader If <tt>true</tt>, include the record header.
	 * @return byte[]
	 * @exception RecordException
	 */
	public byte[] toByteArray(boolean bHeader) throws RecordException {
		// The cached bytes are reused only if nothing changed and the header choice matches the
		// last serialization.
		if (dirty || bHeader != hasHeader) {
			try {
				Writer writer = new Writer();
				if (bHeader)
					writeHeaderAndRecord(writer);
				else
					writeRecord(writer);
				bytes = writer.baOut.toByteArray();
				hasHeader = bHeader;
				dirty = false;
			} catch (Exception e) {
				// On failure the record is re-parsed from the last good bytes, so the in-memory
				// state stays consistent with the cache.
				setByteArray(bytes, hasHeader);
				handleException("Record serialization error", e);
			}
		}
		return bytes;
	}

	/**
	 * Sets the byte array of this record.
	 * Automatically parses the byte array into the record.
	 * @param bytes The serialized record byte array, or <tt>null</tt> to 
	 * clear this record.
	 * @exception RecordException if there is an parse error.
	 */
	public void setByteArray(byte[] bytes) throws RecordException {
		setByteArray(bytes, true);
	}

	/**
	 * Sets the byte array of this record.
	 * Automatically parses the byte array into the record.
	 * @param bytes The serialized record byte array, or <tt>null</tt> to 
	 * clear this record.
	 * @param hasHeader Indicates whether or not the specified byte array is pre-pended with a record header.
	 * @exception RecordException if there is an parse error.
	 */
	public void setByteArray(byte[] bytes, boolean hasHeader) throws RecordException {		
		// Clears fields and type before parsing. A parse failure then resets again to an empty,
		// dirty record.
		reset(bytes, hasHeader);
		if (bytes != null)  {
			try {
                if (bytes.length > MAX_RECORD_SIZE) {
                    throw new RecordException("Max record size exceeded: max " + MAX_RECORD_SIZE + ", got " + bytes.length);
                }
				// Without a header, the record block starts at offset 0.
				long recOffset = hasHeader ? readHeader() : 0;
				block.read(in, (int)recOffset, VALUE_TYPE_RECORD);
				readRecord(block);
			} catch (Exception e) {
				reset(null, false);
				handleException("Record parse error", e);
			}
		}
	}
	
	/**
	 * Returns the value for the specified field name.
	 * @param name the field name to lookup.
	 * @return Object value.
	 * @exception RecordException if there is an parse error.
	 */
	public Object getValue(String name) throws RecordException {
		Field field = getField(name);
		return field == null ? null : field.getValue();
	}
	
	/**
	 * Gets the binary (byte[]) value for this field.
	 * @param name The field name.
	 * @return byte[] value.
	 * @exception RecordException when the data is corrupted.
	 */
	public byte[] getBinaryValue(String name) throws RecordException {
		return (byte[])getValueChecked(name, VALUE_TYPE_BINARY);
	}
	
	/**
	 * Gets the Boolean value for this field.
	 * @param name The field name.
	 * @return Boolean value.
	 * @exception RecordException when the data is corrupted.
	 */
	public Boolean getBoolValue(String name) throws RecordException {
		return (Boolean)getValueChecked(name, VALUE_TYPE_BOOL);
	}
	
	/**
	 * Gets the Long value for this field.
	 * @param name The field name.
	 * @return Long value.
	 * @exception RecordException when the data is corrupted.
	 */
	public Long getIntValue(String name) throws RecordException {
		return (Long)getValueChecked(name, VALUE_TYPE_INT);
	}

	/**
	 * Gets the Path value for this field.
	 * @param name The field name.
	 * @return Path value.
	 * @exception RecordException when the data is corrupted.
	 */
	public Path getPathValue(String name) throws RecordException {
		return (Path)getValueChecked(name, VALUE_TYPE_PATH);
	}
	
	/**
	 * Gets the Record value for this field.
	 * @param name The field name.
	 * @return Record value.
	 * @exception RecordException when the data is corrupted.
	 */
	public Record getRecordValue(String name) throws RecordException {
		return (Record)getValueChecked(name, VALUE_TYPE_RECORD);
	}
	
	/**
	 * Gets the string value for this field.
	 * @param name The field name.
	 * @return String value.
	 * @exception RecordException when the data is corrupted.
	 */
	public String getStringValue(String name) throws RecordException {
		return (String)getValueChecked(name, VALUE_TYPE_STRING);
	}

	/**
	 * Gets the unsigned integer value for this field.
	 * @param name The field name.
	 * @return UnsignedLong value.
	 * @exception RecordException when the data is corrupted.
	 */
	public UnsignedLong getUIntValue(String name) throws RecordException {
		return (UnsignedLong)getValueChecked(name, VALUE_TYPE_UINT);
	}
	
	/**
	 * Sets the value for the specified field name. The field value is set to NULL.
	 * @param name the field name of the value to set.
	 * @exception RecordException if there is an parse error.
	 */
	public void setNullValue(String name) throws RecordException {
		getField(name, true).setNullValue();
	}

	/**
	 * Sets the value for the specified field name.
	 * @param name the field name of the value to set.
	 * @param value the value to set.
	 * @exception RecordException if there is an parse error.
	 * @see Field#setValue(Object)
	 */
	public void setValue(String name, Object value) throws RecordException {
		getField(name, true).setValue(value);
	}
	
	/**
	 * Sets the value for the specified field name.
	 * @param name the field name of the value to set.
	 * @param value the value to set.
	 * @exception RecordException if there is an parse error.
	 * @see Field#setValue(byte[])
	 */
	public void setValue(String name, byte[] value) throws RecordException {
		getField(name, true).setValue(value);
	}

	/**
	 * Sets the value for the specified field name.
	 * @param name the field name of the value to set.
	 * @param value the value to set.
	 * @exception RecordException if there is an parse error.
	 * @see Field#setValue(Boolean)
	 */
	public void setValue(String name, Boolean value) throws RecordException {
		getField(name, true).setValue(value);
	}

	/**
	 * Sets the value for the specified field name.
	 * @param name the field name of the value to set.
	 * @param value the value to set.
	 * @exception RecordException if there is an parse error.
	 * @see Field#setValue(Long)
	 */
	public void setValue(String name, Long value) throws RecordException {
		getField(name, true).setValue(value);
	}

	/**
	 * Sets the value for the specified field name.
	 * @param name the field name of the value to set.
	 * @param value the value to set.
	 * @exception RecordException if there is an parse error.
	 * @see Field#setValue(Path)
	 */
	public void setValue(String name, Path value) throws RecordException {
		getField(name, true).setValue(value);
	}
	
	/**
	 * Sets the value for the specified field name.
	 * @param name the field name of the value to set.
	 * @param value the value to set.
	 * @exception RecordException if there is an parse error.
	 * @see Field#setRecordValue(Record)
	 */
	public void setValue(String name, Record value) throws RecordException {
		getField(name, true).setRecordValue(value);
	}
	
	/**
	 * Sets the value for the specified field name.
	 * @param name the field name of the value to set.
	 * @param value the value to set.
	 * @exception RecordException if there is an parse error.
	 * @see Field#setValue(String)
	 */
	public void setValue(String name, String value) throws RecordException {
		getField(name, true).setValue(value);
	}
	
	/**
	 * Sets the value for the specified field name.
	 * @param name the field name of the value to set.
	 * @param value the value to set.
	 * @exception RecordException if there is an parse error.
	 * @see Field#setValue(UnsignedLong)
	 */
	public void setValue(String name, UnsignedLong value) throws RecordException {
		getField(name, true).setValue(value);
	}
	
	/**
	 * Returns the field for the specified field name.
	 * @param name the field name.
	 * @return Field
	 * @exception RecordException if there is an parse error.
	 * @see Field
	 */
	public Field getField(String name) throws RecordException {
		return getField(name, false);
	}
	
	public boolean isFieldValueNull(String fname) throws RecordException {
		int start = 0;
		try {
			int end = numFields - 1;
			
			while(start <= end) {
				int i = (start + end) / 2;
				int cmp = compareFieldAt(i, fname);
				if (cmp > 0) {
					end = i - 1;
				} else if (cmp < 0) {
					start = i + 1;
				} else {
					// For an unparsed field, only the value block's type is inspected, without
					// decoding the value.
					return isValueAtIndexNull(i, fname);
				}
			}
		} catch (Exception e) {
			handleException("Record parse error", e);
		}
		// Unlike getField, a missing name is an error here rather than a null return.
		throw new RecordException(fname + " not set.");
	}
	
	/**
	 * Returns the field for the specified field name. If one does 
	 * not exist and <tt>bCreate</tt> is <tt>true</tt> then a new
	 * field is created and returned. Otherwise <tt>null</tt> is returned.
	 * @param name the field name.
	 * @param bCreate If <tt>true</tt> then create a new field entry if one does not already exist.
	 * @return Field
	 * @exception RecordException if there is an parse error.
	 * @see Field
	 */
	public Field getField(String name, boolean bCreate) throws RecordException {
		int start = 0;
		try {
			int end = numFields - 1;
			
			while(start <= end) {
				int i = (start + end) / 2;
				// Fields are kept sorted by name, which binary search relies on.
				int cmp = compareFieldAt(i, name);
				if (cmp > 0) {
					end = i - 1;
				} else if (cmp < 0) {
					start = i + 1;
				} else {
					return getFieldAt(i, name);
				}
			}
			if (bCreate) { 
				// start is the insertion point that keeps the order sorted.
				return newFieldAt(start, name);
			}
		} catch (Exception e) {
			handleException("Record parse error", e);
		}
		return null;
	}
	
	/**
	 * Gets the field iterator for this record.
	 */
	public Iterator iterator() {
		return new FieldIterator(this);
	}
	
	/**
	 * Checks the nesting level and that all field values can be read.
	 * @throws RecordException
	 */
	public void validate() throws RecordException {
		try {
			validateRecord(0);
		} catch (Exception e) {
			handleException("Validate failed", e);
		}
	}

	public String toString() {
		String s = "";
		try {
		    StringBuffer buf = new StringBuffer();
		    buf.append('[');
		    int i = 0;
		    for (Iterator iter = iterator(); iter.hasNext(); i++) {
		    	Field f = (Field)iter.next();
		        if (i > 0) {
		            buf.append(' ');
		        }
		        buf.append(f.getName());
		        buf.append('=');
		        switch(f.getType()) {
		        case Record.VALUE_TYPE_BINARY:
		        	buf.append(Util.toHexString(f.getBinaryValue()));
		        	break;
		        case Record.VALUE_TYPE_STRING:
		        case Record.VALUE_TYPE_PATH:
		        	buf.append('\'');
		        	buf.append(f.getValue());
		        	buf.append('\'');
		        	break;
		        default:
		        	buf.append(f.getValue());
		        }
		    }
		    buf.append(']');
		    s = buf.toString();
		} catch (Exception e) {
			// A parse failure is rendered into the string instead of being thrown.
			s = "[Invalid Record: " + e.getMessage() + "]";
		}
		return s;
	}
	
	// 
	// Protected and private methods 
	//
	
	private Object getValueChecked(String name, byte type) throws RecordException {
		Field field = getField(name);
		return field == null ? null : field.getValueChecked(type);
	}

	private void validateRecord(int depth) throws Exception {
		// Nesting deeper than MAX_DEPTH (10) levels below the root fails validation.
		if (depth > MAX_DEPTH)
			throw new RecordException(
				"Max record nesting depth exceeded: max " + MAX_DEPTH);
		for (Iterator iter = iterator(); iter.hasNext(); ) {
			Field f = (Field)iter.next();
			if (f.getType() == VALUE_TYPE_RECORD) 
				f.getRecordValue().validateRecord(depth + 1);
		}
	}

	/**
	 * Marks this record and every ancestor dirty, because a nested change alters every enclosing
	 * record's bytes. A root record is its own parent, which ends the walk.
	 */
	private void dirty() {
		Record prec;
		// mark this record and all its ancestors up to the root
		for (prec = this; prec.parent != prec; prec = prec.parent) {
			prec.dirty = true;
		}
		prec.dirty = true;
	}

    private void reset(byte[] bytes, boolean hasHeader) {
        this.bytes = bytes;
        this.hasHeader = hasHeader;
        type = null;
        numFields = 0;
        // With no bytes, the record is empty and dirty. With bytes, the record matches them and is
        // clean.
        if (bytes == null) {
        	in = null;
        	dirty = true;
        }
        else {
        	in = new DataInputStream(bytes);
        	dirty = false;
        }
    }
    
	/**
	 * A nested record reads through its parent's stream and shares its parent's scratch block. Any
	 * block read by either one overwrites the state the other last read.
	 */
	private void setParent(Record parent) {
		this.parent = parent;
		in = parent.in;
		block = parent.block;
	}
	
	/**
	 * A RecordException is rethrown unchanged. Other exceptions are wrapped with msg.
	 */
	private void handleException(String msg, Exception e) throws RecordException {
		if (e instanceof RecordException) {
			throw (RecordException)e;
		}
    	throw new RecordException(msg, e);
	}
	
	private int readHeader() throws IOException, RecordException {
		long recSize = in.readUnsignedInt();
		// The size stored in the header must equal the whole array length, header included.
		if (recSize != bytes.length) {
			throw new RecordException("Invalid record size: reported " + recSize + ", got " + bytes.length);
		}
		byte[] tag = new byte[TAG.length];
		in.readFully(tag);
		if (!Arrays.equals(tag, TAG)) {
			throw new RecordException(
				"Invalid record tag: expected " +
                Util.toHexString(TAG) + ", got " +
                Util.toHexString(tag));
		}
		int versionMajor = in.readUnsignedByte();
		int versionMinor = in.readUnsignedByte();
		// Only the major version is enforced. Any minor version is accepted.
		if (versionMajor != VERSION_MAJOR) {
			throw new RecordException(
				"Unsupported record version: expected 5.x , got " +
                versionMajor + "." + versionMinor);
		}
		long recOffset = in.readUnsignedInt();
		// The root offset may not point past the reported size.
		if (recOffset > recSize) {
			throw new RecordException("Invalid record offset: " + recOffset);
		}
		return (int)recOffset;
	}
	
	private void writeHeaderAndRecord(Writer writer) throws IOException, RecordException {
		DataOutputStream out = writer.out;
		// Placeholder for the total size, overwritten once the record body has been written.
		out.writeUnsignedInt(0); // dummy size
		out.write(TAG);
		out.writeByte(VERSION_MAJOR);
		out.writeByte(VERSION_MINOR);
		// Root offset is the header's own length: 4 (size) + 3 (tag) + 2 (version) + 4 (this
		// field) = 13. At this point the position is 9, so 9 + 4 = 13.
		out.writeUnsignedInt(out.getPosition() + 4); // root offset
		writeRecord(writer);
		// seek returns the position it left, which is the full serialized length here. That value
		// is written into the dummy size slot, and the stream is then moved back to the end.
		int size = writer.out.seek(0);
		out.writeUnsignedInt(size);
		out.seek(size);
	}
	
	private void readRecord(Block block) throws IOException, RecordException {
		// toc and type offsets
		int tocOffset = block.subblocks[0];
		int typeOffset = block.subblocks[1];
		// An offset of 0 means the record has no type. Offset 0 is never a valid block here,
		// because the header or the record block occupies it.
		if (typeOffset != 0) {
			block.read(in, typeOffset, VALUE_TYPE_STRING);
			type = readStringData();
		}
		// toc block
		block.read(in, tocOffset, BLOCK_TYPE_RECORD_TOC);
		// Copied because block.subblocks is reused by every later block read.
		fieldOffsets = Arrays.copyOf(block.subblocks, block.numBlocks);
		numFields = (int)in.readUnsignedInt();
		// The field count stored in the TOC data must not exceed the number of offsets in the TOC.
		if (numFields > 0 && block.numBlocks < numFields) {
			throw new RecordException(
				"Invalid toc block field count: reported " + numFields + ", got " + block.numBlocks);
		}
		// Fields are parsed lazily. A null slot means "not parsed yet; read from fieldOffsets".
		fields = new Field[fieldOffsets.length];
	}
	
	private int writeRecord(Writer writer) throws IOException, RecordException {
		// write empty record block, to be updated later..
		block.reset(VALUE_TYPE_RECORD);
		// An empty record block is written first so the record owns the lowest offset. Its TOC and
		// type offsets are zero for now and are patched in place at the end.
		block.write(writer);
		int recOffset = writer.writeBlock();
		int i;
		// type field
		int typeOffset = 0;
		if (type != null) {
			typeOffset = writeStringValue(writer, type, VALUE_TYPE_STRING);
		}
		// field values and revision objects 
		for (i = 0; i < numFields; ++i) {
			// Field values are written before the TOC, so the TOC can list their final offsets.
			fieldOffsets[i] = writeFieldAt(writer, i);
		}
		// toc block
		block.reset(BLOCK_TYPE_RECORD_TOC); 
		block.setNumBlocks(numFields);
		for (i = 0; i < numFields; ++i) {
			block.subblocks[i] = fieldOffsets[i];
		}
		block.write(writer);
		// The TOC data is the field count, read back in readRecord.
		writer.blockOut.writeUnsignedInt(numFields); // field count as data
		int tocOffset = writer.commitBlock(false);
		// update record block offsets
		DataOutputStream out = writer.out;
		// Jumps to the record block's first subblock slot to patch in the real TOC and type
		// offsets. The block always has 2 subblocks, so its header is 1 (count varint) + 1 (type)
		// + 8 = 10 bytes, and the size prefix is a 1-byte varint. That gives 1 + 1 + 1 = 3 bytes
		// to skip. If the record block's subblock count or header layout changes, this constant
		// must change with it.
		int size = out.seek(recOffset + 3); // skip size, type and subblock count
		out.writeUnsignedInt(tocOffset);
		out.writeUnsignedInt(typeOffset);
		// Restore the end position so later blocks append after everything already written.
		out.seek(size);
		return recOffset;
	}
	
    private boolean isValueAtIndexNull(int i, String name) throws IOException,
            RecordException {
        return (fields[i] != null) ? fields[i].getValue() == null : checkFieldNull(i, name);
    }
	
	private Field getFieldAt(int i, String name) throws IOException, RecordException {
		return fields[i] != null ? fields[i] : readFieldAt(i, name);
	}

	/**
	 * Compares names without parsing the whole field, so that binary search over an unparsed
	 * record stays cheap.
	 */
	private int compareFieldAt(int i, String name) throws IOException, RecordException {
		if (fields[i] == null) {
			// Compare against the serialized name without fully parsing the field
			block.read(in, fieldOffsets[i], BLOCK_TYPE_RECORD_FIELD);
			block.read(in, block.subblocks[0], VALUE_TYPE_STRING);
			// The stored name is decoded and compared the same way as a parsed field's name.
			return readStringData().compareTo(name);
		} else {
			return fields[i].name.compareTo(name);
		}
	}
	
	/**
	 * Inserts a new, unserialized field (offset 0) at i, shifting later entries right.
	 */
	private Field newFieldAt(int i, String name) {
		Field f = new Field(name, this);
		if (fieldOffsets == null || fieldOffsets.length == 0) {
			fieldOffsets = new int[INIT_TOC_LEN];
			fields = new Field[INIT_TOC_LEN];
		}
		else if (fieldOffsets.length == numFields) {
			// Capacity doubles when full, for example 8 slots become 16.
			fieldOffsets = Arrays.copyOf(fieldOffsets, numFields * 2);
			fields = Arrays.copyOf(fields, fieldOffsets.length);
		}
		for (int j = numFields; j > i; --j) {
			fieldOffsets[j] = fieldOffsets[j - 1];
			fields[j] = fields[j - 1];
		}
		fieldOffsets[i] = 0;
		fields[i] = f;
		++numFields;
		dirty();
		return f;
	}
	
	private boolean checkFieldNull(int i, String fname) throws IOException, RecordException {
        boolean result = true;
        block.read(in, fieldOffsets[i], BLOCK_TYPE_RECORD_FIELD);
        int nameOffset = block.subblocks[0];
        int valueOffset = block.subblocks[1];
        // The flags byte is the field block's data. It sits after the subblock offsets and must be
        // consumed before the name read.
        in.readByte(); // skip flags            
        // name
        if (fname == null) {
            block.read(in, nameOffset, VALUE_TYPE_STRING);
            readStringData();
        }
        // value
        block.read(in, valueOffset, UNDEFINED);
        result = (block.type == VALUE_TYPE_NULL);
        return result;
    }
	
	/**
	 * Parses field i from its block and caches it in fields[i]. fname may be null, in which case
	 * the name is read from the stream.
	 */
	private Field readFieldAt(int i, String fname) throws IOException, RecordException {
		block.read(in, fieldOffsets[i], BLOCK_TYPE_RECORD_FIELD);
		int nameOffset = block.subblocks[0];
		int valueOffset = block.subblocks[1];
		int revOffset = block.subblocks[2];
		byte flags = in.readByte();
		// name
		if (fname == null) {
			block.read(in, nameOffset, VALUE_TYPE_STRING);
			fname = readStringData();
		}
		Field f = new Field(fname, this);
		// value
		block.read(in, valueOffset, UNDEFINED);
		f.type = block.type;
		f.value = readValueData();
		f.revOffset = revOffset;
		f.flags = flags;
		// The revision is parsed now, while the offsets are at hand. A later getRevision call then
		// returns it without touching the shared stream.
		f.getRevision();
		fields[i] = f;
		return f;
	}
	
	private int writeFieldAt(Writer writer, int i) throws IOException, RecordException {
		// May parse field i from the old bytes first, because writing needs its name, value and
		// revision.
		Field f = getFieldAt(i, null);
		// name
		int nameOffset = writeStringValue(writer, f.getName(), VALUE_TYPE_STRING);
		// value
		int valueOffset = writeValue(writer, f.getType(), f.getValue());
		int revOffset = 0;
		if (f.rev != null) {
			// revision 
			revOffset = writeRevision(writer, f.rev);
		}
		// field object
		block.reset(BLOCK_TYPE_RECORD_FIELD);
		block.subblocks[0] = nameOffset;
		block.subblocks[1] = valueOffset;
		block.subblocks[2] = revOffset;
		block.write(writer);
		// The flags byte is the field block's data, matching the read in readFieldAt.
		writer.blockOut.writeByte(f.flags); // field flags as data
		return writer.commitBlock(false);
	}
	
	private Revision readRevision(int revOffset) throws RecordException, IOException {
		Revision rev = new Revision(this);
		// Revision data is four varints in a fixed order: masterVol, masterNum, currentVol,
		// currentNum. writeRevision must keep the same order.
		block.read(in, revOffset, BLOCK_TYPE_RECORD_REVISION);
		rev.masterVol = in.readVarInt();
		rev.masterNum = in.readVarInt();
		rev.currentVol = in.readVarInt();
		rev.currentNum = in.readVarInt();
		return rev;
	}
	
	private int writeRevision(Writer writer, Revision rev) throws IOException, RecordException {
		block.reset(BLOCK_TYPE_RECORD_REVISION);
		block.write(writer);
		DataOutputStream out = writer.blockOut;
		out.writeVarInt(rev.masterVol);
		out.writeVarInt(rev.masterNum);
		out.writeVarInt(rev.currentVol);
		out.writeVarInt(rev.currentNum);
		// Identical revisions share one block through dedup.
		return writer.commitBlock(true);
	}
	
	private Object readValueData() throws IOException, RecordException {
		Object value;
		// value block
		switch (block.type) {
		case VALUE_TYPE_RECORD: 
			value = readRecordData();
			break;
		case VALUE_TYPE_STRING:
			value = readStringData();
			break;
		case VALUE_TYPE_PATH:
			value = new Path(readStringData());
			break;
		case VALUE_TYPE_INT:
			value = new Long(readIntData());
			break;
		case VALUE_TYPE_UINT:
			value = new UnsignedLong(readIntData());
			break;
		case VALUE_TYPE_BOOL:
			value = readBoolData();
			break;
		case VALUE_TYPE_BINARY:
			value = readBinaryData();
			break;
		case VALUE_TYPE_NULL:
			value = null;
			break;
		default:
			throw new RecordException("Unknown value type: " + block.type);
		}
		return value;
	}
	
	private int writeValue(Writer writer, byte type, Object value) throws IOException, RecordException {
		int valueOffset;
		// value block
		switch (type) {
		case VALUE_TYPE_RECORD: 
			// A nested record is written inline into the same stream, and its record block offset
			// becomes the value offset.
			valueOffset = ((Record)value).writeRecord(writer);
			break;
		case VALUE_TYPE_STRING:
		case VALUE_TYPE_PATH:
			valueOffset = writeStringValue(writer, value.toString(), type);
			break;
		case VALUE_TYPE_INT:
			valueOffset = writeIntValue(writer, (Long)value, type);
			break;
		case VALUE_TYPE_UINT:
			valueOffset = writeIntValue(writer, ((UnsignedLong)value).longValue(), type);
			break;
		case VALUE_TYPE_BOOL:
			valueOffset = writeBoolValue(writer, (Boolean)value);
			break;
		case VALUE_TYPE_BINARY:
			valueOffset = writeBinaryValue(writer, (byte[])value);
			break;
		case VALUE_TYPE_NULL:
			valueOffset = writeNullValue(writer);
			break;
		default:
			valueOffset = 0;
		}
		return valueOffset;
	}
	
	private int writeNullValue(Writer writer) throws IOException, RecordException {
		block.reset(VALUE_TYPE_NULL);
		block.write(writer);
		return writer.commitBlock(true);
	}
	
	private byte[] readBinaryData() throws IOException {
		byte[] bytes = new byte[block.dataSize];
		in.readFully(bytes);
		return bytes;
	}
	
	private int writeBinaryValue(Writer writer, byte[] value) throws IOException, RecordException {
		block.reset(VALUE_TYPE_BINARY);
		block.write(writer);
		writer.blockOut.write(value);
		return writer.commitBlock(true);
	}
	
	private Boolean readBoolData() throws IOException, RecordException {
		Boolean value;
		// Zero-length bool data reads as false. Any nonzero byte reads as true.
		if (block.dataSize == 0)
			value = Boolean.FALSE;
		else if (block.dataSize == 1) {
			byte b = in.readByte();
			value = b == 0 ? Boolean.FALSE : Boolean.TRUE;
		} else {
			throw new RecordException("Unsupported bool size: " + block.dataSize);
		}
		return value;
	}
	
	private int writeBoolValue(Writer writer, boolean value) throws IOException, RecordException {
		block.reset(VALUE_TYPE_BOOL);
		block.write(writer);
		writer.blockOut.writeByte(value ? 1 : 0);
		return writer.commitBlock(true);
	}
	
	private long readIntData() throws IOException, RecordException {
		long value;
		switch (block.dataSize) {
		case 8:
			value = in.readLong();
			break;
		// The 4-byte form is read unsigned, matching the positive-only range written for it.
		case 4:
			value = in.readUnsignedInt();
			break;
		case 2:
			value = in.readUnsignedShort();
			break;
		case 1:
			value = in.readUnsignedByte();
			break;
		case 0:
			value = 0L;
			break;
		default:
			throw new RecordException("Unsupported integer size: " + block.dataSize);
		}
		return value;
	}
	
	private int writeIntValue(Writer writer, long value, byte type) throws IOException, RecordException {
		block.reset(type);
		block.write(writer);
		DataOutputStream out = writer.blockOut;
		// The smallest width that fits is used: 0 writes no data, 200 writes 1 byte, 300 writes 2
		// bytes, and 70000 writes 4 bytes. Negative values and values above 2^32-1 take 8 bytes.
		// readIntData picks the width back from dataSize.
		if (value == 0L) {
			// nothing
		}
		else if (value > 0L && value <= 255L) {
			// 1 byte
			out.writeByte((int)value);
		}
		else if (value > 0L && value <= 65535L) {
			// 2 bytes
			out.writeShort((int)value);
		}
		else if (value > 0L && value <= (1L << 32) - 1L) {
			// 4 bytes
			out.writeUnsignedInt(value);
		}
		else {
	    	// 8 bytes
	    	out.writeLong(value);
		}
		return writer.commitBlock(true);
	}
	
	private Record readRecordData() throws IOException, RecordException {
		Record rec = new Record();
		// The parent link must be set before readRecord, so the nested record reads from the
		// parent's stream.
		rec.setParent(this);
		rec.readRecord(block);
		return rec;
	}
	
	private String readStringData() throws IOException {
		// The trailing zero written by writeStringValue is excluded from the decoded string.
		return block.dataSize == 0 ? "" : 
			in.readUTFBytes(block.dataSize - 1); // strip trailing null 
	}
	
	private int writeStringValue(Writer writer, String value, byte type) throws IOException, RecordException {
		block.reset(type);
		block.write(writer);
		writer.blockOut.writeUTFBytes(value);
		// Zero terminator, counted in dataSize and stripped on read.
		writer.blockOut.writeByte(0);
		return writer.commitBlock(true);
	}
	   
}
