/*
 * Runs a slot-car racing game as a MIDlet whose screens are driven by a numbered state machine.
 * setMainState calls onLeave for the old state and onEnter for the new one, and createDisplay
 * builds each screen from the packed menu_table. Menu commands come back through commandAction
 * into onCommand, which moves forward while pushing a history stack, shows an alert, or pops back.
 * Race states hand update, keys and painting to SlotRacingData. Best times, unlocked tracks and
 * options persist in RMS record stores, and all screen text comes from a localized string resource
 * read by getString.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SlotRacing extends MIDlet implements CommandListener
{
	// data for main menu
	private int				state = 0;
	private List				list;
	private Form				form;
	private Vector				fields, list_cmds;
	private Vector				state_history;
	private Vector				list_index;
	/**
	 * Packed table pair (v1, v2) of the screen createDisplay last built; onLeave reads its low
	 * bits to decide whether a form or list must be released.
	 */
	private int					state_t1, state_t2;
	
	/**
	 * Position in the track list restored when state 20 is entered again; set from the chosen
	 * track and reset to 0 once a car is picked.
	 */
	private int					lastTrackMenuIndex = 0;
	
	/**
	 * Index 0 gates playSound, index 1 sets the backlight in doLight, index 2 gates doVibra;
	 * persisted by saveOptions.
	 */
	public boolean[]			options;
	
	/**
	 * Shared scratch buffers reused by the loaders and the record-store readers and writers, so
	 * none of those methods may run nested inside another.
	 */
	private byte[]				data = null;
	private byte[]				bits = null;	
	private Image				hgLogo = null;
	private Image				slotLogo = null;
	/**
	 * Filled by loadImageBuffer with picWidth*picHeight-style pixel data read as shorts.
	 */
	public short[]				picBuffer = null;
	public int 					picWidth,picHeight;

	/**
	 * Cleared on each forwarded key press and set on release, so a held key reaches racingData
	 * only once.
	 */
	private boolean				keyClear = true;
	private Displayable			pending = null;
	private Canvas				gameCanvas = null;

	/**
	 * One row per track: Integer key, String name, Long best time in milliseconds (0 means no time
	 * yet).
	 */
	private Object[][]			trackData;
	/**
	 * One row per car: Integer key, String name.
	 */
	private Object[][]			carData;
	private int					trackId = 0;
	private long				highscore = 0;
	/**
	 * Number of tracks offered in the track menu; starts at 1 and grows as races are won.
	 */
	private byte				trackOpen = 1;
	
	// RMS data 
	private RecordStore			racingStorage = null;
	
	// time converters
	int mil = 0;
	/**
	 * Scratch values for longToTime, kept as fields and reset on each call.
	 */
	int milShort = 0;
	int sec = 0;
	int min = 0;
	long tmpTime = 0;
	byte tmpTimeVal = 0;

	//---------------------
	//	Menu Table
	//---------------------
	// packed GUI entries, two ints each
	private int[] menu_table =
	{
		16390,1,0,4098,2322,3,16842819,1027,
		34422899,1027,113,53,-16777163,53,16826595,1077,
		33554803,53,530,4,-16449243,1028,-16727915,1028,
		-16662283,1028,-16613211,2052,180390,10,-16760827,2052,
		-16596731,1028,0,4102,3890,7,16842819,1031,
		-16776907,7,-16777019,7,-16776859,7,0,4101,
		16384144,1032,32768064,1033,5394,20,16842819,1044,
		1554,30,17104963,1054
	};

	//---------------------
	//	String Table
	//---------------------
	public static byte[] text;

	//-----------------------
	//	Controls
	//-----------------------
	public boolean			alive;
	public boolean			running;

	//---------------------
	//	Racing Objects
	//---------------------
	private SlotRacingData	racingData = null;

	//-----------------------
	//	J2ME Methods
	//-----------------------
	public SlotRacing()
	{
		// Options default to on, so a missing or unreadable options record leaves every feature
		// enabled.
		System.gc();
		//-----------------------------------
		//		Determine Options
		//-----------------------------------
		options = new boolean[3];

		for(int i = 0; i < options.length; i++)
			options[i] = true;
		loadOptions();
		System.out.println("Compiled on 07/11/03 12:41:50");
		

		// Falls back to the "en" resource when the device locale has no string file; without any
		// text the app exits.
		getTextFile(System.getProperty("microedition.locale"));
		if(text==null)
		{
			getTextFile("en");
			if(text==null)
				destroyApp(true);
		}

		state_history = new Vector();
		list_index = new Vector();


		try
		{
			//-----------------------------------
			//		 track Data
			//-----------------------------------
			data = loadFileData("/data/tl.dat");
			if(data!=null)
			{
				int pos = 0;
				// Track list format: one count byte, then per track a 4-byte key, a name length in
				// characters and that many two-byte characters.
				byte numTracks = data[pos++];
				trackData = new Object[numTracks][3];
				for(int t=0;t<numTracks;t++)
				{
					int trackKey = BitFunc.byteToInt(data,pos,4);
					pos += 4;
					byte nameLength = data[pos++];
					StringBuffer buffer = new StringBuffer();
					for(int c=0;c<nameLength;c++)
					{
						// Each character is two bytes, high byte first; adding 256 and taking mod
						// 256 turns a signed byte into 0..255, e.g. bytes 0x00, 0x41 give 'A'.
						buffer.append((char)((((data[pos]+256)%256)<<8)|((data[pos+1]+256)%256)));
						pos += 2;
					}
					trackData[t][0] = new Integer(trackKey);
					trackData[t][1] = buffer.toString();
					// Best times start at 0 and are overwritten from the record store when state 8
					// is entered.
					trackData[t][2] = new Long(0);
					buffer = null;
				}
			}
			data = null;
			System.gc();
			
			//-----------------------------------
			//		 car data
			//-----------------------------------
			data = loadFileData("/data/cl.dat");
			if(data!=null)
			{
				int pos = 0;
				// Car list uses the same layout as the track list but keeps no time column.
				byte numCars = data[pos++];
				carData = new Object[numCars][2];
				for(int t=0;t<numCars;t++)
				{
					int carKey = BitFunc.byteToInt(data,pos,4);
					pos += 4;
					byte nameLength = data[pos++];
					StringBuffer buffer = new StringBuffer();
					for(int c=0;c<nameLength;c++)
					{
						buffer.append((char)((((data[pos]+256)%256)<<8)|((data[pos+1]+256)%256)));
						pos += 2;
					}
					carData[t][0] = new Integer(carKey);
					carData[t][1] = buffer.toString();
					buffer = null;
				}
			}			
			racingData = new SlotRacingData(this);
			System.gc();
		}
		catch(Exception exc)
		{
			destroyApp(true);
		}
	}

	protected void startApp()
	{
		//-----------------------------------
		//		running animation
		//-----------------------------------
		if(alive)
		{
			// A resume after pauseApp only restarts the loop flag; the current screen is kept.
			running = true;

			return;
		}
		
		//-----------------------------------
		//		starting
		//-----------------------------------
		if(state==0)
			setMainState(8);
	}

	protected void pauseApp()
	{
		//-----------------------------------
		//		pause animation
		//-----------------------------------
		running = false;
	}

	protected void destroyApp(boolean unconditional)
	{
		//-----------------------------------
		//		exit app
		//-----------------------------------
		notifyDestroyed();
	}

	//-----------------------
	//	Command Handler
	//-----------------------
	public void commandAction(Command command,Displayable displayable)
	{
		// Commands from a screen that is no longer current are ignored, which drops late events
		// from replaced displays.
		if(displayable!=currentDisplayable)
			return;
		
		// List selections map through list_cmds to the id stored for that row; other commands
		// carry their id in the priority field. Both are masked to 14 bits.
		if(command==List.SELECT_COMMAND)
			onCommand(((Integer)list_cmds.elementAt(list.getSelectedIndex())).intValue()&0x3fff,false);
		else
			onCommand(command.getPriority()&0x3fff,command.getCommandType()==Command.BACK);
	}

	//-----------------------
	//	History Handler
	//-----------------------
	private int findMenuIndex(int state)
	{
		// Each entry packs state<<8 | index; e.g. state 20 with row 3 is stored as 5123, and
		// 5123>>>8 gives 20 back.
		for(int i=0;i<list_index.size();i++)
		{
			if((((Integer)list_index.elementAt(i)).intValue()>>>8)==state)
				return i;
		}

		return -1;
	}

	private void setMenuIndex(int state,int index)
	{
		int mindex = index|(state<<8);

		int v = findMenuIndex(state);
		if(v==-1)
			list_index.addElement(new Integer(mindex));
		else
			list_index.setElementAt(new Integer(mindex),v);
	}

	private int getMenuIndex(int state)
	{
		int v = findMenuIndex(state);
		if(v==-1)
			return 0;

		// Only the low 8 bits hold the row, so remembered rows above 255 wrap.
		return (((Integer)list_index.elementAt(v)).intValue())&0xff;
	}

	public void pushHistory(int state)
	{
		state_history.addElement(new Integer(state));
	}

	private int popHistory()
	{
		// Callers must push before popping; an empty history makes lastElement throw.
		int v = ((Integer)state_history.lastElement()).intValue();
		state_history.removeElementAt(state_history.size()-1);
		return v;
	}

	//-----------------------
	//	State Logic
	//-----------------------
	public void setMainState(int nstate)
	{
		// Clearing state_t1 first makes onLeave skip releasing the previous form or list and
		// saving its selection.
		if(nstate==4)
		{
			state_t1 = 0;
			state_t2 = 0;
		}

		// onLeave must run while state and state_t1 still describe the old screen.
		onLeave();
		state = nstate;
		onEnter();
	}
	private Displayable currentDisplayable;
	/**
	 * Scans every table pair whose v2 low 10 bits equal the state and builds the screen in table
	 * order. Kind 0 is a canvas, 1 a form, 2 a list, 6 an alert; kind 3 adds a command and kind 5
	 * adds a text item to the form or list built earlier. Kind 3 entries therefore must follow the
	 * screen entry for the same state, or ret is still null.
	 */
	private Displayable createDisplay(int state)
	{
		Displayable ret = null;

		for(int i=0;i<menu_table.length;i+=2)
		{
			int v1 = menu_table[i];
			int v2 = menu_table[i+1];

			if(state==(v2&0x3ff))
			{
				switch(v1&0xf)
				{
				case 0:
					// The upper bits of v2 (0x3c00) are carried into ids so command ids keep the
					// same flag bits that onCommand tests, such as 0x400 and 0x800.
					ret = new SlotRacingCanvas(this,v1>>>14,(v2&0x3c00)|(v1>>4&0x3ff));
					state_t1 = v1;
					state_t2 = v2;
					break;

				case 1:
					form = new Form(getString(v1>>4&0x3ff));
					ret = form;
					ret.setCommandListener(this);
					fields = new Vector();
					state_t1 = v1;
					state_t2 = v2;
					break;

				case 2:
					{
						int menu = 0;
						// Bits 4-7 of v1 pick the list type: 1 implicit, 2 exclusive, 3 multiple;
						// any other value leaves 0, which is List.IMPLICIT.
						switch(v1>>4&0xf)
						{
							case 1:
								menu = List.IMPLICIT;
								break;
							case 2:
								menu = List.EXCLUSIVE;
								break;
							case 3:
								menu = List.MULTIPLE;
								break;
						}
						list = new List(getString(v1>>8&0x3ff),menu);
						list_cmds = new Vector();
						ret = list;
						ret.setCommandListener(this);
						state_t1 = v1;
						state_t2 = v2;
					}
					break;

				case 3:
					// Bit 24 of v1 marks a back command; the priority packs the target id so
					// commandAction can recover it.
					ret.addCommand(new Command(getString(v1>>4&0x3ff),(v1>>24&0x1) == 0x1?Command.BACK:Command.SCREEN,(v1>>>25<<13)|(v2&0x3c00)|(v1>>14&0x3ff)));
					break;

				case 5:
					{
						Image v = null;
						
						// form and list are nulled only in onLeave, so an item goes to whichever
						// screen was built last.
						if(form!=null)
						{
							if(v!=null)
								form.append(v);
							else
								form.append(getString(v1>>4&0x3ff));
						}
						else if(list!=null)
						{
							list.append(getString(v1>>4&0x3ff),v);
							// The row id keeps the flag bits from v2 so a selection can navigate
							// (0x400) or open an alert (0x800).
							list_cmds.addElement(new Integer((v1>>14&0x3ff)|(v2&0x3c00)));
						}
					}
					break;

				case 6:
					Alert alert = new Alert(getString(v1>>4&0x3ff));
					if(state == 1) {
						alert.setString(getString(1)+"\n"+"1.5");
					} else {
						alert.setString(getString(v1>>14&0x3ff));
					}					
					// Top byte of v1 counts 50 ms steps; e.g. 40 gives a 2000 ms alert, and 0
					// keeps it until dismissed.
					int delay = (v1>>>24)*50;
					alert.setTimeout(delay==0?Alert.FOREVER:delay);
					ret = alert;
					break;

				default:
					break;
				}
			}
		}

		// Only implicit lists restore their last row, clamped to the list size; an empty list
		// gives -1 and is skipped.
		if((ret instanceof List) && (state_t1>>4&0xf)==1)
		{
			int i = getMenuIndex(state);
			if(i>=list.size())
				i = list.size()-1;

			try
			{
				if(i>=0)
					list.setSelectedIndex(i,true);
			}
			catch(Exception exc)
			{
			}
		}

		return ret;
	}

	private void showAlert(int state)
	{
		// Alerts are shown without changing state or currentDisplayable, so commands from the
		// alert are ignored by commandAction.
		Display.getDisplay(this).setCurrent(createDisplay(state));
	}

	/**
	 * Reads a resource whose first four bytes give a length; the remaining length minus 4 bytes is
	 * returned, e.g. a header of 100 yields 96 bytes. Any failure, including a missing resource,
	 * returns null.
	 */
	public byte[] loadFileData(String filename)
	{
		byte[] ret = null;
		InputStream rs = null;
		
		try
		{
			rs = getClass().getResourceAsStream(filename);
			
			byte[] size = new byte[4];
			rs.read(size,0,size.length);
			int i = BitFunc.byteToInt(size,0,size.length);

			if(i>0)
			{
				ret = new byte[i-4];
				rs.read(ret,0,ret.length);
			}

			rs.close();
		}
		catch(Exception exc)
		{
			ret = null;
		}
		
		if(rs!=null)
			rs = null;

		return ret;
	}
	
	/**
	 * Header is width, height and byte size as 4-byte values, followed by size/2 shorts; e.g. size
	 * 200 gives 100 pixels.
	 */
	public void loadImageBuffer(String filename)
	{
		int pos = 0;
		byte[] data = loadFileData(filename);
		picWidth = BitFunc.byteToInt(data,pos,4); pos += 4;
		picHeight = BitFunc.byteToInt(data,pos,4); pos += 4;
		int size = BitFunc.byteToInt(data,pos,4); pos += 4;
		
		picBuffer = null;
		picBuffer = new short[size/2];
		for(int i=0;i<size/2;i++)
		{
		  picBuffer[i] = BitFunc.byteToShort(data,pos);
		  pos += 2;
		}
		data = null;
		System.gc();
	}

	//--------------------------------
	//	Daten Speichern
	//--------------------------------
	private void loadRecordStore()
	{
		// Record layout: tag 3 holds trackOpen in byte 1; tag 2 holds a 4-byte track key at 1 and
		// an 8-byte best time at 5.
		try
		{
			racingStorage = RecordStore.openRecordStore("SlotRacing",true);
			// A store with at most one record is treated as new and rewritten with the current
			// defaults.
			if(racingStorage.getNumRecords()>1)
			{
				RecordEnumeration records = racingStorage.enumerateRecords(null,null,false);
				data = records.nextRecord();
				while(data!=null)
				{
					switch(data[0])
					{
					case 2:
						trackId = BitFunc.byteToInt(data,1,4);
						highscore = BitFunc.byteToLong(data,5);
						// Times are matched by key, not by record order, so records for tracks no
						// longer listed are ignored.
						for(int i=0;i<trackData.length;i++)
						{
							if(((Integer)trackData[i][0]).intValue()!=trackId)
								continue;
							trackData[i][2] = null;
							trackData[i][2] = new Long(highscore);
							break;
						}
						break;

					case 3:
						trackOpen = data[1];
						break;

					default:
						break;
					}
					
					try
					{
						data = records.nextRecord();
					}
					catch(Exception exc)
					{
						data = null;
					}
				}
				records.destroy();
				racingStorage.closeRecordStore();
			}
			else
			{
				racingStorage.closeRecordStore();
				saveRecordStore();
			}
		}
		catch(Exception exc)
		{
			try{racingStorage.closeRecordStore();}catch(Exception e) {}
		}
	}

	private void saveRecordStore()
	{
		try
		{
			// The store is deleted and rebuilt each time so records never accumulate; a missing
			// store just raises an ignored exception.
			RecordStore.deleteRecordStore("SlotRacing");
		}
		catch(Exception exc)
		{
		}

		try
		{
			racingStorage = RecordStore.openRecordStore("SlotRacing",true);

			data = new byte[2];
			data[0] = 3;
			data[1] = trackOpen;
			racingStorage.addRecord(data,0,data.length);

			for(int i=0;i<trackData.length;i++)
			{
				// 13 bytes per track: tag, 4-byte key, 8-byte time, matching what loadRecordStore
				// decodes.
				data = new byte[13];
				data[0] = 2;
				bits = BitFunc.intToByte(((Integer)trackData[i][0]).intValue());
				System.arraycopy(bits,0,data,1,bits.length);
				
				bits = BitFunc.longToByte(((Long)trackData[i][2]).longValue());
				System.arraycopy(bits,0,data,5,bits.length);

				racingStorage.addRecord(data,0,data.length);
			}
			racingStorage.closeRecordStore();
		}
		catch(Exception exc)
		{
		}
	}

	void loadOptions()
	{
		try
		{
			racingStorage = RecordStore.openRecordStore("SlotRacing4",true);
			if(racingStorage.getNumRecords()>=1)
			{
				// Options live in their own store as one byte per option, 1 meaning on.
				data = racingStorage.getRecord(1);
				for(int i=0;i<data.length;i++)
				{
					if(data[i] == 1)
						options[i] = true;
					else
						options[i] = false;
				}
			}
			racingStorage.closeRecordStore();
		}
		catch(Exception exc)
		{
		}
	}


	void saveOptions()
	{
		try
		{
			RecordStore.deleteRecordStore("SlotRacing4");
			racingStorage = RecordStore.openRecordStore("SlotRacing4",true);
			data = new byte[options.length];
			for(int i=0;i<options.length;i++)
				data[i] = (options[i]==true)?(byte)1:(byte)0;
			racingStorage.addRecord(data,0,data.length);
			data = null;
			racingStorage.closeRecordStore();
		}
		catch(Exception exc)
		{
		}
	}

	/**
	 * Formats milliseconds as minutes:seconds:hundredths, e.g. 83456 gives mil 456, milShort 45,
	 * then 83 seconds split into sec 23 and min 1, so "01:23:45". Zero means no time recorded and
	 * prints dashes.
	 */
	private String longToTime(long time)
	{
		String s = new String();
		if(time==0)
			s = s + "--:--:--";
		else{
		mil = 0;
		milShort = 0; // hundredths of a second
		sec = 0;
		min = 0;
		tmpTime = time;
		mil = (int)tmpTime%1000;
		milShort = mil/10;
		tmpTime /= 1000;
		// calculate seconds
		if(tmpTime>0)
		{
			sec = (int)tmpTime%60;
			tmpTime /= 60;
			// calculate min
			if(tmpTime>0)
			{
				// Minutes are not capped; values of 100 or more print only their last two digits.
				min = (int)tmpTime;
			}
		}
		if(min<10)
			s = s + "0"+Integer.toString(min%10);
		else
			s = s + Integer.toString(min/10)+Integer.toString(min%10);
		s = s + ":";
		if(sec<10)
			s = s + "0"+Integer.toString(sec%10);
		else
			s = s + Integer.toString(sec/10)+Integer.toString(sec%10);
		s = s + ":";
		if(milShort<10)
			s = s + "0"+Integer.toString(milShort%10);
		else
			s = s + Integer.toString(milShort/10)+Integer.toString(milShort%10);
		}
		return s;		
	}

	//-----------------------
	//	Entering State
	//-----------------------
	private void onEnter()
	{
		System.gc();
		data = null;


		Object ret = null;
		if(state == 5 || state == 2)
		{
			//-----------------------------------
			//		canvas gui
			//-----------------------------------
			if(gameCanvas==null)
				gameCanvas = (Canvas)createDisplay(state);
			ret = gameCanvas;
		}
		else
		//-----------------------------------
		//		normal gui
		//-----------------------------------
		{
			ret = createDisplay(state);
		}



		//-----------------------------------
		//		state specific setup
		//-----------------------------------
		switch(state){

		case 2:
		case 5:
		case 6:
			System.gc();
			// Each race state resets the race data before its first update.
			racingData.reset();
			break;

		case 3:

			for(int i=0;i<trackData.length;i++)
			{

			// Each row gets id 255, which carries no navigation or alert bit and matches no action
			// in onCommand, so selecting a time does nothing.
			list.append(trackData[i][1]+"    " +longToTime(((Long)trackData[i][2]).longValue()),null);
			list_cmds.addElement(new Integer(255));
			}
			break;

		case 4:
			System.gc();
			break;
			
		case 7:
			// Options list check marks mirror the options array; onLeave reads them back.
			list.setSelectedFlags(options);
			break;

		case 8:
			playSound(0,1);
			// Best times and unlocks load here because state 8 is the first state entered.
			loadRecordStore();
			data = null;
			if(hgLogo==null){
				try{hgLogo = Image.createImage("/images/HG_Logo.png");}catch(Exception exc){}
			}			
			break;

		case 9:
			if(slotLogo==null){
				try{slotLogo = Image.createImage("/images/logo.png");}catch(Exception exc){}
			}
			break;
			
		case 11:
			racingData = null;
			System.gc();
			destroyApp(true);
			break;

		case 20:
			// Only unlocked tracks are listed, capped at the number of tracks; ids 100+i let
			// onCommand find the row again.
			int count = trackOpen>trackData.length?trackData.length:trackOpen;
			for(int i=0;i<count;i++)
			{
				list.append((String)trackData[i][1],null);
				list_cmds.addElement(new Integer(100+i));
			}
			list.setSelectedIndex(lastTrackMenuIndex,true);
			break;

		case 30:
			for(int i=0;i<carData.length;i++)
			{
				list.append((String)carData[i][1],null);
				// Ids 200+i map each row back to carData and also set the AI level in onCommand.
				list_cmds.addElement(new Integer(200+i));
			}
			break;
		}

		// Only a built screen is made current; states that produce none keep the previous display.
		if(ret!=null)
		{
			currentDisplayable = (Displayable)ret;
			Display.getDisplay(this).setCurrent((Displayable)ret);
		}

		data = null;
	}
	//-----------------------
	//	Leaving State
	//-----------------------
	private void onLeave()
	{
		switch(state){
		
			case 2:
			case 5:
			case 6:
		
				// Both flags must be set for the race to count; then the last unlocked track, if
				// raced, unlocks the next one.
				if(racingData.winTurn1&racingData.winTurn2){
		
					if(trackOpen<=trackData.length && (((Integer)trackData[trackOpen-1][0]).intValue())==racingData.trackID)
						trackOpen +=1;
					
					for(int i=0;i<trackData.length;i++)
					{
						if((((Integer)trackData[i][0]).intValue())!=racingData.trackID)
							continue;
						// The summed time of both runs replaces the best time when none is stored
						// or it is lower.
						if((((Long)trackData[i][2]).longValue()==0) | ((racingData.timeTurn1+racingData.timeTurn2)<((Long)trackData[i][2]).longValue()))
						{
							trackData[i][2] = null;
							trackData[i][2] = new Long(racingData.timeTurn1+ racingData.timeTurn2);
						}
						break;
					}
					
				}
				// Progress is saved on every exit from a race state, won or not.
				saveRecordStore();
				System.gc();
			break;
			
			case 7:
				// Option changes take effect on leaving the options list: saved, then the
				// backlight is updated.
				list.getSelectedFlags(options);
				saveOptions();
				doLight();
				break;

			case 8:
				// Logo images are dropped on leaving their state to free heap; onEnter reloads
				// them if the state returns.
				if(hgLogo!=null)
					hgLogo = null;
				System.gc();
				break;
				
			case 9:
				if(slotLogo!=null)
					slotLogo = null;
				System.gc();
				break;
			
		}

		switch(state_t1&0xf)
		{
		case 1:
			fields = null;
			form = null;
			break;

		case 2:
			// Saves the current row of an implicit list so createDisplay can restore it later.
			if(((state_t1>>4&0xf)==1)&&list!=null)
				setMenuIndex(state,list.getSelectedIndex());
			list = null;
			list_cmds = null;
			break;

		default:
			break;
		}
	}

	//-----------------------
	//	Commands
	//-----------------------
	public void onCommand(int id,boolean back)

	{

		// Bit 0x400 navigates to the state in the low 10 bits and records the current state for
		// going back; bit 0x800 shows an alert instead.
		if((id&0x400)!=0)
		{
			pushHistory(state);
			setMainState(id&0x3ff);
		}
		else
		if((id&0x800)!=0)
		{
			showAlert(id&0x3ff);
		}
		else
		if(!back&&id!=2)
		{
			try
			{
				switch(state)
				{
				case 4:
					racingData.gameType = id;
					break;

				case 20:
					// Ids were assigned as 100+row in onEnter, so subtracting 100 recovers the
					// track row.
					lastTrackMenuIndex = id-100;
					racingData.trackID = ((Integer)trackData[id-100][0]).intValue();
					setMainState(30);
					break;

				case 30:
					lastTrackMenuIndex = 0;
					racingData.playerCarID = ((Integer)carData[id-200][0]).intValue();
					// The opponent is the first car unless the player chose it, then the second,
					// so at least two cars are needed.
					racingData.otherCarID = ((Integer)carData[0][0]).intValue();
					if(racingData.playerCarID == racingData.otherCarID)
						racingData.otherCarID = ((Integer)carData[1][0]).intValue();
					racingData.aiLevel = id-200;
					setMainState(5);
					break;


				default:
					break;
				}
			}
			catch(Exception exc)
			{
			}
			
			switch(id&0x3ff)
			{
			case 0:
				// Id 0 clears every best time, saves, and reopens the times list.
				for(int i=0;i<trackData.length;i++)
				{
					trackData[i][2] = null;
					trackData[i][2] = new Long(0);
				}
				saveRecordStore();
				setMainState(3);
				break;

			case 1:
				destroyApp(true);
				break;
				
			}
			
		}
		else
		{
			// Going back forgets the remembered row, and clearing the list-type bits stops onLeave
			// from storing a new one.
			setMenuIndex(state,0);
			state_t1 &= ~0xf0;
			setMainState(popHistory());
		}
	}

	//-----------------------
	//	Main loop
	//-----------------------
	public void onRun()
	{
		switch(state)
		{
		case 2:
		case 5:
		case 6:

			racingData.update();
			break;

		default:
			break;
		}
	}

	//-----------------------
	//	Controls
	//-----------------------
	public void onKeyPressed(int id)
	{


		switch(state)
		{
		case 2:
		case 5:
		case 6:
			// Only the first press after a release is forwarded; further presses wait for
			// onKeyReleased.
			if(keyClear)
			{
				racingData.keyPressed(id);
				keyClear = false;
			}
			break;
		default:
			break;
		}
	}

	public void onKeyReleased(int id)
	{
		keyClear = true;
	}

	//---------------------
	//	Paint
	//---------------------
	public void onPaint(Graphics g)
	{
		switch(state)
		{
		case 2:
		case 5:
		case 6:
			racingData.paint(g);
			break;

		case 8:
			if(hgLogo!=null)
				g.drawImage(hgLogo,64-hgLogo.getWidth()/2,64-hgLogo.getHeight()/2,Graphics.TOP|Graphics.LEFT);
			break;
			
		case 9:
			if(slotLogo!=null)
				g.drawImage(slotLogo,64-slotLogo.getWidth()/2,64-slotLogo.getHeight()/2,Graphics.TOP|Graphics.LEFT);
			break;
			
		default:
			break;
		}
	}

	/**
	 * Valid only while a Canvas is current; any other screen makes the cast throw.
	 */
	public void repaint()
	{
		((Canvas)currentDisplayable).repaint();
	}

	//---------------------------------
	//		 helper functions
	//---------------------------------
	private byte[] readByteArray(int id,int len)
	{
		byte[] data = null;

		try
		{
			RecordStore rs = RecordStore.openRecordStore("SlotRacing",false);
			data = rs.getRecord(id);
			rs.closeRecordStore();
		}
		catch(Exception exc)
		{
		}

		// A record of a different length is replaced by a zero-filled array of the requested
		// length.
		if(len!=data.length)
		{
			data = new byte[len];
		}

		return data;
	}

	private void writeByteArray(byte[] data,int id)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("SlotRacing",true);
			// Pads the store with one-byte records until record id exists, since RMS ids are
			// assigned in sequence.
			while(rs.getNumRecords()<id)
			{
				rs.addRecord(data,0,1);
			}
			rs.setRecord(id,data,0,data.length);
			rs.closeRecordStore();
		}
		catch(Exception exc)
		{
		}
	}

	private boolean[] readBooleanArray(int id,int len)
	{
		boolean[] data = new boolean[len];
		try
		{
			RecordStore rs = RecordStore.openRecordStore("SlotRacing",false);
			byte[] tmp = rs.getRecord(id);
			
			for(int i=0;i<len;i++)
			{
				// Stored 0 means true, the reverse of writeBooleanArray's byte for false; on any
				// failure every value is true.
				if(tmp[i] == 0)
					data[i] = true;
			}
			rs.closeRecordStore();
		}
		catch(Exception exc)
		{
			for(int i=0;i<len;i++)
			{
				data[i] = true;
			}
		}

		return data;
	}

	private void writeBooleanArray(boolean[] data,int id)
	{
		byte[] tmp = new byte[data.length];
		
		for(int i=0;i<data.length;i++)
		{
			tmp[i] = (byte)(data[i]?0:1);		
		}

		try
		{
			RecordStore rs = RecordStore.openRecordStore("SlotRacing",true);
			while(rs.getNumRecords()<id)
			{
				rs.addRecord(tmp,0,1);
			}
			rs.setRecord(id,tmp,0,tmp.length);
			rs.closeRecordStore();
		}
		catch(Exception exc)
		{
		}
	}

	private Vector readStringVector(int id)
	{
		Vector vec = new Vector();

		try
		{
			RecordStore rs = RecordStore.openRecordStore("SlotRacingStrings"+id,false);
			// first record holds the string count, the strings follow
			byte[] data = rs.getRecord(1);
			// First record holds the string count as two bytes, low byte first; strings sit in
			// records 2 onward, e.g. count 3 reads records 2, 3 and 4.
			int len = (((data[1]+256)%256)<<8|((data[0]+256)%256))+2;
			for(int i=2;i<len;i++)
			{
				vec.addElement(new DataInputStream(new ByteArrayInputStream(rs.getRecord(i))).readUTF());
			}
			rs.closeRecordStore();
		}
		catch(Exception exc)
		{
		}

		return vec;
	}

	private void writeStringVector(int id,Vector vec)
	{
		try
		{
			// The old store is deleted first so the count record is always record 1.
			try{RecordStore.deleteRecordStore("SlotRacingStrings"+id);}catch(Exception exc) {}
			RecordStore rs = RecordStore.openRecordStore("SlotRacingStrings"+id,true);
			byte[] data = new byte[2];
			data[0] = (byte)(vec.size()&0xff);
			data[1] = (byte)((vec.size()>>8)&0xff);
			rs.addRecord(data,0,data.length);

			for(int i=0;i<vec.size();i++)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				new DataOutputStream(baos).writeUTF((String)vec.elementAt(i));
				data = baos.toByteArray();
				rs.addRecord(data,0,data.length);
			}
			rs.closeRecordStore();
		}
		catch(Exception exc)
		{
		}
	}

	private void getTextFile(String language)
	{
		InputStream rs;
		try
		{
			rs = getClass().getResourceAsStream("lang/"+language+".lng");
			byte[] data = new byte[2];
			rs.read(data,0,2);
			// Two-byte length, low byte first, counts the header too, so 2 is subtracted; text is
			// set only when the whole body is read.
			int len = (((data[1]+256)%256)<<8|((data[0]+256)%256))-2;
			data = new byte[len];
			if(rs.read(data)==len)
				text = data;
			rs.close();
		}
		catch(Exception exc)
		{
		}
	}

	/**
	 * After the encoding byte at text[0], two-byte offsets low byte first follow; string id spans
	 * from the offset at id*2+3 up to the next one, e.g. id 0 reads offsets at bytes 3 and 5.
	 * Encoding 0 uses platform bytes, 1 two-byte characters low byte first, 2 modified UTF-8
	 * decoded by readUTF after adding its length prefix.
	 */
	public static String getString(int id)
	{
		int index = 4+id*2;

		int pos2 = (((text[index+2]+256)%256)<<8|((text[index+1]+256)%256));
		int pos1 = (((text[index]+256)%256)<<8|((text[index-1]+256)%256));
		byte[] temp = new byte[pos2-pos1];
		System.arraycopy(text,pos1,temp,0,temp.length);

		switch(text[0])
		{
		case 0:
			return new String(temp,0,temp.length);

		case 1:
			{
				StringBuffer buffer = new StringBuffer(temp.length/2);
				for(int i=0;i<temp.length-1;i+=2)
					buffer.append((char)((((temp[i+1]+256)%256)<<8)|((temp[i]+256)%256)));
				return buffer.toString();
			}

		case 2:
			{
				byte[] temp2 = new byte[temp.length+2];
				temp2[0] = (byte)(temp.length>>>8);
				temp2[1] = (byte)(temp.length);
				System.arraycopy(temp,0,temp2,2,temp.length);

				try
				{
					return new DataInputStream(new ByteArrayInputStream(temp2)).readUTF();
				}
				catch(Exception exc)
				{
					
				}
			}
			break;

		default:
			break;
		}

		return null;
	}

	//--------------------------------
	//	Sound
	//--------------------------------
	public void playSound(int id,int repeat )
	{
		// Sounds play only when option 0 is on and the tone resource exists.
		if(!options[0])
			return;

		InputStream toneStream = this.getClass().getResourceAsStream("/sounds/" + id +".ott");
		if (toneStream == null) return;
		try
		{
			// read the first 150 bytes of the tone data
			byte[] toneData = new byte[150];
			// At most 150 bytes are read, so longer tone files are cut short.
			toneStream.read(toneData);
			toneStream.close();

			Sound sound = new Sound(toneData, Sound.FORMAT_TONE);
			sound.init(toneData, Sound.FORMAT_TONE);

			if (sound != null)
			{
				if (sound.getState() == Sound.SOUND_STOPPED)
				{
					sound.play(1);
				}
			}
		}
		catch (Exception ex)
		{}
		toneStream = null;
	}

	void doVibra(int freq,int duration)
	{
		// Vibration runs only when the third option exists and is on.
		if(options.length>=3&options[2])
		{try{DeviceControl.startVibra(freq,duration);}catch(Exception e){}}
	}

	void doLight()
	{
		// Backlight level is 100 when option 1 is on, else 0; failures on devices without the call
		// are ignored.
		try{DeviceControl.setLights(0,options[1]?100:0);}catch(Exception e){}
	}
	
}
