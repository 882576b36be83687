package app.accounting;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.SneakyThrows;

/**
 * Permite actualizar la hoja de datos del grupo. Se compone de un panel de
 * relaciones donde se muestran las empresas del grupo.
 */
class CompanyGroupForm extends EditTab {

        // Campos editables de la cabecera.
        private ValidatedTextField groupField = new IntegerField (4);
        private ValidatedTextField nameField = new ValidatedTextField (40);

    final CompanyGroupsFrame owner;

    /**
     * Constructor que inicializa e instancia los componentes de la hoja.
     * @param frame formulario principal
     */
    CompanyGroupForm (CompanyGroupsFrame frame) {
        super (frame, "EMPRESAS", "");
        owner = frame;

        enableSearch (false);
                
        // Establecer los componentes relacionados con "EMPRESAS".
        bindFields();
    }

    /**
     * Definir las columnas y listados de la tabla "EMPRESAS" y las relaciones
     * de busqueda asociadas. La clave es GRUPO,CODIGO.
     */
    private void bindFields() {
        DataRow columns = getRecord();

        // Columnas editables de la definicion del grupo.
        columns.addColumn ("GRUPO");
        // The company code and the search relation both use groupField, so choosing a company
        // fills the CODIGO key.
        columns.setColumn ("CODIGO", groupField);
        setPrimaryKey ("GRUPO,CODIGO");
        setParentTable (owner.groupList);

        // Relacion de busqueda para identificar la empresa.
        DataRow criteria = new DataRow();
        criteria.setColumn ("CODIGO", groupField);
        criteria.setColumn ("NOMBRE", nameField);
        addSearchRelation ("CODIGO", criteria, "EMPRESAS", "Empresa");

        // Añadir las columnas de codigo y nombre a la malla de relaciones.
        DataGrid relGrid = getOrCreateGrid();
        relGrid.addTextColumn ("CODIGO", "", 4, "GRUPO,CODIGO");
        relGrid.addLockedColumn (findColumnName (nameField), "Empresa", 40);
    }

    /** Construye el panel con la malla de empresas y los campos de detalle. */
    final JComponent buildPanel() {
        GridFormPanel detailPanel = new GridFormPanel();
        detailPanel.setBorder (new LabeledBorder());
        detailPanel.addFieldWithExtra ("Empresa:", groupField, nameField);
        detailPanel.addIcon (IconRegistry.companyIcon);

        owner.addKeyListeners (new JComponent[] { groupField });

        JPanel docPanel = new JPanel (new BorderLayout());
        docPanel.add (getGrid(), "Center");
        docPanel.add (detailPanel, "South");
        return docPanel;
    }

    /**
     * Actualiza la definicion para incluir la empresa en el grupo actual.
     *
     * @see #deleteRecord() para quitar una empresa de un grupo.
     */
    @Override
    @SneakyThrows
    public void persist() {
        Connection con = getConnection();
        try (PreparedStatement ps = con.prepareStatement (
            "UPDATE EMPRESAS SET GRUPO=? WHERE GRUPO=NULL AND CODIGO=?")) {
            DataRow row = getRecord();
            Integer soc = (Integer) row.getValueByName ("CODIGO");
            ps.setObject (1, row.getValueByName ("GRUPO"));
            ps.setObject (2, soc);
            // No rows updated means the company already belongs to a group, and the user gets an
            // error instead of a silent no-op.
            if (ps.executeUpdate() == 0)
                throw new SQLException ("La empresa " + soc + " ya está asignada a otro grupo.");
        } // try
    }

    /**
     * Desasociar la empresa del grupo. Resuelve el borrado de "EMPRESAS" por
     * tratarse de una tabla de relaciones.
     */
    @Override
    @SneakyThrows
    public void deleteRecord() {
        Connection con = getConnection();
        try (PreparedStatement ps = con.prepareStatement (
            "UPDATE EMPRESAS SET GRUPO=NULL WHERE GRUPO=? AND CODIGO=?")) {
            DataRow row = getRecord();
            ps.setObject (1, row.getValueByName ("GRUPO"));
            ps.setObject (2, row.getValueByName ("CODIGO"));
            if (ps.executeUpdate() == 0)
                throw new SQLException ("No se ha podido quitar la empresa del grupo.");
        } // try
    }

}
