package net.obdalin.malbum;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.ImageIO;

/**
 * AlbumImage.java<br><br>
 *
 * This class contains info about each image in the ImageList. <br>
 * <b>width</b> and <b>height</b> of the image. <br>
 * The <b>file</b> references the image file. <br>
 * The <b>caption</b> is this image's string description. <br>
 * The <b>preview</b> is a scaled version (at most 320x320). <br><br>
 *
 */
@SuppressWarnings({"serial"})
public class AlbumImage implements Serializable {

    private File _file;                 //The actual image
    private String _caption;            //User given description to image
    // Transient, so it is not serialized; after deserialization it is null and getPreview rereads
    // the file.
    private transient BufferedImage _preview;          //Scaled version for display like in GUI

    private int width;                  //Width of the preview
    private int height;                 //Height of the preview
    private int _maxDim;                //Max dimension of a preview

    public AlbumImage(File f) {
        commonInit(f, "");
    }


    public AlbumImage(File f, String caption) {
        commonInit(f, caption);
    }

    // shared constructor code
    private void commonInit(File f, String caption) {
        _file = f;
        _caption = caption;
        _maxDim = 320;
        _preview = null;
        // Builds the preview at once, so constructing an AlbumImage reads and scales the whole
        // file.
        getPreview();
    }


    /*
     ******** Recurring Accesors ********
     */

    /**
     * Return caption text.
     */
    public String getCaption() {
        return _caption;
    }


    /**
     * Return contained File.
     */
    public File getFile() {
        return _file;
    }


    /**
     * Returns a preview (BufferedImage Scaled version for display). Draws it if neccessary.
     */
    public BufferedImage getPreview() {
        if (_preview == null) {
            double scale;
            BufferedImage orig = null;

            // load a new BufferedImage
            try {
                orig = ImageIO.read(_file);
            } catch (IOException e) {
                System.err.println(e);
                System.err.println("AlbumImage: Could not read: " + _file.getName());
            }
            // ImageIO.read returns null for a file it cannot decode; such a file has no preview.
            if (orig == null) {
                return null;
            }

            // what're the scaling values
            width = orig.getWidth(null);
            height = orig.getHeight(null);
            // Fits the longer side to _maxDim; a square image uses height. 1600x1200 gives
            // 320/1600 = 0.2, so 320x240; 600x900 gives 320/900, so 213x320. Smaller images are
            // enlarged: 160x100 becomes 320x200.
            scale = (double) _maxDim / (double) height;
            if (width > height) {
                scale = (double) _maxDim / (double) width;
            }

            // now scale the BufferedImage
            width *= scale;
            height *= scale;
            _preview = toBufferedImage(orig.getScaledInstance(width, height, Image.SCALE_FAST));
            orig = null;
        }    // end if()
        return _preview;
    }


    /**
     * Set the caption text.
     */
    public void setCaption(String s) {
        _caption = s;
    }


    /**
     * Set a new File for this AlbumImage.
     */
    public void setFile(File f) {
        // Resets the caption to empty and rebuilds the preview from the new file.
        commonInit(f, "");
    }


    /**
     * Converts an Image object (which is not guaranteed to be loaded at this point)
     * to a BufferedImage object.
     *
     * @param image the image to convert
     */
    public static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }

        // Create an opaque RGB buffered image
        // TYPE_INT_RGB has no alpha channel, so any transparency is dropped.
        BufferedImage bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);

        // Copy image to buffered image
        Graphics g = bimage.createGraphics();

        // Paint the image onto the buffered image
        g.drawImage(image, 0, 0, null);
        g.dispose();

        return bimage;
    } // toBufferedImage()


    /**
     * toString of an AlbumImage instance returns the filename.
     */
    @Override
    public String toString() {
        return _file.getName();
    }

}	// end AlbumImage
