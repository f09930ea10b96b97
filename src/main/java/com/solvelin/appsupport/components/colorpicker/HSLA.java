package com.solvelin.appsupport.components.colorpicker;

/**
 * A color held as hue 0-360, saturation 0-100, luminance 0-100 and alpha 0-1. hsl keeps h, s, l in
 * that order.
 */
public class HSLA {

    private final float[] hsl;
    private float alpha;


    /**
     * Default constructor
     *
     * @param h: The hue (0 to 360)
     * @param s: The saturation (0 to 100)
     * @param l: The luminance (0 to 100)
     * @param a: The alpha (transparency) setting (0 to 1)
     */
    public HSLA(float h, float s, float l, float a) {
        hsl = new float[]{h, s, l};
        alpha = a;
    }


    /**
     * Conversion constructor
     *
     * @param incoming: An ARGB1 color
     */
    public HSLA(ARGB1 incoming) {
        hsl = _getH360S100L100(incoming);
        alpha = incoming.alpha;
    }


    public HSLA(int col) {
        this(ColorConvert.getARGB1(new ARGB255(col)));
    }

    public ARGB1 getARGB1() {
        return getArgb1FromH360S100L100A1(hsl[0], hsl[1], hsl[2], alpha);
    }

    public int getColor() {
        return getARGB1().getColor();
    }



    //--------------Accessor Methods----------------------------------------


    @SuppressWarnings("unused")
    public float getHue() {
        return hsl[0];
    }

    @SuppressWarnings("unused")
    public float getSaturation() {
        return hsl[1];
    }

    @SuppressWarnings("unused")
    public float getLuminance() {
        return hsl[2];
    }

    @SuppressWarnings("unused")
    public float getAlpha() {
        return alpha;
    }



    //----------------------------------------------------------------------


    /**
     * Returns this color with its luminance reduced by the given percentage
     * To produce a dark shade of 20%, set tonePercentage to 20
     * To produce a dark shade of 75%, set tonePercentage to 75
     *
     * @param tonePercentage: The percentage by which to produce the dark shade
     *
     * @return The ARGB1 color at a given shade (dark) of this HSL color
     */
    @SuppressWarnings("unused")
    public ARGB1 getDarkerShade(float tonePercentage) {
        // Luminance is scaled by (100 - p) / 100, so l=60 with p=25 gives 45. A p above 100 would
        // go negative and is clamped to 0.
        float truePercentage = Math.max(0, hsl[2] * ((100 - tonePercentage) / 100));
        return getArgb1FromH360S100L100A1(hsl[0], hsl[1], truePercentage, alpha);
    }


    /**
     * Returns this color with its luminance increased by the given percentage
     * To produce a light tone of 20%, set shadePercentage to 20
     * To produce a light tone of 75%, set shadePercentage to 75
     *
     * @param shadePercentage: The percentage by which to produce the light tone
     *
     * @return The ARGB1 color at a given tone (light) of this HSL color
     */
    public ARGB1 getLighterTone(float shadePercentage) {
        // Luminance is scaled by (100 + p) / 100, so l=40 with p=50 gives 60. It is capped at 100
        // because the conversion throws above 100.
        float truePercentage = Math.min(100, hsl[2] * ((shadePercentage + 100) / 100));
        return getArgb1FromH360S100L100A1(hsl[0], hsl[1], truePercentage, alpha);
    }


    @SuppressWarnings("StringBufferReplaceableByString")
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HSLColor[h=");
        sb.append(hsl[0]);
        sb.append(",s=");
        sb.append(hsl[1]);
        sb.append(",l=");
        sb.append(hsl[2]);
        sb.append(",alpha=");
        sb.append(alpha);
        sb.append(']');

        return sb.toString();
    }




    /**
     * Transforms an ARGB1 component into HSL.
     * Note: The resulting value ranges are: h = 0 to 360, s = 0 to 100, l = 0 to 100.
     * The returned array is h, then s, then l.
     *
     * @param incoming: A Color in the incoming color space
     *
     * @return h, s, l values, packed into a float array in h, s, l  order
     */
    private static float[] _getH360S100L100(ARGB1 incoming) {
        float[] hsl = new float[3];
        float r = incoming.red;
        float g = incoming.green;
        float b = incoming.blue;

        float min = Math.min(r, Math.min(g, b));
        float max = Math.max(r, Math.max(g, b));
        float h, s = 0, l;

        if (max == min) {
            h = 0;
        } else {
            if (max == r) {
                // g - b can be negative, so 360 is added before the modulo. For r=1, g=0, b=0.5:
                // -30 + 360 = 330.
                h = (60 * (g - b) / (max - min) + 360) % 360;
            } else if (max == g) {
                h = 60 * (b - r) / (max - min) + 120;
            } else if (max == b) {
                h = 60 * (r - g) / (max - min) + 240;
            } else {
                h = 0;
            }
        }

        l = (max + min) / 2;

        if (max == min) {
            s = 0;
        } else {
            // For r=1, g=0.5, b=0.5: l=0.75, so s = 0.5 / (2 - 1.5) = 1, giving 100.
            if (l <= .5) {
                s = (max - min) / (max + min);
            } else {
                s = (max - min) / (2 - max - min);
            }
        }

        s = s * 100;
        l = l * 100;

        hsl[0] = h;
        hsl[1] = s;
        hsl[2] = l;

        return hsl;
    }

