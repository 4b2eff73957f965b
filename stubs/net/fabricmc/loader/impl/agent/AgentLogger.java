// Stand-in for Fabric Loader's Mixin logger: INFO and above go to System.err.
package net.fabricmc.loader.impl.agent;

import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

public class AgentLogger extends LoggerAdapterAbstract {
    public AgentLogger(String name) {
        super(name);
    }

    @Override
    public String getType() {
        return "System.err";
    }

    /**
     * Levels run from FATAL to TRACE, so this passes INFO and worse; -Dmixin.debug.verbose=true
     * also shows DEBUG and TRACE.
     */
    private static boolean shown(Level level) {
        return level.ordinal() <= Level.INFO.ordinal() || Boolean.getBoolean("mixin.debug.verbose");
    }

    @Override
    public void catching(Level level, Throwable t) {
        log(level, "Catching", t);
    }

    @Override
    public void log(Level level, String message, Object... params) {
        if (!shown(level)) {
            return;
        }
        FormattedMessage formatted = new FormattedMessage(message, params);
        System.err.println("[" + getId() + "/" + level + "] " + formatted.getMessage());
        if (formatted.hasThrowable()) {
            formatted.getThrowable().printStackTrace();
        }
    }

    @Override
    public void log(Level level, String message, Throwable t) {
        if (shown(level)) {
            System.err.println("[" + getId() + "/" + level + "] " + message);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public <T extends Throwable> T throwing(T t) {
        log(Level.WARN, "Throwing", t);
        return t;
    }
}
