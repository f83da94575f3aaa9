// Stand-in for the host (Mojang): only the members this mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {}

    public void setPixelRGBA(int x, int y, int abgr) {}

    @Override
    public void close() {}
}
