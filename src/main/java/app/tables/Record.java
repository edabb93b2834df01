package app.tables;

import app.charset.ArrayUtils;
import app.charset.SimpleIterator;
import app.protocol.stream.ProtocolDataInput;
import app.protocol.stream.ProtocolDataOutput;
import app.protocol.stream.SeekableOutputStream;
import com.pelvabex.util.ByteUtil;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;
import lombok.SneakyThrows;

/**
 * Represents a binary table record made of named, typed fields.
 * */
public class Record {
	/**
	 * Three-byte tag that writeHeader emits right after the size slot and readRecordHeader
	 * compares byte for byte on load.
	 */
	private static final byte[] magic = { (byte) 'S', (byte) 'C', 0 };

	/**
	 * A single scratch block header that every read and write overwrites in turn; nested records
	 * get this same object through inheritFrom, so each step re-reads or re-sets it before use.
	 */
	private BlockHeader header = null;
	/**
	 * Pointing at itself marks a root record; markDirty walks this chain upward until it reaches a
	 * record whose parent is itself.
	 */
	private Record parent = this;

	private String name = null;

	// dynamic table of contents
	private int[] offsets = null;
	/**
	 * Lazily decoded cache parallel to offsets: a null slot means the field has not yet been read
	 * from the reader, and a newly inserted field has offset 0 with its Field already cached here.
	 */
	private Field[] fields = null;
	/**
	 * Number of used slots; offsets and fields may be longer. Keys in slots 0..fieldCount-1 stay
	 * sorted by String.compareTo and unique, which findField's binary search relies on.
	 */
	private int fieldCount = 0;

	// serialized record state
	private ProtocolDataInput reader = null;
	private boolean withHeader = false;
	/**
	 * serialize reuses the bytes buffer only while this is false and the requested header mode
	 * equals withHeader.
	 */
	private boolean dirty = true;

	/**
	 * Last buffer loaded or produced by serialize; when it was loaded, the reader reads from it.
	 */
	private byte[] bytes = null;

	public Record() {
		header = new BlockHeader();
	}

	/**
	 * Loads a serialized record that starts with a record header
	 */
	public void load(byte[] b_) {
		loadWithHeader(b_, true);
	}

	/**
	 * Loads a serialized record, with or without a record header
	 */
	public void loadWithHeader(byte[] b_, boolean hasHeader_) {
		// Drops the previous name and field count before parsing, so a failed parse never leaves
		// stale fields visible.
		reset(b_, hasHeader_);
		if (b_ != null) {
			try {
				int toc = 0;
				// 20 * 1024 * 1024 is 20971520 bytes; larger buffers are rejected before any
				// decoding.
				if (b_.length > 20 * 1024 * 1024)
					throw new RecordException("Max record size exceeded: max "
						+ 20 * 1024 * 1024 + ", got " + b_.length);
				// Without a header, toc stays 0 and the record block is read from the start of the
				// buffer.
				if (hasHeader_)
					toc = readRecordHeader();
				// The record block (type 1) carries the toc and name offsets that readTocHeader
				// takes from its offsets array.
				header.readBlock(reader, toc, (byte) 1);
				readTocHeader(header);
			} catch (Exception e_) {
				// On any failure the record is emptied and marked dirty before the error is
				// rethrown.
				reset(null, false);
				throwParseError("Record parse error", e_);
			}
		}
	}

	/**
	 * Marks a field value as null
	 */
	public void setNull(String key_) {
		findField(key_, true).setNull();
	}

	/**
	 * Set the optional record name
	 */
	public void setName(String name_) {
		name = name_;
		markDirty();
	}

	/**
	 * Assigns a StringValue to a field - if not exists, field is created
	 */
	public void setTextValue(String key_, StringValue v_) {
		findField(key_, true).setTextValue(v_);
	}

	/**
	 * Assigns a Record to a field - if not exists, field is created
	 */
	public void setRecord(String key_, Record v_) {
		findField(key_, true).setRecord(v_);
	}

	/**
	 * Assign a LongValue to a field - if not exists, field is created
	 */
	public void setNumber(String key_, LongValue v_) {
		findField(key_, true).setNumber(v_);
	}

	/**
	 * Assign a Boolean to a field - if not exists, field is created
	 */
	public void setBoolean(String key_, Boolean v_) {
		findField(key_, true).setBoolean(v_);
	}

	/**
	 * Assign a Long to a field - if not exists, field is created
	 */
	public void setLong(String key_, Long v_) {
		findField(key_, true).setLong(v_);
	}

	/**
	 * Assigns a value to a field - if not exists, field is created
	 */
	public void setObject(String key_, Object v_) {
		findField(key_, true).setObject(v_);
	}

	/**
	 * Assigns a String to a field - if not exists, field is created
	 */
	public void setString(String key_, String v_) {
		findField(key_, true).setString(v_);
	}

