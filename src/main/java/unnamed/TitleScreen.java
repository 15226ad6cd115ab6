/*
 * Shows the title screen and main menu, and sends menu choices to other screens, dialogs and a
 * settings list. draw runs three states: state 0 slides two white panels apart, state 1 blinks a
 * press-any-key prompt, and state 2 draws the six-entry menu strip with arrows. keyPressed moves
 * from state 1 to 2 on any nonzero key, and in state 2 changes selectedIndex or acts on the
 * selected entry. The settings ListMenu reports back through onConfirm and onCancel, which toggle
 * audio or walk speed and relabel the entries. When showingAd or showingExit is set, a prompt
 * image and text replace the title.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen implements Screen, Interactive
{
	private GameCanvas gameHost;
	
	private int screenWidth;
    private int screenHeight;
    
    private ListMenu settingsMenu;
    
    /**
     * Static, so the menu position carries over to a new TitleScreen instance.
     */
    private static int selectedIndex;
    
    private Graphics graphics;
    private Image titleImage;
    /**
     * Matches the six cases handled in keyPressed and the six 22-pixel rows read from menuImage.
     */
    private int itemCount=6;

    private byte state;    
    private ListMenu confirmMenu;
    private int frameCounter;
    private int slideOffset=0;
    private int slideStep=20;
	private boolean paused;
    
    private Image arrowImage;
    private Image menuImage;
    private Image itemBackgroundImage;
	private Image lastImage;
	private boolean showingAd;
	private boolean showingExit;

    /**
     * host must be stored before bufferGraphics is read from it. Starting in state 0 begins the
     * panel animation on the next draw.
     */
    public final void setOwner(GameCanvas host)
    {
    	this.gameHost=host;
        this.graphics=gameHost.bufferGraphics;

    	screenWidth=GameCanvas.screenWidth;
        screenHeight=GameCanvas.screenHeight;

        gameHost.resetKeys();
        
        titleImage=Gfx.loadImage("/title.png");
        menuImage=Gfx.loadImage("/menu.png");
        itemBackgroundImage=Gfx.loadImage("/itembg.png");
        arrowImage=Gfx.loadImage("/arrow.png");

        state=0;
        
        GameScreen.playMidi((byte)0,(byte)1);
    }

    public final void restoreSoftKeys()
    {
    	// -1, -1 hides both soft-key labels.
    	gameHost.setSoftKeys((byte)-1, (byte)-1);
    }

    public final void release()
    {

    	
    	titleImage=null;
    	
    	// Only titleImage is dropped here; the music is faded out and closed before the collection
    	// request.
    	MidiPlayer.fadeOutAndClose();
    	System.gc();
    }

    public final void keyPressed(int keyCode)
    {
    	// Key 64 clears showingAd, and exits if showingExit is set. Key 32 hands a fixed address
    	// to the midlet's WebRequest and exits. Other keys, and a 64 that only clears showingAd,
    	// continue into the state handling below.
    	if((showingAd || showingExit))
    	{
    		if(keyCode==64)
    		{
    			showingAd=false;
    			if(showingExit)
    			{
    				gameHost.exit();
    				return;
    			}
    		}
    		else if(keyCode==32)
    		{
    			gameHost.midlet.WebRequest("http://portal.example/go");
    			gameHost.exit();
    			
    			if(showingExit)
    			{
    				gameHost.exit();
    				return;
    			}
    		}
    	}
    	
    	switch(state)
    	{
        case 0:
            break;
        case 1:
        	// Returns early, so this key does not advance frameCounter or redraw.
        	if(keyCode!=0)
        	{
        		state=2;
        		gameHost.resetKeys();
        		gameHost.setSoftKeys((byte)0, (byte)-1);
        		return;
        	}

            break;
        case 2:

            if (keyCode == 4)
            {
                // Moving up from entry 0 wraps to 5, and moving down from 5 wraps to 0.
                if (--selectedIndex < 0)
                    selectedIndex = itemCount - 1;
                
                // Restarts the arrow blink: after the increment below, frameCounter is 9, and
                // (9%8)>>2 gives offset 0.
                frameCounter=8;
            }
            else if (keyCode == 8)
            {
                if (++selectedIndex >= itemCount)
                    selectedIndex = 0;                
                frameCounter=8;
            }            
            else if (keyCode == 16 || keyCode == 32)
            {
                switch (selectedIndex)
                {
                    case 0:
                    	// saveSlot -1 tells the next screen to start without a save.
                    	GameScreen.saveSlot=-1;
                		gameHost.navigate((byte)4);   
                        break;
                    case 1:
                    	// settings[1] to settings[3] are the three slot flags. Any nonzero flag
                    	// lists all three save names, including empty slots.
                    	byte[] slots=new byte[]{GameScreen.settings[1],GameScreen.settings[2],GameScreen.settings[3]};
                    	String[] slotTexts=null;
                    	for(int i=0;i<slots.length;i++)
                    	{
                    		if(slots[i]!=0)
                    		{
                    			slotTexts=new String[]{GameScreen.saveNames[0],GameScreen.saveNames[1],GameScreen.saveNames[2]};
                    			break;
                    		}
                    	}
                    	
                    	if(slotTexts!=null)
                    	{
                    		ListMenu savedMenu=new ListMenu(screenWidth,1+slotTexts.length,"apo642 BT",slotTexts,null);

                    		savedMenu.setSoftKeys((byte)0, (byte)1);
                    		
                    		int index=ListMenu.show(false,savedMenu,gameHost); 
                    		// show returns -1 when nothing is chosen. A slot is loaded only if its
                    		// flag is exactly 1; otherwise the title screen stays.
                    		if(index!=-1 && GameScreen.settings[index+1]==1)
                    		{
                    			GameScreen.saveSlot=(byte)index;
                    			gameHost.navigate((byte)4);                            		
                    		}
                    		break;
                    	}
                    	
                    	// no saved slot: start a new game
                    	GameScreen.saveSlot=-1;
                    	gameHost.navigate((byte)4);
                        break;
                    case 2:
                		String helpText=" 游戏简介："+"\n"+
                		"游戏中玩家将扮演一个城市中的打工仔，在一次追公交车的途中，被一辆疾驰而来的汽车撞飞，醒来之后却发现自己不但身在大唐，而且竟然变成了伟大的诗人李白，另一方面为了成为三界之主的青龙星，竟然下到凡间，一场浩劫在所难免，李白必须找到传说中的白虎星并与其协力方能平息三界之乱，杨贵妃，钟馗等历史名人又会与李白有怎样的邂逅呢？答案尽在游戏中"+"\n"+
                		"操作说明"+"\n"+
                		"移动:方向键 或 2,4,6,8"+"\n"+
                		"选择确定:5, 左软件或确定键"+"\n"+
                		"游戏菜单及取消:右软键"+"\n"+
                		"对话和攻击敌人:数字5键或确定键";
                		DialogLoop.runDialog(helpText,8,(byte)-1,(byte)1,gameHost,true);
                		// The soft keys are set again after the dialog returns, back to the menu's
                		// layout.
                		gameHost.setSoftKeys((byte)0, (byte)-1);
                        break;
                    case 3:
                    	String cp="游戏名称：太白转生录-三界奇缘"+"\n"+
                    	"示例网络有限公司。客服电话：000-00000000";
                    	DialogLoop.runDialog(cp,8,(byte)-1,(byte)1,gameHost,true);
                    	gameHost.setSoftKeys((byte)0, (byte)-1);
                    	
                        break;
                    case 4:
                    	String str="";
                    	// Walk speed 0 is labelled slow, 1 medium, and any other value fast,
                    	// matching the cycle in onConfirm.
                    	if(GameScreen.getWalkSpeed()==0)
                    	{
                    		str="移动速度-慢";
                    	}
                    	else if(GameScreen.getWalkSpeed()==1)
                    	{
                    		str="移动速度-中";
                    	}
                    	else
                    	{
                    		str="移动速度-快";
                    	}
                    	// Item ids for the settings menu. onConfirm expects 0 for sound and 1
                    	// for speed.
                    	int[] tArr=new int[]{0,1};
                    	
                    	String[] items=new String[]{(GameScreen.isAudioOn())?"声音已开":"声音已关",str};
                    	settingsMenu=new ListMenu(screenWidth,1+2,"设置",items,tArr);
                    	// Confirmations and dismissal are reported back here through onConfirm
                    	// and onCancel.
                    	settingsMenu.listener=this;
                    	settingsMenu.setSoftKeys((byte)0, (byte)1);
                    	gameHost.pushComponent(settingsMenu);
                        break;
                    case 5:
                    	// showDialog returns true on confirmation, which exits. Otherwise the
                    	// menu's soft keys are restored.
                    	if(DialogLoop.showDialog("你确定要退出游戏吗？",(byte)1,gameHost,true))
                    	{
                    		gameHost.exit();
                    	}
                    	gameHost.setSoftKeys((byte)0, (byte)-1);
                    	
                        break;                    
                }
            }
            // Keys are reset after any key handled in state 2, so one press is not handled twice.
            gameHost.resetKeys();
    	}
        
        // frameCounter cycles through 0 to 16 and drives the prompt and arrow blinking in draw.
        frameCounter++;
        if(frameCounter>16)
        {
            frameCounter=0;
        }
        
        draw(graphics);
    }
	public final void draw(Graphics g)
	{    	
        // The canvas size is read on every draw and written back to GameCanvas's static fields,
        // which other code reads for layout.
        GameCanvas.screenWidth = gameHost.getWidth();
        GameCanvas.screenHeight = gameHost.getHeight();
        
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        
    	if(!(showingAd || showingExit))
    	{
            //draw title
	        if(titleImage!=null)
	        {
	        	g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	        }
	        
	        if(UiText.titleFooter!=null)
	        {
		        Gfx.drawOutlinedText(UiText.titleFooter,screenWidth>>1,screenHeight-Gfx.fontHeight-2,0xffffff,0,Graphics.HCENTER|Graphics.TOP,g);
	        }
	        
	        if(state==0)
	        {
	        	//draw opening animation
	        	g.setColor(0xffffff);
	        	//upper
	        	g.fillRect(0, 0, screenWidth, (screenHeight>>1)-slideOffset);
	        	    	                
                //lower
	        	g.fillRect(0, (screenHeight>>1)+slideOffset, screenWidth, (screenHeight>>1)-slideOffset);
                
                // The step eases out: 20, 17, 14, 11, 8, then stays at 5. On a 320-high screen
                // slideOffset reaches 160 on the 23rd draw, and state 1 begins.
                slideOffset+=slideStep;
                
                
                if(slideStep>7)
                {
                	slideStep-=3;  
                }
                else
                {
                	slideStep=5;
                }
                if(slideOffset>=screenHeight>>1)
                {
                    state=1;
                    frameCounter=0;
                }         	
	        }
	        else if(state==1)
	        {
	            // The prompt shows for frameCounter 0 to 7 and is hidden for 8 to 16, which makes
	            // it blink.
	            if(frameCounter<8)
	            {
		        	String pressAnyKey="请按任意键继续";
		        	Gfx.drawOutlinedText(pressAnyKey,screenWidth>>1,screenHeight-3, 0xffffff, 0, Graphics.HCENTER|Graphics.BOTTOM, g);
	            }
	        }
	        else if(state==2)
	        {
	            // The menu band starts 42 pixels above the bottom, and two background tiles are
	            // stacked from there.
	            int bottom=screenHeight-42;
                //draw menu background
                int y=bottom;
                for(int m=0;m<2;m++)
                {
                    g.drawImage(itemBackgroundImage,0,y,Graphics.TOP|Graphics.LEFT);
                    y+=itemBackgroundImage.getHeight();
                }

                int left=(screenWidth-menuImage.getWidth())>>1;
                
                // menuImage stacks the entries as 80x22 strips. Example: selectedIndex 3 reads the
                // strip starting at y 66.
                g.drawRegion(menuImage,0,selectedIndex*22,80,22,0,left,bottom,0);

                left-=8;
                // blink is 0 for frameCounter%8 from 0 to 3 and 1 from 4 to 7. The left arrow
                // moves left by it and the mirrored right arrow moves right, so both pulse
                // outward.
                int blink=((frameCounter%8))>>2;
                g.drawImage(arrowImage,left-blink,bottom+4,Graphics.TOP|Graphics.LEFT);
                //transform 2: mirrored arrow on the right side
    			g.drawRegion(arrowImage,0,0,arrowImage.getWidth(),arrowImage.getHeight(),2,screenWidth-left-arrowImage.getWidth()+blink,bottom+4,0); 	                
	        }
    	}
    	else
    	{
    		// The first draw of the overlay only loads last.png and returns, so the prompt appears
    		// on the next draw. If loading throws, it is tried again on the next draw.
    		if(lastImage==null)
    		{
				try
				{
					lastImage=Gfx.loadImage("/last.png");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				return;
    		}
    		
        	Font font=g.getFont();
    		
	    	g.drawImage(lastImage,0,0,0);
            
            g.setColor(0xffffff);
            
            g.drawString("你确定要访问游戏频道",screenWidth/2,screenHeight/2-font.getHeight(),Graphics.HCENTER|Graphics.TOP);
            g.drawString("并退出游戏吗？",screenWidth/2,screenHeight/2,Graphics.HCENTER|Graphics.TOP);
            g.drawString("wap.channel.example",screenWidth/2,screenHeight/2+font.getHeight(),Graphics.HCENTER|Graphics.TOP);
            

            String sk2;
            
            if(showingExit)
		   	{
            	sk2="退出";
		   	}
            else
            {
            	sk2="返回";
            }
            
            // The right soft-key label reads exit when showingExit is set, and back otherwise. It
            // is drawn 5 pixels in from the bottom-right corner.
            g.drawString(sk2,screenWidth-font.stringWidth(sk2)-5,screenHeight-font.getHeight(),0);
    	}

	}

	public final boolean pointerPressed(int x, int y)
	{	
		return false;
	}


	public final void onConfirm(Component sender)
	{
		if(sender==settingsMenu)
		{
			// Entry 0 toggles audio. Entry 1 cycles walk speed 0 to 1 to 2, and any other speed
			// goes back to 0. Each change rewrites the selected entry's label in place.
			if(settingsMenu.getSelected()==0)
			{
				if(GameScreen.isAudioOn())
				{   
					GameScreen.setAudio(false,false);
					settingsMenu.setItem("声音已关",settingsMenu.getSelected());
				}
				else
				{
					GameScreen.setAudio(true,false);
					settingsMenu.setItem("声音已开",settingsMenu.getSelected());
				}
			}
			else if(settingsMenu.getSelected()==1)
			{
				if(GameScreen.getWalkSpeed()==0)
				{
					GameScreen.setWalkSpeed((byte)1);
					settingsMenu.setItem("移动速度-中",settingsMenu.getSelected());
				}
				else if(GameScreen.getWalkSpeed()==1)
				{
					GameScreen.setWalkSpeed((byte)2);
					settingsMenu.setItem("移动速度-快",settingsMenu.getSelected());
				}
				else
				{
					GameScreen.setWalkSpeed((byte)0);
					settingsMenu.setItem("移动速度-慢",settingsMenu.getSelected());
				}				

			}            
			gameHost.resetKeys();
		}
	}

	public final void onCancel(Component sender)
	{
		// Both branches drop the menu, pop it off the host's component stack and restore the title
		// menu's keys and soft keys.
		if(sender==settingsMenu)
		{
			settingsMenu=null;			
			gameHost.popComponent();
			gameHost.resetKeys();
			gameHost.setSoftKeys((byte)0, (byte)-1);
		}
		else if(sender==confirmMenu)
		{
			confirmMenu=null;			
			gameHost.popComponent();
			gameHost.resetKeys();
			gameHost.setSoftKeys((byte)0, (byte)-1);
		}		
	}

	public final void onSelect(Component sender)
	{
		// Selecting an entry behaves exactly like confirming it.
		onConfirm(sender);
	}

	public final void resume()
	{
		if(paused)
		{			
			graphics=gameHost.bufferGraphics;
			
            // Music resumes only when bit 0 of settings[0] is set. The paused flag is cleared
            // either way.
            if((GameScreen.settings[0] & 1) != 0)
			{
                MidiPlayer.resume();
			}
			
			paused=false;
		}
	}
	public final void pause()
	{
		if(!paused)
		{
			MidiPlayer.pause();
			paused=true;
		}
	}
}
