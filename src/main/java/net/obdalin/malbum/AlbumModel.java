package net.obdalin.malbum;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;

/**
 * The AlbumModel class proposes to represent and contain all relevant data/attributes of an Album.<br>
 * The Album information lies here, as well as the information for how it will be written out.  MAlbum
 * instance may invoke methods on this class, but all should be relevant to Album operations.
 */
@SuppressWarnings({"serial"})
public class AlbumModel extends DefaultListModel implements Serializable {


    // Write Attribs
    private File _outputDir = null;

    // HTML Attribs
    private String _title = null;
    private int _navSize;
    private int _navThumbSize = 100;
    private int _thumbSize = 150;
    private int _webSize = 800;
    private String _url = null;
    private boolean _writeCSS = true;

    // CSS Attribs
    private int _navBarWidth = 2;

    // Album Attribs
    private int _columnCount = 3;

    // The list and the model are the same object, so listeners of this DefaultListModel see every
    // add and remove.
    private DefaultListModel _imageList = this;        //This list model itself holds all of the images
    // hasImages checks this as well as size, so elements added through inherited DefaultListModel
    // methods, which leave it at -1, still count as no images.
    private int _currIndex = -1;        //The current index in the imageData list (-1 for IndexOutofBnds)


    /**
     * Constructs an instance of AlbumModel
     */
    public AlbumModel() {
        _navSize = -1;
    }


    ////////////////////////
    /// Existing Methods ///
    ////////////////////////

    public void addImage(AlbumImage ai) {
        if (ai == null) {
            throw new NullPointerException();
        }

        // Checked before adding, since afterwards the list is no longer empty; this moves the
        // index from -1 to 0 on the first image.
        if (!hasImages())           //If there were no images prior to this addition
        {
            _currIndex = 0;
        }

        _imageList.addElement(ai);
    }


