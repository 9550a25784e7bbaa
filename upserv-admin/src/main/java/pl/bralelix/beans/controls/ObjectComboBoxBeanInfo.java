/*
 * Gives JavaBeans introspection the description of ObjectComboBox: a descriptor named "Object
 * combobox" and 16 or 32 pixel icons read from classpath images, with all other bean information
 * left to SimpleBeanInfo defaults.
 */
package pl.bralelix.beans.controls;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.SimpleBeanInfo;

import javax.swing.ImageIcon;

/**
 * BeanInfo for ObjectComboBox
 */
public class ObjectComboBoxBeanInfo extends SimpleBeanInfo implements BeanInfo {

    private final Class beanClass = ObjectComboBox.class;

    @Override
    public BeanDescriptor getBeanDescriptor() {
        // A new descriptor is built from beanClass on each call, so a display name changed by a
        // caller does not carry over to later calls.
        BeanDescriptor bd = new BeanDescriptor(beanClass);
        bd.setDisplayName("Object combobox");
        return bd;
    }

    /**
     *
     * @param iconKind Icon requested.
     * @return Icon of the component.
     */
    @Override
    public Image getIcon(int iconKind) {
        Image img = null;
        switch (iconKind) {
            case ICON_COLOR_16x16:
                img = new ImageIcon(getClass().getResource("/pl/bralelix/beans/controls/icons/objectComboBox_16x16.png")).getImage();
                break;
            case ICON_COLOR_32x32:
                img = new ImageIcon(getClass().getResource("/pl/bralelix/beans/controls/icons/objectComboBox_32x32.png")).getImage();
                break;
            // Mono kinds load the same files as the colour kinds of equal size, and unknown kinds
            // fall through to default, so null is returned.
            case ICON_MONO_16x16:
                img = new ImageIcon(getClass().getResource("/pl/bralelix/beans/controls/icons/objectComboBox_16x16.png")).getImage();
                break;
            case ICON_MONO_32x32:
                img = new ImageIcon(getClass().getResource("/pl/bralelix/beans/controls/icons/objectComboBox_32x32.png")).getImage();
                break;
            default:
                break;
        }
        return img;
    }

}
