import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    public static GameCanvas     canvas    = null;
    public static GameMIDlet     instance;
    public static boolean      splashShown  = false;
    /** Set from the second token of /config.test (1 = on). */
    public static       boolean  smoothResize;
    private static      int[]    tempPixels;
    private static      int[]    rowSourceX;
    private static      int[]    rowSourceY;
    private static      Thread   thread;
    private static      Runnable runnable;
    private static      boolean  running, paused;
    private static final Vector<Image>  images = new Vector<Image>();
    private static      Image    tempImage = null;
    /** 1 menu, 2 loading, 3 game. */
    public static int appState = 1;
        
    /**
     * Constructs a new {@code GameMIDlet}.
     * Reads the settings, creates the canvas and stores a reference to this midlet.
     */
    public GameMIDlet()
    {
        // Read settings from /config.test
        InputStream f = this.getClass().getResourceAsStream("/config.test");
        // Both settings are whitespace-separated integers in /config.test. A missing file, or a
        // token that is not a number, makes the constructor throw.
        GameCanvas.menuKey = Integer.parseInt(readToken(f));
        smoothResize = (Integer.parseInt(readToken(f)) == 1);
	try{
	    f.close();
	}catch(IOException e){
            e.printStackTrace();
        }
        canvas   = new GameCanvas();
        instance = this;
    }
    /**
     * Shows the canvas and starts the game loop thread.
     */
    public final void startApp()
    {
        Display.getDisplay(this).setCurrent(canvas);
        onStart();
    }
    /**
     * Called when the MIDlet is entering the Paused state.
     * The canvas is set as the current displayable and the game is marked as paused.
     */
    public final void pauseApp()
    {
        Display.getDisplay(this).setCurrent(canvas);
        onPause();
    }
    /**
     * Called at the end of the MIDlet.
     * Calls the {@code onStop} method, releases the canvas images and the canvas, and notifies that the MIDlet has been destroyed.
     */
    public final void destroyApp(boolean unconditional)
    {
        onStop();
        // The canvas images are released before the reference to the canvas is dropped, and the
        // game loop is told to stop first.
        GameCanvas.releaseImages();
        canvas = null;
        notifyDestroyed();
    }
    /**
     * Starts the game loop thread if it is not already running.
     */
    public static void onStart()
    {
        running = true;
        paused = false;
        // A second call while the thread exists only resets the flags, so a resume after pause
        // reuses the same loop.
        if (thread == null) {
            runnable = new GameLoop();
            thread = new Thread(runnable);
            thread.start();
        }
    }
    /** Marks the game as paused. */
    public static void onPause()
    {
        paused = true;
    }
    /**
     * Signals the game loop to stop and drops the references to the thread.
     */
    public static void onStop()
    {
        running = false;
        // Clearing thread lets a later onStart create a new loop; the old thread is not joined
        // here and ends only when it observes running == false.
        thread = null;
        runnable = null;
    }
    
    /**
     * Splits a string at the given delimiter; spaces are dropped.
     */
    public static String[] split(String source, char delimiter)
    {
        Vector<String> arrList = null;
        String word = "";
        if (source!=null)
        {
            arrList = new Vector<String>();
            // Split words
            for (int c=0; c<source.length(); c++)
            {
                if (source.charAt(c)==delimiter)
                {
                    arrList.addElement(word);
                    word = "";
                }
                else if (source.charAt(c)!=' ')
                    word += source.charAt(c);
            }
            // Only the last word is trimmed. Earlier words never hold spaces, because spaces are
            // skipped when they are read. An empty source yields one empty string, and a null
            // source throws at arrList.size().
            arrList.addElement(word.trim());
        }
        String[] result = new String[arrList.size()];
        arrList.copyInto(result);
        arrList.removeAllElements();
        return result;
    }
    /**
     * Rotates by backward mapping: each destination pixel looks up its source pixel around the two
     * image centres, with integer arithmetic throughout.
     */
    public static int[] rotate(int[] src_pixels, int src_width, int src_height, int[] dim, int RotationAngle)
    {
        int   c;
        int   dst_width;
        int   dst_height;
        int   cosRotationAngle;
        int   sinRotationAngle;
        int   centerX;
        int   rotatedCenterX;
        int   centerY;
        int   rotatedCenterY;
        int   maxWidth, maxHeight;
        int   destWidth, destHeight;
        int   maxSourceIndex, sourceIndex;
        int   columnSourceX, columnSourceY, sourceX;
        int[] destPixels;
        //
        // Calculate center of source image:
        centerX = src_width >> 1;
        centerY = src_height >> 1;
        //
        // Calculate sine and cosines of rotation angles:
        cosRotationAngle = Trig.cos(RotationAngle);
        sinRotationAngle = Trig.sin(RotationAngle);
        //
        // Calculate approximate size of rotated image:
        dst_width  = ((Math.abs(cosRotationAngle) * src_width) + (Math.abs(sinRotationAngle) * src_height)) / 1000;
        dst_height = ((Math.abs(cosRotationAngle) * src_height) + (Math.abs(sinRotationAngle) * src_width)) / 1000;
        
        rotatedCenterX = dst_width>>1;
        rotatedCenterY = dst_height>>1;
        destWidth = dst_width;
        destHeight = dst_height;
        // dim must have at least two elements; it receives the width and height that the caller
        // needs to interpret the returned array.
        dim[0]=dst_width;
        dim[1]=dst_height;
        

        maxSourceIndex = src_pixels.length-1;
        maxHeight = dst_height - 1;
        maxWidth = src_width-1;
        sourceIndex=0;
        destPixels = tempPixels = new int[destWidth*destHeight];
        
        // Per-row source offsets are computed once here so the column loop only adds its own term;
        // both arrays are replaced on every call, and so is tempPixels.
        rowSourceX = new int[dst_height];
        rowSourceY = new int[dst_height];
        for (c = 0; c < dst_height; c++)
        {
            int nb = (c - rotatedCenterY);
            rowSourceX[c] = (nb * sinRotationAngle)/1000 + centerX;
            rowSourceY[c] = (nb * cosRotationAngle)/1000 + centerY;
        }
        for (int d = -1; ++d < destWidth; )
        {
            int nb = (d - rotatedCenterX);
            columnSourceX = (nb * cosRotationAngle)/1000;
            columnSourceY = (nb * sinRotationAngle)/1000;
            // The inner loop stops at maxHeight (dst_height - 1), so the last destination row is
            // never written and stays 0 (fully transparent).
            for (c = -1; ++c < maxHeight; )
            {
                sourceX = columnSourceX + rowSourceX[c];
                // A column test alone is not enough: a row outside the source still yields an
                // index, which the range check on sourceIndex then rejects. Destination pixels that
                // map outside the source keep the array default of 0.
                if (sourceX >= 0 && sourceX <= maxWidth)
                {
                    sourceIndex = sourceX + (rowSourceY[c] - columnSourceY) * src_width;
                    if (sourceIndex >= 0 && sourceIndex <= maxSourceIndex)
                    {
                        destPixels[(d + (c * destWidth))] = src_pixels[sourceIndex];
                    }
                }
            }
        }
        return destPixels;
    }
    /**
     * Rotates the image represented by the 1-dimensional source array by the given angle.
     * The parameters src_width and src_height represent the original image size.
     * The size of the generated bitmap is passed back in dim, where the first element contains the new width and the second element contains the new height.
     * The returned 1-dimensional array represents the destination bitmap.
     * No checkings are being made, so it is up to the caller to pass valid parameters.
     */
    public static int[] rotate(int[] src_pixels, int src_width, int src_height, int RotationAngle, int[] dim)
    {
        return rotate(src_pixels, src_width, src_height, dim, RotationAngle);
    }
   /**
    * Smooths the pixels in place with a 3x3 box filter; newWidth is the row width.
    */
    public final static void smooth(int[] d_pix, int newWidth)
    {
        int y     = newWidth+1;
        int yMax  = d_pix.length-1-newWidth;
        // Only pixels with a full row above and below are filtered, and the first and last pixel
        // of every row also take neighbours from the adjacent row. Because the filter works in
        // place, each pixel reads neighbours that were already smoothed earlier in the pass.
        for (; y < yMax; y++) {
            // Unpack the channels of the 3x3 neighbourhood:
            int a    = (d_pix[y]               >>> 24);
            int pr   = (d_pix[y-1-newWidth]    >> 16) & 0xFF;
            int pg   = (d_pix[y-1-newWidth]    >>  8) & 0xFF;
            int pb   =  d_pix[y-1-newWidth]           & 0xFF;
            int cr   = (d_pix[y-newWidth]      >> 16) & 0xFF;
            int cg   = (d_pix[y-newWidth]      >>  8) & 0xFF;
            int cb   =  d_pix[y-newWidth]             & 0xFF;
            int nr   = (d_pix[y+1-newWidth]    >> 16) & 0xFF;
            int ng   = (d_pix[y+1-newWidth]    >>  8) & 0xFF;
            int nb   =  d_pix[y+1-newWidth]           & 0xFF;
            int pr0  = (d_pix[y-1]             >> 16) & 0xFF;
            int pg0  = (d_pix[y-1]             >>  8) & 0xFF;
            int pb0  =  d_pix[y-1]                    & 0xFF;
            int cr0  = (d_pix[y]               >> 16) & 0xFF;
            int cg0  = (d_pix[y]               >>  8) & 0xFF;
            int cb0  =  d_pix[y]                      & 0xFF;
            int nr0  = (d_pix[y+1]             >> 16) & 0xFF;
            int ng0  = (d_pix[y+1]             >>  8) & 0xFF;
            int nb0  =  d_pix[y+1]                    & 0xFF;
            int pr2  = (d_pix[y-1+newWidth]    >> 16) & 0xFF;
            int pg2  = (d_pix[y-1+newWidth]    >>  8) & 0xFF;
            int pb2  =  d_pix[y-1+newWidth]           & 0xFF;
            int cr2  = (d_pix[y+newWidth]      >> 16) & 0xFF;
            int cg2  = (d_pix[y+newWidth]      >>  8) & 0xFF;
            int cb2  =  d_pix[y+newWidth]             & 0xFF;
            int nr2  = (d_pix[y+1+newWidth]    >> 16) & 0xFF;
            int ng2  = (d_pix[y+1+newWidth]    >>  8) & 0xFF;
            int nb2  =  d_pix[y+1+newWidth]           & 0xFF;
            // Smooth
            d_pix[y]=((((pr+cr+nr+pr0+cr0+nr0+pr2+cr2+nr2)/9)<<16) |
                      (((pg+cg+ng+pg0+cg0+ng0+pg2+cg2+ng2)/9)<<8)  |
                       ((pb+cb+nb+pb0+cb0+nb0+pb2+cb2+nb2)/9) | (a<<24));
        }
    }
    /**
     * Replaces the first occurrence of a substring in the given input string with the given string.
     */
    public static String replace(String org, String target, String replacement)
    {
        int i;
        if ((i = org.indexOf(target)) != -1)
	{
            final int len = i + target.length();
            final StringBuffer str = new StringBuffer();
            str.append(org.substring(0, i));
            str.append(replacement);
            str.append(org.substring(len, org.length()));
            return str.toString();
        }
        else return org;
    }
    /**
     * Reads a token from an InputStream, ended by whitespace or the end of the stream.
     */
    private static String readToken(InputStream in) 
    {
        int x = -1;
        StringBuffer str = new StringBuffer();
        while (true) {
            try {
                x = in.read();
            } catch(IOException e) {
                e.printStackTrace();
            }
            // Whitespace (a space, tab, newline or return) ends a token, and whitespace before it is
            // skipped, so "\r\n" separates like a space. If read() throws, x keeps its previous
            // value, so an error on the very first read ends the token as if the stream had ended.
            if (x == -1 || (x <= 0x20 && str.length() > 0))
                return str.toString();
            if (x > 0x20)
                str.append((char)x);
        }
    }

    public static int HSBtoRGB(Collision col)
    {
        float hue   = col.x;
        float sat   = col.y / 100.0f;
        float val   = col.z / 100.0f;
        float red   = 0, green = 0, blue = 0, position;
        float fraction, p, q, t;
        int   rgb   = 0, base;

        // A zero saturation gives grey directly, so the hue is never used for a grey.
        if (sat <= 0.0f)
        {
            rgb = (int)(val * 255.0f);
            if (rgb > 255) rgb = 255;
            return (rgb<<16) | (rgb<<8) | rgb;
        }
        else if (val <= 0.0f)
            return 0;
            
        // The hue is in degrees; dividing by 60 gives the position, whose whole part is the sector
        // (base). Example: hue 150 gives 2.5, so the sector is 2 and the fraction is 0.5.
        position = (hue/60.0f);
        base = (int)(position % 6);

        fraction = (float)(position - Math.floor(position));
        p = val * (1.0f - sat);
        q = val * (1.0f - (fraction * sat));
        t = val * (1.0f - (sat * (1.0f - fraction)));
        // Outside the six sectors red keeps the position.
        red = position;

        switch(base)
        {
            case 0:
                red   = val;
                green = t;
                blue  = p;
                break;

            case 1:
                red   = q;
                green = val;
                blue  = p;
                break;

            case 2:
                red   = p;
                green = val;
                blue  = t;
                break;

            case 3:
                red   = p;
                green = q;
                blue  = val;
                break;

            case 4:
                red   = t;
                green = p;
                blue  = val;
                break;

            case 5:
                red   = val;
                green = p;
                blue  = q;
                break;
        }

        rgb = (int)(255.0f*red);
        if (rgb > 255) rgb = 255;
        // fraction and base are reused here as the green and blue bytes.
        fraction = (int)(255.0f*green);
        if (fraction > 255) fraction = 255;
        base   = (int)(255.0f*blue);
        if (base > 255) base = 255;
        
        return (rgb<<16)|((int)fraction<<8)|(base);
    }
    public static Collision RGBtoHSB(int r, int g, int b, boolean useInts)
    {
        int    rgbMin, rgbMax;

        rgbMax = ((r > g) ? r : g);
        if (b > rgbMax)
            rgbMax = b;
        rgbMin = ((r < g) ? r : g);
        if (b < rgbMin)
            rgbMin = b;
        if (useInts)
        {
            float h = 0, value, rgbDelta, s;
            rgbDelta = rgbMax - rgbMin;
            h = 0;
            value = rgbMax;
            value = value / 255.0f;
            s     = 0.0f;
            if (rgbMax != 0.0f)
            {
                s = rgbDelta / rgbMax;
            }
            // For greys the hue is set to -60, which the wrap below turns into 300 degrees.
            if (s!=0.0)
            {
                if (r==rgbMax)
                    h = ( g - b ) / rgbDelta;
                else if (g==rgbMax)
                    h = 2.0f + ( b - r ) / rgbDelta;
                else if (b==rgbMax)
                    h = 4.0f + ( r - g ) / rgbDelta;
                h *= 60.0f;
            }
            else h = -60.0f;
            if (h<0.0f)
                h = 360.0f + h;

            return new Collision((int)h, (int)(s * 100.0f), (int)(value * 100.0f));
        }
        else
        {
            float h, v, s;
            float range, rc, gc, bc;
            v = rgbMax / 255.0f;
            if (rgbMax != 0)
                s = (float)(rgbMax - rgbMin) / rgbMax;
            else
                s = 0.0f;
   
            // Hue in the range 0..1
            if (s == 0.0f)
               h = -1.0f;
            else
            {
               range = rgbMax - rgbMin;
               rc = (rgbMax - r) / range;
               gc = (rgbMax - g) / range;
               bc = (rgbMax - b) / range;
   
               if (r==rgbMax)
                 h = (bc - gc) / 6.0f;
               else if (g==rgbMax)
                 h = (rc + 2.0f - bc) / 6.0f;
               else
                 h = (gc + 4.0f - rc) / 6.0f;
            }
   
            if (h<0.0f)
               h = 1.0f + h;

            // Hue 0..1 is scaled to degrees here. Example: pure green gives h = 2/6, so the hue is
            // 120.
            return new Collision((int)(360.0f*h), (int)(s * 100.0f), (int)(v * 100.0f));
        }
    }

    public static void quickSort(String[] items, int low, int high)
    {
        int     M,K,J;
        String  JS;
        String  KS;
        String  MS;
        int     I1;
        int     L = low;
        int     R = high;
        if( R<=L ) return;
        // The pivot value is copied once, and comparisons ignore case. high is an inclusive upper
        // index.
        M = (L+R)/2;
        MS = items[M].toUpperCase();
        I1 = L;
        while (I1<=R)
        {
            // The left scan stops at high - 1, and the right scan never goes below L, so neither
            // scan can leave the range.
            for (K = I1; K < high; K++)
            {
                KS = items[K].toUpperCase();
                if (KS.compareTo(MS)<0)
                    I1 = K + 1;
                else break;
            }
            for (J = R; J > L; J--)
            {
                JS = items[J].toUpperCase();
                if (JS.compareTo(MS)>0) R = J - 1;
                else break;
            }
            if (I1<=R)
            {
                String d=items[I1];
                items[I1]=items[R];
                items[R]=d;
                I1++;
                R--;
            }
        }
        if (L<R) quickSort(items,L,R);
        if (I1<high) quickSort(items,I1,high);
    }

    public static int colorToGrayscale(int color)
    {
        int r,g,b;

        r = ((color>>16)&0xFF);
        g = ((color>>8)&0xFF);
        b = (color&0xFF);
        // This is an unweighted mean of the three channels; alpha is kept unchanged.
        r = ((r+g+b) / 3);
        return ((color & 0xFF000000) | (r<<16) | (r<<8) | r);
    }

    // Blends src_pixels into dst_pixels: mode 3 adds, mode 4 multiplies,
    // any other mode leaves dst_pixels unchanged. The result has no alpha.
    public static void blend(int mode, int[] src_pixels, int[] dst_pixels, int w, int h, int src_w, int src_h, int posX, int posY)
    {
        int   c, d, pixel, pixel2;
        for (c = 0; c < h; c++)
        {
            for (d = 0; d < w; d++)
            {
                // The bounds test uses posX and posY, but the pixel reads ignore them. With posX =
                // posY = 0, as in drawBlendImage, this clips to the overlap of the two images.
                if ((c+posY >= 0) && (c+posY < src_h) && (d+posX >= 0) && (posX + d < src_w))
                {
                    pixel  = src_pixels[(c * src_w) + d];
                    // dst_pixels has row width w, while src_pixels has row width src_w.
                    pixel2 = dst_pixels[(c * w) + d];
                    switch (mode)
                    {
                        case 3: // Add the source, weighted by its alpha
                        {
                            // The unsigned shift gives an alpha of 0..255. Example: a source red
                            // of 200 at alpha 128 adds 100.
                            int a = (pixel >>> 24);
                            dst_pixels[(c * w) + d] = (
                                    (Math.min(((pixel >> 16 & 0xFF) * a) / 255 + (pixel2 >> 16 & 0xFF), 255)<<16) |
                                    (Math.min(((pixel >> 8 & 0xFF) * a) / 255 + (pixel2 >> 8 & 0xFF), 255)<<8) |
                                     Math.min(255, ((pixel & 0xFF) * a) / 255 + (pixel2 & 0xFF))
                                     );

                            break;
                        }
                        case 4: // Multiplication
                        {
                            dst_pixels[(c * w) + d] = ((Math.min(((pixel >> 16) & 0xFF) * ((pixel2 >> 16) & 0xFF) / 255, 255)<<16) |
                                      (Math.min(((pixel >> 8) & 0xFF) * ((pixel2 >> 8) & 0xFF) / 255, 255)<<8) |
                                       Math.min((pixel & 0xFF) * (pixel2 & 0xFF) / 255, 255));
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns the new id, which is the index in images, or -1 if the image could not be created.
     * Ids are never reused: freeImage leaves a null slot, so later ids stay stable.
     */
    public static int loadImage(String filePath)
    {
        try {
            tempImage = Image.createImage(filePath);
        } catch (IOException e) {
            return -1;
        }
        images.addElement(tempImage);
        tempImage = null;
        return images.size()-1;
    }
    public static void freeImage(int id)
    {
        // The slot is kept as null so other ids do not shift. Using a freed id in any other method
        // throws a NullPointerException.
        images.setElementAt(null, id);
    }
    public static void freeAllImages()
    {
        // This clears every slot, so ids returned earlier no longer refer to these images and the
        // next loadImage starts again at 0.
        images.removeAllElements();
    }
    public static void rotateImage(int id, int rotAngle)
    {
        tempImage = images.elementAt(id);
        int pixelWidth = tempImage.getWidth();
        int pixelHeight = tempImage.getHeight();
        int[] pArray = new int[pixelWidth * pixelHeight];
        tempImage.getRGB(pArray, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight);
        tempImage = null;
        int[] dim = new int[2];
        // The rotated image is larger than the original unless the angle is a multiple of 90
        // degrees, so width and height are read back from dim.
        tempImage = Image.createRGBImage(rotate(pArray, pixelWidth, pixelHeight, rotAngle, dim), dim[0], dim[1], true);
        images.setElementAt(tempImage, id);
        tempImage = null;
    }
    public static void resizeImage(int id, int w2, int h2)
    {
        tempImage = images.elementAt(id);
        int w1 = tempImage.getWidth();
        int h1 = tempImage.getHeight();
        int[] pArray1 = new int[w1 * h1];
        tempImage.getRGB(pArray1, 0, w1, 0, 0, w1, h1);
        tempImage = null;
        int[] pArray2 = new int[w2 * h2];
        int y,x;

        // Nearest-neighbour scaling: each destination pixel takes the source pixel at the
        // proportional position. Example: shrinking 100 wide to 50 wide takes every second column.
        for (y=0; y<h2; y++)
         for (x=0; x<w2; x++)
          pArray2[(y*w2)+x]=pArray1[(((y*h1) /h2)*w1)+((x*w1)/w2)];

        tempImage = Image.createRGBImage(pArray2, w2, h2, true);
        images.setElementAt(tempImage, id);
        tempImage = null;
    }
    public static void alphaImage(int id, int alpha)
    {
        tempImage = images.elementAt(id);
        int w = tempImage.getWidth();
        int h = tempImage.getHeight();
        int[] pArray = new int[w * h];
        tempImage.getRGB(pArray, 0, w, 0, 0, w, h);
        tempImage = null;
        int c=pArray.length-1;

        // Caps the alpha of each pixel at the given value.
        for (; c>=16; c-=16)
        {
            // Unsigned right shift fetches alpha in the range 0-255 (a signed shift would make it negative when the top bit is set).
            pArray[c]=(pArray[c] & 0x00FFFFFF) | (Math.min((pArray[c  ] >>> 24),alpha)<<24);
            pArray[c-1]=(pArray[c-1] & 0x00FFFFFF) | (Math.min((pArray[c-1] >>> 24),alpha)<<24);
            pArray[c-2]=(pArray[c-2] & 0x00FFFFFF) | (Math.min((pArray[c-2] >>> 24),alpha)<<24);
            pArray[c-3]=(pArray[c-3] & 0x00FFFFFF) | (Math.min((pArray[c-3] >>> 24),alpha)<<24);
            pArray[c-4]=(pArray[c-4] & 0x00FFFFFF) | (Math.min((pArray[c-4] >>> 24),alpha)<<24);
            pArray[c-5]=(pArray[c-5] & 0x00FFFFFF) | (Math.min((pArray[c-5] >>> 24),alpha)<<24);
            pArray[c-6]=(pArray[c-6] & 0x00FFFFFF) | (Math.min((pArray[c-6] >>> 24),alpha)<<24);
            pArray[c-7]=(pArray[c-7] & 0x00FFFFFF) | (Math.min((pArray[c-7] >>> 24),alpha)<<24);
            pArray[c-8]=(pArray[c-8] & 0x00FFFFFF) | (Math.min((pArray[c-8] >>> 24),alpha)<<24);
            pArray[c-9]=(pArray[c-9] & 0x00FFFFFF) | (Math.min((pArray[c-9] >>> 24),alpha)<<24);
            pArray[c-10]=(pArray[c-10] & 0x00FFFFFF) | (Math.min((pArray[c-10] >>> 24),alpha)<<24);
            pArray[c-11]=(pArray[c-11] & 0x00FFFFFF) | (Math.min((pArray[c-11] >>> 24),alpha)<<24);
            pArray[c-12]=(pArray[c-12] & 0x00FFFFFF) | (Math.min((pArray[c-12] >>> 24),alpha)<<24);
            pArray[c-13]=(pArray[c-13] & 0x00FFFFFF) | (Math.min((pArray[c-13] >>> 24),alpha)<<24);
            pArray[c-14]=(pArray[c-14] & 0x00FFFFFF) | (Math.min((pArray[c-14] >>> 24),alpha)<<24);
            pArray[c-15]=(pArray[c-15] & 0x00FFFFFF) | (Math.min((pArray[c-15] >>> 24),alpha)<<24);
        }
        for(; c>=0; c--)
                pArray[c]=(pArray[c] & 0x00FFFFFF) | (Math.min((pArray[c] >>> 24),alpha)<<24);
        tempImage = Image.createRGBImage(pArray, w, h, true);

        images.setElementAt(tempImage, id);
        tempImage = null;
    }
    /**
     * Each pixel keeps its alpha and brightness and takes the hue and saturation of (r, g, b).
     */
    public static void colorImage(int id, int r, int g, int b)
    {
        tempImage = images.elementAt(id);
        int w = tempImage.getWidth();
        int h = tempImage.getHeight();
        int[] pArray = new int[w * h];
        tempImage.getRGB(pArray, 0, w, 0, 0, w, h);
        tempImage = null;
        Collision col = RGBtoHSB(r, g, b, true);
        for (int c = pArray.length - 1; c >= 0; c--)
        {
            Collision pixel = RGBtoHSB((pArray[c] >> 16) & 0xFF, (pArray[c] >> 8) & 0xFF, pArray[c] & 0xFF, true);
            pixel.x = col.x;
            pixel.y = col.y;
            pArray[c] = (pArray[c] & 0xFF000000) | HSBtoRGB(pixel);
        }
        tempImage = Image.createRGBImage(pArray, w, h, true);
        images.setElementAt(tempImage, id);
        tempImage = null;
    }
    public static void maskImage(int id, int r, int g, int b)
    {
        tempImage = images.elementAt(id);
        // Only the colour bits are compared, so a matching pixel is cleared whatever its alpha is.
        // r, g and b must each be 0..255, or the packed mask spills into the next channel.
        int mask = (r << 16) | (g << 8) | b;
        int w = tempImage.getWidth();
        int h = tempImage.getHeight();
        int[] pArray = new int[w*h];
        tempImage.getRGB(pArray, 0, w, 0, 0, w, h);
        tempImage = null;
        int c=w*h-1;
        for (; c>=16; c-=16)
        {
            if ((pArray[c] & 0x00FFFFFF) == mask)
                pArray[c]=0;
            if ((pArray[c-1] & 0x00FFFFFF) == mask)
                pArray[c-1]=0;
            if ((pArray[c-2] & 0x00FFFFFF) == mask)
                pArray[c-2]=0;
            if ((pArray[c-3] & 0x00FFFFFF) == mask)
                pArray[c-3]=0;
            if ((pArray[c-4] & 0x00FFFFFF) == mask)
                pArray[c-4]=0;
            if ((pArray[c-5] & 0x00FFFFFF) == mask)
                pArray[c-5]=0;
            if ((pArray[c-6] & 0x00FFFFFF) == mask)
                pArray[c-6]=0;
            if ((pArray[c-7] & 0x00FFFFFF) == mask)
                pArray[c-7]=0;
            if ((pArray[c-8] & 0x00FFFFFF) == mask)
                pArray[c-8]=0;
            if ((pArray[c-9] & 0x00FFFFFF) == mask)
                pArray[c-9]=0;
            if ((pArray[c-10] & 0x00FFFFFF) == mask)
                pArray[c-10]=0;
            if ((pArray[c-11] & 0x00FFFFFF) == mask)
                pArray[c-11]=0;
            if ((pArray[c-12] & 0x00FFFFFF) == mask)
                pArray[c-12]=0;
            if ((pArray[c-13] & 0x00FFFFFF) == mask)
                pArray[c-13]=0;
            if ((pArray[c-14] & 0x00FFFFFF) == mask)
                pArray[c-14]=0;
            if ((pArray[c-15] & 0x00FFFFFF) == mask)
                pArray[c-15]=0;
        }
        for (; c>=0; c--)
                if ((pArray[c] & 0x00FFFFFF) == mask)
                    pArray[c]=0;
        tempImage = Image.createRGBImage(pArray, w, h, true);
        images.setElementAt(tempImage, id);
        tempImage = null;
    }
    /**
     * Each non-zero flag clears the two other colour channels: r keeps only red,
     * g keeps only green and b keeps only blue. Alpha is kept.
     */
    public static void removeChannelsImage(int id, int r, int g, int b)
    {
        tempImage = images.elementAt(id);
        int w = tempImage.getWidth();
        int h = tempImage.getHeight();
        int[] pArray = new int[w*h];
        tempImage.getRGB(pArray, 0, w, 0, 0, w, h);
        tempImage = null;
        int c=pArray.length-1;
        for (; c>=16; c-=16)
        {
            // Setting more than one flag clears all three colour channels, because each mask
            // removes the channels the others keep.
            if (r!=0) { pArray[c] &= 0xFFFF0000; pArray[c-1] &= 0xFFFF0000; pArray[c-2] &= 0xFFFF0000; pArray[c-3] &= 0xFFFF0000; pArray[c-4] &= 0xFFFF0000; pArray[c-5] &= 0xFFFF0000; pArray[c-6] &= 0xFFFF0000; pArray[c-7] &= 0xFFFF0000; pArray[c-8] &= 0xFFFF0000; pArray[c-9] &= 0xFFFF0000; pArray[c-10] &= 0xFFFF0000; pArray[c-11] &= 0xFFFF0000; pArray[c-12] &= 0xFFFF0000; pArray[c-13] &= 0xFFFF0000; pArray[c-14] &= 0xFFFF0000; pArray[c-15] &= 0xFFFF0000; }
            if (g!=0) { pArray[c] &= 0xFF00FF00; pArray[c-1] &= 0xFF00FF00; pArray[c-2] &= 0xFF00FF00; pArray[c-3] &= 0xFF00FF00; pArray[c-4] &= 0xFF00FF00; pArray[c-5] &= 0xFF00FF00; pArray[c-6] &= 0xFF00FF00; pArray[c-7] &= 0xFF00FF00; pArray[c-8] &= 0xFF00FF00; pArray[c-9] &= 0xFF00FF00; pArray[c-10] &= 0xFF00FF00; pArray[c-11] &= 0xFF00FF00; pArray[c-12] &= 0xFF00FF00; pArray[c-13] &= 0xFF00FF00; pArray[c-14] &= 0xFF00FF00; pArray[c-15] &= 0xFF00FF00; }
            if (b!=0) { pArray[c] &= 0xFF0000FF; pArray[c-1] &= 0xFF0000FF; pArray[c-2] &= 0xFF0000FF; pArray[c-3] &= 0xFF0000FF; pArray[c-4] &= 0xFF0000FF; pArray[c-5] &= 0xFF0000FF; pArray[c-6] &= 0xFF0000FF; pArray[c-7] &= 0xFF0000FF; pArray[c-8] &= 0xFF0000FF; pArray[c-9] &= 0xFF0000FF; pArray[c-10] &= 0xFF0000FF; pArray[c-11] &= 0xFF0000FF; pArray[c-12] &= 0xFF0000FF; pArray[c-13] &= 0xFF0000FF; pArray[c-14] &= 0xFF0000FF; pArray[c-15] &= 0xFF0000FF; }
        }
        for (; c>=0; c--)
        {
                if (r!=0) pArray[c] &= 0xFFFF0000;
                if (g!=0) pArray[c] &= 0xFF00FF00;
                if (b!=0) pArray[c] &= 0xFF0000FF;
        }
        tempImage = Image.createRGBImage(pArray, w, h, true);
        images.setElementAt(tempImage, id);
        tempImage = null;
    }
    public static void drawImage(int id, int x, int y)
    {
        tempImage = images.elementAt(id);
        GameCanvas.backGraphics.drawImage(tempImage, x, y, Graphics.TOP|Graphics.LEFT);
        tempImage = null;
    }
    public static void drawImage(int id, int x, int y, int trans)
    {
        tempImage = images.elementAt(id);
        GameCanvas.backGraphics.drawRegion(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), trans, x, y, Graphics.TOP|Graphics.LEFT);
        tempImage = null;
    }
    public static void drawRegion(int id, int x_src, int y_src, int width, int height, int trans, int x_dest, int y_dest)
    {
        tempImage = images.elementAt(id);
        GameCanvas.backGraphics.drawRegion(tempImage, x_src, y_src, width, height, trans, x_dest, y_dest, Graphics.TOP|Graphics.LEFT);
        tempImage = null;
    }
    public static int imageWidth(int id)
    {
        return images.elementAt(id).getWidth();
    }
    public static int imageHeight(int id)
    {
        return images.elementAt(id).getHeight();
    }
    // *************************
    // Special GFX script commands
    // *************************
    /**
     * Makes pixels with an alpha value below 127 completely transparent (0x00000000).
     */
    public static void maskBlendImage(int id)
    {
        tempImage = images.elementAt(id);
        int pixelWidth = tempImage.getWidth();
        int pixelHeight = tempImage.getHeight();
        int[] pArray = new int[pixelWidth * pixelHeight];
        tempImage.getRGB(pArray, 0, pixelWidth, 0, 0, pixelWidth, pixelHeight);
        tempImage = null;
        int c=pArray.length-1;

        for (; c>=16; c-=16)
        {
            // Alpha 127 itself is kept; values 0..126 become fully transparent.
            if ((pArray[c] >>> 24)<127) pArray[c]=0;
            if ((pArray[c-1] >>> 24)<127) pArray[c-1]=0;
            if ((pArray[c-2] >>> 24)<127) pArray[c-2]=0;
            if ((pArray[c-3] >>> 24)<127) pArray[c-3]=0;
            if ((pArray[c-4] >>> 24)<127) pArray[c-4]=0;
            if ((pArray[c-5] >>> 24)<127) pArray[c-5]=0;
            if ((pArray[c-6] >>> 24)<127) pArray[c-6]=0;
            if ((pArray[c-7] >>> 24)<127) pArray[c-7]=0;
            if ((pArray[c-8] >>> 24)<127) pArray[c-8]=0;
            if ((pArray[c-9] >>> 24)<127) pArray[c-9]=0;
            if ((pArray[c-10] >>> 24)<127) pArray[c-10]=0;
            if ((pArray[c-11] >>> 24)<127) pArray[c-11]=0;
            if ((pArray[c-12] >>> 24)<127) pArray[c-12]=0;
            if ((pArray[c-13] >>> 24)<127) pArray[c-13]=0;
            if ((pArray[c-14] >>> 24)<127) pArray[c-14]=0;
            if ((pArray[c-15] >>> 24)<127) pArray[c-15]=0;
        }
        for (; c>=0; c--)
                if ((pArray[c] >>> 24)<127) pArray[c]=0;
        tempImage = Image.createRGBImage(pArray, pixelWidth, pixelHeight, true);

        images.setElementAt(tempImage, id);
        tempImage = null;
    }
    /**
     * Blends the image into the w x h region of the back buffer at (x, y) and draws the result there.
     * {@code mode} is passed on to {@code blend}.
     */
    public static void drawBlendImage(int id, int x, int y, int w, int h, int mode)
    {
        tempImage = images.elementAt(id);
        int[] dst_pixels = new int[w * h];
        // Save imagepixels before drawing:
        GameCanvas.backBuffer.getRGB(dst_pixels, 0, w, x, y, w, h);
        int src_w = tempImage.getWidth();
        int src_h = tempImage.getHeight();
        int[] src_pixels = new int[src_w * src_h];
        tempImage.getRGB(src_pixels, 0, src_w, 0, 0, src_w, src_h);
        tempImage = null;
        // Blend rectangle with real image:
        blend(mode, src_pixels, dst_pixels, w, h, src_w, src_h, 0, 0);

        // Drawn with processAlpha false, which matches blend producing no alpha.
        GameCanvas.backGraphics.drawRGB(dst_pixels, 0, w, x, y, w, h, false);
    }
    static boolean isRunning()
    {
        return running;
    }
    static boolean isPaused()
    {
        return paused;
    }
}