	/**
	 * Assigns a byte[] to a field - if not exists, field is created
	 */
	public void setBytes(String key_, byte[] v_) {
		findField(key_, true).setBytes(v_);
	}

	/**
	 * Serializes the record with a record header
	 */
	public byte[] toBytes() {
		return serialize(true);
	}

	/**
	 * Serializes the record, with a record header if header_ is set
	 */
	public byte[] serialize(boolean header_) {
		// A clean record is returned from cache; switching between header and headerless output
		// forces a rebuild even without changes.
		if (dirty || header_ != withHeader) {
			try {
				RecordWriter w = new RecordWriter();
				if (header_)
					writeHeader(w);
				else
					writeBody(w);
				// Only dataBuffer holds the result; bodyBuffer is just scratch for one block at a
				// time.
				bytes = w.dataBuffer.toByteArray();
				withHeader = header_;
				dirty = false;
			} catch (Exception e_) {
				// bytes still holds the previous buffer here, so reloading it restores the last
				// good state, or an empty record if it was null.
				loadWithHeader(bytes, withHeader);
				throwParseError("Record serialization error", e_);
			}
		}
		return bytes;
	}

	/**
	 * Checks that all fields, including those of nested records, can be read
	 */
	public void validate() {
		try {
			// Starts the depth count at 0 for the root record.
			validateNested(0);
		} catch (Exception e_) {
			throwParseError("Validate failed", e_);
		}
	}

	/**
	 * Lookup a field value by key
	 */
	public byte[] getBytes(String key_) {
		return (byte[]) getTyped(key_, (byte) 23);
	}

	/**
	 * Lookup a field value by key
	 */
	public Boolean getBoolean(String key_) {
		return (Boolean) getTyped(key_, (byte) 20);
	}

	/**
	 * Lookup a field value by key
	 */
	public Field getField(String key_) {
		return findField(key_, false);
	}

	/**
	 * Lookup a field value by key - if not exists and create_ is set, field is created
	 */
	public Field findField(String key_, boolean create_) {
		// Binary search over the sorted keys. Example: keys a, c, e and key d: m=1 gives c<d so
		// i=2, m=2 gives e>d so j=1, and the loop ends with i=2, the slot that keeps the order
		// when a field is inserted.
		int i = 0, j = fieldCount - 1;
		try {
			while (i <= j) {
				int m = (i + j) / 2;
				// For uncached slots this decodes the stored key from the reader without caching
				// the field.
				int cmp = compareKeyAt(m, key_);
				if (cmp > 0)
					j = m - 1;
				else if (cmp < 0)
					i = m + 1;
				else
					return fieldAt(m, key_);
			}
			if (create_)
				return insertField(i, key_);
			else
				return null;
		} catch (Exception e_) {
			throwParseError("Record parse error", e_);
		}
		// Never reached because throwParseError always throws, but the compiler needs a return.
		return null;
	}

	/**
	 * Lookup a field value by key
	 */
	public Long getLong(String key_) {
		return (Long) getTyped(key_, (byte) 18);
	}

	/**
	 * Lookup a field value by key
	 */
	public StringValue getTextValue(String key_) {
		return (StringValue) getTyped(key_, (byte) 22);
	}

	/**
	 * Lookup a field value by key
	 */
	public Record getRecord(String key_) {
		return (Record) getTyped(key_, (byte) 1);
	}

	/**
	 * Lookup a field value by key
	 */
	public String getString(String key_) {
		return (String) getTyped(key_, (byte) 21);
	}

	/**
	 * Returns the optionally assigned Record name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Lists fields in key order as name=value; binary values are shown in hex and string kinds
	 * quoted.
	 */
	public String toString() {
		try {
			StringBuffer b_ = new StringBuffer();
			b_.append('[');
			int i = 0;
			for (SimpleIterator it_ = this.fieldIterator(); it_.hasNext(); i++) {
				Field field_ = (Field) it_.next();
				if (i > 0)
					b_.append(' ');
				b_.append(field_.getName());
				b_.append('=');
				switch (field_.getType()) {
				case 23: // binary
					b_.append(ByteUtil.getHexString(field_.getBytes()));
					break;
				case 22: // text value
				case 21: // string
					b_.append('\'');
					b_.append(field_.getValue());
					b_.append('\'');
					break;
				default:
					b_.append(field_.getValue());
				}
			}
			b_.append(']');
			return b_.toString();
		} catch (Exception e_) {
			// Any failure while decoding a field ends in this placeholder text rather than an
			// exception.
			return "[Invalid Record: " + e_.getMessage() + "]";
		}

	}

	/**
	 * Returns a LongValue typed field
	 */
	public LongValue getNumber(String key_) {
		return (LongValue) getTyped(key_, (byte) 19);
	}

