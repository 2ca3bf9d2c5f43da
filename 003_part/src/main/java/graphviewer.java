import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import processing.core.PApplet;
import processing.core.PFont;

/**
* This is the graph visualizer for a network simulation log.
* A graph consists of Nodes and Links.
*
* Nodes are connected by Links, one Link per connection type.
**/
public class graphviewer extends PApplet {

	/**
	 * Main Drawing Parameters of the Applet
	 */
	int window_width = 800;
	int window_height = 600;
	int framesPerSecond = 20;
	int xtranslate = 0;
	int ytranslate = 0;
	float ztranslate = 1f;

	/**
	 * Drawing Parameters of Nodes and Links
	 */
	Graph graph = new Graph(); 							//the main graph object
	CommandRunner cmdrunner; 							//reads/writes data from queue to graph object
	boolean screenDirty = true; 						//flag that indicates whether the screen needs updating
	long frameNumber = 0; 								//keeps track of how many draw calls were made
	boolean showCircles = false;

	int INT_MAX = 99999;
	float FLT_MAX = 99999.0f;

	/**
	 * Simulation Transition Parameters
	 */
	boolean transitionMode = false;						//true if node transitions should be drawn
	int transitionFrame = 0;							//between 0 and totalTransitionFrames
	int totalTransitionFrames = 10;


	/**
	 * Constant color codes
	 */
	int black = color(0,0,0);
	int sand = color(221, 221, 204);
	int nodeidblack = color(0, 0, 0, 150);
	int white = color(250,250,250);
	int red = color(200,0,0);
	int green = color(0,200,0, 190);
	int blue = color(0,0,200, 200);
	int gray = color(190, 190, 190);
	int purple = color(190, 15, 140);

	PFont myFont;

	/**
	 * Basic processing function , initialize values
	 */
	public void setup() {
		size(window_width, window_height);
		frameRate(framesPerSecond);

		// Font and drawing options
		textFont(loadFont("Verdana-12.vlw"), 12);

		//initialize the command runner, which parses the command file and
		//executes commands as time progresses
		cmdrunner = new CommandRunner("sqrt200.log");
	}

	/**
	 * Basic processing function, draw graph on screen
	 */
	public void draw() {
		//if doing a transition, let the transition run
		if ( transitionMode ) {
			graph.nodeTransition();
			transitionFrame++;
			if ( transitionFrame > totalTransitionFrames ) {
				transitionFrame = 0;
				transitionMode  = false;
			}
			screenDirty = true;
		}

		//else read commands from the command file and execute them
		if ( !transitionMode ) {
			cmdrunner.execute();
		}

		if ( screenDirty ) {
			//clear the screen
			background(sand);

			//draw some contextual circles to help user see the graph's grid
			if ( showCircles )
				drawCircles(10);

			//show the speed for 50 frames after it was last changed,
			//but not during the first 50 frames of running
			//(so that the initial speed does not appear at the beginning)
			if ((frameNumber - cmdrunner.speedUpdateFrame < 50) && (frameNumber > 50) ) {
				drawSimulationSpeed();
			}

			// The legend is drawn before translate, so it stays fixed while the graph scrolls.
			drawLegend();

			//move the graph to any translations the user wants to see
			translate(xtranslate, ytranslate);

			//draw the links, followed by the nodes
			graph.drawLinks();
			graph.drawNodes();

			screenDirty = false;
		}

		//update frame number
		frameNumber++;
	}

	/**
	 * Utility function to draw circles
	 * @param rings number of rings to put on canvas
	 */
	public void drawCircles(int rings) {
		stroke(gray);
		strokeWeight(1);
		fill(sand);
		// Rings are drawn largest first so each filled circle does not cover the smaller ones.
		// Ring i has diameter 2·radius·i, matching depth i.
		for (int i=rings; i>=0; i--) {
			ellipse(window_width/2 + xtranslate,
							window_height/2 + ytranslate,
							(graph.radial_radius*2) * i,
							(graph.radial_radius*2) * i);
		}
	}

