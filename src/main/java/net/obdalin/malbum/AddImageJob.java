package net.obdalin.malbum;

import java.io.File;
import java.util.ArrayList;

/**
 * AddImageJob.java<br><br>
 *
 * The AddImageJob class represents a job for adding images. It takes a File arguement as a param.
 * If the file is a directory, then imageList is populated from that directory's files.
 * If the File is an Image, then it is added to the model directly.<br><br>
 *
 * <b>This class implements Runnable</b>. The run() method uses imageList to add
 * the new Images to the current album.
 */
public class AddImageJob extends MJob implements Runnable {

    private File _file;                 //User given file (either a dir or an image)

    private AlbumModel _model;          //The album data model
    private MAlbum _malbumInst;         //Instance to main class (for notifying)


    /**
     * Constructs a new AddImageJob with the associated instance of main class and the source file.
     */
    public AddImageJob(File f, AlbumModel m, MAlbum m2) {
        _file = f;
        _model = m;
        _malbumInst = m2;
    }


    /**
     * This is the method which is run in a thread from MAlbum class.
     */
    @Override
    public void run() {
        startJob();
        setMessage("Adding Pictures...");

        // Add the images given by the user to Model
        if (_file.isDirectory()) {
            // getImageList returns null when cancelled mid-scan, so the cancel check must come
            // before the list reaches the model.
            ArrayList imageList = getImageList(_file);
            if (!getCancelled()) {
                _model.addImageList(imageList);
            }
        } else if (!getCancelled()) {
            // Else it must be a single image file; one that cannot be read is not added
            AlbumImage image = new AlbumImage(_file);
            if (image.getPreview() != null) {
                _model.addImage(image);
            }
        }

        // Let's tell the main class that we're done
        _malbumInst.stopAddImage(getCancelled());
        // stopJob clears the cancelled flag, so the flag is read for stopAddImage before this
        // call.
        stopJob();
    } // end run()


    /**
     * Returns an ArrayList of AlbumImages from the given directory.
     */
    public ArrayList getImageList(File file) {
        // An empty directory yields an empty list, which leaves the model's current index
        // unchanged.
        File[] files = file.listFiles(new ImageFileFilter());   //Store all child Image files
        ArrayList imageList = new ArrayList();

        //Build our AlbumImage list
        for (int i = 0; i < files.length; i++) {
            // Progress is taken before each add, so it runs from 0 up to 100*(n-1)/n; 5 files
            // report 0, 20, 40, 60, 80.
            setProgress((100 * i) / files.length);
            AlbumImage image = new AlbumImage(files[i]);
            // A file that cannot be read as a picture is left out.
            if (image.getPreview() != null) {
                imageList.add(image);
            }
            if (getCancelled()) {
                return null;
            }
        }

        return imageList;
    } // getImageList()

}
