/*
 * Tests for the album window: its start state, adding a folder of pictures, loading a saved album,
 * a load that fails, and a job cancelled before it runs. Each test builds its own MAlbum and its
 * files in a JUnit temporary folder, which is deleted after each test. The picture and waitForJob
 * helpers are also imported by WriteAlbumJobTest. After a job starts, a test waits on the window's
 * progress timer, and then on the event queue, before it checks the window.
 */
package net.obdalin.malbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JDialog;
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

    /**
     * Writes a blank RGB image of the given size in the format named by the text after the last
     * dot, so "two.PNG" passes "PNG" to ImageIO.
     */
    static File picture(File dir, String name, int width, int height) throws IOException {
        File file = new File(dir, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB),
                name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }

    /** Waits until the window's progress timer sees the job end and has filled the bar. */
    static void waitForJob(MAlbum album) throws Exception {
        // Gives the job 30 seconds, so that a job that never ends fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 30000;
        while (album.timer.isRunning()) {
            assertTrue("the job did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        // Running an empty task on the event thread and waiting for it lets updates that are
        // already queued, such as the bar's last fill, run before the asserts.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    public void startShowsDefaultURLAndLogo() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                MAlbum.class.getResourceAsStream("/defaults/defaulturl.txt")));
        String url = in.readLine();
        in.close();

        MAlbum album = new MAlbum();
        // Component 1 of the URL panel is its text field, which must hold the first line of the
        // default URL resource.
        assertEquals(url, ((JTextField) ((JPanel) album.urlPanel).getComponent(1)).getText());
        assertFalse(album.model.hasImages());
        Icon logo = ((JLabel) album.previewer).getIcon();
        assertNotNull(logo);
        assertTrue(logo.getIconWidth() > 0);
    }

    @Test
    public void addingAFolderAddsOnlyItsPictures() throws Exception {
        // The folder holds two real pictures, a text file, a non-image with a .jpg suffix, and a
        // directory named like a picture that has a picture inside. The count of 2 at the end
        // means that only one.jpg and two.PNG may be added.
        File dir = temp.newFolder("pictures");
        picture(dir, "one.jpg", 40, 30);
        picture(dir, "two.PNG", 30, 40);
        new File(dir, "notes.txt").createNewFile();
        Files.write(new File(dir, "broken.jpg").toPath(), "not a picture".getBytes());
        File sub = new File(dir, "sub.jpg");
        sub.mkdir();
        picture(sub, "inner.jpg", 20, 20);

        MAlbum album = new MAlbum();
        // The add job takes its folder from the file chooser's selection, so the selection is set
        // before the job starts.
        album.fc.setSelectedFile(dir);
        album.startAddJob();
        waitForJob(album);

        assertEquals(2, album.model.getImageCount());
        assertEquals(0, album.model.getCurrentIndex());
        assertEquals(0, ((JList<?>) album.imageJList).getSelectedIndex());
        assertTrue(album.fileButton.isEnabled());
        // The asserts require that the first picture is selected, that the file button is enabled
        // again and that the bar stands full.
        assertEquals(100, album.progressBar.getValue());
    }

    @Test
    public void loadingAnAlbumShowsItsCurrentPictureAndKeepsCaptions() throws Exception {
        File dir = temp.getRoot();
        String[] captions = {"first", "second", "third"};
        // Builds and serializes a three-picture album whose current index is 1, in the data file
        // name the window looks for.
        AlbumModel saved = new AlbumModel();
        for (int i = 0; i < captions.length; i++) {
            saved.addImage(new AlbumImage(picture(dir, i + ".jpg", 30, 20), captions[i]));
        }
        saved.setIndex(1);
        File data = new File(dir, MAlbum.ALBUM_DATA);
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(data));
        out.writeObject(saved);
        out.close();
        // The current picture's file is gone since: it shows the logo and keeps its caption.
        new File(dir, "1.jpg").delete();

        MAlbum album = new MAlbum();
        album.loadExistingAlbum(data);
        waitForJob(album);

        // The current picture's caption must show even though its file was deleted.
        assertEquals("second", album.captionBox.getText());
        assertEquals(1, ((JList<?>) album.imageJList).getSelectedIndex());
        // A caption typed before a click on another name in the list is kept.
        album.captionBox.setText("typed");
        ((JList<?>) album.imageJList).setSelectedIndex(2);
        assertEquals("third", album.captionBox.getText());
        // The list click must have stored "typed" as the caption of picture 1. The loop then
        // checks that no caption was lost or moved.
        captions[1] = "typed";
        album.moveToNextPicture();
        for (int i = 0; i < captions.length; i++) {
            assertEquals(captions[i], album.model.getImageAt(i).getCaption());
        }
    }

    @Test
    public void anUnreadableAlbumFileShowsAnErrorAndKeepsTheShownAlbum() throws Exception {
        // The file has the album data name but holds plain text, so reading it as an album fails.
        File data = temp.newFile(MAlbum.ALBUM_DATA);
        Files.write(data.toPath(), "not an album".getBytes());
        MAlbum album = new MAlbum();
        AlbumModel shown = album.model;

        // The load runs on another thread, so this thread stays free to find and close the error
        // box.
        Thread load = new Thread(() -> album.loadExistingAlbum(data));
        load.start();
        long deadline = System.currentTimeMillis() + 30000;
        JDialog error = null;
        while (error == null) {
            assertTrue("no error box", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    error = (JDialog) window;
                }
            }
        }
        // The dialog is closed on the event thread, and only then is the load thread joined.
        SwingUtilities.invokeAndWait(error::dispose);
        load.join(30000);

        // The failed load must leave the window on the same model object, both in its field and in
        // the list.
        assertSame(shown, album.model);
        assertSame(shown, ((JList<?>) album.imageJList).getModel());
    }

    @Test
    public void aJobCancelledBeforeItRunsEndsAndAddsNothing() throws Exception {
        File dir = temp.getRoot();
        picture(dir, "one.jpg", 40, 30);
        MAlbum album = new MAlbum();
        AddImageJob job = new AddImageJob(dir, album.model, album);
        // The job is given to the progress bar before it runs, as a real start would do.
        album.startProgressBar("Adding Pictures ...", job);

        // Cancelling before run means run must end at once. It must also leave the job not
        // running, add no picture and enable the file button again.
        job.cancel();
        job.run();

        assertFalse(job.isRunning());
        assertEquals(0, album.model.getImageCount());
        assertTrue(album.fileButton.isEnabled());
    }
}