	public void drawSimulationSpeed() {
		fill(black);
		text("Simulation Speed = " + cmdrunner.dataPerSecond + "x", 10, window_height - 10);
	}

	public void drawLegend() {
		// Set fill to black
		fill(black);
		text("Use the arrow keys to scroll", 30, 30);
		text("Press V to toggle node IDs.", 30, 50);
		text("Press Z to slow down, X to speed up the simulation.",30,70);
		text("Drag a node to change its position and highlight links.", 30, 90);
	}

	/**
	 * Keyboard handler: arrow keys scroll, other keys toggle display and speed options
	 */
	public void keyPressed() {
		screenDirty = true;
		if (key == CODED) {
			if (keyCode == UP) {
				ytranslate += 30;
			}
			if (keyCode == DOWN) {
				ytranslate -= 30;
			}
			if (keyCode == LEFT) {
				xtranslate += 30;
			}
			if (keyCode == RIGHT) {
				xtranslate -= 30;
			}
		}
		else {
			if (key == '1') {
				graph.showAllConnections = !graph.showAllConnections;
			}
			if (key == '=' || key == '+') {
				graph.radial_radius+=10;
				graph.radialLayout();
			}
			if (key == '-' || key == '_') {
				graph.radial_radius-=10;
				// The radius is kept at least 10 so rings and depths stay apart.
				if (graph.radial_radius < 10) {
					graph.radial_radius = 10;
				}
				graph.radialLayout();
			}
			if (key == 'v' || key == 'V') {
				graph.shownodeid = !graph.shownodeid;
			}
			if (key == 'z' || key == 'Z') {
				cmdrunner.slowDown();
			}
			if (key == 'x' || key == 'X') {
				cmdrunner.speedUp();
			}
			if (key == 'c' || key == 'C') {
				showCircles = !showCircles;
			}
		}
	}

	/**
	 * Make the clicked node the center of the radial layout
	 */
	public void mousePressed() {
		//Find out which node the user is referring to
		//Make it the source of the newly arranged radial layout
		int mx = mouseX - xtranslate;
		// This converts the mouse position into graph coordinates, which are shifted by the scroll
		// offset.
		int my = mouseY - ytranslate;
		Node n = graph.getClosestNode(mx, my);

		//transition to new selected node
		if ( n != null && !transitionMode) {
			graph.source = n;
			// Must be set before radialLayout so that place() records before and after positions
			// for the animation instead of moving nodes at once.
			transitionMode = true;
			graph.radialLayout();
		}
	}

	public void mouseReleased() {
	}

	public static void main(String[] args) {
		String[] arguments = {"graphviewer"};
		PApplet.main(arguments);
	}


	/**
	 * The command runner class reads a simulation log file
	 * and starts executing commands on the graph
	 */
	class CommandRunner {

		float dataPerSecond = 80; //number of ABAnet data statements executed in a second
		float secondsUntilRedraw = 0.1f;
		int executeTime = 0;
		int frameCounter = 0;
		ArrayList commands;
		ArrayList queue;
		long speedUpdateFrame;

		/**
		 * Runs the simulation 2x faster
		 */
		public void speedUp() {
			speedUpdateFrame = frameNumber;
			dataPerSecond *= 2;

			// Halving to 0 in slowDown pauses playback. Doubling 0 stays 0, so speed restarts at
			// 0.25.
			if (dataPerSecond == 0)
				dataPerSecond = 0.25f;
		}

		/**
		 * Runs the simulation 2x slower
		 */
		public void slowDown() {
			speedUpdateFrame = frameNumber;
			dataPerSecond /= 2;
			if (dataPerSecond < 0.25f)
				dataPerSecond = 0;
		}

		/**
		 * Loads commands from the log file
		 */
		public void loadCommands(String logfile) {
			String[] lines = loadStrings(logfile);
			Command c;
			for (int i=0; i < lines.length; i++) {
				c = new Command(lines[i]);
				if (c.isValid) {
					commands.add(c);
				}
			}
		}

