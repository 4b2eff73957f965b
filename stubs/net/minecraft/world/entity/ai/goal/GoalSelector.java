// Stand-in for Minecraft's goal selector: runs the highest-priority (lowest number) goal that can run.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    /**
     * Runs one goal at a time; Minecraft's selector runs several, replacing only those sharing a
     * control flag.
     */
    private Entry running;

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(Entry::priority));
    }

    public void tick() {
        for (Entry entry : goals) {
            if (running != null && running.priority() <= entry.priority()) {
                break;
            }
            if (entry.goal().canUse()) {
                if (running != null) {
                    running.goal().stop();
                }
                running = entry;
                entry.goal().start();
                break;
            }
        }
        if (running != null) {
            if (running.goal().canContinueToUse()) {
                running.goal().tick();
            } else {
                running.goal().stop();
                running = null;
            }
        }
    }

    private record Entry(int priority, Goal goal) {
    }
}
