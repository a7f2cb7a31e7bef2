/*
 * Connects the SmartFish3D Swing views to one FishConfig model. The constructor builds the action
 * map and the views, then registers three listeners on the config that enable, disable, relabel
 * and re-icon actions in SmartFish3DActionMap whenever the selection, a cell's state or the config
 * itself changes. The public handlers show their confirmation and choice dialogs on the calling
 * thread, then usually start a new thread for the long work: processing, saving, deleting, loading
 * images or importing. Most of these threads call addOneRunningProcess before the work and
 * removeOneRunningProcess after it, and close() reads that counter to warn before a field is
 * closed. The shared state is the config, the selectedNode field and mainPanelView, which the
 * progress monitors and several dialogs use as their parent.
 */
package gui;

import fish.Channel;
import fish.FishConfig;
import fish.FishConfigEvent;
import fish.FishConfigListener;
import fish.FishNucleusResult;
import fish.FishObject;
import fish.Nucleus;
import fish.NucleusEvent;
import fish.NucleusListener;
import fish.Projector;
import fish.RecorderException;
import fish.SelectionEvent;
import fish.SelectionListener;
import fish.SmartFish3DApplication;
import fish.Tools;

import gui.database.DatabaseController;
import gui.database.DatabaseTableModel;
import gui.modalProgressDialog.ProgressMonitor;
import gui.modalProgressDialog.ProgressUtil;
import gui.viewer3D.Nucleus3DViewer;
import gui.wizard.WizardNewField;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.io.FileSaver;
import ij.process.ByteProcessor;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import tools.MiscFactory;

import u759.image3d.IntImage3D;

import view.MSVImagePlus;

public class UIController {
  /**
   * Every enable flag, label, tooltip and icon change in this class goes through this map. It is
   * created first in the constructor, with this controller passed in.
   */
  private SmartFish3DActionMap smartFish3DActionMap;
  private NucleusToolBarView nucleusToolBarView;
  private FishConfig fishConfig;
  /**
   * Holds the last node reported by the selection listener. It may be a FishConfig, Nucleus,
   * Channel or FishObject, and it is null after a deselection.
   */
  private Object selectedNode;
  private CellPropertiesView cellPropertiesView;
  private CellListLogView cellListLogView;
  private SegmentedImagesView segmentedImagesView;
  private NucleusTree nucleusTreeView;
  private DistanceTable distanceTableView;
  private ResultPanelView resultPanelView;
  /**
   * Owns the list of open configs and the user preferences. open, close, exit, the preference
   * handling and the new-field wizard all go through it.
   */
  private SmartFish3DApplication application;
  private ResourceBundle resource;
  private JComponent focusedView;
  /**
   * The constructor leaves this null. getView returns it, and the config listener calls methods on
   * getView(), so it must be assigned before FishConfig events that show progress panels arrive.
   * Modal progress monitors also use it as their parent.
   */
  protected MainPanelView mainPanelView;

  /**
   * The action map is built before the views because the toolbar and other views receive this
   * controller. The listeners are attached once all views exist. setGlobalActionsState runs last,
   * so a config that already holds cells starts with its field-level actions enabled.
   */
  public UIController(FishConfig fishConfig, SmartFish3DApplication application) {
    this.fishConfig = fishConfig;
    this.application = application;
    smartFish3DActionMap = new SmartFish3DActionMap(this);
    nucleusToolBarView = new NucleusToolBarView(this);
    nucleusTreeView = new NucleusTree(fishConfig, this);
    distanceTableView = new DistanceTable(fishConfig, this);
    cellListLogView = new CellListLogView(fishConfig);
    cellPropertiesView = new CellPropertiesView(fishConfig, this);
    segmentedImagesView = new SegmentedImagesView(fishConfig);
    resultPanelView = new ResultPanelView(fishConfig, this);
    addListeners();
    setGlobalActionsState();
  }

