/*
 * Replays a gzip-compressed log of timestamped network events (activate, connect, disconnect,
 * sendmessage, deactivate) as an animated radial graph in a Processing sketch. CommandRunner reads
 * the log one line at a time, parses each line into a Command, gathers the commands that fall
 * inside the current simulated time window into a queue and runs them against the shared Graph,
 * whose Nodes and Links keep byte counters. Each draw() frame advances the runner unless it is
 * paused, in a transition or stopped at a break, redoes the breadth-first radial layout when
 * radialDirty is set, then draws links, nodes and the sidebars. A node's screen position comes
 * from its hop depth d and its angle, scaled by the zoom slider, and it is animated from the old
 * to the new position for totalTransitionFrames frames after the centre node changes. Keyboard,
 * mouse and widget handlers pan the view, pick a new centre, seek to a timestamp or step through
 * events during a break.
 */
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import mkv.MyGUI.MyGUI;
import mkv.MyGUI.MyGUIButton;
import mkv.MyGUI.MyGUICheckBox;
import mkv.MyGUI.MyGUILabel;
import mkv.MyGUI.MyGUIPinSlider;
import mkv.MyGUI.MyGUITextInput;

import processing.core.PApplet;
import processing.core.PFont;

public class graphviewer extends PApplet {
    /**
     * Used when the file dialog is cancelled or may not be shown; getONAfile reads it from a field
     * initializer, so it must stay declared above ONAfile.
     */
    String defaultONAfile = "default.ona.gz";

    /**
     * Target rate for frameRate(); execute() also uses Processing's measured frameRate to turn
     * simulated seconds into frames.
     */
    int framesPerSecond = 20;
    /**
     * With 20 frames at 20 fps a centre change animates for about one second.
     */
    int totalTransitionFrames = 20;
    /**
     * Mapped by getRadialRadius to the spacing between rings: 30 gives 0.30 * 265 + 10 = 89.5
     * pixels per hop.
     */
    int initialZoom = 30;  //from 0 to 100
    /**
     * Shifts the drawing so the window centre (500) lands at 375, near the middle of the 735-pixel
     * area left of the sidebar; the 'o' key and the centre button restore this value.
     */
    int xtranslate = -125; //horizontal translate of all objects on screen
    int ytranslate = 0;  //vertical translate of all objects on screen
    Graph graph = new Graph();
    CommandRunner cmdrunner;
    /**
     * Doubles as the "unreached" hop distance in radialLayout and, negated, as stringToInt's
     * failure value -99999.
     */
    int INT_MAX = 99999;
    /**
     * Starting distance for the nearest-node search; any on-screen distance is smaller.
     */
    float FLT_MAX = 99999.0f;
    /**
     * While true, execute() is not called and getX/getY interpolate between old and new positions.
     */
    boolean transitionMode = false;
    int transitionFrame = 0;

    /**
     * Runs during construction, before setup(), so the file chooser appears before the window is
     * sized.
     */
    String ONAfile = getONAfile();

    //Colors
    int black = color(0, 0, 0);
    /**
     * Colours are packed ints from color(); the four-argument ones carry alpha so overlapping
     * strokes show through.
     */
    int white = color(250, 250, 250);
    int red = color(200, 0, 0);
    int green = color(0, 200, 0, 190);
    int blue = color(0, 0, 200, 200);
    int gray = color(50, 50, 50);
    int orange = color(240, 150, 0, 200);
    int lightblue = color(66, 114, 204, 200);
    int lightgray = color(226, 226, 226);
    int bordergray = color(198, 198, 198);

    //----------GUI----------
    PFont Verdana;
    /**
     * Both fonts are loaded from the sketch's data directory in setup and must exist there.
     */
    PFont Franklin;

    /**
     * Created in initGUI; every widget below is added to it and its visibility is switched by
     * placeWidgets.
     */
    MyGUI gui;
    /**
     * The four arrow buttons pan by 30 pixels for every frame they report being dragged, through
     * guiPressAction.
     */
    MyGUIButton left;
    MyGUIButton right;
    MyGUIButton up;
    MyGUIButton down;
    MyGUIButton center;
    MyGUIButton reset;
    MyGUIButton go;
    MyGUIButton step;
    MyGUIButton resume;
    MyGUIButton advancedmenu;
    /**
     * When checked, Link.drawMe draws every displayable link, not only tree links; the 'l' key
     * toggles it.
     */
    MyGUICheckBox linksbox;
    /**
     * When checked, every active node draws its id as a label; the 'i' key toggles it.
     */
    MyGUICheckBox ipbox;
    /**
     * Checked pause stops draw() from calling execute(); the 'p' key toggles it.
     */
    MyGUICheckBox pausebox;
    /**
     * Read in displayAdd: when checked, each new request message stops the runner at a break.
     */
    MyGUICheckBox breakbox;
    /**
     * All three sliders run from 0 to 100; zoom feeds getRadialRadius.
     */
    MyGUIPinSlider zoomslider;
    /**
     * Converted to simulated seconds per real second by getSimulationSpeed.
     */
    MyGUIPinSlider speedslider;
    /**
     * At 100 every link passes aboveThreshold; lower values hide request links carrying a small
     * share of the busiest link's bytes.
     */
    MyGUIPinSlider threshslider;
    /**
     * The field also holds status text; goToNode and mousePressed test for the "Couldn't Find" and
     * "Enter a node and hit" prefixes to tell status text from user input.
     */
    MyGUITextInput findnode;
    MyGUILabel zoomlabel;
    MyGUILabel threshlabel;
    MyGUILabel threshvallabel;
    MyGUILabel speedlabel;
    MyGUILabel speedvallabel;

    //Advanced
    boolean advancedMode = false;
    /**
     * Advanced controls are shown only while advancedMode is true, via placeWidgets.
     */
    MyGUILabel a_timestamplabel;
    MyGUILabel a_requestlabel;
    MyGUILabel a_resultlabel;
    MyGUILabel a_hostcatcherlabel;
    MyGUICheckBox a_circlesbox;
    MyGUITextInput a_timestampinput;
    MyGUITextInput a_requestinput;
    MyGUITextInput a_resultinput;
    MyGUITextInput a_hostcatcherinput;
    MyGUIButton a_save;
    MyGUIButton a_timestampgo;

    //========================================RUNTIME METHODS

    /*******************************
     * Evaluates if the connection type is considered a connection
     * from the client to the server.
     * @param connectionType the connection type
     * @return true if the connection is a request type, false otherwise
     *******************************/
    public boolean isSearchConnection(int connectionType) {
        // requestType can be changed at run time with the Save button, so the answer for a given
        // type may change between frames.
        return connectionType == cmdrunner.requestType;
    }

    /*******************************
     * Evaluates if the connection type is considered a connection
     * from the server to the client.
     * @param connectionType the connection type
     * @return true if the connection is a result type, false otherwise
     *******************************/
    public boolean isSearchResultConnection(int connectionType) {
        // Compared with resultType, which the Save button can also change.
        return connectionType == cmdrunner.resultType;
    }

    //========================================PROCESSING METHODS
    public void setup() {
        //Gui init
        size(1000, 680);
        // Must run before initGUI, since widget positions are computed from width and height.
        frameRate(framesPerSecond);
        background(black);
        Verdana = loadFont("Verdana-12.vlw");
        Franklin = loadFont("FranklinGothic-Book-11.vlw");

        //Gui elements placement
        cmdrunner = new CommandRunner(ONAfile);
        // cmdrunner has to exist first, because initGUI fills the advanced inputs from its
        // requestType, resultType, firstTimestamp and hostcatcher.
        initGUI();
    }

    /**
     * Each frame runs in a fixed order: advance the transition counter, execute events, redo the
     * layout if needed, apply held buttons, then draw background, rings, network and sidebars.
     */
    public void draw() {
        if (transitionMode) {
            // Counts frames 1 to 20 while a transition runs; on frame 21 the counter resets and
            // transition mode ends.
            transitionFrame++;
            if (transitionFrame > totalTransitionFrames) {
                transitionFrame = 0;
                transitionMode = false;
            }
        }
        // No events run during a transition, a pause or a break, so the layout cannot change under
        // an animation in progress.
        if (!transitionMode && !pausebox.isChecked() && !cmdrunner.isBreaked)
            cmdrunner.execute();

        //Radial layout
        if (graph.radialDirty) {
            // Runs at most once per frame even when many commands flagged the graph dirty in the
            // same frame.
            graph.radialLayout();
            graph.radialDirty = false;
        }

        //Button actions
        guiPressAction();

        //Prepare for drawing
        background(black);
        // Drawn before the network so the rings lie underneath nodes and links.
        if (a_circlesbox.isChecked())
            drawCircles(15);

        //ONA file error detection
        if (cmdrunner.fileproblem && !cmdrunner.eof)
            drawMessage(("Please make sure " + ONAfile + " is in the data directory and is a valid ONA file."), 10, 22, white, Franklin);

        //Draw network
        pushMatrix();
        // Nodes are drawn in model coordinates; mousePressed subtracts the same offsets to map the
        // cursor back into them.
        translate(xtranslate, ytranslate);

        // Links are drawn first so node dots cover their ends; they use the min and max link bytes
        // that drawNodes computed in the previous frame.
        graph.drawLinks();
        // Recomputes the node and link byte extremes before drawing any dot, so node diameters use
        // this frame's values.
        graph.drawNodes();

        popMatrix();

        // Called every frame so a mode switch takes effect on the next draw.
        placeWidgets();
        drawInfoBox();
    }

