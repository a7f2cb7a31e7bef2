/*
 * Shows, in a Swing table, the data of whichever node is currently selected in a FishConfig. When
 * the configuration itself is selected there is one row per nucleus with status columns. A nucleus
 * shows all its hetero distances, a channel shows its homo distances, and a fish object shows one
 * row of measurements. The model keeps no copy of the data: each call re-reads the selected node,
 * so columns, rows and values follow the selection. A selection listener rebuilds the table
 * structure and resizes columns, and a nucleus listener resizes them again.
 */
package gui;

import fish.Channel;
import fish.FishConfig;
import fish.FishDistance;
import fish.FishDistanceSet;
import fish.FishNucleusResult;
import fish.FishObject;
import fish.Nucleus;
import fish.NucleusEvent;
import fish.NucleusListener;
import fish.SelectionEvent;
import fish.SelectionListener;

import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import tools.MiscFactory;

/**
 * Table view over a FishConfig whose columns and rows change with the selected node.
 */
public class DistanceTable extends JTable {

	private ListSelectionListener listSelectionListener;

	private UIController uiController;

	/**
	 * Same as the two-argument constructor with no controller.
	 */
	public DistanceTable(FishConfig fishConfig) {
		this(fishConfig, null);

	}

	public DistanceTable(FishConfig fishConfig, UIController uiController) {
		// With a null configuration no listeners are registered and the table keeps JTable's
		// default model.
		if (fishConfig != null)
			this.setModel(new DistanceTableModel(fishConfig, this));

		this.uiController = uiController;

	}


	private void addSelectionListener(FishConfig fishConfig,
			UIController uiController) {
	}

	
	/**
	 * Model answering every query from the FishConfig's current selection, chosen by an instanceof
	 * chain over FishConfig, Nucleus, Channel and FishObject.
	 */
	private class DistanceTableModel extends AbstractTableModel {
		private FishConfig fishconfig;
		private String[] columnNames;
		/**
		 * Table whose column widths setColumnsSize adjusts after selection or nucleus changes.
		 */
		private JTable jtable;

		/**
		 * Seven headers matching getValueAt's nucleus columns 0 to 6.
		 */
		private String[] NUCLEUS_COLUMN_NAMES = {
				"Object/Object",
				"Dist. center", "Dist. Border", "% Coloc.",
				"Angle.",
				"Dist. Center1 to Border2",
				"Dist. Center2 to Border1"
		};

		/**
		 * Channel headers; getColumnName overwrites entry 0 with the selected channel's name.
		 * There is no colocalisation column, so the angle sits at column 3 here instead of 4.
		 */
		private String[] CHANNEL_COLUMN_NAMES = {
				"Object/Object", "Dist. center",
				"Dist. Border", 
				"Angle",
				"Dist. Center1 to Border2",
				"Dist. Center2 to Border1"
				};

		private String[] FISHOBJECT_COLUMN_NAMES = {
				"X",
				"Y", "Z", "Volume", "Area",
				"Compacity", "Local ray", "Feret", "Int. intensity" };

		private String[] FIELD_COLUMN_NAMES = {
				"Cell",
				"Status", "Database status"};

		public DistanceTableModel(FishConfig fishConfig,
				final JTable jtable) {
			this.jtable = jtable;
			this.fishconfig = fishConfig;
			// Stays null until getColumnCount picks an array; getColumnName reads whatever that
			// last call stored.
			this.columnNames = null;
			addFishConfigSelectionListener(fishConfig);
			addFishConfigNucleusListener(fishConfig);
		}

