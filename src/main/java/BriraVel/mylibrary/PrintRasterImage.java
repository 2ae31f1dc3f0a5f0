/*
 * Turns an Android Bitmap into black-and-white raster bytes for the GS v 0 print command. A
 * constructor scales the image to a target width that is a multiple of 8. One of the dither
 * methods, called directly or through PrepareImage, then fills the shared pixels buffer and a
 * black-and-white copy in bm_print. getPrintImageData or getImagePacketData finally packs that
 * buffer at eight dots per byte. A dither must run before export, because export only reads
 * pixels, and each dither starts again from bm_source, so other modes and thresholds can be tried
 * on the same object.
 */
package BriraVel.mylibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PrintRasterImage {
    /**
     * Chooses the conversion that PrepareImage runs; each value maps to one Dither_ method.
     */
    public enum dither{
        floyd_steinberg,
        matrix_2x2,
        matrix_4x4,
        threshold,
        Dither_Jarvis_Judice_Ninke,
        Dither_Stucki,
    }

    /**
     * Scaled colour image that every dither copies from, so it is never overwritten with black and
     * white.
     */
    private Bitmap bm_source;
    /**
     * Result of the last dither, null until one has run.
     */
    private Bitmap bm_print;
    
    /**
     * Row-major buffer of bm_width*bm_height values, indexed x + y*bm_width; the dithers leave
     * only Color.BLACK or Color.WHITE in it, and both export methods read it.
     */
    private int[] pixels;
    private int bm_width;

    private int bm_height;

    /**
     * Caps the width at 576 dots or rounds a narrower width down to a multiple of 8, keeping the
     * aspect ratio: 1000x500 becomes 576x288 and 100x50 becomes 96x48. A resize recycles bm_in, so
     * the caller must not use it afterwards.
     */
    public PrintRasterImage(Bitmap bm_in){
        bm_source = bm_in;

        int width = bm_source.getWidth();
        int height = bm_source.getHeight();
        if(width > 576){
            int targetHeight = (int) Math.floor(height * ((float) 576 / width));
            bm_source = getResizedBitmap(bm_source, 576, targetHeight);
        }else {
            double widthInBytes = (double) width / 8;
            if(Math.floor(widthInBytes) != widthInBytes) { //width is not a multiple of 8
                int targetWidth = 8*((int) Math.floor(widthInBytes));
                // A source under 8 dots wide rounds to 0, so it is widened to 8 instead.
                if(targetWidth<=0){
                    targetWidth=8;
                }
                int targetHeight = (int) Math.floor(height * ((float) targetWidth / width));
                bm_source = getResizedBitmap(bm_source, targetWidth, targetHeight);
            }
        }
    bm_width = bm_source.getWidth();
    bm_height = bm_source.getHeight();
    pixels = new int[bm_width * bm_height];
    }

    /**
     * Scales to the width picked by widthCode. With enlarge every image ends up exactly that wide;
     * without it only wider images shrink, and narrower ones are rounded down to a multiple of 8.
     * For widthCode 0 a 300x150 source becomes 384x192 with enlarge and 296x148 without. A resize
     * recycles bm_in.
     */
    public PrintRasterImage(Bitmap bm_in, int widthCode, boolean enlarge){

        bm_source = bm_in;

        int sourceWidth = bm_source.getWidth();
        int sourceHeight = bm_source.getHeight();
        int targetWidth;

        // widthCode 0 means 384, 1 means 576, 2 means 760, and anything else falls back to 384.
        switch(widthCode){
            case 0:
                targetWidth = 384;
                break;
            case 1:
                targetWidth = 576;
                break;
            case 2:
                targetWidth = 760;
                break;
            default:
                targetWidth = 384;
        }

        int rest = sourceWidth % 8;

        // without enlarging, images narrower than the maximum keep their width rounded down to a multiple of 8
        if(!enlarge && sourceWidth <= targetWidth) {
            targetWidth = 8*(sourceWidth / 8);
        }
        // The resize is skipped only when the source is already exactly targetWidth wide.
        if(targetWidth != sourceWidth || rest != 0) {
            // Reached only without enlarge, for a source under 8 dots wide.
            if(targetWidth<=0){
                targetWidth=8;
            }
            int targetHeight = (int) Math.floor(sourceHeight * ((float) targetWidth / sourceWidth));
            bm_source = getResizedBitmap(bm_source, targetWidth, targetHeight);
        }

        bm_width = bm_source.getWidth();
        bm_height = bm_source.getHeight();
        pixels = new int[bm_width * bm_height];
    }


    /**
     * Scales by separate x and y factors with filtering off, so pixels are sampled rather than
     * smoothed. The input bitmap is recycled, so callers keep only the returned one.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        bitmap.recycle();
        return resizedBitmap;
    }

    /**
     * Null until a dither method has run; the next dither recycles the Bitmap returned here.
     */
    public Bitmap getPrintImage(){
        return this.bm_print;
    }
    /**
     * After a resize this is the scaled copy, not the Bitmap passed to the constructor.
     */
    public Bitmap getSourceImage(){
        return this.bm_source;
    }

    /**
     * Builds a single GS v 0 block for the whole image with trailing blank rows cut. The first
     * pass measures the blank tail; the second packs each row into bm_width/8 bytes.
     */
    public byte[] getPrintImageData(){
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        boolean lineHasInk = false;
        boolean emptyImageFound = false;
        int counter = 0;
        // count the trailing rows without black pixels so they can be cut off
        for(int i = 0; i < bm_height;i++){
            lineHasInk = false;
            for(int k =0; k < bm_width/8;k++){
                for(int l =0; l < 8;l++){
                    int color = pixels[((k*8)+l)
                        +i*bm_width];
                    // Color.BLACK, opaque black, is the only value the dither methods
                    // write for a dark dot. Any other value, including the zeroed buffer before
                    // PrepareImage runs, counts as no ink.
                    if (color == Color.BLACK) {
                        lineHasInk = true;
                    }
                }
            }
            // counter stays 0 on the first blank row after ink and grows on each further blank
            // row, and any inked row resets it, so only the final blank run counts.
            if(!lineHasInk  && !emptyImageFound){
                counter = 0;
                emptyImageFound = true;
            }else if(lineHasInk){
                emptyImageFound = false;
                counter = 0;
            }else{
                counter ++;
            }
        }
        // Only the exported height is trimmed; bm_height stays, so a later dither still covers
        // every row. The code counts a trailing run of n blank rows as n-1, so one blank row
        // stays: rows black, blank, blank, blank give counter 2, and 2 of the 4 rows are sent. An
        // all-blank image sends one row.
        int printHeight = bm_height-counter;

        // The header takes width in bytes and height in dots as low and high bytes: 576 dots give
        // m 72, nL 72, nH 0, and a height of 300 gives n2L 44, n2H 1.
        int m = (bm_width/8);
        byte nH = (byte) (m/256);
        byte nL = (byte) (m%256);

        byte n2H = (byte) (printHeight/256);
        byte n2L = (byte) (printHeight%256);

            // GS v 0 raster image header: width in bytes and height in dots, low byte first
            byte[] commands = new byte[]{0x1D, 'v', '0', 0x00, nL, nH, n2L, n2H};
            try {
                output.write(commands);
            } catch (IOException e) {
                e.printStackTrace();
            }
        for(int i=0;i<printHeight;i++){
            for(int k =0; k < bm_width/8;k++){
                byte imgByte = 0;
                // The leftmost of each 8 dots lands in the most significant bit, so black, six
                // whites, black packs to 0x81.
                for(int l =0; l < 8;l++){
                    int color;
                    color = pixels[(k*8)+l+bm_width*i];
                    if (color == Color.BLACK) {
                        imgByte = (byte) (imgByte << 1 | 0x1);
                    }
                    else imgByte <<= 1;
                }
                output.write(imgByte);
            }
            for(int n =0;n<20000;n++){

            }

        }
        return output.toByteArray();
    }

    /**
     * Sends the whole image, without trimming blank rows, as a series of GS v 0 blocks of at most
     * 24 rows each rather than one large block.
     */
    public byte[] getImagePacketData() {
        int width = bm_source.getWidth();
        int height = bm_source.getHeight();
        // A height that is not a multiple of 24 gets one more, shorter band for the rows left. For
        // example, height 100 gives 4 bands of 24 rows and one of 4.
        double decimal = height / 24.0;
        int minimumSplitCount = 0;

        if(Math.floor(decimal )!= decimal ) {
            minimumSplitCount = (int) Math.floor(decimal) + 1;
        }else {
            minimumSplitCount = height / 24;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // one GS v 0 raster block per band of 24 rows
        for(int j = 0; j < minimumSplitCount;j++){

            int m = bm_width/8;
            byte nH = (byte) (m/256);
            byte nL = (byte) (m%256);

            // Each band header declares the rows that the inner loop writes: 24, or fewer in the
            // last band.
            int rows = Math.min(24, height - j * 24);
            // rows never exceeds 24, so the high height byte is always 0.
            byte[] commandSegment = new byte[]{0x1D, 'v', '0', 0x00, nL, nH, (byte) rows, 0};
            try {
                output.write(commandSegment);
            } catch (IOException e) {
                e.printStackTrace();
            }
            for(int i=0;i<rows;i++){
                for(int k =0; k < width/8;k++){
                    int color;
                    byte imgByte = 0x0;
                    for(int l =0; l < 8;l++){

                        // j*24*width skips the rows of earlier bands: for width 384, band 2, row 3
                        // reads from row 51, index 19584.
                        color = pixels[(k*8)+l+bm_width*i+j*24*width];
                        imgByte <<= 1;

                        if (color == Color.BLACK) {
                            imgByte = (byte) (imgByte | 0x1);
                        }

                    }
                    output.write(imgByte);
                }
            }
        }
        return output.toByteArray();
    }
    public int getWidth(){
        return this.bm_width;
    }
    public int getHeight(){
        return this.bm_height;
    }

    /**
     * thresh shifts every gray value by thresh-128 before the comparison, so 128 leaves it
     * unchanged and higher values push dots toward white: at 160 a gray of 100 becomes 132 and
     * prints white in threshold mode. A null mode throws NullPointerException at the switch.
     */
    public void PrepareImage(dither mode, int thresh){
        switch(mode){
            case matrix_2x2:
                Dither_Matrix_2x2(thresh);
                break;
            case matrix_4x4:
                Dither_Matrix_4x4(thresh);
                break;
            case floyd_steinberg:
                Dither_Floyd_Steinberg(thresh);
                break;
            case threshold:
                Dither_Threshold(thresh);
                break;
            case Dither_Jarvis_Judice_Ninke:
                Dither_Jarvis_Judice_Ninke(thresh);
                break;
            case Dither_Stucki:
                Dither_Stucki(thresh);
                break;
        }
    }

    /**
     * Floyd-Steinberg error diffusion on a gray version of bm_source.
     */
    public void Dither_Floyd_Steinberg(int thresh){
        int clrNew = 0;
        int err = 0;

        int color;
        int newColor;
        int offset;
        int imageWidth = bm_width;
        int imageHeight = bm_height;
        offset = thresh - 128;

        // Each dither recycles the previous result before copying bm_source again, so a Bitmap
        // that getPrintImage returned earlier becomes unusable.
        if (this.bm_print != null) {
            this.bm_print.recycle();
        }
        this.bm_print = bm_source.copy(bm_source.getConfig(), true);

        // Loads the colour pixels into the shared buffer; the final loop overwrites them with
        // black or white.
        bm_print.getPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);
        color = 0;
        newColor = 0;

        // One extra column and one extra row (stride imageWidth+1) catch error pushed past the
        // right and bottom edges.
        int[] cells = new int[((imageHeight + 1) * (imageWidth + 1))];

        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                if (x != imageWidth && y != imageHeight) {
                    color = pixels[x + y * bm_width];
                    // The weights add up to 256, so white maps to 255 and black to 0 before offset
                    // is added.
                    newColor = (Color.red(color) * 76 + Color.green(color) * 151 + Color.blue(
                            color) * 29) / 256 + offset;

                } else {
                    newColor = 0;
                }
                cells[x + y * (imageWidth + 1)] = newColor;
            }
        }
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                // Each cell becomes 0 or 255 and its error spreads 7/16 right, 3/16 down-left,
                // 5/16 down and 1/16 down-right, with the divisions truncating. A gray of 100
                // gives error 100 and adds 43, 18, 31 and 6.
                clrNew =
                        (cells[x + y * (imageWidth + 1)] < 128) ? 0 : 0xff;
                    err = cells[x + y * (imageWidth + 1)] - clrNew;
                    cells[x + y * (imageWidth + 1)] = clrNew;
                    cells[x + 1 + y * (imageWidth + 1)] += (7 * err) / 16;
                    // At x 0 this index falls on the extra column of row y, so it stays inside the
                    // array.
                    cells[x - 1 + (y + 1) * (imageWidth + 1)] += (3 * err) / 16;
                    cells[x + (y + 1) * (imageWidth + 1)] += (5 * err) / 16;
                    cells[x + 1 + (y + 1) * (imageWidth + 1)] += (err) / 16;

            }
        }
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {

                // Each image cell was set to 0 or 255 when visited, and only cells not yet visited
                // receive error, so 0 here means black.
                color =
                        cells[x + y * (imageWidth + 1)] == 0
                                ? Color.BLACK
                                : Color.WHITE;

                pixels[x + y * bm_width] = color;
            }
        }
        // bm_print gets the same black and white as the pixels buffer, so getPrintImage shows what
        // export sends, apart from the trimming in getPrintImageData.
        bm_print.setPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);
    }

    /**
     * Plain cut-off at 128 after the offset, with no diffusion. The weights 76/150/30 differ
     * slightly from the 76/151/29 of the diffusion methods; both sets sum to 256.
     */
    public void Dither_Threshold(int thresh){
        int color;

        int offset;
        offset = thresh - 128;

        if (this.bm_print != null) {
            this.bm_print.recycle();
        }
        this.bm_print = bm_source.copy(bm_source.getConfig(), true);

        bm_print.getPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);

        for (int y = 0; y < bm_height; y++) {
            for (int x = 0; x < bm_width; x++) {

                color = pixels[x + y * bm_width];
                int gray = ((Color.red(color) * 76 + Color.green(color) * 150 + Color.blue(
                        color) * 30) / 256) + offset;
                if (gray < 128) {
                    gray = Color.BLACK;
                } else {
                    gray = Color.WHITE;
                }
                pixels[x + y * bm_width] = gray;
            }
        }
        bm_print.setPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);

    }

    /**
     * Ordered dither: each dot is compared with the value at its place in a repeating 2x2 tile and
     * turns black if its gray is below it. A flat gray of 100 blackens the positions holding 128
     * and 192, half the tile.
     */
    public void Dither_Matrix_2x2(int thresh){
        int color;

        int matrix[] = {0, 128, 192, 64};
        int offset;
        int imageWidth = bm_width;
        int imageHeight = bm_height;
        offset = thresh - 128;

        if (this.bm_print != null) {
            this.bm_print.recycle();
        }
        this.bm_print = bm_source.copy(bm_source.getConfig(), true);

        bm_print.getPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);

        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {

                color = pixels[x + y * bm_width];
                // Row-major place in the tile: x 1, y 1 gives index 3 and threshold 64.
                int index = ((y % 2) * 2) + (x % 2);
                int grayPixel = ((Color.red(color) * 76 + Color.green(color) * 150 + Color.blue(
                        color) * 30) / 256) +
                        offset;

                if (grayPixel < matrix[index]) {
                    grayPixel = Color.BLACK;
                } else {
                    grayPixel = Color.WHITE;
                }
                pixels[x + y * bm_width] = grayPixel;
            }
        }
        bm_print.setPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);
    }
    /**
     * Works like the 2x2 method with a 4x4 tile of the values 0 to 240 in steps of 16; a flat gray
     * of 100 blackens the 9 of 16 positions whose value is above 100.
     */
    public void Dither_Matrix_4x4(int thresh){

        int color;

        int matrix[] = {0, 128, 32, 160,
                192, 64, 224, 96,
                48, 176, 16, 144,
                240, 112, 208, 80};

        int offset;
        int imageWidth = bm_width;
        int imageHeight = bm_height;
        offset = thresh - 128;

        if (this.bm_print != null) {
            this.bm_print.recycle();
        }
        this.bm_print = bm_source.copy(bm_source.getConfig(), true);

        bm_print.getPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);

        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {

                color = pixels[x + y * bm_width];
                int index = ((y % 4) * 4) + (x % 4);
                int grayPixel = ((Color.red(color) * 76 + Color.green(color) * 150 + Color.blue(
                        color) * 30) / 256) + offset;

                if (grayPixel < matrix[index]) {
                    grayPixel = Color.BLACK;
                } else {
                    grayPixel = Color.WHITE;
                }
                pixels[x + y * bm_width] = grayPixel;
            }
        }
        bm_print.setPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);

    }

    /**
     * Jarvis-Judice-Ninke error diffusion: each error spreads over 12 neighbours in the current
     * row and the two rows below, with weights that sum to 48.
     */
    public void Dither_Jarvis_Judice_Ninke(int thresh){
        int clrNew = 0;
        int err = 0;
        int color;
        int newColor;
        int offset;
        int imageWidth = bm_width;
        int imageHeight = bm_height;
        offset = thresh - 128;

        if (this.bm_print != null) {
            this.bm_print.recycle();
        }
        this.bm_print = bm_source.copy(bm_source.getConfig(), true);

        bm_print.getPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);
        color = 0;
        newColor = 0;

        // A one-cell border on every side (stride imageWidth+2); image pixel (x, y) sits at cell
        // (x+1, y+1).
        int[] cells = new int[((imageHeight + 2) * (imageWidth + 2))];

        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {

                color = pixels[x + y * bm_width];

                newColor = (Color.red(color) * 76 + Color.green(color) * 151 + Color.blue(color) * 29)
                        / 256 + offset;
                cells[(x + 1) + (y + 1) * (imageWidth + 2)] = newColor;
            }
        }


        // The loop visits cells 1 to imageWidth-1 in rows 1 to imageHeight-1, which are image
        // columns 0 to imageWidth-2 and rows 0 to imageHeight-2. The last image column and row get
        // error but are only thresholded at the end. These bounds keep x+2 and y+2 inside the
        // border, and at x 1 the x-2 index lands on the right border cell of the row above.
        for (int y = 1; y < imageHeight; y++) {

            for (int x = 1; x < imageWidth; x++) {
                clrNew =
                        (cells[x + y * (imageWidth+2)] < 128) ? 0 : 0xff;
                err = cells[x + y * (imageWidth+2)] - clrNew;
                // Roll error along...
                cells[x + y * (imageWidth+2)] = clrNew;

                // An error of 96 adds 14 and 10 to the next two cells of this row.
                cells[x + 1 + y * (imageWidth+2)] += (7 * err) / 48;
                cells[x + 2 + y * (imageWidth+2)] += (5 * err) / 48;

                cells[x - 2 + (y + 1) *(imageWidth+2)] += (3 * err) / 48;
                cells[x-1 + (y + 1) *(imageWidth+2)] += (5 * err) / 48;
                cells[x + (y + 1) *(imageWidth+2)] += (7 * err) / 48;
                cells[x+1 + (y + 1) *(imageWidth+2)] += (5 * err) / 48;
                cells[x+2 + (y + 1) *(imageWidth+2)] += (3 * err) / 48;

                cells[x-2 + (y + 2) *(imageWidth+2)] += (err) / 48;
                cells[x-1 + (y + 2) *(imageWidth+2)] += (3 * err) / 48;
                cells[x + (y + 2) *(imageWidth+2)] += (5 * err) / 48;
                cells[x+1 + (y + 2) *(imageWidth+2)] += (3 * err) / 48;
                cells[x+2 + (y + 2) *(imageWidth+2)] += (err) / 48;

            }
        }
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {

                // Visited cells hold 0 or 255 while the last column and row still hold raw gray,
                // so the test is against 128 rather than 0.
                color =
                        cells[(x+1) + (y+1) * (imageWidth+2) ] < 128
                                ? Color.BLACK
                                : Color.WHITE;

                pixels[x + y * bm_width] = color;
            }
        }
        bm_print.setPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);
    }

    /**
     * Stucki error diffusion with the same layout and loop bounds as the Jarvis-Judice-Ninke
     * method, but with weights 8 and 4 on the current row, 2-4-8-4-2 and 1-2-4-2-1 below, summing
     * to 42.
     */
    public void Dither_Stucki(int thresh){
        int clrNew = 0;
        int err = 0;
        int color;
        int newColor;
        int offset;
        int imageWidth = bm_width;
        int imageHeight = bm_height;
        offset = thresh - 128;

        if (this.bm_print != null) {
            this.bm_print.recycle();
        }
        this.bm_print = bm_source.copy(bm_source.getConfig(), true);

        bm_print.getPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);
        color = 0;
        newColor = 0;

        int[] cells = new int[((imageHeight + 2) * (imageWidth + 2))];

        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {

                color = pixels[x + y * bm_width];

                newColor = (Color.red(color) * 76 + Color.green(color) * 151 + Color.blue(color) * 29)
                        / 256 + offset;
                cells[(x + 1) + (y + 1) * (imageWidth + 2)] = newColor;
            }
        }


        for (int y = 1; y < imageHeight; y++) {

            for (int x = 1; x < imageWidth; x++) {
                clrNew =
                        (cells[x + y * (imageWidth+2)] < 128) ? 0 : 0xff;
                err = cells[x + y * (imageWidth+2)] - clrNew;
                // Roll error along...
                cells[x + y * (imageWidth+2)] = clrNew;

                // An error of 84 adds 16 to the right, 8 two cells to the right and, further down,
                // 16 straight below.
                cells[x + 1 + y * (imageWidth+2)] += (8 * err) / 42;
                cells[x + 2 + y * (imageWidth+2)] += (4 * err) / 42;

                cells[x - 2 + (y + 1) *(imageWidth+2)] += (2 * err) / 42;
                cells[x-1 + (y + 1) *(imageWidth+2)] += (4 * err) / 42;
                cells[x + (y + 1) *(imageWidth+2)] += (8 * err) / 42;
                cells[x+1 + (y + 1) *(imageWidth+2)] += (4 * err) / 42;
                cells[x+2 + (y + 1) *(imageWidth+2)] += (2 * err) / 42;

                cells[x-2 + (y + 2) *(imageWidth+2)] += (err) / 42;
                cells[x-1 + (y + 2) *(imageWidth+2)] += (2 * err) / 42;
                cells[x + (y + 2) *(imageWidth+2)] += (4 * err) / 42;
                cells[x+1 + (y + 2) *(imageWidth+2)] += (2 * err) / 42;
                cells[x+2 + (y + 2) *(imageWidth+2)] += (err) / 42;

            }
        }
        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {

                color =
                        cells[(x+1) + (y+1) * (imageWidth+2) ] < 128
                                ? Color.BLACK
                                : Color.WHITE;

                pixels[x + y * bm_width] = color;
            }
        }
        bm_print.setPixels(pixels, 0, bm_width, 0, 0, bm_width, bm_height);
    }

}
