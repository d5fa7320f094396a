/*
 * Turns the phone into a remote gamepad for a game server reached over UDP. Data and control flow
 * through four screens held by one ViewFlipper: connect (child 0), gamepad (1), settings (2) and
 * chat (3). On the connect screen, a broadcast "marco\0" collects "polo\0" replies into a server
 * list. Connect opens a connected socket, sends connect_remote_client and, once accepted, a
 * background thread waits for a token that is then prefixed to every later command. The gamepad
 * routes each touch pointer to the hotspot view under it, or uses accelerometer tilt, and turns it
 * into text commands sent through sendcommand, which blocks the caller while it waits for any
 * reply.
 */
package com.lordevan.MA2Controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.util.Vector;

public class MA2Controller extends Activity implements AccelerometerListener {
	/**
	 * Set in onCreate and used by getBroadcastAddress for the Wi-Fi service and dialogs, and as
	 * the list adapter's context; it is null before the first onCreate.
	 */
	private static Context CONTEXT=null;
	
	private final static int MA2_PORT=27787;
	private static final String TAG = "MA2 Controller";
	/**
	 * Stays empty until the token reply arrives; sendConnectRequest clears it, and while it is
	 * non-empty sendcommand glues it directly in front of each command, with no separator.
	 */
	private static String commToken="";
    /**
     * Written by the connect response handler for each matching reply, and read once that
     * handler's listen ends.
     */
    boolean connect_success;
    /**
     * Created on the UI thread in onCreate, so runnables posted from the token listener thread run
     * on the UI thread.
     */
    private Handler mHandler;

	private EditText serverIp;
	private ListView iplist;
	private Button connectBtn, scanBtn;
	
	private ViewFlipper flipper;
	private CheckBox tiltcontrols=null;
	private CheckBox autocamera=null;
	
	SeekBar camerasens=null;
	/**
	 * hotspot is the overlay that receives all gamepad touches, move_area is the move stick, and
	 * tiltpos is the dot shown on it in tilt mode.
	 */
	private View hotspot, move_area, tiltpos;
	/**
	 * move and look hold the last scaled stick vectors; tiltref is the reading treated as level,
	 * lasttilt the latest reading, and tiltscale stretches the range left past the reference.
	 */
	private PointF move=new PointF();
	private PointF look=new PointF();
	private PointF tiltref=new PointF();
	private PointF lasttilt=new PointF();
	private PointF tiltscale=new PointF(1.0f, 1.0f);
	
	/**
	 * One connected socket to the chosen server, replaced on each Connect; while it is null,
	 * sendcommand drops every command.
	 */
	DatagramSocket socket=null;
    /**
     * Searched in insertion order by ProcessTouch, where the first view containing the touch wins.
     */
    private Vector<Hotspot> hotspots=new Vector<Hotspot>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why these calls precede
        // the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        CONTEXT=this;
        mHandler = new Handler();
        
        setContentView(R.layout.main);
        
