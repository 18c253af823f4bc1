// Stand-in for Minecraft's Options: the client's settings; here its key mappings (the controls list) and the render
// distance.
package net.minecraft.client;

public class Options {
    public KeyMapping[] keyMappings = {};

    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /** The field of view in degrees. */
    public OptionInstance<Integer> fov() {
        return fov;
    }

    /** The render distance in chunks (the game's default). */
    public int getEffectiveRenderDistance() {
        // Fixed, unlike Minecraft's, which follows the option.
        return 12;
    }
}
