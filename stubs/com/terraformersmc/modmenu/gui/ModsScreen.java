// Stand-in for Mod Menu's mod list: a "config" button per mod that has a `modmenu` entrypoint.
package com.terraformersmc.modmenu.gui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.terraformersmc.modmenu.api.ModMenuApi;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Builds no mod list or widgets; it only records which mod ids have a modmenu entrypoint.
 */
public class ModsScreen extends Screen {
    private final Screen parent;
    private final Map<String, ModMenuApi> configurable = new LinkedHashMap<>();

    public ModsScreen(Screen parent) {
        super(Component.literal("Mods"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        configurable.clear();
        List<ModMenuApi> apis = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class);
        try {
            // Takes each mod id from the fabric.mod.json files on the classpath by matching
            // entrypoint class names, where Mod Menu takes it from Fabric's entrypoint containers.
            Enumeration<URL> files = ModsScreen.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader in = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(in).getAsJsonObject();
                    JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                    if (entrypoints == null || !entrypoints.has("modmenu")) {
                        continue;
                    }
                    for (JsonElement entry : entrypoints.getAsJsonArray("modmenu")) {
                        String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                        apis.stream().filter(api -> api.getClass().getName().equals(name)).findFirst()
                            .ifPresent(api -> configurable.put(mod.get("id").getAsString(), api));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The ids of the mods that show a config button. */
    public Set<String> configurableMods() {
        return configurable.keySet();
    }

    /** Presses the config button of a mod: opens its config screen with this screen as parent. */
    public boolean openConfig(String modId) {
        ModMenuApi api = configurable.get(modId);
        Screen config = api == null ? null : api.getModConfigScreenFactory().create(this);
        if (config == null) {
            return false;
        }
        minecraft.setScreen(config);
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
