/*
 * Provides the server configuration panel of the admin client, which edits the server's listen
 * port and stops or restarts the server through the two remote interfaces it is given. The
 * constructor builds the widgets and then asks the server whether it is running. Each time the
 * panel is shown, it loads the stored configuration into the port spinner. Saving checks first
 * whether the chosen port is busy on the server. The `stopped` flag is shared by the stop/start
 * handler and `setServerState`, and it decides both the status text and what the single button
 * does.
 */
package pl.bralelix.upserv.client.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

import org.openide.util.NbBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.bralelix.upserv.shared.DatabaseRmiInterface;
import pl.bralelix.upserv.shared.ServerControlInterface;
import pl.bralelix.upserv.shared.tables.ServerConf;

public class Configuration extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);

    private static final String FIRMWARE_DIRECTORY_PROP = "firmware_directory";

    //dostanem klienta jako argument wywołania

    private DatabaseRmiInterface database;

    private ServerControlInterface serverControl;

    /**
     * True when the last `isRunning` query said the server is not running. While it is true, the
     * stop button acts as a start button and calls `restartServer`.
     */
    private boolean stopped = false;

    /**
     * `setServerState` must run after `initComponents` because it writes to the status label and
     * stop button that `initComponents` creates; called earlier, those fields would still be null.
     */
    public Configuration(DatabaseRmiInterface database, ServerControlInterface serverControl) {
        this.database = database;
        this.serverControl = serverControl;
        initComponents();
        setServerState();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        listenPortLabel = new JLabel();
        serverStatusLabel = new JLabel();
        listenPortSpinner = new JSpinner();
        stopServerButton = new JButton();
        saveConfigButton = new JButton();

        // The port is loaded on `componentShown` rather than in the constructor, so the spinner
        // re-reads the database every time the panel becomes visible.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        listenPortLabel.setText(CustomLocalizator.getString(("admin.port"))); // NOI18N

        // This text is only a placeholder: the constructor's `setServerState` call replaces it
        // straight away with the state reported by the server.
        serverStatusLabel.setText(CustomLocalizator.getString("server.status.running")); // NOI18N

        // The range 1 to 65535 covers every valid TCP port, with a step of 1. The initial value of
        // 1 is shown only until `formComponentShown` loads the stored port.
        listenPortSpinner.setModel(new SpinnerNumberModel(1, 1, 65535, 1));
        // The `#` pattern shows the port as a bare number, for example 8080 rather than 8,080.
        listenPortSpinner.setEditor(new JSpinner.NumberEditor(listenPortSpinner, "#"));

        stopServerButton.setToolTipText(CustomLocalizator.getString("admin.stop.confirm"));
        stopServerButton.setActionCommand("<admin.stop.server>");
        stopServerButton.setMaximumSize(new Dimension(149, 23));
        stopServerButton.setMinimumSize(new Dimension(149, 23));
        stopServerButton.setPreferredSize(new Dimension(149, 23));
        stopServerButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                stopServerButtonActionPerformed(evt);
            }
        });

        saveConfigButton.setText(CustomLocalizator.getString("admin.save")); // NOI18N
        saveConfigButton.setMaximumSize(new Dimension(149, 23));
        saveConfigButton.setMinimumSize(new Dimension(149, 23));
        saveConfigButton.setPreferredSize(new Dimension(149, 23));
        saveConfigButton.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveConfigButtonActionPerformed(evt);
            }
        });

        // Lays the panel out in two rows: the port label beside the spinner and save button, and
        // below them the status label beside the wider stop/start button. The large fixed trailing
        // gaps keep the controls in the top-left corner.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(serverStatusLabel)
                    .addComponent(listenPortLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 80, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(listenPortSpinner, GroupLayout.PREFERRED_SIZE, 156, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(saveConfigButton, GroupLayout.PREFERRED_SIZE, 156, GroupLayout.PREFERRED_SIZE))
                    .addComponent(stopServerButton, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 318, GroupLayout.PREFERRED_SIZE))
                .addGap(546, 546, 546))
            );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(9, 9, 9)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(listenPortLabel)
                    .addComponent(listenPortSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(saveConfigButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(stopServerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(serverStatusLabel))
                .addContainerGap(594, Short.MAX_VALUE))
            );

        serverStatusLabel.getAccessibleContext().setAccessibleName("<server.status.running>");
    }// </editor-fold>//GEN-END:initComponents

    private void saveConfigButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_saveConfigButtonActionPerformed

        try {
            // The cast holds because a `SpinnerNumberModel` built from int arguments stores its
            // value as an `Integer`.
            int selectedPort = (Integer)listenPortSpinner.getValue();
            // The busy check runs on the server before anything is written. If the port is taken,
            // the spinner is reset to the port already stored in the database, so the panel never
            // shows an unsaved value after the warning.
            if (serverControl.isPortBusy(selectedPort)) {
                JOptionPane.showMessageDialog(this,
                        NbBundle.getMessage(Configuration.class, "admin.port.busy"), //NOI18N
                        NbBundle.getMessage(Configuration.class, "admin.attention"), JOptionPane.WARNING_MESSAGE); //NOI18N
                listenPortSpinner.setValue(database.getConfiguration().getListenPort());
            } else {
                // A fresh `ServerConf` is stored with only its listen port set from the spinner.
                ServerConf serverConf = new ServerConf();
                serverConf.setListenPort(selectedPort);
                database.setConfiguration(serverConf);
                // Saving does not apply the port to the running server; the dialog tells the user
                // that the change takes effect only after a server restart.
                JOptionPane.showMessageDialog(this,
                        NbBundle.getMessage(Configuration.class, "admin.change.after.server.restart"), //NOI18N
                        NbBundle.getMessage(Configuration.class, "admin.attention"), JOptionPane.WARNING_MESSAGE); //NOI18N
            }
        } catch (SQLException | RemoteException ex) {
            // Database and remote failures are only logged, so the user gets no dialog and the
            // spinner keeps whatever it showed.
            logger.error(ex.getMessage(), ex);
        }
    }//GEN-LAST:event_saveConfigButtonActionPerformed

    private void formComponentShown(ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
        try {
            ServerConf serverConf = database.getConfiguration();
            // When no configuration is stored yet, a default `ServerConf` is saved first, so later
            // reads, including the one in the save handler, find a record.
            if (serverConf == null) {
                serverConf = new ServerConf();
                database.setConfiguration(serverConf);
            }
            listenPortSpinner.setValue(serverConf.getListenPort());
        } catch (SQLException | RemoteException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }//GEN-LAST:event_formComponentShown

    /**
     * Acts as a toggle. When the server is stopped it is restarted without asking; when it is
     * running, the stop happens only after the user confirms.
     */
    private void stopServerButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_stopServerButtonActionPerformed
        try {
            if (stopped) {
                serverControl.restartServer();
            } else {
                int rv = JOptionPane.showConfirmDialog(this,
                        NbBundle.getMessage(Configuration.class, "admin.stop.confirm"), //NOI18N
                        NbBundle.getMessage(Configuration.class, "admin.confirmation"), JOptionPane.YES_NO_OPTION); //NOI18N
                if (rv == JOptionPane.YES_OPTION) {
                    serverControl.stopServer();
                }
            }
            // The flag is flipped even when the user answers No. `setServerState` then overwrites
            // it from `isRunning`, so the display follows the real server state rather than the
            // toggle. If that query fails, the flipped value stays.
            stopped = !stopped;
            setServerState();
        } catch (RemoteException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }//GEN-LAST:event_stopServerButtonActionPerformed

    /**
     * Reads the run state from the server and sets the label, the button text and the tooltip to
     * match. On a `RemoteException` the earlier value of `stopped` is kept; at construction that
     * is false, so the panel shows "running".
     */
    private void setServerState() {
        try {
            stopped = !serverControl.isRunning();
        } catch (RemoteException e) {
            logger.error(e.getMessage(), e);
        }
        if (stopped) {
            serverStatusLabel.setText(CustomLocalizator.getString("server.status.stopped")); // NOI18N
            // While the server is stopped, the same button offers to start it, and its tooltip
            // repeats that label.
            stopServerButton.setText(CustomLocalizator.getString("admin.start.server")); // NOI18N
            stopServerButton.setToolTipText(CustomLocalizator.getString("admin.start.server")); // NOI18N
        } else {
            serverStatusLabel.setText(CustomLocalizator.getString("server.status.running")); // NOI18N
            stopServerButton.setText(CustomLocalizator.getString("admin.stop.server")); // NOI18N
            stopServerButton.setToolTipText(CustomLocalizator.getString("admin.stop.confirm")); // NOI18N
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel listenPortLabel;
    private JSpinner listenPortSpinner;
    private JButton saveConfigButton;
    private JLabel serverStatusLabel;
    private JButton stopServerButton;
    // End of variables declaration//GEN-END:variables

}
