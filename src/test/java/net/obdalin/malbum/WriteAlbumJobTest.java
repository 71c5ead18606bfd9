/*
 * Tests for the write job's output: the index and picture pages, the scaled and copied pictures,
 * the stylesheet and the album data file. They also check the page links of a one-picture album
 * and the JPEG quality setting. The tests use the picture and waitForJob helpers from MAlbumTest.
 */
package net.obdalin.malbum;

import static net.obdalin.malbum.MAlbumTest.picture;
import static net.obdalin.malbum.MAlbumTest.waitForJob;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteAlbumJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Reads a written page as UTF-8 text so its markup can be searched.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void makingTheAlbumWritesPagesPicturesAndStylesheet() throws Exception {
        File in = temp.newFolder("in");
        File out = temp.newFolder("out");
        String[] names = {"a.jpg", "b.png", "c.jpg"};
        // The longest sides are 1200, 600 and 150. They test scaling down, scaling the tall side,
        // and pictures smaller than a limit.
        int[][] sizes = {{1200, 900}, {300, 600}, {150, 100}};
        MAlbum album = new MAlbum();
        for (int i = 0; i < names.length; i++) {
            // The middle caption mixes \r\n and \n line ends. Both must become one <br/> each.
            String caption = i == 1 ? "one\r\ntwo\nthree" : "caption " + i;
            album.model.addImage(new AlbumImage(picture(in, names[i], sizes[i][0], sizes[i][1]), caption));
        }
        album.setImage();
        album.model.setOutputDir(out);
        // As the field shows a typed 1000 once it loses focus.
        ((JFormattedTextField) ((JPanel) album.webPanel).getComponent(1)).setValue(1000);

        album.startWriteJob();
        waitForJob(album);
        assertTrue(album.fileButton.isEnabled());

        String index = read(new File(out, "index.html"));
        for (String name : names) {
            // Each index entry must link to the picture's page, named after the file plus ".html",
            // through its thumb_ image.
            assertTrue(index.contains("<a href=\"./" + name + ".html\"><img src=\"./thumb_" + name + "\"/>"));
        }
        // The middle page must link back to a.jpg and on to c.jpg, show c.jpg's mini thumbnail,
        // and make its web image a link to the next page.
        String page = read(new File(out, "b.png.html"));
        assertTrue(page.contains("<p class=\"caption\">one<br/>two<br/>three</p>"));
        assertTrue(page.contains("<a href=\"./a.jpg.html\">&lt;&lt;Previous"));
        assertTrue(page.contains("<a href=\"./c.jpg.html\">Next &gt;&gt;"));
        assertTrue(page.contains("<img src=\"./thumb_mini_c.jpg\"/>"));
        assertTrue(page.contains("<a href=\"./c.jpg.html\">\n<img src=\"./web_b.png\""));

        String[] prefixes = {"thumb_mini_", "thumb_", "web_"};
        // Limits on the longest side: 100 for mini thumbnails, 200 for thumbnails and 1000 for web
        // images, as set above. For a.jpg that gives 100, 200 and 1000. Because of the min, c.jpg
        // (150) gives 100, 150 and 150, so smaller pictures are never enlarged.
        int[] limits = {100, 200, 1000};
        for (int i = 0; i < names.length; i++) {
            int longest = Math.max(sizes[i][0], sizes[i][1]);
            for (int p = 0; p < prefixes.length; p++) {
                BufferedImage scaled = ImageIO.read(new File(out, prefixes[p] + names[i]));
                assertEquals(Math.min(longest, limits[p]), Math.max(scaled.getWidth(), scaled.getHeight()));
            }
            // The original files must be copied into the output byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(in, names[i]).toPath()),
                    Files.readAllBytes(new File(out, names[i]).toPath()));
        }
        InputStream css = MAlbum.class.getResourceAsStream(MAlbum.DEFAULT_CSS);
        // style.css must be an exact copy of the default stylesheet resource.
        assertArrayEquals(css.readAllBytes(), Files.readAllBytes(new File(out, "style.css").toPath()));
        assertTrue(new File(out, MAlbum.ALBUM_DATA).isFile());
    }

    @Test
    public void aOnePictureAlbumLinksItsPageToItself() throws Exception {
        File out = temp.newFolder("out");
        MAlbum album = new MAlbum();
        album.model.addImage(new AlbumImage(picture(temp.getRoot(), "only.jpg", 40, 30)));
        album.model.setOutputDir(out);
        // Cleared fields take their defaults, as the size fields do.
        ((JTextField) ((JPanel) album.navSizePanel).getComponent(1)).setText("");
        ((JTextField) ((JPanel) album.colCountPanel).getComponent(1)).setText("");

        album.startWriteJob();
        waitForJob(album);

        String page = read(new File(out, "only.jpg.html"));
        // With one picture, both Previous and Next must lead to its own page.
        assertTrue(page.contains("<a href=\"./only.jpg.html\">&lt;&lt;Previous"));
        assertTrue(page.contains("<a href=\"./only.jpg.html\">Next &gt;&gt;"));
        assertTrue(album.fileButton.isEnabled());
    }

    @Test
    public void writeImageWritesAtTheGivenQuality() throws Exception {
        // Random noise with a fixed seed compresses poorly in the same way on each run, so the two
        // qualities give clearly different file sizes.
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        WriteAlbumJob job = new WriteAlbumJob(new MAlbum());
        File low = temp.newFile("low.jpg");
        File high = temp.newFile("high.jpg");
        job.writeImage(image, low, 0.1f);
        job.writeImage(image, high, 0.9f);

        assertTrue(low.length() < high.length());
        // A quality above 1 must be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> job.writeImage(image, low, 1.5f));
    }
}
