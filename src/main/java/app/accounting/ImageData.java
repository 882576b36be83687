/*
 * Holds the encoded bytes of an image and serves it as an AWT Image by delegating each Image
 * method to a lazily decoded copy. decodeImage() decodes the bytes once and keeps the result
 * softly reachable, decoding again if memory pressure clears it. flatten() builds a grayscale twin
 * ImageData once and keeps it for the object's lifetime. draw() chooses between the original and
 * the twin according to the orientation's colour setting and output kind. All cache reads and
 * writes go through the same guard, and flatten() calls decodeImage() while already holding it.
 */
package app.accounting;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import lib.util.Diagnostics;
import lib.util.LockHandle;
import lib.util.Mutex;

/**
 * Imagen embebida en un documento APL a partir de sus bytes (JPEG, PNG, etc.).
 *
 * La imagen decodificada se guarda en una SoftReference. flatten() genera bajo demanda
 * una copia en escala de grises, codificada como JPEG si el original lo es y si no como PNG.
 * El acceso a las cachés se protege con un Mutex (reentrante).
 */
public class ImageData extends Image
{
    /**
     * Guards both cachedImage and flattenedCopy. flatten() takes it again through decodeImage()
     * and pixelWidth(), which relies on the guard being reentrant.
     */
    private final Mutex guard;
    private final byte[] data;
    private SoftReference cachedImage;
    /**
     * Created at most once and then reused by every later flatten() call.
     */
    private ImageData flattenedCopy;
    
    /**
     * Null data fails immediately, so isJpeg() and decodeImage() can assume a byte array.
     */
    public ImageData(final byte[] data) {
        this.guard = new Mutex();
        if (data == null) {
            throw new NullPointerException();
        }
        this.data = data;
    }
    
    /**
     * Used by flatten() to give the grayscale copy its already-rendered image, so its first draw
     * does not decode the bytes just encoded.
     */
    private ImageData(final byte[] data, final Image img) {
        this(data);
        if (img == null) {
            throw new NullPointerException();
        }
        this.cachedImage = new SoftReference(img);
    }
    
    public byte[] getData() {
        return this.data;
    }
    
    private Image decodeImage() {
        final LockHandle scope = this.guard.acquire();
        Throwable t = null;
        try {
            // The cache is empty both before the first call and after the garbage collector clears
            // the soft reference, and either case leads to decoding again.
            Image result = (this.cachedImage == null) ? null : (Image)this.cachedImage.get();
            if (result == null) {
                // ImageIcon loads the image before returning, so the width and height read
                // afterwards come from a loaded image.
                result = new ImageIcon(this.data).getImage();
                this.cachedImage = new SoftReference(result);
            }
            return result;
        }
        catch (Throwable t2) {
            t = t2;
            throw t2;
        }
        finally {
            if (scope != null) {
                if (t != null) {
                    try {
                        scope.close();
                    }
                    catch (Throwable t3) {
                        t.addSuppressed(t3);
                    }
                }
                else {
                    scope.close();
                }
            }
        }
    }
    
    private ImageData flatten() {
        final LockHandle scope = this.guard.acquire();
        Throwable t = null;
        try {
            if (this.flattenedCopy != null) {
                return this.flattenedCopy;
            }
            try {
                final int w = this.pixelWidth();
                final int h = this.pixelHeight();
                // Drawing into a byte-gray image converts the colours to gray. The gray pixels are
                // then copied into an RGB image, which is what gets encoded.
                final BufferedImage grayImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
                final BufferedImage rgbImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                grayImage.getGraphics().drawImage(this.decodeImage(), 0, 0, null);
                rgbImage.getGraphics().drawImage(grayImage, 0, 0, null);
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The twin keeps the original's format choice: JPEG when isJpeg() accepts the
                // data, PNG otherwise.
                ImageIO.write(rgbImage, this.isJpeg() ? "jpeg" : "png", out);
                this.flattenedCopy = new ImageData(out.toByteArray(), grayImage);
            }
            catch (IOException e) {
                // An IOException from encoding is rethrown unchecked, and flattenedCopy stays null
                // so a later call tries again.
                throw Diagnostics.toRuntimeException(e);
            }
            return this.flattenedCopy;
        }
        catch (Throwable t2) {
            t = t2;
            throw t2;
        }
        finally {
            if (scope != null) {
                if (t != null) {
                    try {
                        scope.close();
                    }
                    catch (Throwable t3) {
                        t.addSuppressed(t3);
                    }
                }
                else {
                    scope.close();
                }
            }
        }
    }
    
    public int pixelWidth() {
        return this.decodeImage().getWidth(null);
    }
    
    public int pixelHeight() {
        return this.decodeImage().getHeight(null);
    }
    
    /**
     * Draws the original when the orientation asks for colour images and the gray copy otherwise.
     * A PDF orientation with JPEG data passes the ImageData object itself rather than a decoded image.
     */
    public void draw(final Orientation orientation, final Graphics2D mg, final int x, final int y) {
        if (orientation.isPdf() && this.isJpeg()) {
            if (orientation.isColorImages()) {
                mg.drawImage(this, x, y, null);
            }
            else {
                mg.drawImage(this.flatten(), x, y, null);
            }
        }
        else {
            mg.drawImage(orientation.isColorImages() ? this.decodeImage() : this.flatten().decodeImage(), x, y, null);
        }
    }
    
    private boolean isJpeg() {
        // Checks the first four bytes against fixed signature values. Arrays shorter than four
        // bytes are never treated as JPEG.
        return this.data.length >= 4 && this.data[0] == -1 && this.data[1] == -40 && this.data[2] == -1 && this.data[3] == -32;
    }
    
    @Override
    public int getWidth(final ImageObserver observer) {
        return this.decodeImage().getWidth(observer);
    }
    
    @Override
    public int getHeight(final ImageObserver observer) {
        return this.decodeImage().getHeight(observer);
    }
    
    @Override
    public ImageProducer getSource() {
        return this.decodeImage().getSource();
    }
    
    @Override
    public Graphics getGraphics() {
        return this.decodeImage().getGraphics();
    }
    
    @Override
    public Object getProperty(final String name, final ImageObserver observer) {
        return this.decodeImage().getProperty(name, observer);
    }
}
