package net.obdalin.malbum;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

/** This class is responsible for the writing of the album html and image files.
 *  It runs as a separate job.
 */
public class WriteAlbumJob extends MJob implements Runnable {
	
	AlbumModel _model;
	MAlbum _malbumInst;  // instance of the malbum generating the slideshow
	
	public WriteAlbumJob(MAlbum source){
		_model = source.getModel();
		_malbumInst = source;
	}
	
	public void run() {
		startJob(); 
		
		//___build the hashtable of the image sizes
		Hashtable hashout = new Hashtable();
		// These keys become file name prefixes, the same ones the HTML names: THUMB_PREFIX
		// for the index, MINI_THUMB_PREFIX for the navigation bar and WEB_PREFIX for the main photo.
		hashout.put(MAlbum.THUMB_PREFIX, new Integer(_model.getThumbSize()));
		hashout.put(MAlbum.WEB_PREFIX, new Integer(_model.getWebSize()));
		hashout.put(MAlbum.MINI_THUMB_PREFIX, new Integer(_model.getNavThumbSize()));
		
		// An IOException in any step skips all later steps, but the stop calls below still run.
		// serialize handles its own exceptions, so it never aborts the job.
		try {
			setMessage("Saving Album...");
			serialize(_model);
			setMessage("Printing Slideshow...");
			printSlideShow(_model);
			if (_model.getWriteCSS()) writeCSSToFile(_model);
			setMessage("Scaling Down Images...");
			batchScaleImagesMultipleSizes(hashout, _model);
			setMessage("Copying Originals...");
			batchCopyImages(_model);
		} catch (IOException e){
			_malbumInst.errorBox("Album could not write!!!");
		}
		_malbumInst.stopWriteJob(getCancelled());
		stopJob();
	}
	
	
	/** util function to write the model to disk */
	private static void serialize(AlbumModel m){
		try{
			// Serialize to a file
			File outdir = m.getOutputDir();
			String outfile = outdir.getAbsolutePath() 
			+ File.separator +  MAlbum.ALBUM_DATA;
			// The model is written as malbum.data in the output directory, next to the generated
			// pages.
			FileOutputStream ostream = new FileOutputStream(outfile);
			ObjectOutputStream s = new ObjectOutputStream(ostream);
			s.writeObject(m);
			s.close();
		}catch(Exception e){
			e.printStackTrace();
		}
			
	}
	
	/** The main HTML writer function */
	// core algorithm : 
	// 1. the model has the list of images and their captions
	// 2. this function takes the model and prints the html output out to file    
	private void printSlideShow(AlbumModel m) throws IOException { 
		int count = m.getImageCount();
		int nav_size = m.getNavSize();
		String title = m.getTitle();
		File outputdir = m.getOutputDir();
		
		String output_name = 
			outputdir.getAbsolutePath() 
			+ File.separator + "index.html";
		
		String indexpage = getIndexPage(title, m);
		
		BufferedWriter bfw =  new BufferedWriter(new FileWriter(output_name));
		bfw.write(indexpage);
		bfw.close();

		String htmlheader = getHTMLHeader(title);
		String htmlfooter = getHTMLFooter(m);
		
		for (int i = 0; i < m.getImageCount(); i++) {
	        // Each phase reports progress from 0 up to below 100. For example, with 8 images, i =
	        // 3 reports 37.
	        setProgress((100 * i)/m.getImageCount());
			//get the nav div
			String navstring = getNavigationBar(i-nav_size, i+nav_size, m);
			
			//___generate the caption part 
			String captionstring = getCaptionHTML(i, m);
			
			// The modulo wraps the last image's click-through back to image 0.
			String pic = getPhoto(i, (i+1)%count, m);
			
			// Pages, scaled copies and originals are keyed by file name only. Two sources with the
			// same name in different directories write to the same output files, and the later one
			// wins.
			String output_page_name = outputdir.getAbsolutePath() + File.separator + m.getImageAt(i).getFile().getName() +".html";

			BufferedWriter bw =  new BufferedWriter(new FileWriter(output_page_name));
			
			bw.write(htmlheader);
			bw.write(navstring);
			bw.write(captionstring);
			bw.write(pic);
			bw.write(htmlfooter);
			
			bw.close();
			
		}
	}
	
	
	// /////////////////////////////////////////////////////////////////
	private final static String getHTMLHeader(String title){
		String result = "";
		result +=  "<!DOCTYPE html PUBLIC " 
		+ "\"-//W3C//DTD XHTML 1.0 Strict//EN\" " 
		+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n" 
		+ "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">\n" 
		+ "<head>\n" + "<title>" + title + "</title>\n" 
		+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />\n" 
		+ "<meta http-equiv=\"Generator\" content=\"MAlbum; http://album-generator.example/\" />\n" 
		+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"" 
		+ "./"  + "style.css" + "\" " + "/>" + "\n" 
		+ "</head>\n" + "<body>\n";
		
		return result;
	}
	
