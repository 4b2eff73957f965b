// Stand-in for Minecraft's packet buffer: writes and reads the game's wire types in order.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private DataInputStream in;

    public FriendlyByteBuf() {
    }

    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] data) {
        this.in = new DataInputStream(new java.io.ByteArrayInputStream(data));
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    private interface Write {
        void run() throws IOException;
    }

    private interface Read<T> {
        T run() throws IOException;
    }

    private FriendlyByteBuf write(Write w) {
        try {
            w.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    private <T> T read(Read<T> r) {
        try {
            return r.run();
        } catch (IOException e) {
            throw new IllegalStateException("Packet ended early", e);
        }
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        return write(() -> out.writeBoolean(v));
    }

    public boolean readBoolean() {
        return read(in::readBoolean);
    }

    public FriendlyByteBuf writeInt(int v) {
        return write(() -> out.writeInt(v));
    }

    public int readInt() {
        return read(in::readInt);
    }

    public FriendlyByteBuf writeLong(long v) {
        return write(() -> out.writeLong(v));
    }

    public long readLong() {
        return read(in::readLong);
    }

    public FriendlyByteBuf writeFloat(float v) {
        return write(() -> out.writeFloat(v));
    }

    public float readFloat() {
        return read(in::readFloat);
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        return writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    /** Writes a string of at most maxLength characters; a longer one is refused as in the game. */
    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] data = s.getBytes(StandardCharsets.UTF_8);
        return writeInt(data.length).write(() -> out.write(data));
    }

    public String readUtf(int maxLength) {
        int length = readInt();
        String s = new String(read(() -> in.readNBytes(length)), StandardCharsets.UTF_8);
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("The received string is longer than allowed " + s.length() + " > " + maxLength);
        }
        return s;
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readInt()];
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeInt(pos.getX()).writeInt(pos.getY()).writeInt(pos.getZ());
    }

    public BlockPos readBlockPos() {
        return new BlockPos(readInt(), readInt(), readInt());
    }
}