    //Draws some text on screen on the right side
    public void drawInfoBox() {
        // Draws the bottom status bar and the right sidebar, whose content depends on
        // advancedMode.
        noSmooth();
        stroke(bordergray);
        strokeWeight(2);
        rectMode(CORNER);

        //Bottom bar
        String status = cmdrunner.getSimulationSpeed() + "x";
        // Blinks: frameCount / 20 alternates even and odd each second at 20 fps, so frames 0 to 19
        // show PAUSED and frames 20 to 39 show the speed; a break overrides the pause text.
        if (pausebox.isChecked() && (frameCount / framesPerSecond) % 2 == 0)
            status = "PAUSED";
        if (cmdrunner.isBreaked && (frameCount / framesPerSecond) % 2 == 0)
            status = "BREAK";
        // Labels are updated by writing their _text field directly each frame.
        speedvallabel._text = "Sim Speed = " + status;
        threshvallabel._text = threshslider.getValue() + "%";
        fill(lightgray);
        rect(0, height - 25, width, 25);
        // Shows the break command first, then the last executed timestamp, and only at the end of
        // the log the end-of-file notice.
        if (cmdrunner.isBreaked && cmdrunner.breakCommand != null) {
            drawMessage("BREAK ON: ", 10, height - 8, black, Verdana);
            drawMessage(cmdrunner.breakCommand.originaltext, 80, height - 8, black, Franklin);
        } else if (!cmdrunner.eof && cmdrunner.lastExecuted != null)
            drawMessage(("Executed Timestamp: " + cmdrunner.lastExecuted.timestamp + " @ " + fileName(ONAfile)), 10, height - 8, black, Verdana);
        else if (cmdrunner.eof)
            drawMessage(("Reached end of " + fileName(ONAfile)), 10, height - 8, black, Verdana);

        //Left sidebar
        fill(lightgray);
        // The sidebar is 265 pixels wide and spans from x = 735 to the right edge, matching the
        // cut-off in getClosestNode.
        rect(width - 265, 0, 265, height);
        if (!advancedMode) {
            // Centre statistics need a centre; graph.source is null before the first node is added
            // or after the centre is deactivated without a child to take over.
            if (graph.source != null) {
                drawMessage("Center Node: " + graph.source.id, width - 250, 20, black, Verdana);
                drawMessage("   Downlink Transferred: " + bytesToString(graph.source.downlink), width - 250, 40, black, Verdana);
                drawMessage("   Uplink Transferred: " + bytesToString(graph.source.uplink), width - 250, 60, black, Verdana);
                drawMessage("   Total Transferred: " + bytesToString(graph.source.uplink + graph.source.downlink), width - 250, 80, black, Verdana);
                drawMessage("   Number of Neighbors: " + graph.source.getNumberOfChildren(), width - 250, 100, black, Verdana);
            }
            // Lists the current request and its results under the statistics, starting at y = 150.
            cmdrunner.displayDraw();
        } else {
            //draw legend
            smooth();
            // The legend mirrors the drawing rules: dots of 10 and 40 pixels match MIN_DIAMETER
            // and MAX_DIAMETER in getDiameter, and the green and red lines match getLinkColor's
            // two end colours.
            drawMessage("========Legend=======", width - 240, height - 250, black, Verdana);
            stroke(lightblue);
            // A POINTS vertex is drawn as a dot whose size is the stroke weight, here the smallest
            // node diameter.
            strokeWeight(10);

            // Labelled with minNodeBytes, the byte total that gets the smallest diameter.
            drawMessage("Data Transferred: " + bytesToString(graph.minNodeBytes), width - 210, height - 216, black, Verdana);

            smooth();
            beginShape(POINTS);
            vertex(width - 235, height - 220);
            endShape();
            // Stroke weight 40 is the largest node diameter, labelled with maxNodeBytes.
            strokeWeight(40);

            drawMessage("Data Transferred: " + bytesToString(graph.maxNodeBytes), width - 210, height - 171, black, Verdana);

            smooth();
            beginShape(POINTS);
            vertex(width - 235, height - 175);
            endShape();
            strokeWeight(1);
            // color(10, 240, 10) is what getLinkColor returns for fraction 0, the least busy
            // request link.
            stroke(color(10, 240, 10));

            drawMessage("Data Transferred: " + bytesToString(graph.minLinkBytes), width - 240, height - 110, black, Verdana);

            smooth();
            beginShape(LINES);
            vertex(width - 250, height - 130);
            vertex(width - 140, height - 130);
            endShape();
            // color(240, 10, 10) is what getLinkColor returns for fraction 1, the busiest request
            // link.
            stroke(color(240, 10, 10));

            drawMessage("Data Transferred: " + bytesToString(graph.maxLinkBytes), width - 240, height - 60, black, Verdana);

            smooth();
            beginShape(LINES);
            vertex(width - 250, height - 80);
            vertex(width - 140, height - 80);
            endShape();
        }
    }

    //Draws the circles that define the boundaries of each level, centered
    //at the center node
    public void drawCircles(int maxRing) {
        // Circles are unfilled so only the ring outlines appear.
        noFill();
        noSmooth();

        strokeWeight(1);
        stroke(gray);

        pushMatrix();
        translate(xtranslate, ytranslate);
        // Ring n has radius n times the ring spacing, the distance of nodes at hop depth n; ring 0
        // has zero size.
        for (int ring = maxRing; ring >= 0; ring--) {
            // arc takes a diameter, hence the factor 2; with spacing 89.5 the third ring is 537
            // pixels across.
            arc(width / 2, height / 2, (graph.getRadialRadius() * 2) * ring, (graph.getRadialRadius() * 2) * ring,
                    0, TWO_PI);
        }
        popMatrix();
    }

    /**
     * Sets font, colour and alignment on every call so callers can mix fonts without restoring
     * state.
     */
    public void drawMessage(String message, float x, float y, int color, PFont font) {
        textFont(font);
        fill(color);
        textMode(MODEL);
        textAlign(LEFT);
        text(message, x, y);
    }


    //========================================INPUT EVENTS

    //Key event method: handles scrolling and the shortcut keys
    public void keyPressed() {
        // Arrow keys pan by 30 pixels; left and right are ignored while the find field has focus
        // so they can move its text cursor.
        if (key == CODED) { //CODED means its an arrow key, function key, etc
            if (keyCode == UP)
                ytranslate += 30;
            if (keyCode == DOWN)
                ytranslate -= 30;
            if (keyCode == LEFT && !findnode.hasFocus())
                xtranslate += 30;
            if (keyCode == RIGHT && !findnode.hasFocus())
                xtranslate -= 30;

        } else { //Regular letter/number
            // Enter acts on whichever of the two text fields has focus.
            if ((keyCode == RETURN || keyCode == ENTER) && findnode.hasFocus())
                goToNode(findnode.getValue());
            if ((keyCode == RETURN || keyCode == ENTER) && a_timestampinput.hasFocus())
                goToTimestamp();

            // Zoom changes by 3 of the slider's 100 steps per key press.
            if (key == '=' || key == '+')
                zoomslider.setValue(zoomslider.getValue() + 3);
            if (key == '-' || key == '_')
                zoomslider.setValue(zoomslider.getValue() - 3);
            if (key == 'l' || key == 'L')
                linksbox.checked(!linksbox.isChecked());
            // z and x change the speed slider by one step; n and m change the threshold by five.
            if (key == 'z' || key == 'Z')
                speedslider.setValue(speedslider.getValue() - 1);
            if (key == 'x' || key == 'X')
                speedslider.setValue(speedslider.getValue() + 1);
            if (key == 'n' || key == 'N')
                threshslider.setValue(threshslider.getValue() - 5);
            if (key == 'm' || key == 'M')
                threshslider.setValue(threshslider.getValue() + 5);
            if (key == 'c' || key == 'C')
                a_circlesbox.checked(!a_circlesbox.isChecked());
            // Same reset as the centre button in actionPerformed.
            if (key == 'o' || key == 'O') {
                ytranslate = 0;
                xtranslate = -125;
                zoomslider.setValue(initialZoom);
            }
            if (key == 'p' || key == 'P')
                pausebox.checked(!pausebox.isChecked());
            if (key == 'i' || key == 'I')
                ipbox.checked(!ipbox.isChecked());
            // Clears byte counters and the message list; the layout and links stay.
            if (key == 'r' || key == 'R')
                graph.resetStats();
        }
    }

    /**
     * Runs once per frame, so a held arrow button pans 30 pixels per frame, 600 pixels per second
     * at 20 fps.
     */
    public void guiPressAction() {
        if (left.isDragged())
            xtranslate += 30;

        if (right.isDragged())
            xtranslate -= 30;

        if (up.isDragged())
            ytranslate += 30;

        if (down.isDragged())
            ytranslate -= 30;
    }

    /**
     * Each widget is matched by identity against the event source, and more than one branch can
     * never match the same event.
     */
    public void actionPerformed(ActionEvent action) {
        if (action.getSource() == center) {
            zoomslider.setValue(initialZoom); //Original zoom value
            ytranslate = 0;
            xtranslate = -125;
        }

        if (action.getSource() == reset) {
            graph.resetStats();
        }

        if (action.getSource() == go) {
            goToNode(findnode.getValue());
        }

        // Stepping only works during a break, when draw() is not executing events itself.
        if (action.getSource() == step && cmdrunner.isBreaked) {
            cmdrunner.step();
        }

        if (action.getSource() == advancedmenu) {
            switchAdvancedMode();
        }

        if (action.getSource() == a_timestampgo) {
            goToTimestamp();
        }

        if (action.getSource() == a_save) {
            // A non-numeric entry stores -99999, a type no valid command can carry, since
            // testValidity requires connection types above -1.
            cmdrunner.requestType = stringToInt(a_requestinput.getValue());
            cmdrunner.resultType = stringToInt(a_resultinput.getValue());
            cmdrunner.hostcatcher = a_hostcatcherinput.getValue();
        }

        // Execution resumes on the next frame's execute() call once isBreaked is false.
        if (action.getSource() == resume) {
            cmdrunner.isBreaked = false;
            step._visible = false;
            resume._visible = false;
        }
    }

