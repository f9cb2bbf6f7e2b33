// Stand-in for the Paper server API (stubs/): only what oyeShops calls, done in memory.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {

    public FileConfiguration(InputStream yaml) {
        super(read(yaml));
    }

    private static Map<String, Object> read(InputStream yaml) {
        Map<String, Object> loaded = yaml == null ? null : new Yaml().load(yaml);
        return loaded == null ? new LinkedHashMap<>() : loaded;
    }

    /**
     * Unlike Bukkit's save, missing parent folders are not created, so the write then throws.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(file.toPath())) {
            new Yaml(options).dump(values, writer);
        }
    }
}
