// Stand-in for NeoForge's ExistingFileHelper: what a data run knows of resources that already exist (nothing is
// checked here).
package net.neoforged.neoforge.common.data;

public class ExistingFileHelper {
}
