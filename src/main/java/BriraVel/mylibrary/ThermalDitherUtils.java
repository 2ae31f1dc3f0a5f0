package BriraVel.mylibrary;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class ThermalDitherUtils {

    // ===== COMMON CONSTANTS =====
    public static final float MM_PER_INCH = 25.4f;
    public static final float DEFAULT_DPI = 203f;

    /** Resize image to a width in millimetres at the given DPI */
    public static Bitmap resizeToMM(Bitmap src, float widthMM, float dpi) {
        // Pixel width is millimetres to inches to dots. For example, 58 mm at 203 dpi gives 58 /
        // 25.4 * 203 = 463.5, which rounds to 464 dots.
        int targetWidth = Math.round(widthMM / MM_PER_INCH * dpi);
        float aspect = (float) src.getHeight() / src.getWidth();
        // Height keeps the source aspect ratio. A 1000x500 source scaled to 464 dots wide becomes
        // 464x232.
        int targetHeight = Math.round(targetWidth * aspect);
        return Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true);
    }

    /** Greyscale image before dither */
    public static Bitmap toGrayscale(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        Bitmap gray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = bmp.getPixel(x, y);
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                // These luma weights sum to 1.0, so lum stays within 0..255; the int cast
                // truncates rather than rounds. Color.rgb makes every output pixel opaque, so a
                // transparent pixel becomes its bare RGB value.
                int lum = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                gray.setPixel(x, y, Color.rgb(lum, lum, lum));
            }
        }
        return gray;
    }

    /** Floyd–Steinberg Dithering algorithm */
    public static Bitmap floydSteinberg(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[][] pixels = new int[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y][x] = Color.red(src.getPixel(x, y));

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int oldP = pixels[y][x];
                int newP = (oldP < 128) ? 0 : 255;
                // Error values are not clamped, so pending pixels can drift outside 0..255 before
                // they are visited. Integer division truncates: with err = 100 the four shares are
                // 43 + 18 + 31 + 6 = 98, and 2 is lost.
                int err = oldP - newP;
                pixels[y][x] = newP;
                // Error only goes to pixels not yet visited (to the right, or in the next row), so
                // a pixel quantized earlier is never changed.
                if (x + 1 < w)
                    pixels[y][x + 1] += err * 7 / 16;
                if (x > 0 && y + 1 < h)
                    pixels[y + 1][x - 1] += err * 3 / 16;
                if (y + 1 < h)
                    pixels[y + 1][x] += err * 5 / 16;
                if (x + 1 < w && y + 1 < h)
                    pixels[y + 1][x + 1] += err * 1 / 16;
            }
        }
        // Every pixel already holds 0 or 255 after the loop, so this pass only maps the values to
        // black or white.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out.setPixel(x, y, pixels[y][x] < 128 ? Color.BLACK : Color.WHITE);
        return out;
    }

    /** Dither Atkinson */
    public static Bitmap atkinson(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[][] pixels = new int[h][w];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y][x] = Color.red(src.getPixel(x, y));

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int old = pixels[y][x];
                int newP = (old < 128) ? 0 : 255;
                // The error is divided by 8 but spread to only 6 neighbours, so a quarter of it is
                // dropped. For example, err = 100 gives 12 per neighbour, 72 in total.
                int err = (old - newP) / 8;
                pixels[y][x] = newP;
                if (x + 1 < w)
                    pixels[y][x + 1] += err;
                if (x + 2 < w)
                    pixels[y][x + 2] += err;
                if (x > 0 && y + 1 < h)
                    pixels[y + 1][x - 1] += err;
                if (y + 1 < h)
                    pixels[y + 1][x] += err;
                if (x + 1 < w && y + 1 < h)
                    pixels[y + 1][x + 1] += err;
                if (y + 2 < h)
                    pixels[y + 2][x] += err;
            }
        }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out.setPixel(x, y, pixels[y][x] < 128 ? Color.BLACK : Color.WHITE);
        return out;
    }

    /** Bayer Dithering */
    public static Bitmap orderedBayer(Bitmap src) {
        // The matrix is indexed by y % 4 and x % 4, so the pattern repeats every 4 pixels in each
        // direction.
        final int[][] matrix = {
                {  0,  8,  2, 10 },
                { 12,  4, 14,  6 },
                {  3, 11,  1,  9 },
                { 15,  7, 13,  5 }
        };
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int gray = Color.red(src.getPixel(x, y));
                // Matrix values 0..15 give thresholds 8..248 (m = 0 gives 8, m = 15 gives 248).
                // The comparison is strict, so grey equal to the threshold prints black.
                int threshold = (int)((matrix[y % 4][x % 4] + 0.5) * 16);
                int color = gray > threshold ? Color.WHITE : Color.BLACK;
                out.setPixel(x, y, color);
            }
        }
        return out;
    }

    /** Dither Threshold */
    public static Bitmap threshold(Bitmap src, int level) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red below level is black. Level 0 gives an all-white image, and any level above
                // 255 gives an all-black image.
                out.setPixel(x, y, Color.red(src.getPixel(x, y)) < level ? Color.BLACK : Color.WHITE);
            }
        }
        return out;
    }

    /** jjn Dithering algorithm */
    public static Bitmap jarvisJudiceNinke(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        int[][] pixels = new int[h][w];

        // Lấy dữ liệu xám
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                pixels[y][x] = Color.red(src.getPixel(x, y));

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int oldP = pixels[y][x];
                int newP = (oldP < 128) ? 0 : 255;
                int err = oldP - newP;
                pixels[y][x] = newP;

                // Khuếch tán 12 điểm
                distributeJJNError(pixels, x, y, w, h, err);
            }
        }
        // Vẽ kết quả ra Bitmap
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out.setPixel(x, y, pixels[y][x] < 128 ? Color.BLACK : Color.WHITE);
            }
        }
        return out;
    }

    /**
     * The weights sum to 48: 7+5, then 3+5+7+5+3, then 1+3+5+3+1. The compound += casts the float
     * share back to int by truncation, so err = 100 with weight 7 adds 14, not 14.58.
     */
    private static void distributeJJNError(int[][] p, int x, int y, int w, int h, int err) {
        // Hệ số phân bổ (sum = 48)
        // Row 0 (hiện tại)
        int[] rowOffsets = {1, 2};
        int[] rowWeights = {7, 5};

        // Row 1 (dưới 1)
        int[] row1Offsets = {-2, -1, 0, 1, 2};
        int[] row1Weights = {3, 5, 7, 5, 3};

        // Row 2 (dưới 2)
        int[] row2Offsets = {-2, -1, 0, 1, 2};
        int[] row2Weights = {1, 3, 5, 3, 1};

        // Xử lý Row 0
        for (int i = 0; i < rowOffsets.length; i++) {
            int nx = x + rowOffsets[i];
            if (nx >= 0 && nx < w) {
                p[y][nx] += (err * rowWeights[i]) / 48.0f;
            }
        }

        // Xử lý Row 1
        if (y + 1 < h) {
            for (int i = 0; i < row1Offsets.length; i++) {
                int nx = x + row1Offsets[i];
                if (nx >= 0 && nx < w) {
                    p[y + 1][nx] += (err * row1Weights[i]) / 48.0f;
                }
            }
        }

        // Xử lý Row 2
        if (y + 2 < h) {
            for (int i = 0; i < row2Offsets.length; i++) {
                int nx = x + row2Offsets[i];
                if (nx >= 0 && nx < w) {
                    p[y + 2][nx] += (err * row2Weights[i]) / 48.0f;
                }
            }
        }
    }

    // ===== CONVERT TO RASTER OR BACKUP =====
    /** ESC/POS mode (ESC * m nL nH d1..dk) */
    public static byte[] bitmapToESCPOS(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Xử lý từng dải 24 dòng điểm
        for (int y = 0; y < height; y += 24) {
            // Header: ESC * m nL nH (ESC * !)
            out.write(0x1B);
            out.write(0x2A);
            out.write(0x21); // m = 33 (Chế độ 24-dot)

            // nL, nH: chiều rộng của dải tính bằng điểm
            // nL = width & 0xFF, nH = (width >> 8) & 0xFF
            out.write(width & 0xFF);
            out.write((width >> 8) & 0xFF);

            // Dữ liệu ảnh (độ rộng * 3 bytes)
            for (int x = 0; x < width; x++) {
                for (int k = 0; k < 3; k++) {
                    int slice = 0;
                    for (int b = 0; b < 8; b++) {
                        int py = y + k * 8 + b;

                        // Nếu pixel nằm ngoài ảnh (ví dụ ảnh 100px nhưng ta đang quét đến 104)
                        // Ta cứ gửi bit 0 để giữ đúng độ rộng vạch in
                        if (py < height) {
                            int pixel = bitmap.getPixel(x, py);
                            // A set bit prints a dot. Red below 128 counts as black.
                            if (Color.red(pixel) < 128) {
                                slice |= (1 << (7 - b));
                            }
                        }
                    }
                    out.write(slice);
                }
            }
            // Xuống dòng để "nhả" phần ảnh vừa in ra khỏi đầu đọc
            out.write(0x0A);
        }
        return out.toByteArray();
    }

    /**
     * GS v 0 m xL xH yL yH (Raster chuẩn)
     */
    public static byte[] bitmapToRasterGSv0(Bitmap bitmap) {
        int width = bitmap.getWidth();   // Độ rộng ảnh (tính bằng pixel)
        int height = bitmap.getHeight(); // Chiều cao ảnh (tính bằng dòng)
        // Rounds up to whole bytes. 384 dots gives 48 bytes; 385 dots gives 49 bytes, and the last
        // byte carries 7 zero bits.
        int widthBytes = (width + 7) / 8; // Số bytes cần thiết cho chiều rộng (mỗi bit là 1 điểm)

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Header: 1D 76 30 m xL xH yL yH
        out.write(0x1D); // GS
        out.write(0x76); // v
        out.write(0x30); // 0
        out.write(0x00); // m = 0 (Normal density)

        // xL, xH: Số bytes theo chiều rộng (L:Low byte, H:High byte)
        out.write(widthBytes & 0xFF);
        // Both sizes are 16-bit little-endian. 1000 rows is sent as 0xE8, 0x03, and any value
        // above 65535 wraps.
        out.write((widthBytes >> 8) & 0xFF);

        // yL, yH: Số dòng điểm (height)
        out.write(height & 0xFF);
        out.write((height >> 8) & 0xFF);

        // Dữ liệu ảnh:
        // Quét từng dòng ngang (trục Y)
        for (int y = 0; y < height; y++) {
            // Trong mỗi dòng, gom 8 điểm ngang (trục X) thành 1 byte
            for (int xByte = 0; xByte < widthBytes; xByte++) {
                int slice = 0;
                // Bit 7 is the leftmost dot of each group of 8.
                for (int b = 0; b < 8; b++) {
                    int x = xByte * 8 + b;
                    if (x < width) {
                        // So sánh giá trị màu (0-255)
                        if (Color.red(bitmap.getPixel(x, y)) < 128) {
                            // Nếu là điểm đen, đặt bit 1 ở vị trí tương ứng
                            slice |= (1 << (7 - b));
                        }
                    }
                }
                out.write(slice);
            }
            // KHÔNG dùng out.write(0x0A) (Feed line) ở đây vì lệnh này bị coi là dữ liệu ảnh
        }
        return out.toByteArray();
    }
    /** Serpentine Jarvis–Judice–Ninke dithering with a threshold offset */
    public static Bitmap Dither_Jarvis_Judice_Ninke(Bitmap original, int threshold) {
        int width = original.getWidth();
        int height = original.getHeight();

        int[] pixels = new int[width * height];
        // A threshold of 128 leaves grey unchanged. Higher values brighten before dithering, so
        // 160 adds 32 and gives fewer black dots.
        int offset = threshold - 128;
        Bitmap mbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        original.getPixels(pixels, 0, width, 0, 0, width, height);

        int[][] PIX = new int[height + 2][width + 4];
        int gray = 0;
        for (int yv = 0; yv < height; ++yv) {
            for (int xv = 0; xv < width; ++xv) {
                // The integer weights sum to 256, so a pixel of 255 in every channel stays at 255
                // after the shift.
                gray = (((pixels[yv * width + xv] >> 16) & 0x000000FF) * 76 +
                        ((pixels[yv * width + xv] >> 8) & 0x000000FF) * 151 +
                        (pixels[yv * width + xv] & 0x000000FF) * 29) / 256;
                gray += offset;
                if (gray < 0x00) gray = 0x00;
                if (gray > 0xFF) gray = 0xFF;
                PIX[yv][xv] = gray;
            }
        }

        // JJN matrix weights
        int[][] jjn = {
                {0, 0, 0, 7, 5},
                {3, 5, 7, 5, 3},
                {1, 3, 5, 3, 1}
        };

        int gray2 = 0;

        for (int yv = 0; yv < height; ++yv) {
            // Serpentine scan: odd rows run right to left. px mirrors the offsets so the error
            // always flows ahead of the scan direction.
            boolean leftToRight = (yv % 2 == 0);
            int xStart = leftToRight ? 0 : width - 1;
            int xEnd   = leftToRight ? width : -1;
            int xStep  = leftToRight ? 1 : -1;

            for (int xv = xStart; xv != xEnd; xv += xStep) {

                gray2 = PIX[yv][xv];
                int error;

                // Quantize to black or white
                if (gray2 < 0x80) {
                    PIX[yv][xv] = 0;
                    error = gray2 - 0;
                } else {
                    PIX[yv][xv] = 255;
                    error = gray2 - 255;
                }

                // diffusion
                for (int j = 0; j < 3; j++) {
                    for (int i = -2; i <= 2; i++) {

                        int w = jjn[j][i + 2];
                        // Zero weights mark the current pixel and the pixels already quantized on
                        // this row, which must not change.
                        if (w == 0) continue;

                        int px = leftToRight ? xv + i : xv - i;
                        int py = yv + j;

                        if (px < 0 || px >= width || py >= height) continue;

                        // Each share truncates toward zero. Clamping after every addition keeps
                        // PIX within 0..255, which jarvisJudiceNinke does not do.
                        PIX[py][px] += w * error / 48;

                        if (PIX[py][px] < 0) PIX[py][px] = 0;
                        if (PIX[py][px] > 255) PIX[py][px] = 255;
                    }
                }
            }
        }

        for (int yv = 0; yv < height; ++yv) {
            for (int xv = 0; xv < width; ++xv) {
                pixels[yv * width + xv] = PIX[yv][xv] < 128 ? Color.BLACK : Color.WHITE;
            }
        }

        // The result is written in one bulk call, which replaces per-pixel setPixel.
        mbitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return mbitmap;
    }

    /**Brightness*/
    public static Bitmap adjustBrightness(Bitmap src, int value) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = src.getPixel(x, y);
                // The same offset is added to each channel and clamped. Alpha is dropped because
                // Color.rgb is opaque.
                int r = clamp(Color.red(c) + value);
                int g = clamp(Color.green(c) + value);
                int b = clamp(Color.blue(c) + value);
                out.setPixel(x, y, Color.rgb(r, g, b));
            }
        }
        return out;
    }
    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /**Despeckle */
    public static Bitmap despeckle(Bitmap input) {
        int w = input.getWidth();
        int h = input.getHeight();

        // Removals go to a mutable copy while counts are read from input, so a cleared dot does
        // not change its neighbours' counts.
        Bitmap output = input.copy(input.getConfig(), true);

        // Border pixels lack a full set of 8 neighbours and are never changed.
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {

                int center = input.getPixel(x, y);

                // Only an exact, opaque Color.BLACK matches, as produced by the dither methods.
                // Near-black or translucent pixels are left alone.
                if (center == Color.BLACK) { // chỉ xử lý điểm đen
                    int whiteCount = 0;

                    // kiểm tra 8 pixel xung quanh
                    for (int oy = -1; oy <= 1; oy++) {
                        for (int ox = -1; ox <= 1; ox++) {
                            if (ox == 0 && oy == 0) continue;
                            int nb = input.getPixel(x + ox, y + oy);
                            if (nb == Color.WHITE) whiteCount++;
                        }
                    }

                    // nếu đa số xung quanh là trắng → xoá đốm đen
                    if (whiteCount >= 7) {
                        output.setPixel(x, y, Color.WHITE);
                    }
                }
            }
        }

        return output;
    }



    /**Increase contrast*/
    public static Bitmap increaseContrast(Bitmap src, float factor) {
        int width = src.getWidth();
        int height = src.getHeight();
        Bitmap dst = Bitmap.createBitmap(width, height, src.getConfig());

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = src.getPixel(x, y);

                // Values are stretched around 128. With factor 2, 200 becomes 272 (clamped to 255)
                // and 100 becomes 72. Factor 1 leaves the image unchanged, and factors below 1
                // flatten it.
                int r = (int)((Color.red(pixel) - 128) * factor + 128);
                int g = (int)((Color.green(pixel) - 128) * factor + 128);
                int b = (int)((Color.blue(pixel) - 128) * factor + 128);

                r = truncate(r);
                g = truncate(g);
                b = truncate(b);

                dst.setPixel(x, y, Color.rgb(r, g, b));
            }
        }
        return dst;
    }

    /**Giữ giá trị trong khoảng 0–255*/
    private static int truncate(int value) {
        if (value < 0) return 0;
        if (value > 255) return 255;
        return value;
    }
}
