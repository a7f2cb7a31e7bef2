package gui;

import fish.FishConfPlus;
import fish.FishConfig;

import javax.swing.table.AbstractTableModel;

/**
 * Table model of the channels of a field: one row per channel with its number, name, LUT and
 * nucleus flag. Edits are only stored here; the table's listener copies them into the FishConfig.
 */
public class GUIDetailTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 1L;

	private static final String[] COLUMN_NAMES = {"Channel", "Name", "LUT", "Nucleus"};

	private static final Class<?>[] COLUMN_CLASSES = {Integer.class, String.class, String.class, Boolean.class};

	private Object[][] data;

	public GUIDetailTableModel(FishConfig fishConfig)
	{
		// A snapshot taken at construction; later changes to the FishConfig are not seen.
		data = new Object[fishConfig.length()][];
		for (int i = 0; i < data.length; i++)
		{
			FishConfPlus conf = fishConfig.getChannelConf(i);
			// Channels are numbered from 0, the config index.
			data[i] = new Object[] {Integer.valueOf(i), conf.getName(), conf.getLut(), Boolean.valueOf(conf.isNucleus())};
		}
	}

	public int getRowCount()
	{
		return data.length;
	}

	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		// The Boolean column gets JTable's check box renderer and editor.
		return COLUMN_CLASSES[column];
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		// Only the channel number is read-only.
		return column > 0;
	}

	public Object getValueAt(int row, int column)
	{
		return data[row][column];
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		data[row][column] = value;
		// This event is what the table's listener uses to copy the edit into the FishConfig.
		fireTableCellUpdated(row, column);
	}
}