	/** functions to combine the pieces into the final document */
	private static String getHTMLFooter(AlbumModel m){
		String result = "";
		String albumaddress = m.getURL();
		String footnote = "<div>" 
			+ "<p class=\"footnote\">" 
			+ albumaddress 
			+ "</p></div>\n<div>" 
			+ "<p class=\"footnote\">" 
			+ "Created with " 
			+ "<a href=\"http://album-generator.example\">" 
			+ "MAlbum</a></p>\n" 
			+ "</div>\n";
		result += "<br/><br/>";
		result += footnote;
		result += "</body>\n" 
		+ "</html>\n";
		return result;
	}
	
	/** Produces the index page for the album */
	private static String getIndexPage(String title, AlbumModel m){
		String result = "";
		int cols = m.getColumnCount();
		String header = "<div id=\"header\">\n" + "<h1>" + title + "</h1>\n" + "</div>\n";
		String openTable = "<div id=\"index\">\n" + "<table>\n";
		String closeTable = "</table>\n" + "</div>";
		String openRow = "<tr>\n";
		String closeRow = "</tr>\n";
		
		//build it up
		result = result + getHTMLHeader(title);
		result = result + header;
		result = result + openTable;
		
		//one thumbnail cell per image, a new row every cols images
		for( int i = 0; i < m.getImageCount(); i++){
			// cols must be positive, because i % 0 throws ArithmeticException. With 7 images and
			// cols 3, the rows hold 3, 3 and 1 cells.
			if(i == 0)
				result += openRow; 
			else if( i % cols == 0){
				result += closeRow;
				result += openRow;
			}
			String filename = m.getImageAt(i).getFile().getName();
			result += "<td class=\"thumbcell\"><a href=\"./" + filename + ".html\">"  
				+ "<img src=\"./" + MAlbum.THUMB_PREFIX + filename + "\"/></a></td>\n" ;
		}
		result += closeRow;
		result += closeTable;
		
		result += getHTMLFooter(m);
		return result;
	}
	
	/** Generate the navigation bar */
	private static String getNavigationBar(int start, int end, AlbumModel m){
		// Names run from nav_size before to nav_size after the current image, so center is the
		// current page and center-1, center+1 are its neighbours; this needs nav_size of at least
		// 1. With 5 names, index_colspan is 3, so the first row spans the same 5 columns as the
		// thumbnail row.
		String[] names = getImageNames(start, end, m);
		int center =  names.length/2;
		int index_colspan = names.length - 2;
		
		String navbar = "<div id=\"navigation\">\n" + "<table>\n" + 
		"<tr>\n" + 
		"<td class=\"previous\">" + "<span class=\"previous\">" + "<a href=\"./" 
		+ names[center-1]
		+ ".html\">" + "&lt;&lt;Previous" 
		+ "</a></span>" + "</td>\n" + "<td class=\"index\" colspan=\"" 
		+ index_colspan + "\"><span class=\"index\">" + "<a href=\"./" +
				"index.html" + "\">Index</a></span></td>\n"
		+ "<td class=\"next\"><span class=\"next\">" + "<a href=\"./" 
		+ names[center+1]
		+ ".html\">" + "Next &gt;&gt;" 
		+ "</a></span>" + "</td>"
		+ "\n</tr>\n"
		+"<tr>";
		for(int i = 0; i < names.length; i++){
			navbar = navbar + "<td class=\"thumbcell\"><a href=\"./" 
			+ names[i] + ".html\">"  
			+ "<img src=\"./" + MAlbum.MINI_THUMB_PREFIX + names[i] + "\"/></a> </td>\n";
		}
		navbar = navbar + "</tr>\n</table>\n</div>\n";
		
		return navbar;
	}
	