		/**
		 * Defines when, how often, and with what data to execute commands
		 */
		public void execute() {
			int data = 0;
			int multipleFrames = 0;
			// Worked example: at 80 data per second and 20 frames per second, each frame advances
			// 4 timestamp units. At 5 per second, multipleFrames is 20/5 = 4, so three frames only
			// redraw and the fourth moves 1 unit. At speed 0, 1/0 is infinite and casts to
			// Integer.MAX_VALUE, so playback pauses.
			if ( dataPerSecond >= framesPerSecond ) {
				data = (int) (dataPerSecond / framesPerSecond);
			} else {
				data = 1;
				multipleFrames = (int)(1/(dataPerSecond / framesPerSecond));
				if (frameCounter < multipleFrames-1) {
					frameCounter++;
					runAndRedraw();
					return;
				}
			}

			dumpIntoQueue(data);
			frameCounter = 0;
			runAndRedraw();
		}

		/**
		 * Take data statements from the commands array and put them into the executing queue
		 * @param data number of data statements to dump into queue
		 */
		public void dumpIntoQueue(int data) {
			Command c;
			if (commands.size() > 0) {
				c = (Command) commands.get(0);
				// Only the head is tested, so commands must be in timestamp order. A lower
				// timestamp behind a higher one waits until the head is released.
				while ( c.timestamp < (executeTime + data) ) {
					queue.add(c);
					commands.remove(0);
					if (commands.size() == 0)
						break;
					c = (Command) commands.get(0);
				}
				// Time advances by data even when nothing was due, so gaps in the log still take
				// real time to play through.
				executeTime += data;
			}
		}

		/**
		 * Run queue and redraw every secondsUntilRedraw seconds
		 */
		public void runAndRedraw() {
			int frames = 0;
			if ( queue.size() > 0 ) {
				frames = (int) (secondsUntilRedraw * framesPerSecond);
				if (frames < 1) frames = 1;

				// With secondsUntilRedraw 0.1 and 20 frames per second, frames is 2, so queued
				// commands run together on every second frame only.
				if ( frameNumber % frames == 0 ) {
					runQueueAndClear();
					screenDirty = true;
				}
			}
		}

		public void runQueueAndClear() {
			for (int i=0; i<queue.size(); i++) {
				((Command)queue.get(i)).execute();
			}
			queue.clear();
		}

		CommandRunner(String logfile) {
			commands = new ArrayList(0);
			queue = new ArrayList(0);
			loadCommands(logfile);
			if ( commands.size() > 0 ) {
				// Playback starts at the first command's timestamp, so there is no idle wait
				// before it.
				executeTime = ((Command)commands.get(0)).timestamp;
			}
		}
	}

	/**
	 * The command object has the log file line and
	 * parses it to execute the command
	 */
	class Command {
		int timestamp;
		String nodeid;
		String action;
		String nodeid2;
		int connection = -1;
		int sendType = -1;
		boolean isValid;
		String originaltext;

		/**
		 * Returns true if command is validly written
		 */
		public boolean testValidity() {
			boolean isvalid = false;

			if (timestamp < 0)
				return false;
			// An empty line has no tokens, so nodeid stays null and the command is invalid.
			if (nodeid == null || action == null)
				return false;
			else if (action.equals("activate")) {
				// activate and deactivate are valid only with nothing after the action.
				if (nodeid2 == null)
					if (connection == -1)
						isvalid = true;
			} else if (action.equals("connect")) {
				if (nodeid2 != null)
					if (connection > -1)
						isvalid = true;
			} else if (action.equals("disconnect")) {
				if (nodeid2 != null)
					if (connection > -1)
						isvalid = true;
			} else if (action.equals("sendmessage")) {
				if (nodeid2 != null)
					if (connection > -1)
						if (sendType > -1)
							isvalid = true;
			} else if (action.equals("deactivate")) {
				if (nodeid2 == null)
					if (connection == -1)
						isvalid = true;
			}
			return isvalid;
		}

