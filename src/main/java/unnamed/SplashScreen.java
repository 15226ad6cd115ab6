/*
 * Runs the start-up screens, chosen by state in draw: a game logo held for a fixed number of
 * draws, a prompt asking whether to enable sound, and a scripted logo animation. keyPressed
 * handles the sound prompt, passes the audio choice to GameScreen.setAudio and moves to state 2.
 * In state 2, draw stamps the current time and has drawScene render the current row of script
 * until the rows run out, then frees the images and asks the host to navigate. Images are loaded
 * from the constructor through setOwner and dropped by release.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements splash-screen
 */
public class SplashScreen implements Screen
{
	private Image logo51Image;
	private Image logo52Image;
	private Image gameLogoImage;	
	private Image soundAskImage;	
	private Image tigerBgImage;	
	private Image[] logoFrames;
	private int tickCount;
	private int scriptIndex=0;
	private int spacing=40;
	
	private GameCanvas host;
	
	/**
	 * Evaluates to 16, 14, 5, 1, -3, -2, 2. The script uses these as offsets, and entry 6 often
	 * fills columns that stay still.
	 */
	private int[] xPositions=new int[]
    {
       18-2,15-1,0+5,0+1,-5+2,-2,-2+4
    };
	
	/**
	 * Evaluates to 18, 15, -2, 0. For image code 5 the first three select which picture drawScene
	 * draws; 0 matches none of them, so that column is blank for the row.
	 */
	private int[] yOffsets=new int[]
    {
       18,15,-2,2-2
    };
	
	/**
	 * Centres of the three logo columns: 53 pixels left of the screen centre, the centre, and 52
	 * pixels right.
	 */
	private int[] xPos=new int[]{GameCanvas.screenWidth/2-53,GameCanvas.screenWidth/2,GameCanvas.screenWidth/2+52};
	
	/**
	 * Each row is one animation frame that starts with three pairs, one per column: an image code,
	 * then an offset. Code -1 leaves the column empty. Codes 3 and 4 draw in the left or right
	 * column whatever pair they sit in. Code 5 chooses logo51, logoFrames[5] or logo52 by
	 * comparing its offset with yOffsets. Any other code indexes logoFrames and uses the offset
	 * vertically.
	 */
	private int[][] script=
	{
		{2,xPositions[6],0,xPositions[6],1,xPositions[6],500},
		{2,xPositions[2],0,xPositions[2],1,xPositions[2],spacing},		
		{2,xPositions[1],0,xPositions[1],1,xPositions[1],spacing},				
		{2,xPositions[0],0,xPositions[0],1,xPositions[0],spacing,2},	
		
		{-1,yOffsets[0],-1,yOffsets[0],-1,yOffsets[0],spacing},	
		{-1,yOffsets[0],5, yOffsets[0],-1,yOffsets[0],spacing},
		{-1,yOffsets[0],5, yOffsets[1],-1,yOffsets[0],spacing},
		{-1,yOffsets[0],5, yOffsets[2],-1,yOffsets[0],spacing},
		{-1,yOffsets[0],5, yOffsets[3],-1,yOffsets[0],spacing},
		{-1,yOffsets[0],5, yOffsets[0],-1,yOffsets[0],spacing},
		
		{-1,yOffsets[0],5, yOffsets[1],5, yOffsets[0],spacing,1},
		{-1,yOffsets[0],5, yOffsets[2],5, yOffsets[1],spacing},
	
		{5,yOffsets[0],5, yOffsets[3],5, yOffsets[2],spacing},
		{5,yOffsets[1],5, yOffsets[0],5, yOffsets[3],spacing},
		{5,yOffsets[2],5, yOffsets[1],5, yOffsets[0],spacing},
		{5,yOffsets[3],5, yOffsets[2],5, yOffsets[1],spacing},
		{5,yOffsets[0],5, yOffsets[3],5, yOffsets[2],spacing},
		{5,yOffsets[1],5, yOffsets[0],5, yOffsets[3],spacing},
		{5,yOffsets[2],2,xPositions[0],5, yOffsets[0],spacing},
		{5,yOffsets[3],2,xPositions[1],5, yOffsets[1],spacing},
		{5,yOffsets[0],2,xPositions[2],5, yOffsets[2],spacing},
		{5,yOffsets[1],2,xPositions[3],5, yOffsets[3],spacing},
		{5,yOffsets[2],2,xPositions[4],5, yOffsets[0],spacing},
		{5,yOffsets[3],2,xPositions[5],5, yOffsets[1],spacing},
		
		{3,xPositions[0],2,xPositions[6],5,yOffsets[2],spacing},
		{3,xPositions[1],2,xPositions[6],5,yOffsets[3],spacing},
		{3,xPositions[2],2,xPositions[6],5,yOffsets[0],spacing},
		{3,xPositions[3],2,xPositions[6],5,yOffsets[1],spacing},
		{3,xPositions[4],2,xPositions[6],5,yOffsets[2],spacing},
		{3,xPositions[5],2,xPositions[6],5,yOffsets[3],spacing},

		{4,xPositions[0],2,xPositions[6],3,xPositions[6],spacing},
		{4,xPositions[1],2,xPositions[6],3,xPositions[6],spacing},
		{4,xPositions[2],2,xPositions[6],3,xPositions[6],spacing},
		{4,xPositions[6],2,xPositions[6],3,xPositions[6],1000},		
	};
        
