// Stand-in for the MyGUI Processing widget library (no registry serves it): only what 004_part calls.
package mkv.MyGUI;

import processing.core.PApplet;

//A box centred on x, y with its label to the right; a click on either toggles it
public class MyGUICheckBox extends MyGUIObject {
    private static final int BOX = 12;
    private final String label;
    private boolean checked = false;

    public MyGUICheckBox(PApplet parent, int x, int y, String label) {
        super(parent, x, y, BOX, BOX);
        this.label = label;
    }

    public boolean isChecked() {
        return checked;
    }

    public void checked(boolean checked) {
        this.checked = checked;
    }

    boolean contains(int mx, int my) {
        return mx >= x - BOX / 2 && mx <= x + w && Math.abs(my - y) * 2 <= h;
    }

    void clicked() {
        checked = !checked;
    }

    void draw(MyGUIStyle style) {
        parent.stroke(style.buttonText);
        parent.fill(style.tint);
        parent.rect(x, y, BOX, BOX);
        if (checked) {
            parent.fill(style.buttonText);
            parent.rect(x, y, BOX / 2, BOX / 2);
        }
        parent.fill(style.buttonText);
        parent.textAlign(PApplet.LEFT, PApplet.CENTER);
        parent.text(label, x + BOX, y);
        w = BOX + (int) parent.textWidth(label);
    }
}
