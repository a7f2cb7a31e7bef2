/*
 * Builds the main window: a root pane that lays out the views it gets from the controller in split
 * panes and tabs, then wraps itself in a frame with menus, a memory timer and a progress glass
 * pane, and offers the dialogs the controller calls. The constructor only builds the layout and
 * fills the action map. displayView must then be called to create and show the frame, and
 * getMainFrame returns null before that. Clipboard menu actions go to whichever tree or table last
 * gained focus, which FocusableViewListener records in focusedComponent. Both file dialog paths
 * share the static currentDirectory, which starts from the last-directory user preference.
 */
package gui;

import fish.FishConfig;
import fish.FishConfigEvent;
import fish.FishConfigListener;
import fish.SmartFish3DApplication;

import gui.SmartFish3DActionMap.ActionType;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;

import tools.FileDrop;
import tools.InfiniteProgressPanel;
import tools.MiscFactory;

public class MainPanelView 
    extends JRootPane
{
    
	/**
	 * Includes the leading dot and is compared against lowercased names, so "cell.CONF" matches as
	 * well as "cell.conf".
	 */
	private static final String SMART_FISH_3D_EXTENSION = ".conf";

    /**
     * Close answers for {@link #confirmClose(String)}.
     */
    public enum CloseAnswer { CLOSE, CANCEL };

    /**
     * Swing chooser filter: every directory passes so the user can move through folders, and a
     * plain file passes only when its lowercased name ends with the extension.
     */
    private static final FileFilter SMART_FISH_3D_FILTER  = new FileFilter(){
	@Override
	public boolean accept(File file)
	{
	  // The double negation reads as "is a directory or ends with the extension": "run1.Conf" and
	  // any folder pass, "notes.txt" is hidden.
	  return !(!file.isDirectory() && !file.getName().toLowerCase().endsWith(SMART_FISH_3D_EXTENSION));
	}
	@Override
	public String getDescription()
	{
	    return "Nemo";
	}
    };

    /**
     * Static, so every instance and both dialog kinds share it. It stays null until the first
     * dialog, is then seeded from the last-directory preference when that is non-empty, and is
     * replaced by the folder of each approved selection.
     */
    private static File currentDirectory;
    private JComponent nucleusToolBarView;
    private JComponent distanceTableView;
	private JComponent nucleusTreeView;
	private JComponent cellLogView;
	private JComponent cellPropertiesView;
	private JComponent segmentedImageView;
	/**
	 * Set only in FocusableViewListener.focusGained and never cleared on focus loss, so the
	 * clipboard actions still reach the view after a menu item takes focus; null until a view has
	 * been focused.
	 */
	private JComponent focusedComponent;
	
	private FishConfig fishConfig;

    private SmartFish3DApplication smartFish3DApplication;

    private UIController uiController;

    private JFrame mainFrame ;
    
    private InfiniteProgressPanel glassPane;
    
    private StatusBar statusBar;

    public MainPanelView(UIController uiController, FishConfig fishConfig, SmartFish3DApplication smartFish3DApplication)
    {
        super();
        
        this.fishConfig = fishConfig;
        fishConfig.setUiController(uiController);
        this.smartFish3DApplication = smartFish3DApplication;
        this.uiController = uiController;
        
	    // Put the action map on the component tree
	    setActionMap(uiController.getSmartFish3DActionMap());
	    
	    // Created here but attached to the frame only in displayView; the show, hide and text
	    // methods act on it either way.
	    glassPane = new InfiniteProgressPanel();
	    
	    //
	    // Clipboard actions
	    //
	    createClipboardAction(ActionType.CUT,
				  TransferHandler.getCutAction());
	    // As with CUT, the wrapped actions go into the map installed just above, which is the
	    // controller's own, so the menus built later from getActionMap find them there.
	    createClipboardAction(ActionType.COPY,
				  TransferHandler.getCopyAction());
	    createClipboardAction(ActionType.PASTE,
				  TransferHandler.getPasteAction());
	    
	    // Views creation

	    nucleusToolBarView = uiController.getNucleusToolBarView();     // Cell Toolbar
	    // None of the views is created here; this panel only fetches them from the controller and
	    // places them.
	    distanceTableView = uiController.getDistanceTableView();      // Distances table
	    nucleusTreeView = uiController.getNucleusTreeView();     // Cell list
	    cellLogView = uiController.getCellListLogView();      // Log
	    cellPropertiesView = uiController.getCellPropertiesView(); // Cell informations
	    segmentedImageView = uiController.getSegmentedImagesView(); // Images
	    // The focused tree or table becomes the target of the clipboard actions.
	    nucleusTreeView.addFocusListener(new FocusableViewListener(uiController, nucleusTreeView));
	    // Only the tree and the distance table get this listener, so only they can become the
	    // clipboard target; the listener also gives each its initial unfocused border.
	    distanceTableView.addFocusListener(new FocusableViewListener(uiController, distanceTableView));
	    JPanel treeCell = new JPanel(new BorderLayout());

	    treeCell.add(new JScrollPane(nucleusTreeView), BorderLayout.CENTER);
	    // Left side of the top split: the scrolling tree fills the space and the properties panel
	    // keeps its preferred height below it.
	    treeCell.add(cellPropertiesView, BorderLayout.SOUTH);
	    // A small minimum lets the horizontal divider squeeze this side far before it stops.
	    treeCell.setMinimumSize(new Dimension(50, 50));
	    
	    // Tabbed panel (results and log)
	    JTabbedPane distAndLogViews = new JTabbedPane();
	    distAndLogViews.addTab("Distances", null, new JScrollPane(distanceTableView), "");
	    distAndLogViews.addTab("Processing log", null, cellLogView, "");
	    distAndLogViews.setPreferredSize(new Dimension(100, 150));

	    segmentedImageView.setMinimumSize(new Dimension(100, 100));
	    // Split and main panels
	    JSplitPane treeCellAndImagePanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,treeCell, segmentedImageView);
	    treeCellAndImagePanel.setOneTouchExpandable(true);
	    // A weight of 0.5 shares extra width equally: widening the window by 200 px gives each
	    // side 100 px.
	    treeCellAndImagePanel.setResizeWeight(0.5);
	    treeCellAndImagePanel.setMinimumSize(new Dimension(200,400));
	    
	    JSplitPane mainPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT,treeCellAndImagePanel ,distAndLogViews);
	    mainPanel.setContinuousLayout(true);
	    mainPanel.setOneTouchExpandable(true);
	    // A weight of 0.35 gives the top split 35 px and the tabs 65 px of each 100 px gained in
	    // height. resetToPreferredSizes then places the divider from the preferred sizes, with the
	    // tabs asking for 150 px.
	    mainPanel.setResizeWeight(0.35);
	    mainPanel.resetToPreferredSizes();
	    
	    
	    setLayout(new BorderLayout());
	    add(nucleusToolBarView, BorderLayout.NORTH);
	    add(mainPanel, BorderLayout.CENTER);
	    // The memory figures shown here are refreshed by the timer started in displayView.
	    statusBar = new StatusBar(smartFish3DApplication);
	    add(statusBar, BorderLayout.SOUTH);

	    // Register file drop listener
	    new FileDrop(mainPanel, new FileDrop.Listener() {
		    // Each dropped file is opened in turn by its canonical path; a file whose path cannot
		    // be resolved is skipped and the remaining files are still opened.
		    public void filesDropped(File[] files) {
			for (int i = 0; i < files.length; i++) {
			    try {
				uiController.open(files[i].getCanonicalPath());
			    } catch(IOException ex) {
			    }
			}
		    }
		});
	}
	
	/**
	 * Meant to run once after construction; every call builds a new frame and starts a new timer.
	 */
	public void displayView() {

	    // Main frame setup
	    mainFrame = new JFrame("Nemo");
	    // This root pane becomes the frame's content pane, and the progress panel becomes the
	    // frame's glass pane so it can cover the whole window.
	    mainFrame.setContentPane(this);
	    mainFrame.setGlassPane(glassPane);
	    validate();
	    // This first pack sizes the frame from the preferred sizes; computeFrameBounds packs again
	    // and then caps the size to the screen.
	    mainFrame.pack();
	    mainFrame.setIconImage(new ImageIcon(MainPanelView.class.getResource
						 ("images/nemo32.png")).getImage());
        // Frame title
	    updateFrameTitle(mainFrame, fishConfig);

	    // Frame relative bounds
	    computeFrameBounds(mainFrame);

	    // Listeners
	    addListeners(fishConfig, smartFish3DApplication, uiController, mainFrame);
	    //
	    // Menus
	    //
	    JMenuBar jMenuBar = getMyMenuBar();
	    // The bar goes on the frame's root pane, and this panel's own menu bar slot is cleared so
	    // only one bar is shown.
	    mainFrame.setJMenuBar(jMenuBar);
	    setJMenuBar(null);		
	    
	    // The Swing Timer fires on the event thread every 1000 ms, until the frame is disposed.
	    final Timer t = new Timer(1000, new ActionListener() {
	    	public void actionPerformed(ActionEvent ev) {
	    		refreshMemoryProgressBar();
	    	   }
	    	});
	    // windowClosed fires after dispose, which addListeners calls when this config is deleted,
	    // so the timer lives as long as the frame.
	    t.start();
	    mainFrame.addWindowListener(new WindowAdapter() {
		    @Override
		    public void windowClosed(WindowEvent ev) {
			t.stop();
		    }
	    });

	    // Display frame
	    mainFrame.setVisible(true);
	  
	}
	
	/**
	 * Pair each call with hideInfiniteProgressPanel; updateInfiniteProgressPanelText can change
	 * the message while the panel runs.
	 */
	public void showInfiniteProgressPanel(final String text)
	{
	 
		// The caller returns at once: start shows the panel on the event thread, queued before
		// any later stop.
		glassPane.setText(text);
		glassPane.start();
	}

	public  void  refreshMemoryProgressBar()
	{
		// Current memory divided by oneMo, with the int cast dropping any fraction; the tooltip
		// shows the occupation text in full.
		statusBar.setMemoryValue  ((int) (SmartFish3DApplication.currentMemory() / SmartFish3DApplication.oneMo));
		statusBar.setToolTipText(SmartFish3DApplication.getMemoryOccupation());
	}

	public void updateInfiniteProgressPanelText(String text)
	{
		glassPane.setText(text);		
	}
	
	
	public void hideInfiniteProgressPanel()
	{
		glassPane.stop();
	}
	
	/**
	 * Builds a new bar on each call from the action maps, looking each action up by the string
	 * form of its ActionType.
	 */
	public JMenuBar getMyMenuBar() {
		ActionMap actions = getActionMap();
		// File menu
        JMenu fileMenu = new JMenu("File");
        fileMenu.setEnabled(true);
        fileMenu.add(actions.get(ActionType.NEW_FIELD.toString()));
        fileMenu.add(actions.get(ActionType.OPEN_FIELD.toString()));

        // Recent fields
        JMenu recentsMenu = new JMenu("Recents");
        // Checks the ten recent slots 0 to 9 and skips empty ones. With paths only in slots 0 and
        // 3, the submenu shows the actions keyed "recent0" and "recent3".
        for(int i = 0; i < 10; ++i) {
        	String filePath = uiController.getApplication().getUserPreferences().getRecent(i);
		    if ( !filePath.equals("") )
		        recentsMenu.add(actions.get("recent"+i));
    	}
        fileMenu.add(recentsMenu );
        fileMenu.add(actions.get(ActionType.SHOW_FIELD_OUTLINE.toString()));
        fileMenu.addSeparator();

        fileMenu.add(actions.get(ActionType.PREFERENCES.toString()));
        fileMenu.add(actions.get(ActionType.SHOW_DATABASE_BROWSER.toString()));
        fileMenu.addSeparator();
        fileMenu.add(actions.get(ActionType.CLOSE_FIELD.toString()));

        if (!System.getProperty("os.name").startsWith("Mac OS X"))
        { 
        }

        JMenu editMenu = new JMenu("Edition");
        editMenu.setEnabled(true);
        editMenu.addSeparator();
        editMenu.add(actions.get(ActionType.CUT.toString()));
        editMenu.add(actions.get(ActionType.COPY.toString()));
        editMenu.add(actions.get(ActionType.PASTE.toString()));
		
        JMenu cellMenu = new JMenu("Cell");
        cellMenu.setEnabled(true);
        cellMenu.add(actions.get(ActionType.ADD_CELL_FROM_FIELD.toString()));
        cellMenu.add(actions.get(ActionType.PROCESS.toString()));
        cellMenu.add(actions.get(ActionType.PROCESS_ALL_CELLS.toString()));
        cellMenu.add(actions.get(ActionType.SAVE_TO_DATABASE.toString()));
        cellMenu.add(actions.get(ActionType.ZCUT_CELL.toString()));
        cellMenu.add(actions.get(ActionType.DELETE_CELL.toString()));

        cellMenu.addSeparator();
        cellMenu.add(actions.get(ActionType.SHOW_CELL.toString()));
        cellMenu.add(actions.get(ActionType.SHOW_IN_WINDOW.toString()));
        cellMenu.add(actions.get(ActionType.OPEN_IN_EXPLORER.toString()));
        cellMenu.add(actions.get(ActionType.SHOW_3D_REBUILD_VIEW.toString()));
		cellMenu.add(actions.get(ActionType.SHOW_3D_PROJ_VIEW.toString()));

        JMenu channelMenu = new JMenu("Channel");
        channelMenu.setEnabled(true);
        // This is the same PROCESS Action as in the Cell menu, so enabling or renaming it changes
        // both menu items.
        channelMenu.add(actions.get(ActionType.PROCESS.toString()));
        channelMenu.add(actions.get(ActionType.SET_CHANNEL_THRESHOLD.toString()));
		channelMenu.add(actions.get(ActionType.ADD_MANUAL_SPOT.toString()));
		channelMenu.add(actions.get(ActionType.ADD_3D_MANUAL_SPOT.toString()));
		channelMenu.addSeparator();
		channelMenu.add(actions.get(ActionType.SET_2D_ROI.toString()));
		channelMenu.add(actions.get(ActionType.SET_3D_ROI.toString()));
		channelMenu.add(actions.get(ActionType.REMOVE_CHANNEL_ROI.toString()));
		channelMenu.add(actions.get(ActionType.RESET.toString()));

		
        JMenu objectMenu = new JMenu("Object");
        objectMenu.setEnabled(true);
        objectMenu.add(actions.get(ActionType.ACCEPT_OBJECT.toString()));
        objectMenu.add(actions.get(ActionType.REJECT_OBJECT.toString()));

        JMenu helpMenu = null;

        // No help menu on Mac OS X
        if (!System.getProperty("os.name").startsWith("Mac OS X"))
        { 
            // Built only when the OS name does not start with "Mac OS X"; otherwise helpMenu stays
            // null and is left out of the bar.
            helpMenu = new JMenu("Help");
            helpMenu.setEnabled(true);
            helpMenu.add(actions.get(ActionType.ABOUT.toString()));
            helpMenu.add(actions.get(ActionType.SHOW_CHANGELOG.toString()));
        }

        // The menus appear left to right in the order they are added.
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(cellMenu);
        menuBar.add(channelMenu);
        menuBar.add(objectMenu);
        if (helpMenu != null)
            menuBar.add(helpMenu);
	return menuBar;
	}

	/**
	 * Wraps a TransferHandler action in a ButtonAction labelled with the type name and the icon
	 * "images/<type name>.png". The wrapper is stored with the ActionType object itself as the
	 * key.
	 */
	private void createClipboardAction(ActionType actionType, final Action clipboardAction)
	{
	    getActionMap().put(actionType,
			       new ButtonAction(actionType.toString(),
						MiscFactory.
						createImageIcon("images/"+
								actionType.toString()+
								".png"),
						true) {
			@Override
			public void actionPerformed(ActionEvent ev) {
			    // TransferHandler's cut, copy and paste actions act on the event's source
			    // component. The event is therefore rebuilt with the last focused view as source,
			    // so the menu action hits that view and not the menu item.
			    ev = new ActionEvent(focusedComponent, ActionEvent.ACTION_PERFORMED, null);
			    // Until a tree or table has gained focus, focusedComponent is null and becomes the
			    // event source.
			    clipboardAction.actionPerformed(ev);
			}
		    });
	}

    /**
     * The 2 px empty border matches the 2 px focus line, so gaining or losing focus does not move
     * the view's contents.
     */
    private static final Border UNFOCUSED_BORDER = BorderFactory.
	createEmptyBorder(2, 2, 2, 2);

    /**
     * The highlight colour is read from UIManager once, when the class loads.
     */
    private static final Border FOCUSED_BORDER = BorderFactory.
	createLineBorder(UIManager.getColor("textHighlight"), 2);


	private void addListeners(final FishConfig fishConfig,
				  final SmartFish3DApplication smartFish3DApplication,
				  final UIController uiController,
				  final JFrame frame) {
	    // Main frame
	    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	    // With DO_NOTHING_ON_CLOSE, the close button only calls the controller; the frame stays
	    // open until the config delete event below disposes it.
	    frame.addWindowListener(new WindowAdapter() {
		    @Override
		    public void windowClosing(WindowEvent ev) {
			uiController.close();
		    }
	    });
	    
	    // Fish3D config
	    smartFish3DApplication.addApplicationListener(new FishConfigListener() {
		    public void fishConfigChanged(FishConfigEvent ev) {
			// Identity comparison: only events about this panel's own config count, so deleting
			// another config leaves this window open.
			if (ev.getFishConfig() == fishConfig) {
			    if (ev.getType() == FishConfigEvent.
				Type.DELETE_FISHCONFIG) {
				// The listener removes itself before dispose so it gets no further events; dispose
				// then fires windowClosed, which stops the memory timer.
				smartFish3DApplication.removeApplicationListener(this);
				frame.dispose();
			    }
			}
		    }
		});

	}

	private void updateFrameTitle(JFrame frame, FishConfig fishConfig) {
	    String title = fishConfig.getName();
	    title += " - Nemo";
	    // The title is the config name followed by a fixed suffix, so a config named "Field1"
	    // gives "Field1 - " plus the application name.
	    frame.setTitle(title);
	}

	private void computeFrameBounds(JFrame frame) {
	    // Frame relative bounds
	    frame.setLocationByPlatform(true);
	    frame.pack();
	    Dimension screenSize = getToolkit().getScreenSize();
	    // The insets cover taskbars and docks, so only the usable screen area is counted.
	    Insets screenInsets = getToolkit().getScreenInsets(getGraphicsConfiguration());
	    screenSize.width -= screenInsets.left + screenInsets.right;
	    screenSize.height -= screenInsets.top + screenInsets.bottom;
	    // Example: a 1920x1080 screen with a 40 px bottom bar leaves 1920x1040, whose four fifths
	    // is 1536x832 with integer division; a packed 1200x900 frame becomes 1200x832.
	    frame.setSize(Math.min(screenSize.width * 4 / 5, frame.getWidth()),
			  Math.min(screenSize.height * 4 / 5, frame.getHeight()));
	}
	

	/**
	 * Shows the standard open file dialog.
	 */
	public String showOpenDialog()
	{
	    // On macOS the native AWT dialog is used, elsewhere the Swing chooser; both return a full
	    // path, or null when cancelled.
	    if (System.getProperty("os.name").startsWith("Mac OS X"))
		return showFileDialog(false, null);
	    else
		return showFileChooser(false, null);
	}

	/**
	 * Shows the standard save file dialog.
	 *
	 * @return <code>null</code> if the user canceled the dialog.
	 */
	public String showSaveDialog(String initialFileName,
				     final String extension)
	{
		
	    String fileName;
	    if (System.getProperty("os.name").startsWith("Mac OS X"))
		fileName = showFileDialog(true, initialFileName);
	    else
		fileName = showFileChooser(true, initialFileName);
	    // The extension is added with a dot only when the lowercased name does not already end
	    // with it: with "conf", "run1" becomes "run1.conf" and "run1.CONF" is kept as it is.
	    if ((fileName != null) && (!fileName.toLowerCase().
				       endsWith(extension)))
		fileName += "."+extension;
	    return fileName;
	}

    private String showFileChooser(boolean save, String initialFileName)
    {
	JFileChooser fileChooser = new JFileChooser();
	    // The initial name is applied only for saving; an open dialog starts with no selection.
	    if (save && (initialFileName != null))
		fileChooser.setSelectedFile(new File(initialFileName));
	    fileChooser.setFileFilter(SMART_FISH_3D_FILTER);
	    // The preference is read only while currentDirectory is null, so after the first approval
	    // the remembered folder wins over the preference.
	    if ((currentDirectory == null) && (!smartFish3DApplication.
					       getUserPreferences().
					       getLastDirPath().
					       equals("")))
		currentDirectory = new File(smartFish3DApplication.
					    getUserPreferences().
					    getLastDirPath());
	    if (currentDirectory != null)
		fileChooser.setCurrentDirectory(currentDirectory);
	    int returnVal;
	    if (save)
		returnVal = fileChooser.showSaveDialog(this);
	    else
		returnVal = fileChooser.showOpenDialog(this);
	    if(returnVal == JFileChooser.APPROVE_OPTION) {
		// Remembers the folder shown when the user approved, which the next dialog of either kind
		// opens in.
		currentDirectory = fileChooser.getCurrentDirectory();
		return fileChooser.getSelectedFile().toString();
	    }
	    return null;
	}

    private String showFileDialog(boolean save, String initialFileName) {
	FileDialog fileDialog = new
	    FileDialog(JOptionPane.getFrameForComponent(this));
	if (save && (initialFileName != null))
	    fileDialog.setFile(new File(initialFileName).getName());
	fileDialog.setFilenameFilter(new FilenameFilter() {
		public boolean accept(File dir, String name) {
		    return name.toLowerCase().endsWith(SMART_FISH_3D_EXTENSION);
		}
	    });
	if ((currentDirectory == null) && (!smartFish3DApplication.
					   getUserPreferences().
					   getLastDirPath().equals("")))
            currentDirectory = new File(smartFish3DApplication.
                                        getUserPreferences().
                                        getLastDirPath());
        if (currentDirectory != null)
            fileDialog.setDirectory(currentDirectory.toString());
        // The mode decides whether the native dialog asks for a new file or an existing one.
        if (save) {
            fileDialog.setMode(FileDialog.SAVE);
            fileDialog.setTitle("Save");
        } else {
            fileDialog.setMode(FileDialog.LOAD);
            fileDialog.setTitle("Open");
        }
        fileDialog.setVisible(true);
        String selectedFile = fileDialog.getFile();
        // getFile is null when the user cancels, which becomes this method's null result.
        if (selectedFile != null) {
            currentDirectory = new File(fileDialog.getDirectory());
            // The path is rebuilt from the dialog's folder, the platform separator and the chosen
            // name.
            return currentDirectory+File.separator+selectedFile;
        }
        return null;
    }

	/**
	 * Shows an error dialog.
	 *
	 * @param message an <code>String</code> specifying the error
	 * message.
	 */
	public void showError(String message)
	{
	    String title = "Error";
	    // Modal: it returns only after the user dismisses the dialog.
	    JOptionPane.showMessageDialog(this, message, title,
					  JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Prompts the user to confirm overwriting an existing file.
	 *
	 * @param fileName the file name to overwrite.
	 * @return <code>true</code> if the user agreed to overwrite an
     * existing file.
	 */
	public boolean confirmOverwrite(String fileName)
	{
	      String messageFormat = "Do you really want to overwrite ?";
	      String message = String.format(messageFormat,
					     new File(fileName).getName());
	      String title = "Confirm overwrite ...";
	      String overwriteOption = "Overwrite";
	      String cancelOption = "Cancel";
	      int answer = JOptionPane.
		  showOptionDialog(this, message, title, 
				   JOptionPane.OK_CANCEL_OPTION,
				   JOptionPane.QUESTION_MESSAGE, 
				   null, 
				   new Object[]{overwriteOption, cancelOption}, 
				   cancelOption);
	      // showOptionDialog returns the index of the button pressed. "Overwrite" is index 0,
	      // which equals YES_OPTION; "Cancel" (1) or closing the dialog (-1) gives false.
	      if (answer == JOptionPane.YES_OPTION)
		  return true;
	      return false;
	}

	/**
	 * Prompts the user to confirm field close.
	 */
	public CloseAnswer confirmClose(String fileName)
	{
	      String messageFormat = "Do you want to close this field ?";
	      String message;
	      // When a name is given, it is quoted before being passed to String.format; with a null
	      // name an empty string is passed instead.
	      if (fileName != null)
		  message = 
		      String.format(messageFormat,
				    "\""+new File(fileName).getName()+"\"");
	      else
		  message = String.format(messageFormat, "");
	      String title = "Close field";
	      String saveOption = "Close";
	      String cancelOption = "Cancel";
	      int answer = JOptionPane.
		  showOptionDialog(this, message, title, 
				   JOptionPane.OK_CANCEL_OPTION,
				   JOptionPane.QUESTION_MESSAGE, 
				   null, 
				   new Object[]{saveOption, cancelOption}, 
				   cancelOption);
	      // "Close" is index 0, so it matches YES_OPTION. "Cancel" returns index 1 and closing the
	      // dialog returns -1; both reach the default and give CANCEL.
	      switch(answer)
	      {
		case JOptionPane.YES_OPTION:
		    return CloseAnswer.CLOSE;
		case JOptionPane.CANCEL_OPTION:
		    return CloseAnswer.CANCEL;
		default:
		    return CloseAnswer.CANCEL;
	      }
	}

	/**
	 * Prompts the user to confirm application exit.
	 */
	public boolean confirmExit()
	{
	    String message = "Do you really want to exit ?";
	    String title = "Confirm exit";
	    int answer = JOptionPane.showConfirmDialog(this, message, title, 
					   JOptionPane.OK_CANCEL_OPTION);
	    // OK returns OK_OPTION, which has the same value 0 as YES_OPTION; cancelling or closing
	    // gives false.
	    if (answer == JOptionPane.YES_OPTION)
		return true;
	    return false;
	}

	/**
	 * Shows the standard about dialog.
	 */
	public void showAboutDialog()
	{
	    String version = smartFish3DApplication.getVersion();
	    String databaseVersion = smartFish3DApplication.getDatabaseSchemaVersion();
	    String imageJVersion = smartFish3DApplication.getImageJVersion();
	    String messageFormat = smartFish3DApplication.getAboutMessage();
	    // The about text is a format string filled in this order: application version, database
	    // schema version, ImageJ version, then the running Java version.
	    String message = String.format(messageFormat,
					   version, 
					   databaseVersion,
					   imageJVersion,
					   System.getProperty("java.version"));
	    String title = 
		"About nemo";
	    JEditorPane messagePane = 
		new JEditorPane("text/html", message);
	    messagePane.setOpaque(false);
	    messagePane.setEditable(false);
	    // Only ACTIVATED events, meaning clicks, open a link; hovering over it does nothing.
	    messagePane.addHyperlinkListener(new HyperlinkListener() {
		    public void hyperlinkUpdate(HyperlinkEvent ev) {
			if (ev.getEventType() == 
			    HyperlinkEvent.EventType.ACTIVATED) {
			    viewURL(ev.getURL());
			}
		    }
		});
	    Icon icon = 
		MiscFactory.createImageIcon("images/nemo100.png");
	    JOptionPane.showMessageDialog(this, messagePane, title, 
					  JOptionPane.
					  INFORMATION_MESSAGE, icon);
	}

    /**
     * Shows the changelog dialog.
     *
     */
    public void showChangeLogDialog() {
	String message = smartFish3DApplication.getChangeLogContent();
	String title = "nemo ChangeLog";
	 JPanel jPanel = new JPanel();
	jPanel.setLayout(new BorderLayout());
	// Word wrapping inside the 800x400 scroll pane keeps long changelog lines from needing a
	// horizontal scroll bar.
	JTextArea textArea = new JTextArea(message);
	textArea.setLineWrap(true);
	textArea.setWrapStyleWord(true);
	textArea.setLineWrap(true);

        JScrollPane areaScrollPane = new JScrollPane(textArea);
        areaScrollPane.setVerticalScrollBarPolicy(
                        JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        areaScrollPane.setPreferredSize(new Dimension(800, 400));
        // The title and 5 px padding are layered outside the scroll pane's existing border, so
        // that border is kept inside them.
        areaScrollPane.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createCompoundBorder(
                                        BorderFactory.createTitledBorder(
                                                        "Per version Nemo application update"),
                                        BorderFactory.createEmptyBorder(5,5,5,5)),
                                        areaScrollPane.getBorder()
				  ));

		jPanel.add(areaScrollPane, BorderLayout.CENTER);
		// The null parent means the dialog is not tied to this panel's frame.
		JOptionPane.showMessageDialog(null, jPanel,
						  title, JOptionPane.INFORMATION_MESSAGE);
				 
    }
    
	private void viewURL(URL url) { 
        Desktop desktop = Desktop.getDesktop();

        // The browse action is tried only when the desktop reports support for it. A failure
        // prints a stack trace, and the about dialog stays open either way.
        if(desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                desktop.browse(url.toURI());
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            System.err.println("Desktop doesn't support the browse action (fatal)");
        }
    }
	
	private static class HomeScrollPane extends JScrollPane {
    public HomeScrollPane(JComponent view)
	    {
		super(view);
		if (System.getProperty("os.name").startsWith("Mac OS X")) {
		    setHorizontalScrollBarPolicy(JScrollPane.
						 HORIZONTAL_SCROLLBAR_ALWAYS);
		    setVerticalScrollBarPolicy(JScrollPane.
					       VERTICAL_SCROLLBAR_ALWAYS);
		}
	    }
	
	}

	/**
	 * Gives a focus outline to one view and records the view that gains focus as the clipboard
	 * target.
	 */
	private class FocusableViewListener implements FocusListener {
	    private UIController uiController;
	    private JComponent feedbackComponent;

	    public FocusableViewListener(UIController uiController,
					 JComponent feedbackComponent) {
		this.uiController = uiController;
		this.feedbackComponent = feedbackComponent;
		feedbackComponent.setBorder(UNFOCUSED_BORDER);
	    }

	    public void focusGained(FocusEvent ev) {
		feedbackComponent.setBorder(FOCUSED_BORDER);
		// The event's component, not feedbackComponent, is stored; it is then reported to the
		// controller so it can react to the new active view.
		focusedComponent = (JComponent)ev.getComponent();
		uiController.focusedViewChanged(focusedComponent);
	    }

	    /**
	     * Only the border is reset; focusedComponent keeps pointing at this view until another
	     * view gains focus.
	     */
	    public void focusLost(FocusEvent ev) {
		feedbackComponent.setBorder(UNFOCUSED_BORDER);
	    }
	}
	/**
	 * @return the mainFrame
	 */
	public JFrame getMainFrame() {
		// Null until displayView has run.
		return mainFrame;
	}

}
