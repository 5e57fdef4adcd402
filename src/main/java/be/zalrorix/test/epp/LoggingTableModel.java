/*
 * Keeps log entries in two parallel lists, newest first, and shows them as a two-column Swing
 * table of date and message. addMessage inserts into both lists at index 0 so rows stay aligned,
 * and toString walks them backwards to give the text oldest first.
 */
package be.zalrorix.test.epp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class LoggingTableModel extends AbstractTableModel {
	private List<String> messages = new ArrayList<String>();
	private List<Date> dates = new ArrayList<Date>();

	@Override
	public int getColumnCount() {
		return 2;
	}
	@Override
	public int getRowCount() {
		return messages.size();
	}
	@Override
	public Object getValueAt(int row, int col) {
		// Any column other than 0 yields the message.
		return (col == 0)? dates.get(row): messages.get(row);
	}
	@Override
	public String getColumnName(int column) {
		return column == 0? "Date" : "Message";
	}

	public String getContent(int rowIdx) {
		return messages.get(rowIdx);
	}

	public void addMessage(Date date, String message) {
		messages.add(0, message);
		dates.add(0, date);
		// A full data change is fired because inserting at row 0 shifts every existing row.
		fireTableDataChanged();
	}

	public void clear() {
		messages.clear();
		dates.clear();
		fireTableDataChanged();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for( int i = 0; i < messages.size(); i++ ){
			buffer.append(messages.get(messages.size() - 1 - i));
			buffer.append("\n");
		}
		return buffer.toString();
	}

}
