/*
 * Action listener that clears the filter references on the parent window's filter panel and its
 * selected filter, then refreshes the list even if the clearing threw.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearFilterListener implements ActionListener {

  final ParentWindow window;

  ClearFilterListener(ParentWindow window) {
    super();
    this.window = window;
  }

  @Override
  public void actionPerformed(ActionEvent e) {

    try {

      window.filterPanel.getFilter().setRefs(null, null, false);
      window.selectedFilter = null;

    } catch (Exception ex) {
      ex.printStackTrace();

    }

    window.refreshList();
  }
}
