package fr.sollafen.blackmagic;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * The switcher's still format.
 */
public class BMDStatic {

    /**
     * Scales the image to width x height and gives it in the switcher's still format: 10-bit Y'CbCr
     * 4:2:2 with alpha, BT.709, each pair of pixels as two u32 (A1 Cb Y1, A2 Cr Y2).
     */
    public static byte[] prepImageForSwitcher(BufferedImage image, int width, int height) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        int[] argb = scaled.getRGB(0, 0, width, height, null, 0, width);
        ByteBuffer out = ByteBuffer.allocate(width * height * 4);
        for (int i = 0; i + 1 < argb.length; i += 2) {
            double[] p1 = yPbPrA(argb[i]);
            double[] p2 = yPbPrA(argb[i + 1]);
            long cb = Math.round(512 + 896 * (p1[1] + p2[1]) / 2);
            long cr = Math.round(512 + 896 * (p1[2] + p2[2]) / 2);
            out.putInt((int) (tenBits(p1[3]) << 20 | cb << 10 | tenBits(p1[0])));
            out.putInt((int) (tenBits(p2[3]) << 20 | cr << 10 | tenBits(p2[0])));
        }
        return out.array();
    }

    /** Y', Pb, Pr and alpha of an ARGB pixel. */
    private static double[] yPbPrA(int argb) {
        double r = (argb >> 16 & 0xFF) / 255d;
        double g = (argb >> 8 & 0xFF) / 255d;
        double b = (argb & 0xFF) / 255d;
        double y = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        return new double[] {y, (b - y) / 1.8556, (r - y) / 1.5748, (argb >>> 24) / 255d};
    }

    /** A value from 0 to 1 on the 10-bit video range, 64 to 940. */
    private static long tenBits(double v) {
        return Math.round(64 + 876 * v);
    }
}