	/**
	 * Returns a SimpleIterator for iterating over Field objects
	 */
	public SimpleIterator fieldIterator() {
		return new FieldIterator(this);
	}

	/**
	 * A live view: hasNext and next read fieldCount on each call, so fields inserted during
	 * iteration change what is returned.
	 */
	public class FieldIterator implements SimpleIterator {
		private Record record;
		private int index;

		public boolean hasNext() {
			return index < record.fieldCount;
		}

		public Object next() {
			if (index >= record.fieldCount)
				throw new NoSuchElementException("No more fields");
			try {
				// A null key makes loadField read the key from the stored tuple.
				return record.fieldAt(index++, null);
			} catch (Throwable t) {
				// Any decoding failure surfaces as NoSuchElementException with the original cause
				// dropped.
				throw new NoSuchElementException("Field fetch failed");
			}
		}

		private FieldIterator(Record r) {
			record = r;
		}

	}

	// internal stuff

	private static class BlockHeader {
		// expected data size, subblock count
		private static final byte[][] blockSpecs = new byte[][] { null,
				new byte[] { 0, 2 }, new byte[] { 4, -1 }, new byte[] { 1, 3 },
				new byte[] { -1, 0 }, null, null, null, null, null, null, null,
				null, null, null, null, null, new byte[] { 0, 0 },
				new byte[] { -1, 0 }, new byte[] { -1, 0 },
				new byte[] { -1, 0 }, new byte[] { -1, 0 },
				new byte[] { -1, 0 }, new byte[] { -1, 0 } };

		byte type = 0;
		/**
		 * Number of payload bytes after the header. readBlock leaves the reader at the start of
		 * this payload.
		 */
		int dataSize;
		int count;

		// sub-block offsets
		int[] offsets;

		/**
		 * The size excludes the packed size prefix itself. For a field tuple with count 3 it is 1
		 * + packedLength(3) + 12.
		 */
		private int headerSize() {
			return 1 + ProtocolDataOutput.packedLength(count) + count * 4;
		}

		@SneakyThrows
		private static byte[] spec(byte type_) {
			if (type_ >= blockSpecs.length || blockSpecs[type_] == null)
				throw new RecordException("Invalid block type: " + type_);
			return blockSpecs[type_];
		}

		/**
		 * Positions the reader at offset_, decodes and checks the header, and leaves the reader at
		 * the block's data. A type_ of -1 accepts any known type.
		 */
		@SneakyThrows
		void readBlock(ProtocolDataInput r_, int offset_, byte type_) {
			r_.seek(offset_);
			int size = (int) r_.readPackedLong();
			type = r_.readByte();
			if (type_ != -1 && type != type_)
				throw new RecordException("Unexpected block type: expected "
					+ type_ + ", got " + type);
			byte[] spec_ = spec(type);
			int count_ = (int) r_.readPackedLong();
			// More than 4096 subblocks are rejected before any offsets are allocated.
			if (count_ > 4096)
				throw new RecordException("Too many subblocks for type " + type
					+ " : max 4096, got " + count_);
			if (spec_[1] != -1 && count_ != spec_[1])
				throw new RecordException("Unexpected block count for type " + type
					+ ": expected " + spec_[1] + ", got " + count_);
			setCount(count_);
			for (int i = 0; i < count_; i++)
				offsets[i] = (int) r_.readUnsignedInt();
			// The stored size covers the header and the data, so the data length is what remains
			// after the header.
			dataSize = size - headerSize();
			if (spec_[0] != -1 && dataSize != spec_[0])
				throw new RecordException("Unexpected block data size for type "
					+ type + ": expected " + spec_[0] + ", got " + dataSize);
		}

		void setType(byte type_) {
			// Presets dataSize and count from the spec. For a type with count -1, callers set the
			// real count afterwards, as writeBody does with setCount.
			byte[] spec_ = spec(type_);
			type = type_;
			dataSize = spec_[0];
			setCount(spec_[1]);
		}

		/**
		 * The offsets array only ever grows; entries beyond count are left stale and are ignored.
		 */
		void setCount(int size_) {
			count = size_;
			if (count > 0 && (offsets == null || offsets.length < count))
				offsets = new int[count];
		}

		/**
		 * Writes out to body buffer
		 */
		@SneakyThrows
		void writeBlock(RecordWriter w_) {
			// Writes the header at the start of bodyOut. The caller then appends the data and
			// copies the body into the output stream with addBlob or addRawBlob.
			ProtocolDataOutput b_ = w_.bodyOut;
			b_.seek(0);
			b_.writeByte(type);
			b_.writePackedLong(count);
			for (int i = 0; i < count; i++)
				b_.writeUnsignedInt(offsets[i]);
		}
	}

