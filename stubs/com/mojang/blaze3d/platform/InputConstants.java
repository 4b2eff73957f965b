// Stand-in for Minecraft's input constants: keys by type and code, UNKNOWN for an unbound key.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public enum Type {
        /**
         * Only KEYSYM exists here; Minecraft's enum also has SCANCODE and MOUSE.
         */
        KEYSYM;

        private final Map<Integer, Key> keys = new HashMap<>();

        public synchronized Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> new Key(this, c));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