	/** The main photo */
	private static String getPhoto(int index, int nextindex, AlbumModel m){
		String result = "";
		String filename = m.getImageAt(index).getFile().getName();
		String webfile =  MAlbum.WEB_PREFIX + filename;
		String nextfilename = m.getImageAt(nextindex).getFile().getName();
		
		String big_photo = "<div id=\"photograph\">\n" + "<a href=\"./" + nextfilename + ".html" + "\">\n"
		+ "<img src=\"./" + webfile + "\" alt=\"Photograph\" />\n" + "</a>\n" + "</div>";
		
		// This link resolves only after batchCopyImages has copied the original into the output
		// directory under its own name.
		String the_original = "<div>" + "<p class=\"original\">" + "<a href=\"./"
		+ filename + "\">"
		+ "The Original" + "</a></p>\n" 
		+ "</div>";
		
		result = result + big_photo + the_original;
		return result;
	}
	
	
	/** make the caption html */
	private static String getCaptionHTML(int i, AlbumModel m){
		String result = "";
		// Each line break, "\r\n", "\n" or "\r", yields one <br/> tag.
		String caption = m.getImageAt(i).getCaption().replaceAll("\r\n|\n|\r", "<br/>");
		result = result + "<div>"+ "<p class=\"caption\">" + caption + "</p>" +
		 "</div>\n";
		return result;
	}
	
	/** return the names of the images between start and end,
	 * wrapping around the ends of the image list
	 */
	private static String[] getImageNames(int start, int end, AlbumModel m){
		String[] result = new String[end-start+1];
		int count = m.getImageCount();
		for(int i = 0; i < result.length; i++){
			int index = i + start;
			// Wraps any index round the album. For example, count 10 and start -2 give indices
			// 8, 9, 0, 1, 2, so the first page's Previous link goes to image 9.
			index = ((index % count) + count) % count;
			result[i] = m.getImageAt(index).getFile().getName();
		}
		return result;
	}
	
	
	// //////////////////////////////////////////////////////////
	// IO Routines
	/** copies all the images in the project and copies to output dir */
	private void batchCopyImages(AlbumModel m) throws IOException {
		File outputdir = m.getOutputDir();
		
		for(int i = 0; i < m.getImageCount(); i++) {
	        setProgress((100 * i)/m.getImageCount());
			File inputimg = m.getImageAt(i).getFile();
			String filename  = inputimg.getName();
			
			File outfile = new File(outputdir.getAbsolutePath() + File.separator + filename);
			// An existing file of the same name in the output directory is overwritten.
			copyFile(inputimg, outfile);
		}
	}
	
	public static void copyFile(File in, File out) throws IOException {
	    try (FileChannel sourceChannel = new FileInputStream(in).getChannel();
	            FileChannel destinationChannel = new FileOutputStream(out).getChannel()) {
	        sourceChannel.transferTo(0, sourceChannel.size(),
	                destinationChannel);
	    }
	}

	
	
	
	/** Util function to scale the set of images in the current project
	 * and output to file
	 * @param prefix - the prefix to add to the normal file, for example "thumb_"
	 * @param maxdim - the maximum dimension in pixels for height or width
	 * @throws IOException
	 */
	private final void batchScaleImages(String prefix, int maxdim, 
			AlbumModel m) throws IOException {
		BufferedImage scaledimage = null;
		File outputdir = m.getOutputDir();
		
		for(int i = 0; i < m.getImageCount(); i++) {
	        setProgress((100 * i)/m.getImageCount());
			File inputimg = m.getImageAt(i).getFile();
			File outfile = new File(outputdir, prefix + inputimg.getName());
			scaledimage = newScaleImage(maxdim, new ImageIcon(inputimg.getPath()).getImage());
			ImageIO.write(scaledimage, "jpg", outfile);
		}
	}
	
	
	/**
	 * Util function to scale the set of images in the current project
	 * and output to file
	 * This version does multiple resizes of the same loaded image,
	 * one for each prefix/size pair in the hashtable.
	 * @throws IOException
	 */
	private final void batchScaleImagesMultipleSizes(Hashtable hash, 
			AlbumModel m) throws IOException {
		BufferedImage inputimg = null;
		int maxdim = -1;
		File outfile = null;
		File outputdir = m.getOutputDir();
		
		for(int i = 0; i < m.getImageCount(); i++) {
	        setProgress((100 * i)/m.getImageCount());
	        File f = m.getImageAt(i).getFile();
	        inputimg = ImageIO.read(f);
	        // Hashtable enumeration order is unspecified, so the sizes are written in no fixed
	        // order. Each source is decoded once and reused for every size.
	        for(Enumeration en = hash.keys(); en.hasMoreElements();){
	        		String key = (String) en.nextElement();
	        		
	        		maxdim = ((Integer) hash.get(key)).intValue();
	            	outfile = new File(outputdir, key + f.getName());
	            	BufferedImage scaledimage = scaleImage(maxdim, inputimg);
	    			// Output is always JPEG, whatever the source extension, under the name prefix
	    			// + original file name.
	    			ImageIO.write(scaledimage, "jpg", outfile);   
	    			scaledimage = null;
	        }
	        inputimg = null;
		}
	}