	/**
	 * Accumulates the serialized record. Each block is built in bodyBuffer and then appended to
	 * dataBuffer as a packed length followed by its bytes.
	 */
	private static class RecordWriter {
		SeekableOutputStream dataBuffer = new SeekableOutputStream();
		SeekableOutputStream bodyBuffer = new SeekableOutputStream();
		ProtocolDataOutput dataOut = new ProtocolDataOutput(dataBuffer);
		ProtocolDataOutput bodyOut = new ProtocolDataOutput(bodyBuffer);
		/**
		 * Maps block contents (ByteKey) to the offset where they were first written, so identical
		 * blocks are stored once; hits counts the reuses.
		 */
		Hashtable seen = new Hashtable();
		int hits = 0;

		/**
		 * Always appends a fresh copy that is neither looked up nor remembered. writeBody uses
		 * this for the record block, whose offsets are patched later, so patching never touches a
		 * block that other references share.
		 */
		int addRawBlob() {
			ByteKey k_ = new ByteKey(bodyBuffer.toByteArray());
			return writeBlob(k_, false);
		}

		/**
		 * With findDupes false the block is appended and not remembered; the toc and the field
		 * tuples are written this way.
		 */
		int addBlob(boolean findDupes) {

			ByteKey k_ = new ByteKey(bodyBuffer.toByteArray());

			Integer i_ = null;
			if (findDupes)
				i_ = (Integer) seen.get(k_);
			if (i_ != null) {
				hits++;
				return i_.intValue();
			} else
				return writeBlob(k_, findDupes);
		}

		@SneakyThrows
		private int writeBlob(ByteKey k_, boolean updateSeen) {
			// The returned offset points at the packed length, which is exactly where readBlock
			// seeks and starts reading.
			int offset_ = dataOut.getPosition();
			dataOut.writePackedLong(k_.bytes.length);
			dataOut.write(k_.bytes);
			if (updateSeen)
				// remember the offset so identical blocks are written once
				seen.put(k_, new Integer(offset_));
			return offset_;
		}
	}

	/**
	 * Wraps a byte array with content-based equals and hashCode, so the seen table matches equal
	 * block contents rather than the same array.
	 */
	private static class ByteKey {
		public ByteKey(byte[] bytes_) {
			bytes = bytes_;
		}

		public boolean equals(Object o) {
			if (o == null || !(o instanceof ByteKey))
				return false;
			else
				return ArrayUtils.bytesEqual(bytes, ((ByteKey) o).bytes);
		}

		public int hashCode() {
			return ArrayUtils.hashBytes(bytes);
		}

		// instance data
		byte[] bytes;
	}

	private byte[] readBytes() throws IOException {
		// Same 20971520-byte limit as loadWithHeader, checked before allocating the array.
		if (header.dataSize > 20 * 1024 * 1024)
			throw new IOException("Invalid binary size: " + header.dataSize);
		byte[] b_ = new byte[header.dataSize];
		reader.readFully(b_);
		return b_;
	}

	private int writeBytes(RecordWriter w_, byte[] v_) throws IOException {
		header.setType((byte) 23);
		header.writeBlock(w_);
		w_.bodyOut.write(v_);
		// Identical binary values are written once and share an offset.
		return w_.addBlob(true);
	}

	private Boolean readBoolean() throws RecordException, IOException {
		// A zero-length payload reads as false; a one-byte payload is true when the byte is
		// nonzero.
		if (header.dataSize == 0)
			return Boolean.FALSE;
		else if (header.dataSize == 1)
			return reader.readByte() == (byte) 0 ? Boolean.FALSE : Boolean.TRUE;
		else
			throw new RecordException("Unsupported bool size: " + header.dataSize);
	}

	private int writeBoolean(RecordWriter w_, boolean v_) throws IOException {
		header.setType((byte) 20);
		header.writeBlock(w_);
		// Always emits one byte, so values written here read back through the dataSize == 1 case.
		w_.bodyOut.writeByte(v_ ? 1 : 0);
		return w_.addBlob(true);
	}

	private long readInteger() throws RecordException, IOException {
		// The payload width selects the decoding: 1, 2 and 4 bytes are unsigned, and 8 bytes is a
		// signed long.
		switch (header.dataSize) {
		case 0:
			return 0;
		case 1:
			return reader.readUnsignedByte();
		case 2:
			return reader.readUnsignedShort();
		case 4:
			return reader.readUnsignedInt();
		case 8:
			return reader.readLong();
		default:
			throw new RecordException("Unsupported integer size: "
				+ header.dataSize);
		}
	}

	private int writeInteger(RecordWriter w_, long v_, byte type_)
		throws IOException {
		header.setType(type_);
		header.writeBlock(w_);
		ProtocolDataOutput b_ = w_.bodyOut;
		// Picks the smallest width readInteger accepts. Example: 300 exceeds 255 but not 65535, so
		// it is written as 2 bytes; 0 writes no payload and reads back through the size-0 case;
		// any negative value takes 8 bytes.
		if (v_ == 0) { // nb - no data emitted
		} else if (v_ > 0 && v_ <= 255)
			b_.writeByte((int) v_);
		else if (v_ > 0 && v_ <= 65535)
			b_.writeShort((int) v_);
		else if (v_ > 0 && v_ <= 4294967295L)
			b_.writeUnsignedInt(v_);
		else
			b_.writeLong(v_);
		return w_.addBlob(true);
	}

