package net.obdalin.malbum;

/**
 * The LoadAlbumJob class is used when loading a saved album.
 * It simply traverses the model and loads the previews.<br><br>
 *
 * <b>This class implements Runnable</b>. The run() method loads the preview of each image in the model.
 */
public class LoadAlbumJob extends MJob implements Runnable {

    private AlbumModel _model;          //The main album data model
    private MAlbum _malbumInst;         //Instance to main class (for notifying)


    /**
     * Constructs a new LoadAlbumJob with the associated instance of main class.
     */
    public LoadAlbumJob(MAlbum m) {
        _malbumInst = m;
        _model = _malbumInst.getModel();
    }


    /**
     * This is the method which is run in a thread from MAlbum class.
     */
    @Override
    public void run() {
        startJob();
        setMessage("Loading Album...");

        // Load the images into buffered image in the AlbumModel
        for (int i = 0; i < _model.getImageCount() && !getCancelled(); i++) {
            // Previews are transient and come back null from a saved album, so this call rereads
            // and scales each file.
            _model.getImageAt(i).getPreview();

            // Progress is set after each load, so the last one reports 100.
            setProgress((100 * (i + 1)) / _model.getImageCount());
        }

        // Let's tell the main class that we're done
        _malbumInst.stopLoadAlbumJob(getCancelled());
        stopJob();
    } // end run()

}
