package ch.cydarel.iee.cmpg.pgdspider.gui.actions;

import ch.cydarel.iee.cmpg.pgdspider.gui.ConfigurationWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Lets the user choose the bcftools executable. The path is only stored when the configuration
 * window is applied.
 */
public class SelectBcftoolsPathAction extends AbstractAction {

  private static final long serialVersionUID = 1L;

  private final ConfigurationWindow controller;

  public SelectBcftoolsPathAction(ConfigurationWindow parent) {
    this.controller = parent;
    updateTitle();
  }

  /**
   * Sets the label from the translator's "selectAFile" text; call again to refresh it after the
   * language changes.
   */
  public void updateTitle() {
    putValue(NAME, controller.getTranslator().translate("selectAFile"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The configuration window does not expose the main window's choosers, so a chooser of its own.
    JFileChooser fileChooser = new JFileChooser();
    fileChooser.setDialogTitle(controller.getTranslator().translate("path") + "Bcftools");
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    if (fileChooser.showOpenDialog(controller) == JFileChooser.APPROVE_OPTION) {
      controller.setBcftoolsPath(fileChooser.getSelectedFile().getAbsolutePath());
    }
  }

}
