// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * A ByteBuf that delegates every ByteBuf method to the wrapped buffer and adds Minecraft's
 * codecs: VarInt/VarLong (7 bits a byte), UTF-8 strings with a length limit, UUIDs as two longs,
 * block positions as their packed long, enums by ordinal, nullable values behind a boolean,
 * collections behind a VarInt size, NBT in its binary form (a 0 byte for null).
 */
public class FriendlyByteBuf extends ByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private static final int MAX_NBT_BYTES = 2097152;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte current;
        do {
            current = readByte();
            value |= (current & 127) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((current & 128) == 128);
        return value;
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    /** readVarLong */
    public long m_130258_() {
        long value = 0L;
        int shift = 0;
        byte current;
        do {
            current = readByte();
            value |= (long) (current & 127) << shift;
            shift += 7;
            if (shift > 70) throw new RuntimeException("VarLong too big");
        } while ((current & 128) == 128);
        return value;
    }

    /** writeUtf(String): at most 32767 characters. */
    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, MAX_STRING_LENGTH);
    }

    /** writeUtf(String, maxLength) */
    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) {
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new EncoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf(): at most 32767 characters. */
    public String m_130277_() {
        return m_130136_(MAX_STRING_LENGTH);
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length > maxLength * 3) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        // This bounds check is the stub's own; Minecraft's readUtf goes straight to decoding from
        // the reader index without it.
        if (length > readableBytes()) throw new DecoderException("Not enough bytes for a string of " + length + " bytes");
        String text = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (text.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed (" + text.length()
                    + " > " + maxLength + ")");
        }
        return text;
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeLong(pos.m_121878_());
        return this;
    }

    /** readBlockPos */
    public BlockPos m_130135_() {
        return BlockPos.m_122022_(readLong());
    }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation location) {
        return m_130070_(location.toString());
    }

    /** readResourceLocation */
    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(MAX_STRING_LENGTH));
    }

    /** writeEnum */
    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        int ordinal = m_130242_();
        T[] values = type.getEnumConstants();
        // An ordinal out of range gives a DecoderException in this stub; Minecraft's readEnum
        // indexes the constants array directly and throws ArrayIndexOutOfBoundsException instead.
        if (ordinal < 0 || ordinal >= values.length) throw new DecoderException("Unknown " + type.getSimpleName() + " " + ordinal);
        return values[ordinal];
    }

    /** writeNbt: null as a single 0 byte. */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) {
            writeByte(Tag.TAG_END);
        } else {
            try {
                NbtIo.m_128941_(tag, new ByteBufOutputStream(this));
            } catch (IOException e) {
                throw new EncoderException(e);
            }
        }
        return this;
    }

    /** readNbt: null for a 0 byte. */
    public CompoundTag m_130260_() {
        int start = readerIndex();
        if (readByte() == Tag.TAG_END) return null;
        readerIndex(start);
        try {
            return NbtIo.m_128934_(new ByteBufInputStream(this), new NbtAccounter(MAX_NBT_BYTES));
        } catch (IOException e) {
            throw new DecoderException(e);
        }
    }

    /** writeNullable: a boolean, then the value when present. */
    public <T> void m_236821_(T value, Writer<T> writer) {
        if (value == null) {
            writeBoolean(false);
        } else {
            writeBoolean(true);
            writer.accept(this, value);
        }
    }

    /** readNullable */
    public <T> T m_236868_(Reader<T> reader) {
        return readBoolean() ? reader.apply(this) : null;
    }

    /** writeCollection: a VarInt size, then each element. */
    public <T> void m_236828_(Collection<T> collection, Writer<T> writer) {
        m_130130_(collection.size());
        for (T element : collection) writer.accept(this, element);
    }

    /** readList */
    public <T> List<T> m_236845_(Reader<T> reader) {
        int size = m_130242_();
        // A negative size gives a DecoderException here; Minecraft's readList passes the size to
        // Guava's Lists.newArrayListWithCapacity, which throws IllegalArgumentException instead.
        if (size < 0) throw new DecoderException("Negative list size " + size);
        // The initial capacity is capped at 1024, while Minecraft's readList sizes the new list
        // from the declared count as read.
        List<T> list = new ArrayList<>(Math.min(size, 1024));
        for (int i = 0; i < size; i++) list.add(reader.apply(this));
        return list;
    }

    /** Reads a value written by a Writer. */
    @FunctionalInterface
    public static interface Reader<T> extends Function<FriendlyByteBuf, T> {
    }

    /** Writes a value to the buffer. */
    @FunctionalInterface
    public static interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> {
    }

    // ByteBuf, delegated to the wrapped buffer (methods changing this buffer return this).

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public ByteBuf asReadOnly() {
        return source.asReadOnly();
    }

    @Override
    public int bytesBefore(byte arg0) {
        return source.bytesBefore(arg0);
    }

    @Override
    public int bytesBefore(int arg0, byte arg1) {
        return source.bytesBefore(arg0, arg1);
    }

    @Override
    public int bytesBefore(int arg0, int arg1, byte arg2) {
        return source.bytesBefore(arg0, arg1, arg2);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public FriendlyByteBuf capacity(int arg0) {
        source.capacity(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf clear() {
        source.clear();
        return this;
    }

    @Override
    public int compareTo(ByteBuf arg0) {
        return source.compareTo(arg0);
    }

    @Override
    public ByteBuf copy() {
        return source.copy();
    }

    @Override
    public ByteBuf copy(int arg0, int arg1) {
        return source.copy(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf discardReadBytes() {
        source.discardReadBytes();
        return this;
    }

    @Override
    public FriendlyByteBuf discardSomeReadBytes() {
        source.discardSomeReadBytes();
        return this;
    }

    @Override
    public ByteBuf duplicate() {
        return source.duplicate();
    }

    @Override
    public int ensureWritable(int arg0, boolean arg1) {
        return source.ensureWritable(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf ensureWritable(int arg0) {
        source.ensureWritable(arg0);
        return this;
    }

    @Override
    public boolean equals(Object arg0) {
        return source.equals(arg0);
    }

    @Override
    public int forEachByte(int arg0, int arg1, ByteProcessor arg2) {
        return source.forEachByte(arg0, arg1, arg2);
    }

    @Override
    public int forEachByte(ByteProcessor arg0) {
        return source.forEachByte(arg0);
    }

    @Override
    public int forEachByteDesc(int arg0, int arg1, ByteProcessor arg2) {
        return source.forEachByteDesc(arg0, arg1, arg2);
    }

    @Override
    public int forEachByteDesc(ByteProcessor arg0) {
        return source.forEachByteDesc(arg0);
    }

    @Override
    public boolean getBoolean(int arg0) {
        return source.getBoolean(arg0);
    }

    @Override
    public byte getByte(int arg0) {
        return source.getByte(arg0);
    }

    @Override
    public FriendlyByteBuf getBytes(int arg0, byte[] arg1, int arg2, int arg3) {
        source.getBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int arg0, byte[] arg1) {
        source.getBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int arg0, ByteBuf arg1, int arg2, int arg3) {
        source.getBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int arg0, ByteBuf arg1, int arg2) {
        source.getBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int arg0, ByteBuf arg1) {
        source.getBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int arg0, OutputStream arg1, int arg2) throws IOException {
        source.getBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int arg0, ByteBuffer arg1) {
        source.getBytes(arg0, arg1);
        return this;
    }

    @Override
    public int getBytes(int arg0, FileChannel arg1, long arg2, int arg3) throws IOException {
        return source.getBytes(arg0, arg1, arg2, arg3);
    }

    @Override
    public int getBytes(int arg0, GatheringByteChannel arg1, int arg2) throws IOException {
        return source.getBytes(arg0, arg1, arg2);
    }

    @Override
    public char getChar(int arg0) {
        return source.getChar(arg0);
    }

    @Override
    public CharSequence getCharSequence(int arg0, int arg1, Charset arg2) {
        return source.getCharSequence(arg0, arg1, arg2);
    }

    @Override
    public double getDouble(int arg0) {
        return source.getDouble(arg0);
    }

    @Override
    public float getFloat(int arg0) {
        return source.getFloat(arg0);
    }

    @Override
    public int getInt(int arg0) {
        return source.getInt(arg0);
    }

    @Override
    public int getIntLE(int arg0) {
        return source.getIntLE(arg0);
    }

    @Override
    public long getLong(int arg0) {
        return source.getLong(arg0);
    }

    @Override
    public long getLongLE(int arg0) {
        return source.getLongLE(arg0);
    }

    @Override
    public int getMedium(int arg0) {
        return source.getMedium(arg0);
    }

    @Override
    public int getMediumLE(int arg0) {
        return source.getMediumLE(arg0);
    }

    @Override
    public short getShort(int arg0) {
        return source.getShort(arg0);
    }

    @Override
    public short getShortLE(int arg0) {
        return source.getShortLE(arg0);
    }

    @Override
    public short getUnsignedByte(int arg0) {
        return source.getUnsignedByte(arg0);
    }

    @Override
    public long getUnsignedInt(int arg0) {
        return source.getUnsignedInt(arg0);
    }

    @Override
    public long getUnsignedIntLE(int arg0) {
        return source.getUnsignedIntLE(arg0);
    }

    @Override
    public int getUnsignedMedium(int arg0) {
        return source.getUnsignedMedium(arg0);
    }

    @Override
    public int getUnsignedMediumLE(int arg0) {
        return source.getUnsignedMediumLE(arg0);
    }

    @Override
    public int getUnsignedShort(int arg0) {
        return source.getUnsignedShort(arg0);
    }

    @Override
    public int getUnsignedShortLE(int arg0) {
        return source.getUnsignedShortLE(arg0);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int indexOf(int arg0, int arg1, byte arg2) {
        return source.indexOf(arg0, arg1, arg2);
    }

    @Override
    public ByteBuffer internalNioBuffer(int arg0, int arg1) {
        return source.internalNioBuffer(arg0, arg1);
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int arg0) {
        return source.isReadable(arg0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int arg0) {
        return source.isWritable(arg0);
    }

    @Override
    public FriendlyByteBuf markReaderIndex() {
        source.markReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf markWriterIndex() {
        source.markWriterIndex();
        return this;
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public ByteBuffer nioBuffer(int arg0, int arg1) {
        return source.nioBuffer(arg0, arg1);
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public ByteBuffer[] nioBuffers(int arg0, int arg1) {
        return source.nioBuffers(arg0, arg1);
    }

    @Override
    public ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(ByteOrder arg0) {
        return source.order(arg0);
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] arg0, int arg1, int arg2) {
        source.readBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] arg0) {
        source.readBytes(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf arg0, int arg1, int arg2) {
        source.readBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf arg0, int arg1) {
        source.readBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf arg0) {
        source.readBytes(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(OutputStream arg0, int arg1) throws IOException {
        source.readBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuffer arg0) {
        source.readBytes(arg0);
        return this;
    }

    @Override
    public int readBytes(FileChannel arg0, long arg1, int arg2) throws IOException {
        return source.readBytes(arg0, arg1, arg2);
    }

    @Override
    public ByteBuf readBytes(int arg0) {
        return source.readBytes(arg0);
    }

    @Override
    public int readBytes(GatheringByteChannel arg0, int arg1) throws IOException {
        return source.readBytes(arg0, arg1);
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public CharSequence readCharSequence(int arg0, Charset arg1) {
        return source.readCharSequence(arg0, arg1);
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public ByteBuf readRetainedSlice(int arg0) {
        return source.readRetainedSlice(arg0);
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public ByteBuf readSlice(int arg0) {
        return source.readSlice(arg0);
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public FriendlyByteBuf readerIndex(int arg0) {
        source.readerIndex(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf resetReaderIndex() {
        source.resetReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetWriterIndex() {
        source.resetWriterIndex();
        return this;
    }

    @Override
    public ByteBuf retain() {
        return source.retain();
    }

    @Override
    public ByteBuf retain(int arg0) {
        return source.retain(arg0);
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return source.retainedDuplicate();
    }

    @Override
    public ByteBuf retainedSlice() {
        return source.retainedSlice();
    }

    @Override
    public ByteBuf retainedSlice(int arg0, int arg1) {
        return source.retainedSlice(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf setBoolean(int arg0, boolean arg1) {
        source.setBoolean(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setByte(int arg0, int arg1) {
        source.setByte(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int arg0, byte[] arg1, int arg2, int arg3) {
        source.setBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int arg0, byte[] arg1) {
        source.setBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int arg0, ByteBuf arg1, int arg2, int arg3) {
        source.setBytes(arg0, arg1, arg2, arg3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int arg0, ByteBuf arg1, int arg2) {
        source.setBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int arg0, ByteBuf arg1) {
        source.setBytes(arg0, arg1);
        return this;
    }

    @Override
    public int setBytes(int arg0, InputStream arg1, int arg2) throws IOException {
        return source.setBytes(arg0, arg1, arg2);
    }

    @Override
    public FriendlyByteBuf setBytes(int arg0, ByteBuffer arg1) {
        source.setBytes(arg0, arg1);
        return this;
    }

    @Override
    public int setBytes(int arg0, FileChannel arg1, long arg2, int arg3) throws IOException {
        return source.setBytes(arg0, arg1, arg2, arg3);
    }

    @Override
    public int setBytes(int arg0, ScatteringByteChannel arg1, int arg2) throws IOException {
        return source.setBytes(arg0, arg1, arg2);
    }

    @Override
    public FriendlyByteBuf setChar(int arg0, int arg1) {
        source.setChar(arg0, arg1);
        return this;
    }

    @Override
    public int setCharSequence(int arg0, CharSequence arg1, Charset arg2) {
        return source.setCharSequence(arg0, arg1, arg2);
    }

    @Override
    public FriendlyByteBuf setDouble(int arg0, double arg1) {
        source.setDouble(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setFloat(int arg0, float arg1) {
        source.setFloat(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setIndex(int arg0, int arg1) {
        source.setIndex(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setInt(int arg0, int arg1) {
        source.setInt(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setIntLE(int arg0, int arg1) {
        source.setIntLE(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLong(int arg0, long arg1) {
        source.setLong(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLongLE(int arg0, long arg1) {
        source.setLongLE(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMedium(int arg0, int arg1) {
        source.setMedium(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMediumLE(int arg0, int arg1) {
        source.setMediumLE(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShort(int arg0, int arg1) {
        source.setShort(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShortLE(int arg0, int arg1) {
        source.setShortLE(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf setZero(int arg0, int arg1) {
        source.setZero(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf skipBytes(int arg0) {
        source.skipBytes(arg0);
        return this;
    }

    @Override
    public ByteBuf slice() {
        return source.slice();
    }

    @Override
    public ByteBuf slice(int arg0, int arg1) {
        return source.slice(arg0, arg1);
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public String toString(Charset arg0) {
        return source.toString(arg0);
    }

    @Override
    public String toString(int arg0, int arg1, Charset arg2) {
        return source.toString(arg0, arg1, arg2);
    }

    @Override
    public ByteBuf touch() {
        return source.touch();
    }

    @Override
    public ByteBuf touch(Object arg0) {
        return source.touch(arg0);
    }

    @Override
    public ByteBuf unwrap() {
        return source.unwrap();
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public FriendlyByteBuf writeBoolean(boolean arg0) {
        source.writeBoolean(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int arg0) {
        source.writeByte(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] arg0, int arg1, int arg2) {
        source.writeBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] arg0) {
        source.writeBytes(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf arg0, int arg1, int arg2) {
        source.writeBytes(arg0, arg1, arg2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf arg0, int arg1) {
        source.writeBytes(arg0, arg1);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf arg0) {
        source.writeBytes(arg0);
        return this;
    }

    @Override
    public int writeBytes(InputStream arg0, int arg1) throws IOException {
        return source.writeBytes(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuffer arg0) {
        source.writeBytes(arg0);
        return this;
    }

    @Override
    public int writeBytes(FileChannel arg0, long arg1, int arg2) throws IOException {
        return source.writeBytes(arg0, arg1, arg2);
    }

    @Override
    public int writeBytes(ScatteringByteChannel arg0, int arg1) throws IOException {
        return source.writeBytes(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf writeChar(int arg0) {
        source.writeChar(arg0);
        return this;
    }

    @Override
    public int writeCharSequence(CharSequence arg0, Charset arg1) {
        return source.writeCharSequence(arg0, arg1);
    }

    @Override
    public FriendlyByteBuf writeDouble(double arg0) {
        source.writeDouble(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeFloat(float arg0) {
        source.writeFloat(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeInt(int arg0) {
        source.writeInt(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeIntLE(int arg0) {
        source.writeIntLE(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(long arg0) {
        source.writeLong(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLongLE(long arg0) {
        source.writeLongLE(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMedium(int arg0) {
        source.writeMedium(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMediumLE(int arg0) {
        source.writeMediumLE(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(int arg0) {
        source.writeShort(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShortLE(int arg0) {
        source.writeShortLE(arg0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeZero(int arg0) {
        source.writeZero(arg0);
        return this;
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public FriendlyByteBuf writerIndex(int arg0) {
        source.writerIndex(arg0);
        return this;
    }
    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int arg0) {
        return source.release(arg0);
    }
}
