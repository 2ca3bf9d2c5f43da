// Stand-in for the MyGUI Processing widget library (no registry serves it): only what 004_part calls.
package mkv.MyGUI;

import processing.core.PApplet;

//A track from min (left) to max (right); pressing or dragging on it moves the pin to the mouse
public class MyGUIPinSlider extends MyGUIObject {
    private final int min, max;
    private int value;

    public MyGUIPinSlider(PApplet parent, int x, int y, int w, int h, int min, int max) {
        super(parent, x, y, w, h);
        this.min = min;
        this.max = max;
        value = min;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
    }

    void dragged(int mx) {
        setValue(min + Math.round((mx - (x - w / 2f)) * (max - min) / w));
    }

    void draw(MyGUIStyle style) {
        parent.stroke(style.buttonText);
        parent.line(x - w / 2f, y, x + w / 2f, y);
        parent.fill(style.tint);
        parent.rect(x - w / 2f + (float) (value - min) * w / (max - min), y, 6, h);
    }
}
