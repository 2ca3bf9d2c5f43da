// Stand-in for the MyGUI Processing widget library (no registry serves it): only what 004_part calls.
package mkv.MyGUI;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

//A widget centred on x, y; a press that starts on it is followed until the mouse is released
public abstract class MyGUIObject {
    public boolean _visible = true;
    protected final PApplet parent;
    protected int x, y, w, h;
    boolean pressed = false;

    MyGUIObject(PApplet parent, int x, int y, int w, int h) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    boolean contains(int mx, int my) {
        return Math.abs(mx - x) * 2 <= w && Math.abs(my - y) * 2 <= h;
    }

    abstract void draw(MyGUIStyle style);

    void mouseEvent(MouseEvent event) {
        switch (event.getAction()) {
            case MouseEvent.PRESS:
                pressed = contains(event.getX(), event.getY());
                if (pressed)
                    dragged(event.getX());
                break;
            case MouseEvent.DRAG:
                if (pressed)
                    dragged(event.getX());
                break;
            case MouseEvent.RELEASE:
                if (pressed && contains(event.getX(), event.getY()))
                    clicked();
                pressed = false;
                break;
        }
    }

    void dragged(int mx) {
    }

    void clicked() {
    }

    void keyEvent(KeyEvent event) {
    }
}
