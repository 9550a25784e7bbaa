package pl.bralelix.beans.controls;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * Combo box of objects, shown by their toString, with typed access to the selected one.
 */
public class ObjectComboBox<E> extends JComboBox<E> {

    /**
     * Replaces the listed objects; the first one becomes selected.
     */
    public void setObjects(E[] objects) {
        setModel(new DefaultComboBoxModel<>(objects));
    }

    @SuppressWarnings("unchecked")
    public E getSelectedObject() {
        return (E) getSelectedItem();
    }
}