	private boolean paused;

	private int state;
	private Graphics graphics;

	public SplashScreen(GameCanvas host)
	{
		this.host=host;
		this.graphics=host.bufferGraphics;
		
		setOwner(this.host);
	}

	private void setState(int state)
	{
		this.state=state;
		
		// Entering state 2 sets startTime, the reference drawScene measures elapsed time against.
		if(state==2)
		{	
			this.startTime=System.currentTimeMillis();
		}
	}
        

	private void drawScene(Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		
        g.drawImage(tigerBgImage, GameCanvas.screenWidth>>1, GameCanvas.screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
        
		for(int i=0;i<3;i++)
		{		
			// For column i, entry 2*i holds the image code and entry 2*i+1 its offset.
			if(script[scriptIndex][2*i]!=-1)
			{
				int x=this.xPos[i];
				
				if(script[scriptIndex][2*i]==3)
				{
					x=this.xPos[0];
				}
				else if(script[scriptIndex][2*i]==4)
				{
					x=this.xPos[2];
				}

				if(script[scriptIndex][2*i]==5)
				{					
					// For logo51 and logo52, the middle and right columns are shifted one pixel
					// left and the left column is not.
					int[] bas=new int[]{0,-1,-1};
					if(script[scriptIndex][2*i+1]==yOffsets[0])
					{
						g.drawImage(this.logo51Image,x+bas[i],GameCanvas.screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
					}
					else if(script[scriptIndex][2*i+1]==yOffsets[1])
					{
						g.drawImage(logoFrames[ script[scriptIndex][2*i] ],x,GameCanvas.screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
					}
					else if(script[scriptIndex][2*i+1]==yOffsets[2])
					{
						g.drawImage(logo52Image,x+bas[i],(GameCanvas.screenHeight>>1)-1, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				else
				{
					// The offset is halved into the centre position: offset 18 on a 320-high
					// screen gives (18+320)>>1=169, nine pixels below the centre at 160.
					g.drawImage(logoFrames[ script[scriptIndex][2*i] ],x,(script[scriptIndex][2*i+1]+GameCanvas.screenHeight)>>1, Graphics.HCENTER | Graphics.VCENTER);
				}

			}
		}

		// The row advances only after more than 1000 ms since startTime. startTime is not reset
		// here, so after that it advances on every draw.
		if(currentTime-startTime>1000)
		{
			scriptIndex++;
		}
		
		// After the last row, the thread sleeps one second. The next draw sees scriptIndex equal
		// to script.length and hands off to the host.
		if(scriptIndex==script.length)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return;
		}
	}
	
	public long startTime;
	public long currentTime;
    
	private void loadImages()
	{
		logoFrames=new Image[6];
		for(int i=0;i<6;i++)
		{
			logoFrames[i]=Gfx.loadImage("/logo/logo"+i+".png");
		}

		logo51Image=Gfx.loadImage("/logo/logo51.png");
		logo52Image=Gfx.loadImage("/logo/logo52.png");
		gameLogoImage=Gfx.loadImage("/logo/gamelogo.png");
		soundAskImage=Gfx.loadImage("/logo/soundAsk.png");
		tigerBgImage=Gfx.loadImage("/logo/tigerbg.png"); 
	}

	public final void restoreSoftKeys()
	{		
		host.setSoftKeys((byte)-1,(byte)-1);
	}
	
	public final void keyPressed(int keyCode)
	{
		switch(state)
		{
			case 1:
				// Keys 32 or 16 turn audio on and 64 turns it off. Both choices start the
				// animation, and other keys leave the prompt showing.
				if(keyCode==32 || keyCode==16)
				{
					GameScreen.setAudio(true,false);
					setState(2);					
				}
				else if(keyCode==64)
				{
					GameScreen.setAudio(false,false);
					setState(2);
				}
				
				break;
			case 2:
				break;
			default:
				break;
		}		
		
		// Every key press ends with a redraw into the host's buffer, whatever the state.
		draw(graphics);
	}
	
	
	/**
	 * The host argument is not read here; the constructor has already stored it.
	 */
	public final void setOwner(GameCanvas host)
	{
		this.loadImages();
	}

	public final void release()
	{
		for(int i=0;i<6;i++)
		{
			logoFrames[i]=null;
		}
		
		logo51Image=null;
		logo52Image=null;
		gameLogoImage=null;
		soundAskImage=null;		
		tigerBgImage=null;
	}

	public final boolean pointerPressed(int x,int y)
	{
		return false;
	}

	public final void draw(Graphics g)
	{
		// On 360-pixel-wide screens the logo sits at y 250 and the prompt art 230 below centre,
		// instead of 85 and 40.
		int gameLogoOffsetY=85;
		int soundAskOffset=40;
		if(GameCanvas.screenWidth==360)
		{
			gameLogoOffsetY=250;
			soundAskOffset=230;
		}
		
		switch(state)
		{
			case 0:
			{
				// Counts draws in state 0. On the fifteenth, the count is reset, the images are
				// released and the host navigates away.
				tickCount++;
				
                g.setColor(0);
                g.fillRect(0,0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                
				g.drawImage(this.gameLogoImage,GameCanvas.screenWidth/2,gameLogoOffsetY, Graphics.HCENTER | Graphics.VCENTER);
				
				if(tickCount>=15)
				{
					tickCount=0;
					release();
					host.navigate((byte)1);
				}
				
				System.out.println("tick"+tickCount);
				
				break;
			}			
			case 1:
			{

                g.setColor(0);
                g.fillRect(0,0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				
				g.drawImage(this.gameLogoImage,GameCanvas.screenWidth/2,gameLogoOffsetY, Graphics.HCENTER | Graphics.VCENTER);

        		// The prompt reuses logoFrames[2], drawn below the centre by soundAskOffset.
        		g.drawImage(this.logoFrames[2],GameCanvas.screenWidth/2,(GameCanvas.screenHeight>>1)+soundAskOffset, Graphics.HCENTER | Graphics.VCENTER);

				g.drawImage(this.soundAskImage,GameCanvas.screenWidth/2,GameCanvas.screenHeight,Graphics.BOTTOM | Graphics.HCENTER);
				
				break;
			}
			case 2:
			{
				// currentTime must be set before drawScene, which compares it with startTime.
				currentTime=System.currentTimeMillis();
				
				if(scriptIndex<script.length)
				{
					drawScene(g);
				}
				else
				{
					release();
					host.navigate((byte)1);
				}
			}

			default:
				break;
		}
	}

	public final void pause()
	{
		// The paused flag stops a second pause call from pausing MidiPlayer again.
		if(!paused)
		{
			MidiPlayer.pause();
			paused=true;
		}
	}

	public final void resume()
	{
		if(paused)
		{   
			// Takes the host's current bufferGraphics, which keyPressed draws into.
			graphics=host.bufferGraphics; 
			paused=false;
		}
	}
}
