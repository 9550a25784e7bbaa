/*
 * Shows an undecorated, centred window with a 550×283 background image and a localized white text
 * label placed over it.
 */
package pl.bralelix.upserv.client.gui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.openide.util.NbBundle;

/**
 * Implements splash screen.
 */
public class SplashScreen extends JFrame {

    public SplashScreen() {
        setUndecorated(true);
        // The null layout makes the setBounds calls below decide the placement.
        setLayout(null);

        ImageIcon image = new ImageIcon(getClass().getResource("/pl/bralelix/upserv/client/resources/splash.jpg"));
        JLabel imageLabel = new JLabel("", image, JLabel.CENTER);

        JLabel label = new JLabel();
        label.setText(NbBundle.getMessage(SplashScreen.class, "splash.info"));
        label.setHorizontalTextPosition(SwingConstants.CENTER);
        label.setVerticalTextPosition(SwingConstants.CENTER);
        label.setForeground(Color.white);

        imageLabel.setBounds(0, 0, 550, 283);
        label.setBounds(20, 101, 400, 283);

        // The label is added first, which puts it above the image in Swing's z-order; adding them
        // the other way round would hide the text.
        add(label);
        add(imageLabel);

        setPreferredSize(new Dimension(550, 283));
        pack();
        // Passing null centres the window on the screen.
        setLocationRelativeTo(null);
    }
    
}