    public void addImageList(ArrayList list) {
        // An empty list leaves the index at -1, so an empty album stays empty.
        if (!hasImages() && list.size() != 0)   //If there were no images prior && we're adding some
        {
            _currIndex = 0;
        }

        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            // Elements are not type-checked here; getImageAt casts them to AlbumImage.
            _imageList.addElement(iterator.next());
        }
    }


    ////////////////////////////////
    /// Encapulate Getters/Setters Accessors and Mutators ///
    ////////////////////////////////

    public int getColumnCount() {
        return _columnCount;
    }

    public void setColumnCount(int columnCount) {
        _columnCount = columnCount;
    }

    public int getNavSize() {
        return _navSize;
    }

    public void setNavSize(int i) {
        _navSize = i;
    }

    public File getOutputDir() {
        return _outputDir;
    }

    public void setOutputDir(File outputDir) {
        _outputDir = outputDir;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getURL() {
        return _url;
    }

    public void setURL(String url) {
        _url = url;
    }

    public boolean getWriteCSS() {
        return _writeCSS;
    }

    public void setWriteCSS(boolean css) {
        _writeCSS = css;
    }

    public int getThumbSize() {
        return _thumbSize;
    }

    public void setThumbSize(int thumbSize) {
        _thumbSize = thumbSize;
    }

    public int getNavThumbSize() {
        return _navThumbSize;
    }

    public void setNavThumbSize(int navThumbSize) {
        _navThumbSize = navThumbSize;
    }

    public int getWebSize() {
        return _webSize;
    }

    public void setWebSize(int webSize) {
        _webSize = webSize;
    }



    //////////////////////////////
    /// DatStructure Interfacing Methods ///
    //////////////////////////////

    /**
     * Returns the current (focused) AlbumImage object you have.
     */
    public AlbumImage getCurrentImage() {
        // Throws rather than returning null when the album is empty.
        if (!hasImages()) {
            throw new IndexOutOfBoundsException();
        }
        return getImageAt(_currIndex);
    }


    /**
     * Returns the index of the current (focused) AlbumImage.
     */
    public int getCurrentIndex() {
        return _currIndex;
    }


    /**
     * Returns the AlbumImage at the index specified.<br>
     * This is a routine used in traversing the list.
     */
    public AlbumImage getImageAt(int index) {
        if (!isInBounds(index)) {
            System.out.println(_imageList.size() + " " + _currIndex);
            throw new IndexOutOfBoundsException();
        }
        return (AlbumImage) (_imageList.get(index));
    }


    /**
     * Returns the size of the _imageList DataStructure
     */
    public int getImageCount() {
        return _imageList.size();
    }


    /**
     * Returns whether or not index is in imageData structure bounds.
     */
    private boolean isInBounds(int index) {
        // With the index at -1 no position counts as in bounds, even if the list holds elements.
        if (!hasImages()) {
            return false;
        } else if (index < 0 || index >= _imageList.size()) {
            return false;
        }

        return true;
    }


    /**
     * Returns true if DataStructure is not empty.
     */
    public boolean hasImages() {
        if (_currIndex == -1) {
            return false;
        }
        if (_imageList.size() == 0) {
            return false;
        }

        return true;
    }


    /**
     * Iterates and returns the next element in the ImageList bufferedImage.<br>
     * Returns null if none exist.
     */
    public AlbumImage next() {
        if (!hasImages()) {
            return null;
        }

        _currIndex++;
        // Wraps to the start: with 3 images, index 2 advances to 3 % 3 = 0.
        _currIndex %= _imageList.size();

        return getImageAt(_currIndex);
    }


    /**
     * Iterates and returns the prev element in the ImageList bufferedImage.<br>
     * Returns null if none exist.
     */
    public AlbumImage prev() {
        if (!hasImages()) {
            return null;
        }

        _currIndex--;

        // Wraps to the end: with 3 images, index 0 goes back to 2.
        if (_currIndex == -1) {
            _currIndex = _imageList.size() - 1;
        }

        return getImageAt(_currIndex);
    }


    /**
     * Removes the AlbumImage at the current index.<br>
     * If no more images exist, _currIndex is set to -1.
     */
    public void removeImage() {
        if (!isInBounds(_currIndex)) {
            throw new IndexOutOfBoundsException();
        }

        _imageList.remove(_currIndex);

        // Keep the index valid when the last image was removed
        if (_currIndex >= _imageList.size()) {
            // Removing index 2 of 3 leaves 2 images, so the index moves to 1; removing the only
            // image gives 0 - 1 = -1.
            _currIndex = _imageList.size() - 1;
        }

        // Once the list is empty the index is forced to -1 whatever it was.
        if (!hasImages()) {
            _currIndex = -1;
        }
    }


    /**
     * Sets the index in the buffered image list. (Used in displaying first image in local_view).
     */
    public void setIndex(int index) {
        // Throws on an empty album, so the index can only be set once images exist.
        if (!isInBounds(index)) {
            throw new IndexOutOfBoundsException();
        }

        _currIndex = index;
    }


    /**
     * Entry level main. Test purposes only
     */
    public static void main(String args[]) {
        AlbumModel model1 = new AlbumModel();

        //set the model up
        model1.setTitle("the new title");
        // Constructing the image reads screenshot.jpg from the working directory at once.
        AlbumImage img = new AlbumImage(new File("screenshot.jpg"));
        ArrayList list = new ArrayList();
        list.add(img);
        model1.addImageList(list);

        // try to write to a file
        try {
            // The model is written to and read back from model.data in the working directory.
            FileOutputStream fos = new FileOutputStream("model.data");
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(model1);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // attempt to read from a file
        AlbumModel model2 = null;
        Object obj = null;
        try {
            FileInputStream fis = new FileInputStream("model.data");
            ObjectInputStream is = new ObjectInputStream(fis);
            obj = is.readObject();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (obj instanceof AlbumModel) {
            System.out.println("woohoo!");
            model2 = (AlbumModel) obj;
            System.out.println(model2.getTitle() + " is back!!");
        }

        AlbumImage bImg = model2.getImageAt(0);
        try {
            // The preview was not serialized, so this call rereads screenshot.jpg from disk.
            ImageIO.write(bImg.getPreview(), "jpg", new File("test.jpg"));
        } catch (Exception e) {
            System.err.println(e);
        }


    }

}
