// Stand-in for NeoForge's IConfigSpec: a config's definition, which the loader fills from its file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file (creating it with the defaults when it is missing) and makes the values readable. */
    void load(Path file);
}