  /**
   * Acts only on a non-empty config. An empty config keeps the action map's initial states until a
   * selection or nucleus event updates them. SHOW_FIELD_OUTLINE follows the presence of
   * manual_cut.tif in the base directory, the same file that showFieldOutline opens.
   */
  private void setGlobalActionsState() {
    if (!fishConfig.isEmpty()) {
    	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS_ALL_CELLS, true);
    	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_CELL_FROM_FIELD, true);
    	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.FIELD_CONFIGURATION, true);
      // if manual_cut.tif exist
    	if (new File(fishConfig.getBaseDirectory() + FishConfig.FILESEP + "manual_cut.tif").exists())
      		getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_FIELD_OUTLINE, true);
    	else
    		getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_FIELD_OUTLINE, false);    	
    }   	
  }

  //main frame
  public MainPanelView getView() {
    // May return null while mainPanelView is unset. Callers such as the config listener
    // dereference the result directly.
    return mainPanelView;
  }

  // actions management
  public SmartFish3DActionMap getSmartFish3DActionMap() {
    return smartFish3DActionMap;
  }

  // view management
  public JComponent getNucleusToolBarView() {
    return nucleusToolBarView;
  }

  public JComponent getNucleusTreeView() {
    return nucleusTreeView;
  }

  public JComponent getDistanceTableView() {
    return distanceTableView;
  }

  public JComponent getCellPropertiesView() {
    return cellPropertiesView;
  }

  public JComponent getCellListLogView() {
    return cellListLogView;
  }

  public JComponent getSegmentedImagesView() {
    return segmentedImagesView;
  }

  public JComponent getResultPanelView() {
    return resultPanelView;
  }

  /**
   * Registers the selection, nucleus and config listeners, in that order. Each registration does
   * nothing when fishConfig is null, so a controller without a config reacts to no events.
   */
  private void addListeners() {
    addFishConfigSelectionListener();
    addFishConfigNucleusStateListener();
    addFishConfigListener();
  }

  /**
   * Turns config events into view feedback: the infinite progress panel, modal message dialogs and
   * the memory bar. Each branch also requires the event's config to be this exact instance
   * (identity, not equals), so events carrying another config are ignored.
   */
  private void addFishConfigListener() {
    if (fishConfig != null) {
      fishConfig.addFishConfigListener(new FishConfigListener() {
        public void fishConfigChanged(FishConfigEvent ev) {
          if (ev.getFishConfig() == fishConfig && ev.getType() ==
              FishConfigEvent.Type.START_INFINITE_PROGRESS) {
            // Shows the infinite progress panel with the event text. STOP_INFINITE_PROGRESS hides
            // it again, so a producer must send the stop event or the panel stays visible.
            getView().showInfiniteProgressPanel(ev.getText());
          } else if (ev.getFishConfig() == fishConfig && ev.getType() ==
              FishConfigEvent.Type.STOP_INFINITE_PROGRESS) {
            getView().hideInfiniteProgressPanel();
          } else if (ev.getFishConfig() == fishConfig && ev.getType() ==
              FishConfigEvent.Type.UPDATE_INFINITE_PROGRESS_MESSAGE) {
            getView().updateInfiniteProgressPanelText(ev.getText());
          } else if (ev.getFishConfig() == fishConfig && ev.getType() ==
              FishConfigEvent.Type.SHOW_ERROR_MESSAGE_DIALOG) {
            // showMessageDialog blocks the thread that fired the event until the user dismisses
            // it, so the code that fired the event waits for the user.
            JOptionPane.showMessageDialog(getView(), ev.getText(), "Error", JOptionPane.ERROR_MESSAGE);
          } else if (ev.getFishConfig() == fishConfig && ev.getType() ==
              FishConfigEvent.Type.SHOW_INFORMATION_MESSAGE_DIALOG) {
            JOptionPane.showMessageDialog(getView(), ev.getText(), "Information", JOptionPane.INFORMATION_MESSAGE);
          } else if (ev.getFishConfig() == fishConfig && ev.getType() ==
              FishConfigEvent.Type.SHOW_WARNING_MESSAGE_DIALOG) {
            JOptionPane.showMessageDialog(getView(), ev.getText(), "Information", JOptionPane.WARNING_MESSAGE);
          } else if (ev.getFishConfig() == fishConfig && ev.getType() ==
              FishConfigEvent.Type.REFRESH_MEMORY_DISPLAY) {
            // Only asks the view to redraw its memory indicator. The event carries no text here.
            getView().refreshMemoryProgressBar();
          }
        }
      });
    }
  }


  private void addFishConfigSelectionListener() {
    if (fishConfig != null) {
      fishConfig.addSelectionListener(new SelectionListener() {
        // Runs in three steps. It first sets the five field-level actions from isProcessingAll. It
        // then stores the node. For a non-null node it disables every node-specific action before
        // calling the setter for the node's type, which re-enables only what applies. Without that
        // reset, actions from the previous selection would stay enabled: moving from a Nucleus to
        // a FishObject would leave PROCESS and DELETE_CELL active.
        public void selectionChanged(SelectionEvent selectionEvent) {
          // main buttons updating
          if (fishConfig.isProcessingAll()) {
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS_ALL_CELLS, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_CELL_FROM_FIELD, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.FIELD_CONFIGURATION, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.OPEN_IN_EXPLORER, true);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_IN_WINDOW, false);
          } else {
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS_ALL_CELLS, true);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_CELL_FROM_FIELD, true);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.FIELD_CONFIGURATION, true);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.OPEN_IN_EXPLORER, true);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_IN_WINDOW, true);            
          }
          
          // set action for selected node
          selectedNode = selectionEvent.getSelectedNode();
          if (selectionEvent.getSelectedNode() != null) {
            // main buttons updating
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_CELL, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_CHANNEL_THRESHOLD, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_2D_ROI, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_3D_ROI, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REMOVE_CHANNEL_ROI, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.RESET, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_REBUILD_VIEW, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_PROJ_VIEW, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_IN_WINDOW, false); 
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.OPEN_IN_EXPLORER, false);            
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SAVE_TO_DATABASE, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_MANUAL_SPOT, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_3D_MANUAL_SPOT, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REJECT_OBJECT,false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ACCEPT_OBJECT, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.EXPORT, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.DELETE_CELL, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ZCUT_CELL, false);

            // selected node is a configuration
            if (selectionEvent.getSelectedNode() instanceof FishConfig) {
              setActionsStatesForFishConfig((FishConfig) selectionEvent.getSelectedNode());
            }
            // selected node is a nucleus
            else if (selectionEvent.getSelectedNode() instanceof Nucleus) {
              setActionsStatesForNucleus((Nucleus) selectionEvent.getSelectedNode());
            }
            // selected node is a channel
            else if (selectionEvent.getSelectedNode() instanceof Channel) {
              setActionsStatesForChannel((Channel) selectionEvent.getSelectedNode());
            }
            // selected node is  3D object
            else if (selectionEvent.getSelectedNode() instanceof FishObject) {
              setActionsStatesForObject((FishObject) selectionEvent.getSelectedNode());
            }
          }
        }
      });
    }
  }

  /**
   * The parameter shadows the field, so the checks use the selected configuration. For a non-empty
   * config this repeats the listener's processing-all toggle. During a batch run, processing,
   * adding cells, field configuration and window display are locked, and OPEN_IN_EXPLORER stays
   * available.
   */
  private void setActionsStatesForFishConfig(FishConfig fishConfig) {
      if (!fishConfig.isEmpty()) {
          if (fishConfig.isProcessingAll()) {
              getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS_ALL_CELLS, false);
              getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_CELL_FROM_FIELD, false);
              getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.FIELD_CONFIGURATION, false);
              getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.OPEN_IN_EXPLORER, true);
              getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_IN_WINDOW, false);
          }
          else {
        	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS_ALL_CELLS, true);
        	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_CELL_FROM_FIELD, true);
        	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.FIELD_CONFIGURATION, true);
        	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.OPEN_IN_EXPLORER, true);
        	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_IN_WINDOW, true);            
          }
      }
  }

  /**
   * Has two modes. While the cell is PROCESSING, PROCESS becomes a cancel action and anything that
   * reads or changes results is disabled. Otherwise, PROCESS is a run action, disabled only during
   * a batch run. The ROI, reset, 3D view and save actions then follow the cell's processed state
   * and ROIs. Example: a processed cell "c1" with only a 2D ROI, outside a batch, gets PROCESS
   * labelled "Process cell c1" and enabled, SET_2D_ROI on, SET_3D_ROI off, REMOVE_CHANNEL_ROI on
   * and RESET on.
   */
  private void setActionsStatesForNucleus(Nucleus nucleus) {
      getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_CELL, true);
  	  getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.SHOW_CELL, "Show cell " + nucleus.getName());
  	  getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.SHOW_CELL, "Show cell " + nucleus.getName());
  	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.OPEN_IN_EXPLORER, true);
      // while the cell is processing, the process action becomes a cancel action
      if (nucleus.getRuntimeStatus().equals(Nucleus.Status.PROCESSING)) {
    	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS, true);
      	  getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.PROCESS, "Cancel cell " + nucleus.getName() +  " processing");
          getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.PROCESS, "Cancel cell " + nucleus.getName() +  " processing");
          getSmartFish3DActionMap().setIcon(SmartFish3DActionMap.ActionType.PROCESS, MiscFactory.createImageIcon("images/cancel.png"));
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_REBUILD_VIEW, false);
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_PROJ_VIEW, false);
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SAVE_TO_DATABASE, false);
    	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.DELETE_CELL, false);
    	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ZCUT_CELL, false);
    	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_IN_WINDOW, false);
    	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.RESET, false);
      }
      else {
        // single/all nucleus process enablity
    	if (nucleus.getFishConfig().isProcessingAll()) {
          // During a batch run PROCESS is disabled but still gets the run label and icon. This
          // replaces a "Cancel" label and icon left from an earlier processing state of this cell.
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS, false);
          getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.PROCESS, "Process cell " + nucleus.getName() );
          getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.PROCESS, "Process cell " + nucleus.getName());
          getSmartFish3DActionMap().setIcon(SmartFish3DActionMap.ActionType.PROCESS, MiscFactory.createImageIcon("images/run.png"));
        }
        else {
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS, true);
          getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.PROCESS, "Process cell " + nucleus.getName());
          getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.PROCESS, "Process cell " + nucleus.getName());
          getSmartFish3DActionMap().setIcon(SmartFish3DActionMap.ActionType.PROCESS, MiscFactory.createImageIcon("images/run.png"));
        }
  	  // DELETE_CELL and ZCUT_CELL are enabled for any cell that is not processing, whether it has
  	  // been processed or not.
  	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.DELETE_CELL, true);
	  getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.DELETE_CELL, "Delete cell " + nucleus.getName());
	  getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.DELETE_CELL, "Delete cell " + nucleus.getName());
	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ZCUT_CELL, true);
        // set various button enability according to nucleus processed boolean
        if (nucleus.isProcessed()) {
        	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_REBUILD_VIEW, true);
        	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_PROJ_VIEW, true);
            // isReadyForDatabaseSaving also rewrites the SAVE_TO_DATABASE tooltip and calls
            // refreshCachedValuesFromDatabase, so selecting a processed cell triggers that refresh
            // each time.
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SAVE_TO_DATABASE, isReadyForDatabaseSaving(nucleus));
        }
        else {
        	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_REBUILD_VIEW, false);
        	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_PROJ_VIEW, false);
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SAVE_TO_DATABASE, false);
        }

        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_IN_WINDOW, true);
        // The 3D ROI is tested first. If a cell has both kinds, only SET_3D_ROI is enabled. With
        // neither, both setters are offered.
        if (nucleus.cell3DRoiExists()) {
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_2D_ROI, false);          
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_3D_ROI, true);
        }
        else if (nucleus.cell2DRoiExists()) {
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_2D_ROI, true);      
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_3D_ROI, false);        	 
        }
        else {
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_2D_ROI, true);      
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_3D_ROI, true);        	 
        }
        
        // Removal is offered when either kind of cell ROI exists. removeCellRoi then asks about
        // each kind separately.
        if (nucleus.cell2DRoiExists() || nucleus.cell3DRoiExists()) {
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REMOVE_CHANNEL_ROI, true);
        }
        else {
            getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REMOVE_CHANNEL_ROI, false);
        }
        // The reset label is set even when RESET ends up disabled, so the text always names the
        // selected cell.
        getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.RESET, "Reset cell " + nucleus.getName());
        getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.RESET, "Reset cell " + nucleus.getName());   
        if (nucleus.isProcessed()){
        	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.RESET, true);   
        }
        else {
        	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.RESET, false);           
        }
      }
  }

  /**
   * Every decision depends on the parent cell's runtime status. While it is PROCESSING, all
   * channel edits (spots, threshold, ROIs, reset, process) are disabled and only OPEN_IN_EXPLORER
   * stays on. SHOW_IN_WINDOW is enabled only outside processing. Otherwise it keeps the disabled
   * state from the selection reset.
   */
  private void setActionsStatesForChannel(Channel channel) {
      Nucleus nucleus = channel.getNucleus();
 	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.OPEN_IN_EXPLORER, true);
 	  
  	if (!nucleus.getRuntimeStatus().equals(Nucleus.Status.PROCESSING)) {
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_MANUAL_SPOT, true);
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_3D_MANUAL_SPOT, true);     	
  	}   
    else {
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_MANUAL_SPOT, false);
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_3D_MANUAL_SPOT, false);        	
    }
    if (!nucleus.getRuntimeStatus().equals(Nucleus.Status.PROCESSING)) {
      getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_CHANNEL_THRESHOLD, true);     	
  	}   
    else {
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_CHANNEL_THRESHOLD, false);
    }
    if (!nucleus.getRuntimeStatus().equals(Nucleus.Status.PROCESSING)) {
      // Uses the same precedence as for cells: an existing per-slice ROI excludes setting a 2D
      // one, an existing 2D ROI excludes setting a per-slice one, and with neither, both are
      // allowed.
      if (channel.channel3DRoiExists()) {
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_2D_ROI, false);          
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_3D_ROI, true);
      }
      else if (channel.channel2DRoiExists()) {
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_2D_ROI, true);        	  
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_3D_ROI, false);      	  
      }
      else {
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_2D_ROI, true);        	  
          getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_3D_ROI, true);      	  
      }
  	}   
    else {
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_2D_ROI, false);          
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SET_3D_ROI, false);      	  
    }

    // Requires both that the cell is not processing and that the channel has at least one ROI to
    // remove.
    if (!nucleus.getRuntimeStatus().equals(Nucleus.Status.PROCESSING) && (channel.channel2DRoiExists() || channel.channel3DRoiExists()))   {
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REMOVE_CHANNEL_ROI, true);
    }
    else {
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REMOVE_CHANNEL_ROI, false);    	 
    }
    getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.RESET, "Reset channel " + channel.getName());
    getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.RESET, "Reset channel " + channel.getName());
    if (!nucleus.getRuntimeStatus().equals(Nucleus.Status.PROCESSING)) {    
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.RESET, true);
    }
    else {
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.RESET, false);    	 
    }
    
    if (!nucleus.getRuntimeStatus().equals(Nucleus.Status.PROCESSING)) {
        getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_IN_WINDOW, true);
    }

    if (!nucleus.getRuntimeStatus().equals(Nucleus.Status.PROCESSING)) {
	  // PROCESS is relabelled for the channel, and processChannel is the handler that runs only
	  // this channel. Its icon is not set here.
	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS, true);
      getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.PROCESS, "Process channel " + channel.getName());
      getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.PROCESS, "Process channel " + channel.getName());
    }      
    else {
    	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS, false);
    }    
  } 
  /**
   * Object actions need an idle parent cell that has a result. Accept and reject are mutually
   * exclusive: a rejected object can only be accepted, and any other object can only be rejected.
   * EXPORT is enabled only in the branch with a result. Otherwise it stays disabled from the
   * selection reset.
   */
  private void setActionsStatesForObject(FishObject fishObject) {
    Channel channel = fishObject.getChannel();
    Nucleus nucleus = channel.getNucleus();
  	
  	if (nucleus.getRuntimeStatus().equals(Nucleus.Status.PROCESSING)) {
    	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REJECT_OBJECT, false);
    	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ACCEPT_OBJECT, false);
  	}
  	else if (nucleus.getFishNucleusResult() != null) {
			 String buttonActionLabel = "";
  		 	
  			// Manual objects get "Remove" because rejectObject deletes them instead of marking
  			// them. Example: a manual object "s3" shows "Remove object s3".
  			if (fishObject.isManual()) buttonActionLabel = "Remove";
  			else buttonActionLabel = "Reject";
  		 	getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.REJECT_OBJECT, buttonActionLabel + " object " + fishObject.getName() );
  		 	getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.REJECT_OBJECT, buttonActionLabel + " object " + fishObject.getName());
  		 	getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.ACCEPT_OBJECT, "Accept object " + fishObject.getName());
  		 	getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.ACCEPT_OBJECT, "Accept object " + fishObject.getName());	

  		 	if (fishObject.isRejected()) {
  		 		getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REJECT_OBJECT, false);
  		 		getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ACCEPT_OBJECT, true);
  		 	}
  		 	else {
  		 		getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REJECT_OBJECT, true);
  		 		getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ACCEPT_OBJECT, false);  		 	
  		 	}
  		 	getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.EXPORT, true);
  	}
  	else { 		
  		getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REJECT_OBJECT, false);
  		getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ACCEPT_OBJECT, false); 		
  	}  	
  }  
  
  /**
   * Ignores CELL_LOG_EVENT entirely. For other events it runs three blocks in order, and a later
   * block overrides an earlier one. First, the selected cell's own actions switch between cancel
   * and run modes. Second, START_DB_SAVING and START_PROCESSING lock the field-level actions, and
   * any other event re-enables PROCESS_ALL_CELLS. Third, isProcessingAll sets all five field-level
   * actions again.
   */
  private void addFishConfigNucleusStateListener() {
    if (fishConfig != null) {
      fishConfig.addNucleusListener(new NucleusListener() {
        public void nucleusChanged(NucleusEvent nucleusEvent) {
    	  if (!nucleusEvent.getType().equals(NucleusEvent.Type.CELL_LOG_EVENT)) {
              // Only events about the cell that owns the current selection change the cell-level
              // actions. Events for other cells skip this block.
              if ( fishConfig.getSelectedNodeParentNucleus() != null && fishConfig.getSelectedNodeParentNucleus().equals(nucleusEvent.getNucleus())) {
                // Saving, processing and object editing all put PROCESS into cancel mode and
                // disable the 3D views, saving, manual spots and accept/reject, so these cannot
                // start while the cell is busy.
                if (nucleusEvent.getType() == NucleusEvent.Type.START_DB_SAVING || nucleusEvent.getType() == NucleusEvent.Type.START_PROCESSING || nucleusEvent.getType() == NucleusEvent.Type.START_OBJECTS_EDITION) {
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS, true);
                  getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.PROCESS, "Cancel cell " + nucleusEvent.getNucleus().getName() + " processing");                 
                  getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.PROCESS, "Cancel cell " + nucleusEvent.getNucleus().getName() + " processing");    
                  getSmartFish3DActionMap().setIcon(SmartFish3DActionMap.ActionType.PROCESS, MiscFactory.createImageIcon("images/cancel.png"));                  
                  
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_REBUILD_VIEW, false);
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_PROJ_VIEW, false);
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SAVE_TO_DATABASE, false);
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_MANUAL_SPOT, false);
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_3D_MANUAL_SPOT, false);
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REJECT_OBJECT,false);
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ACCEPT_OBJECT, false);
                }
                else {
                  // Any other event type, for example END_PROCESSING, restores run mode. It
                  // re-enables the 3D views, spots and accept/reject without checking isProcessed.
                  // Only SAVE_TO_DATABASE is gated by isReadyForDatabaseSaving.
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS, true);
                  getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.PROCESS, "Process cell " + nucleusEvent.getNucleus().getName());
                  getSmartFish3DActionMap().setLabel(SmartFish3DActionMap.ActionType.PROCESS, "Process cell " + nucleusEvent.getNucleus().getName());  
                  getSmartFish3DActionMap().setIcon(SmartFish3DActionMap.ActionType.PROCESS, MiscFactory.createImageIcon("images/run.png"));         

                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_REBUILD_VIEW, true);
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_3D_PROJ_VIEW, true);
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SAVE_TO_DATABASE, isReadyForDatabaseSaving(nucleusEvent.getNucleus()));
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_MANUAL_SPOT, true);
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_3D_MANUAL_SPOT, true);
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.REJECT_OBJECT, true);
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ACCEPT_OBJECT, true);
                }
              }
        	  // START_DB_SAVING and START_PROCESSING lock the field-level actions. Other event
        	  // types leave them for the block below.
        	  if (nucleusEvent.getType() == NucleusEvent.Type.START_DB_SAVING  
        			  || nucleusEvent.getType() == NucleusEvent.Type.START_PROCESSING                 		 
        	  ) {
        		  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS_ALL_CELLS, false);
        		  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_CELL_FROM_FIELD, false);
        		  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.FIELD_CONFIGURATION, false);
        		  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.OPEN_IN_EXPLORER, true);
        		  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_IN_WINDOW, false);
        	  }
        	  else {
                  // check if no nucleus is currently processed
                  boolean flag = true;
                  for (Nucleus nucleus:fishConfig.getNucleusList()) {
                	  if (nucleus.getRuntimeStatus().equals(Nucleus.Status.PROCESSING)) {
                		  flag = false;
                		  break;
                	  }
                  }
                  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS_ALL_CELLS, true);
        	  }
        	  
              // This block runs last, so its result is what remains. Example: START_PROCESSING for
              // one cell outside a batch first disables ADD_CELL_FROM_FIELD above, then this else
              // branch enables it again.
              if (fishConfig.isProcessingAll()) {
                getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS_ALL_CELLS, false);
                getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_CELL_FROM_FIELD, false);
                getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.FIELD_CONFIGURATION, false);
                getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.OPEN_IN_EXPLORER, true);
                getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_IN_WINDOW, false);
              }
              else {
                getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.PROCESS_ALL_CELLS, true);
                getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.ADD_CELL_FROM_FIELD, true);
                getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.FIELD_CONFIGURATION, true);
                getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.OPEN_IN_EXPLORER, true);
                getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_IN_WINDOW, true);            
              }

              // ADD enables SHOW_FIELD_OUTLINE without checking for manual_cut.tif.
              // showFieldOutline reports a missing file with a message.
              if (nucleusEvent.getType() == NucleusEvent.Type.ADD) {
            	  getSmartFish3DActionMap().setActionEnabled(SmartFish3DActionMap.ActionType.SHOW_FIELD_OUTLINE, true);
              }
    	  }
        }
      });
    }
  }

  /**
   * checks whether the nucleus can be saved to database and updates the save action tooltip accordingly
   *
   * @return true if it is worthy to try to send data to DB
   */
  private boolean isReadyForDatabaseSaving(Nucleus nucleus) {
    // Returns false without touching the tooltip when the database is not used, the nucleus is
    // null or it has no result. Only after refreshCachedValuesFromDatabase does the tooltip become
    // "update …" for EXISTS or "insert …" for NOT_EXISTS. Any other status gives false, a warning
    // tooltip and a warning in the cell log.
    boolean databaseOk = true;
    try {
      if (!fishConfig.useDatabase()) {
        // database is not used, nothing can be saved
        databaseOk = false;
      } else if (nucleus == null) {
        databaseOk = false;
      } else if (nucleus.getFishNucleusResult() == null) {
        // nucleus.result is null, it cannot be sent ! => err
        databaseOk = false;
      } else {
        // The refresh runs before the status is read, so the insert-or-update choice reflects the
        // current cached database state and not the one from an earlier selection.
        nucleus.refreshCachedValuesFromDatabase();
        if (nucleus.getCachedDatabaseExistenceStatus().equals(Nucleus.DatabaseExistenceStatus.EXISTS)) {
          getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.SAVE_TO_DATABASE, "update " + nucleus.getName() + " into database");
        } else if (nucleus.getCachedDatabaseExistenceStatus().equals(Nucleus.DatabaseExistenceStatus.NOT_EXISTS)) {
          getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.SAVE_TO_DATABASE, "insert " + nucleus.getName() + " into database");
        } else {
          // unknown database existence status
          databaseOk = false;
          getSmartFish3DActionMap().setToolTip(SmartFish3DActionMap.ActionType.SAVE_TO_DATABASE, "Warning : cannot find DatabaseExistenceStatus");
          nucleus.logWarn("Warning : cannot find DatabaseExistenceStatus for " + nucleus.getName());
        }
      }
    } catch (Exception e) {
      // Any exception from the checks or the refresh is logged on the nucleus and turns the result
      // into false, so the save action is disabled instead of the listener failing.
      nucleus.logError(e.getMessage());
      databaseOk = false;
    }
    return databaseOk;
  }

  /**
   * The dialog opens with the cell's previous process type when it has a result, or
   * DETECT_AND_MEASURE otherwise. getExitOption is read right after setVisible, so the dialog must
   * block until it is closed. On OK, the config file is saved on the calling thread, then a named
   * worker runs the processing, bracketed by the running-process counter.
   */
  public void processNucleus(Nucleus nucleus) {
	 FishNucleusResult.ProcessType processType;
	 if (nucleus.getFishNucleusResult() != null)
		processType = nucleus.getFishNucleusResult().getProcessType(); 
	 else
	    processType = FishNucleusResult.ProcessType.DETECT_AND_MEASURE;
    final ProcessTypeDialog processTypeDialog = new ProcessTypeDialog("Process cell " + nucleus.getName(), "Please select process type for cell " + nucleus.getName(), processType, false); 
    processTypeDialog.pack();
    processTypeDialog.setVisible(true);
    if (processTypeDialog.getExitOption() == ProcessTypeDialog.Choice.OK) {
      fishConfig.saveConfFile();
      Thread processOneNucleusPerformer = new Thread(new Runnable() {
        public void run() {
          fishConfig.addOneRunningProcess();
          nucleus.setCanceled(false); // a former cancel must not stop this run
          nucleus.process(processTypeDialog.getProcessType());
          fishConfig.removeOneRunningProcess();
        }
        }, "Processing " + nucleus.toString()
      );
      processOneNucleusPerformer.start();
    }
  }

  /**
   * Same flow as processNucleus, but the worker calls processOnlyOneChannel for this channel. The
   * default process type comes from the parent cell's result. The per-cell cancel flag is cleared,
   * because cancelNucleusProcessing works on the cell.
   */
  public void processChannel(Channel channel) {
	 FishNucleusResult.ProcessType processType;
	 if (channel.getNucleus().getFishNucleusResult() != null)
		processType = channel.getNucleus().getFishNucleusResult().getProcessType(); 
	 else
	    processType = FishNucleusResult.ProcessType.DETECT_AND_MEASURE;
    final ProcessTypeDialog processTypeDialog = new ProcessTypeDialog("Process channel " + channel.getName(), "Please select process type for cell " + channel.getName(), processType, false); 
    processTypeDialog.pack();
    processTypeDialog.setVisible(true);
    if (processTypeDialog.getExitOption() == ProcessTypeDialog.Choice.OK) {
      final Nucleus nucleus = channel.getNucleus();
      fishConfig.saveConfFile();
      Thread processOneChannelPerformer = new Thread(new Runnable() {
        public void run() {
          fishConfig.addOneRunningProcess();
          nucleus.setCanceled(false); // a former cancel must not stop this run
          nucleus.processOnlyOneChannel(channel, processTypeDialog.getProcessType());
          fishConfig.removeOneRunningProcess();
        }
        }, "Processing " + channel.toString()
      );
      processOneChannelPerformer.start();
    }
  }
  
  /**
   * With more than one selected cell, only the selection is processed. With zero or one selected,
   * every cell of the field is processed. Example: two selected cells go to
   * processSelectedNucleus, and a single selected cell leads to processAllNucleus. Both paths
   * start from DETECT_AND_MEASURE and clear the field-level cancel flag instead of a cell's flag.
   */
  public void processAllNucleus() {
    if (fishConfig.getSelectedNucleus().size() > 1) {
      final ProcessTypeDialog processTypeDialog = new ProcessTypeDialog("Process selected cells ", "Please select process type for selected cells " + fishConfig.getSelectedNucleus(), FishNucleusResult.ProcessType.DETECT_AND_MEASURE, false); 
      processTypeDialog.pack();
      processTypeDialog.setVisible(true);
      if (processTypeDialog.getExitOption() == ProcessTypeDialog.Choice.OK) {
        // The modal warning must be dismissed before the config is saved and the worker starts, so
        // processing begins only after the user has acknowledged it.
        JOptionPane.showMessageDialog(null, "Do not change any channel setting and don't cut or delete any cell while processing", "Warning", JOptionPane.WARNING_MESSAGE);
        System.out.println("Processing selected cells (" + fishConfig.getSelectedNucleus() + ")");
        fishConfig.saveConfFile();
        Thread performer = new Thread(new Runnable() {
          public void run() {
            fishConfig.addOneRunningProcess();
            fishConfig.setCanceled(false); // a former cancel must not stop this run
            fishConfig.processSelectedNucleus(processTypeDialog.getProcessType());          	
            fishConfig.removeOneRunningProcess();
          }
        }
        );
        performer.start();
      }
    } else {
      final ProcessTypeDialog processTypeDialog = new ProcessTypeDialog("Process all cells ", "Please select process type for all cells", FishNucleusResult.ProcessType.DETECT_AND_MEASURE, false); 
      processTypeDialog.pack();
      processTypeDialog.setVisible(true);
      if (processTypeDialog.getExitOption() == ProcessTypeDialog.Choice.OK) {
        JOptionPane.showMessageDialog(null, "Do not change any channel setting and don't cut or delete any cell while processing", "Warning", JOptionPane.WARNING_MESSAGE);
        System.out.println("Processing all cells ");
        fishConfig.saveConfFile();
        Thread performer = new Thread(new Runnable() {
          public void run() {
            fishConfig.addOneRunningProcess();
            fishConfig.setCanceled(false); // a former cancel must not stop this run
            fishConfig.processAllNucleus(processTypeDialog.getProcessType());
            fishConfig.removeOneRunningProcess();
          }
        }
        );
        performer.start();
      }     
    }
  }

  /**
   * Needs a nucleus with a result. One background thread opens two viewers in sequence, segmented
   * reconstruction first and raw second. This thread does not touch the running-process counter,
   * so close() does not count it.
   */
  public void showSegmented3DView(Nucleus nucleus) {
    if (nucleus != null) {
      if (nucleus.getFishNucleusResult() != null
      ) {
        Thread performer = new Thread(new Runnable() {
          public void run() {
        	Nucleus3DViewer segNucleus3DViewer = new Nucleus3DViewer(nucleus);
            segNucleus3DViewer.showSegmented3DReconstruction();
        	Nucleus3DViewer rawNucleus3DViewer = new Nucleus3DViewer(nucleus);
            rawNucleus3DViewer.showRaw3DReconstruction();

          }
        }
      	);
      	performer.start();
      }
    }
  }

  /**
   * Works on the calling thread and caches its output on disk. When <name>-3D.tif is missing but
   * <name>-RGB.tif exists, it builds a projection with Projector and saves it as <name>-3D.tif.
   * Later calls open that file directly. Example: for cell "c1" in directory D, D/c1-RGB.tif
   * produces D/c1-3D.tif. With neither file present, only a warning is shown.
   */
  public void show3dProjView(Nucleus nucleus) {
	  if (nucleus != null) {
		  // 3D projection file exists yet ?
		  String RGB3Dpath = nucleus.getAbsolutePath() + FishConfig.FILESEP + nucleus.getName() + "-3D.tif";
    	  if (!new File(RGB3Dpath).exists()) {
    		  //test if color image exist
    		  String RGBpath = nucleus.getAbsolutePath() + FishConfig.FILESEP + nucleus.getName() + "-RGB.tif";
    		  if (new File(RGBpath).exists()) {
    			  // create 3D view
    			  ImagePlus plusColor = new ImagePlus(RGBpath);    			 
    			  System.out.println("Building Y axe 3D projection color image");
    			  Projector projector = new Projector();
				  projector.setup("", plusColor);
    			  FileSaver fs = new FileSaver(projector.getRGBprojection());
    			  fs.saveAsTiffStack(nucleus.getAbsolutePath() + FishConfig.FILESEP + nucleus.getName() + "-3D.tif");
    		  }
    		  else
    			  JOptionPane.showMessageDialog(null, "You must process cell to show 3D projection", "3D projection", JOptionPane.WARNING_MESSAGE);    			  
    	  }
    	  // The file is checked again after the build step so a projection saved in this call is
    	  // opened right away. If the build did not produce it, nothing opens.
    	  if (new File(RGB3Dpath).exists()) {
			  ImagePlus imagePlus = new ImagePlus(nucleus.getAbsolutePath() + FishConfig.FILESEP + nucleus.getName() + "-3D.tif");
			  imagePlus.show();
       }
	  }    
    }

  /**
   * Requires a result before starting. The worker reads comment and status from the properties
   * view, then checks the measurement status. If it is not MEASURED, a yes/no/cancel dialog
   * appears from the worker thread: YES measures then saves, NO saves the current values, and
   * CANCEL or closing the dialog saves nothing.
   */
  public void save(final Nucleus nucleus) {
    if (nucleus != null) {
      if (nucleus.getFishNucleusResult() != null) {
        Thread saveNucleusToDatabasePerformer = new Thread(new Runnable() {
          public void run() {
            fishConfig.addOneRunningProcess();
            String comment = cellPropertiesView.getComment();
            int status = cellPropertiesView.getStatus();
            boolean measureToDo = false;
            if (nucleus.getFishNucleusResult() == null) measureToDo = true;
            if (nucleus.getFishNucleusResult().getCellMeasurementStatus() != FishNucleusResult.MeasurementStatus.MEASURED) measureToDo = true;
            if (measureToDo) {
              int response = JOptionPane.showConfirmDialog(getView(), "Measurements are not up to date or not done at all for this cell\n Do you want to measure cell before saving ?", "Confirmation", JOptionPane.YES_NO_CANCEL_OPTION);
              if (response == JOptionPane.YES_OPTION) {
                nucleus.measure();
                nucleus.save(status, comment);
              } else if (response == JOptionPane.NO_OPTION) {
                nucleus.save(status, comment);
              }
            } else {
              nucleus.save(status, comment);
            }
            fishConfig.removeOneRunningProcess();
          }
        }, "Saving " + nucleus.toString() + " to database");
        saveNucleusToDatabasePerformer.start();
      }
    }
  }

  /**
   * Runs only for the displayed cell. When that cell has no result, nothing happens and no message
   * is shown. The worker asks the user to place one point on the channel image, then for a process
   * type. It passes x, y and the editor's current slice to AddManualSpot and reports the returned
   * object count: a positive count shows "N object(s) found", anything else "No object found".
   */
  public void addManualSpot(final Channel channel) {
    Nucleus nucleus = channel.getNucleus();
    if (nucleus != null) {
      if (nucleus.equals(fishConfig.getDisplayedNucleus())) {
        if (nucleus.getFishNucleusResult() != null) {
          Thread addManualSpotPerformer = new Thread(new Runnable() {
            public void run() {
              fishConfig.addOneRunningProcess();
              ImagePlus imagePlus = channel.getImagePlus();
              if (imagePlus != null) {
                RoiEditor roiEditor = new RoiEditor(imagePlus, null, false, "dummy for 2D edition", null);
                roiEditor.setTitle("Detect object from manual seed");
                roiEditor.pack();
                roiEditor.setVisible(true);
                if (roiEditor.getExitOption().equals(RoiEditor.Choice.OK)) {
                  Roi roi = roiEditor.getRoi2D();
                  if (roi != null) {
                    if (roi instanceof PointRoi) {
                      // For a PointRoi with one point, the bounds origin is that point. With
                      // several points, the top-left corner of their bounding box is used.
                      int x = roi.getBounds().x;
                      int y = roi.getBounds().y;
                      int z = roiEditor.getCurrentSlice();
      					 FishNucleusResult.ProcessType processType;
      					 if (channel.getNucleus().getFishNucleusResult() != null)
      						processType = channel.getNucleus().getFishNucleusResult().getProcessType(); 
      					 else
      					    processType = FishNucleusResult.ProcessType.DETECT_AND_MEASURE;
                        final ProcessTypeDialog processTypeDialog = new ProcessTypeDialog("Add a manual spot to channel " + channel.getName(), "Select process type for manual spot", processType, true);
                        processTypeDialog.pack();
                        processTypeDialog.setVisible(true);
                   if (processTypeDialog.getExitOption() == ProcessTypeDialog.Choice.OK) {
                      int nb = nucleus.AddManualSpot(channel, x, y, z, processTypeDialog.getProcessType());
                      if (nb > 0) {
                      	JOptionPane.showMessageDialog(null, nb + " object(s) found", "Manual object detection", JOptionPane.WARNING_MESSAGE);
                      }
                      else {
                      	JOptionPane.showMessageDialog(null, "No object found", "Manual object detection", JOptionPane.WARNING_MESSAGE);
                      }                      	 
                   }
                    } else {
                      JOptionPane.showMessageDialog(null, "Wrong Roi type used, use ONLY a point ROI", "Bad Roi type", JOptionPane.WARNING_MESSAGE);
                    }
                  } else {
                    JOptionPane.showMessageDialog(null, "You did not add a Point Roi onto " + channel.getName() + " image", "Missing Point Roi", JOptionPane.WARNING_MESSAGE);
                  }
                }
              } else {
                JOptionPane.showMessageDialog(null, "Error, unable to find raw image for channel " + channel.getName(), "Error : no raw image found", JOptionPane.ERROR_MESSAGE);

              }
              fishConfig.removeOneRunningProcess();
            }
          }, "Adding manual spot object to " + nucleus.toString());
          addManualSpotPerformer.start();
        }
      } else {
        // showConfirmDialog is used here only to display the notice. Its returned choice is
        // ignored.
        JOptionPane.showConfirmDialog(null, "You must display nucleus you want to add manual 3D object");
      }
    }
  }

  /**
   * Same gating as addManualSpot. The editor collects one ROI per slice as an array, and after the
   * process-type dialog the whole array goes to AddManual3DObject. No count is reported back to
   * the user.
   */
  public void addManual3DObject(final Channel channel) {
    Nucleus nucleus = channel.getNucleus();
    if (nucleus != null) {
      if (nucleus.equals(fishConfig.getDisplayedNucleus())) {
        if (nucleus.getFishNucleusResult() != null) {
          Thread add3DManualSpotPerformer = new Thread(new Runnable() {
            public void run() {
              fishConfig.addOneRunningProcess();
              ImagePlus imagePlus = channel.getImagePlus();
              if (imagePlus != null) {
            	RoiEditor roi3DEditor = new RoiEditor(imagePlus, null, false, null);
            	roi3DEditor.setTitle("Draw 3D object using one ROI per slice");
            	roi3DEditor.pack();
            	roi3DEditor.setVisible(true);
                if (roi3DEditor.getExitOption().equals(RoiEditor.Choice.OK)) {
                  Roi[] roi3D = roi3DEditor.getRoi3D();
					 FishNucleusResult.ProcessType processType;
					 if (channel.getNucleus().getFishNucleusResult() != null)
						processType = channel.getNucleus().getFishNucleusResult().getProcessType(); 
					 else
					    processType = FishNucleusResult.ProcessType.DETECT_AND_MEASURE;
                   final ProcessTypeDialog processTypeDialog = new ProcessTypeDialog("Add a manual 3D edited object to channel " + channel.getName(), "Select process type for manual 3D object", processType, true);
 	               processTypeDialog.pack();
 	               processTypeDialog.setVisible(true);
 	               if (processTypeDialog.getExitOption() == ProcessTypeDialog.Choice.OK)
	                      nucleus.AddManual3DObject(channel, roi3D, processTypeDialog.getProcessType());
                }

              } else {
                JOptionPane.showMessageDialog(null, "Error, unable to find raw image for channel " + channel.getName(), "Error : no raw image found", JOptionPane.ERROR_MESSAGE);

              }
              fishConfig.removeOneRunningProcess();
            }
          }, "Adding manual 3D object to " + nucleus.toString());
          add3DManualSpotPerformer.start();
        }
      } else {
        JOptionPane.showConfirmDialog(null, "You must display nucleus you want to add manual 3D object");
      }
    }
  }

  /**
   * Branches on how the object was created. A manual object is deleted from its channel by rank
   * through RemoveManualSpot. An automatic object is marked through nucleus.rejectObject and can
   * later be accepted again, since the object actions offer ACCEPT_OBJECT when isRejected. Only
   * the deletion worker updates the running-process counter.
   */
  public void rejectObject(final FishObject fishObject) {
    final Nucleus nucleus = fishObject.getChannel().getNucleus(); 	
 	
    if (fishObject.isManual()) {
      int response;
      response = JOptionPane.showConfirmDialog(null, "Do you want to DELETE this manually added object " + fishObject.getName() + " from cell " + nucleus.getName() + " ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION);
      if (response == JOptionPane.OK_OPTION) {
        Thread deleteObject = new Thread(new Runnable() {
          public void run() {
            fishConfig.addOneRunningProcess();
            nucleus.RemoveManualSpot(fishObject.getChannel(), fishObject.getRank());
            fishConfig.removeOneRunningProcess();
          }
        }
        , "deleting object " + fishObject.toString()
        );
        deleteObject.start();
        // This is printed after start, so the line can appear before or after the worker finishes.
        System.out.println("deleting object " + fishObject.toString());
      }
    } else {
      int response;
      response = JOptionPane.showConfirmDialog(null, "Do you want to reject object " + fishObject.getName() + " from cell " + nucleus.getName() + " ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION);
      if (response == JOptionPane.OK_OPTION) {
        Thread rejectObject = new Thread(new Runnable() {
          public void run() {
            nucleus.rejectObject(fishObject);
          }
        }
        , "rejecting object " + fishObject.toString()
        );
        rejectObject.start();
        System.out.println("rejecting object " + fishObject.toString());
      }
    }
  }

  /**
   * After confirmation, a counted worker calls nucleus.acceptObject, the counterpart of the
   * rejection path for automatic objects.
   */
  public void acceptObject(final FishObject fishObject) {
    final Nucleus nucleus = fishObject.getChannel().getNucleus();
    int response;
    response = JOptionPane.showConfirmDialog(null, "Do you want to accept object " + fishObject.getName() + " from cell " + nucleus.getName() + " ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION);
    if (response == JOptionPane.OK_OPTION) {
      Thread acceptObject = new Thread(new Runnable() {
        public void run() {
          fishConfig.addOneRunningProcess();          
          nucleus.acceptObject(fishObject);
          fishConfig.removeOneRunningProcess();
        }
        }
        , "accepting object " + fishObject.toString()
      );
      acceptObject.start();
      System.out.println("accepting object " + fishObject.toString());
    }
  }

  public Object getSelectedNode() {
    return selectedNode;
  }

  /**
   * Does nothing when the cell is already displayed. The monitor is moved to one step before its
   * total before the blocking showNucleus call, and the finally block drives it to the total even
   * if loading throws, so the modal monitor is not left midway.
   */
  public void showNucleus(final Nucleus nucleus) {
    if (!nucleus.equals(fishConfig.getDisplayedNucleus())) {
      Thread showCell = new Thread(new Runnable() {
        public void run() {
          fishConfig.addOneRunningProcess();
          final ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mainPanelView, 100, true, 10);
          monitor.start("loading images ...");
          try {
            monitor.setCurrent("loading images", monitor.getTotal() - 1);
            segmentedImagesView.showNucleus(nucleus);
            monitor.setCurrent("loading images", monitor.getTotal());
          } finally {
            if (monitor.getCurrent() != monitor.getTotal())
              monitor.setCurrent(null, monitor.getTotal());
          }
          monitor.setCurrent("Images loaded", monitor.getTotal());
          fishConfig.removeOneRunningProcess();
        }
        }
        , "loading images of " + nucleus.toString());
      showCell.start();
    }
  }

  public void showBlankPanel() {
    segmentedImagesView.showNothing();
  }

  /**
   * The chooser is seeded with the channel's current threshold type, value and image. On OK, the
   * new values are stored through fishConfig.setNucleusSeuil, keyed by the cell and the channel
   * name, not set on the channel object.
   */
  public void setChannelThreshold(Channel channel) {
    String title = "Set " + channel.getName() + " threshold for cell " + channel.getNucleus();
    ChannelThresholdChooser channelThresholdChooser = new ChannelThresholdChooser(title, channel.getSeuilType(), channel.getSeuil(), channel.getImagePlus());
    channelThresholdChooser.pack();
    channelThresholdChooser.setVisible(true);
    if (channelThresholdChooser.getExitOption().equals(ChannelThresholdChooser.Choice.OK)) {
      fishConfig.setNucleusSeuil(channel.getNucleus(), channel.getName(), channelThresholdChooser.getThresholdType(), channelThresholdChooser.getThresholdValue());
    }
  }

  /**
   * With more than one selected cell, the nucleus argument is ignored and the whole selection is
   * removed. Otherwise only the given cell is removed. The confirmation states that database
   * results go too. The work runs under a modal monitor whose finally block always brings it to
   * its total.
   */
  public void deleteCell(final Nucleus nucleus) {
    if (fishConfig.getSelectedNucleus().size() > 1) {
      if (JOptionPane.showConfirmDialog(null, "Do you really want to delete cells " + fishConfig.getSelectedNucleus() + " (cell results will also be deleted from database if exists) ?",
          "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
        Thread removeCell = new Thread(new Runnable() {
          public void run() {
            fishConfig.addOneRunningProcess();
            final ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mainPanelView, 100, true, 1000);
            monitor.start("Deleting cells " + fishConfig.getSelectedNucleus() + "...");
            try {
              fishConfig.removeSelectedNucleus();
              monitor.setCurrent("Deleting", monitor.getTotal());
            } finally {
              if (monitor.getCurrent() != monitor.getTotal())
                monitor.setCurrent(null, monitor.getTotal());
            }
            fishConfig.removeOneRunningProcess();
          }
          }
          , "Deleting cell " + fishConfig.getSelectedNucleus()
        );
        removeCell.start();
        System.out.println("Deleting cells " + fishConfig.getSelectedNucleus());
      }
    } else {
      if (JOptionPane.showConfirmDialog(null, "Do you really want to delete cell " + nucleus.getName() + " (cell results will also be deleted from database if exists) ?",
          "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
        Thread removeCell = new Thread(new Runnable() {
          public void run() {
            fishConfig.addOneRunningProcess();
            final ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mainPanelView, 100, true, 1000);
            monitor.start("Deleting cell " + nucleus.getName() + "...");
            try {
              fishConfig.removeNucleus(nucleus);
              monitor.setCurrent("Deleting", monitor.getTotal());
            } finally {
              if (monitor.getCurrent() != monitor.getTotal())
                monitor.setCurrent(null, monitor.getTotal());
            }
            fishConfig.removeOneRunningProcess();
          }
          }
          , "Deleting cell " + nucleus.toString()
        );
        removeCell.start();
        System.out.println("Deleting cell " + nucleus.toString());
      }
    }
  }

  /**
   * Works only when the channel has an image. The editor starts from the existing 2D ROI and roi
   * mode. After OK, a second confirmation follows, with wording that depends on whether a mask
   * already exists. Only then are the mode and ROI stored, in that order, logged, and the canvas
   * redrawn. Cancelling either step leaves the channel unchanged.
   */
  public void setChannel2DRoi(Channel channel) {
    ImagePlus imagePlus = channel.getImagePlus();
    if (imagePlus != null) {
      Roi existingRoi;
      if (channel.channel2DRoiExists()) {
        existingRoi = channel.getChannel2DRoi();
      } else {
        existingRoi = null;
      }
      RoiEditor roiEditor = new RoiEditor(imagePlus, existingRoi, false, "dummy", channel.getChannelRoiMode());
      roiEditor.setTitle("Edit channel image mask ...");
      roiEditor.pack();
      roiEditor.setVisible(true);
      if (roiEditor.getExitOption().equals(RoiEditor.Choice.OK)) {
        Roi roi = roiEditor.getRoi2D();
        Channel.ChannelRoiMode channelRoiMode = roiEditor.getChannelRoiMode();
        boolean ok = true;
        if (channel.channel2DRoiExists()) {
          ok = (JOptionPane.showConfirmDialog(null, "An image mask already exists for this channel, do you want to overwrite it ?",
              "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
        } else {
          ok = (JOptionPane.showConfirmDialog(null, "Use current selection as image mask ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
        }
        if (ok) {
          channel.setChannelRoiMode(channelRoiMode);
          channel.setChannel2DRoi(roi);
          channel.getNucleus().logInfo("Setting channel " + channel.getName() + " Roi mode to " + channelRoiMode.toString());
          refreshChannelCanvas(channel);
        }
      }
    }
  }

  /**
   * The selection dialog offers one extra index past the last channel. Choosing it edits on the
   * cell's composite image, and any other index edits on that channel's image, looked up by name.
   * Example: with 3 channels, indices 0 to 2 pick a channel and 3 picks nucleus.getImagePlus().
   */
  public void setCell2DRoi(Nucleus nucleus) {
    ChannelSelectionDialog channelSelectionDialog = new ChannelSelectionDialog("Select channel to display", fishConfig, fishConfig.getNucleusChannelIndex(), nucleus.isProcessed());
    channelSelectionDialog.pack();
    channelSelectionDialog.setVisible(true);
    if (channelSelectionDialog.getExitOption().equals(ChannelSelectionDialog.Choice.OK)) {
      ImagePlus imagePlus;
      if (channelSelectionDialog.getSelectedChannelIndex() == fishConfig.getNbChannel())
        imagePlus = nucleus.getImagePlus();
      else {
        Channel channel = nucleus.getChannels().get(fishConfig.getChannelName(channelSelectionDialog.getSelectedChannelIndex()));
        imagePlus = channel.getImagePlus();
      }
      if (imagePlus != null) {
        Roi existingRoi;
        if (nucleus.cell2DRoiExists()) {
          existingRoi = nucleus.getCell2DRoi();
        } else {
          existingRoi = null;
        }
        RoiEditor roiEditor = new RoiEditor(imagePlus, existingRoi, false, "dummy", nucleus.getCellRoiMode());
        roiEditor.setTitle("Edit cell image mask ...");
        roiEditor.pack();
        roiEditor.setVisible(true);
        if (roiEditor.getExitOption().equals(RoiEditor.Choice.OK)) {
          Roi roi = roiEditor.getRoi2D();
          Channel.ChannelRoiMode channelRoiMode = roiEditor.getChannelRoiMode();
          boolean ok = true;
          if (nucleus.cell2DRoiExists()) {
            ok = (JOptionPane.showConfirmDialog(null, "A cell image mask already exists for this channel, do you want to overwrite it ?",
                "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
          } else {
            ok = (JOptionPane.showConfirmDialog(null, "Use current selection as cell image mask ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
          }
          if (ok) {
            nucleus.setRoiMode(channelRoiMode);
            nucleus.setCell2DRoi(roi);
            // Each channel canvas shows channel.getResultantRoi, so a cell mask change redraws
            // every channel of the cell.
            refreshCellCanvas(nucleus);
          }
        }
      }
    }
  }
  
  /**
   * Per-slice counterpart of setChannel2DRoi. The editor is seeded with the existing ROI array or
   * null, and on confirmation the edited array replaces the channel's per-slice mask.
   */
  public void setChannel3DRoi(Channel channel) {
	    ImagePlus imagePlus = channel.getImagePlus();
	    if (imagePlus != null) {
	      Roi[] existingRoiArray;
	      if (channel.channel3DRoiExists()) {
	        existingRoiArray = channel.getChannel3DRoi();
	      } else {
	    	  existingRoiArray = null;
	      }
	      RoiEditor roiEditor = new RoiEditor(imagePlus, existingRoiArray, false, channel.getChannelRoiMode());
	      roiEditor.setTitle("Edit per slice channel image mask ...");
	      roiEditor.pack();
	      roiEditor.setVisible(true);
	      if (roiEditor.getExitOption().equals(RoiEditor.Choice.OK)) {
	        Roi[] roiArray = roiEditor.getRoi3D();
	        Channel.ChannelRoiMode channelRoiMode = roiEditor.getChannelRoiMode();
	        boolean ok = true;
	        if (channel.channel3DRoiExists()) {
	          ok = (JOptionPane.showConfirmDialog(null, "A per slice image mask already exists for this channel, do you want to overwrite it ?",
	              "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
	        } else {
	          ok = (JOptionPane.showConfirmDialog(null, "Use current selection as per slice image mask ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
	        }
	        if (ok) {
	          channel.setChannelRoiMode(channelRoiMode);
	          channel.setChannel3DRoi(roiArray);
	          channel.getNucleus().logInfo("Setting channel " + channel.getName() + " Roi mode to " + channelRoiMode.toString());
	          refreshChannelCanvas(channel);
	        }
	      }
	    }
	  }

  /**
   * Per-slice counterpart of setCell2DRoi, with the same rule for the composite index: an index
   * equal to getNbChannel selects the cell image.
   */
  public void setCell3DRoi(Nucleus nucleus) {
	    ChannelSelectionDialog channelSelectionDialog = new ChannelSelectionDialog("Select channel to display", fishConfig, fishConfig.getNucleusChannelIndex(), nucleus.isProcessed());
	    channelSelectionDialog.pack();
	    channelSelectionDialog.setVisible(true);
	    if (channelSelectionDialog.getExitOption().equals(ChannelSelectionDialog.Choice.OK)) {
	      ImagePlus imagePlus;
	      if (channelSelectionDialog.getSelectedChannelIndex() == fishConfig.getNbChannel())
	        imagePlus = nucleus.getImagePlus();
	      else {
	        Channel channel = nucleus.getChannels().get(fishConfig.getChannelName(channelSelectionDialog.getSelectedChannelIndex()));
	        imagePlus = channel.getImagePlus();
	      }
	      if (imagePlus != null) {
	        Roi[] existingRoiArray;
	        if (nucleus.cell3DRoiExists()) {
	          existingRoiArray = nucleus.getCell3DRoi();
	        } else {
	        	existingRoiArray = null;
	        }
	        RoiEditor roiEditor = new RoiEditor(imagePlus, existingRoiArray, false, nucleus.getCellRoiMode());
	        roiEditor.setTitle("Edit per slice cell image mask ...");
	        roiEditor.pack();
	        roiEditor.setVisible(true);
	        if (roiEditor.getExitOption().equals(RoiEditor.Choice.OK)) {
	          Roi[] roiArray = roiEditor.getRoi3D();
	          Channel.ChannelRoiMode channelRoiMode = roiEditor.getChannelRoiMode();
	          boolean ok = true;
	          if (nucleus.cell3DRoiExists()) {
	            ok = (JOptionPane.showConfirmDialog(null, "A cell per slice image mask already exists for this channel, do you want to overwrite it ?",
	                "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
	          } else {
	            ok = (JOptionPane.showConfirmDialog(null, "Use current selection as cell per slice image mask ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION);
	          }
	          if (ok) {
	            nucleus.setRoiMode(channelRoiMode);
	            nucleus.setCell3DRoi(roiArray);
	            refreshCellCanvas(nucleus);
	          }
	        }
	      }
	    }
	  }  

  /**
   * Each existing mask kind is confirmed on its own, and the canvas is redrawn only if at least
   * one was removed. Example: with both masks present, accepting the 2D prompt and cancelling the
   * per-slice prompt removes only the 2D mask, then redraws.
   */
  public void removeChannelRoi(Channel channel) {
    boolean deleted = false;
    if (channel.channel2DRoiExists()) {
      if (JOptionPane.showConfirmDialog(null, "Do you want to delete existing image mask ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
        channel.setChannel2DRoi(null);
        deleted = true;
      }
    }
    if (channel.channel3DRoiExists()) {
        if (JOptionPane.showConfirmDialog(null, "Do you want to delete existing per slice image mask ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
          channel.setChannel3DRoi(null);
          deleted = true;
        }
    }

    if (deleted) {
      refreshChannelCanvas(channel);
    }

  }

  /**
   * Draws only when the channel's cell is the one displayed. It picks the panel image at column 1
   * for a processed cell or 0 otherwise, and the row at the channel index. It sets the exclusion
   * flag from the resultant mode, then installs the resultant ROI as the 2D or per-slice overlay
   * and clears the other kind, so only one overlay remains. Each of these images is cast to
   * MSVImagePlus.
   */
  private void refreshChannelCanvas(Channel channel) {
    int col = 0;
    if (fishConfig.getDisplayedNucleus() != null && fishConfig.getDisplayedNucleus().equals(channel.getNucleus())) {
      Object resultantRoi = channel.getResultantRoi();
      boolean isExclusionRoi;
      if (channel.getResultantRoiMode().equals(Channel.ChannelRoiMode.EXCLUSION_MODE))
        isExclusionRoi = true;
      else
        isExclusionRoi = false;
      if (channel.getNucleus().isProcessed()) {
        col = 1;
      } else {
        col = 0;
      }
      ((MSVImagePlus) (segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()))).setExclusionRoi(isExclusionRoi);

      // A null resultant clears both overlays, which is how removed masks disappear from the
      // canvas.
      if (resultantRoi == null) {
        ((MSVImagePlus) (segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()))).setPersistentRoi2D(null);
        ((MSVImagePlus) (segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()))).setPersistentRoi3D(null);
        segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()).repaintWindow();
        segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()).updateAndDraw();
      } else if (resultantRoi instanceof Roi[]) {
        ((MSVImagePlus) (segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()))).setPersistentRoi2D(null);
        ((MSVImagePlus) (segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()))).setPersistentRoi3D((Roi[]) resultantRoi);
        segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()).repaintWindow();
        segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()).updateAndDraw();
      } else if (resultantRoi instanceof Roi) {
        ((MSVImagePlus) (segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()))).setPersistentRoi2D((Roi) resultantRoi);
        ((MSVImagePlus) (segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()))).setPersistentRoi3D(null);
        segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()).repaintWindow();
        segmentedImagesView.getMsvPanel().getImagePlus(col, channel.getIndex()).updateAndDraw();
      }
      else {
        System.err.println("Unable to cast to Roi or Roi[] in refreshChannelCanvas");
      }
    }
  }

  /**
   * Redraws every channel in the cell's channel map.
   */
  private void refreshCellCanvas(Nucleus nucleus) {
    for (Map.Entry<String, Channel> entry : nucleus.getChannels().entrySet()) {
      Channel channel = entry.getValue();
      refreshChannelCanvas(channel);
    }
  }

  /**
   * Cell-level counterpart of removeChannelRoi. Each existing mask kind is confirmed separately,
   * and all channels are redrawn only if something was deleted.
   */
  public void removeCellRoi(Nucleus nucleus) {
    boolean deleted = false;
    if (nucleus.cell2DRoiExists()) {
      if (JOptionPane.showConfirmDialog(null, "Do you want to delete existing cell image mask ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
        nucleus.setCell2DRoi(null);
        deleted = true;
      }
    }
    if (nucleus.cell3DRoiExists()) {
        if (JOptionPane.showConfirmDialog(null, "Do you want to delete existing cell per slice image mask ?", "Confirmation", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
          nucleus.setCell3DRoi(null);
          deleted = true;
        }
    }    
    if (deleted) {
      refreshCellCanvas(nucleus);
    }
  }

  /**
   * Opens ImageJ windows for the node type. A FishConfig opens every channel's field image, titled
   * by channel name. A Nucleus opens its <name>-RGB.tif composite, built first in the background
   * when missing, and <name>.tif when it has a result. A Channel opens its source stack and
   * <channel>.tif from the cell directory. Any other node type opens nothing.
   */
  public void showInWindow(Object selectedNode) {
    if (selectedNode instanceof FishConfig) {
      FishConfig fishConfig = (FishConfig) selectedNode;
      for (int i = 0; i < fishConfig.getNbChannel(); i++) {
        ImagePlus imagePlus = new ImagePlus(fishConfig.getFieldChannelImagePath(i));
        imagePlus.show();
        // Relies on the image just shown becoming ImageJ's current image, so the title lands on
        // the right window.
        WindowManager.getCurrentImage().setTitle(fishConfig.getChannelName(i));
      }
    } else if (selectedNode instanceof Nucleus) {
      final Nucleus nucleus = (Nucleus) selectedNode;
      // Has a count of one. The writer thread releases it after writing, or it is released at once
      // when the composite already exists, so the opener never reads a file that is still being
      // written.
      final CountDownLatch latcher = new CountDownLatch(1);
      if (!new File(nucleus.getAbsolutePath() + FishConfig.FILESEP + nucleus.getName() + "-RGB.tif").exists()) {
        Thread allChannelsRawImageThread = new Thread(new Runnable() {
          public void run() {
            final ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mainPanelView, 1, true, 10);
            monitor.start("Creating all channel composite image ...");
            try {
              nucleus.writeAllChannelsRawImage();
              monitor.setCurrent("Done", monitor.getTotal());
            } finally {
              if (monitor.getCurrent() != monitor.getTotal())
                monitor.setCurrent("", monitor.getTotal());
              // Releases the opener even when writeAllChannelsRawImage throws.
              latcher.countDown();
            }
            monitor.setCurrent("Done", monitor.getTotal());
          }
        }
        );
        allChannelsRawImageThread.start();
      } else {
        latcher.countDown();
      }

      Thread openImage = new Thread(new Runnable() {
        public void run() {

          try {
            // If the wait is interrupted, the trace is printed and the opener still tries to load
            // the file.
            latcher.await();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }

          ImagePlus imp = new ImagePlus(nucleus.getAbsolutePath() + FishConfig.FILESEP + nucleus.getName() + "-RGB.tif");
          imp.show();
          imp.setTitle(nucleus.getName() + " (all channels)");
        }
        }, "Open RGB image"
      );
      openImage.start();

      if (nucleus.getFishNucleusResult() != null
      ) {
        if (new File(nucleus.getAbsolutePath() + FishConfig.FILESEP + nucleus.getName() + ".tif").exists()
        ) {
          ImagePlus impSeg = new ImagePlus(nucleus.getAbsolutePath() + FishConfig.FILESEP + nucleus.getName() + ".tif");
          impSeg.show();
          impSeg.setTitle(nucleus.getName() + "-segmented");
        }
      }

    } else if (selectedNode instanceof Channel) {
      Channel channel = (Channel) selectedNode;
      Nucleus nucleus = channel.getNucleus();
      IntImage3D sourceImage = channel.getSourceImages();
      ImagePlus imp = new ImagePlus("Processing source image", sourceImage.getStack());
      // Resets the display range to the stack's actual values before showing the window.
      imp.getProcessor().resetMinAndMax();
      imp.show();
      if (nucleus.getFishNucleusResult() != null
      ) {
        if (new File(nucleus.getAbsolutePath() + FishConfig.FILESEP + channel.getName() + ".tif").exists()
        ) {
          ImagePlus impSeg = new ImagePlus(nucleus.getAbsolutePath() + FishConfig.FILESEP + channel.getName() + ".tif");
          impSeg.show();
          WindowManager.getCurrentImage().setTitle(nucleus.getName() + " (" + channel.getName() + ")-segmented");
        }
      }
    }
  }

  /**
   * The folder comes from the node type: the base directory, the cell directory or the channel
   * path. Any other node type keeps an empty path, which fails the existence check and shows
   * "Unable to find". The browse call is made only when desktop integration and the BROWSE action
   * are both supported. Each unsupported level gets its own message.
   */
  public void openInExplorer(Object selectedNode) {
    String path = "";
    if (selectedNode instanceof FishConfig) {
      path = ((FishConfig) selectedNode).getBaseDirectory();
    } else if (selectedNode instanceof Nucleus) {
      path = ((Nucleus) selectedNode).getAbsolutePath();
    } else if (selectedNode instanceof Channel) {
      path = ((Channel) selectedNode).getPath();
    }
    
    if (Desktop.isDesktopSupported() ) {
      Desktop desktop = Desktop.getDesktop();
      if (desktop.isSupported(Desktop.Action.BROWSE)) {
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            URI uri = file.toURI();
            try {
              desktop.browse(uri);
            } catch (IOException e) {
              e.printStackTrace();
            } 
         } else {
            JOptionPane.showMessageDialog(null, "Unable to find " + path, "Path not found", JOptionPane.WARNING_MESSAGE);
         }
      } else {
        JOptionPane.showMessageDialog(null, "Your operating system does not support browsing directory from Java", "Directory browsing not supported", JOptionPane.WARNING_MESSAGE);
      }
    }
    else {
        JOptionPane.showMessageDialog(null, "Your operating system does not support Java desktop integration", "Directory browsing not supported", JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * After confirmation, a worker shows a monitor, resets the channel, then fires
   * CHANNEL_ROI_CHANGED on the parent cell so listeners refresh the cell's actions and views. This
   * worker does not use the running-process counter.
   */
  public void resetChannel(final Channel channel) {
	if (JOptionPane.showConfirmDialog(null,
			"Do you really want to reset channel " + channel.getName() + " from cell " + channel.getNucleus().getName() + "?" +
			"\nThis will delete all detected objects (automatic and manuals) and distances.",
			"Reset channel " + channel.getName(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
      Thread thr = new Thread(new Runnable() {
          public void run() {
        	  ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mainPanelView, 1, true, 10);
              monitor.start("Resetting channel ...");
              channel.reset();
              monitor.setCurrent("Channel reset", monitor.getTotal());
              channel.getNucleus().getFishConfig().fireNucleusChanged(channel.getNucleus(), 
            		  channel.getNucleus().getFishConfig().getNucleusList().indexOf(this), NucleusEvent.Type.CHANNEL_ROI_CHANGED);
          }
        }, "channel cell thread"
      );
      thr.start();
    }
  }
  
  /**
   * Cell-level counterpart of resetChannel. It clears the whole cell in the background, then fires
   * CHANNEL_ROI_CHANGED for that cell.
   */
  public void resetCell(final Nucleus nucleus) {
  	if (JOptionPane.showConfirmDialog(null,
  			"Do you really want to reset cell " + nucleus.getName() + "?" +
  			"\nThis will delete all detected objects (automatic and manuals) and distances.",
  			"Reset Cell " + nucleus.getName(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
        Thread thr = new Thread(new Runnable() {
            public void run() {
          	  ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mainPanelView, 1, true, 10);
                monitor.start("Resetting cell ...");
                nucleus.reset();
                monitor.setCurrent("Cell reset", monitor.getTotal());
                nucleus.getFishConfig().fireNucleusChanged(nucleus, nucleus.getFishConfig().getNucleusList().indexOf(this), NucleusEvent.Type.CHANNEL_ROI_CHANGED);
            }
          }, "reset cell thread"
        );
        thr.start();
      }
    }  

  /**
   * Delegates to the config. This controller's selectedNode field changes only through the
   * selection listener.
   */
  public void setSelectedNode(Object selectedNode, Nucleus parentNucleus, Channel channel) {
    fishConfig.setSelectedNode(selectedNode, parentNucleus, channel);
  }

  public void setSelectedNucleus(ArrayList<Nucleus> selectedNucleus) {
    fishConfig.setSelectedNucleus(selectedNucleus);
  }

  /**
   * Runs without confirmation on the calling thread and removes the node only when it is a
   * Nucleus. Any other selection, or none, does nothing.
   */
  public void deleteSelection() {
    Object nucleus = fishConfig.getSelectedNode();
    if (nucleus != null) {
      if (nucleus instanceof Nucleus) {
        fishConfig.removeNucleus((Nucleus) nucleus);
      }
    }
  }

  /**
   * Runs the new-field wizard. On OK, an import thread creates <parent>/<name> if needed, points
   * the new config at it, creates the field logger, saves the config file and writes each wizard
   * image as the field's channel TIFF stack. A second thread waits on the latch and then opens the
   * saved configuration file like a normal open. The local fishConfig shadows the field.
   */
  public void newFishConfig() {
    WizardNewField wizardNewField = WizardNewField.show(application);
    if (wizardNewField.isOk()) {
      final String fieldParentPath = wizardNewField.getFieldParentPath();
      final String fieldName = wizardNewField.getFieldName();
      final String configurationFilePath = wizardNewField.getConfigurationFilePath();
      final ImagePlus[] imageList = wizardNewField.getImageList();
      final FishConfig fishConfig = wizardNewField.getFishConfig();
      final CountDownLatch latcher = new CountDownLatch(1);
      Thread imageImportThread = new Thread(new Runnable() {
        public void run() {
            // create field root directory
          File file = new File(fieldParentPath + FishConfig.FILESEP + fieldName);
          if (!file.exists()) {
            boolean success = file.mkdir();
            if (success) {
              System.out.println("creating field root directory : " + fieldParentPath + FishConfig.FILESEP + fieldName);
            } else {
              System.err.println("Cannot create field root directory : " + fieldParentPath + FishConfig.FILESEP + fieldName + ". Check your permissions and field path syntax");
            }
          }
          fishConfig.setBaseDirectory(fieldParentPath + FishConfig.FILESEP + fieldName);
          fishConfig.setConfigurationFilePath(configurationFilePath);
          fishConfig.createFieldLogger();
          fishConfig.saveConfFile();
          // The monitor's total equals the channel count, and channel i reports step i+1. Example:
          // 3 channels give steps 1, 2, 3. imageList must hold at least getNbChannel images in
          // channel order.
          final ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mainPanelView, fishConfig.getNbChannel(), false, 10);
          monitor.start("Importing channels images ...");
          try {
            for (int i = 0; i < fishConfig.getNbChannel(); i++) {
              ImagePlus imp = imageList[i];
              String filePath = imp.getOriginalFileInfo().directory + imp.getOriginalFileInfo().fileName;
              monitor.setCurrent("Importing channel " + i + " from " + filePath, i + 1);
              fishConfig.logInfo("Importing channel " + i + " from " + filePath);
              FileSaver fs = new FileSaver(imp);
              fs.saveAsTiffStack(fishConfig.getFieldChannelImagePath(i));
            }
            monitor.setCurrent("Channels images imported", monitor.getTotal());
          } finally {
            if (monitor.getCurrent() != monitor.getTotal())
              monitor.setCurrent("", monitor.getTotal());
            // Released in finally, so the opener thread also runs after a failed import.
            latcher.countDown();
          }
          monitor.setCurrent("Channels images imported", monitor.getTotal());

        }
        }, "Image import"
      );
      imageImportThread.start();
      if (fishConfig != null) {
        Thread openConfig = new Thread(new Runnable() {
          public void run() {
            try {
              latcher.await();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
            // Reopens from the saved file through open, so the new field is registered with the
            // application and its cells are loaded the same way as an existing field.
            UIController.this.open(fishConfig.getConfigurationFilePath());
          }
          }, "New FishConfig"
        );
        //load cells list
        openConfig.start();
      }
    }
  }

  /**
   * A null path shows the open dialog, and a cancelled dialog (null) does nothing. For an existing
   * file, the path is recorded in the preferences and the new config is registered with the
   * application before any loading. A named worker then loads the configuration and, only if that
   * succeeds, the cells. A missing file gives an error dialog.
   */
  public void open(String path) {
    // dialogue boxe creation
    String fishConfigFilePath;
    if (path == null)
      fishConfigFilePath = getView().showOpenDialog();
    else
      fishConfigFilePath = path;
    if (fishConfigFilePath != null) {
      if (new File(fishConfigFilePath).exists()) {
    	// register in preferences
        managePathInPreferences(new File(fishConfigFilePath));
        // open fish project
        final FishConfig openedFishConfig = new FishConfig(fishConfigFilePath, application);
        application.addFishConfig(openedFishConfig);

        //load cells list
        Thread performer = new Thread(new Runnable() {
          public void run() {
        	  fishConfig.addOneRunningProcess();
        	  if (openedFishConfig.loadConfigurationFile()) {
        		  openedFishConfig.loadNucleus();
        	  } else {
        		  System.err.println("Error in configuration file");
        		  JOptionPane.showMessageDialog(null, "Error in configuration file");
        	  }
              fishConfig.removeOneRunningProcess();
          }
        }, "Cell loader"
      );
      performer.start();
      } else {
        JOptionPane.showMessageDialog(null, "The field configuration file " + fishConfigFilePath + " cannot be found. Did you moved or delete this field ?", "Configuration file not found", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  
  /**
   * Always stores the parent folder as the last directory. A path not yet in the recent list goes
   * to slot 0, and the previous slots 0 to 7 shift to 1 to 8, dropping the previous slot 8. The
   * clone keeps the old entries readable while slots are overwritten. A path already in the list
   * stays where it is. Settings are written in both cases, and a RecorderException is only
   * printed.
   */
  public void managePathInPreferences(File file) {
    application.getUserPreferences().setLastDirPath(file.getParent());	    
    // avoid path duplication in recent list
    String[] previous = application.getUserPreferences().getRecentList().clone();
    boolean found = false;
    for (String path : previous ) {
      if (path.equals(file.toString())) {
        found = true;
        break;
      }
    }
    if (!found) {
        application.getUserPreferences().setRecent(file.toString(), 0);
        for (int i = 1; i < 9; i++) {
          application.getUserPreferences().setRecent(previous[i -1], i);
        }
    }
    try {
        application.getUserPreferences().writePathSettings();
    } catch (RecorderException e) {
        e.printStackTrace();
    }	  
  }
  
  public void close() {
    boolean willClose = true;
    // These warnings do not block closing. They only tell the user how many running-process counts
    // are still open (one versus several), and the confirmClose answer decides what happens.
    if (fishConfig.getNbRunningProcess() == 1) {
      JOptionPane.showMessageDialog(mainPanelView,
          "One process is still running, it will be wildly killed if you decide to quit this field now.",
          "One process is still running", JOptionPane.WARNING_MESSAGE);
    } else if (fishConfig.getNbRunningProcess() > 1) {
      JOptionPane.showMessageDialog(mainPanelView,
          fishConfig.getNbRunningProcess() + " process are still running, they will be wildly killed if you decide to quit this field now.",
          "Some process are still running", JOptionPane.WARNING_MESSAGE);

    }
    switch (getView().confirmClose(fishConfig.getName())) {
      case CLOSE:
        willClose = true;
        break;
      case CANCEL:
        willClose = false;
        break;
    }
    // A CLOSE answer removes this controller's config from the application. A CANCEL answer keeps
    // the field open.
    if (willClose) {
      application.deleteFishConfig(fishConfig);
    }
  }

  /**
   * If any open config is modified, a single confirmation covers them all, and declining aborts
   * the whole exit. Otherwise every config is removed from the application. The loop variable
   * shadows the field.
   */
  public void exit() {
    for (FishConfig fishConfig : application.getFishConfigs()) {
      if (fishConfig.isModified()) {
        if (!getView().confirmExit()) return;
        break;
      }
    }
    for (FishConfig fishConfig : application.getFishConfigs()) {
      application.deleteFishConfig(fishConfig);
    }
  }

  public void about() {
    getView().showAboutDialog();
  }
  
  public void showChangeLog() {
	    getView().showChangeLogDialog();
  }

  public void focusedViewChanged(JComponent focusedView) {
    this.focusedView = focusedView;
  }

  /**
   * The dialog edits this config. After OK, the config is saved only when a file already exists
   * and the user picks "OK" in the overwrite prompt. "OK" is at index 0, which equals
   * JOptionPane.OK_OPTION, and closing the prompt returns -1, which saves nothing. When no file
   * exists yet, nothing is written here.
   */
  public void showFieldConfiguration() {
    final FieldAnalysisParametersDialog fieldAnalysisParametersDialog = new FieldAnalysisParametersDialog(fishConfig);
    fieldAnalysisParametersDialog.pack();
    fieldAnalysisParametersDialog.setVisible(true);
    if (fieldAnalysisParametersDialog.getExitOption() == FieldAnalysisParametersDialog.Choice.OK) {
        if (fishConfig.isConfFileExists()) {
          final Object[] options = {"OK", "CANCEL"};
          int myrep = JOptionPane.showOptionDialog(null, "Configuration file already exists\nDo you want to overwrite it ?", "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
          if (myrep == JOptionPane.OK_OPTION)
            fishConfig.saveConfFile();
        }
    }
  }

  public FishConfig getFishConfig() {
    return fishConfig;
  }


  /**
   * Copies the database connection string, user, password and the send-to-database flag from the
   * panel only when the dialog is accepted, then writes the database settings. A write failure is
   * only printed.
   */
  public void editPreferences() {
    UserPreferencesPanel preferencesPanel = new UserPreferencesPanel();
    preferencesPanel.setPreferences(application.getUserPreferences());
    if (preferencesPanel.showDialog(getView())) {
      application.getUserPreferences().setDbConnectionString(preferencesPanel.getConnexionString());
      application.getUserPreferences().setDbUserName(preferencesPanel.getDbUserName());
      application.getUserPreferences().setDbPassword(preferencesPanel.getDbPassword());
      application.getUserPreferences().setConnectedToDatabase(preferencesPanel.isSendDataToDb());
      try {
        application.getUserPreferences().writeDatabaseSettings();
      } catch (RecorderException e) {
        e.printStackTrace();
      }
    }
    
  }

  /**
   * The browser opens only when the database config reports it is online. A HeadlessException is
   * just printed, since no dialog can be shown without a display. Any other exception gets the
   * same "Database is not alive" message as the offline case.
   */
  public void showDatabaseBrowser() {
    try {
      if (fishConfig.getDatabaseConfig().isOnline()) {
        DatabaseController databaseController = null;
        databaseController = new DatabaseController(new DatabaseTableModel(fishConfig.getDatabaseConfig()));
        JFrame frameDatabase = databaseController.getView();
        frameDatabase.setVisible(true);
      } else {
          JOptionPane.showMessageDialog(null, "Database connexion problem", "Database is not alive", JOptionPane.ERROR_MESSAGE);
      }
    } catch (HeadlessException e) {
      e.printStackTrace();
    } catch (Exception e) {
      JOptionPane.showMessageDialog(null, "Database connexion problem", "Database is not alive", JOptionPane.ERROR_MESSAGE); 
    }
  }
    
  /**
   * Requires the field image of the nucleus channel. Without it, a warning is shown and nothing
   * starts. The counted worker asks for a display channel. The extra index past the last channel
   * first writes the all-channels composite. The worker then builds and shows the cutter under a
   * monitor whose finally block always completes it.
   */
  public void showCellCutterDialog() {
    if (!new File(fishConfig.getFieldChannelImagePath(fishConfig.getNucleusChannelIndex())).exists()) {
        JOptionPane.showMessageDialog(null, "Sorry but this field has been created using the plugin version which is not compatible for cell addition", "Cannot add cell", JOptionPane.WARNING_MESSAGE);        
    }
    else {
	    Thread showCellCutter = new Thread(new Runnable() {
	      public void run() {
	    	fishConfig.addOneRunningProcess();
	        ChannelSelectionDialog channelSelectionDialog = new ChannelSelectionDialog("Select channel to display ...", fishConfig, fishConfig.getNucleusChannelIndex(), true);
	        channelSelectionDialog.pack();
	        channelSelectionDialog.setVisible(true);
	        if (channelSelectionDialog.getExitOption().equals(ChannelSelectionDialog.Choice.OK)) {
	          final ProgressMonitor monitor = ProgressUtil.createModalProgressMonitor(mainPanelView, 100, true, 10);
	          monitor.start("loading field images ...");
	          try {
	            if (channelSelectionDialog.getSelectedChannelIndex() == fishConfig.getNbChannel()) {
	              monitor.setCurrent("Building all channels composite image (can be long and memory addictive)", monitor.getTotal() -1);
	              fishConfig.writeAllChannelsImage();
	            }
	            monitor.setCurrent("loading field image", monitor.getTotal() -1);
	            CellCutter cellCutter = new CellCutter(mainPanelView.getMainFrame(), fishConfig, channelSelectionDialog.getSelectedChannelIndex());
	            monitor.setCurrent("Closing field image", monitor.getTotal());
	            cellCutter.pack();
	            cellCutter.setVisible(true);
	          } finally {
	            if (monitor.getCurrent() != monitor.getTotal())
	              monitor.setCurrent(null, monitor.getTotal());
	          }
	          monitor.setCurrent("Images loaded", monitor.getTotal());
	        }
	        fishConfig.removeOneRunningProcess();
	    } }, "loading field raw images "
	    );
	    showCellCutter.start();
    }
  }
  
  /**
   * Opens manual_cut.tif from the base directory in a resizable dialog. pack() runs after setSize,
   * so the dialog is sized from its 300x300 preferred size instead of the 400x300 set just before,
   * and it cannot shrink below 300x300.
   */
  public void showFieldOutline() {  
	  String path = fishConfig.getBaseDirectory() + FishConfig.FILESEP + "manual_cut.tif";
	  if (new File(path).exists()) {
		  JDialog jDialog = new JDialog();
		  JPanel monPanel = new JPanel(new BorderLayout());
		  
		  Picture pict = new Picture(path);
		  monPanel.add(pict, BorderLayout.CENTER);		
		  
		  jDialog.setContentPane(monPanel);
		  jDialog.setSize(400, 300);
		  jDialog.setMinimumSize(new Dimension(300, 300));
		  jDialog.setPreferredSize(new Dimension(300, 300));
		  jDialog.setTitle("Field outline");
		  jDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		  jDialog.pack();
		  jDialog.setVisible(true);
	  }
	  else {
	        JOptionPane.showMessageDialog(null, "Outline file do not exists yet");	    
	  }	
  }
  
  public SmartFish3DApplication getApplication() {
    return application;
}

  /**
   * Reads the raw stack of the channel stored under the key "Nucleus". A failure there is printed
   * and leaves the stack null, so nothing is shown. After the slice range is chosen and the
   * deletion is confirmed, the cut and the reset run on the calling thread. The reset clears
   * results computed on the old slice range.
   */
  public void ZcutCell(Nucleus nucleus) {
	  ImageStack imageStack = null;
	  try {
		  imageStack = nucleus.getChannels().get("Nucleus").getRawImage();
	  } catch (Exception e) {
		  e.printStackTrace();
	  }

	  if (imageStack != null) {
		  Zcutter zCutter = new Zcutter(imageStack);
		  zCutter.pack();
		  zCutter.setVisible(true);
		  if (zCutter.getExitOption().equals(Zcutter.Choice.OK)) {
			  if (JOptionPane.showConfirmDialog(null, "This operation will definitively delete some slices, do you really want to continue ?", "Confirmation" ,JOptionPane.OK_CANCEL_OPTION ) == JOptionPane.OK_OPTION) {
				  // Fires START_PROCESSING before the cut so the listeners disable processing
				  // actions while slices are removed, and END_PROCESSING afterwards restores them.
				  nucleus.getFishConfig().fireNucleusChanged(nucleus, nucleus.getFishConfig().getNucleusList().indexOf(nucleus), NucleusEvent.Type.START_PROCESSING);
				  nucleus.Zcut(zCutter.getZStart(), zCutter.getZEnd());
				  nucleus.reset();
				  nucleus.getFishConfig().fireNucleusChanged(nucleus, nucleus.getFishConfig().getNucleusList().indexOf(nucleus), NucleusEvent.Type.END_PROCESSING);				  
			  }
		  }
	  }
  }

  /**
   * Cancellation only sets flags, and the processing code checks them later. The message says the
   * run stops after the current channel. During a batch the field flag is set too, so the
   * remaining cells are skipped as well. The process handlers clear these flags when they start a
   * new run.
   */
  public void cancelNucleusProcessing(Nucleus nucleus) {  
	if (JOptionPane.showConfirmDialog(mainPanelView, "Do you really want to stop " + nucleus.getName() + " processing ?", "Stop " + nucleus.getName() + " cell processing",
			JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
		nucleus.setCanceled(true);
		// also cancel the whole batch when all cells are being processed
		if (fishConfig.isProcessingAll())
			fishConfig.setCanceled(true);
		JOptionPane.showMessageDialog(mainPanelView, "Process will stop after current channel processing");
	}
  }
  
  /**
   * Builds a binary stack for one object. Each slice of the object's image is converted to 8-bit
   * without scaling and thresholded with both bounds set to fishObject.getValue(). The whole stack
   * is built before the save dialog, and a cancelled dialog (null path) discards it. setSlice
   * moves the source image, so it is left on its last slice.
   */
  public void export(FishObject fishObject) {
	  ImagePlus imagePlus = fishObject.getImagePlus();
	  int z = 0;
	  int w = imagePlus.getWidth();
	  int h = imagePlus.getHeight();
	  z= imagePlus.getStackSize();
	  ImageStack imageStack = new ImageStack(w, h);
	  for (z = 1; z <= imagePlus.getStackSize(); z++) {
		  imagePlus.setSlice(z);
		  ByteProcessor imageProcessor;
		  imageProcessor = (ByteProcessor) imagePlus.getProcessor().convertToByte(false);
		  Tools.thresholdByteProcessor(imageProcessor, fishObject.getValue(), fishObject.getValue());
		  imageStack.addSlice("", imageProcessor);
	  }
	  String filePath = getView().showSaveDialog(fishObject.getName(),"tif");
	  if (filePath != null) {
		  FileSaver fs = new FileSaver(new ImagePlus("", imageStack));
		  fs.saveAsTiffStack(filePath);
	  }
  }  
}