		public boolean execute() {
			if (!isValid)
				return false;
			//do not execute commands for the root node
			if (nodeid.equals("1.2.3.4:2000") || nodeid2 != null && nodeid2.equals("1.2.3.4:2000"))
				return false;

			if (action.equals("activate")) {
				return addNode(nodeid);
			} else if (action.equals("connect")) {
				return connectNodes(nodeid, nodeid2, connection);
			} else if (action.equals("disconnect")) {
				return disconnectNodes(nodeid, nodeid2, connection);
			} else if (action.equals("sendmessage")) {
				return sendMessage(nodeid, nodeid2, connection, sendType);
			} else if (action.equals("deactivate")) {
				return deactivateNode(nodeid);
			}
			return false;
		}

		public boolean addNode(String id) {
			if ( graph.getNode(id) == null)
				graph.add(new Node(id));
			else if (graph.getNode(id).active)
				return false;
			else {
				// Re-adding the same object only replaces the table entry with itself. The node
				// keeps its last position.
				graph.getNode(id).active = true; //a deactivated node comes back, without its old links
				graph.add(graph.getNode(id));
			}
			return true;
		}

		public boolean connectNodes(String id1, String id2, int type) {
			Node n1 = graph.getNode(id1);
			Node n2 = graph.getNode(id2);
			if (n1 == null) {
				// Missing endpoints are created on connect. disconnect and sendmessage need both
				// nodes to exist.
				addNode(id1);
				n1 = graph.getNode(id1);
			}
			if (n2 == null) {
				addNode(id2);
				n2 = graph.getNode(id2);
			}
			return n1.connect(n2, type);
		}

		public boolean disconnectNodes(String id1, String id2, int type) {
			Node n1 = graph.getNode(id1);
			Node n2 = graph.getNode(id2);
			if (n1 != null && n2 != null)
				return n1.disconnect(n2, type);
			else
				return false;
		}

		public boolean sendMessage(String id1, String id2, int type1, int type2) {
			Node n1 = graph.getNode(id1);
			Node n2 = graph.getNode(id2);
			if (n1 != null && n2 != null)
				return n1.sendMessage(n2, type1, type2);
			else
				return false;
		}

		public boolean deactivateNode(String id) {
			Node n1 = graph.getNode(id);
			if (n1 == null)
				return false;
			return n1.deactivate();
		}

		public int stringToInt(String number) {
			int value;
			try {
				// A missing or non-numeric field becomes -1, which testValidity rejects.
				value = Integer.parseInt(number.trim());
			} catch (NumberFormatException e) {
				value = -1;
			}
			return value;
		}

		/**
		 * Token order after the skipped first token: timestamp, node id, action, second node id,
		 * connection type, send type. Further tokens are ignored.
		 */
		Command(String command) {
			command = command.trim();
			originaltext = command;
			StringTokenizer tk = new StringTokenizer(command);
			if (tk.hasMoreTokens())
				tk.nextToken(); //skip the leading token

			if (tk.hasMoreTokens())
				timestamp = stringToInt(tk.nextToken());
			if (tk.hasMoreTokens())
				nodeid = tk.nextToken();
			if (tk.hasMoreTokens())
				action = tk.nextToken().toLowerCase();

			if (tk.hasMoreTokens())
				nodeid2 = tk.nextToken();
			if (tk.hasMoreTokens())
				connection = stringToInt(tk.nextToken());
			if (tk.hasMoreTokens())
				sendType = stringToInt(tk.nextToken());

			isValid = testValidity();
		}
	}


	/**
	 * Graph class that contains the nodes and the links
	 */
	class Graph {

		Hashtable nodes;
		Hashtable links;
		boolean shownodeid;
		Enumeration graphenum;
		boolean showAllConnections = false;
		Node source = null;
		int radial_radius = 80;

		public void add(Node n) {
			nodes.put(n.id, n);
			// The root id is never chosen as the layout centre.
			if (source == null)
				if (!n.id.equals("1.2.3.4:2000"))
					source = n;
		}