	//////////////////////////
	
	/**
	 * Writes an image as JPEG to the specified <code>File</code>
	 * with the given compression quality.
	 * IO errors are printed to standard error.
	 * @param image the <code>BufferedImage</code> to be written.
	 * @param file the <code>File</code> to which the image should
	 * be written.
	 * @param quality the compression quality, between 0 and 1.
	 */
	public final void writeImage(BufferedImage image, File file, float quality) {
		try {
			ImageWriter writer = null;
			Iterator iter = ImageIO.getImageWritersByFormatName("jpg");
			if (iter.hasNext()) {
				writer = (ImageWriter)iter.next();
			}

			ImageOutputStream ios = ImageIO.createImageOutputStream(file);
			writer.setOutput(ios);
			ImageWriteParam param = new MyImageWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
			writer.write(null, new IIOImage(image, null, null), param);
			ios.flush();
			writer.dispose();
			ios.close();
		} catch (IOException e) {
			System.err.println(e);
		}
	}
	
	private static class MyImageWriteParam extends JPEGImageWriteParam {
		public MyImageWriteParam() {
			super(Locale.getDefault());
		}

		public void setCompressionQuality(float quality) {
			if (quality < 0.0F || quality > 1.0F) {
				throw new IllegalArgumentException("Quality out-of-bounds!");
			}
			this.compressionQuality = quality;
		}
	}
	
	//and now the CSS file
	/** writes the cascading style sheet template to file */
	private void writeCSSToFile(AlbumModel m) throws IOException {
		File outputdir = m.getOutputDir();
		String outputname = outputdir.getAbsolutePath() + File.separator + "style.css";
		URL url = this.getClass().getResource(MAlbum.DEFAULT_CSS);
		BufferedReader br = new BufferedReader( new InputStreamReader(url.openStream() ));

		StringBuffer sb = new StringBuffer();
		// readLine drops line terminators, so each line is written back followed by one.
		String line;
		while( (line = br.readLine()) != null ){
			sb.append(line).append("\n");
		}
		
		br.close();
		
		String css = sb.toString();
		BufferedWriter bw = new BufferedWriter(new FileWriter(outputname));
		bw.write(css);
		bw.close();
		
	}
	
	private static final BufferedImage scaleImage(int maxdim, Image image) {
		// The ratio is taken from the longer side and is only applied when below 1, so images are
		// shrunk but never enlarged. For example, 4000x3000 with maxdim 800 gives ratio 0.2 and a
		// result of 800x600.
		double ratio = maxdim/(double) image.getHeight(null);
		if (image.getWidth(null) > image.getHeight(null)) {
			ratio = maxdim/(double) image.getWidth(null);
		}
		int new_width =image.getWidth(null);
		int new_height = image.getHeight(null);
		if (ratio < 1.0) {
			new_width = (int)(ratio * image.getWidth(null));
			new_height = (int)(ratio * image.getHeight(null));
		}

    // Draw the image scaled onto an RGB image

    	BufferedImage scaledBI = new BufferedImage(
    			new_width, new_height, BufferedImage.TYPE_INT_RGB);

    	AffineTransform at = new AffineTransform();
    	if (ratio < 1.0) {
    		at.scale(ratio, ratio);
    	}
    	Graphics2D g = scaledBI.createGraphics();
    	g.drawImage(image, at, null);
    	g.dispose();

    	Image anotherImage = null;
    	if (maxdim == -1) {
    		anotherImage = image;
    	} else {
    		// The already scaled image is resampled again at the same size with SCALE_SMOOTH, then
    		// copied into an RGB image, because getScaledInstance returns an Image rather than a
    		// BufferedImage.
    		anotherImage = scaledBI.getScaledInstance(
    				new_width, new_height, Image.SCALE_SMOOTH);
    	}
    	
    	BufferedImage finalImage = new BufferedImage(
    			new_width, new_height, BufferedImage.TYPE_INT_RGB);
    	g = finalImage.createGraphics();
    	g.drawImage(anotherImage, 0, 0, null);
    	g.dispose();
		return finalImage;
	}
	
	private static final BufferedImage newScaleImage(int maxdim, Image image){
		int w = maxdim;
		int h = maxdim;
		double aspect = w / (double) h;
		double imgaspect = image.getWidth(null)/ (double) image.getHeight(null);

		//set the dimensions of the new image
		if(aspect < imgaspect){
			h = (int) (w / imgaspect);
		} else {
			w = (int) (h * imgaspect);
		}
		
		BufferedImage sbi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = sbi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);	   
		g.drawImage(image, 0, 0, w, h, null);
		
		return sbi;
	}
}
