/*
 * Replays a log of timestamped commands to build and animate a node-link graph in a Processing
 * window. On each frame, draw() asks CommandRunner to release due commands from its list into a
 * queue and, on some frames, run that queue. It then lets Graph run a spring layout while its
 * arranges counter is positive, and repaints only when screenDirty is set. Commands create, link,
 * unlink, message and deactivate Nodes. A Link registers itself in the Graph's link table, while
 * each Node keeps its own table of links keyed by neighbour id, so both tables must change
 * together. Keys pan, zoom and change replay speed, and the mouse drags the nearest node.
 */
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import processing.core.PApplet;
import processing.core.PFont;

public class graphviewer extends PApplet {

int window_width = 800;
int window_height = 600;
int framesPerSecond = 20;
int xtranslate = 0;
int ytranslate = 0;
/**
 * Zoom factor used to scale drawing and to divide mouse coordinates back into graph space;
 * keyPressed keeps it at 0.1 or more.
 */
float ztranslate = 1;
Graph graph = new Graph();
CommandRunner cmdrunner;
/**
 * Set by command execution, layout steps, key presses and node drags; draw clears it after
 * repainting.
 */
boolean screenDirty = true;																//we only update the screen if this is true
long frameNumber = 0;														//current draw loop frame
int black = color(0,0,0);
int sand = color(221,221,204);
int nodeidblack = color(0,0,0,150);
int white = color(250,250,250);
int red = color(200,0,0);
int green = color(0,200,0,190);
int blue = color(0,0,200,200);
int gray = color(190,190,190);
int purple = color(190,15,140);
PFont myFont;

public void setup () {
	size(window_width,window_height);																		
	frameRate(framesPerSecond);
	textFont( loadFont("Verdana-12.vlw"), 12.0f );
	cmdrunner = new CommandRunner("command.log");
}		

public void draw() {
	// Commands run before layout, and a dragged node is placed after layout, so the mouse position
	// wins over the spring forces for this frame.
	cmdrunner.execute();
	graph.arrange();
	if ( graph.selectedNode != null ) 
		graph.selectedNode.changePosition( (int)((mouseX - xtranslate) / ztranslate), (int)((mouseY - ytranslate) / ztranslate) );
	if (screenDirty ) {
		// Background and legend are drawn before translate and scale so they stay fixed on screen;
		// translate comes before scale so panning is in screen pixels.
		background( sand );
		drawLegend();
		translate( xtranslate, ytranslate );
		scale( ztranslate );
		// Links are drawn first so node dots cover their ends.
		graph.drawLinks();
		graph.drawNodes();
		screenDirty = false;
	}
	frameNumber++;
}

class CommandRunner {
	/**
	 * Timestamp units released per second of animation; halved or doubled by the Z and X keys.
	 */
	float dataPerSecond = 5;
	float secondsUntilRedraw = 0.1f;
	/**
	 * Commands with timestamp below executeTime plus the step are due; starts at the first loaded
	 * command's timestamp.
	 */
	int executeTime = 0; //time index to run
	int frameCounter = 0;
	ArrayList commands;
	ArrayList queue;
	
	CommandRunner( String filename ) {
		commands = new ArrayList(0);
		queue = new ArrayList(0);
		loadCommands( filename );
		if ( commands.size() > 0 )
			executeTime = ((Command)commands.get(0)).timestamp;
	}
	
	//called every frame; queues commands at the rate given by dataPerSecond.
	public void execute() {
		// Either several timestamp units per frame, or one unit every nextValid frames. For
		// example, 40 per second at 20 fps gives 2 per frame; 5 per second gives nextValid 4, so
		// frames pass with counter 0, 1 and 2 and the fourth releases one unit. 7 per second gives
		// (int)2.857 = 2, so the rate rounds up to 10 per second.
		int ntoadd = 1;
		int nextValid = 0;
		if ( dataPerSecond >= framesPerSecond )
			ntoadd = (int)(dataPerSecond / framesPerSecond); 
		else {
			ntoadd = 1;
			nextValid = (int)( 1 / (dataPerSecond / framesPerSecond) );
			if ( frameCounter < (nextValid - 1) ) {
				frameCounter++;
				// The queue may still be run on a skipped frame; only releasing new commands
				// waits.
				runAndRedraw();
				return;
			}
		}
		dumpIntoQueue( ntoadd );
		frameCounter = 0;
		runAndRedraw(); 
	}
	