        //switches between the connect, gamepad, settings and chat screens.
        flipper=(ViewFlipper) findViewById(R.id.viewflipper);
        // This also starts a broadcast scan at once, so the server list fills on launch.
        initConnectScreen();
    }
    
    /**
     * Returns the most recently created instance of this activity.
     */
    public static Context getContext() {
    	return CONTEXT;
    }
    
	@Override
	protected void onResume() {
	        super.onResume();
	        // Accelerometer updates start on resume and stop on pause and on destroy.
	        if (AccelerometerManager.isSupported())
	                AccelerometerManager.startListening(this);
	}

	@Override
	protected void onPause() {
	        super.onPause();
	        if (AccelerometerManager.isListening())
	                AccelerometerManager.stopListening();
	}
 
	@Override
	protected void onDestroy() {
	        super.onDestroy();
	        if (AccelerometerManager.isListening())
	                AccelerometerManager.stopListening();
	}

	/**
	 * Clamp limits, in accelerometer units, for the tilt delta that drives move and strafe;
	 * UpdateTiltScale also uses them.
	 */
	private final static float ACCELEROMETER_AMBIT_MOVE=10.0f;
	private final static float ACCELEROMETER_AMBIT_STRAFE=11.0f;
	private void UpdateTiltPos(float axis1, float axis2) {
		// The checkbox is null until the settings screen is built after connecting, and tilt only
		// drives play while the gamepad (child 1) is shown.
		if (flipper.getDisplayedChild()==1 && 
			tiltcontrols!=null && tiltcontrols.isChecked()) {
            PointF ref=new PointF();
            ref.x=0.5f*move_area.getWidth();
            ref.y=0.5f*move_area.getHeight();
            PointF br=new PointF();
            br.x=0.5f*tiltpos.getWidth();
            br.y=0.5f*tiltpos.getHeight();
            // Reading axis1 drives forward motion and axis2 drives strafe, so the indicator's
            // vertical position comes from axis1.
            float moveY=axis2-tiltref.y;
            float moveX=axis1-tiltref.x;
            //apply scale factors to bring everything to a normal range.
            moveX*=tiltscale.x;
            moveY*=tiltscale.y;
            moveX=Math.max(-ACCELEROMETER_AMBIT_MOVE, Math.min(moveX, ACCELEROMETER_AMBIT_MOVE));
            moveY=Math.max(-ACCELEROMETER_AMBIT_STRAFE, Math.min(moveY, ACCELEROMETER_AMBIT_STRAFE));
	    	
	    	// These factors turn the clamp limits into fractions of the half-size: 10 becomes 0.9
	    	// and 11 becomes about 0.891, which keeps the dot inside the area.
	    	moveX*=0.09f;
	    	moveY*=0.081f;
	    	
	    	//map the tilt position back to the thumbstick
	    	ref.x+=ref.x*moveY;
	    	ref.y+=ref.y*moveX;
	    	tiltpos.layout((int)(ref.x-br.x), (int)(ref.y-br.y), (int)(ref.x+br.x), (int)(ref.y+br.y));
    		sendcommand("strafe "+(int)(-255.0f*moveY)+"; move "+(int)(-255.0f*moveX));
		}
	}
	
	@Override
    public void onAccelerationChanged(float x, float y, float z) {
		// The reading is kept so that a lift on the move stick, or checking tilt, can adopt it as
		// the new reference.
		lasttilt.x = x;
    	lasttilt.y = y; 
    	UpdateTiltPos(lasttilt.x, lasttilt.y);
	}

	private void UpdateTiltScale() {
		// The room left between the reference and the limit is stretched back to the full limit:
		// with reference x at 4, the scale is 10/6 ≈ 1.667, so a reading of 10 (delta 6) reaches
		// 10 and gives full move.
		tiltscale.x=ACCELEROMETER_AMBIT_MOVE/(ACCELEROMETER_AMBIT_MOVE-Math.abs(tiltref.x));
		tiltscale.y=ACCELEROMETER_AMBIT_STRAFE/(ACCELEROMETER_AMBIT_STRAFE-Math.abs(tiltref.y));
	}
	
	@Override
    public void onShake(float force) {
    }
    
	private void ProcessMove(View v, float x, float y, int code) {
		// In tilt mode, touching the move stick does not steer. Lifting the finger recalibrates
		// the level reference to the current reading, then redraws the dot at the centre.
		if (tiltcontrols.isChecked()) {
			//set the current tilt sensor position as the reference point.
			if (code==MotionEvent.ACTION_UP || code==MotionEvent.ACTION_POINTER_UP) {
				tiltref.x=lasttilt.x;
				tiltref.y=lasttilt.y;
				UpdateTiltScale();
				UpdateTiltPos(lasttilt.x, lasttilt.y);
			}
		} else {
			if (code==MotionEvent.ACTION_UP || code==MotionEvent.ACTION_POINTER_UP) {
				// Lifting stops motion at once, rather than leaving the last speed in place.
				move.x=move.y=0;
				sendcommand("move 0; strafe 0");
			} else {
		    	// Half the width is the radius for both axes, so the stick is a circle centred at
		    	// (maxr, maxr).
		    	float maxr=.5f*v.getWidth();
				// The offset is centre minus touch, so right of centre gives negative strafe.
				// Example: width 200 and touch (150,50) give (-50,50), r ≈ 70.7, scale 2.55, which
				// sends "strafe -127; move 127".
				move.x=maxr-x;
				move.y=maxr-y;

				float r=(float) Math.sqrt((move.x*move.x)+(move.y*move.y));
				// A finger dragged outside the circle counts as released and stops motion.
				if (r>maxr) {
					move.x=move.y=0;
					sendcommand("move 0; strafe 0");
				} else {
					r=255.0f/maxr;
					move.x*=r;
					move.y*=r;
					sendcommand("strafe "+(int)move.x+"; move "+(int)move.y);
				}
			}
		}
	}
	
	/**
	 * Turns the look stick into relative mouse motion. The touch offset from the centre becomes a
	 * unit direction, and its length gets a dead zone of 30% of the radius, which is removed and
	 * the rest stretched back over 0.7.
	 */
	private void ProcessLook(View v, float x, float y, int code) {
		if (code==MotionEvent.ACTION_UP || code==MotionEvent.ACTION_POINTER_UP) {
			look.y=look.x=0.0f;
			sendcommand("mouse_move 0 0;");
		} else {
    		float maxr=.5f*v.getWidth();
    		
    		look.x=x-maxr;
    		look.y=y-maxr;
			float r=(float) Math.sqrt((look.x*look.x)+(look.y*look.y));
			look.x/=r;
			look.y/=r;
			float threshold=0.3f;
			// Example with maxr 100: a touch 90 px right gives (90-30)/0.7 ≈ 85.7, then 85.7 ×
			// 0.06 ≈ 5.14, which sends "mouse_move 5 0".
			r=Math.max(0.0f, r-maxr*threshold);
			r*=1.0f/(1.0f-threshold);
			// Within the dead zone the floor is 0.1 × maxr, which scales to 0.6 and truncates to
			// 0, so small offsets send no motion.
			r=Math.max(0.1f*maxr, r);
			look.x*=r;
			look.y*=r;
		    
    		// The stretched length exceeds maxr exactly when the raw touch lies outside the
    		// circle, so leaving the stick stops the look.
    		if (r>maxr) { 
    			look.y=look.x=0.0f;
    			sendcommand("mouse_move 0 0;");
    		} else {
    			// The full radius maps to 6 units horizontally and 4.5 vertically, and (int)
    			// truncates toward zero.
    			r=6.0f/maxr;
    			look.x*=1.0f*r;
    			look.y*=0.75f*r;
    			sendcommand("mouse_move "+(int)(look.x)+" "+(int)(look.y));
    		}
    		
		}
	}
	
	private void ProcessJump(View v, float x, float y, int code) {
		// Jump fires once per finger down, and lifting sends nothing.
		if (code==MotionEvent.ACTION_DOWN || code==MotionEvent.ACTION_POINTER_DOWN) {
			sendcommand("jumpnow;");
		}
	}
	
	private void ProcessLClick(View v, float x, float y, int code) {
		// Button 1 is pressed on finger down and released on finger up, so holding the hotspot
		// holds the button.
		if (code==MotionEvent.ACTION_DOWN || code==MotionEvent.ACTION_POINTER_DOWN) {
			sendcommand("mouse_action 1 1;");
		}
		
		if (code==MotionEvent.ACTION_UP || code==MotionEvent.ACTION_POINTER_UP) {
			sendcommand("mouse_action 1 0;");
		}
	}
	
	private void ProcessRClick(View v, float x, float y, int code) {
		// Same press and release pairing as the left click, but for button 3.
		if (code==MotionEvent.ACTION_DOWN || code==MotionEvent.ACTION_POINTER_DOWN) {
			sendcommand("mouse_action 3 1;");
		}
		
		if (code==MotionEvent.ACTION_UP || code==MotionEvent.ACTION_POINTER_UP) {
			sendcommand("mouse_action 3 0;");
		}
	}
	
	private void ProcessScrollUp(View v, float x, float y, int code) {
		if (code==MotionEvent.ACTION_DOWN || code==MotionEvent.ACTION_POINTER_DOWN) {
			// Press and release go in one command on finger down, so each tap is a single scroll
			// step.
			sendcommand("mouse_action 5 1; mouse_action 5 0;");
		}
	}
	
	private void ProcessScrollDown(View v, float x, float y, int code) {
		if (code==MotionEvent.ACTION_DOWN || code==MotionEvent.ACTION_POINTER_DOWN) {
			sendcommand("mouse_action 4 1; mouse_action 4 0;");
		}
	}
	
	/**
	 * x and y are screen coordinates. The hotspot's fields are set to view-local coordinates and
	 * the action code just before Process reads them. The return value tells whether any hotspot
	 * took the point.
	 */
	private boolean ProcessTouch(float x, float y, int code) {
		boolean processed=false;
		for (int i=0; i<hotspots.size(); i++) {
			Hotspot h=hotspots.get(i);
			Rect r=new Rect();
			// The global visible rect is in the same screen coordinates as x and y.
			h.view.getGlobalVisibleRect(r);
			if (r.contains((int)x, (int)y)) {
				h.x=x-r.left;
				h.y=y-r.top;
				h.code=code;
				h.Process();
				processed=true;
				break;
			}
		}
		
		// A pointer that misses every hotspot stops both move and look together.
		if (!processed) {
			move.x=move.y=0;
			look.x=look.y=0;
			sendcommand("move 0; strafe 0; mouse_move 0 0;");
		}
		
		return processed;
	}
	
	/**
	 * The views are registered in this order, and each anonymous subclass forwards the fields
	 * ProcessTouch filled in to the matching handler.
	 */
	private void InitHotspots() {
		hotspots.add(new Hotspot(findViewById(R.id.hotspot_move)) {
			public void Process() { 
				ProcessMove(view, x, y, code);
			}
		});
		hotspots.add(new Hotspot(findViewById(R.id.hotspot_jump)) {
			public void Process() {
				ProcessJump(view, x, y, code);
			}
		});
		hotspots.add(new Hotspot(findViewById(R.id.hotspot_look)) {
			public void Process() {
				ProcessLook(view, x, y, code);
			}
		});
		hotspots.add(new Hotspot(findViewById(R.id.hotspot_lclick)) {
			public void Process() {
				ProcessLClick(view, x, y, code);
			}
		});
		hotspots.add(new Hotspot(findViewById(R.id.hotspot_rclick)) {
			public void Process() {
				ProcessRClick(view, x, y, code);
			}
		});
		hotspots.add(new Hotspot(findViewById(R.id.hotspot_scrollup)) {
			public void Process() {
				ProcessScrollUp(view, x, y, code);
			}
		});
		hotspots.add(new Hotspot(findViewById(R.id.hotspot_scrolldown)) {
			public void Process() {
				ProcessScrollDown(view, x, y, code);
			}
		});
	}
	
	/**
	 * Wires the settings and chat screens, then asks the server for its current sensitivity and
	 * aligncamera values. That query blocks until the socket times out, and its reply updates the
	 * widgets.
	 */
	private void initSettingsScreen() {
		tiltcontrols=(CheckBox) findViewById(R.id.tilt);
        // Without an accelerometer the checkbox is hidden and tiltpos stays unset, so tilt mode
        // cannot be turned on.
        if (AccelerometerManager.isSupported()) {
			tiltcontrols.setOnCheckedChangeListener(
					new OnCheckedChangeListener() {
				        @Override
				    	public void onCheckedChanged(CompoundButton buttonView,
				        		              boolean isChecked) {
				        	// Turning tilt on centres the dot on the move area and makes the
				        	// current reading the level reference.
				        	if (isChecked) {
				        		move_area.setBackgroundDrawable(
				        			getResources().getDrawable(R.drawable.graphite_tilt));
				        		tiltpos.setVisibility(View.VISIBLE);
				                PointF ref=new PointF();
				                ref.x=0.5f*move_area.getWidth();
				                ref.y=0.5f*move_area.getHeight();
				                PointF br=new PointF();
				                br.x=0.5f*tiltpos.getWidth();
				                br.y=0.5f*tiltpos.getHeight();
				                tiltpos.layout((int)(ref.x-br.x), (int)(ref.y-br.y), 
				                		(int)(ref.x+br.x), (int)(ref.y+br.y));
				                tiltref.x=lasttilt.x;
				                tiltref.y=lasttilt.y;
				                UpdateTiltScale();
				        	} else {
				        		move_area.setBackgroundDrawable(
				            			getResources().getDrawable(R.drawable.graphite_move));
				        		tiltpos.setVisibility(View.INVISIBLE);
				        	}
				    	}
					});
            // Assigned after the listener is set; this works because the listener only runs once
            // the box is toggled later.
            tiltpos=findViewById(R.id.tilt_indicator);
        }
        else {
        	tiltcontrols.setVisibility(View.INVISIBLE);
        }
        
        autocamera=(CheckBox) findViewById(R.id.autocamera);
        autocamera.setOnCheckedChangeListener( 
				new OnCheckedChangeListener() {
			        @Override
			    	public void onCheckedChanged(CompoundButton buttonView,
			        		              boolean isChecked) {
			        	if (isChecked) {
			        		sendcommand("aligncamera 1;");
			        	} else {
			        		sendcommand("aligncamera 0;");
			        	}
			    	}
				});
        
        camerasens=(SeekBar) findViewById(R.id.sensbar);
        camerasens.setOnSeekBarChangeListener( 
				new OnSeekBarChangeListener() {
			        @Override
			    	public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) {
			        	// Progress is scaled by 0.3, so a progress of 10 sends "sensitivity 3.0;".
			        	sendcommand("sensitivity "+(p*0.3f)+";");
			    	}
			        
			        @Override
			        public void onStartTrackingTouch(SeekBar seekBar) {
			        }
			        
			        @Override
			        public void onStopTrackingTouch(SeekBar seekBar) {
			        }
				});
   		
        Button closesettings=(Button) findViewById(R.id.closesettings); 
        closesettings.setOnClickListener(
        		new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Settings is child 2, so showPrevious returns to the gamepad.
						flipper.showPrevious();
					}        	
        		});
        
        Button closechat=(Button) findViewById(R.id.closechat); 
        closechat.setOnClickListener(
        		new OnClickListener() {
					@Override
					public void onClick(View v) {
						flipper.setDisplayedChild(1);
					}        	
        		});
        
        Button sendbtn=(Button) findViewById(R.id.send);    
        sendbtn.setOnClickListener( 
            	new OnClickListener() {
        			public void onClick(View v) {
        				EditText text=(EditText)findViewById(R.id.chatmsg);
        				String chatmsg=text.getText().toString();
        				// An empty box sends nothing. Double quotes become single quotes so they
        				// cannot end the quoted say argument. Each line goes out as its own say,
        				// so "hi\n\"yo\"" sends say "hi" and then say "'yo'".
        				if (chatmsg.compareTo("") != 0) {
        					String[] lines=chatmsg.replace('"', '\'').split("\n");
        					//make sure we get the whole message, even if it spans multiple lines.
        					for (int i=0; i<lines.length; i++) {
        						sendcommand("say \""+lines[i]+"\"");
        					}
        					text.setText("");
        				}
        			}        		
        });
        
    	// The expression asks the server to join both values with a space. The reply is accepted
    	// only when it splits into exactly two parts.
    	sendcommand("(concatword $sensitivity \" \" $aligncamera)", 
    			new ResponseHandler() {

    				@Override
    				public void ProcessTimeout(boolean responded) {
    				}
					@Override
					public void ProcessResponse(String response) {
    				   	String[] values=response.split(" ");
    				   	if (values.length==2) {
    				   		// The seek bar holds the sensitivity divided by 0.3, rounded to the
    				   		// nearest step, the inverse of the value sent when it moves.
    				   		camerasens.setProgress(Math.round(Float.parseFloat(values[0])/0.3f));
    				   		// The flag is compared with a trailing NUL character, as the other
    				   		// server replies in this class are.
    				   		autocamera.setChecked(values[1].compareTo("1\0")==0);
    				   	}
    				}
    				
        		});
	}
	
	private void initGamepadScreen() {
		// Moves from the connect screen (child 0) to the gamepad (child 1).
		flipper.showNext();
		InitHotspots();
        hotspot=findViewById(R.id.hotspot);
        hotspot.setOnTouchListener(new OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent me) {
        		boolean processed=false;
        		// The mask strips the pointer index bits, so code is the bare action.
        		int code=me.getAction()&MotionEvent.ACTION_MASK;
        		Rect r=new Rect();
        		hotspot.getGlobalVisibleRect(r);
        		
        		if (code!=MotionEvent.ACTION_POINTER_DOWN &&
        		    code!=MotionEvent.ACTION_POINTER_UP) {

        			if (code!=MotionEvent.ACTION_DOWN && code!=MotionEvent.ACTION_UP) {
        				//need to simulate individual touch events to maintain a relative cursor position.
        				for (int p=0; p<me.getPointerCount(); p++) {
        					float x=r.left+me.getX(p);
        					float y=r.top+me.getY(p);
        					
        					processed|=ProcessTouch(x, y, code);
        				}
        			} else {
        				//use the primary pointer's location.
    					float x=r.left+me.getX();
    					float y=r.top+me.getY();
    					
    					processed|=ProcessTouch(x, y, code);
        			}
        		} else {
        			// For pointer down and up, the bits above the shift give the index of the
        			// pointer that changed.
        			int index=(me.getAction()>>MotionEvent.ACTION_POINTER_ID_SHIFT);
					float x=r.left+me.getX(index);
					float y=r.top+me.getY(index);
        			processed|=ProcessTouch(x, y, code);
        		}
        		
        		// Returning false for an initial down means the view gets no further events of
        		// that gesture.
        		return processed;
        	}
        });
        
        move_area=findViewById(R.id.hotspot_move);
        
        View menubtn=findViewById(R.id.hotspot_esc);
        menubtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A key press and its release go in one command.
				sendcommand("key_action 0 27 1; key_action 0 27 0;");
			}        	
        });
        
        View respawnbtn=findViewById(R.id.hotspot_respawn);
        respawnbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendcommand("respawn;");
			}        	
        });
        
        View chatbtn=findViewById(R.id.hotspot_chat);
        chatbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Jumps straight to the chat screen (child 3), skipping settings.
				flipper.setDisplayedChild(3);
			}        	
        });
        
        View optionsbtn=findViewById(R.id.hotspot_options);
        optionsbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// From the gamepad this shows settings, child 2.
				flipper.showNext();
			}        	
        }); 
        
        // Runs last because it ends with the blocking query for the server's current settings.
        initSettingsScreen();
	}

	/**
	 * Returns the subnet broadcast address only when Wi-Fi is enabled and reports an SSID.
	 * Otherwise it shows a dialog and returns null.
	 */
	InetAddress getBroadcastAddress() throws IOException {
		InetAddress broadcast;
		
		WifiManager wm = (WifiManager) CONTEXT.getSystemService(Context.WIFI_SERVICE);
	    DhcpInfo dhcp=null;
	    
		if (wm.getWifiState()==WifiManager.WIFI_STATE_ENABLED &&
			wm.getConnectionInfo().getSSID()!=null) {
		    dhcp = wm.getDhcpInfo();
		}
		  
		if (dhcp!=null) {
		    int broadcast_ip=(dhcp.ipAddress&dhcp.netmask)|~dhcp.netmask;
		    byte[] quads = new byte[4];
		    // The lowest byte is written first, matching how the DHCP info fields hold the first
		    // octet in the low byte.
		    for (int k=0; k<4; k++) {
		        quads[k] = (byte) ((broadcast_ip>>k*8) & 0xFF);
		    }
		
		    broadcast=InetAddress.getByAddress(quads);
        } else {
            AlertDialog alert = new AlertDialog.Builder(CONTEXT).create();
            alert.setCancelable(false);
            alert.setMessage("Couldn't reach local network !\n\n"+
            		         "Please make sure Wi-Fi is on.");
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
               }
            );
            alert.show();
            broadcast=null;
        }
		
		return broadcast;
	}
	
	/**
	 * Runs on the calling thread and receives until one receive waits out the socket timeout.
	 * Because the timeout restarts for each packet, the scan ends only after a quiet period.
	 */
	private void listenForGames(DatagramSocket listenSocket) throws IOException {
		Vector<String> servers=new Vector<String>();
		byte[] buf=new byte[1024];
		try {
			for (;;) {
				DatagramPacket packet=new DatagramPacket(buf, buf.length);
		        listenSocket.receive(packet);
		        
		        //make sure we don't pick up some random string of data.
		        if ((new String(packet.getData(), 0, packet.getLength())).compareTo("polo\0")==0) {
		        	serverIp.setText(packet.getAddress().getHostAddress());
		        	servers.add(packet.getAddress().getHostAddress());
		        }
	        }
		} catch (SocketTimeoutException e) {
			// Closing here frees the bound port for the next scan.
			listenSocket.close();
			
			iplist.setAdapter(new ArrayAdapter<String>(CONTEXT, R.layout.list_item, servers));
			View noservers=findViewById(R.id.noservers);
			if (servers.size()!=0)
				noservers.setVisibility(View.INVISIBLE);
			else 
				noservers.setVisibility(View.VISIBLE);
			
			scanBtn.setVisibility(View.VISIBLE);
	        connectBtn.setVisibility(View.VISIBLE);
		}
	}
	
	private void scanForServers() {
		DatagramSocket pingSocket=null;
		try {
	        // Both buttons stay hidden during the scan, so a second scan or a connect cannot start
	        // in the middle of it.
	        scanBtn.setVisibility(View.INVISIBLE);
	        connectBtn.setVisibility(View.INVISIBLE);
			
		    // Find the server using UDP broadcast
	        String lookingForCmd="marco\0";
			//assume we're running in a wireless environment with a broadcast address.
			pingSocket = new DatagramSocket(MA2_PORT);
		    pingSocket.setBroadcast(true);
		    // This 1000 ms is the quiet period that ends listenForGames.
		    pingSocket.setSoTimeout(1000);
		    
		    // build the broadcast packet
		    DatagramPacket packet = new DatagramPacket(lookingForCmd.getBytes(),
		                                               lookingForCmd.length(),
		                                               getBroadcastAddress(),
		                                               MA2_PORT);
	        pingSocket.send(packet);
		    listenForGames(pingSocket);
		} catch (Exception e) {
	        Log.e(TAG, "C: Error", e);
	        // A failed scan frees the port and gives back the buttons, as the end of a scan does.
	        if (pingSocket!=null) pingSocket.close();
	        scanBtn.setVisibility(View.VISIBLE);
	        connectBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Touches views and shows a dialog, so it must run on the UI thread; background code reaches
	 * it through postShowFailed.
	 */
	public void showFailedDialog() {
		connectBtn.setVisibility(View.VISIBLE);
		scanBtn.setVisibility(View.VISIBLE);
        AlertDialog alert = new AlertDialog.Builder(CONTEXT).create();
        alert.setCancelable(false);
        alert.setMessage("Connection failed !");
        alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
           }
        );
        alert.show();
	}
	
	public void postShowFailed() {
		mHandler.post(new Runnable() {
			public void run() {
				showFailedDialog();
			}
		});
	}

	/**
	 * Runs on the listener thread. Each receive waits one socket timeout, 200 ms as set on
	 * Connect, and each timeout adds that to totalWait, so it gives up after 50 empty waits, or
	 * 10000 ms. Zero-length packets are skipped, and the first non-empty packet becomes the token
	 * exactly as received.
	 */
	public void getCommunicationToken() throws IOException {
		int totalWait=0;
        byte[] buf=new byte[1024];
		
		while (totalWait<10000) {
			try {
				DatagramPacket packet;
				do {
					packet=new DatagramPacket(buf, buf.length);
					socket.receive(packet);	
					if (packet.getLength()>0) {
						commToken=new String(packet.getData(), 0, packet.getLength());
						//now that we have the communication token, hide the progressbar.
						mHandler.post(new Runnable() {
							public void run() {
								hideSpinner();
							}
						});
					
						// Posted after hideSpinner, so the spinner is hidden before the gamepad
						// screen appears.
						mHandler.post(new Runnable() {
							public void run() {
								initGamepadScreen();
							}
						});
						break;
					}
				} while (true);
				
				//once we get a packet kick us into gamepad mode.
				break;
			} catch (SocketTimeoutException e) {
				totalWait+=socket.getSoTimeout();
			}
		}
		
		// Reached only when the wait ran out without a token: the socket is closed and failure is
		// shown.
		if (totalWait>=10000) {
			socket.close();
			
			postShowFailed();
			
			mHandler.post(new Runnable() {
				public void run() {
					hideSpinner();
				}
			});
		}
	}
	
	public void hideSpinner() {
		findViewById(R.id.progressbar).setVisibility(View.INVISIBLE);
	}

	/**
	 * The request goes out before the listener starts, unprefixed because sendConnectRequest
	 * cleared the token. Any other I/O error in the listener takes the same failure path as a
	 * timeout.
	 */
	public void retrieveToken() {
		findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		connectBtn.setVisibility(View.INVISIBLE);
		scanBtn.setVisibility(View.INVISIBLE);

		sendcommand("communication_token");
		
		Thread listener=new Thread(new Runnable() {
            public void run() {
            	try {
            		getCommunicationToken();
            	} catch (Exception e) {
            		postShowFailed();
            		socket.close();
            		
            		mHandler.post(new Runnable() {
            			public void run() {
            				hideSpinner();
            			}
            		});
            	}
            }
        });
		listener.start();
	}
	
	/**
	 * Blocks the UI thread until the server falls silent for one socket timeout. Any
	 * "connect_success\0" reply seen before then sets the flag that ProcessTimeout acts on.
	 */
	public void sendConnectRequest() {
		//clear token if we're attempting to connect.
		commToken="";
		connect_success=false;
		sendcommand("connect_remote_client",
					new ResponseHandler() {
						public void ProcessTimeout(boolean responded) {
							// The outcome is only decided once the server goes quiet for a full
							// socket timeout, or is found not listening.
							if (connect_success) {
								//the server accepted us, so ask for the communication token.
								retrieveToken();
							} else {
								postShowFailed();
								socket.close();
							}
						}
						public void ProcessResponse(String response) {
							if (response.compareTo("connect_success\0")==0) {
								connect_success=true;
							}
						}
						
					});
	}
	
	/**
	 * Wires the connect screen once from onCreate, starts the first scan and loads the three ad
	 * views.
	 */
	public void initConnectScreen() {
        serverIp=(EditText)findViewById(R.id.server_ip);
        connectBtn=(Button) findViewById(R.id.connect);
        scanBtn=(Button) findViewById(R.id.scan);
        iplist=(ListView) findViewById(R.id.serverlist);
        
        connectBtn.setOnClickListener( 
            	new OnClickListener() {
        			public void onClick(View v) {
        				try {
        					// An empty address does nothing, and any failure here is only logged.
        					if (serverIp.getText().toString().compareTo("")!=0) {
        						InetAddress serverAddr=InetAddress.getByName(serverIp.getText().toString());
                
        						InetSocketAddress serverSocketAddress=new InetSocketAddress(serverAddr, MA2_PORT);
                
        						// A socket left from an earlier connection is closed before it is replaced.
        						if (socket!=null) socket.close();
        						socket=new DatagramSocket();
        						// This 200 ms bounds every response listen and is the step used by
        						// the token wait.
        						socket.setSoTimeout(200);
        						
        						// Once connected, packets need no address, and only datagrams from
        						// the server are received.
        						socket.connect(serverSocketAddress);

        						sendConnectRequest();
        					}
        				} catch (Exception e) {
        					Log.e(TAG, "C: Error", e);
        				}
        			}        		
        });

        scanBtn.setOnClickListener(
            	new OnClickListener() {
        			public void onClick(View v) {
        				scanForServers();
        			}        		
        });
        
        iplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Picking an entry only fills the address box; Connect still has to be pressed.
        		serverIp.setText(((TextView)view).getText());
        	}
        });
        
		scanForServers();

        AdView adViewConnect=(AdView)findViewById(R.id.adViewConnect);
        AdView adViewOptions=(AdView)findViewById(R.id.adViewOptions);
        AdView adViewChat=(AdView)findViewById(R.id.adViewChat);
        
        // Initiate a generic request to load it with an ad
        AdRequest req=new AdRequest();
        adViewConnect.loadAd(req);
        adViewOptions.loadAd(req);
        adViewChat.loadAd(req);
	}
	
	/**
	 * What do we do with the server's response to a sent command?
	 */
	private abstract class ResponseHandler {
		/**
		 * Do something with the server's response string
		 */
	    public abstract void ProcessResponse(String response);
	    
	    /**
	     * What happens if the server doesn't reply (or hasn't replied yet) 
	     * after a certain amount of time?
	     */
	    public abstract void ProcessTimeout(boolean responded);
	}
	
	/**
	 * Listen for a response to a server command and pass it on to the callback.
	 * @throws IOException 
	 */
	public void listenForCmdResponse(ResponseHandler responseHandler) throws IOException {
        byte[] buf=new byte[1024];
		
        // Every reply that arrives before the silence goes to ProcessResponse, so a handler may
        // get several. Whether any came is passed to ProcessTimeout, and other I/O errors
        // propagate without a timeout call.
        boolean responded=false;
		try {
			for (;;) {
				DatagramPacket packet=new DatagramPacket(buf, buf.length);
		        socket.receive(packet);
				  
		        if (packet.getLength()>0) {
		        	responded=true;
		        	String s=new String(packet.getData(), 0, packet.getLength());
		        	responseHandler.ProcessResponse(s);
		        }
	        }
		} catch (SocketTimeoutException e) {
			responseHandler.ProcessTimeout(responded);
		} catch (PortUnreachableException e) {
			// Nothing listens at the server's port, so no response will come either.
			responseHandler.ProcessTimeout(responded);
		}
	}
	
	/**
	 * Send a command to the MA2 server without waiting for a response.
	 */
	public void sendcommand(String cmd) {
		sendcommand(cmd, null);
	}

	/**
	 * Send a command to the MA2 server and listen for a response.
	 */
	public void sendcommand(String cmd, ResponseHandler responseHandler) {
		// With no connected socket the command is dropped without notice.
		if (socket!=null) {
			try {
				//prefix the command with the communication token once we have one.
				if (commToken!="") {
					cmd=commToken+cmd;
				}
				
				// build the command packet
				byte[] data=cmd.getBytes();
				DatagramPacket cmdpacket=new DatagramPacket(data,
						   								              data.length);
				
				socket.send(cmdpacket);
				// With a handler, this call does not return until the reply listen ends.
				if (responseHandler!=null) listenForCmdResponse(responseHandler);
			} catch (Exception e) {
				Log.e(TAG, "S: Error", e);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled=true;
        // Back on the connect screen gets default handling. From chat it jumps to the gamepad, and
        // from other screens it goes back one step.
        if (keyCode==KeyEvent.KEYCODE_BACK && 
        	flipper.getDisplayedChild()>0) {
        	if (flipper.getDisplayedChild()==3) {
        		flipper.setDisplayedChild(1);
        	} else {
                flipper.showPrevious();
        	}
        	// Returning to the connect screen starts a fresh scan.
        	if (flipper.getDisplayedChild()==0) {
        		scanForServers();
        	}
        } else {
        	handled=super.onKeyDown(keyCode, event);
        }
        
        return handled;
	}
	
	/**
	 * ProcessTouch fills x and y in view-local coordinates and code with the masked action, then
	 * calls Process, which reads them.
	 */
	private abstract class Hotspot {
		public float x=0.0f;
		public float y=0.0f;
		public int code=0;
		public View view=null;
		
		public abstract void Process();
		
		public Hotspot(View _hotspot) {
			view=_hotspot;
		}
	}
}
