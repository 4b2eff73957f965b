// Stand-in for Minecraft's mutable chat component (literal or translatable; colour is ignored).
package net.minecraft.network.chat;

import java.util.Arrays;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withColor(int color) {
        return this;
    }

    @Override
    public String getString() {
        if (key == null) {
            return literal;
        }
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        return Language.getInstance().format(key, resolved);
    }

    @Override
    public String toString() {
        return key == null ? "literal{" + literal + "}" : "translation{" + key + ", " + Arrays.toString(args) + "}";
    }
}
