/*
 * Runs a desktop editor for stage data: a Swing frame with tabs for a Viewer, a Floor and one tab
 * per sprite, beside a canvas that a background thread redraws about every 33 ms. Menu actions,
 * file drops, mouse drags and arrow keys either edit the shared StageData through the selected
 * panel or scroll the view (viewX, viewY). The render loop locks offGraphics and then stageData.
 * Loading or creating data swaps stageData under the offGraphics lock and then calls applyData,
 * which rebuilds the sprite tabs, the scroll ranges and the PaintObj chain from the new data. The
 * tab order is fixed: Viewer at 0, Floor at 1, and tab k shows stageData.stageObj[k-2].
 */
package jp.ac.selnovo.s1041154.kfa;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.VolatileImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The frame is also the Runnable whose run method is the render loop started at the end of the
 * constructor.
 */
class StageEditor extends JFrame implements Runnable { //{{{

    static final String[] drawTypeStrings = {"Normal", "Add", "Sub", "Lighten", "Darken"};

    JMenuBar  menubar;
    JMenu     filemenu;
    JMenu     spritemenu;
    JMenu     animationmenu;
    JMenu     viewmenu;

    JTabbedPane   tabbedpane;
    JScrollBar     verticalbar;
    JScrollBar     horizontalbar;
    JLabel         label;

    Canvas     canvas;
    ViewPanel  viewPanel;
    FloorPanel floorPanel;

    GraphicsDevice          device;
    GraphicsConfiguration   gc;
    WinUtil winUtil;

    File        CurrentDir;
    File        datFile;

    StageData   stageData;
    StageImage  clipImage;

    VolatileImage offSrn;
    Graphics2D[]  offGraphics;
    PaintObj      paintobj;

    Color lineColor;
    Color groundColor;

    /**
     * viewX is kept in 0..stageWIDTH-320 and viewY in 240-stageHEIGHT..0, by the scroll bar ranges
     * and by translate.
     */
    int    viewX;
    int    viewY;
    /**
     * Canvas magnification (1 to 3); mouse coordinates are divided by it to get stage pixels.
     */
    int    viewScale = 1;
    /**
     * Time the last frame was due, used by sleep to pace frames.
     */
    long  prevTime  = 0L;
    int    mouseX;
    int    mouseY;

    public static void main(String args[]) {
	// Every stack trace this class prints to System.err ends up in error.txt once this redirect
	// succeeds.
	try { System.setErr(new PrintStream(new FileOutputStream("error.txt"))); } catch (IOException e) {}
	new StageEditor(args); }

    public StageEditor(String[] args) { //{{{
	super("KFA Stage Editor");
	try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
	catch (ClassNotFoundException e) {}
	catch (InstantiationException e) {}
	catch (IllegalAccessException e) {}
	catch (UnsupportedLookAndFeelException e) {}
	// Closing is left to the window listener, which exits the process.
	setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

	try {
	    // WinUtil is created only when kfalpha.dll is in the working directory; if it is null or
	    // fails, sleep falls back to System.currentTimeMillis.
	    winUtil = new File("kfalpha.dll").exists() ? new WinUtil() : null; }
	catch (Exception e) { winUtil = null; }
	// Sixteen contexts on one offscreen image; the array also serves as the lock for each frame.
	offGraphics = new Graphics2D[16];
	device            = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
	gc                = device.getDefaultConfiguration();
	paintobj          = new PaintObj();
	CurrentDir        = new File(".");
	lineColor         = Color.white;
	groundColor       = Color.pink;
	// Menus must exist before setupComponent, whose tab listener and setEnabled call use
	// animationmenu.
	setupMenuBar();
	setupComponent();
	// Loaded before showFrame, so the panels are built while no event can reach the frame.
	if ((args != null) && (0 < args.length))
	    load(new File(args[0]));
	// Also covers a failed load of args[0], which leaves stageData null.
	if (stageData == null) {
	    stageData  = new StageData(null, new StageObj[0], 640, 240, 104);
	    applyData(); }
	showFrame();
	// Forced here because createVolatileImage returns null until the canvas is displayable, so the
	// image can only be built after showFrame.
	setupOffScreen(true);
	new Thread(this).start(); } //}}}

