/*
 * Runs a Swing window for building a web photo album: the user adds pictures, types a caption for
 * each, sets sizes and an output directory, then writes the album. Each clickable control
 * implements MComponent, and the frame, registered as their action or list-selection listener,
 * just calls execute() on the event source. Adding, loading and writing run as MJob objects on
 * low-priority threads while a one-second Swing timer polls their progress and the controls stay
 * disabled; the stop methods re-enable them. Before the current index changes, the caption box
 * text is stored into the current picture, and setImage then refills the box from the newly
 * current one.
 */
package net.obdalin.malbum;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.URL;
import java.text.NumberFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ColorUIResource;

public class MAlbum extends JFrame
		implements ActionListener, ComponentListener, KeyListener, ListSelectionListener {

	/**
	 * Name of the saved album file; OutDirButton looks for it in a chosen directory and
	 * loadExistingAlbum deserializes it.
	 */
	public static final String ALBUM_DATA = "malbum.data";
	private static final String MALBUM_LOGO = "/defaults/malbum.jpg";
	private static final String DEFAULT_URL = "/defaults/defaulturl.txt";

	public static final String DEFAULT_CSS = "/defaults/default.css";
	private static final String CAPTION_FILE_NAME = "capti.ons";
	public static final String WEB_PREFIX = "web_";
	public static final String THUMB_PREFIX = "thumb_";
	public static final String MINI_THUMB_PREFIX = "thumb_mini_";
	/**
	 * Lower limits enforced by componentResized, which grows the frame back whenever it is dragged
	 * smaller.
	 */
	private static final int MIN_HEIGHT = 320;
	private static final int MIN_WIDTH = 740;
	/**
	 * Defaults are strings because they seed the text fields directly; startWriteJob parses them
	 * with Integer.parseInt when a field is left empty.
	 */
	private static final String MINI_THUMB_DIM = "100";
	private static final String THUMB_DIM = "200";
	private static final String WEB_DIM = "800";
	private static final String NUM_COLS = "3";
	private static final String NAV_BAR_WIDTH = "2";
	private static final String TITLE = "Pictures!";

	/**
	 * The one hook the frame's listener methods rely on: any component that registers the frame as
	 * listener must implement it, or the cast in actionPerformed or valueChanged fails.
	 */
	private interface MComponent {
		void execute();
	}

	public static class FileButton extends JButton implements MComponent {
		private final MAlbum owner;

		public FileButton(MAlbum owner, String text) {
			super(text);
			this.owner = owner;
		}

		public void execute() {
			// The chooser is shared with OutDirButton, which switches it to directories only, so
			// the mode is reset on every use.
			owner.fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			if (owner.fc.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
				// startAddJob reads fc.getSelectedFile(), so it has to run right after the dialog
				// is approved, while that selection is still in the chooser.
				owner.startAddJob();
			}
		}
	}

	private static class HelpButton extends JButton implements MComponent {
		String message;
		private final MAlbum owner;

		public HelpButton(MAlbum owner) {
			super("Receive Help");
			this.owner = owner;
			this.message = "Keyboard Shorcuts, when the cursor is in the caption box are as follows:\n"
					+ "    TAB or CTRL-RIGHT or CTRL-DOWN = move to next picture\n"
					+ "    SHIFT-TAB or CTRL-LEFT or CTRL-RIGHT = move to\n"
					+ "         previous picture\n" + "    CTRL-DEL = remove picture from album\n\n"
					+ "    CTRL-INS = open file choose to add pictures\n" + "Options:\n"
					+ "Thumbnails: max dimension of desired thumbnails on \n"
					+ "    the navigation bar\n"
					+ "Thumbnails: max dimension of desired thumbnails on \n" + "    the indexPage\n"
					+ "Webnails: max dimension of pictures on each slide\n"
					+ "Number of columns on index page: duh!\n"
					+ "Nav Bar Width: across the top if each slide is a set of\n"
					+ "    mini-thumbnails to help you navigate. Nav Bar Width\n"
					+ "    will decide how many images on each side of the \n"
					+ "    current picture you would like to view\n"
					+ "Album Title: will appear on the index page \n"
					+ "URL: a link that will appear on each page\n"
					+ "    if you would like to change the default url, please \n"
					+ "    modify the defaulturl.txt file in the jar\n"
					+ "Write Default CSS: this will add a default css file to\n"
					+ "    your album. If you dont like it, please replace the \n"
					+ "    default.css in the jar file with one of your liking.\n"
					+ "If you do not like the link to MAlbum on each page, please\n"
					+ "    feel free to modify the CSS to hide it!\n";
		}

		public void execute() {
			JOptionPane.showMessageDialog(this.owner, message, ":: Help ::", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private static class RemoveButton extends JButton implements MComponent {
		private final MAlbum owner;

		public RemoveButton(MAlbum owner) {
			super("Remove a Picture");
			this.owner = owner;
		}

		public void execute() {
			owner.removeImage();
		}
	}

	public static class AboutButton extends JButton implements MComponent {
		private String message;
		private final MAlbum owner;

		public AboutButton(MAlbum owner) {
			super("Learn About MAlbum");
			this.owner = owner;
			this.message = "MAlbum is an offshoot of Jalbum, 'Web Album Generator',\n"
					+ "and Albumtools.example's make-album. It's basically a simpler \n"
					+ "version of Web Album Generator that has keyboard shortcuts\n"
					+ "Special thanks to 'Web Album Generator' for 'donating'\n" + "the HTML that makes the albums look "
					+ "so pretty :-)\n" + "as well thanks to the 'Liquid Look and Feel' for\n"
					+ "making the GUI taste like candy\n" + "That's all!! I hope you enjoy!!\n" + "-- Sam\n"
					+ "http://author.example/\n" + "http://albumtools.example/\n";
		}

		public void execute() {
			JOptionPane.showMessageDialog(this.owner, message, ":: About ::", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private static class OutDirButton extends JButton implements MComponent {
		private final MAlbum owner;

		public OutDirButton(MAlbum owner, String text) {
			super(text);
			this.owner = owner;
		}

		public void execute() {
			owner.fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (owner.fc.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
				File potentialOutDir = owner.fc.getSelectedFile();
				File potentialCapFile = new File(potentialOutDir.getAbsolutePath()
						+ File.separator + MAlbum.ALBUM_DATA);
				// A data file in the chosen directory means an album was saved there before; the
				// user decides whether to reuse it.
				if (potentialCapFile.exists()) {
					Object[] options = { "Yes, please", "No way!", "Nevermind" };
					int n = JOptionPane.showOptionDialog(owner,
							"An existing album has been found.\n\n"
									+ "Would you like to use them and the pictures associated with them?\n\n"
									+ " Answering no will override these captions",
							"Existing captions found!!", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
							null, // don't use a custom Icon
							options, // the titles of buttons
							options[0]); // default button title
					switch (n) {
					case JOptionPane.YES_OPTION:
						// Loading comes first because loadExistingAlbum replaces owner.model;
						// setOutputDir then records the directory in the new model. If loading
						// fails, the old model is kept and still gets the directory.
						owner.loadExistingAlbum(potentialCapFile);
						owner.setOutputDir(potentialOutDir);
						break;
					case JOptionPane.NO_OPTION:
						owner.setOutputDir(potentialOutDir);
						break;
					// Cancelling or closing the dialog leaves both the model and the output
					// directory unchanged.
					case JOptionPane.CANCEL_OPTION:
					default:
						break;
					}
				} else {
					owner.setOutputDir(potentialOutDir);
				}
			}
		}
	}

	private static class ImageJList extends JList implements MComponent {
		private final MAlbum owner;

		private ImageJList(MAlbum owner) {
			this.owner = owner;
		}

		/**
		 * Runs from valueChanged on every selection change; -1 means nothing is selected, and the
		 * size check ignores indexes beyond the model.
		 */
		public void execute() {
			int i = this.getSelectedIndex();
			if (i == -1 || i >= owner.model.size())
				return;
			// The caption is saved into the picture being left only when the selection actually
			// moves to a different index.
			if (i != owner.model.getCurrentIndex())
				owner.model.getCurrentImage().setCaption(owner.captionBox.getText().trim());
			owner.model.setIndex(i);
			owner.setImage();
		}
	}

	private static class ImagePreviewer extends JLabel {
		/**
		 * Holds the unscaled icon, so redraw can rescale it to the panel's new size after a
		 * resize.
		 */
		private ImageIcon displayedIcon;
		private final MAlbum owner;

		public ImagePreviewer(MAlbum owner) {
			this.owner = owner;
			displayedIcon = null;
		}

		public void redraw() {
			if (displayedIcon != null)
				configure(displayedIcon);
		}

		public void configure(Image im) {
			configure(new ImageIcon(im));
		}

		public void configure(File f) {
			configure(new ImageIcon(f.getPath()));
		}

		/**
		 * Scales to fit the parent while keeping the aspect ratio, enlarging small images too.
		 * Example: parent 400x300, image 800x400 gives factors 0.5 and 0.75; the smaller, 0.5,
		 * yields 400x200. A 100x50 image in the same parent gets factors 4 and 6 and becomes
		 * 400x200. The label must already have a parent.
		 */
		public void configure(ImageIcon rawIcon) {
			displayedIcon = rawIcon;
			Dimension displaySize = getParent().getSize();
			int width = rawIcon.getIconWidth();
			int height = rawIcon.getIconHeight();
			float xProportion = (float) displaySize.width / width;
			float yProportion = (float) displaySize.height / height;
			float proportion = Math.min(xProportion, yProportion);
			Image im = rawIcon.getImage().getScaledInstance((int) (proportion * width), (int) (proportion * height),
					Image.SCALE_FAST);
			setIcon(new ImageIcon(im));
			setHorizontalTextPosition(JLabel.CENTER);
			setVerticalTextPosition(JLabel.BOTTOM);
		}
	}

	private static class SaveButton extends JButton implements MComponent {
		private final MAlbum owner;

		public SaveButton(MAlbum owner, String text) {
			super(text);
			this.owner = owner;
		}

		public void execute() {
			owner.startWriteJob();
		}
	}

	private static class ScaleSizePanel extends JPanel implements MComponent {
		JLabel nameLabel;
		JTextField valueField;
		private final MAlbum owner;

		public ScaleSizePanel(MAlbum owner, String name, String defaultVal) {
			this(owner, name, defaultVal, false);
		}

		/**
		 * With useFT the field accepts whole numbers only, and grouping is off so a value like
		 * 1000 is not shown as "1,000", which Integer.parseInt in startWriteJob would reject.
		 */
		public ScaleSizePanel(MAlbum owner, String name, String defaultVal, boolean useFT) {
			super(new BorderLayout());
			this.owner = owner;
			nameLabel = new JLabel(name);
			if (useFT) {
				NumberFormat numberFormat = NumberFormat.getInstance();
				numberFormat.setMaximumFractionDigits(0);
				numberFormat.setGroupingUsed(false);
				valueField = new JFormattedTextField(numberFormat);
			} else {
				valueField = new JTextField();
			}
			valueField.setText(defaultVal);
			add(nameLabel, BorderLayout.WEST);
			add(valueField, BorderLayout.CENTER);
		}

		public String getText() {
			return valueField.getText();
		}

		public void setText(String s) {
			valueField.setText(s);
		}

		public void execute() {

		}
	}

	private Image getLogoImage() {
		// Loaded from the class path; the Toolkit image is shown in the previewer whenever there
		// is no picture to display.
		URL initUrl = getClass().getResource(MALBUM_LOGO);
		return Toolkit.getDefaultToolkit().getImage(initUrl);
	}

	/**
	 * read the first line of the default url file
	 * 
	 * @return String initial url
	 */
	private String getDefaultURL() {
		// Stays null when the read fails; the error box is shown first and the URL field then
		// starts with that null value.
		String u = null;
		try {
			URL url = getClass().getResource(DEFAULT_URL);
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

			u = in.readLine();
			in.close();
		} catch (IOException e) {
			errorBox("You seem to have a bad jar file\nPlease download a fresh one");
		}
		return u;
	}

	SaveButton saveButton;
	FileButton fileButton;
	JTextArea captionBox;
	JFileChooser fc;
	JPanel masterPanel;
	ImagePreviewer previewer;
	JPanel savePanel;
	JTextField outDirField;
	OutDirButton outDirButton;
	JPanel imageListPanel;
	ImageJList imageJList;
	ScaleSizePanel thumbPanel;
	ScaleSizePanel miniThumbPanel;
	ScaleSizePanel webPanel;
	ScaleSizePanel colCountPanel;
	ScaleSizePanel titlePanel;
	ScaleSizePanel navSizePanel;
	ScaleSizePanel urlPanel;
	AboutButton aboutButton;
	HelpButton helpButton;
	RemoveButton removeButton;
	JCheckBox writeCSS;
	/**
	 * Replaced as a whole by loadExistingAlbum, so code should go through this field rather than
	 * keep its own reference to a model.
	 */
	AlbumModel model;

	/**
	 * Modifier state is tracked by keyPressed and keyReleased here instead of being read from each
	 * event's modifiers.
	 */
	boolean isCtrlPressed;
	boolean isShiftPressed;
	Image malbumLogoImage;
	JProgressBar progressBar;
	JLabel progressLabel;

	/**
	 * The most recent progress timer; its own listener reads this field to stop it.
	 */
	Timer timer;

	File outDir;

	public MAlbum() {
		super(":: MAlbum ::");
		// The look and feel and white UI defaults are installed before any component is created,
		// so the components pick them up.
		setUI();

		malbumLogoImage = getLogoImage();

		saveButton = new SaveButton(this, "Make the Album");
		saveButton.addActionListener(this);

		outDirButton = new OutDirButton(this, "Choose Output Directory");
		outDirButton.addActionListener(this);
		outDirField = new JTextField("No output directory selected");
		outDirField.setEditable(false);

		thumbPanel = new ScaleSizePanel(this, " Thumbnails: ", THUMB_DIM, true);
		miniThumbPanel = new ScaleSizePanel(this, " Mini Thumbnails: ", MINI_THUMB_DIM, true);
		webPanel = new ScaleSizePanel(this, " Webnails: ", WEB_DIM, true);
		colCountPanel = new ScaleSizePanel(this, " Number of Columns on Index Page: ", NUM_COLS, true);
		titlePanel = new ScaleSizePanel(this, " Album Title: ", TITLE);
		navSizePanel = new ScaleSizePanel(this, " Nav Bar Width: ", NAV_BAR_WIDTH, true);
		urlPanel = new ScaleSizePanel(this, " URL: ", getDefaultURL());
		aboutButton = new AboutButton(this);
		aboutButton.addActionListener(this);
		helpButton = new HelpButton(this);
		helpButton.addActionListener(this);
		writeCSS = new JCheckBox("Write Default CSS: ", true);
		writeCSS.setHorizontalTextPosition(SwingConstants.LEADING);

		progressBar = new JProgressBar();
		progressLabel = new JLabel("Welcome to MAlbum");
		progressLabel.setHorizontalAlignment(SwingConstants.CENTER);

		UIManager.put("ProgressBar.repaintInterval", new Integer(50));
		UIManager.put("ProgressBar.cycleTime", new Integer(6000));

		// Twelve components fill the 4x3 grid row by row: the settings fields, then the status
		// label, CSS box and help button, then the progress bar and about button.
		JPanel controlsPanel = new JPanel(new GridLayout(4, 3));
		controlsPanel.add(miniThumbPanel);
		controlsPanel.add(thumbPanel);
		controlsPanel.add(webPanel);
		controlsPanel.add(colCountPanel);
		controlsPanel.add(navSizePanel);
		controlsPanel.add(titlePanel);
		controlsPanel.add(urlPanel);
		controlsPanel.add(progressLabel);
		controlsPanel.add(writeCSS);
		controlsPanel.add(helpButton);
		controlsPanel.add(progressBar);
		controlsPanel.add(aboutButton);

		savePanel = new JPanel(new BorderLayout());
		savePanel.add(outDirButton, BorderLayout.WEST);
		savePanel.add(outDirField, BorderLayout.CENTER);
		savePanel.add(controlsPanel, BorderLayout.SOUTH);

		fileButton = new FileButton(this, "Add Pictures");
		fileButton.addActionListener(this);
		fileButton.setPreferredSize(new Dimension(200, 25));

		captionBox = new JTextArea();
		captionBox.setPreferredSize(new Dimension(200, 175));
		captionBox.addKeyListener(this);
		// Turning off focus traversal keys lets TAB and SHIFT-TAB reach keyPressed as picture
		// navigation instead of moving the focus.
		captionBox.setFocusTraversalKeysEnabled(false);
		captionBox.setLineWrap(true);

		JPanel cap_p = new JPanel(new BorderLayout());
		JLabel cap_L = new JLabel("Add Your Caption", SwingConstants.CENTER);
		cap_L.setPreferredSize(new Dimension(200, 25));
		JScrollPane scrollPane = new JScrollPane(captionBox);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		cap_p.add(cap_L, BorderLayout.NORTH);
		cap_p.add(scrollPane, BorderLayout.CENTER);
		saveButton.setPreferredSize(new Dimension(200, 25));
		cap_p.add(saveButton, BorderLayout.SOUTH);

		previewer = new ImagePreviewer(this);

		JPanel pictOutput = new JPanel(new FlowLayout());
		pictOutput.add(previewer);

		imageJList = new ImageJList(this);

		imageJList.addListSelectionListener(this);

		imageListPanel = new JPanel(new BorderLayout());
		imageListPanel.setPreferredSize(new Dimension(200, 175));
		scrollPane = new JScrollPane(imageJList);
		imageListPanel.add(scrollPane, BorderLayout.CENTER);
		removeButton = new RemoveButton(this);
		removeButton.addActionListener(this);

		removeButton.setPreferredSize(new Dimension(200, 25));

		imageListPanel.add(fileButton, BorderLayout.NORTH);
		imageListPanel.add(removeButton, BorderLayout.SOUTH);
		imageListPanel.setBackground(Color.WHITE);

		addComponentListener(this);
		pack();

		masterPanel = new JPanel(new BorderLayout());
		masterPanel.add(pictOutput, BorderLayout.CENTER);
		masterPanel.add(cap_p, BorderLayout.EAST);
		masterPanel.add(savePanel, BorderLayout.SOUTH);
		masterPanel.add(imageListPanel, BorderLayout.WEST);
		masterPanel.setBackground(Color.WHITE);
		setBackground(Color.WHITE);

		fc = new JFileChooser();
		isCtrlPressed = false;
		isShiftPressed = false;
		outDir = null;

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(masterPanel);

		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		captionBox.requestFocus();
		pack();
		// Only after pack are real sizes known, so the caption label is given the file button's
		// actual size here.
		cap_L.setPreferredSize(fileButton.getSize());

		// The model is created last because setImage needs it and needs the previewer already
		// inside pictOutput; with no pictures yet it shows the logo.
		model = new AlbumModel();
		imageJList.setModel(model);
		setImage();

		// Reinstalls the UI of every component in the frame under the current look and feel and
		// UIManager values.
		SwingUtilities.updateComponentTreeUI(this);

		timer = null;
	}

	private void setUI() {
		try {
			// If this look and feel can't be loaded, the error is printed and the default one
			// stays; the white backgrounds below are set either way.
			UIManager.setLookAndFeel("com.birosoft.liquid.LiquidLookAndFeel");
		} catch (ClassNotFoundException e) {
			System.err.println(e);
		} catch (InstantiationException e) {
			System.err.println(e);
		} catch (IllegalAccessException e) {
			System.err.println(e);
		} catch (UnsupportedLookAndFeelException e) {
			System.err.println(e);
		}

		ColorUIResource white = new ColorUIResource(Color.white);

		UIManager.put("Panel.background", white);
		UIManager.put("Frame.background", white);
		UIManager.put("Label.background", white);
		UIManager.put("Button.background", white);
		UIManager.put("Pane.background", white);
		UIManager.put("ScrollPane.background", white);
	}

	public void actionPerformed(ActionEvent e) {
		((MComponent) e.getSource()).execute();
	}

	public void valueChanged(ListSelectionEvent e) {
		((MComponent) e.getSource()).execute();
	}

	public void moveToNextPicture() {
		// Save, move, redisplay: the caption must be stored before the index changes, because
		// setImage overwrites the box with the next picture's caption.
		model.getCurrentImage().setCaption(captionBox.getText().trim());
		model.next();
		setImage();
	}

	public void moveToPrevPicture() {
		model.getCurrentImage().setCaption(captionBox.getText().trim());
		model.prev();
		setImage();
	}

	public void startAddJob() {
		// The job gets whatever the chooser returned, a single file or a directory, plus the model
		// it adds to.
		AddImageJob job = new AddImageJob(fc.getSelectedFile(), model, this);
		// The controls are disabled and the timer started before the thread runs, so nothing can
		// change the model while the job works.
		this.startProgressBar("Adding Pictures ...", job);

		Thread thread = new Thread(job);
		// Low priority keeps the Swing event thread responsive while the job runs.
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private void setOutputDir(File file) {
		model.setOutputDir(file);
		// The field shows the path read back from the model, which holds the output directory.
		outDirField.setText(model.getOutputDir().getPath());
	}

	public AlbumModel getModel() {
		return model;
	}

	public void loadExistingAlbum(File file) {
		AlbumModel model = null;
		Object obj = null;
		// Any failure to open or deserialize is printed and leaves obj null, which the instanceof
		// check below turns into an error box; the current model is then kept.
		try (FileInputStream fis = new FileInputStream(file); ObjectInputStream is = new ObjectInputStream(fis)) {
			obj = is.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (obj instanceof AlbumModel) {
			model = (AlbumModel) obj;
		} else {
			errorBox("Album could not load!!!");
			return;
		}
		// The local variable shadows the field, so this.model is used for the swap; the list is
		// pointed at the new model before the job starts.
		this.model = model;
		imageJList.setModel(this.model);
		LoadAlbumJob job = new LoadAlbumJob(this);
		this.startProgressBar("Loading Album...", job);
		Thread thread = new Thread(job);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public void startWriteJob() {
		// Both checks show a dialog and return before anything in the model is changed.
		if (!model.hasImages()) {
			JOptionPane.showMessageDialog(this, "Please pick some pictures!",
					"End user misconfiguration error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (model.getOutputDir() == null) {

			JOptionPane.showMessageDialog(this, "Please pick an output directory!",
					"End user misconfiguration error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The caption being typed is stored first, so the current picture's latest text is written
		// too.
		model.getCurrentImage().setCaption(captionBox.getText().trim());
		int tn = Integer.parseInt(THUMB_DIM);// constants set dimensions
		int mtn = Integer.parseInt(MINI_THUMB_DIM);// constants set dimensions
		int wn = Integer.parseInt(WEB_DIM);// constants set dimensions
		// An empty field falls back to its default; a blank thumbnails field gives 200. Non-empty
		// text must parse as a whole number, or Integer.parseInt throws NumberFormatException.
		if (thumbPanel.getText().length() > 0) {
			tn = Integer.parseInt(thumbPanel.getText());
		}

		if (miniThumbPanel.getText().length() > 0) {
			mtn = Integer.parseInt(miniThumbPanel.getText());
		}

		if (webPanel.getText().length() > 0) {
			wn = Integer.parseInt(webPanel.getText());
		}

		model.setThumbSize(tn);
		model.setWebSize(wn);
		model.setNavThumbSize(mtn);
		model.setNavSize(Integer.parseInt(navSizePanel.getText().length() > 0 ? navSizePanel.getText() : NAV_BAR_WIDTH));
		// Title and URL are passed exactly as typed, including when empty.
		model.setURL(urlPanel.getText());
		model.setTitle(titlePanel.getText());
		model.setColumnCount(Integer.parseInt(colCountPanel.getText().length() > 0 ? colCountPanel.getText() : NUM_COLS));
		model.setWriteCSS(writeCSS.isSelected());

		WriteAlbumJob job = new WriteAlbumJob(this);
		this.startProgressBar("Making the Album", job);

		Thread thread = new Thread(job);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	public void stopWriteJob(boolean cancelled) {
		this.stopProgressBar("Album is Ready!");
	}

	/**
	 * The loaded model may point at a different current picture, so the view is refreshed after
	 * the controls are re-enabled.
	 */
	public void stopLoadAlbumJob(boolean cancelled) {
		this.stopProgressBar("Album is Loaded");
		this.setImage();
	}

	public void setImage() {
		// Shows the current picture with its caption, or the logo with an empty caption when the
		// album is empty.
		if (model.hasImages()) {
			AlbumImage image = model.getCurrentImage();
			// A picture whose file can no longer be read has no preview and shows the logo.
			BufferedImage preview = image.getPreview();
			previewer.configure(preview != null ? preview : malbumLogoImage);
			// Keeps the list selection in step with the model; this can re-enter
			// ImageJList.execute through valueChanged, where the index already equals the model's,
			// so no caption is saved from the box before it is refilled.
			imageJList.setSelectedIndex(model.getCurrentIndex());
			if (image.getCaption() != null)
				captionBox.setText(image.getCaption());
			else
				captionBox.setText("");
		} else {
			previewer.configure(malbumLogoImage);
			captionBox.setText("");
		}
	}

	/**
	 * Disables the controls and starts a timer on the Swing event thread that copies the job's
	 * message and progress to the label and bar once a second. Progress is read against a 0..100
	 * scale. Once the job stops running, the timer beeps, stops itself and fills the bar;
	 * re-enabling the controls is left to the stop methods.
	 */
	public void startProgressBar(final String message, final MJob job) {
		this.setEnabled(false);

		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);

		progressLabel.setText(message);

		// polls the job once a second until it stops running
		timer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (!job.isRunning()) {
					Toolkit.getDefaultToolkit().beep();
					timer.stop();
					progressBar.setValue(progressBar.getMaximum());
				} else {
					progressLabel.setText(job.getMessage());
					progressBar.setValue(job.getProgress());
				}
			}
		});
		timer.start();
	}

	public void stopProgressBar(String message) {
		this.setEnabled(true);
		progressLabel.setText(message);
	}

	/**
	 * Added pictures change what is current, so the preview and caption are refreshed.
	 */
	public void stopAddImage(boolean cancelled) {
		this.stopProgressBar("Pictures Added");
		this.setImage();
	}

	/**
	 * Overrides the frame's setEnabled without calling super, so the window itself stays usable
	 * while the listed controls are switched on or off.
	 */
	public void setEnabled(boolean enabled) {
		saveButton.setEnabled(enabled);
		fileButton.setEnabled(enabled);
		captionBox.setEnabled(enabled);
		outDirField.setEnabled(enabled);
		outDirButton.setEnabled(enabled);
		imageJList.setEnabled(enabled);
		aboutButton.setEnabled(enabled);
		helpButton.setEnabled(enabled);
		removeButton.setEnabled(enabled);
		writeCSS.setEnabled(enabled);
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	/**
	 * Clamps the frame to its minimum size. Example: dragging to 600x500 gives width 740 and a
	 * setSize(740, 500) call, which fires another resize event. The preview is then rescaled to
	 * the new panel size.
	 */
	public void componentResized(ComponentEvent e) {
		boolean edited = false;
		int width = getWidth();
		int height = getHeight();
		if (width < MIN_WIDTH) {
			width = MIN_WIDTH;
			edited = true;
		}
		if (height < MIN_HEIGHT) {
			height = MIN_HEIGHT;
			edited = true;
		}
		if (edited)
			setSize(width, height);
		previewer.redraw();
	}

	public void keyTyped(KeyEvent event) {

	}

	public void keyPressed(KeyEvent event) {
		// Returns before any shortcut, including CTRL-INS, whenever the album is empty.
		if (!model.hasImages())
			return;

		int keyCode = event.getKeyCode();

		// Arrow keys only navigate while the Ctrl flag from an earlier key press is still set.
		if ((keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_RIGHT) && isCtrlPressed) {
			moveToNextPicture();
		}

		if ((keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_LEFT) && isCtrlPressed) {
			moveToPrevPicture();
		}

		if (keyCode == KeyEvent.VK_CONTROL) {
			isCtrlPressed = true;
		}

		if (keyCode == KeyEvent.VK_SHIFT) {
			isShiftPressed = true;
		}

		if (keyCode == KeyEvent.VK_DELETE && isCtrlPressed) {
			removeImage();
		}

		if (keyCode == KeyEvent.VK_INSERT && isCtrlPressed) {
			this.fileButton.execute();
		}

		// TAB with the Shift flag set goes back one picture; otherwise it goes forward.
		if (keyCode == KeyEvent.VK_TAB) {
			if (isShiftPressed) {
				moveToPrevPicture();
			} else {
				moveToNextPicture();
			}
		}
	}

	public void keyReleased(KeyEvent ke) {
		int keyCode = ke.getKeyCode();
		if (keyCode == KeyEvent.VK_CONTROL) {
			isCtrlPressed = false;
		}
		if (keyCode == KeyEvent.VK_SHIFT) {
			isShiftPressed = false;
		}
		// The TAB keystroke can still be typed into the text area after keyPressed has switched
		// pictures, leaving a tab in the new caption; trimming on release removes it, along with
		// any other leading or trailing whitespace.
		if (keyCode == KeyEvent.VK_TAB) {
			String message = captionBox.getText();
			if (message.length() > 0) {
				message = message.trim();
				captionBox.setText(message);
			}
		}
	}

	/**
	 * Returns the lower-cased text after the last dot, or null when there is none. Examples:
	 * "photo.JPG" gives "jpg"; ".hidden" gives null because the dot is first; "name." and "noext"
	 * give null.
	 */
	static String getFileSuffix(File file) {
		String s = file.getName();
		int i = s.lastIndexOf('.');
		String ext = null;
		if (i > 0 && i < s.length() - 1) {
			ext = s.substring(i + 1).toLowerCase();
		}
		return ext;
	}

	private void removeImage() {
		// The index is read before removal and clamped afterwards. Example: three pictures with
		// index 2 current leave two pictures, so 2 >= 2 and index 1 is selected.
		int i = model.getCurrentIndex();

		// On an empty album nothing is removed and setImage just shows the logo.
		if (model.hasImages()) {
			model.removeImage();
		}

		if (model.hasImages()) {
			if (i >= model.getImageCount())
				i--;
			model.setIndex(i);
		}
		setImage();
	}

	public void errorBox(String s) {
		JOptionPane.showMessageDialog(this, s, "End user misconfiguration error", JOptionPane.ERROR_MESSAGE);
	}

	private void infoBox(String s) {
		JOptionPane.showMessageDialog(this, s, "FYI...", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void main(String args[]) {
		MAlbum mp = new MAlbum();
		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
		// getSize returns a copy, so clipping it to the screen only affects the centering math.
		// Example: a 1920x1080 screen and an 800x600 frame put the frame at 560, 240.
		Dimension frameDim = mp.getSize();
		if (frameDim.height > screenDim.height) {
			frameDim.height = screenDim.height;
		}
		if (frameDim.width > screenDim.width) {
			frameDim.width = screenDim.width;
		}
		mp.setLocation((screenDim.width - frameDim.width) / 2, (screenDim.height - frameDim.height) / 2);
		mp.show();
	}
}