		public void add(Link l) {
			String key = l.node1.id+'-'+l.node2.id+'-'+l.connectionType;
			links.put(key, l);
		}

		public Node getNode(String id) {
			return (Node) nodes.get(id);
		}

		public int numNodes() {
			return nodes.size();
		}

		public void drawNodes() {
			graphenum = nodes.elements();
			while ( graphenum.hasMoreElements() )
				((Node)graphenum.nextElement()).drawMe();
		}

		public void drawLinks() {
			graphenum = links.elements();
			while ( graphenum.hasMoreElements() )
				((Link)graphenum.nextElement()).drawMe();
		}

		//returns the node nearest to x,y within the clickable area, or null
		public Node getClosestNode(int x, int y) {
			float nodeRadiusPixels = 10; //the clickable area of each node
			Node nfound = null;
			// Only nodes within a squared distance of 200 count, about 14 pixels. Off-screen nodes
			// at 99999 never match.
			float shortestSqDistance = nodeRadiusPixels*nodeRadiusPixels*2;
			float shortestMinimumDistance = shortestSqDistance;
			float sqDistance;

			//go through each node and find the distance between it and the x,y location
			graphenum = nodes.elements();
			while ( graphenum.hasMoreElements() ) {
				Node n = (Node)graphenum.nextElement();
				sqDistance = squaredDistance(n.x, n.y, x, y);
				if ( sqDistance < shortestMinimumDistance &&
						sqDistance < shortestSqDistance ) {
					nfound = n;
					shortestSqDistance = sqDistance;
				}
			}

			return nfound;
		}

		public float squaredDistance(float x1, float y1, float x2, float y2) {
			return ((x1-x2)*(x1-x2) + (y1-y2)*(y1-y2));
		}

		public void radialLayout() {
			ArrayList queue = new ArrayList();
			if ( source != null ) {
				//reset all distances
				graphenum = nodes.elements();
				while ( graphenum.hasMoreElements() ) {
					Node n = ((Node)graphenum.nextElement());
					// 99999 marks a node the search has not reached yet.
					n.d = INT_MAX;
					n.parent = null;
				}

				//do a breadth first search of all nodes
				source.d = 0;
				queue.add(source);

				while (queue.size() > 0) {
					Node n = (Node) queue.remove(0);

					graphenum = n.links.elements();
					while ( graphenum.hasMoreElements() ) {
						Link l = (Link) graphenum.nextElement();
						// Only connection type 1000 forms the tree. Other types never affect
						// layout. d stays INT_MAX for unvisited nodes, and each node is queued
						// once.
						if (l.connectionType == 1000) {
							Node n2;
							if (l.node1 == n)
								n2 = l.node2;
							else
								n2 = l.node1;

							if (n2.d == INT_MAX) {
								n2.d = n.d+1;
								n2.parent = n;
								queue.add(n2);
							}
						}
					}
				}

				//all node distances are now popuated
				//time to figure out the spacing of each node
				source.getNumberOfLeaves();

				//using the three pieces of information, recursively calculate position
				source.place(0, TWO_PI);

				//put any unconnected nodes away from scren
				graphenum = nodes.elements();
				while ( graphenum.hasMoreElements() ) {
					Node n = ((Node)graphenum.nextElement());
					// Nodes outside the type-1000 tree are parked at 99999. nodeTransition leaves
					// them there.
					if ( n.parent == null && graph.source != n )
						n.changePosition(FLT_MAX, FLT_MAX);
				}

				//set flag
				screenDirty = true;
			}
		}

		public void nodeTransition() {
			float fraction, dx, dy;
			// The transition frame runs 0 to 10 before reset, so the fraction runs 0.0 to 1.0 and
			// the last step lands exactly on the target.
			fraction = (float)transitionFrame / totalTransitionFrames;

			graphenum = nodes.elements();
			while ( graphenum.hasMoreElements() ) {
				Node n = (Node) graphenum.nextElement();
				if ( n.parent == null && source != n )
					continue; //unconnected nodes stay away from screen
				dx = (n.afterx-n.beforex);
				dy = (n.aftery-n.beforey);
				n.x = n.beforex + fraction*dx;
				n.y = n.beforey + fraction*dy;
			}
		}