    private final void setupMenuBar() { //{{{
	menubar          = new JMenuBar();
	filemenu         = new JMenu("File");
	JMenuItem item1  = new JMenuItem("New Data");
	item1.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		newData(); } });
	filemenu.add(item1);
	filemenu.addSeparator();
	JMenuItem item2  = new JMenuItem("Open");
	item2.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		load(choiseDatFile()); } });
	filemenu.add(item2);
	JMenuItem item2b = new JMenuItem("Reopen");
	item2b.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		load(); } });
	filemenu.add(item2b);
	filemenu.addSeparator();
	JMenuItem item3  = new JMenuItem("Save");
	item3.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		save(); } });
	filemenu.add(item3);
	JMenuItem item3b = new JMenuItem("Save as");
	item3b.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		save(choiseSaveDatFile()); } });
	filemenu.add(item3b);
	filemenu.addSeparator();
	JMenuItem item4 = new JMenuItem("Exit");
	item4.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) { System.exit(0); } });
	filemenu.add(item4);
	menubar.add(filemenu);
	spritemenu       = new JMenu("Sprite");
	JMenuItem item5  = new JMenuItem("Add");
	item5.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		addObj(choiseBmpFiles()); } });
	spritemenu.add(item5);
	JMenuItem item5b = new JMenuItem("Delete");
	item5b.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		deleteObj(); } });
	spritemenu.add(item5b);
	menubar.add(spritemenu);
	animationmenu     = new JMenu("Animation");
	JMenuItem item6   = new JMenuItem("Add");
	item6.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		addImage(choiseBmpFiles()); } });
	animationmenu.add(item6);
	JMenuItem item6b  = new JMenuItem("Delete");
	item6b.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		deleteImage(); } });
	animationmenu.add(item6b);
	animationmenu.addSeparator();
	JMenuItem item6c  = new JMenuItem("Copy");
	item6c.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Copy keeps the current frame image of the Floor tab (index 1) or of a sprite tab (index
		// 2 and up); on the Viewer tab nothing changes.
		if (tabbedpane.getSelectedIndex() == 1)
		    clipImage = ((FloorPanel)tabbedpane.getSelectedComponent()).getNowImage();
		else
		if (1 < tabbedpane.getSelectedIndex())
		    clipImage = ((ObjPanel)tabbedpane.getSelectedComponent()).getNowImage(); } });
	animationmenu.add(item6c);
	JMenuItem item6d = new JMenuItem("Paste");
	item6d.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Paste passes the held clipImage to the selected panel's addImage under the data lock, so
		// the render thread never sees a half-added frame.
		if (clipImage == null)  return;
		synchronized (stageData) {
		    if (tabbedpane.getSelectedIndex() == 1)
			((FloorPanel)tabbedpane.getSelectedComponent()).addImage(clipImage);
		    else
		    if (1 < tabbedpane.getSelectedIndex())
			((ObjPanel)tabbedpane.getSelectedComponent()).addImage(clipImage); } } });
	animationmenu.add(item6d);
	menubar.add(animationmenu);
	viewmenu         = new JMenu("view");
	JMenuItem item7  = new JMenuItem("x1");
	item7.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		viewScale = 1;
		// The canvas grows to 320x240 times the scale and pack resizes the frame around it; for x3
		// that is 960x720.
		canvas.setSize(320 * viewScale, 240 * viewScale);
		pack(); } });
	viewmenu.add(item7);
	JMenuItem item8  = new JMenuItem("x2");
	item8.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		viewScale = 2;
		canvas.setSize(320 * viewScale, 240 * viewScale);
		pack(); } });
	viewmenu.add(item8);
	JMenuItem item9  = new JMenuItem("x3");
	item9.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		viewScale = 3;
		canvas.setSize(320 * viewScale, 240 * viewScale);
		pack(); } });
	viewmenu.add(item9);
	menubar.add(viewmenu);
	setJMenuBar(menubar); } //}}}

    private final void setupComponent() { //{{{
	new DropTarget(this, new DropTargetAdapter() { // {{{
	    public void drop(DropTargetDropEvent e) {
		try {
		    Transferable t = e.getTransferable();
		    // Only file-list drops are accepted; anything else is rejected before acceptDrop.
		    if (!t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			e.rejectDrop();
			return; }
		    e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		    List fileList = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
		    if (0 < fileList.size()) {
			File file = (File)fileList.get(0);
			// When the first dropped file ends in .dat, only that file is loaded and the rest of
			// the drop is ignored.
			if (file.getName().toLowerCase().endsWith(".dat"))
			    load(file);
			else {
			    File[] files = new File[fileList.size()];
			    for (int ii = 0; ii < fileList.size(); ii++)
				files[ii] = (File)fileList.get(ii);
			    // Other drops become new sprites on the Viewer tab and animation frames on any
			    // other tab.
			    if (tabbedpane.getSelectedIndex() == 0)
				addObj(files);
			    else
				addImage(files);  } }
		    requestFocusInWindow();
		    toFront(); }
		catch (IOException ex) { System.err.println(ex.getMessage()); ex.printStackTrace(); }
		catch (UnsupportedFlavorException ufe) { System.err.println(ufe.getMessage()); ufe.printStackTrace(); };
		// Reached after a caught exception too, so the drag source is always told the drop
		// finished.
		e.dropComplete(true); } }); //}}}
	addWindowListener (new WindowAdapter() { // {{{
	    public void windowClosing(WindowEvent e) {
		System.exit(0); } }); //}}}
	addKeyListener(new KeyAdapter() { //{{{
	    public void keyPressed(KeyEvent e) {
		if ((e.getKeyCode() == KeyEvent.VK_ESCAPE)
		||  (e.isAltDown() && (e.getKeyCode() == KeyEvent.VK_F4)))
		    System.exit(0); } }); //}}}
	JPanel buffer   = new JPanel();
	getContentPane().setLayout(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	tabbedpane    = new JTabbedPane();
	tabbedpane.addChangeListener(new ChangeListener() { //{{{
	    public void stateChanged(ChangeEvent e) {
		// The Animation menu works only on the Floor tab or a sprite tab, that is, any index above
		// 0.
		animationmenu.setEnabled(0 < tabbedpane.getSelectedIndex());  } }); //}}}
	animationmenu.setEnabled(false);
	// Tabs 0 and 1 are permanent; applyData, addObj and deleteObj only touch tabs from index 2 on.
	tabbedpane.insertTab("Viewer",  null, viewPanel  = new ViewPanel(this),  null, 0);
	tabbedpane.insertTab("Floor",   null, floorPanel = new FloorPanel(),  null, 1);
	gbc.fill       = GridBagConstraints.BOTH;
	gbc.weightx    = 1.0;
	gbc.weighty    = 1.0;
	getContentPane().add(tabbedpane, gbc);
	buffer        = new JPanel();
	buffer.setLayout(new GridBagLayout());
	// update is overridden to draw the offscreen image without clearing first, and paint routes
	// through it.
	canvas         = new Canvas() { //{{{
	    public Dimension getPreferredSize() {
		return new Dimension(320 * viewScale, 240 * viewScale); }
	    public void update(Graphics g) {
		drawScreen(g); }
	    public void paint(Graphics g) {
		update(g); } }; //}}}
	canvas.addMouseMotionListener(new MouseMotionAdapter() { //{{{
	    public void mouseDragged(MouseEvent e) {
		// Drag deltas are in stage pixels: dragging 6 screen pixels right at x3 gives x = 2, and
		// translate then moves viewX 2 to the left, so the stage follows the pointer.
		translate(e.getX() / viewScale - mouseX, e.getY() / viewScale - mouseY);
		mouseX = e.getX() / viewScale;
		mouseY = e.getY() / viewScale; } }); //}}}
	canvas.addMouseListener(new MouseAdapter() { //{{{
	    public void mousePressed(MouseEvent e) {
		// Stores the press point so the first drag delta is measured from it.
		mouseX = e.getX() / viewScale;
		mouseY = e.getY() / viewScale; } }); //}}}
	canvas.addKeyListener(new KeyAdapter() { //{{{
	    public void keyPressed(KeyEvent e) {
		int x = 0;
		int y = 0;
		if (e.getKeyCode() == KeyEvent.VK_UP)
		    y--;
		else if (e.getKeyCode() == KeyEvent.VK_DOWN)
		    y++;
		else if (e.getKeyCode() == KeyEvent.VK_LEFT)
		    x--;
		else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
		    x++;
		// On the Viewer the sign is flipped so the view moves in the arrow's direction: RIGHT
		// gives x = -1 and translate computes viewX - (-1), one pixel right.
		if (tabbedpane.getSelectedIndex() == 0) {
		    x = -x;
		    y = -y; }
		translate(x, y); } }); //}}}
	canvas.setBackground(Color.black);
	canvas.setForeground(Color.black);
	gbc.fill       = GridBagConstraints.NONE;
	gbc.weightx    = 1.0;
	gbc.weighty    = 1.0;
	buffer.add(canvas, gbc);
	// Value 0 with extent 240 between 240-stageHEIGHT and 240, so the reachable values are
	// 240-stageHEIGHT..0; a 240-high stage cannot scroll vertically.
	verticalbar   = new JScrollBar(JScrollBar.VERTICAL,0,240,240-KfAlpha.stageHEIGHT,240); //{{{
	verticalbar.addAdjustmentListener(new AdjustmentListener() {
	    public void adjustmentValueChanged(AdjustmentEvent e) {
		viewY = e.getValue(); } }); //}}}
	gbc.gridwidth  = GridBagConstraints.REMAINDER;
	gbc.fill       = GridBagConstraints.VERTICAL;
	gbc.weightx    = 0.0;
	gbc.weighty    = 1.0;
	buffer.add(verticalbar, gbc);
	// Reachable values are 0..stageWIDTH-320, starting centred; for a 640-wide stage that is
	// 0..320, starting at 160.
	horizontalbar = new JScrollBar(JScrollBar.HORIZONTAL,(KfAlpha.stageWIDTH-320)/2,320,0,KfAlpha.stageWIDTH); //{{{
	horizontalbar.addAdjustmentListener(new AdjustmentListener() {
	    public void adjustmentValueChanged(AdjustmentEvent e) {
		viewX = e.getValue(); } }); //}}}
	gbc.gridwidth  = 1;
	gbc.fill       = GridBagConstraints.HORIZONTAL;
	gbc.weightx    = 1.0;
	gbc.weighty    = 0.0;
	buffer.add(horizontalbar, gbc);
	gbc.gridwidth  = GridBagConstraints.REMAINDER;
	gbc.fill       = GridBagConstraints.NONE;
	gbc.weightx    = 1.0;
	gbc.weighty    = 1.0;
	gbc.ipadx      = 4;
	gbc.ipady      = 4;
	getContentPane().add(buffer, gbc);
        label = new JLabel(" ");
	label.setFocusable(false);
        label.setBorder(new EmptyBorder(4, 4, 4, 4));
	gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.gridwidth  = GridBagConstraints.REMAINDER;
	gbc.fill       = GridBagConstraints.HORIZONTAL;
        gbc.weightx    = 1.0;
	gbc.weighty    = 0.0;
	getContentPane().add(label, gbc); } //}}}

    private final void showFrame() { //{{{
	pack();
	Toolkit dt             = Toolkit.getDefaultToolkit();
	Dimension displaySize  = dt.getScreenSize();
	Dimension WindowSize   = getSize();
	setLocation((displaySize.width - WindowSize.width)/2, (displaySize.height - WindowSize.height)/2);
	show();
	requestFocusInWindow();
	toFront(); } //}}}

    private final boolean setupOffScreen() { return setupOffScreen(false); }
    /**
     * Rebuilds the offscreen image and all contexts when forced, when none exist yet, or when the
     * image was lost or no longer fits gc. It returns true only after a rebuild, and false when
     * nothing was needed or the rebuild hit a NullPointerException.
     */
    private final boolean setupOffScreen(boolean force)  { //{{{
	if ((force) || (offSrn == null)
	||  (offSrn.contentsLost())
        ||  (offGraphics[0] == null)
	|| (offSrn.validate(gc) == VolatileImage.IMAGE_INCOMPATIBLE)) {
	    try {
		// Frees the old image's resources before a new one takes its place.
		if (offSrn != null)
		    offSrn.flush();
		// The image is 320 wide and as tall as the stage, but drawScreen only copies its top
		// 320x240.
		offSrn = canvas.createVolatileImage(320, KfAlpha.stageHEIGHT);
		gc = device.getDefaultConfiguration();
                BasicStroke lineStroke = new BasicStroke(1.5f);
		// Context 0 is fully opaque and carries every rendering hint; the others are derived from
		// it by create, so they share the hints.
		offGraphics[0] = (Graphics2D)offSrn.getGraphics();
		offGraphics[0].setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
		offGraphics[0].setRenderingHint(RenderingHints.KEY_RENDERING,           RenderingHints.VALUE_RENDER_SPEED);
		offGraphics[0].setRenderingHint(RenderingHints.KEY_ANTIALIASING,        RenderingHints.VALUE_ANTIALIAS_ON);
		offGraphics[0].setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,     RenderingHints.VALUE_COLOR_RENDER_SPEED);
		offGraphics[0].setRenderingHint(RenderingHints.KEY_DITHERING,           RenderingHints.VALUE_DITHER_DISABLE);
		offGraphics[0].setRenderingHint(RenderingHints.KEY_INTERPOLATION,       RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		offGraphics[0].setStroke(lineStroke);
		// each further context draws with a decreasing alpha
		for (int ii = 1; ii < offGraphics.length; ii++) {
		    offGraphics[ii] = (Graphics2D)offGraphics[0].create();
		    // Alpha is (16 - ii) / 16: context 1 draws at 0.9375 and context 15 at 0.0625.
		    offGraphics[ii].setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)(offGraphics.length - ii) / (float)offGraphics.length)); 
		    offGraphics[ii].setStroke(lineStroke); } }
	    catch (NullPointerException e) {
		System.err.println(e.getMessage());
		e.printStackTrace();
		return false; }
	    return true; }
	return false; } //}}}

    /**
     * Holds the frame lock so the copy never overlaps the render loop's drawing. When
     * setupOffScreen has just rebuilt the image, that paint is skipped, since the new image has no
     * frame yet.
     */
    private final void drawScreen(Graphics g)  { //{{{
	synchronized (offGraphics) {
	    if (!setupOffScreen()) {
		// Scales the 320x240 source to the canvas size, for example to 640x480 at x2.
		g.drawImage(offSrn, 0, 0, 320*viewScale, 240*viewScale, 0, 0, 320, 240, null); } } } //}}}

    /**
     * Paces frames 33 ms apart from the previous due time. With prevTime 1000 and now 1010 it
     * sleeps 23 ms and sets prevTime to 1033; with now 1040 it does not sleep and restarts from
     * 1040, so late frames are not caught up in a burst.
     */
    private final void sleep() { //{{{
	try {
	    long time = prevTime + 33;
	    long now  = (winUtil == null) ? System.currentTimeMillis() : winUtil.timeGetTime();
	    if (now < time) {
		Thread.sleep(time - now);
		prevTime = time; }
	    else
		prevTime = now; }
	catch (InterruptedException e) {} } //}}}

    /**
     * Opens a save dialog that preselects the current file, or stage.dat in the last directory. It
     * returns null on cancel, which every save caller treats as doing nothing.
     */
    private final File choiseSaveDatFile() { //{{{
	JFileChooser fileCh = new JFileChooser();
	fileCh.setDialogType(JFileChooser.SAVE_DIALOG);
	fileCh.setDialogTitle("stage.dat\u30d5\u30a1\u30a4\u30eb\u306e\u9078\u629e");
	fileCh.setFileSelectionMode(JFileChooser.FILES_ONLY);
	fileCh.setCurrentDirectory(CurrentDir);
	if (datFile != null)
	    fileCh.setSelectedFile(datFile);
	else
	    fileCh.setSelectedFile(new File(CurrentDir, "stage.dat"));
	// The chosen directory is remembered in CurrentDir for every later dialog.
	if (fileCh.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
	    CurrentDir = fileCh.getCurrentDirectory();
	    return fileCh.getSelectedFile(); }
	return null; }  //}}}

    /**
     * Open dialog for a stage file; returns null on cancel, which makes load(File) do nothing.
     */
    private final File choiseDatFile() { //{{{
	JFileChooser fileCh = new JFileChooser();
	fileCh.setDialogTitle("\u30b9\u30c6\u30fc\u30b8\u30c7\u30fc\u30bf\u30d5\u30a1\u30a4\u30eb\u306e\u9078\u629e");
	fileCh.setFileSelectionMode(JFileChooser.FILES_ONLY);
	fileCh.setCurrentDirectory(CurrentDir);
	if (datFile != null)
	    fileCh.setSelectedFile(datFile);
	if (fileCh.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	    CurrentDir = fileCh.getCurrentDirectory();
	    return fileCh.getSelectedFile(); }
	return null; }  //}}}

    /**
     * Multi-select dialog for image files; returns null on cancel, which addObj and addImage check
     * first.
     */
    private final File[] choiseBmpFiles() { //{{{
	JFileChooser fileCh = new JFileChooser();
	fileCh.setDialogTitle("BMP\u30d5\u30a1\u30a4\u30eb\u306e\u9078\u629e");
	fileCh.setMultiSelectionEnabled(true);
	fileCh.setFileSelectionMode(JFileChooser.FILES_ONLY);
	fileCh.setCurrentDirectory(CurrentDir);
	if (fileCh.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
	    CurrentDir = fileCh.getCurrentDirectory();
	    return fileCh.getSelectedFiles(); }
	return null; } //}}}

    private final void newData() { //{{{
	// Confirmation is asked only when there is floor data or at least one sprite; an empty stage
	// is replaced silently.
	if ((stageData != null)
	&&  ((stageData.floorObj != null) || ((stageData.stageObj != null) && (stageData.stageObj.length != 0)))
	&&  (JOptionPane.showConfirmDialog(this,
					   "\u7de8\u96c6\u4e2d\u306e\u30c7\u30fc\u30bf\u304c\u5931\u308f\u308c\u307e\u3059\u304c\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f",
					   "\u7de8\u96c6\u4e2d\u30c7\u30fc\u30bf\u7834\u68c4\u306e\u78ba\u8a8d",
					   JOptionPane.YES_NO_OPTION)
	     != JOptionPane.YES_OPTION)) {
	    // A No or a closed dialog leaves the data and datFile untouched.
	    label.setText("\u65b0\u898f\u30c7\u30fc\u30bf\u4f5c\u6210\u30ad\u30e3\u30f3\u30bb\u30eb");
	    return; }
	// Under the render thread's frame lock, so no frame is drawn from half-replaced data.
	synchronized (offGraphics) {
	    stageData  = new StageData(null, new StageObj[0], 640, 240, 104);
	    applyData(); }
	// Clearing datFile makes the next Save ask for a file name.
	datFile   = null;
	label.setText("Create new Stage"); } //}}}

    /**
     * Callers replace stageData first. This pushes its size into the static KfAlpha.stageWIDTH and
     * stageHEIGHT, resets both scroll bars to match the new ranges, and rebuilds the PaintObj
     * chain and the sprite tabs.
     */
    private final void applyData() { //{{{
       int       ii;
       PaintObj  obj;
       stageData.init();
       KfAlpha.stageWIDTH  = stageData.width;
       KfAlpha.stageHEIGHT = stageData.height;
       // The maximum is raised before the value is set, so the centred value is not clamped by an
       // older, smaller range.
       horizontalbar.setMaximum(KfAlpha.stageWIDTH);
       horizontalbar.setValue((KfAlpha.stageWIDTH - 320) / 2);
       viewX     = (KfAlpha.stageWIDTH - 320) / 2;
       // The minimum is lowered to 240-stageHEIGHT, so taller stages can scroll up into negative
       // values.
       verticalbar.setMinimum(240 - KfAlpha.stageHEIGHT);
       verticalbar.setValue(0);
       viewY     = 0;
       // paintobj is a head node. The loop links getMaxPaintObj fresh nodes after it and drops the
       // old chain, and the render loop walks paintobj.next onward.
       obj       = paintobj;
       for (ii = stageData.getMaxPaintObj(); 0 < ii; ii--) {
	   obj.next = new PaintObj();
	   obj      = obj.next; }
       viewPanel.setStageData(stageData);
       floorPanel.setStageData(stageData);
       // Selecting the Viewer first keeps the selection off the sprite tabs about to be removed.
       tabbedpane.setSelectedIndex(0);
       // Removes every old sprite tab, leaving only the Viewer and Floor tabs.
       while (2 < tabbedpane.getTabCount())
	   try { tabbedpane.remove(2); } catch (IndexOutOfBoundsException e) {}
       // Stops at the first null entry, so stageObj entries after a null get no tab.
       for (ii = 0; (ii < stageData.stageObj.length) && (stageData.stageObj[ii] != null); ii++)
	   tabbedpane.insertTab("No" + ii, null, new ObjPanel(stageData, stageData.stageObj[ii]), null, ii + 2);
       // Set directly because selecting tab 0 when it is already selected fires no change event.
       animationmenu.setEnabled(false);
       pack(); } //}}}

    /**
     * Each file becomes a new sprite with a single frame, inserted right after the selected sprite
     * tab. stageObj is then rebuilt from the tab order, so tab k always holds stageObj[k-2]. A
     * file that fails is reported in the label, and the rest are still tried.
     */
    private final void addObj(File[] files) { //{{{
	if (files == null)  return;
	synchronized (stageData) {
	    for (int ii = 0; ii < files.length; ii++) {
		try {
		    // With sprite tab 3 selected, jj is 2 and the new tab goes to index 4. From Floor
		    // (index 1) jj is 0, so it becomes the first sprite tab. From the Viewer jj is -1, so
		    // it is appended after the last sprite.
		    int jj = tabbedpane.getSelectedIndex() - 2 + 1;
		    if (jj < 0)
			jj = stageData.stageObj.length;
		    // The tab is inserted with an empty title, which the renumbering loop below replaces.
		    tabbedpane.insertTab("", null,
			new ObjPanel(stageData,
				     new StageObj(new StageImage(new StagePicture(files[ii]), 0, 0, 0, 0, 10), 0, 1)),
			null, jj + 2);
		    // Every sprite tab is renumbered No0, No1 and so on, and the array is rebuilt in tab
		    // order, so sprite numbers follow positions.
		    StageObj[] so = new StageObj[tabbedpane.getTabCount() - 2];
		    for (int kk = 0; kk < so.length; kk++) {
			tabbedpane.setTitleAt(kk + 2, "No" + kk);
			so[kk] = ((ObjPanel)tabbedpane.getComponentAt(kk + 2)).stageObj; }
		    stageData.stageObj = so;
		    // Selecting the new tab lets the next file in the loop be inserted after it, keeping
		    // the dropped order.
		    tabbedpane.setSelectedIndex(jj + 2);
		    // The chain is rebuilt because getMaxPaintObj can grow with the new sprite.
		    PaintObj  obj = paintobj;
		    for (jj = stageData.getMaxPaintObj(); 0 < jj; jj--) {
			obj.next = new PaintObj();
			obj      = obj.next; }
		    label.setText("add " + files[ii].getName() + " Sprite"); }
		catch (Exception e) {
		    label.setText(e.getMessage());
		    System.err.println(e.getMessage());
		    e.printStackTrace(); } } } } //}}}

    private final void deleteObj() { //{{{
	// Only sprite tabs (index 2 and up) can be deleted.
	if (tabbedpane.getSelectedIndex() < 2)  return;
	synchronized (stageData) {
	    try {
		int ii = tabbedpane.getSelectedIndex();
		tabbedpane.remove(ii);
		// Rebuilds stageObj and the tab titles from the remaining tabs, as addObj does.
		StageObj[] so = new StageObj[tabbedpane.getTabCount() - 2];
		for (int jj = 0; jj < so.length; jj++) {
		    tabbedpane.setTitleAt(jj + 2, "No" + jj);
		    so[jj] = ((ObjPanel)tabbedpane.getComponentAt(jj + 2)).stageObj; }
		stageData.stageObj = so;
		// Keeps the same position or steps back one: deleting the last of tabs 0..4 selects 3, and
		// deleting the only sprite selects Floor (1).
		tabbedpane.setSelectedIndex(Math.min(tabbedpane.getTabCount() - 1, ii));
		label.setText("delete No" + (ii - 2) + " Sprite"); }
	    catch (Exception e) {
		label.setText(e.getMessage());
		System.err.println(e.getMessage());
		e.printStackTrace(); } } } //}}}

    /**
     * Adds each file as a new animation frame to the selected Floor or sprite panel. On the Viewer
     * tab nothing is added, though the label still reports each file.
     */
    private final void addImage(File[] files) { //{{{
	if (files == null)  return;
	synchronized (stageData) {
	    for (int ii = 0; ii < files.length; ii++)
		try {
		    if (tabbedpane.getSelectedIndex() == 1)
			((FloorPanel)tabbedpane.getSelectedComponent()).addPicture(new StagePicture(files[ii]));
		    else if (1 < tabbedpane.getSelectedIndex())
			((ObjPanel)tabbedpane.getSelectedComponent()).addPicture(new StagePicture(files[ii]));
		    label.setText("add " + files[ii].getName() + " Animation");  }
		catch (Exception e) {
		    label.setText(e.getMessage());
		    System.err.println(e.getMessage());
		    e.printStackTrace(); } } } //}}}

    /**
     * Removes a frame through the selected panel; on the Viewer only the label changes.
     */
    private final void deleteImage() { //{{{
	synchronized (stageData) {
	    if (tabbedpane.getSelectedIndex() == 1)
		((FloorPanel)tabbedpane.getSelectedComponent()).deletePicture();
	    else if (1 < tabbedpane.getSelectedIndex())
		((ObjPanel)tabbedpane.getSelectedComponent()).deletePicture();
	    label.setText("delete Animation"); } } //}}}

    /**
     * On the Viewer the view moves opposite to the delta and is clamped: for a 640-wide stage with
     * viewX 5, a delta of 10 gives max(0, -5) = 0. On Floor and sprite tabs the raw delta goes to
     * the panel's own translate.
     */
    private final void translate(int x, int y) { //{{{
	if (tabbedpane.getSelectedIndex() == 0) {
	    viewX = Math.min(KfAlpha.stageWIDTH - 320, viewX - x);
	    viewX = Math.max(0, viewX);
	    viewY = Math.min(0, viewY - y);
	    viewY = Math.max(240-KfAlpha.stageHEIGHT, viewY);
	    // Moving the bars keeps them in step; their listeners write the same values back to viewX
	    // and viewY.
	    horizontalbar.setValue(viewX);
	    verticalbar.setValue(viewY); }
	else if (tabbedpane.getSelectedIndex() == 1)
	    floorPanel.translate(x, y);
	else
	    ((ObjPanel)tabbedpane.getSelectedComponent()).translate(x, y); } //}}}

    private final void save() { //{{{
	// Without a current file it asks for one. A cancel leaves datFile null, and the save below
	// then does nothing.
	if (datFile == null)
	    datFile = choiseSaveDatFile();
	save(datFile); } //}}}

    /**
     * Reloads the current file from disk; with no current file nothing happens.
     */
    private final void load() { //{{{
	load(datFile); } //}}}

    private final void save(File file) { //{{{
	if (file != null)
	    synchronized (stageData) {
		try {
		    // calcAverage is run on the data before it is written.
		    stageData.calcAverage();
		    stageData.save(file);
		    // datFile changes only after a write that succeeded.
		    datFile = file;
		    label.setText("File " + file.getName() + " save OK"); }
		catch (Exception e) {
		    label.setText(e.getMessage());
		    System.err.println(e.getMessage());
		    e.printStackTrace(); } } } //}}}

    private final void load(File datFile) { //{{{
	if (datFile != null)
	    // the render thread's frame lock, so no frame is drawn from half-replaced data
	    synchronized (offGraphics) {
		try {
		    // The data is read into a local first, so a failed read leaves stageData and datFile
		    // as they were.
		    StageData tempData  = StageData.load(datFile);
		    this.datFile      = datFile;
		    stageData           = tempData;
		    applyData();
		    label.setText("File " + datFile.getName() + " load OK"); }
		catch (Exception e) {
		    label.setText(e.getMessage());
		    System.err.println(e.getMessage());
		    e.printStackTrace(); } } } //}}}

    /**
     * Each pass clears the offscreen image, fills the PaintObj chain for the current tab, draws
     * it, adds guide lines on editing tabs, then sleeps until the next 33 ms slot and asks both
     * the canvas and the frame to repaint.
     */
    public void run() { //{{{
	int[]  pos = new int[4];
	for (;;) {
	    // The frame lock is taken before the data lock here. newData and load take only the frame
	    // lock, and the editing actions take only the data lock, so no two locks are taken in the
	    // opposite order.
	    synchronized (offGraphics) {
		offGraphics[0].setColor(Color.black);
		offGraphics[0].fillRect(0, 0, 320, 240);
		// pos holds the view's top-left corner and its centre, 160 and 120 pixels in.
		pos[0] = viewX;
		pos[1] = viewY;
		pos[2] = viewX + 160;
		pos[3] = viewY + 120;
		synchronized (stageData) {
		    // The Viewer passes the play flag of the viewer panel. Other tabs pass the selected
		    // sprite index, which is -1 on the Floor tab.
		    if (tabbedpane.getSelectedIndex() == 0)
			stageData.setPaintObj(paintobj, pos, 0, viewPanel.isPlaying, false);
		    else
			stageData.setPaintObj(paintobj, pos, false, tabbedpane.getSelectedIndex() - 2);
		    // Each node is cleared right after drawing, so the next frame starts from empty nodes.
		    for (PaintObj obj = paintobj.next; obj != null; obj = obj.next) {
			obj.draw(offSrn, offGraphics, 0);
			obj.clear(); }
		    if (tabbedpane.getSelectedIndex() != 0) {
			offGraphics[0].setColor(lineColor);
			// A vertical line at the stage's centre column in screen space: for width 640 and
			// viewX 160 it falls at x = 160, the canvas centre.
			offGraphics[0].drawLine(KfAlpha.stageWIDTH / 2 - viewX, 0, KfAlpha.stageWIDTH / 2 - viewX, 240);
			// A horizontal line at stage row 224, moving with viewY.
			offGraphics[0].drawLine(0, 224 - viewY, 320, 224 - viewY);
			if (tabbedpane.getSelectedIndex() == 1) { // {{{
			    // perspective guide lines for the floor
			    int   xx = 160;
			    int   x1 = xx;
			    int   x2 = xx;
			    for (; x1 < 640; x1+=32, x2-=32) {
				offGraphics[0].drawLine(xx, 240 - stageData.viewHeight - 16, x1, 224 - viewY);
				offGraphics[0].drawLine(xx, 240 - stageData.viewHeight - 16, x2, 224 - viewY); } } // }}}
			else
			if (2 <= tabbedpane.getSelectedIndex()) { // {{{
			    int  index  = tabbedpane.getSelectedIndex() - 2;
			    // The ground line for the selected sprite is placed by its depth.
			    int  depth  = stageData.stageObj[index].depth;
			    // Depths below -512 are shifted up by 1024, so -600 is treated as 424.
			    if (depth < -512) depth += 1024;
			    // At depth 0 this gives 224 - viewY, the same row as the floor line. For
			    // viewHeight 104, depth -200 and viewY 0 it gives 224 - 52 = 172.
			    int  yy     = (int)(224.0 + stageData.viewHeight * depth / 400.0 - pos[1] * (depth / 400.0 + 1.0));
			    offGraphics[0].setColor(groundColor);
			    offGraphics[0].drawLine(0, yy, 320, yy); } } // }}}
		} }
	    
            // Sleeping outside both locks lets the event thread paint and edit between frames.
            sleep();
	    canvas.repaint();
	    repaint(); } } //}}}

} //}}}
