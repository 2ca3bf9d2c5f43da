// Stand-in for the MyGUI Processing widget library (no registry serves it): only what 004_part calls.
package mkv.MyGUI;

import java.awt.event.ActionEvent;

import processing.core.PApplet;

//A click calls the sketch's actionPerformed(ActionEvent) with the button as the source
public class MyGUIButton extends MyGUIObject {
    public String _text;

    public MyGUIButton(PApplet parent, int x, int y, String text, int w, int h) {
        super(parent, x, y, w, h);
        _text = text;
    }

    public boolean isDragged() {
        return pressed;
    }

    void clicked() {
        try {
            parent.getClass().getMethod("actionPerformed", ActionEvent.class)
                    .invoke(parent, new ActionEvent(this, ActionEvent.ACTION_PERFORMED, _text));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    void draw(MyGUIStyle style) {
        parent.stroke(style.buttonText);
        parent.fill(pressed ? parent.lerpColor(style.tint, style.buttonText, 0.25f) : style.tint);
        parent.rect(x, y, w, h);
        parent.fill(style.buttonText);
        parent.textAlign(PApplet.CENTER, PApplet.CENTER);
        parent.text(_text, x, y);
    }
}
