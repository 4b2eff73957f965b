// Stand-in for Minecraft's statistic (a type and a value it counts, e.g. uses of an item).
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