	private Object readValue() throws RecordException, IOException {
		// Dispatches on the type set by the preceding readBlock; the reader already sits at that
		// block's data.
		switch (header.type) {
		case 18: // integer
			return new Long(readInteger());
		case 19: // LongValue
			return new LongValue(readInteger());
		case 21: // string
			return readString();
		case 22: // text value
			return new StringValue(readString());
		case 1: // nested record
			// The nested record block was just read into the shared header, so duplicate can take
			// its toc and name offsets from it.
			return duplicate();
		case 17: // null
			return null;
		case 20: // boolean
			return readBoolean();
		case 23: // binary
			return readBytes();
		default:
			throw new RecordException("Unknown value type: " + header.type);
		}
	}

	private int writeValue(RecordWriter w, byte valueType_, Object value_)
		throws IOException {
		// Returns the output offset of the value block; an unlisted type writes nothing and yields
		// 0.
		switch (valueType_) {
		case 18: // integer
			return writeInteger(w, ((Long) value_).longValue(), valueType_);
		case 19: // LongValue
			return writeInteger(w, ((LongValue) value_).longValue(), valueType_);
		case 21: // string
		case 22: // text value
			return writeString(w, value_.toString(), valueType_);
		case 1: // nested record
			// The nested record writes all of its blocks into the same writer and returns the
			// offset of its record block.
			return ((Record) value_).writeBody(w);
		case 17: // null
			return writeNull(w);
		case 20: // boolean
			return writeBoolean(w, ((Boolean) value_).booleanValue());
		case 23: // binary
			return writeBytes(w, (byte[]) value_);
		default:
			return 0;
		}
	}

	@SneakyThrows
	private void readTocHeader(BlockHeader block_) {
		// Both offsets must be copied before readBlock overwrites block_. A name offset of 0 means
		// the record has no name.
		int offset_ = block_.offsets[0], name_ = block_.offsets[1];
		if (name_ != 0) {
			block_.readBlock(reader, name_, (byte) 21);
			name = readString();
		}
		block_.readBlock(reader, offset_, (byte) 2);
		// The toc block's subblock offsets point to the field tuples, and its 4-byte payload holds
		// the field count.
		offsets = ArrayUtils.copyInts(block_.offsets, block_.count);
		fieldCount = (int) reader.readUnsignedInt();
		// More fields than offsets is rejected, so every slot below fieldCount has an offset.
		if (fieldCount > 0 && block_.count < fieldCount)
			throw new RecordException("Invalid toc block field count: reported "
				+ fieldCount + ", got " + block_.count);
		// All slots start null, so fields are decoded on first access.
		fields = new Field[offsets.length];
	}

	/**
	 * Writes in this order: the record block with placeholder offsets, the optional name, each
	 * field, then the toc. It returns the record block's offset.
	 */
	private int writeBody(RecordWriter w_) {
		header.setType((byte) 1);
		header.writeBlock(w_);
		int header_ = w_.addRawBlob();

		int nameBlock_ = 0;
		if (name != null)
			nameBlock_ = writeString(w_, name, (byte) 21);
		for (int i = 0; i < fieldCount; i++)
			offsets[i] = writeField(w_, i);

		header.setType((byte) 2);
		header.setCount(fieldCount);
		for (int i = 0; i < fieldCount; i++)
			header.offsets[i] = offsets[i];
		header.writeBlock(w_);
		w_.bodyOut.writeUnsignedInt(fieldCount);
		int toc_ = w_.addBlob(false);
		ProtocolDataOutput db_ = w_.dataOut;
		// patch the toc and name offsets into the record block
		int pos_ = w_.dataOut.seek(header_ + 3);
		db_.writeUnsignedInt(toc_);
		db_.writeUnsignedInt(nameBlock_);
		db_.seek(pos_);
		return header_;
	}

	@SneakyThrows
	private int readRecordHeader() {
		// Layout: 4-byte total size (must equal the buffer length), the magic tag, major and minor
		// version bytes, then the 4-byte offset of the record block.
		long size_ = reader.readUnsignedInt();
		if (size_ != bytes.length)
			throw new RecordException("Invalid record size: reported " + size_
				+ ", got " + bytes.length);
		byte[] t_ = new byte[magic.length];
		reader.readFully(t_);
		if (!ArrayUtils.bytesEqual(t_, magic))
			throw new RecordException("Invalid record tag: expected "
				+ ByteUtil.getHexString(magic) + ", got " + ByteUtil.getHexString(t_));
		int major_ = reader.readUnsignedByte(), minor_ = reader.readUnsignedByte();
		// Only the major version is checked; any minor value is accepted.
		if (major_ != 5)
			throw new RecordException("Unsupported record version: expected 5.x , got "
				+ major_ + "." + minor_);
		long toc_ = reader.readUnsignedInt();
		if (toc_ > size_)
			throw new RecordException("Invalid record offset: " + toc_);
		return (int) toc_;
	}

