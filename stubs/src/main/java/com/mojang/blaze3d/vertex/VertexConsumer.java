// Stand-in for the host (Mojang): only the members this mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {}
