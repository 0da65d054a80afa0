package net.galteza.table;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a cell of the Mail Send Table as a label holding the cell value's text.
 */
public final class LabelRenderer extends JLabel implements TableCellRenderer {
    
    public LabelRenderer(final String text) {
        super(text);
        setOpaque(true);
    }
    
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected, final boolean hasFocus,
                                                   final int row, final int column) {
        setText(value == null ? "" : value.toString());
        setFont(table.getFont());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        return this;
    }
}
