package net.obdalin.malbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MAlbumTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    static File picture(File dir, String name, int width, int height) throws IOException {
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
                name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }

    /** Waits until the window's progress timer sees the job end and has filled the bar. */
    static void waitForJob(MAlbum album) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (album.timer.isRunning()) {
            assertTrue("the job did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void startShowsDefaultURLAndLogo() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                MAlbum.class.getResourceAsStream("/defaults/defaulturl.txt")));
        String url = in.readLine();
        in.close();

        MAlbum album = new MAlbum();
        assertEquals(url, ((JTextField) ((JPanel) album.urlPanel).getComponent(1)).getText());
        assertFalse(album.model.hasImages());
        Icon logo = ((JLabel) album.previewer).getIcon();
        assertNotNull(logo);
        assertTrue(logo.getIconWidth() > 0);
    }

    @Test
    public void addingAFolderAddsOnlyItsPictures() throws Exception {
        File dir = temp.newFolder("pictures");
        picture(dir, "one.jpg", 40, 30);
        picture(dir, "two.PNG", 30, 40);
        new File(dir, "notes.txt").createNewFile();
        File sub = new File(dir, "sub.jpg");
        sub.mkdir();
        picture(sub, "inner.jpg", 20, 20);

        MAlbum album = new MAlbum();
        album.fc.setSelectedFile(dir);
        album.startAddJob();
        waitForJob(album);

        assertEquals(2, album.model.getImageCount());
        assertEquals(0, album.model.getCurrentIndex());
        assertEquals(0, ((JList<?>) album.imageJList).getSelectedIndex());
        assertTrue(album.fileButton.isEnabled());
        assertEquals(100, album.progressBar.getValue());
    }

    @Test
    public void loadingAnAlbumShowsItsCurrentPictureAndKeepsCaptions() throws Exception {
        File dir = temp.getRoot();
        String[] captions = {"first", "second", "third"};
        AlbumModel saved = new AlbumModel();
        for (int i = 0; i < captions.length; i++) {
            saved.addImage(new AlbumImage(picture(dir, i + ".jpg", 30, 20), captions[i]));
        }
        saved.setIndex(1);
        File data = new File(dir, MAlbum.ALBUM_DATA);
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(data));
        out.writeObject(saved);
        out.close();

        MAlbum album = new MAlbum();
        album.loadExistingAlbum(data);
        waitForJob(album);

        assertEquals("second", album.captionBox.getText());
        assertEquals(1, ((JList<?>) album.imageJList).getSelectedIndex());
        album.moveToNextPicture();
        for (int i = 0; i < captions.length; i++) {
            assertEquals(captions[i], album.model.getImageAt(i).getCaption());
        }
    }

    @Test
    public void aJobCancelledBeforeItRunsEndsAndAddsNothing() throws Exception {
        File dir = temp.getRoot();
        picture(dir, "one.jpg", 40, 30);
        MAlbum album = new MAlbum();
        AddImageJob job = new AddImageJob(dir, album.model, album);
        album.startProgressBar("Adding Pictures ...", job);

        job.cancel();
        job.run();

        assertFalse(job.isRunning());
        assertEquals(0, album.model.getImageCount());
        assertTrue(album.fileButton.isEnabled());
    }
}