		/**
		 * Besides returning the count, caches the chosen header array for getColumnName. For
		 * example, a selected Channel gives 6 and stores CHANNEL_COLUMN_NAMES.
		 */
		public int getColumnCount() {
			if (fishconfig.getSelectedNode() instanceof FishConfig) {
				columnNames = FIELD_COLUMN_NAMES;
			} else if (fishconfig.getSelectedNode() instanceof Nucleus) {
				columnNames = NUCLEUS_COLUMN_NAMES;
			} else if (fishconfig.getSelectedNode() instanceof Channel) {
				columnNames = CHANNEL_COLUMN_NAMES;
			} else if (fishconfig.getSelectedNode() instanceof FishObject) {
				columnNames = FISHOBJECT_COLUMN_NAMES;
			} else {
				columnNames = null;
			}

			if (columnNames != null)
				return columnNames.length;
			return 0;
		}

		/**
		 * Row counts per node type: nucleus rows sum every hetero distance set, so sets of 3 and 4
		 * distances give 7 rows.
		 */
		public int getRowCount() {
			if (fishconfig.getSelectedNode() instanceof FishConfig) {
				return fishconfig.getNucleusList().size();
			} else if (fishconfig.getSelectedNode() instanceof Nucleus) {
				Nucleus nucleus = (Nucleus) fishconfig.getSelectedNode();
				if (nucleus.getFishNucleusResult() == null)
					return 0;

				int total = 0;
				for (FishDistanceSet fishDistanceSet : nucleus
						.getFishNucleusResult().getHeteroDistances()) {
					total += fishDistanceSet.getDistanceSet().size();
				}
				return total;
			} else if (fishconfig.getSelectedNode() instanceof Channel) {
				Channel channel = (Channel) fishconfig.getSelectedNode();
				// A channel whose nucleus has no result yet shows an empty table.
				if (channel.getNucleus().getFishNucleusResult() == null)
					return 0;
				return channel.getNucleus().getFishNucleusResult()
						.getHomoDistances(channel.getIndex()).getDistanceSet()
						.size();

			} else if (fishconfig.getSelectedNode() instanceof FishObject) {
				return 1;
			}
			return 0;
		}

