/*
 * Prepares an image for a thermal label printer driven by TSPL commands. The constructor scales
 * the source bitmap to the label size in printer dots and copies its pixels into a shared array.
 * prepareImage can then rewrite that array in place to pure black and white with one of five
 * dithering methods, and Get_BITMAP_cmd_data packs it one bit per dot. The string methods build
 * the surrounding commands, so a caller sends getHeader, the BITMAP header, the packed data and
 * then the PRINT command, calling prepareImage before the data if dithering is wanted.
 */
package BriraVel.mylibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class PrintLabelImage {
    public enum Dither {
        THRESHOLD,
        FLOYD_STEINBERG,
        MATRIX_2X2,
        MATRIX_4X4,
        JARVIS
    }

    private Bitmap bm_source;
    private Bitmap bm_print;
    int bm_width;
    private int bm_height;
    private int dpi;
    /**
     * Row-major ARGB values, bm_width per row; the dithering methods overwrite it and
     * Get_BITMAP_cmd_data reads it, so its state at packing time decides what is printed.
     */
    private int[] pixels;

    public PrintLabelImage(Bitmap sourceBitmap, int width, int height, String unit, int dpiOption) {
        // Option 0 selects 203 dpi, any other value 300 dpi
        dpi = dpiOption == 0 ? 203 : 300;
        // Sizes in mm are converted to dots through MM_PER_INCH; any other unit is taken as
        // inches, so width 2 at 300 dpi gives 600 dots.
        int targetWidth = "mm".equalsIgnoreCase(unit) ? Math.round((width * dpi) / ThermalDitherUtils.MM_PER_INCH) : width * dpi;
        int targetHeight = "mm".equalsIgnoreCase(unit) ? Math.round((height * dpi) / ThermalDitherUtils.MM_PER_INCH) : height * dpi;

        // Resize the source bitmap
        this.bm_source = resizeBitmap(sourceBitmap, targetWidth, targetHeight);
        bm_width = bm_source.getWidth();
        bm_height = bm_source.getHeight();

        // Get pixel data from the source bitmap
        pixels = new int[bm_width * bm_height];
        bm_source.getPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);
    }

    private Bitmap resizeBitmap(Bitmap originalBitmap, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        // Separate x and y factors stretch the source to the target size without keeping its
        // aspect ratio; filter false samples the nearest pixels, keeping edges hard for
        // thresholding.
        matrix.postScale((float) newWidth / originalBitmap.getWidth(),
                (float) newHeight / originalBitmap.getHeight());
        return Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
                originalBitmap.getHeight(), matrix, false);
    }

    public String getHeader(int widthMm, int heightMm) {
        // SIZE sets the label size in mm, DIRECTION 0 and REFERENCE 0,0 fix orientation and
        // origin, and CLS clears the image buffer; each command ends with CR LF.
        return String.format("SIZE %d mm,%d mm\r\nDIRECTION 0\r\nREFERENCE 0,0\r\nCLS\r\n", widthMm, heightMm);
    }

    public String generateTSPL_BITMAP_cmd_header(int x, int y) {
        // x and y arrive in mm and become dots the same way as in the constructor.
        int xValue = Math.round((x * dpi) / ThermalDitherUtils.MM_PER_INCH);
        int yValue = Math.round((y * dpi) / ThermalDitherUtils.MM_PER_INCH);
        // BITMAP width is given in bytes, rounded up: 10 dots become 2 bytes.
        int bitmapWidth = (bm_width + 7) / 8;
        int bitmapHeight = bm_height;

        // Every bitmap is pushed down by an extra 2 mm worth of dots.
        int yOffset = Math.round((2 * dpi) / ThermalDitherUtils.MM_PER_INCH);

        // Mode 0 and the trailing comma expect the raw bytes from Get_BITMAP_cmd_data to follow
        // directly.
        return "BITMAP " + xValue + "," + (yValue + yOffset) + "," + bitmapWidth + "," + bitmapHeight + ",0,";
    }

    public byte[] Get_BITMAP_cmd_data() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int x = 0;
        int k = 0;
        int bitmapWidth = (bm_width + 7) / 8;

        for (int j = 0; j < bm_height; j++) {
            for (int i = 0; i < bitmapWidth; i++) {
                int tmp = 0;

                for (int s = 0; s < 8; s++) {
                    x = ((i * 8) + s);
                    // Bits fill from the most significant end, so the leftmost dot of each group
                    // of 8 lands in bit 7.
                    tmp = tmp << 1;

                    // Positions past bm_width in a row's last byte stay 0 here and so become 1
                    // after the inversion below.
                    if (x < bm_width) {
                        int pixel = pixels[j * bm_width + x];
                        int threshold = 128;
                        // After dithering the pixels are pure black or white, so this cut just
                        // reads them back; without dithering it is a plain 128 cut on the scaled
                        // image.
                        int grayScale = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                        if (grayScale < threshold) {
                            tmp |= 1;
                        }
                    }
                }
                // Inverting makes dark dots 0 bits and light dots 1 bits; masking with 0xFF keeps
                // only the low byte of the inverted int.
                tmp = ~tmp;
                byteArrayOutputStream.write(tmp & 0xFF);

                // Pause briefly after every 4000 bytes
                k ++;
                // k counts bytes across all rows, so the 70 ms sleep happens once per 4000 bytes;
                // an interrupt ends the sleep early and is ignored.
                if ((k % 4000) == 0) {
                    try {
                        Thread.sleep(70);
                    } catch (InterruptedException e) {
                    }
                }

            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    public String Generate_TSPL_PRINT_cmd(int sets, int copies) {
        // sets is how many label sets to print and copies how many copies of each.
        return "PRINT " + sets + "," + copies + "\r\n";
    }

    /**
     * Every method adds threshold - 128 to the gray value before comparing, so threshold 160 lifts
     * gray 100 to 132, which turns white.
     */
    public void prepareImage(Dither dither, int threshold) {
        switch (dither) {
            case THRESHOLD:
                ditherThreshold(threshold);
                break;
            case FLOYD_STEINBERG:
                ditherFloyd(threshold);
                break;
            case MATRIX_2X2:
                ditherMatrix2x2(threshold);
                break;
            case MATRIX_4X4:
                ditherMatrix4x4(threshold);
                break;
            case JARVIS:
                ditherJarvis(threshold);
                break;
            default:
                // Default thresholding
                ditherThreshold(threshold);
        }
    }

    private void ditherThreshold(int threshold) {
        int offset = threshold - 128;
        for (int i = 0; i < pixels.length; i++) {
            int gray = (Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i])) / 3 + offset;
            pixels[i] = gray < 128 ? Color.BLACK : Color.WHITE;
        }
    }

    private void ditherFloyd(int threshold) {
        int offset = threshold - 128;
        int[] gray = new int[pixels.length];

        // Convert to grayscale and apply threshold offset
        for (int i = 0; i < pixels.length; i++) {
            gray[i] = (Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i])) / 3 + offset;
        }

        for (int y = 0; y < bm_height; y++) {
            for (int x = 0; x < bm_width; x++) {
                // Each pixel is set to 0 or 255 when visited and error only flows to pixels not
                // yet visited, so every value ends as exactly 0 or 255.
                int newVal = gray[y * bm_width + x] < 128 ? 0 : 255;
                int error = gray[y * bm_width + x] - newVal;
                gray[y * bm_width + x] = newVal;

                // Error spreads 7/16 right, 3/16 down-left, 5/16 down and 1/16 down-right; integer
                // division truncates, so an error of 10 sends 4, 1, 3 and 0.
                if (x + 1 < bm_width) gray[y * bm_width + x + 1] += error * 7 / 16;
                if (y + 1 < bm_height) {
                    if (x > 0) gray[(y + 1) * bm_width + x - 1] += error * 3 / 16;
                    gray[(y + 1) * bm_width + x] += error * 5 / 16;
                    if (x + 1 < bm_width) gray[(y + 1) * bm_width + x + 1] += error * 1 / 16;
                }
            }
        }

        for (int i = 0; i < pixels.length; i++) {
            // Testing for 0 is enough because every entry is now 0 or 255.
            pixels[i] = gray[i] == 0 ? Color.BLACK : Color.WHITE;
        }
    }

    private void ditherJarvis(int threshold) {
        int offset = threshold - 128;
        int[] gray = new int[pixels.length];

        // Convert to grayscale and apply threshold offset
        for (int i = 0; i < pixels.length; i++) {
            gray[i] = (Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i])) / 3 + offset;
        }

        // In the current row only the two pixels to the right get error (7 and 5); the next two
        // rows reach two pixels either side. The weights add to 48.
        int[][] matrix = {
                {0, 0, 0, 7, 5},
                {3, 5, 7, 5, 3},
                {1, 3, 5, 3, 1}
        };
        int divisor = 48;

        for (int y = 0; y < bm_height; y++) {
            for (int x = 0; x < bm_width; x++) {
                int newVal = gray[y * bm_width + x] < 128 ? 0 : 255;
                int error = gray[y * bm_width + x] - newVal;
                gray[y * bm_width + x] = newVal;

                for (int i = 0; i < 3; i++) {
                    for (int j = -2; j <= 2; j++) {
                        int nx = x + j;
                        int ny = y + i;
                        // No ny >= 0 test is needed because i is never negative; the zero weights
                        // still run but add nothing.
                        if (nx >= 0 && nx < bm_width && ny < bm_height) {
                            gray[ny * bm_width + nx] += error * matrix[i][j + 2] / divisor;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = gray[i] == 0 ? Color.BLACK : Color.WHITE;
        }
    }

    private void ditherMatrix2x2(int threshold) {
        int[] matrix = {32, 160, 222, 96};
        int matrixSize = 2;
        int offset = threshold - 128;

        for (int y = 0; y < bm_height; y++) {
            for (int x = 0; x < bm_width; x++) {
                int index = y * bm_width + x;
                int gray = (Color.red(pixels[index]) + Color.green(pixels[index]) + Color.blue(pixels[index])) / 3 + offset;
                // The pixel's position modulo 2 picks its cut-off, so pixel (1,0) is compared with
                // 160 and (0,1) with 222, giving a repeating pattern.
                int threshold_val = matrix[(x % matrixSize) + (y % matrixSize) * matrixSize];
                pixels[index] = gray < threshold_val ? Color.BLACK : Color.WHITE;
            }
        }
    }

    private void ditherMatrix4x4(int threshold) {
        int[] matrix = {15, 143, 47, 175, 207, 79, 239, 111, 63, 191, 31, 159, 255, 127, 223, 95};
        int matrixSize = 4;
        int offset = threshold - 128;

        for (int y = 0; y < bm_height; y++) {
            for (int x = 0; x < bm_width; x++) {
                int index = y * bm_width + x;
                int gray = (Color.red(pixels[index]) + Color.green(pixels[index]) + Color.blue(pixels[index])) / 3 + offset;
                // Same as the 2x2 case over a 4 by 4 tile: pixel (2,1) uses index 2 + 4 = 6,
                // cut-off 239.
                int threshold_val = matrix[(x % matrixSize) + (y % matrixSize) * matrixSize];
                pixels[index] = gray < threshold_val ? Color.BLACK : Color.WHITE;
            }
        }
    }
}