	@SneakyThrows
	private void writeHeader(RecordWriter w_) {
		ProtocolDataOutput b_ = w_.dataOut;
		// The size slot is written as 0 here and patched once the total length is known.
		b_.writeUnsignedInt(0);
		b_.write(magic);
		b_.writeByte(5);
		b_.writeByte(2);
		int offset_ = 4;
		// The position is 4 + 3 + 2 = 9, so this stores 13, the byte right after this field, where
		// writeBody's first block lands.
		b_.writeUnsignedInt(b_.getPosition() + offset_);
		writeBody(w_);
		// write the total size into the leading size slot
		offset_ = b_.seek(0);
		b_.writeUnsignedInt(offset_);
		b_.seek(offset_);
	}

	private void reset(byte[] b_, boolean hasHeader_) {
		bytes = b_;
		withHeader = hasHeader_;
		name = null;
		fieldCount = 0;
		// A null buffer leaves nothing to reuse, so the record starts dirty; a loaded buffer is
		// clean and serialize can return it as is.
		if (b_ == null) {
			reader = null;
			dirty = true;
		} else {
			reader = new ProtocolDataInput(b_);
			dirty = false;
		}
	}

	/**
	 * The copy shares the reader and scratch header and has this record as its parent, so its
	 * changes mark the whole chain dirty.
	 */
	private Record duplicate() {
		Record r_ = new Record();
		r_.inheritFrom(this);
		r_.readTocHeader(this.header);
		return r_;
	}

	private void inheritFrom(Record lib_) {
		parent = lib_;
		reader = lib_.reader;
		header = lib_.header;
	}

	@SneakyThrows
	private void validateNested(int depth_) {
		// The root is depth 0, so the root plus 10 levels of nesting pass and an eleventh nested
		// level throws.
		if (depth_ > 10)
			throw new RecordException("Max record nesting depth exceeded: max 10");

		// Iterating decodes every field of this record, so a bad value throws during the walk.
		for (SimpleIterator it_ = this.fieldIterator(); it_.hasNext();) {
			Field field_ = (Field) it_.next();
			if (field_.getType() == 1)
				field_.getRecord().validateNested(depth_ + 1);
		}
	}

	@SneakyThrows
	private Field loadField(int i, String key_) {
		// A field tuple has three subblocks (key, value, span) and a one-byte flags payload.
		header.readBlock(reader, offsets[i], (byte) 3);
		int k = header.offsets[0], v = header.offsets[1], s = header.offsets[2];
		byte fl = reader.readByte();
		// When binary search already matched the key, the stored key is not decoded again.
		if (key_ == null) { // key not supplied - read it from the tuple
			header.readBlock(reader, k, (byte) 21);
			key_ = readString();
		}
		Field f = new Field(key_, this);
		// -1 accepts any value type, and readValue then dispatches on it.
		header.readBlock(reader, v, (byte) -1);
		f.type = header.type;
		f.value = readValue();
		f.index = s;
		f.flags = fl;
		// Reads the span eagerly when index is nonzero, while the reader is still at hand.
		f.getRangeInfo();
		fields[i] = f;
		return f;
	}

	private RangeInfo readSpan(int offset_) {
		RangeInfo s_ = new RangeInfo(this);
		// A span block holds four packed longs, in the same order writeSpan writes them.
		header.readBlock(reader, offset_, (byte) 4);
		s_.nameRef = reader.readPackedLong();
		s_.typeRef = reader.readPackedLong();
		s_.valueRef = reader.readPackedLong();
		s_.nextRef = reader.readPackedLong();
		return s_;
	}

	private int writeSpan(RecordWriter w_, RangeInfo s_) throws IOException {
		header.setType((byte) 4);
		header.writeBlock(w_);
		ProtocolDataOutput b_ = w_.bodyOut;
		b_.writePackedLong(s_.nameRef);
		b_.writePackedLong(s_.typeRef);
		b_.writePackedLong(s_.valueRef);
		b_.writePackedLong(s_.nextRef);
		return w_.addBlob(true);
	}

	private String readString() throws IOException {
		// writeString appends a 0 byte, so the stored length is the UTF-8 length plus 1. An empty
		// payload reads as "".
		if (header.dataSize == 0)
			return "";
		else
			return reader.readUtf8(header.dataSize - 1);
	}