		public Object getValueAt(int row, int col) {
			if (fishconfig.getSelectedNode() instanceof FishConfig) {

				if (col == 0) {
					// Column 0 returns the Nucleus object itself, so the cell text comes from its
					// toString.
					return fishconfig.getNucleusList().get(row);
				} else if (col == 1) {
					if (fishconfig.getNucleusList().get(row)
							.getFishNucleusResult() != null) {
						return FishNucleusResult
								.userStatusId2Name(fishconfig.getNucleusList()
										.get(row).getFishNucleusResult()
										.getUserStatus());
					} else {
						// Nuclei without a result are labelled as not processed instead of with a
						// user status.
						return FishNucleusResult.STATUS_GLOBAL_NOT_PROCESSED_LABEL;
					}
				} else if (col == 2) {
					return fishconfig.getNucleusList().get(row)
							.getDatabaseStatusMessage();
				}
			}
			

			if (fishconfig.getSelectedNode() instanceof Nucleus) {
				Nucleus nucleus = (Nucleus) fishconfig.getSelectedNode();

				FishNucleusResult fishNucleusResult = nucleus
						.getFishNucleusResult();
				if (fishNucleusResult == null) {
					return null;
				}

				// Flattened in the same order getRowCount sums them, so with sets of 3 and 4
				// distances, row 5 is the third distance of the second set. The list is rebuilt on
				// every cell request.
				ArrayList<FishDistance> fishDistances = new ArrayList<FishDistance>();
				for (FishDistanceSet fishDistanceSet : fishNucleusResult
						.getHeteroDistances()) {
					fishDistances.addAll(fishDistanceSet.getDistanceSet());
				}

				if (col == 0) {
					return fishDistances.get(row).getName();
				} else if (col == 1) {
					return MiscFactory.NumberFormat2Digit().format(
							fishDistances.get(row).getDistanceCenter());
				}else if (col == 2) {					
					return MiscFactory.NumberFormat2Digit().format(
							fishDistances.get(row).getDistanceBorder());
				} else if (col == 3) {
					return MiscFactory.NumberFormat1Digit().format(
							fishDistances.get(row).getColocPercent());
				} else if (col == 4) {
					// A NaN angle is shown as FishDistance.ZERO_VALUE_DOUBLE rather than
					// formatted.
					if (Double.isNaN(fishDistances.get(row).getAngle()))
						return FishDistance.ZERO_VALUE_DOUBLE;
					else
						return MiscFactory.NumberFormat1Digit().format(
								fishDistances.get(row).getAngle());

				} else if (col == 5) {
					return MiscFactory.NumberFormat2Digit().format(
							fishDistances.get(row)
									.getDistanceCenter1ToBorder2());
				} else if (col == 6) {
					return MiscFactory.NumberFormat2Digit().format(
							fishDistances.get(row)
									.getDistanceCenter2ToBorder1());
				}
				return MiscFactory.NumberFormat1Digit().format("error");

			} else if (fishconfig.getSelectedNode() instanceof Channel) {
				Channel channel = (Channel) fishconfig.getSelectedNode();
				FishNucleusResult fishNucleusResult = channel.getNucleus()
						.getFishNucleusResult();
				// A TreeSet iterates in sorted order, so row i is the i-th distance in that order.
				TreeSet<FishDistance> fishDistances = fishNucleusResult
						.getHomoDistances(channel.getIndex()).getDistanceSet();
				FishDistance[] fishHomoDistances = fishDistances
						.toArray(new FishDistance[fishDistances.size()]);

				if (col == 0) {
					return fishHomoDistances[row].getName();
				} else if (col == 1) {
					return MiscFactory.NumberFormat2Digit().format(
							fishHomoDistances[row].getDistanceCenter());
				} else if (col == 2) {
					return MiscFactory.NumberFormat2Digit().format(
							fishHomoDistances[row].getDistanceBorder());
				} else if (col == 3) {
					return MiscFactory.NumberFormat1Digit().format(
							fishHomoDistances[row].getAngle());
				} else if (col == 4) {
					return MiscFactory.NumberFormat2Digit()
							.format(fishHomoDistances[row]
									.getDistanceCenter1ToBorder2());
				} else if (col == 5) {
					return MiscFactory.NumberFormat2Digit()
							.format(fishHomoDistances[row]
									.getDistanceCenter2ToBorder1());
				}
				return MiscFactory.NumberFormat1Digit().format("error");

			}else if (fishconfig.getSelectedNode() instanceof FishObject) {
				FishObject nucleusFishObject = null;

				Nucleus parentNucleus = fishconfig.getSelectedNodeParentNucleus();

				// Takes the sole object of the nucleus channel only when the nucleus channel index
				// is non-negative and that channel holds exactly one object; otherwise it stays
				// null.
				if (fishconfig.getNucleusChannelIndex() >= 0) {
					if (parentNucleus
							.getChannels()
							.get(
									parentNucleus
											.getChannelName(parentNucleus
													.getFishConfig()
													.getNucleusChannelIndex()))
							.getObjects().size() == 1) {
						nucleusFishObject = parentNucleus
								.getChannels()
								.get(
										parentNucleus.getChannelName(parentNucleus
												.getFishConfig()
												.getNucleusChannelIndex()))
								.getObjects().get(0);
					}
				}

				FishObject fishObject = ((FishObject) fishconfig
						.getSelectedNode());

				if (col == 0) {
					return MiscFactory.NumberFormat1Digit().format(
							fishObject.getCenterX());
				} else if (col == 1) {
					return MiscFactory.NumberFormat1Digit().format(
							fishObject.getCenterY());
				} else if (col == 2) {
					return MiscFactory.NumberFormat1Digit().format(
							fishObject.getCenterZ());
				} else if (col == 3) {
					// Scales the stored volume by the voxel size xy·xy·z. For example, a volume of
					// 100 with xy 0.1 and z 0.2 gives 100·0.01·0.2 = 0.2 before formatting.
					return MiscFactory.NumberFormat2Digit().format(
							fishObject.getVolume()
									* fishconfig.getXYResolution()
									* fishconfig.getXYResolution()
									* fishconfig.getZResolution());
				} else if (col == 4) {
					// Area is scaled by xy·z, so an area of 50 with xy 0.1 and z 0.2 gives 1.0
					// before formatting.
					return MiscFactory.NumberFormat2Digit().format(
							fishObject.getArea()
									* fishconfig.getXYResolution()
									* fishconfig.getZResolution());
				} else if (col == 5) {
					return MiscFactory.NumberFormat2Digit().format(
							fishObject.getCompacite());
				} else if (col == 6) {
					return MiscFactory.NumberFormat2Digit().format(
							fishObject.getLocalRay());
				} else if (col == 7) {
					return MiscFactory.NumberFormat2Digit().format(
							fishObject.getFeret());
				} else if (col == 8) {
					return MiscFactory.NumberFormat2Digit().format(
							fishObject.getIntIntensity());
				}
				// Columns past 8 yield the Integer 0.
				return 0;

			}
			// Reached when the selection is none of the four handled types, or when a
			// configuration-level column is past 2.
			return "no node selected";
		}

