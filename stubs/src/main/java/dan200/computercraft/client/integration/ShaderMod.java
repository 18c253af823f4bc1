// Stand-in for ComputerCraft's ShaderMod: whether a shader mod is drawing its shadow pass (never, here).
package dan200.computercraft.client.integration;

public class ShaderMod {
    private static final ShaderMod INSTANCE = new ShaderMod();

    public static ShaderMod get() {
        return INSTANCE;
    }

    public boolean isRenderingShadowPass() {
        return false;
    }
}