	@SneakyThrows
	private int writeString(RecordWriter w_, String s_, byte type_) {
		header.setType(type_);
		header.writeBlock(w_);
		w_.bodyOut.writeUtf8(s_);
		w_.bodyOut.writeByte(0);
		return w_.addBlob(true);
	}

	private int writeNull(RecordWriter w_) {
		header.setType((byte) 17);
		header.writeBlock(w_);
		return w_.addBlob(true);
	}

	private Field fieldAt(int i_, String key_) {
		if (fields[i_] != null)
			return fields[i_];
		else
			return loadField(i_, key_);
	}

	@SneakyThrows
	private int compareKeyAt(int i_, String key_) {
		if (fields[i_] != null)
			return fields[i_].name.compareTo(key_);
		else {
			header.readBlock(reader, offsets[i_], (byte) 3);
			header.readBlock(reader, header.offsets[0], (byte) 21);
			// The stored key is decoded and compared with String.compareTo, matching the order
			// used for cached fields.
			return readString().compareTo(key_);
		}
	}

	@SneakyThrows
	private int writeField(RecordWriter w_, int i_) {
		// The key, value and span blocks are written first so their offsets are known before the
		// tuple.
		Field f = fieldAt(i_, null);
		int k = writeString(w_, f.getName(), (byte) 21);
		int v = writeValue(w_, f.getType(), f.getValue());
		int s = f.range != null ? writeSpan(w_, f.range) : 0;
		// The header type is set only after writeValue and writeSpan, because both reuse the same
		// scratch header, and a nested record writes its own blocks through it.
		header.setType((byte) 3);
		header.offsets[0] = k;
		header.offsets[1] = v;
		header.offsets[2] = s;
		header.writeBlock(w_);
		w_.bodyOut.writeByte(f.flags);
		return w_.addBlob(false);
	}

	private void markDirty() {
		// Marks this record and every ancestor up to the root, so serializing the root rebuilds it
		// after a nested change.
		Record r = this;
		for (; r.parent != r; r = r.parent)
			r.dirty = true;
		r.dirty = true;
	}

	private Field insertField(int i_, String key_) {
		Field field = new Field(key_, this);
		// Capacity starts at 8 and doubles when full, for example from 8 to 16 when a ninth field
		// is inserted.
		if (offsets == null || offsets.length == 0) {
			offsets = new int[8];
			fields = new Field[8];
		} else if (offsets.length == fieldCount) {
			offsets = ArrayUtils.copyInts(offsets, fieldCount * 2);
			fields = ArrayUtils.copyRecords(fields, offsets.length);
		}
		// Shifts the higher slots right by one to open slot i_ while keeping the keys sorted.
		for (int i = fieldCount; i > i_; i--) {
			offsets[i] = offsets[i - 1];
			fields[i] = fields[i - 1];
		}
		// Offset 0 is never read, since the field is already cached in fields[i_].
		offsets[i_] = 0;
		fields[i_] = field;
		fieldCount++;
		markDirty();
		return field;
	}

	private Object getTyped(String key_, byte type_) {
		Field f = getField(key_);
		// A missing key yields null, the same as a field holding null.
		if (f == null)
			return null;
		return f.checkedValue(type_);
	}

	@SneakyThrows
	private void throwParseError(String m_, Exception x_) {
		// A RecordException is rethrown unchanged; anything else is wrapped with the given
		// message.
		if (x_ instanceof RecordException)
			throw (RecordException) x_;
		throw new RecordException(m_, x_);
	}

	/**
	 * Represents a Record tuple, i.e. name, type and value
	 */
	public static class Field {
		private String name = null;
		private Object value = null;
		private Record owner = null;
		private RangeInfo range = null;

		private int index = 0; // if != 0, offset of the stored span block
		/**
		 * 17 is the null type; checkedValue accepts any requested type for it and returns null.
		 */
		private byte type = 17;
		private byte flags = 0;

		private void assign(Object o_, byte type_) {
			// Assigning an equal value is a no-op and leaves the record clean.
			if (value == o_ || (value != null && value.equals(o_)))
				return;
			if (o_ == null)
				type_ = 17;
			value = o_;
			type = type_;
			// A changed value resets the span's value reference to 0.
			if (range != null)
				range.setValueRef(0);
			owner.markDirty();
		}

		private Field(String name_, Record owner_) {
			name = name_;
			owner = owner_;
		}

		public byte[] getBytes() {
			return (byte[]) checkedValue((byte) 23);
		}

		public String getName() {
			return name;
		}

		public Record getRecord() {
			return (Record) checkedValue((byte) 1);
		}

		public RangeInfo getRangeInfo() {
			return loadSpan(false);
		}