		public String getColumnName(int column) {

			if (fishconfig.getSelectedNode() instanceof Channel) {
				Channel channel = (Channel) fishconfig.getSelectedNode();
				// Writes into the shared header array, so the first header shows the selected
				// channel's name until another channel replaces it.
				CHANNEL_COLUMN_NAMES[0] = channel.getName();
			}

			if (column < columnNames.length)
				return columnNames[column];
			return "";
		}

		/**
		 * Column class is the runtime class of the row-0 value, which picks the JTable renderer
		 * for that column.
		 */
		public Class getColumnClass(int c) {
			return getValueAt(0, c).getClass();
		}

		private void addFishConfigSelectionListener(FishConfig fishConfig) {
			if (fishConfig != null) {

				// The structure change runs first so the JTable rebuilds its columns from the new
				// count; setColumnsSize then reaches column 0 of the rebuilt model.
				fishConfig.addSelectionListener(new SelectionListener() {
					public void selectionChanged(SelectionEvent selectionEvent) {
						fireTableStructureChanged();
						setColumnsSize();
					}
				});

			}
		}

		private void addFishConfigNucleusListener(
				FishConfig fishConfig) {
			if (fishConfig != null) {
				fishConfig
						.addNucleusListener(new NucleusListener() {
							public void nucleusChanged(
									NucleusEvent nucleusEvent) {
								// Cell log events leave the layout untouched; every other nucleus
								// event resizes the columns.
								if (!nucleusEvent.getType().equals(
										NucleusEvent.Type.CELL_LOG_EVENT)) {
									setColumnsSize();
								}
							}
						});
			}
		}

		/**
		 * At configuration level, column 0 gets a preferred width of 16; for the other node types
		 * its current width is set to 30. The layout is then redone.
		 */
		protected void setColumnsSize() {
			if (fishconfig.getSelectedNode() instanceof FishConfig) {
				jtable.getColumnModel().getColumn(0).setPreferredWidth(16);
			} else if (fishconfig.getSelectedNode() instanceof Nucleus) {
				jtable.getColumnModel().getColumn(0).setWidth(30);
			} else if (fishconfig.getSelectedNode() instanceof Channel) {
				jtable.getColumnModel().getColumn(0).setWidth(30);
			} else if (fishconfig.getSelectedNode() instanceof FishObject) {
				jtable.getColumnModel().getColumn(0).setWidth(30);
			}
			jtable.doLayout();
		}

		public boolean isCellEditable(int row, int col) {
			// Only the configuration-level view is editable, and only from column 2 onward.
			if (fishconfig.getSelectedNode() instanceof FishConfig
					&& col >= 2) { // last columns only
				return true;
			} else
				return false;

		}

	}

}