		Graph() {
			nodes = new Hashtable(200);
			links = new Hashtable(500);
			shownodeid = true;
		}
	}


	/**
	 * The Node contains the links to other nodes, keyed by the other
	 * node's id and the connection type.
	 */
	class Node {
		String id;
		float beforex,beforey,x,y, afterx, aftery;
		boolean active;
		int nodecolor;
		Hashtable links;
		Enumeration nodeenum;
		Node parent;
		int numLeaves;
		int d;

		//create a connection to another node
		public boolean connect(Node n, int con) {
			if (n == null || n == this || !n.active)
				return false;
			boolean hasThisConnection = false;
			// Both ends key the link by the other node's id and the type. A later connect in the
			// reverse direction finds the key and adds no second Link. It still returns true.
			String key = n.id + '-' + con;
			Object v = links.get(key);
			if ( v != null )
				hasThisConnection = true;
			if ( !hasThisConnection ) {
				Link l = new Link(this, n, con);
				links.put(n.id + '-' + con, l);
				n.links.put(id + '-' + con, l);

				graph.radialLayout();
			}
			return true;
		}

		//remove a connection to another node
		public boolean disconnect(Node n, int con) {
			if ( n == null || n == this )
				return false;
			graph.links.values().remove(links.get(n.id + '-' + con));
			links.remove(n.id + '-' + con);
			n.links.remove(id + '-' + con);
			return true;
		}

		//add messages to the link to another node
		public boolean sendMessage(Node n, int con,int num) {
			if ( n == null || !n.active || n == this)
				return false;
			Link l;
			l = (Link) links.get(n.id + '-' + con);
			if (l != null) {
				l.messages += num;
				return true;
			} else
				return false;
		}

		//deactivate this node and drop its links
		public boolean deactivate() {
			if (!this.active)
				return false;
			nodeenum = links.keys();
			String otherNodeId, key;
			// The source passes to a tree child if one is linked. Otherwise Graph.add makes the
			// next added node the source.
			if (graph.source == this)
				graph.source = null;
			while ( nodeenum.hasMoreElements() ) {
				key = (String) nodeenum.nextElement();
				// This relies on node ids containing no '-'. The first '-' must separate the id
				// from the type.
				otherNodeId = key.substring(0, key.indexOf('-'));
				//the centre passes to a child in the tree, else to the next node added
				if (graph.source == null && graph.getNode(otherNodeId).parent == this)
					graph.source = graph.getNode(otherNodeId);
				//the other node keys its link by this node's id and the same connection type
				graph.getNode(otherNodeId).links.remove(id + key.substring(key.indexOf('-')));
			}
			// The node stays in the node table, inactive and without links. drawMe and link
			// drawing skip it.
			graph.links.values().removeAll(links.values());
			links.clear();
			active = false;
			return true;
		}

		public void drawMe() {
			if (active) {
				//id is formatted as xxx.xxx.xxx.xxx:yyyy
				String s = id.substring(0, id.indexOf(':'));
				fill(nodeidblack);
				strokeJoin(ROUND);
				strokeCap(ROUND);
				smooth();
				stroke(blue);
				strokeWeight(20);
				beginShape(POINTS);
				vertex(x,y);
				endShape();
				if (graph.shownodeid) {
					text(s, x+10, y-10);
				}
			}
		}

		public void changePosition(float newx, float newy) {
			x = newx;
			y = newy;
			screenDirty = true;
		}

		public void clearlinks() {
			nodeenum = links.elements();
			while ( nodeenum.hasMoreElements() )
				((Link)nodeenum.nextElement()).messages = 0;
		}