    /**
     * Matches by id prefix, so "10.0" picks some node whose id starts with that text; Hashtable
     * order decides which one when several match.
     */
    public void goToNode(String node) {
        // The field's text is passed as typed, including any status text it still holds.
        Node temp = graph.getClosestNode(node);

        // The prefix check stops a search for the status text itself from nesting messages such as
        // Couldn't Find "Couldn't Find ...".
        if (temp == null) {
            //never do this if the string "Couldn't Find" has already been displayed
            if (findnode.getValue().indexOf("Couldn't Find") < 0 && findnode.getValue().indexOf("Enter a node and hit") < 0) {
                findnode.setValue("Couldn't Find \"" + node + '"');
            }
        } else {
            // beginTransition ignores the request when a transition is already running or the node
            // is already the centre.
            graph.beginTransition(temp);
            findnode.setValue("Enter a node and hit \"go\"");
        }
    }

    /**
     * Seeking replays the log from its start into a fresh graph, since the graph has no way to
     * undo events.
     */
    public void goToTimestamp() {
        // A non-numeric entry becomes -99999, which is below firstTimestamp and so gets the error
        // message.
        int time = stringToInt(a_timestampinput.getValue());
        if (time < cmdrunner.firstTimestamp)
            a_timestampinput.setValue("Timestamp must be >= " + cmdrunner.firstTimestamp);
        else {
            // Commands act on the outer graph field, so replacing it here makes the new runner's
            // commands build the new graph.
            graph = new Graph();
            cmdrunner = new CommandRunner(ONAfile);
            // A new runner starts from the default types and takes its hostcatcher from the log's
            // first line, so the advanced settings are copied in again.
            cmdrunner.requestType = stringToInt(a_requestinput.getValue());
            cmdrunner.resultType = stringToInt(a_resultinput.getValue());
            cmdrunner.hostcatcher = a_hostcatcherinput.getValue();
            // Leaves the runner at a break, with Step and Resume shown.
            cmdrunner.seek(time);
        }
    }

    /**
     * Every click runs this, including clicks on widgets; clicks in the sidebar find no node.
     */
    public void mousePressed() {
        // Clearing status text on click lets the user type a node id straight away.
        if (findnode.hasFocus() && (findnode.getValue().indexOf("Couldn't Find") == 0 || findnode.getValue().indexOf("Enter a node and hit") == 0))
            findnode.setValue("");

        // Converts screen coordinates to the model coordinates the nodes are drawn in.
        Node temp = graph.getClosestNode(mouseX - xtranslate, mouseY - ytranslate);

        // A null result, or a click on the current centre, leaves the view unchanged.
        graph.beginTransition(temp);
    }

    //========================================GUI

    //Initializes all of the gui elements
    public void initGUI() {
        // Creates all widgets at positions relative to the window's right and bottom edges,
        // registers them, then sets initial values; the advanced inputs need cmdrunner to exist.
        gui = new MyGUI(this, 50);
        gui.getStyle().setFont(Verdana, 12);
        gui.getStyle().tintColor(white);
        gui.getStyle().buttonText = black;

        //width, height
        breakbox = new MyGUICheckBox(this, width - 240, height - 225, "Break On Event");
        // The checkbox and button coordinates below are offsets from width and height, so they
        // follow the size set in setup.
        linksbox = new MyGUICheckBox(this, width - 240, height - 205, "Show All Links");
        ipbox = new MyGUICheckBox(this, width - 115, height - 205, "Show All IPs");
        left = new MyGUIButton(this, width - 236, height - 160, "<", 20, 16);
        center = new MyGUIButton(this, width - 210, height - 160, "-", 20, 16);
        right = new MyGUIButton(this, width - 184, height - 160, ">", 20, 16);
        up = new MyGUIButton(this, width - 210, height - 182, "/\\", 20, 16);
        down = new MyGUIButton(this, width - 210, height - 138, "\\/", 20, 16);
        zoomslider = new MyGUIPinSlider(this, width - 85, height - 170, 140, 15, 0, 100);
        zoomlabel = new MyGUILabel(this, "Zoom:", width - 156, height - 188);
        reset = new MyGUIButton(this, width - 85, height - 140, "Reset B/W Counters", 140, 16);
        threshslider = new MyGUIPinSlider(this, width - 115, height - 115, 126, 15, 0, 100);
        threshlabel = new MyGUILabel(this, "Threshold:", width - 254, height - 115);
        threshvallabel = new MyGUILabel(this, "100%", width - 40, height - 115);
        speedslider = new MyGUIPinSlider(this, width - 105, height - 90, 180, 15, 0, 100);
        speedlabel = new MyGUILabel(this, "Speed:", width - 250, height - 90);
        speedvallabel = new MyGUILabel(this, "Sim Speed = 1.0x", width - 170, height - 65);
        pausebox = new MyGUICheckBox(this, width - 240, height - 65, "Pause");
        findnode = new MyGUITextInput(this, width - 150, height - 40, 200, 20);
        go = new MyGUIButton(this, width - 25, height - 40, "Go", 30, 20);
        advancedmenu = new MyGUIButton(this, width - 130, height - 15, "Advanced Options & Legend", 240, 16);
        step = new MyGUIButton(this, width - 390, height - 13, "Step >", 50, 16);
        resume = new MyGUIButton(this, width - 315, height - 13, "Resume >>", 80, 16);

        gui.add(linksbox);
        gui.add(ipbox);
        gui.add(left);
        gui.add(center);
        gui.add(right);
        gui.add(up);
        gui.add(down);
        gui.add(zoomslider);
        gui.add(zoomlabel);
        gui.add(reset);
        gui.add(threshslider);
        gui.add(threshlabel);
        gui.add(threshvallabel);
        gui.add(speedslider);
        gui.add(speedlabel);
        gui.add(speedvallabel);
        gui.add(pausebox);
        gui.add(findnode);
        gui.add(go);
        gui.add(advancedmenu);
        gui.add(breakbox);
        gui.add(step);
        gui.add(resume);

        // Initial values are set after the widgets are added; speed 50 maps to 1.0x in
        // getSimulationSpeed and threshold 100 shows every link.
        zoomslider.setValue(initialZoom);
        speedslider.setValue(50);
        threshslider.setValue(100);
        findnode.setValue("Enter a node and hit \"go\"");
        // Step and Resume stay hidden until a break shows them.
        step._visible = false;
        resume._visible = false;

        //--------Advanced mode controls
        //width, height
        a_circlesbox = new MyGUICheckBox(this, width - 240, 30, "Show Circles");
        a_timestamplabel = new MyGUILabel(this, "Go to Timestamp:", width - 250, 80);
        a_timestampinput = new MyGUITextInput(this, width - 150, 100, 200, 20);
        a_timestampgo = new MyGUIButton(this, width - 30, 100, "Go", 30, 20);
        a_requestlabel = new MyGUILabel(this, "Request Connection Types:", width - 250, 150);
        a_requestinput = new MyGUITextInput(this, width - 175, 170, 150, 20);
        a_resultlabel = new MyGUILabel(this, "Result Connection Types:", width - 250, 190);
        a_resultinput = new MyGUITextInput(this, width - 175, 210, 150, 20);
        a_hostcatcherlabel = new MyGUILabel(this, "Host Catcher:", width - 250, 230);
        a_hostcatcherinput = new MyGUITextInput(this, width - 175, 250, 150, 20);
        a_save = new MyGUIButton(this, width - 220, 280, "Save", 60, 20);

        gui.add(a_circlesbox);
        gui.add(a_timestamplabel);
        gui.add(a_timestampinput);
        gui.add(a_timestampgo);
        gui.add(a_requestlabel);
        gui.add(a_requestinput);
        gui.add(a_resultlabel);
        gui.add(a_resultinput);
        gui.add(a_hostcatcherlabel);
        gui.add(a_hostcatcherinput);
        gui.add(a_save);

        // Rings are on by default; the 'c' key toggles them.
        a_circlesbox.checked(true);
        // The inputs show the runner's current settings, which the Save button reads back.
        a_requestinput.setValue(Integer.toString(cmdrunner.requestType));
        a_resultinput.setValue(Integer.toString(cmdrunner.resultType));
        a_timestampinput.setValue(Integer.toString(cmdrunner.firstTimestamp));
        a_hostcatcherinput.setValue(cmdrunner.hostcatcher);

        // Hides the advanced controls before the first frame.
        placeWidgets();
    }

    /**
     * Only flips the mode and the button caption; widget visibility follows on the next
     * placeWidgets call from draw().
     */
    public void switchAdvancedMode() {
        advancedMode = !advancedMode;
        if (advancedMode)
            advancedmenu._text = "Back to Main Menu";
        else
            advancedmenu._text = "Advanced Options & Legend";
    }

    //Turns on or off widgets depending on which menu
    //(Main or advanced) is being used.
    public void placeWidgets() {
        // Main controls are hidden in advanced mode; Step, Resume and the menu button are not
        // touched here, so they keep their visibility in both modes.
        breakbox._visible = !advancedMode;
        linksbox._visible = !advancedMode;
        ipbox._visible = !advancedMode;
        left._visible = !advancedMode;
        center._visible = !advancedMode;
        right._visible = !advancedMode;
        up._visible = !advancedMode;
        down._visible = !advancedMode;
        zoomslider._visible = !advancedMode;
        zoomlabel._visible = !advancedMode;
        reset._visible = !advancedMode;
        threshslider._visible = !advancedMode;
        threshlabel._visible = !advancedMode;
        threshvallabel._visible = !advancedMode;
        speedslider._visible = !advancedMode;
        speedlabel._visible = !advancedMode;
        speedvallabel._visible = !advancedMode;
        pausebox._visible = !advancedMode;
        findnode._visible = !advancedMode;
        go._visible = !advancedMode;
        reset._visible = !advancedMode;

        //visible
        a_circlesbox._visible = advancedMode;
        // Advanced controls mirror the main ones: visible exactly when advancedMode is true.
        a_timestamplabel._visible = advancedMode;
        a_timestampinput._visible = advancedMode;
        a_timestampgo._visible = advancedMode;
        a_requestlabel._visible = advancedMode;
        a_requestinput._visible = advancedMode;
        a_resultlabel._visible = advancedMode;
        a_resultinput._visible = advancedMode;
        a_hostcatcherlabel._visible = advancedMode;
        a_hostcatcherinput._visible = advancedMode;
        a_save._visible = advancedMode;
    }