	//add all commands timestamped < executeTime into queue;
	public void dumpIntoQueue( int nstamps ) {
		// With no commands left, executeTime stops advancing.
		if ( commands.size() == 0 )
			return;
		Command cur = (Command)commands.get(0);
		while ( true ) {
			// Stops at the first later timestamp, so commands must appear in the file in ascending
			// timestamp order; earlier ones found later in the list are released late. Example:
			// executeTime 10 and step 1 release stamps below 11, then executeTime becomes 11.
			if ( cur.timestamp < ( executeTime + nstamps ) ) {
				queue.add( cur );
				commands.remove(0);
				if ( commands.size() == 0 ) 
					break;
				cur = (Command)commands.get(0);
			} else 
				break;
		}
		executeTime += nstamps;
	}
	
 	//only redraw screen when secondsUntilRedraw is reached.
	public void runAndRedraw() {
		if ( queue.size() > 0 ) {
			// With 0.1 seconds at 20 fps this is 2, so queued commands run only on even frame
			// numbers and pile up in between; the floor of 1 keeps the modulo from dividing by
			// zero.
			int frmsuntilrdw = (int)(secondsUntilRedraw * framesPerSecond);
			if ( frmsuntilrdw < 1 )
				frmsuntilrdw = 1;
			if ( frameNumber % frmsuntilrdw == 0 ) {
				runQueueAndClear();
				screenDirty = true;
			}
		}
	}
	
	public void runQueueAndClear() {
		// Commands run in release order and their results are ignored.
		for ( int i = 0; i < queue.size(); i++ ) {
			((Command)(queue.get(i))).execute();
		}
		queue.clear();
	}
	
	public void speedUp() {
		dataPerSecond *= 2;
		println( "Simulation Speed = " + dataPerSecond + "x" );
	}
	
	public void slowDown() {
		dataPerSecond /= 2;
		println ( "Simulation Speed = " + dataPerSecond + "x" );
	}
	
	public void loadCommands( String filename ) {
		String[] file = loadStrings( filename );
		// Lines that fail validation are dropped silently; the rest keep file order.
		for ( int i = 0; i < file.length; i++ ) {
			Command cur = new Command( file[i] );
			if ( cur.isValid )
				commands.add( cur );
		}
	}
}
	
class Command {
	int timestamp;
	String nodeid;
	String action;
	String param1;
	String param2;
	boolean isValid;
	String originaltext;
	
	/**
	 * Expects whitespace-separated "timestamp nodeid action [param1] [param2]"; tokens past the
	 * fifth are ignored and the action is lowercased.
	 */
	Command( String s ) {
		originaltext = s.trim();
		StringTokenizer st = new StringTokenizer(originaltext);
		if (st.hasMoreTokens())  
			timestamp = stringToInt( st.nextToken() );
		if (st.hasMoreTokens()) 
			nodeid = st.nextToken();
		if (st.hasMoreTokens()) 
			action = st.nextToken().toLowerCase();
		if (st.hasMoreTokens()) 
			param1 = st.nextToken();
		if (st.hasMoreTokens()) 
			param2 = st.nextToken();
		isValid = testValidity();
	}
	
	/**
	 * activate and deactivate take no parameters, connect and disconnect exactly one, and
	 * sendmessage a target plus a non-negative count. "12 a sendmessage b 3" passes, while "12 a
	 * connect b c" fails. A non-numeric timestamp becomes -1 and fails.
	 */
	public boolean testValidity() {
		if ( timestamp < 0 ) 
			return false;
		if ( nodeid == null )
			return false;
		if ( action == null )
			return false;
		if ( action.equals( "activate" ) ) {
			if ( param1 == null && param2 == null )
				return true;
		} else if ( action.equals( "connect" ) ) {
			if ( param1 != null && param2 == null )
				return true;
		} else if ( action.equals( "disconnect" ) ) {
			if ( param1 != null && param2 == null )
				return true;
		} else if ( action.equals( "sendmessage" ) ) {
			if ( param1 != null && stringToInt(param2) > -1 )
				return true;
		} else if ( action.equals( "deactivate" ) ) {
			if ( param1 == null && param2 == null )
				return true;
		}
		return false;
	}
	
	public boolean execute() {
		if ( !isValid )
			return false;
		if ( this.action.equals( "activate" ) )
			return addNode( nodeid );
		else if ( this.action.equals( "connect" ) )
			return connectNodes( nodeid, param1 );
		else if ( this.action.equals( "disconnect" ) )
			return disconnectNodes( nodeid, param1 );
		else if ( this.action.equals( "sendmessage" ) )
			return sendMessage( nodeid, param1, stringToInt(param2) );
		else if ( this.action.equals( "deactivate" ) )
			return deactivateNode( nodeid );
		return false;
	}
	
