package pl.bralelix.beans.controls.led;

import java.awt.Color;

/**
 * One state of a Led: its id, a description and the colour it is shown in.
 */
public class LedState {

    private final String id;
    private final String description;
    private final Color color;

    public LedState(String id, String description, Color color) {
        this.id = id;
        this.description = description;
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Color getColor() {
        return color;
    }
}