    //========================================USEFUL METHODS
    public float getTransitionFraction() {
        // Eases in and out with arctangent: t = frame / 20 maps through atan(10t - 5), scaled so t
        // = 0 gives 0, t = 0.5 gives 0.5 and t = 1 gives 1; frame 5 gives atan(-2.5) * 0.5 /
        // atan(5) + 0.5 ≈ 0.067.
        return (atan((((float) transitionFrame / totalTransitionFrames) * 10) - 5) * 0.5f / atan(5) + 0.5f);
    }

    /**
     * Whitespace around the number is allowed; anything unparsable yields -99999, the sentinel
     * that testValidity checks for.
     */
    public int stringToInt(String s) {
        int temp;

        try {
            temp = Integer.parseInt(s.trim());

        } catch (NumberFormatException e) {
            // Same value as -INT_MAX, so callers can compare with -1 * INT_MAX.
            temp = -1 * INT_MAX;
        }

        return temp;
    }

    /**
     * Binary units rounded to two decimals: 1536 gives round(1.5 * 100) / 100 = "1.5 KiB", and
     * 1048576 gives "1.0 MiB"; sizes below 1024, negatives included, print as plain bytes.
     */
    public String bytesToString(long size) {
        String result;
        if (size >= pow(2, 30))
            result = (round(size / pow(2, 30) * 100)) / 100f + " GiB";
        else if (size >= pow(2, 20))
            result = (round(size / pow(2, 20) * 100)) / 100f + " MiB";
        else if (size >= pow(2, 10))
            result = (round(size / pow(2, 10) * 100)) / 100f + " KiB";
        else
            result = size + " B";

        return result;
    }

    //Returns the immediate filename from a path
    public String fileName(String filepath) {
        // Strips the directories so the status bar shows only the log's name.
        return new File(filepath).getName();
    }

    /**
     * Euclidean distance, used for mouse hit tests.
     */
    public float distance(float x1, float y1, float x2, float y2) {
        return sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
    }