		public int getNumberOfChildren() {
			int number = 0;
			Node n2;

			nodeenum = links.elements();
			while ( nodeenum.hasMoreElements() ) {
				Link l = (Link)nodeenum.nextElement();
				if (l.connectionType == 1000) {

					if (l.node1 == this)
						n2 = l.node2;
					else
						n2 = l.node1;

					if (n2.parent == this) {
						number++;
					}
				}
			}
			return number;
		}

		public int getNumberOfLeaves() {
			numLeaves = 0;
			if  (this.getNumberOfChildren() == 0) {
				numLeaves = 0;
				// A leaf stores 0 but reports 1 to its parent. place() therefore treats a stored 0
				// as one leaf.
				return 1;
			}

			Node n2;
			nodeenum = links.elements();
			while ( nodeenum.hasMoreElements() ) {
				Link l = (Link)nodeenum.nextElement();
				if (l.connectionType == 1000) {

					if (l.node1 == this)
						n2 = l.node2;
					else
						n2 = l.node1;

					if (n2.parent == this) {
						numLeaves += n2.getNumberOfLeaves();
					}
				}
			}
			return numLeaves;
		}

		//places this node in the middle of its angular range and
		//splits the range among its children by their number of leaves
		public void place(float beginangle, float endangle) {
			float arclength = endangle - beginangle;
			// The distance from the centre is radial_radius times the hop count. Example: radius
			// 80 at depth 2 gives 160 pixels, at the middle angle of the node's range.
			float xpos = graph.radial_radius * this.d * cos(beginangle + (arclength/2)) + window_width/2;
			float ypos = graph.radial_radius * this.d * sin(beginangle + (arclength/2)) + window_height/2;

			Node n2;

			if (!transitionMode) {
				changePosition(xpos, ypos);
			} else {
				beforex = x;
				beforey = y;
				afterx = xpos;
				aftery = ypos;
			}

			nodeenum = links.elements();
			while ( nodeenum.hasMoreElements() ) {
				Link l = (Link)nodeenum.nextElement();
				if (l.connectionType == 1000) {

					if (l.node1 == this)
						n2 = l.node2;
					else
						n2 = l.node1;

					if (n2.parent == this) {
						int childLeaves = n2.numLeaves;
						if ( childLeaves == 0)
							childLeaves = 1;
						// Each child gets a share of the arc in proportion to its leaves. Example:
						// one leaf child and one child with 2 leaves under a 2π source get 2π/3
						// and 4π/3.
						float newarclength = ((float)childLeaves / this.numLeaves) * arclength;
						n2.place(beginangle, beginangle + newarclength);
						beginangle += newarclength;
					}
				}
			}
		}

		Node(String id) {
			numLeaves = 0;
			parent = null;
			d = INT_MAX;
			this.id = id;
			links = new Hashtable(10);
			nodecolor = color((int)random(0,255), (int)random(0,255), (int)random(0,255));
			x = FLT_MAX;
			y = FLT_MAX;
			beforex = FLT_MAX;
			beforey = FLT_MAX;
			afterx = FLT_MAX;
			aftery = FLT_MAX;
			active = true;
		}
	}


	/**
	 * The directed Link from node1 to node2
	 */
	class Link {
		Node node1, node2;
		int messages, connectionType;
		public void drawMe() {
			if (node1.active && node2.active) {
				//most of time, just black
				int colorToUse = black;

				//overwrite with the color for every type of connection
				if (connectionType == 1000) //parent-child tree connection
					colorToUse = red;

				// Only type-1000 links are drawn. Non-tree links show only when showAllConnections
				// is on.
				if (connectionType == 1000)
					if (node1.parent == node2 || node2.parent == node1 || graph.showAllConnections) {
						strokeJoin(ROUND);
						strokeCap(ROUND);
						smooth();
						stroke(colorToUse);
						strokeWeight(1);
						beginShape(LINES);
						vertex(node1.x, node1.y);
						vertex(node2.x, node2.y);
						endShape();
					}
			}
		}

		Link(Node node1, Node node2, int connection) {
			this.node1 = node1;
			this.node2 = node2;
			messages = 0;
			this.connectionType = connection;
			graph.add(this);
		}
	}

}
