package app.accounting;

/**
 * Frame for managing the list of company groups.
 */

public class CompanyGroupsFrame extends FormFrame {
  CompanyGroupPanel groupList;
  CompanyGroupForm groupDetail;

  public CompanyGroupsFrame(ApplicationWindow mainWindow) {
    super(mainWindow);
    setResizable(true);
    groupList = new CompanyGroupPanel(this);
    groupDetail = new CompanyGroupForm(this);
    // The layout is built only after both the list panel and the detail form exist, since each
    // of them is built on this frame.
    groupList.buildLayout();
  }

  /**
   * Builds the list descriptor for the "GEMPRESAS" table; the numeric arguments are passed through
   * unchanged.
   */
  public static QueryDialog buildDescriptor(ApplicationWindow mainWindow) {
    return new QueryDialog(mainWindow, "Grupos de empresas", "GEMPRESAS", 4, 30);
  }
}