    /**
     * Transforms an HSL triplet into ARGB1 form
     * This method is supplied with an alpha value which is generically termed
     * as 'a'.
     *
     * Note: It is assumed that h is 0 to 360, s(saturation) is 0-100 and l(luminance) is 0-100. Further, supplied alpha is assumed to be
     * in the range 0-1.
     *
     * @return An ARGB1 object in which r,g,b are in the range 0-1 and alpha is in the range 0-1
     */
    public static ARGB1 getArgb1FromH360S100L100A1(float h, float s, float l, float a) {
        // Hue is not range-checked. It is wrapped into 0-360, so h=-30 becomes 330 and then
        // 0.917. _getRgbVal then wraps each shifted hue by one.
        if ((s < 0) || (s > 100)) {
            throw new IllegalArgumentException("Color parameter outside of expected range - Saturation");
        }
        if ((l < 0) || (l > 100)) {
            throw new IllegalArgumentException("Color parameter outside of expected range - Luminance");
        }
        if ((a < 0) || (a > 1)) {
            throw new IllegalArgumentException("Color parameter outside of expected range - Alpha");
        }

        //Formula needs all values between 0 - 1.
        h = h % 360.0f;
        if (h < 0) h += 360.0f;
        h /= 360f;
        s /= 100f;
        l /= 100f;

        return getArgb1FromH1S1L1A1(h, s, l, a);
    }

    /**
     * Transforms an H1S1L1 triplet into ARGB1 form
     * This method is supplied with an alpha value which is generically termed
     * as 'a'.
     * <p>
     * Note: It is assumed that h, s(saturation) and l(luminance) are 0-1. Further, supplied alpha is assumed to be
     * in the range 0-1.
     *
     * @return An ARGB1 object in which r,g,b are in the range 0-1 and alpha is in the range 0-1
     */
    public static ARGB1 getArgb1FromH1S1L1A1(float h, float s, float l, float a) {
        float r, g, b;

        // s is reused as q. For l=0.5, s=1: q=1 and p=0. That gives r=1 (h+1/3 falls in the flat
        // segment), g=0 and b=0, which is pure red.
        if (l < .5) {
            s = l * (1 + s);
        } else {
            s = (l + s) - (l * s);
        }

        float p = (2 * l) - s;

        r = _getRgbVal(p, s, h + 0.33333333f);   //H + 1/3
        g = _getRgbVal(p, s, h);                 //H
        b = _getRgbVal(p, s, h - 0.33333333f);   //H - 1/3

        // The clamps keep float rounding from leaving 0-1.
        r = Math.max(0.0f, r);
        g = Math.max(0.0f, g);
        b = Math.max(0.0f, b);

        r = Math.min(r, 1.0f);
        g = Math.min(g, 1.0f);
        b = Math.min(b, 1.0f);

        return new ARGB1(r, g, b, a);
    }

    /**
     * Sets the hue component.
     *
     * @param h: The hue (0 to 360)
     */
    public void setHue(float h) {
        // The setters store values unchecked. A saturation or luminance outside 0-100 makes a
        // later getARGB1 or getColor throw.
        hsl[0] = h;
    }

    /**
     * Sets the saturation component.
     *
     * @param s: The saturation (0 to 100)
     */
    public void setSaturation(float s) {
        hsl[1] = s;
    }

    /**
     * Sets the luminance component
     *
     * @param l: The luminance (0 to 100)
     */
    public void setLuminance(float l) {
        hsl[2] = l;
    }



    //-------------Private Helper Methods-----------------------------------


    /**
     * Obtains an RGB value by using a hue ("normalized" to range 0 to 1)
     *
     * @param r1: The p value
     * @param r2: The q value
     * @param h:  The modifier hue (If this rouine is called, should be h
     *           , h + 1/3 or h - 1/3)
     *
     * @return An RGB value
     */
    private static float _getRgbVal(float r1, float r2, float h) {
        // A single wrap by one is enough for a hue in [0, 1) shifted by plus or minus 1/3.
        if (h < 0) h += 1;
        if (h > 1) h -= 1;
        // The segments are: rising from p to q below 1/6, flat at q below 1/2, falling back to p
        // below 2/3, and p after that.
        if (6 * h < 1) {
            return r1 + ((r2 - r1) * 6 * h);
        } else if (2 * h < 1) {
            return r2;
        } else if (3 * h < 2) {
            return r1 + ((r2 - r1) * 6 * (2 / 3F - h));
        }
        return r1;
    }




}
