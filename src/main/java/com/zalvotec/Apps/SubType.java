/*
 * Subtitle display modes: plain 2D, or duplicated for side-by-side or top-bottom 3D.
 */
package com.zalvotec.Apps;

enum SubType
{
    Sub2d,
    Sub3dLR,
    Sub3dTB
}
