/*
 * A tilt-and-tap plane shooter in one activity. The accelerometer steers the player's plane in
 * slot 0 of graphic, a touch on the left or right half of the screen fires from that side of the
 * plane, and enemies drop in from the top and shoot back. The myview constructor builds every
 * GraphicObject and mBalas, so touches only work once it has run. After that, onDraw drives each
 * frame: it scrolls the background, calls updatePhysics, draws, and calls invalidate, so game
 * speed is tied to frame rate. Sensor and touch callbacks share state with the view through the
 * activity's fields.
 */
package com.peltevik.andrfirex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity implements SensorEventListener {
	private SensorManager		mSensorManager;
	private Sensor				mAccelerometer;
	private WindowManager		mWindowManager;
	private Display				mDisplay;
	private myview				mmyview;
	boolean						loaded1 = false;
	float 						xmax, ymax, acelx=0, acely=0, escalax, escalay; 	//limite en x e y en pixels
	SoundPool 					soundPool;
	float 						volume;
	/**
	 * espera counts banner frames before play, derrotado counts defeat-message frames, inicia
	 * stays 0 until the first frame of play, and bomba is 0 (none), 1 (button shown) or a flash
	 * countdown starting at 100.
	 */
	int 						s1, rotation, espera, avionw2, mticscaidos, inicia, wbala2, derrotado;
	int 						wboton2, bomba;
	float 						myx, myy;
	private Paint 				mPaint, escudopaint;
	/**
	 * Slots 0–24 hold player bullets and slots 25–49 hold enemy bullets; the hit test in
	 * updatePhysics relies on this split.
	 */
	private final int 			mnumbal=50;
	private final int			mnum=20;				/* numero maximo de objetos*/
	/**
	 * Slot 0 is the player, 1–11 use avion01, 12–15 use avion03 and 16–19 use palti; the firing
	 * pattern in updatePhysics depends on these ranges.
	 */
	GraphicObject[] 			graphic=new GraphicObject[mnum]; 		/* avion propio y aviones enemigos */
	mBalas[] 					mbal=new mBalas[mnumbal];
	int							nota[] = {0, 0, 0};				/* recursos de los efectos de sonido */
	mtoca[]						mmt = {null, null, null};		/* reproduce los efectos de sonido */

	@SuppressLint("NewApi")
	@Override
	protected void  onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);
		xmax=dm.widthPixels;
		ymax=dm.heightPixels;
		escalax=xmax / 1024;
		escalay=ymax / 552;

		AudioManager audioManager = (AudioManager)getSystemService(Activity.AUDIO_SERVICE);

		float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Half the current music-stream fraction; for example, a volume of 10 out of 15 gives
		// 0.333.
		volume = (actualVolume / maxVolume)/2;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
	         soundPool = new SoundPool.Builder()
	             .setMaxStreams(1)
	             .build();
	        } else {
	         soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
	        }
		
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId,
					int status) {
				// toca1 stays silent until the load that completes is the one for s1.
				if(sampleId==s1) 
					loaded1 = true;
			}
		});

        s1 = soundPool.load(this, R.raw.disparo, 1);

		// Get an instance of the SensorManager
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Get an instance of the Accelerometer
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		// Get an instance of the WindowManager
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mDisplay = mWindowManager.getDefaultDisplay();

		rotation = mDisplay.getRotation();


		// Indexed by mtoca.mindi: 0 for shots, 1 for explosions, 2 for the bomb.
		nota[0]=R.raw.disparo1;
		nota[1]=R.raw.explo;
		nota[2]=R.raw.bomba;
		mmt[0]= new mtoca(0);
		mmt[1]= new mtoca(1);
		mmt[2]= new mtoca(2);

		// Constructing the view fills graphic and mbal and calls myini, so onTouchEvent can index
		// them afterwards.
		mmyview=new myview(this);
		setContentView(mmyview);	
	}

	public void toca1(){
		if(loaded1){
			try{
				soundPool.play(s1, volume, volume, 1, 0, 1f);
			}catch(Exception e)
			{
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		myx=event.getX();
		myy=event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The bomb button is the strip 2*wboton2 wide at the right edge, within wboton2 of
				// mid-height. Setting 100 starts the flash that onDraw drains by one each frame.
				if(bomba==1 && myy > ymax/2 - wboton2 && myy< ymax/2 + wboton2 && myx > xmax - wboton2*2){
					bomba=100;
					mmt[2].toca();
				}
				else
					if(myx < xmax/2)
					{
						// Firing needs a live plane and inicia set, so touches during the first
						// banner do not shoot.
						if(graphic[0].status==1 && inicia !=0)
							buscabala(-1);
					}
					else 
					{
						if(graphic[0].status==1 && inicia !=0)
							buscabala(1);
					}	
				// This runs even after a bomb tap, and restarts the round only once the defeat
				// countdown has run out.
				if(graphic[0].status==0 && derrotado<=0)
					myini();
				break;
			default:
				break;
		}
		return(true);
	}

	/**
	 * Resets one round, not the score or lives (myinitotal does that). It clears all planes and
	 * bullets, puts the player at the horizontal centre four fifths down, and starts a 250-frame
	 * banner.
	 */
	public void myini() {
		int i;
		mticscaidos=0;
		/*** Iniciación de todos los elementos */
		for (i=0; i < mnum; i++)
		{
			graphic[i].status =  0;
			graphic[i].statfire =  0;
		}
		graphic[0].x = xmax/2;
		graphic[0].y = ymax*4f/5f;
		graphic[0].status=  1;
		graphic[0].vx = 0;
		graphic[0].vy = 0;
		for (i=0; i < mnumbal; i++)
		{
			mbal[i].status =  0;
		}
		derrotado=0;
		espera=250;
		bomba=0;
	}

	/**
	 * Scans player slots 0–24 for the first free one and returns its index, or -1 when all 25 are
	 * in flight. The integer offset puts the bullet a third of a half-width to the side; if
	 * avionw2 is 30, desp is ±10. The bullet inherits the plane's velocity plus 4 px per frame
	 * upward.
	 */
	public int buscabala(int dir){
		int desp=avionw2/3*dir;
		int i=0;
		while(i<25){
			if(mbal[i].status==0){
				mbal[i].status=1;
				mbal[i].x=graphic[0].x+desp;
				mbal[i].y=graphic[0].y;
				mbal[i].vx=graphic[0].vx;
				mbal[i].vy=-4f+graphic[0].vy;
				toca1();
				return(i);
			}
			i++;
		}
		return(-1);
	}

	/**
	 * Same allocation for enemy slots 25–49, with bullets moving down; when all are busy, nothing
	 * is fired.
	 */
	public void buscabalamalos(int dir, int h){
		int desp=avionw2/3*dir;
		int i=25;
		while(i<mnumbal){
			if(mbal[i].status==0){
				mbal[i].status=1;
				mbal[i].x=graphic[h].x+desp;
				mbal[i].y=graphic[h].y;
				mbal[i].vx=graphic[h].vx;
				mbal[i].vy=4f+graphic[h].vy;
				return;
			}
			i++;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listening only between onResume and onPause means the accelerometer feeds acelx and
		// acely only while the activity is in the foreground.
		mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
		for(int i=0;i<3;i++)
			mmt[i].para();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}   
	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}

	/**
	 * Maps device axes to screen axes for the current rotation and divides by 30; the final
	 * negation applies to every rotation. Example: at ROTATION_0 with values[0]=3, acelx becomes
	 * 0.1 and then -0.1, which is added to the player's vx each frame.
	 */
	public void onSensorChanged(SensorEvent event) {
		float sensibilidad=30f;
		if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
			switch (mDisplay.getRotation()) {
			case Surface.ROTATION_0:
				acelx = event.values[0]/sensibilidad;
				acely = event.values[1]/sensibilidad;
				break;
			case Surface.ROTATION_90:
				acelx = -event.values[1]/sensibilidad;
				acely = event.values[0]/sensibilidad;    	
				break;
			case Surface.ROTATION_180:
				acelx = -event.values[0]/sensibilidad;
				acely = -event.values[1]/sensibilidad;
				break;
			case Surface.ROTATION_270:
				acelx = event.values[1]/sensibilidad;
				acely = -event.values[0]/sensibilidad;
				break;
			}
			acelx=-acelx;
		}
	}

	/**
	 * status is 0 when inactive and 1 when active, statfire counts the explosion frames left (5
	 * down to 0), and rvx is the target horizontal speed that vx eases toward.
	 */
	class GraphicObject {
		private Bitmap _bitmap = null;
		private int status = 0;
		private int statfire=0;
		private float x, y;
		private float vx, vy, rvx;
		public GraphicObject(Bitmap bitmap) {

			_bitmap = bitmap;
		}
		public Bitmap getGraphic() {
			return _bitmap;
		}
	}
	class mBalas {
		private int status = 0;
		private float x, y;
		private float vx, vy;
		public mBalas() {
		}		
	}
	/*** COMIENZO DE LA CLASE mtoca ****************/
	class mtoca {
		/**
		 * Holds at most one MediaPlayer for sound nota[mindi]. toca releases the previous one
		 * first, so a replay restarts the sound instead of overlapping it.
		 */
		MediaPlayer	mpFile;		/**< Sonido a reproducir */
		int			mindi=0;	

		public mtoca(int di){
			mindi=di;
		}

		/**para el sonido */
		public void para() {
			if(mpFile!=null){
				mpFile.release();
				mpFile=null;
			}
		} 
		/**reproduce el sonido */
		public void toca() {
			if(mpFile!=null)
				para();
			mpFile= MediaPlayer.create(getApplicationContext(), nota[mindi]);
			try {	
				mpFile.start();
			}
			catch(IllegalArgumentException e){
			} catch (IllegalStateException e) {
			}
		} 		
	}
	/*** FINAL DE LA CLASE mtoca ****************/	
	class myview extends View {
		/**
		 * msalida is the per-frame spawn chance and msalidabalas each enemy's per-frame firing
		 * chance. caidos counts kills, mvidas lives, contavidas alternates level-ups for extra
		 * lives, and mlinea is the background scroll row.
		 */
		float 		msalida, msalidabalas;
		int 		mlinea, caidos, contavidas, mvidas;
		Bitmap		bitmap, mbfondo;
		Rect	 	msrcfondo=new Rect(), mdstfondo=new Rect();
		int			mticsfondo=0, mnivel=0;
		private Bitmap[] 	mfire= new Bitmap[5];
		int			escudo=0, ticsescudo=0;
		Bitmap		mbala, boton;
		int			wfondo, hfondo;

		public myview(Context context) {
			super(context);
			mbfondo=myloadbm(R.raw.skyfondo00);
			wfondo=mbfondo.getWidth();
			hfondo=mbfondo.getHeight();
			msrcfondo.left=0;
			msrcfondo.right=wfondo;
			msrcfondo.top=0;
			// The source window is one screen height tall, starting at the top of the background;
			// movefondo slides it.
			msrcfondo.bottom=(int)ymax;
			mdstfondo.left=0;
			mdstfondo.right=(int)xmax;
			mdstfondo.top=0;
			mdstfondo.bottom=(int)ymax; 
			int i;
			graphic[0]=new GraphicObject(myloadbm(R.raw.avion00));
			graphic[0].status=0;
			for(i=1; i<12; i++){
				graphic[i]=new GraphicObject(myloadbm(R.raw.avion01));
				graphic[i].status=0;
			}
			graphic[12]=new GraphicObject(myloadbm(R.raw.avion03));
			graphic[13]=new GraphicObject(myloadbm(R.raw.avion03));
			graphic[14]=new GraphicObject(myloadbm(R.raw.avion03));
			graphic[15]=new GraphicObject(myloadbm(R.raw.avion03));
			graphic[16]=new GraphicObject(myloadbm(R.raw.palti));
			graphic[17]=new GraphicObject(myloadbm(R.raw.palti));
			graphic[18]=new GraphicObject(myloadbm(R.raw.palti));
			graphic[19]=new GraphicObject(myloadbm(R.raw.palti));

			mfire[0]=myloadbm(R.raw.explos00);
			mfire[1]=myloadbm(R.raw.explos01);
			mfire[2]=myloadbm(R.raw.explos02);
			mfire[3]=myloadbm(R.raw.explos03);
			mfire[4]=myloadbm(R.raw.explos04);

			graphic[0].x = xmax/2;
			graphic[0].y = ymax*4f/5f;
			graphic[0].vx = 0;
			graphic[0].vy = 0;
			// The player's half-width is used as the half-size for drawing every plane and for
			// clamping.
			avionw2=graphic[0].getGraphic().getWidth()/2;
			mbala=myloadbm(R.raw.bala01);
			wbala2=mbala.getWidth()/2;
			boton=myloadbm(R.raw.botonbomba);
			wboton2=boton.getWidth()/2;

			mlinea=10;

			for(i=0; i<mnumbal; i++){
				mbal[i]=new mBalas();
			}
			mPaint=new Paint();
			mPaint.setColor(Color.RED);
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setTextSize(ymax/20);
			escudopaint=new Paint();
			escudopaint.setColor(Color.GREEN);
			escudopaint.setStrokeWidth(4);

			myini();
			myinitotal();
			// inicia 0 makes the first banner also show the instructions.
			inicia=0;
		}


		/**
		 * Decodes a raw resource, closing the stream in finally even if decoding throws; errors on
		 * close are ignored.
		 */
		public Bitmap myloadbm(int r){
			Bitmap mbm;
			InputStream is = getResources().openRawResource(r);
			try {
				mbm=BitmapFactory.decodeStream(is);
			} finally {
				try {
					is.close();
				} catch(IOException e) {
				}
			}
			return mbm;
		}

		public void buscabalamalos(int dir, int h){
			int desp=avionw2/3*dir;
			int i=25;
			while(i<mnumbal){
				if(mbal[i].status==0){
					mbal[i].status=1;
					mbal[i].x=graphic[h].x+desp;
					mbal[i].y=graphic[h].y;
					mbal[i].vx=graphic[h].vx;
					mbal[i].vy=4f+graphic[h].vy;
					return;
				}
				i++;
			}
		}

		/**
		 * Fills the first free enemy slot from 1 and does nothing when all 19 are busy. The enemy
		 * starts above the top edge at a random x with vx in (-1, 1]. Its vy falls in [0.5, 5.5)
		 * 40% of the time, otherwise in [0.5, 2.5). Spawns in the left or right quarter are turned
		 * to head inward.
		 */
		@SuppressWarnings("unused")
		public void salida() {
			float xtmp= (float)(Math.random()*xmax);
			int i=1;
			while(i < mnum ){
				if(graphic[i].status==0)
				{
					graphic[i].x=xtmp;
					graphic[i].y=-avionw2;
					graphic[i].vx=1-(float)(Math.random()*2f);
					if(Math.random()>0.6) graphic[i].vy= (float)(Math.random()*5f)+0.5f;
					else graphic[i].vy= (float)(Math.random()*2f)+0.5f;

					graphic[i].status=1;
					if(xtmp <xmax/4)
						graphic[i].vx=Math.abs(graphic[i].vx);
					else
						if(xtmp > 3f*xmax/4)
							graphic[i].vx=-Math.abs(graphic[i].vx);
					graphic[i].rvx=graphic[i].vx;
					break;
				}
				i++;
			}
		}

		public void updatePhysics() {
			int i,j;

			// About one frame in 2000 raises the shield, which lasts 1000 frames counted up from
			// -1000.
			if(Math.random()< 0.0005){
				escudo=1;
				ticsescudo=-1000;
			}
			if(ticsescudo<0){
				ticsescudo++;
				if(ticsescudo==0)
					escudo=0;
			}

			// The player integrates tilt (vertical tilt doubled) and loses 2% of speed each frame,
			// and vy is damped again by 0.9 below.
			graphic[0].vx =(graphic[0].vx +  acelx);
			graphic[0].vy =(graphic[0].vy +  acely*2);
			graphic[0].x += graphic[0].vx;
			graphic[0].y +=graphic[0].vy;
			graphic[0].vx *= 0.98;
			graphic[0].vy *= 0.98;

			for (i=1; i < mnum; i++){ //actualiza los enemigos
				// rvx flips at the outer eighths or at random 0.5% of frames, and vx closes 1/64
				// of the gap each frame; with vx 0 and rvx 1, vx becomes 0.0156.
				if ( graphic[i].x < xmax/8f && graphic[i].rvx < 0 )
					graphic[i].rvx =  -graphic[i].rvx;
				else
					if ( graphic[i].x > 7f*xmax/8f && graphic[i].rvx > 0 )
						graphic[i].rvx =  -graphic[i].rvx;
					else
						if( Math.random()>0.995f)
							graphic[i].rvx =  -graphic[i].rvx;
				graphic[i].vx= graphic[i].vx+ (graphic[i].rvx-graphic[i].vx)/64.0f;
				graphic[i].y += graphic[i].vy;
				graphic[i].x += graphic[i].vx;
			}
			// Clamps the player between avionw2 and xmax-3*avionw2 across, and between avionw2 and
			// ymax-2*avionw2 down, zeroing speed at a wall.
			if ( graphic[0].x < avionw2){
				graphic[0].x = avionw2;
				graphic[0].vx = 0;
			}
			else
				if ( graphic[0].x > xmax-avionw2*3){
					graphic[0].x = xmax-avionw2*3;
					graphic[0].vx = 0;
				}
			if ( graphic[0].y < avionw2){
				graphic[0].y = avionw2;
				graphic[0].vy = 0;
			}
			else
				if ( graphic[0].y > ymax-avionw2*2){
					graphic[0].y = ymax-avionw2*2;
					graphic[0].vy = 0;
				}
			graphic[0].vy *= 0.9f;

			for (i=0; i < mnumbal; i++){ //actualiza las balas
				if (mbal[i].status==1) {
					// con el escudo activo (escudo=1) el avion propio no recibe impactos
					for(j=escudo; j < mnum; j++) {
						// A hit means a squared distance under 200 (about 14 px). Player bullets
						// hit only enemies and enemy bullets hit only slot 0.
						if (graphic[j].status>0 && (mbal[i].x-graphic[j].x)*(mbal[i].x-graphic[j].x)+(mbal[i].y-graphic[j].y)*(mbal[i].y-graphic[j].y) < 200 && 
								((i < 25 && j>0) || (i >= 25 && j==0)) ) {
							mmt[1].toca();
							graphic[j].status=0;
							mbal[i].status=0;
							graphic[j].statfire=5;
							if(j!=0){
								caidos++;
								int rmnivel=mnivel;
								// Level is kills/10. On each change the rates rise, and a life is
								// granted on the first level-up and then every second one, since
								// contavidas starts at 1.
								mnivel=caidos/10;
								if(rmnivel!=mnivel){
									msalida+=0.004f;
									msalidabalas+=0.002f;
									contavidas++;
									if(contavidas>1){
										mvidas++;
										contavidas=0;
									}
									mticscaidos=50;
								}
							}
							else{
								// 200 frames of defeat message must pass before a touch can
								// restart.
								derrotado=200;
								mvidas--;
							}
						}
					}
					mbal[i].x+=mbal[i].vx;
					mbal[i].y+=mbal[i].vy;
					// Bullets are removed only by vertical bounds; x is not checked.
					if(mbal[i].y < 2 || mbal[i].y >ymax)
						mbal[i].status=0;
				}
			}
			if ( Math.random() < msalida) {
				salida();
			}

			for (i=1; i < mnum; i++){ //busca balas enemigas
				if (graphic[i].status==1) {
					if (graphic[i].y > ymax) graphic[i].status=0;
					else
						if(Math.random()<msalidabalas){
							// Slots 12–15 fire from the left side, 1–11 from the right, and 16–19
							// from both sides at once.
							if(i>11 && i < 16)
								buscabalamalos(-1, i);
							else{
								buscabalamalos(1, i);
								if(i>15) buscabalamalos(-1, i);							
							}
						}
				}
			}
			// While bomba is 0, the button appears with a 0.0002 chance per frame.
			if(bomba==0 && Math.random()<0.0002)
				bomba=1;
		}

		@Override
		public void onDraw(Canvas canvas) {
			movefondo(canvas);
			// Physics runs during the banner as well, though planes are drawn only once espera
			// reaches 0.
			updatePhysics();
			if(escudo==1)
				canvas.drawLine(graphic[0].x-20, graphic[0].y-60, graphic[0].x+20, graphic[0].y-60, escudopaint);
			if(espera==0) {	
				for (int i=0; i < mnum; i++){
					if (graphic[i].status>0){
						bitmap = graphic[i].getGraphic();
						float mval=1;
						if(i==0){
							canvas.rotate(-acelx, graphic[i].x, graphic[i].y);
						}
						else{
							// Enemies lean by half their heading angle; vx=1 and vy=1 give 45°, so
							// mval is -22.5.
							mval=-(float)(Math.atan(graphic[i].vx/graphic[i].vy)*180f/Math.PI)/2f;
							canvas.rotate(mval, graphic[i].x, graphic[i].y);
						}
						canvas.drawBitmap(bitmap, graphic[i].x-avionw2, graphic[i].y-avionw2, null);
						// mval starts at 1, so the player's rotation is always undone; an enemy
						// with mval 0 was rotated by nothing.
						if(mval!=0) canvas.setMatrix(null); 
					}
					int mm=graphic[i].statfire;
					if (mm!=0){
						--graphic[i].statfire;
						// statfire counts down from 5, so explos04 is shown first and explos00
						// last; this also runs for slots already deactivated.
						canvas.drawBitmap(mfire[mm-1], graphic[i].x-avionw2, graphic[i].y-avionw2, null);
					}
				}
				for (int i=0; i < mnumbal; i++){
					if (mbal[i].status==1){
						canvas.drawBitmap(mbala, mbal[i].x-wbala2, mbal[i].y-wbala2, null);
					}
				}
				if(bomba==1) {
					canvas.drawBitmap(boton, xmax-wboton2*2, ymax/2-wboton2, null);
				}
				if(bomba>1){
					// White flash fading from alpha 200; every flash frame removes all enemies and
					// counts them as kills.
					canvas.drawColor(Color.argb(bomba*2, 255, 255, 255));
					bomba--;
					if(bomba<3){
						bomba=0;
						mmt[2].para();
					}
					for (int i=1; i < mnum; i++){
						if(graphic[i].status>0){
							graphic[i].status=0;
							caidos++;
						}
					}
					int rmnivel=mnivel;
					mnivel=caidos/10;
					if(rmnivel!=mnivel){
						msalida+=0.002f;
						msalidabalas+=0.001f;
						contavidas++;
						if(contavidas>1){
							mvidas++;
							contavidas=0;
						}
						mticscaidos=50;
					}
				}	
				// Firing in onTouchEvent stays blocked until this first frame of play.
				inicia=1;
			}
			else{
				espera--;
				mPaint.setColor(Color.rgb(250, 210, 230));
				mPaint.setTextSize(ymax/15);
				canvas.drawText(getString(R.string.text01)+": "+(mnivel+1), xmax/4f, ymax/5f, mPaint);
				if(espera==0) {
					myini();
					// myini has just set espera back to 250, so it is zeroed again to start play
					// at once.
					espera=0;
				}
				// inicia is 0 only before the first round, so the instructions appear once.
				if(inicia==0){
					canvas.drawText(getString(R.string.text02), xmax/6f, ymax/3f, mPaint);
					canvas.drawText(getString(R.string.text03)+"...", xmax/4f, ymax/3f+ymax/8f, mPaint);
					canvas.drawText(getString(R.string.text04), xmax/4f, ymax/3f+ymax/4f, mPaint);
				}

				mPaint.setTextSize(ymax/20);
			}
			// The status line is highlighted for 50 frames after each level change.
			if(mticscaidos==0)
				mPaint.setColor(Color.rgb(100, 100, 0));
			else{
				mticscaidos--;
				mPaint.setColor(Color.rgb(200, 255, 200));
			}
			canvas.drawText(getString(R.string.text05)+": "+caidos+"                 "+getString(R.string.text01)+": "+(mnivel+1)+"                 "+getString(R.string.text06)+": "+mvidas, getWidth()/20, ymax/24f, mPaint);

			if(graphic[0].status==0){
				// Counts down while the player is dead. Once it reaches 0, text09 shows, and with
				// no lives left myinitotal clears score and level every frame until a touch
				// restarts.
				derrotado--;
				mPaint.setColor(Color.rgb(250, 210, 230));
				mPaint.setTextSize(ymax/15);
				if(derrotado>0){
					canvas.drawText(getString(R.string.text07), xmax/4f, ymax/2f, mPaint);
					if(mvidas==0)
						canvas.drawText(getString(R.string.text08)+"...", xmax/4f, ymax/2f+ymax/8f, mPaint);
				}
				else{
					canvas.drawText(getString(R.string.text09), xmax/4f, ymax/2f, mPaint);
					if(mvidas==0)
						myinitotal();

				}	
				mPaint.setTextSize(ymax/20);
			}
			invalidate();
		}

		public void myinitotal(){
			msalida=0.003f;
			msalidabalas=0.001f;
			caidos=0;
			mvidas=3;
			contavidas=1;
			mnivel=0;
		}

		/**
		 * Scrolls the background down one row every two frames. While mlinea is negative, two
		 * blits wrap the image: with ymax 552 and mlinea -10, source rows 0–542 go to screen rows
		 * 10–552, and the last 10 bitmap rows go to screen rows 0–10. The top edge of mdstfondo is
		 * left at 0, which the first branch relies on.
		 */
		public void movefondo(Canvas canvas){
			if(mlinea>=0){
				msrcfondo.top=mlinea;
				msrcfondo.bottom=(int)ymax+mlinea;
				mdstfondo.bottom=(int)ymax;
				canvas.drawBitmap(mbfondo, msrcfondo, mdstfondo, null);
			}
			else{
				msrcfondo.top=0;
				msrcfondo.bottom=(int)ymax+mlinea;
				mdstfondo.top=-mlinea;
				mdstfondo.bottom=(int)ymax;
				canvas.drawBitmap(mbfondo, msrcfondo, mdstfondo, null);
				mdstfondo.top=0;
				mdstfondo.bottom=-mlinea;
				msrcfondo.top=hfondo+mlinea;
				msrcfondo.bottom=hfondo;
				canvas.drawBitmap(mbfondo, msrcfondo, mdstfondo, null);
			}

			mticsfondo++;
			if(mticsfondo==2){
				mlinea--;
				mticsfondo=0;
			}
			// When the wrap reaches a full screen, the window restarts at the bitmap's bottom.
			if(ymax+mlinea==0){
				mlinea=hfondo-(int)ymax;
			}
		}
	}
}