	//------------COMMANDS-------------------
	public boolean addNode( String id ) {
		// A new id gets a new Node; adding any node through graph.add restarts 15 layout frames.
		if ( graph.getNode(id) == null ) {
			graph.add( new Node( id ) );
			return true;
		}
		// An existing active node is not added twice; an inactive one is revived and put back
		// under the same key.
		if ( graph.getNode(id).active )
			return false;
		graph.getNode(id).active = true; //a deactivated node comes back, without its old links
		graph.add( graph.getNode(id) );
		return true;
	}
	
	public boolean connectNodes( String id1, String id2 ) {
		Node one = graph.getNode(id1);
		Node two = graph.getNode(id2);
		if ( one == null ) addNode( id1 );
		if ( two == null ) addNode( id2 );
		//missing nodes are only added here; a connection is made
		//only when both nodes existed already.
		if ( one != null && two != null )
			return one.connect( two );
		return false;
	}
	
	public boolean disconnectNodes( String id1, String id2 ) {
		// Unlike connect, disconnect and sendmessage never create missing nodes.
		Node one = graph.getNode(id1);
		Node two = graph.getNode(id2);
		if ( one != null && two != null )
			return one.disconnect( two );
		return false;
	}
	
	public boolean sendMessage( String id1, String id2, int nmessages ) {
		Node one = graph.getNode(id1);
		Node two = graph.getNode(id2);
		if ( one != null && two != null )
			return one.sendMessage( two, nmessages );
		return false;
	}
	
	public boolean deactivateNode( String id ) {
		Node node = graph.getNode(id);
		if ( node == null ) 
			return false;
		return node.deactivate();
	}
	
	//-----------TOOLS---------------------
	public int stringToInt( String a ) {
		// -1 doubles as the failure value, so a literal "-1" cannot be told apart from bad input.
		if ( a == null )
			return -1;
		try {
			return Integer.parseInt(a.trim());
		} catch( NumberFormatException e ) {
			return -1;
		}
	}
}

class Graph {
	/**
	 * Nodes keyed by id; inactive nodes stay here so they can be revived.
	 */
	Hashtable nodes;
	/**
	 * Links keyed "creatorId-otherId" in the order the link was made.
	 */
	Hashtable links;
	Node selectedNode;
	boolean shownodeid = true;
	
	Enumeration graphenum; //general use
	Enumeration secondenum; //general use
	int arranges;
	
	Graph() { 
		nodes = new Hashtable( 200 );
		links = new Hashtable( 500 );
	}
	
	public void add( Node node ) {
		nodes.put( node.id, node );
		// The first node is pinned at the window centre; fixed nodes take forces but are never
		// moved by arrange.
		if ( nodes.size() == 1 ) {
			node.fixed = true;
			node.x = window_width / 2;
			node.y = window_height / 2;
		}
		arranges = 15;
	}
	
	public void add( Link link ) {
		String key = link.node1.id + "-" + link.node2.id;
		links.put( key, link );
	}
	
	public Node getNode( String key ) {
		return (Node)nodes.get(key);
	}
	
	public int numNodes() {
		return nodes.size();
	}
	
	public void drawNodes() {
		Node cur;
		graphenum = nodes.elements();
		while ( graphenum.hasMoreElements() ) {
			cur = (Node)graphenum.nextElement();
			cur.drawMe();
		}
	}
	
	public void drawLinks() {
		Link cur;
		graphenum = links.elements();
		while ( graphenum.hasMoreElements() ) {
			cur = (Link)graphenum.nextElement();
			cur.drawMe();
		}
	}
	
	public Node getClosestNode( int x, int y ) {
		// Compared with squared distances, so only nodes within about 14 units (sqrt of 200) in
		// graph coordinates are picked; otherwise null.
		int closestdist = 200;
		Node cur;
		Node closest = null;
		int curval;
		graphenum = nodes.elements();
		while ( graphenum.hasMoreElements() ) {
			cur = (Node)graphenum.nextElement();
			curval = squaredDistance( cur.x, cur.y, x, y );
			if ( curval < closestdist ) {
				closestdist = curval;
				closest = cur;
			}
		}
		return closest;
	}
	