    /**
     * Asks the user for a log file with a Swing file chooser, falling back to defaultONAfile on
     * cancel or when a security manager forbids reading.
     */
    public String getONAfile() {
        //Only works with desktop applications.  Browser result will be ignored.
        try {
            // Gives the chooser the platform's look; any failure keeps Swing's default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
        String ONAFileName = defaultONAfile;
        try {
            //-- If we can't get security clearance,
            // don't even bother to read from the file system
            // This is only a problem on unsigned applets running in a
            // Web browser
            SecurityManager sm = System.getSecurityManager();
            // checkRead throws SecurityException when reading is not allowed, which skips the
            // dialog.
            if (sm != null)
                sm.checkRead(".");

            // Directories are accepted so the user can move through folders in the chooser.
            FileFilter filter = new FileFilter() {
                public final boolean accept(File file) {
                    if (file.isDirectory())
                        return true;

                    // Lower-casing the name also accepts upper-case extensions such as ".ONA.GZ".
                    return file.getName().toLowerCase().endsWith(".ona.gz");
                }

                public final String getDescription() {
                    return "Compressed ONA files (*.ona.gz)";
                }
            };
            // The chooser opens in the current working directory.
            JFileChooser fc = new JFileChooser(new File("."));
            fc.setFileFilter(filter);
            // A null parent means the dialog belongs to no window; this runs before the sketch
            // window exists.
            int result = fc.showOpenDialog(null);
            // Only an approved selection replaces the default; the returned value is the chosen
            // file's full path.
            if (result == JFileChooser.APPROVE_OPTION)
                ONAFileName = fc.getSelectedFile().toString();
            else
                return defaultONAfile;
        } catch (SecurityException e) {
            // The fallback is printed to standard output so the choice of file is visible on the
            // console.
            System.out.println("INFO: Not allowed to launch file dialog.  Defaulting to : " + defaultONAfile + " (" + e + ')');
        }
        return ONAFileName;
    }

    //========================================MAIN
    public static void main(String[] args) {
        // PApplet.main starts the sketch by class name, so the string must match this class's
        // name.
        PApplet.main(new String[]{"graphviewer"});
    }

    //========================================STRUCTURES
    class Graph {
        /**
         * Maps node id to Node; deactivated nodes stay in the table with active false so they can
         * be reactivated.
         */
        Hashtable nodes;
        /**
         * The centre of the radial layout, at hop depth 0.
         */
        Node source;
        boolean radialDirty; //used to determine whether to reradial layout
        /**
         * The four extremes are recomputed by drawNodes each frame; -1 means no value has been
         * seen yet.
         */
        long maxLinkBytes; //the maximum # of bytes on any link
        long maxNodeBytes;
        long minLinkBytes;
        long minNodeBytes;

        /**
         * A node added under an existing id replaces that entry; the first node added, or the next
         * one after the centre is lost, becomes the centre.
         */
        public void add(Node n) {
            nodes.put(n.id, n);
            if (source == null)
                source = n;
        }

        /**
         * Returns null for an id never added.
         */
        public Node getNode(String nodeid) {
            return (Node) nodes.get(nodeid);
        }

        /**
         * Maps zoom 0 to 100 linearly onto 10 to 275 pixels per hop: zoom 30 gives 0.3 * 265 + 10
         * = 89.5.
         */
        public float getRadialRadius() {
            int MIN_DISTANCE = 10;
            int MAX_DISTANCE = 275;

            return (float) zoomslider.getValue() / 100 * (MAX_DISTANCE - MIN_DISTANCE) + MIN_DISTANCE;
        }

        /**
         * First finds the byte extremes over all nodes and request links, then draws each node, so
         * diameters and later link colours share the same scale.
         */
        public void drawNodes() {
            strokeJoin(ROUND);
            strokeCap(ROUND);

            long total;
            fill(white);
            textAlign(LEFT);

            // Starting at -1 makes the first value seen set both min and max.
            maxLinkBytes = -1;
            minLinkBytes = -1;
            maxNodeBytes = -1;
            minNodeBytes = -1;

            // Every node in the table is counted, active or not; each link is met twice, once from
            // each endpoint, which does not change a min or max.
            for (Enumeration nodeEnum = nodes.elements(); nodeEnum.hasMoreElements(); ) {
                Node tempnode = (Node) nodeEnum.nextElement();
                total = tempnode.uplink + tempnode.downlink;
                if (total > maxNodeBytes || maxNodeBytes == -1)
                    maxNodeBytes = total;
                if (total < minNodeBytes || minNodeBytes == -1)
                    minNodeBytes = total;

                for (Enumeration linkEnum = tempnode.links.elements(); linkEnum.hasMoreElements(); ) {
                    Link templink = (Link) linkEnum.nextElement();
                    total = templink.bytes;

                    // Only request links set the link extremes; result links are drawn blue and
                    // need no scale.
                    if (isSearchConnection(templink.connectionType)) {
                        if (total > maxLinkBytes || maxLinkBytes == -1)
                            maxLinkBytes = total;
                        if (total < minLinkBytes || minLinkBytes == -1)
                            minLinkBytes = total;
                    }
                }
            }

            // Drawing comes after the scan so getDiameter reads this frame's extremes.
            for (Enumeration nodeEnum = nodes.elements(); nodeEnum.hasMoreElements(); ) {
                Node tempnode = (Node) nodeEnum.nextElement();
                tempnode.drawMe();

            }
        }

        /**
         * Each link is stored in both endpoints' tables, so this loop meets it twice;
         * Link.drawMe's lastDrawFrame check keeps it to one stroke per frame.
         */
        public void drawLinks() {
            // Smoothing is off when all links are shown, during a transition or above 100 nodes,
            // the cases where many lines are drawn.
            if (linksbox.isChecked() || transitionMode || (graph.nodes.size() > 100))
                noSmooth();
            else
                smooth();
            strokeJoin(ROUND);
            strokeCap(ROUND);
            strokeWeight(1);

            for (Enumeration nodeEnum = nodes.elements(); nodeEnum.hasMoreElements(); ) {
                Node tempnode = (Node) nodeEnum.nextElement();

                for (Enumeration linkEnum = tempnode.links.elements(); linkEnum.hasMoreElements(); ) {
                    Link templink = (Link) linkEnum.nextElement();
                    templink.drawMe();
                }
            }
        }

        //Each node has a diameter. If the mouse is within this diameter of radius, then
        //a node is considered to have been clicked.  This method returns the closest
        //such node to the mouse position.
        //If the mouse is too far away, returns null (the source is considered too far to click)
        public Node getClosestNode(int mx, int my) {
            // mx and my are in model coordinates; the result is the nearest node, but only if the
            // point lies inside its dot.
            Node temp = null;
            float tempdist = FLT_MAX;
            // mx + xtranslate is the screen x; past 735 the click is in the sidebar and selects
            // nothing.
            if (mx + xtranslate > 735)
                return null;

            // Linear scan; the first strictly nearer node wins, so ties keep the earlier one in
            // enumeration order.
            for (Enumeration nodeenum = nodes.elements(); nodeenum.hasMoreElements(); ) {
                Node node2 = (Node) nodeenum.nextElement();
                float dist = distance(node2.getX(), node2.getY(), mx, my);
                if (dist < tempdist) {
                    tempdist = dist;
                    temp = node2;
                }
            }

            if (temp != null) {
                // A hit needs the point within half the diameter, for example within 5 pixels of a
                // 10-pixel dot.
                if (distance(temp.getX(), temp.getY(), mx, my) > (temp.getDiameter() / 2))
                    temp = null;
            }
            return temp;
        }

        /**
         * Returns the first node whose id starts with input; an empty input matches any node.
         */
        public Node getClosestNode(String input) {
            for (Enumeration nodeEnum = nodes.elements(); nodeEnum.hasMoreElements(); ) {
                Node node = (Node) nodeEnum.nextElement();
                if (node.id.indexOf(input) == 0) {
                    return node;
                }
            }

            return null;
        }

        public void resetStats() {
            // Only the maxima are zeroed here, but drawNodes recomputes all four extremes on the
            // next frame anyway.
            maxLinkBytes = 0;
            maxNodeBytes = 0;
            cmdrunner.displayqueue.clear();

            for (Enumeration nodeEnum = nodes.elements(); nodeEnum.hasMoreElements(); ) {
                Node tempnode = (Node) nodeEnum.nextElement();
                tempnode.uplink = 0;
                tempnode.downlink = 0;

                for (Enumeration linkEnum = tempnode.links.elements(); linkEnum.hasMoreElements(); ) {
                    Link templink = (Link) linkEnum.nextElement();
                    templink.bytes = 0;
                }
            }
        }

        /**
         * Breadth-first search over request links from the centre gives each reachable node its
         * hop depth d and tree parent; leaf counts then size angular slices and place assigns
         * angles.
         */
        public void radialLayout() {
            ArrayList queue = new ArrayList();

            // Without a centre nothing is moved and all nodes keep their old positions.
            if (source != null) {
                //BFS
                for (Enumeration nodeEnum = nodes.elements(); nodeEnum.hasMoreElements(); ) {
                    Node tempnode = (Node) nodeEnum.nextElement();
                    // The old depth is saved first so getX and getY can animate from it during a
                    // transition.
                    tempnode.oldd = tempnode.d;
                    tempnode.d = INT_MAX;
                    tempnode.parent = null;
                }
                // The centre sits at depth 0, which puts it at the window centre whatever its
                // angle.
                source.d = 0;
                queue.add(source);

                // The ArrayList is used as a FIFO queue by removing index 0, so nodes are visited
                // in order of depth.
                while (queue.size() > 0) {
                    Node u = (Node) queue.remove(0);
                    for (Enumeration linkEnum = u.links.elements(); linkEnum.hasMoreElements(); ) {
                        Link templink = (Link) linkEnum.nextElement();

                        // Only request links form the tree; result links never give a node its
                        // depth.
                        if (isSearchConnection(templink.connectionType)) {
                            Node v = templink.otherNode(u);
                            // A node still at INT_MAX has not been reached, so each node is
                            // enqueued once and keeps the first parent that found it.
                            if (v.d == INT_MAX) {
                                v.d = u.d + 1;
                                v.parent = u;
                                queue.add(v);
                            }
                        }
                    }
                }
                // Must run before place, which reads the numLeaves values this call stores.
                source.getNumberOfLeaves();
                // The centre gets the full circle, split among its subtrees.
                source.place(0, TWO_PI);

                // Unreached nodes keep d = 99999, which places them 99999 rings out, far off
                // screen.
                for (Enumeration nodeEnum = nodes.elements(); nodeEnum.hasMoreElements(); ) {
                    Node n = (Node) nodeEnum.nextElement();
                    if (n.parent == null && n != graph.source)
                        n.d = INT_MAX;
                }
            }
        }

        public void beginTransition(Node n) {
            // Null targets and requests during a running transition are ignored.
            if (n != null && !transitionMode) {
                // Setting radialDirty makes the next draw relayout, saving old depths and angles
                // as the animation's start.
                if (source == null || n != source) {
                    source = n;
                    transitionMode = true;
                    radialDirty = true;
                }
            }
        }

        ////CONSTRUCTOR
        Graph() {
            // Initial capacity 400; radialDirty starts true so the first draw lays out whatever
            // nodes exist.
            nodes = new Hashtable(400);
            source = null;
            radialDirty = true;
        }
    }

    /**
     * A network host; links holds every connection this node takes part in, keyed "otherId-type",
     * and the same Link object sits in both endpoints' tables.
     */
    class Node {
        String id;
        boolean active = true;
        long uplink = 0; //bytes
        long downlink = 0; //bytes
        /**
         * Tree parent from the last breadth-first layout; null for the centre and for unreached
         * nodes.
         */
        Node parent = null; //Used for layout
        /**
         * Count of leaves below this node; a leaf keeps 0 and place treats it as 1.
         */
        int numLeaves; //used for radial layout
        /**
         * Hop distance from the centre; INT_MAX marks a node not reached.
         */
        int d = INT_MAX; //used for layout
        int oldd = INT_MAX; //used for transition
        /**
         * Angles are in radians; oldangle holds the previous layout's angle for animation.
         */
        float angle;
        float oldangle;
        Hashtable links = new Hashtable(50);

        ////CONSTRUCTOR
        Node(String nodeid) {
            // A new node starts active with no links and zero counters.
            id = nodeid;
        }

        ////METHODS
        //Returns true if successful.  returns false if node doesnt exist or is the same node
        public boolean connect(Node node, int connectionType) {
            // Refuses a null target, itself, or an inactive target; this node's own active flag is
            // not checked.
            if (node == null || node == this || !node.active)
                return false;

            boolean problem = false;
            // Key example: connecting A to B with type 1000 stores "B-1000" in A and "A-1000" in
            // B; an existing key keeps the old Link and its bytes.
            if (links.get(node.id + '-' + connectionType) != null)
                problem = true;
            if (!problem) {
                Link newlink = new Link(this, node, connectionType);
                // Both directions share one Link, so bytes counted through either endpoint are the
                // same total.
                links.put(node.id + '-' + connectionType, newlink);
                node.links.put(id + '-' + connectionType, newlink);
                graph.radialDirty = true;
            }
            return true;
        }

        //Returns true if successful.  returns false if node doesnt exist
        public boolean sendMessage(Node node, int connectionType, long bytes) {
            // Counts bytes from this node to node over an existing link: the link and the sender's
            // uplink grow, and the receiver's downlink grows.
            if (node == null || !node.active || node == this)
                return false;

            //Ignore other connection types, and messages involving the hostcatcher
            if (!isSearchConnection(connectionType) && !isSearchResultConnection(connectionType))
                return false;
            // Nodes whose id equals hostcatcher never collect traffic.
            if (id.equals(cmdrunner.hostcatcher) || node.id.equals(cmdrunner.hostcatcher))
                return false;

            // Looks up the link from this node's side; without a matching type the message is
            // refused.
            Link temp = (Link) links.get(node.id + '-' + connectionType);
            // Zero or negative byte counts are refused, so -1 from a missing token never enters
            // the totals.
            if (temp != null && bytes > 0) {
                Node othernode = temp.otherNode(this); //Get the endpoint node on the other side (node)
                // Example: A sends 500 bytes to B: the link gains 500, A.uplink gains 500 and
                // B.downlink gains 500.
                temp.bytes = temp.bytes + bytes;
                uplink += bytes;
                othernode.downlink += bytes;
            } else
                return false;

            return true;
        }

        //Returns true if successful.  returns false if node doesnt exist
        public boolean disconnect(Node node, int connectionType) {
            // Removes the link of one type in both directions; a missing key is harmless because
            // Hashtable.remove then does nothing.
            if (node == null || node == this)
                return false;

            // Other link types between the same two nodes stay in place.
            links.remove(node.id + '-' + connectionType);
            node.links.remove(id + '-' + connectionType);

            graph.radialDirty = true;

            return true;
        }

        //Returns true if successful
        public boolean deactivate() {
            // A second deactivation returns false and changes nothing.
            if (!active)
                return false;
            // The centre is cleared first so the loop below can hand it to a child.
            if (graph.source == this)
                graph.source = null;

            // Removes the reverse entry from each neighbour, then clears this node's table, so no
            // neighbour keeps a link to an inactive node.
            for (Enumeration keyEnum = links.keys(); keyEnum.hasMoreElements(); ) {
                String key = (String) keyEnum.nextElement();
                // Keys are split at the first '-': "B-1000" gives neighbour "B" and type "1000",
                // from which the reverse key "thisId-1000" is rebuilt.
                String nodesid = key.substring(0, key.indexOf('-'));
                String type = key.substring(key.indexOf('-') + 1); //skip '-'

                // Neighbours are looked up by id in the graph, not through the Link.
                Node tempnode = graph.getNode(nodesid);
                tempnode.links.remove(id + '-' + type);
                //the centre passes to a child in the tree, else to the next node added
                if (graph.source == null && tempnode.parent == this)
                    graph.source = tempnode;
            }

            // Links are dropped, so a reactivated node comes back unconnected.
            links.clear();
            // The node stays in the graph table; addNode can set active again.
            active = false;

            graph.radialDirty = true;
            return true;
        }

        /**
         * Polar to Cartesian around the window centre: radius is ring spacing times d; with
         * spacing 89.5, d = 2 and angle 0, x = 179 + 500 = 679.
         */
        public float getX() {
            float x;
            if (!transitionMode)
                x = graph.getRadialRadius() * d * cos(angle) + width / 2;
            else {
                // During a transition x moves from the old to the new position by the eased
                // fraction.
                float oldx = graph.getRadialRadius() * oldd * cos(oldangle) + width / 2;
                float newx = graph.getRadialRadius() * d * cos(angle) + width / 2;
                x = oldx + getTransitionFraction() * (newx - oldx);
            }

            return x;
        }

        /**
         * Same as getX with sine and the window height.
         */
        public float getY() {
            float y;
            if (!transitionMode)
                y = graph.getRadialRadius() * d * sin(angle) + height / 2;
            else {
                float oldy = graph.getRadialRadius() * oldd * sin(oldangle) + height / 2;
                float newy = graph.getRadialRadius() * d * sin(angle) + height / 2;
                y = oldy + getTransitionFraction() * (newy - oldy);
            }

            return y;
        }

        /**
         * Draws the node as a dot sized by traffic, coloured by its role in the listed messages,
         * with an optional id label.
         */
        public void drawMe() {
            if (!active)
                return;

            // Nodes not named in the message list stay light blue.
            stroke(lightblue);

            // Walks the list from newest to oldest so the last match, the oldest entry, decides
            // the colour; the request sender at index 0 is orange even if it also sent results.
            for (int l = cmdrunner.displayqueue.size() - 1; l >= 0; l--) {
                Command temp = (Command) cmdrunner.displayqueue.get(l);
                if (isSearchResultConnection(temp.connectionType)) {
                    if (temp.nodeid1.equals(id))
                        stroke(blue);
                }
                if (isSearchConnection(temp.connectionType)) {
                    if (temp.nodeid1.equals(id))
                        stroke(orange);
                }
            }

            // The dot's size is its stroke weight, set from traffic by getDiameter.
            strokeWeight(getDiameter());

            // Smoothing is dropped above 100 nodes, the same limit drawLinks uses.
            if (graph.nodes.size() > 100)
                noSmooth();
            else
                smooth();
            beginShape(POINTS);
            vertex(getX(), getY());
            endShape();

            // The break command's nodes are always labelled so the user can find them.
            if (ipbox.isChecked() || isPartOfBreakMessage())
                drawMessage(id, getX() + 10, getY() - 10, white, Franklin);
        }

        //Returns true if the node is included in the break command
        public boolean isPartOfBreakMessage() {
            // Only counts while the runner is stopped at a break with a command to show.
            if (cmdrunner.isBreaked && cmdrunner.breakCommand != null) {
                if (id.equals(cmdrunner.breakCommand.nodeid1))
                    return true;
                if (id.equals(cmdrunner.breakCommand.nodeid2))
                    return true;
            }

            return false;
        }

        //returns the diameter (in pixels).  Diameter of node depends on how much data was
        //transferred, and therefore depends on this node's position in relation to the whole
        //network
        public float getDiameter() {
            // Scales the node's total bytes linearly between the graph's min and max onto 10 to 40
            // pixels: with min 0 and max 1000, a node at 250 gets 10 + 0.25 * 30 = 17.5.
            int MIN_DIAMETER = 10;
            int MAX_DIAMETER = 40;
            float fraction = 0;

            // When all nodes carry the same total, or nothing was sent, every dot gets the minimum
            // diameter and no division by zero occurs.
            if (graph.maxNodeBytes > 0 && (graph.maxNodeBytes - graph.minNodeBytes) > 0) {
                fraction = (((float) uplink + (float) downlink) - (float) graph.minNodeBytes)
                        / ((float) graph.maxNodeBytes - (float) graph.minNodeBytes);
            }

            return MIN_DIAMETER + fraction * (MAX_DIAMETER - MIN_DIAMETER);
        }

        //returns the number of SEARCH CONNECTION children (not the node's links)
        public int getNumberOfChildren() {
            // Counts request-link neighbours whose tree parent is this node, so the result follows
            // the last layout.
            int count = 0;
            for (Enumeration linkEnum = links.elements(); linkEnum.hasMoreElements(); ) {
                Link l = (Link) linkEnum.nextElement();
                if (isSearchConnection(l.connectionType)) {
                    // otherNode is called with this node, an endpoint of every link in its own
                    // table.
                    if (l.otherNode(this).parent == this)
                        count++;
                }
            }
            return count;
        }

        //returns the number of leaves below this node in the search connection tree
        //(1 for a node without children, whose numLeaves stays 0)
        public int getNumberOfLeaves() {
            // Recursively sums leaves over the layout tree; the tree from the breadth-first search
            // has no cycles since each parent is set once.
            numLeaves = 0;
            // A leaf returns 1 to its parent but stores 0; place turns that 0 back into 1.
            if (getNumberOfChildren() == 0) {
                numLeaves = 0;
                return 1;
            }

            // Example: a centre with a leaf child X and a child Y with two leaf children: X
            // returns 1, Y stores and returns 2, the centre stores 3.
            for (Enumeration linkEnum = links.elements(); linkEnum.hasMoreElements(); ) {
                Link l = (Link) linkEnum.nextElement();
                if (isSearchConnection(l.connectionType)) {
                    Node n = l.otherNode(this);
                    if (n.parent == this)
                        numLeaves += n.getNumberOfLeaves();
                }
            }

            return numLeaves;
        }

        /**
         * Puts this node at the middle of its slice [angle1, angle2], then splits the slice among
         * its tree children in proportion to their leaf counts.
         */
        public void place(float angle1, float angle2) {
            float anglediff = angle2 - angle1;
            // Saving the previous angle first lets a transition animate from it.
            oldangle = angle;
            // For the example in getNumberOfLeaves, the centre on [0, 2π] gets angle π, but at
            // depth 0 it stays at the window centre.
            angle = angle1 + anglediff / 2;

            for (Enumeration linkEnum = links.elements(); linkEnum.hasMoreElements(); ) {
                Link l = (Link) linkEnum.nextElement();
                if (isSearchConnection(l.connectionType)) {
                    Node n = l.otherNode(this);
                    if (n.parent == this) {
                        // A leaf child counts as one leaf.
                        int childLeaves = n.numLeaves;
                        if (childLeaves == 0)
                            childLeaves++;

                        // Continuing the example: X gets 1/3 of 2π, the slice [0, 2π/3] with angle
                        // π/3; Y gets the remaining 2/3, [2π/3, 2π], with angle 4π/3.
                        float newangle = angle1 + ((float) childLeaves / this.numLeaves) * anglediff;
                        n.place(angle1, newangle);
                        // Each child starts where the previous one ended, so slices never overlap;
                        // their order follows Hashtable enumeration.
                        angle1 = newangle;
                    }
                }
            }
        }
    }

    /**
     * One connection of one type between two nodes, shared by both endpoints' link tables.
     */
    class Link {
        /**
         * node1 is the node that issued the connect; sendMessage works from either end.
         */
        Node node1; // first node
        Node node2; // second node
        int connectionType;
        long bytes;
        /**
         * Frame number of the last stroke; -1 lets the first frame draw it.
         */
        long lastDrawFrame;

        Link(Node a, Node b, int connectionType) {
            bytes = 0;
            lastDrawFrame = -1;
            node1 = a;
            node2 = b;
            this.connectionType = connectionType;
        }

        /**
         * Returns null when node is neither endpoint.
         */
        public Node otherNode(Node node) {
            if (node == node1)
                return node2;
            else if (node == node2)
                return node1;
            else
                return null;
        }

        /**
         * A link is drawn only if its type is displayed, it passes the threshold, both ends are
         * active, it is not yet drawn this frame, and it is a tree link or all links are shown.
         */
        public void drawMe() {
            if (isDisplayLink())
                if (aboveThreshold())
                    if (node1.active && node2.active)
                        if ((lastDrawFrame < frameCount))
                            if (isTreeLink() || linksbox.isChecked()) {
                                stroke(getLinkColor());
                                beginShape(LINES);
                                vertex(node1.getX(), node1.getY());
                                vertex(node2.getX(), node2.getY());
                                endShape();

                                fill(black);

                                // Stamping the frame stops the second visit, from the other
                                // endpoint, drawing the line again.
                                lastDrawFrame = frameCount;
                            }
        }

        public boolean isDisplayLink() {
            return isSearchConnection(connectionType) || isSearchResultConnection(connectionType);
        }

        //a tree link joins a node to its layout parent; result links and links
        //of the break command are treated the same way
        public boolean isTreeLink() {

            // Tree membership comes from the last layout, so it changes whenever radialLayout
            // runs.
            if ((node1.parent == node2) || (node2.parent == node1))
                return true;
            else if (isSearchResultConnection(connectionType))
                return true;
            else if (node1.isPartOfBreakMessage() && node2.isPartOfBreakMessage())
                return true;
            else
                return false;
        }

        /**
         * Decides whether a link clears the threshold slider; result and break links always show.
         */
        public boolean aboveThreshold() {
            // Slider at 100 shows every link; a max of 0, as after a reset or before any traffic,
            // also shows every link.
            if (threshslider.getValue() == 100)
                return true;
            else if (graph.maxLinkBytes == 0)
                return true;
            else if (isSearchResultConnection(connectionType))
                return true;
            else if (node1.isPartOfBreakMessage() && node2.isPartOfBreakMessage())
                return true;

            // At 0 only the always-shown links above remain.
            if (threshslider.getValue() == 0)
                return false;
            // A request link shows if its share of the busiest link's bytes is at least 1 - slider
            // / 100: at slider 70 it needs 30 percent of the maximum.
            if (((float) bytes) / graph.maxLinkBytes >= (1 - (float) threshslider.getValue() / 100))
                return true;

            return false;
        }

        /**
         * Result links are blue; request links run green, yellow, red as their bytes go from the
         * least to the most busy request link.
         */
        public int getLinkColor() {
            float fraction = 0;
            int h1 = 240;
            int h2 = 10;
            int result;

            // Result links skip the scale entirely.
            if (isSearchResultConnection(connectionType))
                return blue;

            // With all request links equal, or no traffic, fraction stays 0 and the link is green.
            if (graph.maxLinkBytes > 0 && (graph.maxLinkBytes - graph.minLinkBytes) > 0)
                fraction = (((float) bytes) - graph.minLinkBytes) / ((float) graph.maxLinkBytes - (float) graph.minLinkBytes);

            // Fraction 0 gives (10, 240, 10), 0.25 gives (125, 240, 10), 0.5 gives (240, 240, 10)
            // and 1 gives (240, 10, 10).
            if (fraction < 0.5f)
                result = color(h2 + (fraction / 0.5f) * (h1 - h2), h1, h2);
            else
                result = color(h1, h2 + (1 - ((fraction - 0.5f) / 0.5f)) * (h1 - h2), h2);

            return result;
        }
    }

    /**
     * Steps through the log by simulated time: nextCommand is a one-command lookahead, queue holds
     * commands due now, and displayqueue holds the current request message and its results.
     */
    class CommandRunner {
        /**
         * Simulated clock in the log's time units, treated as milliseconds by dumpIntoQueue.
         */
        int executeTime = 0; //The time that will be executed next
        /**
         * Frames waited since the last advance when the simulation runs slower than one simulated
         * second per frame.
         */
        int frameCounter = 0;
        ArrayList queue = new ArrayList(0); //The "pool" of commands which will be executed per timestep
        /**
         * Index 0 is always a request message when the list is not empty; later entries are its
         * results.
         */
        ArrayList displayqueue = new ArrayList(0);
        BufferedReader gzipReader = null;
        Command nextCommand = null; //Hold a command that wasn't used yet
        /**
         * The command shown on the status bar and used to label nodes during a break.
         */
        Command breakCommand = null;
        /**
         * Commands naming this id as either node are skipped on reading and execution.
         */
        String hostcatcher = "";
        /**
         * Defaults for the request and result connection types; the Save button overwrites them.
         */
        int requestType = 1000;
        int resultType = 1001;
        /**
         * Timestamp of the first valid command; goToTimestamp rejects earlier targets.
         */
        int firstTimestamp = 0;

        /**
         * While true, draw() stops calling execute() and the Step and Resume buttons act.
         */
        boolean isBreaked = false;
        boolean eof = false; //end of file
        /**
         * Set when the log cannot be opened or read; draw() then shows the error line unless the
         * end was reached.
         */
        boolean fileproblem = false;
        /**
         * Most recent command run, shown as the status bar's timestamp.
         */
        Command lastExecuted;

        /**
         * Opens the log and reads the first valid command, whose sender becomes hostcatcher and
         * whose timestamp starts the clock.
         */
        CommandRunner(String ona_script) {
            initLog(ona_script);
            nextCommand = getNextCommand();
            // A missing or empty log leaves the clock at 0 and hostcatcher empty.
            if (nextCommand != null) {
                hostcatcher = nextCommand.nodeid1;
                executeTime = nextCommand.timestamp;
                firstTimestamp = executeTime;
            }
        }

        /**
         * Maps the slider to simulated seconds per real second: 48 to 51 give exactly 1.0, lower
         * values are linear (25 gives 0.5), higher ones grow exponentially.
         */
        public float getSimulationSpeed() {
            float speed;
            float fvalue = speedslider.getValue();
            // Above 51 the speed is 0.000006 * 1.25^(v + 3): v = 52 gives about 1.28, v = 60 about
            // 7.65 and v = 100 roughly 57,000.
            if (fvalue > 47 && fvalue < 52)
                speed = 1.0f;
            else if (fvalue < 50)
                speed = fvalue / 50;
            else
                speed = 0.000006f * pow(1.25f, fvalue + 3);

            float value;
            // Rounds to two decimals below 10 and to whole numbers above, which keeps the status
            // text short.
            if (speed < 10)
                value = (float) Math.round(speed * 100) / 100;
            else
                value = (float) Math.round(speed);

            return value;
        }

        /**
         * Records sendmessage commands for the sidebar list and starts a break when a new request
         * message arrives and the break box is checked.
         */
        public void displayAdd(Command c) {
            // At most 13 entries: the request plus 12 results.
            int maxDisplay = 13;

            // A result is listed only under a request already shown; results arriving with an
            // empty list are dropped.
            if (isSearchResultConnection(c.connectionType) && displayqueue.size() > 0) {
                displayqueue.add(c);
                // Removing index 1 keeps the request at index 0 and drops the oldest result.
                if (displayqueue.size() > maxDisplay)
                    displayqueue.remove(1);
            }

            // A request starts a new list when none is shown or its comment differs from the one
            // shown; a repeat with the same comment changes nothing.
            if (isSearchConnection(c.connectionType)) {
                if (displayqueue.size() == 0) {
                    displayqueue.add(c);
                    if (breakbox.isChecked()) {
                        isBreaked = true;
                        this.breakCommand = c;
                        step._visible = true;
                        resume._visible = true;
                    }
                } else {
                    Command first = (Command) displayqueue.get(0);
                    String oldcomment = first.comment;

                    if (!oldcomment.equals(c.comment)) {
                        displayqueue.clear();
                        if (breakbox.isChecked()) {
                            isBreaked = true;
                            this.breakCommand = c;
                            step._visible = true;
                            resume._visible = true;
                        }
                        displayqueue.add(c);
                    }
                }
            }
        }

        /**
         * Request lines are orange and quoted; result lines are indented, blue and show their byte
         * count, 20 pixels apart from y = 150.
         */
        public void displayDraw() {
            String line = "";
            for (int z = 0; z < displayqueue.size(); z++) {
                Command temp = (Command) displayqueue.get(z);

                int color;
                if (isSearchConnection(temp.connectionType)) {
                    line = temp.nodeid1 + " - \"" + temp.comment + '"';
                    color = orange;

                } else {
                    line = "   " + temp.nodeid1 + " - " + temp.comment + " (" + bytesToString(temp.bytes) + ')';
                    color = blue;
                }
                // Uses the outer class's drawMessage, so font and colour are set per line.
                drawMessage(line, width - 250, 20 * z + 150, color, Franklin);

            }
        }

        /**
         * Advances the clock by the speed: at speed 100 and 20 fps each frame covers 5 simulated
         * seconds; at speed 1 one simulated second runs every 20 frames.
         */
        public void execute() {
            // frameRate is Processing's measured rate, so delta follows the real frame rate; below
            // one frame's worth delta is 1 second.
            int delta = getSimulationSpeed() >= frameRate ? (int) (getSimulationSpeed() / frameRate) : 1;

            //slower than one second per frame: only advance every few frames
            if (getSimulationSpeed() < frameRate) {
                // At speed 0 the division gives infinity, which the int cast turns into
                // Integer.MAX_VALUE, so the runner practically halts.
                int maxFrameDelay = (int) (frameRate / getSimulationSpeed());
                if (frameCounter < maxFrameDelay - 1) {
                    frameCounter++;
                    return;
                } else
                    frameCounter = 0;

            }
            // Queuing and running happen in the same frame, so commands never wait in the queue
            // between frames unless a break stops the run.
            dumpIntoQueue(delta);
            runQueueAndClear();
        }

        /**
         * Reads forward to time c, queuing every command read, including the first one at or after
         * c, runs the queue, then stops at a break showing that command.
         */
        public void seek(int c) {
            // The command held on entry is not queued; each newly read command is queued before
            // the loop tests its time.
            while (nextCommand != null && nextCommand.timestamp < c) {
                nextCommand = getNextCommand();
                if (nextCommand != null)
                    queue.add(nextCommand);
            }

            // The clock restarts at the first command at or after c, so normal execution continues
            // from there after Resume.
            if (nextCommand != null) //else the file ended before c
                executeTime = nextCommand.timestamp;
            // A break set by displayAdd during this run leaves the rest of the queue for step().
            runQueueAndClear();

            // Forces a break so the user sees the state at the target time.
            isBreaked = true;
            // The shown break command has already run as part of the queue.
            breakCommand = nextCommand;
            nextCommand = getNextCommand();
            step._visible = true;
            resume._visible = true;
        }

        /**
         * Runs exactly one command: leftovers in the queue first, else the lookahead, which is
         * then replaced by the next line.
         */
        public void step() {
            // Leftovers exist when a break stopped runQueueAndClear part way.
            if (queue.size() > 0) {
                breakCommand = (Command) queue.get(0);
                queue.remove(0);
                breakCommand.execute();
                lastExecuted = breakCommand;
            } else {
                // At the end of the log breakCommand becomes null and nothing runs.
                breakCommand = nextCommand;
                nextCommand = getNextCommand();
                if (breakCommand != null) {
                    breakCommand.execute();
                    lastExecuted = breakCommand;
                }
            }
        }

        //Load up command queue as long as the command is in the time interval
        public void dumpIntoQueue(int delta) {
            // Queues every command with timestamp below executeTime + delta * 1000, keeps the
            // first later one as lookahead, and moves the clock one window on.
            int milliDelta = delta * 1000; //convert integers from seconds to milliseconds

            // If the lookahead lies past the window, only the clock moves; example: clock 5000,
            // delta 1, lookahead at 6100 gives clock 6000 and nothing queued. The hostcatcher test
            // compares string references, so the first lookahead, whose nodeid1 object became
            // hostcatcher, is not queued.
            if (nextCommand == null || nextCommand.timestamp >= executeTime + milliDelta) {
                if (nextCommand != null) {
                    executeTime += milliDelta;
                    return;
                }
            } else if (nextCommand.nodeid1 != hostcatcher) //remember though the host catcher must never be used
                queue.add(nextCommand);

            // Example: clock 5000, delta 1: commands at 5200 and 5900 are queued and one at 6100
            // stays as the lookahead.
            while ((nextCommand = getNextCommand()) != null && nextCommand.timestamp < executeTime + milliDelta) {
                queue.add(nextCommand);
            }
            // The clock moves even when the log has ended, so time keeps running after the last
            // event.
            executeTime += milliDelta;
        }

        //Executes the queued commands in order, removing them,
        //until the queue is empty or a break occurs
        public void runQueueAndClear() {
            // Runs queued commands oldest first and returns right after a command that triggers a
            // break, leaving the rest for step().
            Command tempc;
            while (queue.size() > 0) {
                tempc = (Command) queue.get(0);
                queue.remove(0);

                //Skip execution if node1 or node2 is the hostcatcher
                if (!tempc.nodeid1.equals(hostcatcher) && (tempc.nodeid2 == "" || !tempc.nodeid2.equals(hostcatcher)))
                    tempc.execute();

                // Set even for skipped commands, so the status bar shows the latest timestamp
                // reached.
                lastExecuted = tempc;
                // displayAdd may set isBreaked while this command ran.
                if (isBreaked)
                    return;
            }
        }

        //get the next Command
        public Command getNextCommand() {
            // Returns the next valid command that does not involve hostcatcher, or null at the end
            // of the log or when no log is open.
            String singleline;
            Command tempc = null;

            // A failed open leaves the reader null; the result is then null without eof, which
            // keeps the error line on screen.
            if (gzipReader != null) {
                try {
                    // A reader with nothing ready is closed and treated as the end of the log.
                    if (!gzipReader.ready()) {
                        gzipReader.close();
                        eof = true;
                        return null;
                    }
                    // Invalid lines and lines naming hostcatcher as either node are read past, so
                    // one call may consume many lines.
                    while (tempc == null || !tempc.isValid || tempc.nodeid1.equals(hostcatcher) || (tempc.nodeid2 != "" && tempc.nodeid2.equals(hostcatcher))) {
                        singleline = gzipReader.readLine();

                        // readLine returns null at the end of the stream.
                        if (singleline == null) {
                            eof = true;
                            return null;
                        } else
                            tempc = new Command(singleline);
                    }
                    return tempc;

                } catch (FileNotFoundException e) {
                    // Read errors set fileproblem, which draw() reports on screen.
                    fileproblem = true;
                } catch (IOException e) {
                    fileproblem = true;

                }
            }
            return tempc;
        }

        /**
         * Opens the log as a gzip text stream; any failure sets fileproblem and leaves the reader
         * null.
         */
        public void initLog(String ona_script) {
            // createInputRaw is Processing's stream opener for paths and sketch data files.
            InputStream s = createInputRaw(ona_script);
            try {
                // GZIPInputStream reads the gzip header at once, so a file that is not gzip fails
                // here with an IOException.
                gzipReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(s)));

            } catch (NullPointerException e) {
                // A stream that could not be opened reaches this catch.
                fileproblem = true;
            } catch (FileNotFoundException e) {
                fileproblem = true;
            } catch (IOException e) {
                fileproblem = true;
            }
        }
    } //End CommandRunner

    //One parsed line of an ONA file
    class Command {
        /**
         * -1 and the empty string mark fields absent from the line; stringToInt's -99999 marks
         * numbers that failed to parse.
         */
        int timestamp = -1, connectionType = -1, sendType = -1;
        /**
         * Parsed through stringToInt, so counts outside the int range become -99999 and make
         * sendmessage invalid.
         */
        long bytes = -1;
        /**
         * Every string field starts as "", the value testValidity checks for absence.
         */
        String nodeid1 = "", comment = "", nodeid2 = "", action = "";
        /**
         * Only valid commands leave getNextCommand, and execute refuses the rest.
         */
        boolean isValid = false;
        /**
         * Normalised text of the command for the status bar during a break.
         */
        String originaltext;

        /**
         * Splits the line on whitespace into: a skipped token, timestamp, nodeid1, action,
         * nodeid2, connection type, send type, bytes, and any remaining words as the comment.
         */
        Command(String data) {
            // Example: "x 5000 A connect B 1000" gives timestamp 5000, nodeid1 A, action
            // "connect", nodeid2 B and connection type 1000.
            String temp = data.trim();
            StringTokenizer st = new StringTokenizer(temp);

            //the first token of a line is skipped
            if (st.hasMoreTokens())
                st.nextToken();

            // Missing tokens simply leave the defaults, which testValidity then judges per action.
            if (st.hasMoreTokens())
                timestamp = stringToInt(st.nextToken());
            if (st.hasMoreTokens())
                nodeid1 = st.nextToken();
            if (st.hasMoreTokens())
                action = st.nextToken().toLowerCase();
            if (st.hasMoreTokens())
                nodeid2 = st.nextToken();
            if (st.hasMoreTokens())
                connectionType = stringToInt(st.nextToken());
            if (st.hasMoreTokens())
                sendType = stringToInt(st.nextToken());
            // The byte count shares stringToInt's int range and sentinel.
            if (st.hasMoreTokens())
                bytes = stringToInt(st.nextToken());
            // Words are joined with single spaces, so runs of spaces in the comment collapse to
            // one.
            while (st.hasMoreTokens())
                comment += st.nextToken() + ' ';
            comment = comment.trim();

            // Both steps read the parsed fields, so they must follow the parsing above.
            isValid = testValidity();
            composeOriginalText();
        }

        //For displaying in info box
        public void composeOriginalText() {
            // Rebuilds the line from parsed fields, leaving out the skipped first token and fields
            // unused by the action.
            originaltext = ("");
            originaltext += timestamp + " ";
            originaltext += nodeid1 + " ";
            originaltext += action + " ";

            // Connect and disconnect lines show the peer and type.
            if (action.equals("connect") || action.equals("disconnect")) {
                originaltext += nodeid2 + " ";
                originaltext += connectionType;
            }
            // Message lines also show bytes and the quoted comment.
            if (action.equals("sendmessage")) {
                originaltext += nodeid2 + " ";
                originaltext += connectionType + " ";
                originaltext += bytes + "bytes ";
                originaltext += '"' + comment + '"';
            }

        }

        /**
         * A command needs a timestamp of 0 or more and a sender; each action then requires its own
         * fields, and unknown actions are invalid.
         */
        public boolean testValidity() {
            boolean isvalid = false;

            // A missing or unparsable timestamp is -1 or -99999 and fails here.
            if (timestamp < 0)
                return false;
            if (nodeid1 == "")
                return false;

            // Activate and deactivate must have no peer and no connection type.
            if (action.equals("activate")) {
                if (nodeid2 == "" && connectionType == -1)
                    isvalid = true;
            } else if (action.equals("connect")) {
                if (nodeid2 != "" && connectionType > -1)
                    isvalid = true;
            } else if (action.equals("disconnect")) {
                if (nodeid2 != "" && connectionType > -1)
                    isvalid = true;
            } else if (action.equals("sendmessage")) {
                // Send type and bytes are only checked for the -99999 parse failure; missing ones
                // stay -1 and pass, and Node.sendMessage then refuses a byte count of -1.
                if (nodeid2 != "" && connectionType > -1 && sendType != -1 * INT_MAX && bytes != -1 * INT_MAX)
                    isvalid = true;
            } else if (action.equals("deactivate")) {
                if (nodeid2 == "" && connectionType == -1)
                    isvalid = true;
            }

            return isvalid;
        }

        /**
         * Dispatches on the action; every helper returns false when a named node is absent, so
         * commands about unknown nodes have no effect.
         */
        public boolean execute() {
            if (!isValid)
                return false;

            // Action names were lower-cased when parsed, so matching is case-insensitive.
            if (action.equals("activate"))  //Strings must use the .equals() command for equality!
                return addNode(nodeid1);
            else if (action.equals("connect"))
                return connectNodes(nodeid1, nodeid2, connectionType);
            else if (action.equals("disconnect"))
                return disconnectNodes(nodeid1, nodeid2, connectionType);
            else if (action.equals("sendmessage"))
                return sendMessage(nodeid1, nodeid2, connectionType, bytes);
            else if (action.equals("deactivate"))
                return deactivateNode(nodeid1);

            return false;
        }

        /**
         * Adds a new node, or reactivates a deactivated one under the same id, refusing an id that
         * is already active.
         */
        public boolean addNode(String s) {
            Node n = graph.getNode(s);
            // An already active node is left as it is.
            if (n != null && n.active)
                return false;
            if (n != null)
                n.active = true; //a deactivated node comes back, without its old links

            // Re-adding the same Node object keeps its counters and position, and it becomes the
            // centre if there is none.
            graph.add(n != null ? n : new Node(s));

            return true;
        }

        /**
         * Both ids must name known nodes; Node.connect then checks activity and self links.
         */
        public boolean connectNodes(String n1, String n2, int connectionType) {
            Node node1 = graph.getNode(n1);
            Node node2 = graph.getNode(n2);

            // The link's node1 is the issuing node.
            if (node1 != null && node2 != null)
                return node1.connect(node2, connectionType);

            return false;
        }

        /**
         * Both ids must name known nodes; activity is not checked.
         */
        public boolean disconnectNodes(String n1, String n2, int connectionType) {
            Node node1 = graph.getNode(n1);
            Node node2 = graph.getNode(n2);

            if (node1 != null && node2 != null)
                return node1.disconnect(node2, connectionType);

            return false;
        }

        /**
         * Adds the message to the sidebar list before counting bytes, so a message can be listed
         * and can trigger a break even if Node.sendMessage then refuses it, for example for lack
         * of a link.
         */
        public boolean sendMessage(String n1, String n2, int connectionType, long bytes) {
            Node node1 = graph.getNode(n1);
            Node node2 = graph.getNode(n2);

            if (node1 != null && node2 != null) {
                // displayAdd may set isBreaked here, which stops runQueueAndClear after this
                // command.
                cmdrunner.displayAdd(this);
                return node1.sendMessage(node2, connectionType, bytes);
            }

            return false;
        }

        /**
         * An unknown id returns false; otherwise Node.deactivate removes all its links and may
         * move the centre.
         */
        public boolean deactivateNode(String n1) {
            Node node1 = graph.getNode(n1);

            if (node1 == null)
                return false;
            return node1.deactivate();
        }
    }
}
