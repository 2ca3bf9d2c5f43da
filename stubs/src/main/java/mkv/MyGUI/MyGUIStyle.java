// Stand-in for the MyGUI Processing widget library (no registry serves it): only what 004_part calls.
package mkv.MyGUI;

import processing.core.PFont;

//Font and colours the widgets draw with
public class MyGUIStyle {
    public int buttonText = 0xff000000;
    int tint = 0xffffffff;
    PFont font;
    int fontSize;

    public void setFont(PFont font, int size) {
        this.font = font;
        fontSize = size;
    }

    public void tintColor(int color) {
        tint = color;
    }
}