	// method to determine graph layout
    public void arrange() {
		if ( arranges <= 0 ) return;
		Node cura, curb;
		Link curlink;
		graphenum = links.elements();
		while ( graphenum.hasMoreElements() ) {
  			// calculate spring forces
  			// get spring length
  			curlink = (Link)graphenum.nextElement();
  			cura = curlink.node1;
			curb = curlink.node2;
			double dx = cura.x - curb.x;
			double dy = cura.y - curb.y;
			double l = Math.sqrt((dx*dx + dy*dy));
			// Spring pull toward rest length len. Example: len 150, l 300 and dx 300 give F =
			// -150/900, so fx is -50 and the two ends move toward each other.
			double F = (curlink.len - l)/(l * 3);
			double fx = F * dx;
			double fy = F * dy;
			cura.dx += fx; cura.dy += fy;
			curb.dx -= fx; curb.dy -= fy;
		}
		
		graphenum = nodes.elements();
		while ( graphenum.hasMoreElements() ) {
  			// calculate repulsive forces
  			cura = (Node)graphenum.nextElement();
  			double dfx = 0;
  			double dfy = 0;
			secondenum = nodes.elements();
  			while ( secondenum.hasMoreElements() ) {
  				curb = (Node)secondenum.nextElement();
				if (cura == curb) continue;
      			double dx = cura.x - curb.x;
				double dy = cura.y - curb.y;
				double l = dx*dx + dy*dy;
      			// Only pairs closer than 100 units (squared 10000) repel, each adding an
      			// inverse-distance push away from the other node.
      			double D = 10000; // magic number to limit range
				if (l == 0) {
					// should calculate unit vector for Dcurb and accumulate, rather than using
					//this fudge here
					dfx += Math.random();
					dfy += Math.random();
					continue;
				}
				if (l < D) {
	  				dfx += dx/l;
	  				dfy += dy/l;
				}
			}
  			double dlen = dfx*dfx + dfy*dfy;
			if (dlen > 0) {
  				// Dividing by half the length rescales the summed push to length 2, however many
  				// neighbours contributed.
  				dlen = Math.sqrt(dlen) / 2;
  				cura.dx += dfx/dlen;
	  			cura.dy += dfy/dlen;
			}
		}

		graphenum = nodes.elements();
		while ( graphenum.hasMoreElements() ) {
  			cura = (Node)graphenum.nextElement();
			if (!cura.fixed) {
  				// Movement per step is clamped to 5 units on each axis, and velocities are halved
  				// afterwards as damping.
  				cura.x += Math.max(-5, Math.min(5, cura.dx));
  				cura.y += Math.max(-5, Math.min(5, cura.dy));
			}
  			cura.dx /= 2;
			cura.dy /= 2;
		}
		screenDirty = true;
		// Each call uses up one of the frames granted by add or the R key.
		arranges--;
    } 
}

class Node {
	String id;
	int x, y;
	boolean active;
	int nodecolor;
	/**
	 * Shares the same Link objects with the neighbour's table and graph.links.
	 */
	Hashtable links = new Hashtable(10); //links with other nodenames as keys.
	Enumeration nodeenum;
	
	double dx, dy;
	boolean fixed = false;
	
	Node( String s ) {
		id = s;
		nodecolor = color( (int)random(0,255), (int)random(0,255), (int)random(0,255) );
		// Random start inside [20, width-70) by [100, height-20).
		x = (int)random( 20, window_width - 70 );
		y = (int)random( 100, window_height - 20 );
		active = true;
	}
	
	//connect with another node if it exists and isnt already connected.
	public boolean connect( Node n ) {
		// Returns true also when the link already exists; the new Link registers itself in
		// graph.links.
		if ( n == null || n == this || !n.active )
			return false;
		boolean exists = false;
		if ( this.links.get( n.id ) != null ) {
			exists = true;
		}
		
		Link newlink;
		if ( !exists ) {
			newlink = new Link( this, n );
			this.links.put( n.id, newlink );
			n.links.put( this.id, newlink );
		}
		return true;
	}
	
	//if it exists, remove from hashtable.  since we have the hashtable from the two nodes,
	//this will be fast
	public boolean disconnect( Node n ) {
		if ( n == null || n == this )
			return false;
		// Returns true even when the nodes were not linked.
		graph.links.values().remove( this.links.get( n.id ) );
		this.links.remove( n.id );
		n.links.remove( this.id );
		return true;
	}
	
	//adds the messages to the link with n, if there is one.
	public boolean sendMessage( Node n, int numMessages ) {
		if ( n == null || !n.active || n == this || numMessages < 0 )
			return false;
		Link l = (Link)links.get( n.id );
		if ( l != null ) {
			// Message counts accumulate on the shared link and drive its red colour.
			l.messages += numMessages;
			return true;
		}
		return false;
	}
	
