// Stand-in for the MyGUI Processing widget library (no registry serves it): only what 004_part calls.
package mkv.MyGUI;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

//A field that takes the focus on a click on it and loses it on a click elsewhere;
//typed characters are appended while it has the focus, Backspace deletes the last one
public class MyGUITextInput extends MyGUIObject {
    private String value = "";
    private boolean focus = false;

    public MyGUITextInput(PApplet parent, int x, int y, int w, int h) {
        super(parent, x, y, w, h);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean hasFocus() {
        return focus && _visible;
    }

    void mouseEvent(MouseEvent event) {
        if (event.getAction() == MouseEvent.PRESS)
            focus = contains(event.getX(), event.getY());
    }

    void keyEvent(KeyEvent event) {
        if (!focus || event.getAction() != KeyEvent.PRESS || event.getKey() == PApplet.CODED)
            return;
        if (event.getKey() == PApplet.BACKSPACE) {
            if (value.length() > 0)
                value = value.substring(0, value.length() - 1);
        } else if (event.getKey() >= ' ' && event.getKey() != PApplet.DELETE)
            value += event.getKey();
    }

    void draw(MyGUIStyle style) {
        parent.stroke(focus ? style.buttonText : parent.color(150));
        parent.fill(style.tint);
        parent.rect(x, y, w, h);
        parent.fill(style.buttonText);
        parent.textAlign(PApplet.LEFT, PApplet.CENTER);
        parent.text(value + (focus && parent.frameCount / 10 % 2 == 0 ? "|" : ""), x - w / 2f + 4, y);
    }
}
