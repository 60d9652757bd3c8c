import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{ 
	static int tickCount;
	private static DataInputStream resourceStream;
	public static byte[] dataBuffer;
	static int[] valueTable;
	static int frameCount;
	static int pressedKeys;
	static int heldKeys;
	private static int[] resourceTable;
	private static int currentFile;
	private static int entriesLeft;
	private static int currentEntry;
	public static int loadStatus;
	private static Object[] resources;
	private static int releaseCount;
	private static int loadCount;
	private static byte[] resourceFlags;
	int stateLevel;
	int[] stateStack;
	int[] stateData;
	static Actor cellHead;
	static Random random;
	static boolean aiActive;
	static int serveCount;
	static int[] effectValues;
	static int screenOffset;
	static boolean paused;
	static boolean keepPlaying;
	static boolean dataLoaded;
	static boolean finished;
	static boolean gameOver;
	static boolean overlayShown;
	static boolean isMoving;
	static boolean redrawNeeded;
	static boolean serveReady;
	static boolean timelineActive;
	static boolean invalidated;
	static boolean ballHeld;
	static boolean nodeQueued;
	static boolean ballStuck;
	static boolean endless;
	static boolean bossLevel;
	static boolean bufferSwapped;
	static boolean doubleHit;
	static boolean busy;
	static boolean hasTrail;
	boolean forceFlag;
	static boolean exitRequested;
	static boolean hintShown;
	static boolean cpuMode;
	static boolean animating;
	static boolean animationsReset;
	static boolean canContinue;
	static boolean sideLocked;
	static boolean roundStarted;
	static boolean actorsMoving;
	static boolean eventsPending;
	static boolean retryPending;
	static boolean standardMode;
	static boolean gameTypeReady;
	volatile boolean running;
	static boolean spinEnabled;
	static boolean replayFlag;
	static boolean bonusFlag;
	static boolean hintShown2;
	static boolean bonusAvailable;
	static int[] cameraOffset;
	static int baseVolume;
	static int stepsTaken;
	static byte ballType;
	static byte lastActionType;
	static int[] cursorSprites;
	static byte subCount;
	static int selectedIndex;
	static int phase;
	static int eventCode;
	static int aimDelta;
	static int aimAngle;
	static int aimPower;
	static int focusIndex;
	static int activeSide;
	static int activeSub;
	static int hintId;
	static int[] scoreArr;
	static int gameMode;
	static int hitCount;
	static int lastSide;
	static int failCount;
	static int maxLevel;
	static int actionCount2;
	static int difficulty;
	static int eventFlags;
	static int bonusTimer;
	static int bonusLevel;
	static int ballIndex;
	static int missStreak;
	static int moveLimit;
	static byte actionCount;
	static int shotCount;
	static byte serveType;
	static int[] unitStats;
	static int[][] rangeTable;
	static Sprite[] unitSprites;
	static Sprite ballSprite;
	static Actor ballCursor;
	static int[] boardMasks;
	static Sprite[] labelWidgets;
	static int collisionType;
	static Actor anchorCell;
	static Sprite[] buttonWidgets;
	static boolean[] menuFlags;
	static int[] keyCodes;
	static int[] eventTypes;
	static Sprite[] iconWidgets;
	static int[][] levelData;
	static String[] buttonLabels;
	static boolean[] sideReady;
	static int bounceSide;
	static int[][] counters;

	// Loads or releases the entries of the numbered resource files; stops early when the time limit runs out
	public static final int loadResources(int timeLimit)
	{
		// resourceTable holds three rows of 17 ints: entries per file at [file], entries still to
		// load at [file+17] and entries still to release at [file+34]. Entry numbers run on across
		// files, so file 1 starts after all of file 0's entries. Returns how many entries this
		// call loaded, or -1 if loading had already finished.
		int loaded = 0;
		// Status 1 means everything is loaded. It is 3 while releasing, 4 while loading, and 2
		// when the time limit paused the load.
		if (loadStatus != 1)
		{
			loadStatus = 3;
			int entry = 0;
			if (releaseCount > 0)
			{
				for (int file = 0; file < 17; file++)
				{
					int remaining = resourceTable[file];
					while (resourceTable[file + 34] > 0)
					{
						// Only entries whose low two flag bits are exactly 2 are dropped, and each
						// one lowers the file's release count.
						if ((resourceFlags[entry] & 3) == 2)
						{
							releaseCount--;
							resources[entry] = null;
							resourceFlags[entry] &= ~2;
							resourceTable[file + 34]--;
						}
						entry++;
						remaining--;
					}
					// Step over the rest of this file's entries so the entry number stays aligned
					// with the global numbering.
					entry += remaining;
				}
				System.gc();
			}
			loadStatus = 4;
			// Resume where a timed-out call stopped: the same file, the same entry number, and the
			// same open stream with its count of entries left.
			int entryIndex = currentEntry;
			long startTime = System.currentTimeMillis();
			int file = currentFile;
			fileLoop: while (true)
			{
				if (file >= 17)
				{
					loadStatus = 1;
					break;
				}
				int left;
				if (currentFile == file && resourceStream != null)
					left = entriesLeft;
				else
					entriesLeft = left = resourceTable[file];
				// A file with nothing to load is never opened; its entries are stepped over at the
				// bottom of the loop.
				if (resourceTable[file + 17] > 0)
				{
					try
					{
						if (currentFile != file || resourceStream == null)
						{
							// Files are read from the jar root by number, "/0" to "/16".
							resourceStream = new DataInputStream(new Object().getClass()
									.getResourceAsStream("/" + String.valueOf(file)));
							currentFile = file;
						}
						while (resourceTable[file + 17] > 0)
						{
							// Each entry starts with its size, which covers the kind byte and the
							// payload. An unwanted entry is skipped whole by this size.
							int size = readSize(resourceStream);
							if ((resourceFlags[entryIndex] & 3) == 1)
							{
								loaded++;
								loadCount--;
								int length = size;
								int kind = resourceStream.readUnsignedByte();
								// The kind byte counts toward the size, so the payload is one byte
								// shorter.
								length--;
								switch (kind)
								{
								case 3: {
									// Kind 3 is a counted list of strings, each with its own size
									// prefix, decoded with the platform default charset.
									String[] strings = new String[readSize(resourceStream)];
									for (int k = 0; k < strings.length; k++)
									{
										byte[] bytes = new byte[readSize(resourceStream)];
										resourceStream.read(bytes);
										strings[k] = new String(bytes);
									}
									resources[entryIndex] = strings;
									break;
								}
								// Kind 4 is decoded as an image; any other kind is kept as raw
								// bytes.
								case 4: {
									byte[] bytes = new byte[length];
									resourceStream.read(bytes);
									resources[entryIndex] = Image.createImage(bytes, 0, length);
									break;
								}
								default: {
									byte[] bytes = new byte[length];
									resourceStream.read(bytes);
									resources[entryIndex] = bytes;
									break;
								}
								}
								// Sets flag bits 2 and 4. The release walk later needs bit 2 set
								// and bit 1 clear.
								resourceFlags[entryIndex] |= 6;
								resourceTable[file + 17]--;
								System.gc();
								Thread.yield();
								long now = System.currentTimeMillis();
								// A limit of -1 never pauses. Otherwise the position after this
								// entry is saved, and the method returns with status 2 and the
								// stream still open for the next call.
								if (timeLimit != -1 && now - startTime >= timeLimit)
								{
									entryIndex++;
									currentEntry = entryIndex;
									left--;
									entriesLeft = left;
									if (entriesLeft == 0)
									{
										if (loadCount == 0)
										{
											loadStatus = 1;
											break fileLoop;
										}
										currentFile++;
										currentEntry++;
										entriesLeft = 0;
										try
										{
											if (resourceStream != null)
											{
												resourceStream.close();
												resourceStream = null;
												System.gc();
											}
										}
										catch (Exception e) {}
										loadStatus = 2;
										break fileLoop;
									}
									loadStatus = 2;
									return loaded;
								}
							}
							else
							{
								resourceStream.skip(size);
							}
							entryIndex++;
							left--;
							entriesLeft = left;
						}
						resourceStream.close();
						resourceStream = null;
						System.gc();
					}
					catch (Exception e) {}
				}
				// Step over the entries after the last one to load, or all of them when the file
				// had none to load. After a read failure, the file's unread entries stay pending.
				// Example: a file of 5 entries whose loads end at the second leaves left at 3, so
				// the entry number moves on by 3.
				currentEntry = entryIndex += left;
				entriesLeft = left;
				file++;
			}
		}
		else
		{
			loaded = -1;
		}
		// Every exit except the timed return resets the resume position and closes the stream, so
		// the next call starts again at file 0.
		currentFile = 0;
		currentEntry = 0;
		entriesLeft = 0;
		try
		{
			if (resourceStream != null)
			{
				resourceStream.close();
				resourceStream = null;
				System.gc();
			}
		}
		catch (Exception e) {}
		return loaded;
	}
	
	/**
	 * Walks the list from anchorCell and stops at the first actor whose type is above 15. Types 9
	 * to 15 get a random animation from 2 to 5; the mask keeps 0 to 3 even for negative ints. All
	 * other types get 2.
	 */
	static final void updateActors()
	{
		Actor cx=anchorCell;
		
		while (cx !=null && cx.type<=15)
		{
			if(cx.type>8)
				cx.sprite.setAnimation((random.nextInt() & 0x3)+2);
			else
				cx.sprite.setAnimation(2);
					
			cx=cx.next;	
		}
		
	}
	
	
	final void releaseUnit(int v)
	{
		if (isValidSlot(v))
		{
			unitSprites[v].reset();
			menuFlags[v] = false;
		}

	}
	
	
	/**
	 * Applies the outcome bits in eventFlags for the active side: score, turn hand-over, cell
	 * locks, serve type, bonuses and queued messages. actionCount is spent first, so a side
	 * holding 1 action reaches 0 here.
	 */
	final void processEvents()
	{


		int i=activeSide;
		
		actionCount--;
		if ((eventFlags & 0x01) == 0 && hintShown!=false && updateOffscreenFlags()==true)
		{
			eventFlags |= 0x00004202;
			eventCode=0x00010030;
			System.out.println("R1+ m_pCollisionOneType="+collisionType+"   m_nGameMode="+gameMode);
		}
		
		
		
		// scoreArr counts consecutive calls that have bit 0x4000 in difficulty 2. Any other call
		// resets it, and the third in a row queues both the event and the hint message.
		if ((eventFlags & 0x00004000)!=0 && difficulty==2)
		{
			invalidated=true;
			isMoving=false;
			scoreArr[i]++;
			
			
			if (scoreArr[i]==3)
			{
				eventCode=0x00010031;  
				hintId=0x00010037;
				eventFlags |=0x00000608;
				eventFlags |=0x00000200;
				eventFlags |=0x00000400;
				
			}
			else
			{
				
				if ((eventFlags & 0x00000040)==0)
				{
				eventCode=0x00010030;
				System.out.println("R2");
				eventFlags |=0x00000200;
				}
			}
			
		}
		else
			scoreArr[i]=0;

		
		if ((eventFlags & 0x00010000)!=0)
			exitRequested=false;
		
		if ((eventFlags & 0x00000008)!=0)
		{
			labelWidgets[cursorSprites[activeSide]].state=2;
			labelWidgets[cursorSprites[activeSide]].changed=true;
			labelWidgets[cursorSprites[1-activeSide]].state=1;
			labelWidgets[cursorSprites[1-activeSide]].changed=true;
			if (gameMode==5 || gameMode==4)
			{
				if (cursorSprites[1]==8 || cursorSprites[1]==3 )
					labelWidgets[cursorSprites[1-activeSide]].state=1;
				else
					labelWidgets[cursorSprites[1-activeSide]].state=2;
			}
			lastActionType = 2;
			if (gameMode==1)
				cpuMode=false;
			if (gameMode==1 && levelData[activeSub][3]<maxLevel && activeSide!=0)
		   	   cpuMode=true;
			
		}
		
		if ((eventFlags & 0x00000010)!=0)
		{
			labelWidgets[cursorSprites[activeSide]].state=1;
			labelWidgets[cursorSprites[activeSide]].changed=true;
			labelWidgets[cursorSprites[1-activeSide]].state=2;
			labelWidgets[cursorSprites[1-activeSide]].changed=true;
			if (gameMode==5 || gameMode==4)
			{
				if (cursorSprites[1]==7 || cursorSprites[1]==3 || cursorSprites[1]==8 )
					labelWidgets[cursorSprites[1]].state=2;
				else
					labelWidgets[cursorSprites[1]].state=1;
			}
				
			else
			{
			if (cursorSprites[1]==7 )
				 labelWidgets[cursorSprites[1]].state=2;
			}
			lastActionType = 3;
			if (gameMode==1)
				cpuMode=false;
			if (gameMode==1 && levelData[activeSub][3]<maxLevel && activeSide==0)
		   	   cpuMode=true;	
		}
		if ((eventFlags & 0x00000020)!=0)
			lastActionType = 1;
		
		
		// The anchor position is saved before the level is restored and put back afterwards, so
		// the anchor cell does not move.
		if ((eventFlags &0x00000001)!=0 ||  (busy == false && (eventFlags & 0x00010000)!=0 ))
		{
			busy=false;
			if (difficulty == 1)
			  bossLevel=true;
			invalidated=true;
			isMoving=false;
			animating = true;
			int[] pos=new int[2];
			pos[0]=anchorCell.posX;
			pos[1]=anchorCell.posY;
			
			if (difficulty == 0)
			{
				applyThemeFromData();
				restoreLevel(37);
			}
			else
			if (difficulty == 1)
			{
				applyThemeFromData();
				restoreLevel(37);
				applyTheme();
			}
			else
			if (difficulty == 2)
			{
				restoreLevel(44);
			}
			resetRound();
			updateActors();
			updateUnits();
			anchorCell.setPosition(pos[0],pos[1]);
			anchorCell.sprite.reset();
		}
		
		
		
		if ( (eventFlags & 0x00000040)!=0 || (eventFlags & 0x00004000)!=0)
		{
			if (difficulty == 1)
			  bossLevel=true;
			invalidated=true;
			isMoving=false;
			
			if ((eventFlags & 0x00001000)!=0)
			{
				sideLocked=true;
				
			}
			
			if ((eventFlags & 0x00000040)!=0)
			{
				sideLocked=true;
				hintShown2=true;
				bonusLevel=5;
				bonusTimer=0;
				bonusFlag=false;
				
				
			}
		}
		 
		
		if ((eventFlags & 0x00000080)!=0)
		{
			int side1,side2;
			if ((eventFlags & 0x00000100)!=0)
			{
				side1 = 1 - activeSide;
				side2 = activeSide;
			}
			else
			{
				side1 =  activeSide;
				side2 = 1 - activeSide;
			}
			setCellRange(side1, side2);
			
		}
		
		
		// Блокировка клеток
		if (hintShown!=false && busy!=false && (difficulty == 0 || difficulty == 1))
		{
			// A side is unlocked only when no live kind-1 actor's type is in its first mask word.
			// It then gets mask 0x100 and frame 8. Types must stay below 32 for the bit test.
			boolean can1=true,can2=true;
			Actor s = cellHead; 
			while (s !=null)
			{			
				if (s.kind==1 && !s.removed)
				{
					
					if ((boardMasks[(activeSide<<2)+0] & 1 << s.type)!=0)
					   can1=false;
					
					if ((boardMasks[((1-activeSide)<<2)+0] & 1 << s.type)!=0)
					   can2=false;
					
				}
				s=s.next;
			}
			if (can1!=false && (eventFlags & 0x00000008)==0 && (eventFlags & 0x00000010)==0)
			{
					sideReady[activeSide]=true;
					boardMasks[(activeSide<<2)+1]=0x00000100;
					boardMasks[(activeSide<<2)+0]=0x00000100;
	                buttonWidgets[activeSide].frame = 8;				
			}
			if (can2!=false && (eventFlags & 0x00000010)==0 && (eventFlags & 0x00000008)==0)
			{
					sideReady[1-activeSide]=true;
					boardMasks[((1-activeSide)<<2)+1]=0x00000100;
					boardMasks[((1-activeSide)<<2)+0]=0x00000100;
                    buttonWidgets[1-activeSide].frame = 8;					}
			
		}
		
		
		if ((eventFlags & 0x00000002)!=0)
		{
			missStreak = 0;
			
			// Once actions run out, the active side's widgets are cleared around
			// toggleBufferIndex. The count is refilled to 2 in difficulty 1 with bit 0x40000,
			// otherwise to 1.
			if (actionCount<=0)
			{
			
			labelWidgets[cursorSprites[activeSide]].state=0;
			labelWidgets[cursorSprites[activeSide]].changed=true;	
			iconWidgets[activeSide].reset();
			toggleBufferIndex();
			labelWidgets[cursorSprites[activeSide]].state=0;
			labelWidgets[cursorSprites[activeSide]].changed=true;	
			iconWidgets[activeSide].refresh();
			
				if (difficulty == 1   && hintShown !=false && (eventFlags & 0x00040000)!=0)
					actionCount=2;
				else
					actionCount=1;
			}
			
		}
		else
		{
		 // A call without bit 0x2 lengthens the miss streak used by the bonus below.
		 missStreak++;	
		 lastSide=activeSide;
		 
		 
		 if (actionCount<=0)
		 {
			  actionCount=1;
		  
		 }
		}
		
		

		// hintShown changes only after the checks above, so those checks see the value from the
		// previous call.
		if ((eventFlags & 0x00000800)!=0)
			hintShown=false;
		else
		    hintShown=true;
		
		
		if ((eventFlags & 0x00020000)!=0 && difficulty == 2)
		{
        
			bonusAvailable = true;
			byte ballTypeOld=serveType;
			serveType=getMinLayer();
			buttonWidgets[activeSide].frame = serveType;
            buttonWidgets[1-activeSide].frame = serveType;
            
            
            if (busy==true)
            {
            	if (ballTypeOld!=serveType || serveType==1)
            	{
            		buttonWidgets[0].active=false;
            		buttonWidgets[activeSide].refresh();
            		buttonWidgets[1-activeSide].refresh();
            		buttonWidgets[activeSide].changed=true;
            		buttonWidgets[1-activeSide].changed=true;
            		// Both sides' second mask word becomes the single bit of the new serve type.
            		// activeSide<<2|1 equals activeSide*4+1.
            		boardMasks[activeSide<<2|1]=(1  << serveType);
            		boardMasks[(1-activeSide)<<2|1]=(1  << serveType);
            		
            	}
            }
            else
            {
                  if     (ballTypeOld!=serveType || serveType==1)
                   {
                      boardMasks[activeSide<<2|1]=(1 << serveType) ;
                      boardMasks[(  1-activeSide)<<2|1]=(1  << serveType) ;
                   }            	
            }
           
		}
		
		
		if (eventTypes[i]==-1 && (difficulty == 2 ||  (eventFlags & 0x00002000)!=0)  && (eventFlags &2)==0 )
		  if (actionCount2>0 && busy!=false && (eventFlags &0x10)==0 && ballType!=3 && ballType!=56)
		  {
			 // Bonus weight c adds actionCount2-1, missStreak-1, 1 for a double hit and 2 for a
			 // trail. It maps to bonusLevel 0 to 3, and 4 or more also gives 3. Example:
			 // actionCount2 of 3 plus a trail gives c 4, so bonusLevel 3. counters[0] keeps counts
			 // and counters[1] keeps points for each bonus kind.
			 int c=0; 
			 bonusLevel=-1;
			 int j=0;
			 if (actionCount2>1)
			 {
				 counters[0][3] += actionCount2-1;
				 counters[1][3]+=(actionCount2-1)*500; 
				 c+=(actionCount2-1) ;
				 buttonLabels[j++]=getString(0x00020022)+" X"+actionCount2   ;  
				 hintShown2=true;
			 }
			
			 if (missStreak>1)
			 {
				 // A streak of exactly 2 adds 2 and 200; each longer streak adds 1 and 100.
				 if (missStreak==2) 
				 {
					 counters[0][2] += 2;
					 counters[1][2]+= 200;
				 }
				 else
				 {
					 counters[0][2]++;
					 counters[1][2]+=100;
				 }
				 c+=(missStreak-1) ;
				 buttonLabels[j++]=getString(0x00020021)+" x"+missStreak ;
				 hintShown2=true;
			 }
			 if (doubleHit)
			 {
				 counters[0][0]++;
				 counters[1][0]+=100;
				 c++;
				 buttonLabels[j++]=getString(0x0002001f) +"!";
				 hintShown2=true;
			 }
			
			 if (hasTrail!=false)
			 {
				 counters[0][1] += 1; 
				 counters[1][1] += 200;
				 c+=2;
				 buttonLabels[j]=getString(0x00020020)+"!";
				 hintShown2=true;
			 }
		       switch (c)
		       {
			     case 0:  {break;}
			     case 1:  { bonusLevel=0; break;}
			     case 2:  { bonusLevel=1; break;}
		 	     case 3:  { bonusLevel=2; break;}
		 	     default: { bonusLevel=3; break;}
		       }
		       if (bonusLevel !=-1)
		       {
		    	   hintShown2=true;
		    	   bonusTimer=0;
		    	   bonusFlag=false;
		       }		 
		  }
		
		resetCounters();
		
		
		// With neither 0x8000 nor 0x1 set, play goes on. Coming from a non-busy call with
		// hintShown set, this ends the game in difficulty 2 and finishes it in difficulty 1.
		if ((eventFlags & 0x00008000)==0 && (eventFlags &0x00000001)==0 && (busy ==true || (eventFlags &0x00040000)==0 ))
		{
			if (busy == false && hintShown != false && difficulty == 2)
				gameOver=true;
			if (busy == false && hintShown != false && difficulty == 1)
				finished=true;
			busy=true;
			if (difficulty == 0 || difficulty == 2)
			  bossLevel=false;
			if (canContinue!=false && difficulty == 2)
			{		
			   canContinue=false;
			   gameOver=false;
			   if ((eventFlags & 0x00000040)!=0)
			      keepPlaying=false;        
			   else
			      keepPlaying=true;        
			}
			
		}  
		else
		{
			busy=false;
			if (difficulty == 1)
			  bossLevel=true;
			invalidated=true;
			isMoving=false;
		}
		// Messages are queued last, so they carry the final eventCode and hintId.
		if ((eventFlags &0x00000200)!=0)
			enqueueMessageId(eventCode,0);   
		if ((eventFlags &0x00000400)!=0)
			enqueueMessageId(hintId,0);
	}
	
	
	/**
	 * In difficulty 1 with exitRequested set, adds bits 0x2, 0x40, 0x200, 0x10000 and 0x40000 for
	 * processEvents. Dropping 2 actions to 1 lets the decrement in processEvents reach 0, so its
	 * empty-actions branch runs.
	 */
	static final void handleRetry()
	{
	  if (difficulty == 1)
	  {	
			if (exitRequested == true)
			{
				if (actionCount == 2)
					actionCount--;
				
				eventFlags |= 0x00050242;
				eventCode=0x00010030;
				System.out.println("R3");
			}
	  }	
	}
	
	static final boolean isStandardMode()
	{
		if (focusIndex >= 1 && focusIndex <= 5) { 
			return true;
		} else { 
			return false;
		}
	}
	
	/**
	 * Defaults are aimDelta -1 and aimPower 1. aimAngle is not reset here, so case 12 and any
	 * index above 14 keep the angle from the previous call.
	 */
	static final void setupGameType()
	{
		aimDelta = -1;
		aimPower = 1;
		switch (focusIndex) { 
		case 0:{
			aimAngle = -1;
			aimDelta = -1;
			aimAngle = 256;	
			break;
		}
		case 1:{
			aimAngle = -1;
			aimDelta = -1;
			aimPower = 3;
			break;
		}
		case 2:{
			aimAngle = -1;
			aimDelta = -1;
			aimPower = 5;
			break;
		}
		case 3:{
			aimAngle = -1;
			aimDelta = -1;
			aimPower = 10;
			break;
		}
		case 4:{
			aimAngle = -1;
			aimDelta = -1;
			aimPower = 5;
			aimAngle = 15872;
			break;
		}
		case 5:{
			aimAngle = -1;
			aimDelta = -1;
			aimPower = 8;
			aimAngle = 510;
			break;
		}
		case 6:
		case 7:{
			aimAngle = -1;
			aimDelta = -1;
			aimAngle = 12;
			break;
		}
		case 8:{
			aimAngle = -1;
			aimDelta = -1;
			aimAngle = 66;
			break;
		}
		case 9:{
			bossLevel = true;
			aimAngle = -1;
			aimDelta = -1;
			aimAngle = 12;
			break;
		}
		case 10:{
			aimAngle = -1;
			aimDelta = -1;
			aimAngle = 16;
			aimDelta = 17;
			break;
		}
		case 11:{
			aimAngle = -1;
			aimDelta = -1;
			aimAngle = 2;
			aimDelta = 7;
			break;
		}
		case 12:{				
			break;
		}
		case 13:{
			aimAngle = -1;
			aimDelta = -1;
			aimAngle = 48;
			aimDelta = 49;
			break;
		}
		case 14:{
			aimAngle = -1;
			aimDelta = -1;
			aimAngle = 8;
			break;
		}
		}
	
	}

	
	/**
	 * Flags 0 initialises a state, 1 updates it with keydown, and 2 finalises it.
	 * stateStack[stateLevel] holds the current state; -1 is stored when leaving through states 0,
	 * 5 or 6.
	 */
	final void changeState(int state, int flags, boolean keydown)
	{
		switch (state) {
		
		case 0:{
			if (flags == 1) {
				if (keydown) {
					if (hintShown!=false && busy!=false) {
						changeState(stateStack[stateLevel], 2, false); // finalize
						stateStack[stateLevel] = 1;
						changeState(1, 0, false);  // init
					} else {
						changeState(stateStack[stateLevel], 2, false); // finalize
						stateStack[stateLevel] = -1;
						changeState(-1, 0, false); // init
					}
				}
			}
			if (flags == 0) { // init
				if (hintShown==false) {
					setVec(cameraOffset, 0, 0x04000);
					// unitStats has 14 ints per unit. Offsets 3 and 4 are scaled by 100>>14 into a
					// range, and a roll within it sets baseVolume. Example: 8192 and 16384 give 50
					// and 100, and a roll of 75 gives 0x4000*75/100 = 12288.
					baseVolume = 0x4000*(randomInt(((unitStats[14*cursorSprites[activeSide]+4]*100)>>14) -
							((unitStats[14*cursorSprites[activeSide]+3]*100)>>14)) +
							((unitStats[14*cursorSprites[activeSide]+3]*100)>>14)) /100;
				} else if (busy==false) {
					if (difficulty == 1){
						int[] pos=makePair(0,0);
						spawnRandom(pos);
						 anchorCell.setPosition(pos[0], pos[1]);
					}
					else
					{
					 anchorCell.posX=unitStats[14*cursorSprites[activeSide]+9];
					 anchorCell.posY=unitStats[14*cursorSprites[activeSide]+10];
					}
					int[] pos1=makePair(1204224-anchorCell.posX,-1146880-anchorCell.posY);
					setVec(cameraOffset, pos1[0], pos1[1]);
					baseVolume = rollSpread(unitStats[14*cursorSprites[activeSide]+1]);
				}
				else
					if ( busy==true && invalidated && difficulty == 1 && sideLocked)
					{
						int[] pos=makePair(0,0);
						spawnRandom(pos);
						anchorCell.setPosition(pos[0], pos[1]);
					}
				
				resetAnimations();
				subCount=0;
				serveReady=false;
				bounceSide= 0;
				endless=false;
			}
			break;
		}
		
		
		case 1:{
			if(flags ==1) {
				advanceTimeline(2);
				if (ballStuck){ 
					ballStuck=false;
					ballSprite.flipped = false;
					ballHeld=false;
				}
				if(keydown) {
					// Only a key newly pressed this frame (pressed but not held before), or
					// forceFlag, holds the ball. The next update releases it.
					if((pressedKeys & ~heldKeys & keyCodes[1]) != 0 || forceFlag == true) { 
						forceFlag = false;
						ballStuck=true;
						ballSprite.flipped = true;
						ballSprite.reset();
						ballHeld=true;
						pushNode(0x001a);
					} else 
					if (difficulty == 1 || invalidated==false) {
						// Stay in this state while every limit holds; breaking any limit moves to
						// state 5. Once invalidated, outside difficulty 1, the stricter hitCount
						// limit of 2 applies.
						if(hitCount < 9 && stepsTaken < 8192 && moveLimit < 60 && shotCount < 8) {
						} else {
							aiActive= false;
							stateStack[stateLevel] = 5;
							changeState(5, 0, false); // init
							return;
						}
					} else {
						if(hitCount < 2 && stepsTaken < 8192 && moveLimit < 60 && shotCount < 8) {
						} else {
							 
							// && binds first: leave when bounceSide is -1, or when the step limit
							// is reached with bounceSide not 0.
							if(bounceSide == -1 || stepsTaken >= 8192  && bounceSide!= 0) {
								aiActive= false;
								stateStack[stateLevel] = 5;
								changeState(5, 0, false); // init
								return;
							}
							 
							moveAlongPath();
							 
							if(bounceSide != -1) { 
								bounceSide++;
								 
								processQueue(1, false);
							}
						}
					}
				}
			}
			if(flags ==0){ // init
				aiActive = true;					phase = 0;
				// Sub-round 1 forces spin on and sub-round 2 forces replay on. Otherwise both come
				// from the unit's stats at offsets 12 and 13.
				if(subCount == 1) {
					replayFlag = unitStats[14*cursorSprites[activeSide]+12] != 0;
					spinEnabled = true;
				} else if (subCount == 2) {
					replayFlag = true;
					spinEnabled = unitStats[14*cursorSprites[activeSide]+13] != 0;
				} else {
					replayFlag = unitStats[14*cursorSprites[activeSide]+12]!= 0;
					spinEnabled = unitStats[14*cursorSprites[activeSide]+13]!= 0;
				}
				shotCount = 0;
				moveLimit = rangeTable[0][1] + 1;
				hitCount = 0;
				failCount = 0;
				ballIndex = -1;
				stepsTaken = 0;
				// Rows 1 to 4 of rangeTable are cleared on every init; row 0 supplies moveLimit.
				for(int k = 1; k < 5; k++) {
					rangeTable[k][0] = 0;
					rangeTable[k][1] = 0;
				}
				Actor.collect(); 
				ballCursor=Actor.first;
			}
			break;
		}
		
		case 3:{
			if (flags == 1) {
				processQueue(1, false);
				if (keydown) {
					stateStack[stateLevel] = 5;
					changeState(5, 0, false); // init
				}
			}
			if (flags == 0) { // init
				phase = 1;
				shotCount = 0;
				moveLimit = rangeTable[0][1] + 1;
				// rangeTable[1][0] is set to moveLimit as a marker. If queueing leaves it equal,
				// row 1 is cleared; otherwise row 1 ends at moveLimit-1.
				rangeTable[1][0] = moveLimit;
				Actor.collect(); 
				ballCursor=Actor.first;
				if (invalidated)
				{
					anchorCell.posX=1196032;
		    		anchorCell.posY=-3112960;

				}
				
				
				while (ballCursor!=null)
				{
					
					if (!ballCursor.removed)
					{
						int type=ballCursor.type;
						if ((boardMasks[(activeSide<<2)+0] & 1 << type)!=0)
						{

							// The target lies 139264 units from the actor along the normalised
							// actor-to-anchor direction, so it is toward the anchor.
							int dpos[]=makePair(ballCursor.posX-anchorCell.posX,ballCursor.posY-anchorCell.posY);
							normalizeVec(dpos);
							mulVec(dpos,-139264);
							dpos[0]+=ballCursor.posX;
							dpos[1]+=ballCursor.posY;
							int dvel[]={16384,0,3276,16384};
							queueEntry(ballCursor,dpos,null,dvel,null);
							
						}
					}
					ballCursor=ballCursor.nextActive;
				}
				if (rangeTable[1][0] == moveLimit) {
					rangeTable[1][0] = 0;
					rangeTable[1][1] = 0;
				} else {
					rangeTable[1][1] = moveLimit-1;
				}	
				stepsTaken = 0;
				
			}
			break;
		}
		
		
		case 5:{
			if (flags == 1) {
				selectedIndex=ballIndex;
				if (keydown) {
					// A negative ballIndex in phase 1 replays state 1, at most three times as
					// counted by subCount. In difficulty 2 the serve type is applied first, and
					// type 9 leaves serveReady false.
					if (selectedIndex<0 && subCount < 3 &&  phase == 1) {
						if (difficulty == 2){
							applyServeType(serveType);
							serveReady = serveType != 9;
						} 
						subCount++;
						changeState(stateStack[stateLevel], 2, false); // finalize
						stateStack[stateLevel] = 1;
						changeState(1, 0, false);  // init
					} else if (selectedIndex<0 &&  phase != 1) 
					{
					    if ( difficulty == 1  && !sideLocked && busy && invalidated && difficulty == 1 )
					    {
					    	sideLocked=true;
					    	int[] pos = makePair(0,0);
							spawnRandom(pos);
							anchorCell.setPosition(pos[0], pos[1]);
							resetAnimations();  
							changeState(stateStack[stateLevel], 2, false); // finalize
							stateStack[stateLevel] = 1;
							changeState(1, 0, false);  // init
						}
					    else
					    {
						serveReady = false;
						stateStack[stateLevel] = 3;
						changeState(3, 0, false);
					    }
					} 
					else if (keepPlaying && selectedIndex<0) { 
						endless = true;
						changeState(stateStack[stateLevel], 2, false); // finalize
						stateStack[stateLevel] = -1;
						changeState(-1, 0, false); // init
					} else { 
						stateStack[stateLevel]=6;
						changeState(6, 0, false); // init
					}
					
				}
			}
			break;
		}
		
		
		case 6:{
			if (flags == 1) {
				if (keydown) {
					changeState(stateStack[stateLevel], 2, false); // finalize
					stateStack[stateLevel] = -1;
					changeState(-1, 0, false); // init
				}
			}
			if (flags == 0) { // init
				if (selectedIndex<0) {  
					ballCursor=Actor.first;
					while (ballCursor!=null)
					{
							if (!ballCursor.removed)
							{
								int type=ballCursor.type;
								// Difficulty 2 matches against the second mask word and the others
								// against the first. The first live match aims the camera and ends
								// the search, leaving ballCursor on that actor.
								if (((difficulty==2) && (((boardMasks[(activeSide<<2)+1] & 1 << type)!=0) )) || ((difficulty!=2) && ( ((boardMasks[(activeSide<<2)+0] & 1 << type)!=0) )))
								{
									int dpos[]=makePair(ballCursor.posX-anchorCell.posX,ballCursor.posY-anchorCell.posY);
									setVec(cameraOffset, dpos[0], dpos[1]);
									break;
								}
							}
							ballCursor=ballCursor.nextActive;
					}
					baseVolume = 0x3000;
				} else {
					applySlot(selectedIndex);
				}
			}
			break;
		}
		
		}
	
	}

}
