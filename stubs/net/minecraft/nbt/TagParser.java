// Stand-in for Minecraft's SNBT parser.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern INT = Pattern.compile("[-+]?[0-9]+");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][-+]?[0-9]+)?");
    private static final int MAX_DEPTH = 512;

    private final String s;
    private int pos;

    private TagParser(String s) {
        this.s = s;
    }

    /** Parses one compound; anything but whitespace after it is an error. */
    public static CompoundTag parseCompoundFully(String snbt) throws CommandSyntaxException {
        TagParser p = new TagParser(snbt);
        p.skipWs();
        if (p.peek() != '{') throw p.error("Expected compound");
        CompoundTag tag = p.compound(0);
        p.skipWs();
        if (p.pos < snbt.length()) throw p.error("Trailing data after compound");
        return tag;
    }

    public static boolean isUnquotedText(String s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) if (!isUnquotedChar(s.charAt(i))) return false;
        return true;
    }

    private static boolean isUnquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, s, pos);
    }

    private char peek() {
        return pos < s.length() ? s.charAt(pos) : '\0';
    }

    private void skipWs() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
    }

    private void expect(char c) throws CommandSyntaxException {
        skipWs();
        if (peek() != c || pos >= s.length()) throw error("Expected '" + c + "'");
        pos++;
    }

    private Tag value(int depth) throws CommandSyntaxException {
        if (depth > MAX_DEPTH) throw error("Tag nested too deeply");
        skipWs();
        char c = peek();
        if (pos >= s.length()) throw error("Expected value");
        if (c == '{') return compound(depth);
        if (c == '[') return list(depth);
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        return typed(unquoted());
    }

    private CompoundTag compound(int depth) throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWs();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        while (true) {
            skipWs();
            char c = peek();
            String key = c == '"' || c == '\'' ? quoted() : unquoted();
            expect(':');
            tag.put(key, value(depth + 1));
            skipWs();
            if (peek() == ',') {
                pos++;
            } else {
                expect('}');
                return tag;
            }
        }
    }

    private ListTag list(int depth) throws CommandSyntaxException {
        expect('[');
        ListTag tag = new ListTag();
        skipWs();
        if (peek() == ']') {
            pos++;
            return tag;
        }
        while (true) {
            tag.add(value(depth + 1));
            skipWs();
            if (peek() == ',') {
                pos++;
            } else {
                expect(']');
                return tag;
            }
        }
    }

    private String unquoted() throws CommandSyntaxException {
        int start = pos;
        while (pos < s.length() && isUnquotedChar(s.charAt(pos))) pos++;
        if (pos == start) throw error("Expected value");
        return s.substring(start, pos);
    }

    private String quoted() throws CommandSyntaxException {
        char q = s.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == q) return b.toString();
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (pos >= s.length()) break;
            char e = s.charAt(pos++);
            switch (e) {
                case '\\', '"', '\'' -> b.append(e);
                case 'n' -> b.append('\n');
                case 'r' -> b.append('\r');
                case 't' -> b.append('\t');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> {
                    if (pos + 4 > s.length()) throw error("Bad unicode escape");
                    try {
                        b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw error("Bad unicode escape");
                    }
                    pos += 4;
                }
                default -> {
                    pos--;
                    throw error("Invalid escape '\\" + e + "'");
                }
            }
        }
        throw error("Unterminated string");
    }

    private static Tag typed(String t) {
        if (t.equals("true")) return ByteTag.valueOf(true);
        if (t.equals("false")) return ByteTag.valueOf(false);
        try {
            char suffix = Character.toLowerCase(t.charAt(t.length() - 1));
            String body = t.substring(0, t.length() - 1);
            switch (suffix) {
                case 'b': if (INT.matcher(body).matches()) return ByteTag.valueOf(Byte.parseByte(body)); break;
                case 's': if (INT.matcher(body).matches()) return ShortTag.valueOf(Short.parseShort(body)); break;
                case 'l': if (INT.matcher(body).matches()) return LongTag.valueOf(Long.parseLong(body)); break;
                case 'f': if (DECIMAL.matcher(body).matches()) return FloatTag.valueOf(Float.parseFloat(body)); break;
                case 'd': if (DECIMAL.matcher(body).matches()) return DoubleTag.valueOf(Double.parseDouble(body)); break;
                default: break;
            }
            if (INT.matcher(t).matches()) return IntTag.valueOf(Integer.parseInt(t));
            if (DECIMAL.matcher(t).matches()) return DoubleTag.valueOf(Double.parseDouble(t));
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string
        }
        return StringTag.valueOf(t);
    }
}
