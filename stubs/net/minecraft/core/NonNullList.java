// Stand-in for Minecraft's fixed-size list that holds no nulls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Objects;

/**
 * clear() comes from AbstractList and throws here, whereas the game's NonNullList refills every
 * slot with the fill value.
 */
public class NonNullList<E> extends AbstractList<E> {
    private final Object[] items;

    private NonNullList(Object[] items) {
        this.items = items;
    }

    public static <E> NonNullList<E> withSize(int size, E fill) {
        Object[] items = new Object[size];
        Arrays.fill(items, Objects.requireNonNull(fill));
        return new NonNullList<>(items);
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) items[index];
    }

    @Override
    @SuppressWarnings("unchecked")
    public E set(int index, E value) {
        E old = (E) items[index];
        items[index] = Objects.requireNonNull(value);
        return old;
    }

    @Override
    public int size() {
        return items.length;
    }
}
