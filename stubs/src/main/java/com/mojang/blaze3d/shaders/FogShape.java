// Stand-in for Mojang's FogShape: how fog grows with distance.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE
}
