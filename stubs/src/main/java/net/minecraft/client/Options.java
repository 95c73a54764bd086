// Stand-in for the host (Minecraft 1.20.1, SRG names): only the members the mod calls.
package net.minecraft.client;

public class Options {
    public CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType m_92176_() { return cameraType; }
}
