// Stand-in for the Baidu map SDK's Symbol: the style of a Graphic (line colour and width, or
// surface colour, fill and outline), kept as given.
package com.baidu.mapapi.map;

public class Symbol {
    private Color color;
    private int width;
    private int fill;
    private Stroke stroke;

    public void setLineSymbol(Color color, int width) {
        this.color = color;
        this.width = width;
    }

    public void setSurface(Color color, int fill, int width, Stroke stroke) {
        this.color = color;
        this.fill = fill;
        this.width = width;
        this.stroke = stroke;
    }

    /** A colour by channel, 0 to 255 each. */
    public class Color {
        public int red;
        public int green;
        public int blue;
        public int alpha;

        public Color() {
        }

        /** From a packed ARGB value such as 0xff9f99ee. */
        public Color(int argb) {
            alpha = argb >>> 24;
            red = (argb >> 16) & 0xff;
            green = (argb >> 8) & 0xff;
            blue = argb & 0xff;
        }
    }

    /** An outline: its width and colour. */
    public static class Stroke {
        public int strokeWidth;
        public Color color;

        public Stroke(int strokeWidth, Color color) {
            this.strokeWidth = strokeWidth;
            this.color = color;
        }
    }
}