		/**
		 * Returns span information for the Field object
		 */
		public RangeInfo loadSpan(boolean create) {
			try {
				// A stored span is read once and cached; create only makes a new span when none is
				// stored.
				if (range == null && index != 0)
					range = owner.readSpan(index);
				else if (create && range == null)
					range = new RangeInfo(owner);
			} catch (Exception e_) {
				owner.throwParseError("Record parse error", e_);
			}
			return range;
		}

		public byte getType() {
			return type;
		}

		public Object getValue() {
			return value;
		}

		/**
		 * Marks the field as holding a null value
		 */
		public void setNull() {
			assign(null, (byte) 17);
		}

		/**
		 * Assigns a Record to a field
		 */
		@SneakyThrows
		public void setRecord(Record v_) {
			// Only a detached record, or one already owned by this record, can be attached; one
			// owned by another record is rejected.
			if (v_ == null)
				setNull();
			else if (v_.parent == v_ || v_.parent == this.owner) {
				// A detached record loads every field before it switches to the owner's reader, so
				// it no longer needs its own buffer.
				for (int i = 0; v_.parent == v_ && i < v_.fieldCount; i++)
					v_.fieldAt(i, null);
				v_.inheritFrom(this.owner);
				assign(v_, (byte) 1);
			} else
				throw new RecordException("Record value already has parent");
		}

		/**
		 * Assigns a StringValue to a field
		 */
		public void setTextValue(StringValue v_) {
			assign(v_, (byte) 22);
		}

		/**
		 * Assign a LongValue to a field
		 */
		public void setNumber(LongValue v_) {
			assign(v_, (byte) 19);
		}

		/**
		 * Assign a Boolean to a field
		 */
		public void setBoolean(Boolean v_) {
			assign(v_, (byte) 20);
		}

		/**
		 * Assign a Long to a field
		 */
		public void setLong(Long v_) {
			assign(v_, (byte) 18);
		}

		/**
		 * Assigns a value to a field
		 */
		@SneakyThrows
		public void setObject(Object v_) {
			// Integer is widened to Long, and a Vector becomes a nested record.
			if (v_ == null)
				setNull();
			else if (v_ instanceof LongValue)
				setNumber((LongValue) v_);
			else if (v_ instanceof String)
				setString((String) v_);
			else if (v_ instanceof Record)
				setRecord((Record) v_);
			else if (v_ instanceof StringValue)
				setTextValue((StringValue) v_);
			else if (v_ instanceof Long)
				setLong((Long) v_);
			else if (v_ instanceof Integer)
				setLong(new Long(((Integer) v_).longValue()));
			else if (v_ instanceof Vector)
				setVector((Vector) v_);
			else if (v_ instanceof Boolean)
				setBoolean((Boolean) v_);
			else if (v_ instanceof byte[])
				setBytes((byte[]) v_);
			else
				throw new RecordException("Unsupported value type: "
					+ v_.getClass().getName());
		}

		/**
		 * Assigns a String to a field
		 */
		public void setString(String v_) {
			assign(v_, (byte) 21);
		}

		/**
		 * Assigns a Vector to a field
		 */
		public void setVector(Vector v_) {
			setRecord(vectorToRecord(v_));
		}

		/**
		 * Assigns a byte[] to a field
		 */
		public void setBytes(byte[] v_) {
			assign(v_, (byte) 23);
		}

		@SneakyThrows
		private Object checkedValue(byte type_) {
			// A field holding null satisfies any requested type and yields null.
			if (type != type_ && type != 17)
				throw new RecordException("Unexpected value type: expected: " + type_
					+ ", got " + type);
			else
				return value;
		}

		private Record vectorToRecord(Vector v_) {
			Record c_ = new Record();
			// Keys are zero-padded to 10 digits so string order matches element order. A 2-element
			// vector gives keys 0000000000 and 0000000001, plus a null at 0000000002 because the
			// loop runs up to size inclusive.
			for (int vi = 0; vi <= v_.size(); vi++) {
				String st = String.valueOf(vi);
				int l = st.length();
				for (int li = l; li < 10; li++)
					st = "0" + st;
				if (vi == v_.size())
					c_.setNull(st);
				else
					c_.setObject(st, v_.elementAt(vi));
			}
			return c_;
		}
	}

	/**
	 * Represents extra information appended to Field values in a serialized record
	 */
	public static class RangeInfo {
		private Record owner;

		/**
		 * The four references written into a span block, in this order, by writeSpan.
		 */
		private long nameRef, typeRef, valueRef, nextRef;

		/**
		 * Sets the valueRef field which gets written out with the field's span;
		 * marks the owning record dirty when it changes.
		 */
		public void setValueRef(long ref_) {
			if (valueRef != ref_) {
				valueRef = ref_;
				owner.markDirty();
			}
		}

		/**
		 * Created only by readSpan or loadSpan, so each instance belongs to the record whose
		 * markDirty it calls.
		 */
		private RangeInfo(Record owner_) {
			owner = owner_;
		}
	}
}