	//cuts all node connections
	public boolean deactivate() {
		if ( !active ) 
			return false;
		String lnodeid;
		nodeenum = links.keys();
		while ( nodeenum.hasMoreElements() ) {
			lnodeid = (String)nodeenum.nextElement();
			// Each neighbour must still be in graph.nodes; the node itself stays there as
			// inactive.
			graph.getNode( lnodeid ).links.remove( this.id );
		}
		graph.links.values().removeAll( links.values() );
		links.clear();
		active = false;
		return true;
	}
	
	public void drawMe() {
		if ( !active ) return;
		
		fill(nodeidblack);
		strokeJoin(ROUND);
		strokeCap(ROUND);
		smooth();
		
		stroke( blue );
		// A 20-pixel point with round caps draws as a filled dot.
		strokeWeight( 20 );
		beginShape( POINTS );
		vertex( x, y );
		endShape();
		if ( graph.shownodeid ) {
			text( id, x + 10, y - 10 );
		}
	}
	
	public void changePosition( int newx, int newy ) {
		x = newx;
		y = newy;
		screenDirty = true;
	}
	
	public void clearlinks() {
		Link cur;
		// Zeroes the message count on every link of this node.
		nodeenum = links.elements();
		while ( nodeenum.hasMoreElements() ) {
			cur = (Link)nodeenum.nextElement();
			cur.messages = 0;
		}
	}
}

class Link {
	Node node1, node2;
	int messages;
	/**
	 * Integer division: 600/4 gives a rest length of 150.
	 */
	double len = window_height / 4;
	
	Link( Node n1, Node n2 ) {
		node1 = n1;
		node2 = n2;
		messages = 0;
		graph.add( this );
	}
	
	public void drawMe() {
		int col;
		// Five red levels per message, capped at 255, e.g. 10 messages give 50 and 60 give 255.
		// Links with no messages are black when touching the selected node, otherwise gray.
		int temp = messages * 5;
		if ( temp > 255 ) 
			temp = 255;
		col = color( temp, 0, 0 );
		if ( temp == 0 ) {
			if ( graph.selectedNode == node1 || graph.selectedNode == node2 ) 
				col = black;
			else
				col = gray;
		}
		strokeJoin(ROUND);
		strokeCap(ROUND);
		smooth();
		stroke( col );
		strokeWeight( 1 );
		beginShape( LINES );
		vertex( node1.x, node1.y );
		vertex( node2.x, node2.y );
		endShape();
	}
}

//------------C-O-N-T-R-O-L-S---------------

public void keyPressed() {
	screenDirty = true;
	
	//-1 means non ASCII is true. 
	if ( key == CODED ) { 
		// Panning moves the picture opposite to the arrow, 30 pixels per press.
		if ( keyCode == UP ) ytranslate += 30;
		if ( keyCode == DOWN ) ytranslate -= 30;
		if ( keyCode == LEFT ) xtranslate += 30;
		if ( keyCode == RIGHT ) xtranslate -= 30;
	} else {
		if ( key == '=' || key == '+' ) ztranslate += .1f;
		if ( key == '-' || key == '_' ) {
			ztranslate -= .1f;
			if ( ztranslate < .1 ) ztranslate = .1f;
		}
		if ( key == 'v' || key == 'V' ) graph.shownodeid = !graph.shownodeid;
		if ( key == 'z' || key == 'Z' )  cmdrunner.slowDown();
		if ( key == 'x' || key == 'X' ) cmdrunner.speedUp();
		// R grants 20 more layout frames.
		if ( key == 'r' || key == 'R' ) graph.arranges += 20;
	}
}

public void mousePressed() {
	// Selects the nearest node in graph coordinates; draw moves it with the mouse until release.
	graph.selectedNode = graph.getClosestNode( (int)((mouseX - xtranslate) / ztranslate), (int)((mouseY - ytranslate) / ztranslate) );
}

public void mouseReleased() {
	graph.selectedNode = null;
}

public int squaredDistance( int x1, int y1, int x2, int y2 ) {
	return ( (x1-x2)*(x1-x2)+(y1-y2)*(y1-y2) );
}

//----------DRAWING------------------

public void drawLegend() {
	// Drawn before translate and scale, so it stays in screen coordinates.
	fill(black);
	text( "Use the arrow keys to scroll", 30, 30 );
	text( "Press V to toggle node IDs.", 30, 50 );
	text( "Press Z to slow down, X to speed up the simulation.", 30, 70 );
}

static public void main(String args[]) {
   // The sketch is started by class name, which must match this class.
   PApplet.main(new String[] { "graphviewer" });
}
}
