// Stand-in for the MyGUI Processing widget library (no registry serves it): only what 004_part calls.
package mkv.MyGUI;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

//Holds the widgets, draws the visible ones over the sketch each frame and hands them the mouse and the keys
public class MyGUI {
    private final PApplet parent;
    private final ArrayList<MyGUIObject> widgets;
    private final MyGUIStyle style = new MyGUIStyle();

    public MyGUI(PApplet parent, int capacity) {
        this.parent = parent;
        widgets = new ArrayList<MyGUIObject>(capacity);
        parent.registerMethod("draw", this);
        parent.registerMethod("mouseEvent", this);
        parent.registerMethod("keyEvent", this);
    }

    public void add(MyGUIObject widget) {
        widgets.add(widget);
    }

    public MyGUIStyle getStyle() {
        return style;
    }

    public void draw() {
        parent.pushStyle();
        parent.pushMatrix();
        parent.resetMatrix();
        parent.rectMode(PApplet.CENTER);
        parent.strokeWeight(1);
        if (style.font != null)
            parent.textFont(style.font, style.fontSize);
        for (MyGUIObject widget : widgets) {
            if (widget._visible)
                widget.draw(style);
        }
        parent.popMatrix();
        parent.popStyle();
    }

    public void mouseEvent(MouseEvent event) {
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i)._visible)
                widgets.get(i).mouseEvent(event);
        }
    }

    public void keyEvent(KeyEvent event) {
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.get(i)._visible)
                widgets.get(i).keyEvent(event);
        }
    }
}
