/*
 * Checks that LoggingTableModel shows the newest message in row 0, with the date in column 0 and
 * the text in column 1, that toString lists messages oldest first, and that clear empties the
 * model.
 */
package be.zalrorix.test.epp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

class LoggingTableModelTest {
	@Test
	void keepsNewestFirstAndPrintsOldestFirst() {
		LoggingTableModel model = new LoggingTableModel();
		model.addMessage(new Date(1), "old");
		model.addMessage(new Date(2), "new");
		assertEquals("new", model.getValueAt(0, 1));
		assertEquals(new Date(2), model.getValueAt(0, 0));
		assertEquals("old\nnew\n", model.toString());
		model.clear();
		assertEquals(0, model.getRowCount());
	}
}
