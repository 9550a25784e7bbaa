package pl.bralelix.beans.controls;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import pl.bralelix.beans.controls.led.LedState;

/**
 * A round light showing the colour of its current state; nothing is drawn while no known state is
 * current.
 */
public class Led extends JComponent {

    private List<LedState> states = new ArrayList<>();
    private LedState currentState;
    private boolean flat;

    public void setStates(List<LedState> states) {
        this.states = states;
        currentState = null;
        repaint();
    }

    /**
     * @param flat true to paint one plain colour, false to paint a shaded light
     */
    public void setFlat(boolean flat) {
        this.flat = flat;
        repaint();
    }

    /**
     * Makes the state with the given id current.
     */
    public void setCurrentState(String id) {
        currentState = null;
        for (LedState state : states) {
            if (state.getId().equals(id)) {
                currentState = state;
            }
        }
        setToolTipText(currentState == null ? null : currentState.getDescription());
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (currentState == null) {
            return;
        }
        int size = Math.min(getWidth(), getHeight()) - 2;
        int x = (getWidth() - size) / 2;
        int y = (getHeight() - size) / 2;
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color color = currentState.getColor();
        if (flat) {
            g2.setColor(color);
        } else {
            g2.setPaint(new GradientPaint(x, y, color.brighter(), x + size, y + size, color.darker()));
        }
        g2.fillOval(x, y, size, size);
        g2.setColor(color.darker());
        g2.drawOval(x, y, size, size);
        g2.dispose();
    }
}
