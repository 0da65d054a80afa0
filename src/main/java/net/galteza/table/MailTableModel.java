package net.galteza.table;

import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

import net.galteza.mail.MessageSession;

/**
 * The Mail Send Table: one row a MessageSession, showing its number, To, Subject and status.
 * Columns are of class JTextField so that the table draws them with LabelRenderer.
 */
public final class MailTableModel extends AbstractTableModel {
    
    private static final String[] COLUMNS = new String[] {"No", "To", "Subject", "Status"};
    
    private final Vector list = new Vector();
    
    public final Vector getList() {
        return list;
    }
    
    public final void addSession(final MessageSession session) {
        list.addElement(session);
        final int row = list.size() - 1;
        fireTableRowsInserted(row, row);
    }
    
    public int getRowCount() {
        return list.size();
    }
    
    public int getColumnCount() {
        return COLUMNS.length;
    }
    
    @Override
    public String getColumnName(final int column) {
        return COLUMNS[column];
    }
    
    @Override
    public Class getColumnClass(final int column) {
        return JTextField.class;
    }
    
    public Object getValueAt(final int row, final int column) {
        final MessageSession session = (MessageSession) list.get(row);
        switch (column) {
            case 0: return Integer.toString(session.getNumber());
            case 1: return session.getTo();
            case 2: return session.getSubject();
            default: return session.getStatus();
        }
    }
}
