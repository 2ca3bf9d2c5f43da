// Stand-in for the MyGUI Processing widget library (no registry serves it): only what 004_part calls.
package mkv.MyGUI;

import processing.core.PApplet;

//Text that starts at x, centred on y
public class MyGUILabel extends MyGUIObject {
    public String _text;

    public MyGUILabel(PApplet parent, String text, int x, int y) {
        super(parent, x, y, 0, 0);
        _text = text;
    }

    void draw(MyGUIStyle style) {
        parent.fill(style.buttonText);
        parent.textAlign(PApplet.LEFT, PApplet.CENTER);
        parent.text(_text, x, y);
    }
}
